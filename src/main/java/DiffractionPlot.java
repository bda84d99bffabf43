import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class DiffractionPlot
    extends Canvas
    implements MouseMotionListener, MouseListener
{
    // owning window and the data being plotted
    CMB2                controller;
    DATA_FRAME          dataFrame;

    // graphics context of the canvas itself
    Graphics            g;
    // off-screen drawing context
    Graphics            offGraphics2;
    // used to save the unzoomed plot while a region is being selected
    Graphics            copyGraphics;
    // mouse coordinates of the last press
    int                 firstX,
                        firstY;
    Image               offImage;
    Image               bufImage;
    // drawing colors
    Color               redColor = new Color(200, 0, 0);
    Color               blackColor = new Color(0, 0, 0);
    Color               greenColor = new Color(0, 200, 0);
    Color               blueColor = new Color(0, 0, 200);
    Color               axisColor = Color.black;
    Color               labelColor = Color.blue;
    Color               plotFillColor = new Color(247, 221, 153);
    // size of the canvas
    int                 height;
    int                 width;
    int                 hOffset;
    int                 vOffset;
    // margins
    int                 graphMargin = 50;
    int                 bottomEdge = -40;
    Font                numberFont;
    // which curves are drawn
    boolean             showGreenCurve = true;
    boolean             showRedCurve = true;
    boolean             showBlackCurve = true;
    boolean             showBlueCurve = true;
    // true while a zoom region is being dragged out
    boolean             selecting = false;
    // zoom state: center of the zoomed x range and its value when a drag began
    float               zoomCenterX,
                        savedCenterX,
                        savedCenterY,
                        pixSFH;
    // corners of the selection rectangle
    int                 selectStartX,
                        selectEndX,
                        selectStartY,
                        selectEndY;
    // 0 = full view, > 0 = zoomed
    int                 zoomValue = 0;
    // half of the visible x range when zoomed
    float               zoomHalfSpan = 5.0f;
    String              caption = "2-theta [deg]";

    public DiffractionPlot(CMB2 controller){
        this.controller = controller;
        init();
    }

    public void drawCircle(Graphics g,double centerX,double centerY,double radius){
    	g.drawOval((int)(centerX-radius),(int)(centerY-radius),
		   (int)(2*radius),(int)(2*radius));
    }
    public void fillCircle(Graphics g,double centerX,double centerY,double radius){
    	g.fillOval((int)(centerX-radius),(int)(centerY-radius),
		   (int)(2*radius),(int)(2*radius));
    }
    // tick marks along the top and bottom edges of the plot
    void makeTicksH(){
        float sHO = dataFrame.scaleX;
	int spaceH = (int)Math.floor((dataFrame.xMax-dataFrame.xMin)/dataFrame.xTickStep);
	float increaseF = dataFrame.xTickStep;
	int j,k,x,x1,y;
	float timeID;
	// Each fallback makes the tick step finer, through 5, 1, 0.5 and 0.1, until more than 5 ticks
	// fit in the x range. The checks run in sequence, so several can apply in one call.
	if(spaceH<=5){
	    spaceH=(int)Math.floor((dataFrame.xMax-dataFrame.xMin)/5.0);
	    increaseF=5;
	} if(spaceH<=5){
	    spaceH=(int)Math.floor(dataFrame.xMax-dataFrame.xMin);
	    increaseF=1;
	}
	if(spaceH<=5){
	    spaceH=(int)Math.floor((dataFrame.xMax-dataFrame.xMin)/0.5);
	    increaseF=0.5f;
	}
	if(spaceH<=5){
	    spaceH=(int)Math.floor((dataFrame.xMax-dataFrame.xMin)/0.1);
	    increaseF=0.1f;
	}
	k=spaceH;
	float dM;
	// dM is how far xMin lies past the last multiple of the step, so ticks fall on round values.
	// For example, xMin=12.3 and step 5 give 12.3/5=2.46, so dM=0.46*5=2.3 and the ticks land on
	// 10, 15, 20 and so on.
	dM=dataFrame.xMin/increaseF-(int)Math.floor(dataFrame.xMin/increaseF);
	dM=dM*increaseF;
        // The loop runs from j=-1 to k+1 so that ticks just inside both edges are reached. Ticks
        // outside the plot area are dropped by the range checks below.
        for(j=-1;j<=k+1;j++){
	    timeID=(dataFrame.xMin+j*increaseF) - dM;
	    x = graphMargin + Math.round((timeID-dataFrame.xMin)*sHO);
	    // x1 is the half-step position, where a minor tick of half length is drawn.
	    x1 = x+Math.round((increaseF*sHO)/2);
	    y = 10 + dataFrame.plotHeight;
	    if(x>=graphMargin && x<=graphMargin+dataFrame.plotWidth){
		offGraphics2.drawLine(x,y,x,y-dataFrame.tickLength);
		offGraphics2.drawLine(x,10,x,10+dataFrame.tickLength);
	    } if(x1>=graphMargin && x1<=graphMargin+dataFrame.plotWidth){
		offGraphics2.drawLine(x1,y,x1,y-Math.round(dataFrame.tickLength/2));
		offGraphics2.drawLine(x1,10,x1,10+Math.round(dataFrame.tickLength/2));
	    }
	}
    }
    // numbers below the x axis
    void makeTimeLabelC(){
        float sHO = dataFrame.scaleX;
	int spaceH = (int)Math.floor((dataFrame.xMax-dataFrame.xMin)/dataFrame.xLabelStep);
	float increaseF = dataFrame.xLabelStep;
	int j,k,x,x1,y;
	float timeID;
	boolean absent=false;
	if(spaceH<=5){
	    spaceH=(int)Math.floor((dataFrame.xMax-dataFrame.xMin)/5.0);
	    increaseF=5;
	    absent=false;
	} if(spaceH<=5){
	    spaceH=(int)Math.floor(dataFrame.xMax-dataFrame.xMin);
	    increaseF=1;
	    absent=false;
	}
	if(spaceH<=5){
	    spaceH=(int)Math.floor((dataFrame.xMax-dataFrame.xMin)/0.5);
	    increaseF=0.5f;
	    // absent is set here but is not read anywhere in this method.
	    absent=true;
	}
	k=spaceH;
	float dM;
	dM=dataFrame.xMin/increaseF-(int)Math.floor(dataFrame.xMin/increaseF);
	dM=dM*increaseF;
        for(j=1;j<=k;j++){
	    timeID=(dataFrame.xMin+j*increaseF) - dM;
	    x = graphMargin + Math.round((timeID-dataFrame.xMin)*sHO);
	    y = bottomEdge + dataFrame.canvasHeight+14;
	    String dF="";
	    // Labels keep two decimals only when zoomed with at most 10 ticks, or in igorFormat.
	    // Otherwise they are rounded to whole numbers.
	    if((zoomValue!=0&&spaceH<=10)||dataFrame.igorFormat){
		dF = Float.toString(Math.round(timeID*100)/100f);
	    }else{
		dF = Integer.toString(Math.round(timeID*100)/100);
	    }
	    // Shifts the label left by about 3 pixels per character so it sits roughly centred under
	    // its tick.
	    x1=-dF.length()*3;
	    offGraphics2.drawString(dF,x1+x,y);
	}    
    }
    // tick marks along the left and right edges of the plot
    void makeTicksV(){
	float sVO = dataFrame.yScale;
	int spaceV = (int)Math.floor((dataFrame.yMax-dataFrame.yMin)/dataFrame.yTickStep);
	float increaseF = dataFrame.yTickStep;
	int j,k,y;
	float timeID;
	// The step is doubled while there are too many ticks and halved while there are fewer than 5.
	// This keeps the y tick count roughly between 5 and 15.
	if(spaceV>25){
	    increaseF=increaseF*2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	} if(spaceV>15){
	    increaseF=increaseF*2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	k=spaceV;
	float dM;
	dM=dataFrame.yMin/increaseF-(int)Math.floor(dataFrame.yMin/increaseF);
	dM=dM*increaseF;
	for(j=0;j<=k;j++){
	    timeID=(dataFrame.yMin+j*increaseF)-dM;
	    y=bottomEdge + Math.round(dataFrame.baselineY-dataFrame.baselineShift-sVO*(timeID-dataFrame.yMin));
	    offGraphics2.drawLine(graphMargin,y,graphMargin+dataFrame.tickLength,y);
	    offGraphics2.drawLine(graphMargin+dataFrame.plotWidth,y,graphMargin+dataFrame.plotWidth-dataFrame.tickLength,y);
	    // Minor ticks sit half a step above each major tick. They are skipped at or above the top
	    // border at y=10.
	    y = y-Math.round((increaseF*sVO)/2);
	    if(y>10){
		offGraphics2.drawLine(graphMargin,y,graphMargin+Math.round(dataFrame.tickLength/2),y);
		offGraphics2.drawLine(graphMargin+dataFrame.plotWidth,y,graphMargin+dataFrame.plotWidth-Math.round(dataFrame.tickLength/2),y);
	    } 
	}
    }
    
    // numbers left of the y axis
    void makeNumberLabels(){
	// ds is computed but not used below.
	float ds = (Math.round(dataFrame.yMin)%dataFrame.yLabelStep);
	float numberID;
	float sVO = dataFrame.yScale;
	int spaceV = (int)Math.floor((dataFrame.yMax-dataFrame.yMin)/dataFrame.yLabelStep);
	float increaseF = dataFrame.yLabelStep;
	int j,k,x,y,z;
	float dM;
	if(spaceV>25){
	    increaseF=increaseF*2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV>15){
	    increaseF=increaseF*2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	if(spaceV<5){
	    increaseF=increaseF/2f;
	    spaceV=(int)Math.floor((dataFrame.yMax-dataFrame.yMin)/increaseF);
	}
	k=spaceV;
        // This is the same alignment as in makeTicksH: labels fall on multiples of the step
        // below yMin.
        dM = (float)(dataFrame.yMin/increaseF-Math.floor(dataFrame.yMin/increaseF))*increaseF;
	for(j=0;j<=k;j++){
	    numberID = (dataFrame.yMin+j*increaseF)-dM;
	    String dF = Integer.toString(Math.round(numberID));
	    z = dF.length();
	    y = bottomEdge + Math.round(dataFrame.baselineY-dataFrame.baselineShift-sVO*(numberID-dataFrame.yMin));
	    // Right-aligns the number by assuming about 8 pixels per digit. numberRightX is set to 50
	    // in createFrame.
	    x = dataFrame.numberRightX-z*8-3; // right-align the number left of the margin
	    offGraphics2.drawString(dF,x,y+5);         
	}
     }
    
    void drawMarker(float px, float py){
	int dX = graphMargin + Math.round((px-dataFrame.xMin)*dataFrame.scaleX);
	int dY = bottomEdge + Math.round(dataFrame.baselineY-dataFrame.baselineShift-dataFrame.yScale*(py-dataFrame.yMin));
	if(dX>graphMargin && dX<graphMargin+dataFrame.plotWidth && dY>10){
	    if(dataFrame.markerStyle==1){
		offGraphics2.drawLine(dX-2,dY,dX+2,dY);
		offGraphics2.drawLine(dX,dY-2,dX,dY+2);
	    } else if(dataFrame.markerStyle==2){
		drawCircle(offGraphics2,dX,dY,2);
	    }
	}
    }

    // converts a screen y to a data y; -1 outside the plot or the data range
    float graphSwapV(int dY){
	// Pixels outside the plot, or values outside the full data range, return -1. Callers treat
	// negative results as "no value".
	if(dY>bottomEdge && dY < bottomEdge+dataFrame.baselineY){
            float sVO = (dataFrame.yMax-dataFrame.yMin)/dataFrame.baselineY;
            // This inverts the data-to-screen y mapping used in drawMarker and drawXY.
            float wY =((dY-bottomEdge-dataFrame.baselineY+dataFrame.baselineShift)/-dataFrame.yScale)+dataFrame.yMin;
            if(wY<dataFrame.plotYMin || wY > dataFrame.plotYMax){
                return -1f;
	    } else{
		return wY;
	    }
	} else{
	    return -1f;
	}
    }
    
    // converts a screen x to a data x; -1 outside the plot or the data range
    float graphSwapH(int dX){    
	if(dX>graphMargin && dX<graphMargin+dataFrame.plotWidth){
	float sHO = (dataFrame.xMax-dataFrame.xMin)/dataFrame.plotWidth;
	float wX = dataFrame.xMin + (dX-graphMargin)*sHO;
	if(wX<dataFrame.plotMin || wX > dataFrame.plotMax){
	    return -1f;
	} else{
	    return wX;
	}
	}else{
	    return -1f;
	}
    }

    void enlargePart(){
        // a selection that ends beyond the plot ends at its first or last pixel
        float xO = graphSwapH(Math.min(Math.max(selectStartX,graphMargin+1),graphMargin+dataFrame.plotWidth-1));
	float xD = graphSwapH(Math.min(Math.max(selectEndX,graphMargin+1),graphMargin+dataFrame.plotWidth-1));
	float yK = graphSwapV(selectStartY);
	graphSwapV(selectEndY);
	// The x bounds are ordered so that dragging left works the same as dragging right.
	float xU = Math.min(xO,xD);
	float xL = Math.max(xO,xD);
        xO = xU;
	xD = xL;

	// convert to zoom
	zoomHalfSpan=(xD-xO)/2;
	// Zooming happens only when the selection has width: more than 0, or more than 0.05 in
	// igorFormat. Otherwise zoomValue stays 0 and the view is unchanged.
	if((!dataFrame.igorFormat && zoomHalfSpan>0f) || (dataFrame.igorFormat && zoomHalfSpan>0.05)){
      	savedCenterX = zoomCenterX=(xD+xO)/2;		
	dataFrame.yMin = 0;
	// The zoomed y range starts at 0 and goes up to the top of the selection, limited to plotYMax;
	// from a start off the pattern (-1, e.g. below the zero line) it goes up to plotYMax.
	dataFrame.yMax = yK<0 ? dataFrame.plotYMax : Math.min(yK,dataFrame.plotYMax);
	CMB2.fullPattern=false;
	zoomValue=2;
	}
	repaint();
    }

    void createFrame(){
        // lay out the plot area, then draw its frame, inward tick marks and axis labels
        offGraphics2.setColor(axisColor);
        dataFrame.plotWidth = width-60;
        dataFrame.plotHeight = height-50;
	dataFrame.numberRightX = 50;
        dataFrame.baselineShift = 0;
        dataFrame.canvasWidth = width;
        dataFrame.canvasHeight = height;
	// In the full view, the visible range is reset from the plot limits on every repaint. This
	// discards the y range set by enlargePart.
	if(zoomValue==0){
	    dataFrame.xMin=dataFrame.plotMin;
	    dataFrame.xMax=dataFrame.plotMax;
	    dataFrame.yMin=dataFrame.plotYMin;
	    dataFrame.yMax=dataFrame.plotYMax;
	}
	if(zoomValue>0){
	    // When zoomed, the x window is clamped to the plot limits, so near an edge it may be
	    // narrower than 2*zoomHalfSpan.
	    dataFrame.xMin = Math.max(dataFrame.plotMin,zoomCenterX-zoomHalfSpan);
	    dataFrame.xMax = Math.min(dataFrame.plotMax,zoomCenterX+zoomHalfSpan);
	}
	// pixSFH is data units per pixel, used for panning; scaleX is its inverse. For example,
	// plotWidth 540 over the range 10..100 gives scaleX=6 and pixSFH of about 0.167.
	pixSFH = (dataFrame.xMax-dataFrame.xMin)/dataFrame.plotWidth;
        dataFrame.scaleX = dataFrame.plotWidth/Math.abs(dataFrame.xMax-dataFrame.xMin);
	dataFrame.yScale = (dataFrame.plotHeight * (1-dataFrame.patternOffset)/Math.abs(dataFrame.yMax-dataFrame.yMin));
	dataFrame.baselineY = Math.round(dataFrame.canvasHeight-dataFrame.plotHeight*dataFrame.patternOffset);
	// Room is reserved at the bottom for the phase tick rows drawn by drawReflectionTicks.
	dataFrame.baselineY -= (dataFrame.phaseCount*dataFrame.tickSpacing);
        offGraphics2.setColor(plotFillColor);
        offGraphics2.fillRect(graphMargin,10,dataFrame.plotWidth,dataFrame.plotHeight);
	offGraphics2.setColor(axisColor);
	offGraphics2.drawRect(graphMargin,10,dataFrame.plotWidth,dataFrame.plotHeight);
	offGraphics2.drawString(caption,graphMargin+dataFrame.plotWidth/2-caption.length()/2*8,bottomEdge+dataFrame.canvasHeight+30);
	offGraphics2.setColor(new Color(180,180,180));
	if(dataFrame.showBaseline==1){
	    offGraphics2.drawLine(graphMargin,bottomEdge + Math.round(dataFrame.baselineY - dataFrame.baselineShift),graphMargin + dataFrame.plotWidth, bottomEdge + Math.round(dataFrame.baselineY - dataFrame.baselineShift));
	}
	offGraphics2.setColor(axisColor);
        // The layout fields above must be set before these label methods run, because they read
        // scaleX, yScale and baselineY.
        makeTicksH();
        makeTicksV();
	offGraphics2.setColor(labelColor);
        makeTimeLabelC();
        makeNumberLabels();
    }
    void drawXY(){
	int a;
	int dX,dY;
	int dXPrev=0;
	int dYPrev=0; 
	int dXNext=0;
	int dYNext=0;
	int nodeID=0;
	offGraphics2.setColor(redColor);
	for(a=0;a<dataFrame.dataCount;a++){
	    float px=dataFrame.dataTable[a][0],py=dataFrame.dataTable[a][2];
	    // excluded regions are drawn in the background color
	    for(int b=0;b<dataFrame.excludedCount;b++){
		if(px==dataFrame.excludedStarts[b]){
		    offGraphics2.setColor(plotFillColor);
		    nodeID = b;
		}
	    }
	    // Out-of-range points are clamped to the plot edge, so the line runs along the border
	    // instead of leaving the plot area.
	    if(px<dataFrame.xMin){
		px=dataFrame.xMin;
	    }
	    if(px>dataFrame.xMax){
		px=dataFrame.xMax;
	    }
	    if(py<dataFrame.yMin){
		py=dataFrame.yMin;
	    }
	    if(py>dataFrame.yMax){
		py=dataFrame.yMax;
	    }
	    dX = graphMargin + Math.round((px-dataFrame.xMin)*dataFrame.scaleX);
	    dY = bottomEdge + Math.round(dataFrame.baselineY-dataFrame.baselineShift-dataFrame.yScale*(py-dataFrame.yMin));
	    // The first point starts the line from itself, so no segment is drawn from (0,0).
	    if(a==0){
		dXPrev = dX;
		dYPrev = dY;
	    }
		offGraphics2.drawLine(dXPrev,dYPrev,dX,dY);
		dXPrev = dX;
		dYPrev = dY;
	    // Drawing returns to the curve colour once the end of the current excluded region is
	    // reached.
	    if(dataFrame.dataTable[a][0]==dataFrame.excludedEnds[nodeID]){
		offGraphics2.setColor(redColor);
	    }
	}
    }
    void drawMarkers(){
	int a;
        offGraphics2.setColor(blackColor);
	for(a=0;a<dataFrame.dataCount;a++){
	    drawMarker(dataFrame.dataTable[a][0],dataFrame.dataTable[a][1]);
	}

    }

    void drawDifferenceCurve(){
	int a;
	int dX,dY;
	int dXPrev=0;
	int dYPrev=0;
	float labelOffset=0.0f;
	int nodeID=0;
	float px,py;
	int d;
	offGraphics2.setColor(greenColor);

	for(a=0;a<dataFrame.dataCount;a++){
	    px=dataFrame.dataTable[a][0];
	    py=dataFrame.dataTable[a][3];
	    // excluded regions are drawn in the background color
	    for(int b=0;b<dataFrame.excludedCount;b++){
		if(px==dataFrame.excludedStarts[b]){
		    offGraphics2.setColor(plotFillColor);
		    nodeID = b;
		}
	    }
	  labelOffset = (float)dataFrame.plotHeight*dataFrame.baseOffset;
	  d = Math.round(dataFrame.canvasHeight-labelOffset);
	  dX = graphMargin + Math.round((px-dataFrame.xMin)*dataFrame.scaleX);
	  dY = bottomEdge + Math.round(d-dataFrame.yScale*py);
	  // keep the curve inside the bottom of the plot
	  if(dY>10+dataFrame.plotHeight) {
	      dY = 10+dataFrame.plotHeight;
	  }
	   if(a==0){
	       dXPrev = dX;
	       dYPrev = dY;
	   }
	    if(dX>graphMargin && dX<graphMargin+dataFrame.plotWidth){
		offGraphics2.drawLine(dXPrev,dYPrev,dX,dY);
	    }
		dXPrev = dX;
		dYPrev = dY;
	    if(px==dataFrame.excludedEnds[nodeID]){
		offGraphics2.setColor(greenColor);
	    }
	}
    }
    void drawReflectionTicks(){
	int a;
	int dX,dY;
	float pX,pY;
	int d;
	float labelOffset=0.0f;
	// numberBar is the bar length in pixels, half of tickSpacing times the plot height.
	int numberBar = (int)(dataFrame.tickSpacing*dataFrame.plotHeight/2);
	offGraphics2.setColor(blueColor);
	for(a=0;a<dataFrame.phaseCount;a++){
	    for(int b=0;b<dataFrame.reflectionCounts[a];b++){
		// positions inside an excluded region are skipped
		boolean drawLine=true;
		for(int c=0;c<dataFrame.excludedCount;c++){
		    // The comparisons are strict, so positions exactly on an excluded boundary are still
		    // drawn.
		    if(dataFrame.phaseValues[a][b]>dataFrame.excludedStarts[c]&&dataFrame.phaseValues[a][b]<dataFrame.excludedEnds[c]){
			drawLine=false;
		    }
		}
		if(drawLine){
		    pX =dataFrame.phaseValues[a][b];
		    pY =dataFrame.phaseOffsets[a];
		    dX = graphMargin + Math.round((pX-dataFrame.xMin)*dataFrame.scaleX);
		    d = Math.round(dataFrame.canvasHeight-dataFrame.baselineShift);
		    labelOffset = (float)dataFrame.plotHeight*pY;
		    dY =bottomEdge  + Math.round(d-labelOffset+numberBar);
		    if(dX>graphMargin && dX<graphMargin+dataFrame.plotWidth){
			offGraphics2.drawLine(dX,dY,dX,dY-numberBar);
		    }
		}
	    }
	} 
    }

    public void init(){
        // getGraphics returns the graphics context for drawing onto
        g = this.getGraphics();
        // this canvas receives its own mouse events
        addMouseListener(this);
        addMouseMotionListener(this);
        setBackground(Color.white);
        numberFont= new Font("Dialog",Font.PLAIN,12);
        setFont(numberFont);
    }

    public void mouseClicked(MouseEvent e){
    }

    public void mouseDragged(MouseEvent e){
	int x = e.getX();
	int y = e.getY();
	boolean edgeX = x>=graphMargin && x <=graphMargin+dataFrame.plotWidth;
	boolean edgeY = y>10 && y <=bottomEdge+Math.round(dataFrame.baselineY-dataFrame.baselineShift);
	if(edgeX && edgeY){
	    if(zoomValue>0){
		// dragging pans the zoomed view
		setCursor(new Cursor(Cursor.MOVE_CURSOR));
		// Panning moves the view opposite to the drag, converted by pixSFH. For example, dragging
		// 60 pixels right with pixSFH 0.1 moves the centre 6 units left.
		zoomCenterX = savedCenterX-(x-firstX)*pixSFH;
		// The centre is clamped so that the window never extends past plotMin or plotMax.
		if(zoomCenterX<dataFrame.plotMin+zoomHalfSpan){
		    zoomCenterX = dataFrame.plotMin+zoomHalfSpan;
		}if(zoomCenterX>dataFrame.plotMax-zoomHalfSpan){
		    zoomCenterX = dataFrame.plotMax-zoomHalfSpan;
		}
		repaint();
	    } else if(zoomValue==0 && selecting){
		selectEndX = x;
		// The selection always extends to the bottom of the data area, whatever the mouse y is.
		selectEndY = bottomEdge + Math.round(dataFrame.baselineY-dataFrame.baselineShift);
		selectStartY = Math.max(10,y);
		repaint();
	    }
        } else if(x <graphMargin && zoomValue==0 && selecting){
	    selectEndX = graphMargin;
	    repaint();
	} else if(x>graphMargin+dataFrame.plotWidth && zoomValue==0 && selecting){       
	    selectEndX = graphMargin+dataFrame.plotWidth;
	    repaint();
	}
    }

    public void mouseEntered(MouseEvent e){
    }

    public void mouseExited(MouseEvent e){
    }

    public void mouseMoved(MouseEvent e){
     if(CMB2.dataLoaded){   
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	float gx = graphSwapH(e.getX());
	float gy = graphSwapV(e.getY());
	// Only positions inside both the plot and the data range are reported to showValues.
	if(gx>=0f && gy>=0f){
	    CMB2.showValues(gx,gy);
	}
    }
  }

    public void mousePressed(MouseEvent e){
	int x = e.getX();
	firstX = x;
	int y = e.getY();
	firstY = y;
	// Only a single press in the full view starts a selection. Presses while zoomed are used for
	// panning.
	if(zoomValue==0 && e.getClickCount()==1){
	    selecting=true;
	    selectStartX = Math.max(graphMargin,x);
	    selectStartY = Math.max(10,y);
        }
	// a double click returns to the full view
	if(zoomValue>0 && e.getClickCount()==2){
	    CMB2.fullPattern=true;
	    zoomValue=0;
	    repaint();
        }
    }

    public void mouseReleased(MouseEvent e){
	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if(zoomValue==0 && selecting){
            selecting=false;
	    selectEndX = e.getX();
	    selectEndY = e.getY();
	    enlargePart();
        } else{
	    // Storing the centre on release makes the next pan continue from where this one ended.
	    savedCenterX = zoomCenterX;
	}
    }

    public void paint(Graphics g){
	if(CMB2.dataLoaded){
	    update(g);
	}
    }
    
    public void update(Graphics g){
	width = getSize().width;
	height = getSize().height;
	hOffset = 0;
	vOffset = 0;
        offImage = createImage(getSize().width, getSize().height);
        offGraphics2 = offImage.getGraphics();
	if(!selecting){
	    offGraphics2.setColor(CMB2.backgroundColor);
	    offGraphics2.fillRect(0,0,getSize().width,getSize().height);
	    createFrame();
	    if(showRedCurve){
		// Draws the off-screen image only while a zoom region is not being dragged out. During a
		// drag it instead copies the saved unzoomed image from bufImage and lays the XOR rectangle
		// over it, so the data is not redrawn on each mouse move.
		drawXY();
	    }
	    if(!dataFrame.twoColumnData && showBlackCurve){
		drawMarkers();
	    }
	    if(!dataFrame.twoColumnData && showGreenCurve){
		drawDifferenceCurve();
	    }
	    if(!dataFrame.twoColumnData && showBlueCurve){
		drawReflectionTicks();
	    }
	    offGraphics2.setColor(axisColor);
	    offGraphics2.drawRect(graphMargin,10,dataFrame.plotWidth,dataFrame.plotHeight);
          // bufImage is refreshed only for the full view, so the selection overlay always shows
          // the unzoomed plot. update must have run once at zoomValue 0 before a drag can start,
          // or bufImage is still null.
          if(zoomValue==0){
	    bufImage=createImage(getSize().width, getSize().height);
	    copyGraphics = bufImage.getGraphics();
	    copyGraphics.drawImage(offImage,0,0,this);	
	    copyGraphics.dispose();
	    } // keep a copy of the unzoomed plot for the selection overlay
	} else {
	    if(selecting){
		offGraphics2.drawImage(bufImage,0,0,this); //copy buffer's image to this offG image
		offGraphics2.setColor(Color.white);
		// XOR mode shows the data through the filled rectangle instead of hiding it. setPaintMode
		// afterwards returns later drawing to normal.
		offGraphics2.setXORMode(redColor);// the selection rectangle is drawn in XOR mode
		int eX = Math.min(selectStartX,selectEndX);
		// eX and eY are the left and right edges, so the rectangle has a positive width whichever
		// way the mouse was dragged.
		int eY = Math.max(selectStartX,selectEndX);
		offGraphics2.fillRect(eX,selectStartY,eY-eX,selectEndY-selectStartY);
		offGraphics2.setPaintMode();
	    }
        }
	g.drawImage(offImage,0,0,this);// draw the offscreen buffer to this canvas
	offGraphics2.dispose();
    }
}
