/*
 * Draws a set of 3-D vectors inside a wireframe unit cube on an AWT canvas, and lets the mouse
 * rotate, pan, zoom and separate the view. Vector coordinates live in points and cube corners in
 * cubeCoords. In both, column 0 is depth, columns 1 and 2 are screen horizontal and vertical, and
 * column 3 keeps the row's original index. A mouse drag rotates both arrays in place through
 * rotatePoints, re-sorts their rows by depth with sortRows, then repaints. update projects every
 * row to pixels, draws depth-shaded edges and vector markers into an offscreen image, and copies
 * that image to the screen; counts, labels, colours and mode flags come from static fields of
 * JSVCELL.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

  /**
   * Each mouse-driven setting has a live and a saved copy. A drag sets the live shift, zoom or
   * slide to the saved value plus the distance from the press point, and release copies live into
   * saved, so the next drag continues from where the last one ended.
   */
  class WireframeCanvas extends Canvas
                              implements MouseListener, MouseMotionListener {
    Graphics screenGraphics,offscreenGraphics;
    Font font;
    Image offscreenImage;
    int shiftX, shiftY, savedShiftX, savedShiftY;
    /**
     * pressX/pressY are the anchor of the whole drag, while lastX/lastY move with every drag step
     * so rotation uses only the change since the previous event.
     */
    int pressX,pressY;
    Dimension canvasSize;
    int centerX,centerY;
    int lastX = 0,lastY = 0;
    double degreesToRadians = Math.PI / 180;
    /**
     * Rows are [depth, horizontal, vertical, original index]; only the first JSVCELL.vectorCount
     * rows are read, and sortRows reorders them together with labels so label i stays with row i.
     */
    double[][] points;
    String[] labels = new String[JSVCELL.maxVectors];
    double zoom = 1.0;
    int viewDistance;
    int savedZoomPercent=100;
    int zoomPercent=100;
    /**
     * Same column layout as points; column 3 names the corner, so edges can still find it after
     * sortRows has reordered the rows.
     */
    double [][] cubeCoords = new double[8][4];
    /**
     * Corners of a cube with side 1 centred on the origin.
     */
    double [][] cube = {{-0.5, -0.5, -0.5},
                        {0.5, -0.5, -0.5},
                        {0.5, 0.5, -0.5},
                        {-0.5, 0.5, -0.5},
                        {-0.5, -0.5, 0.5},
                        {0.5, -0.5, 0.5},
                        {0.5, 0.5, 0.5},
                        {-0.5, 0.5, 0.5}
                       };
    /**
     * Column 2 is a draw-pending flag: update sets it to 1 for every edge in each view,
     * drawShadedEdges clears each edge it draws, and drawEdges draws whatever is still set.
     */
    int [][] edges = new int[12][3];
    /**
     * Largest depth among vectors and cube corners after the latest rotatePoints; the row at this
     * depth counts as nearest the viewer, and both perspective scaling and shading measure
     * distance from it.
     */
    double maxX;
    int savedSlideOffset,slideOffset;
    boolean ready;

  public WireframeCanvas() {
    font = new Font("Dialog", Font.PLAIN, 9);
    screenGraphics = getGraphics();
    addMouseListener(this);
    addMouseMotionListener(this);
    edges[0][0] = 0;    //cube edges as pairs of vertex indices
    edges[0][1] = 1;
    edges[1][0] = 0;
    edges[1][1] = 3;
    edges[2][0] = 0;
    edges[2][1] = 4;
    edges[3][0] = 2;
    edges[3][1] = 1;
    edges[4][0] = 2;
    edges[4][1] = 3;
    edges[5][0] = 2;
    edges[5][1] = 6;
    edges[6][0] = 5;
    edges[6][1] = 1;
    edges[7][0] = 5;
    edges[7][1] = 4;
    edges[8][0] = 5;
    edges[8][1] = 6;
    edges[9][0] = 7;
    edges[9][1] = 3;
    edges[10][0] = 7;
    edges[10][1] = 4;
    edges[11][0] = 7;
    edges[11][1] = 6;
  }
  /**
   * Two text rows 15 px apart, then one label per vector 14 px apart starting at y 45, so vector 2
   * sits at 2*14+45 = 73. Colours alternate darker yellow and red by index parity, the same rule
   * used for the markers; a null label leaves its row blank.
   */
  void drawLegend(Graphics g) {
    int yInc=15,inc=14;
    int i;
    g.setColor(Color.gray);
    g.drawString("ANGLE : "+JSVCELL.angleResult,5,15);
    g.drawString("LENGTHS:",5,2 * yInc);
    for (i = 0; i < JSVCELL.vectorCount; i++) {
      if (i % 2 == 0) g.setColor(Color.yellow.darker());
        else g.setColor(Color.red.darker());
      if (JSVCELL.vectorLabels[i] != null)
        g.drawString(
              JSVCELL.vectorLabels[i],5, i * inc + 3 * yInc);
    }
  }
  static double square(double x) {
    return x * x;
  }
  static double squareRoot(double x){return Math.sqrt(x);}
  static double cosine(double x) {return Math.cos(x);}
  static double sine(double x) {return Math.sin(x);}
  /**
   * The result is truncated to a whole number: ln 10 is about 2.30, so naturalLog(10) returns 2.0.
   */
  static double naturalLog(int x) {return (int)(Math.log(x)/Math.log(Math.E));}
  static int roundToInt(double x){return (int)Math.round(x);}
  static double absolute(double x){return Math.abs(x);}
  static double arcCosine (double x){return Math.acos(x);}
  /**
   * Left-pads with spaces, e.g. padLeft(42,5) gives "   42"; longer strings come back unchanged.
   */
  String padLeft(int intNum, int maxLength){
    int Ni,iint;
    String ss1;
    ss1=Integer.toString(intNum);
    iint=ss1.length();
    if (iint<maxLength){
      for(Ni=0;Ni<(maxLength-iint);Ni++) ss1=" "+ss1;
    }
    return ss1;
  }
  /**
   * Hoare-style partition around the middle row's depth, ascending, sorting in place and returning
   * the same array. Ascending depth puts rows farthest from the viewer first, so drawing in row
   * order lets nearer markers overlay farther ones. low and high must be valid indices; with num
   * other than 0, list2 is not touched.
   */
  static double[][] sortRows(double list[][],String list2[],int low,int high,int num) {  
		// Quick sort rows by the first column, moving all four columns
		// (and the matching labels when num==0)
    double pivot,temp,xxx,xo1,xo2;
    String yyy = "";        
		int highIndex=high;
		int lowIndex=low;
		int highsave=high;
		pivot = list[(low + high) / 2][0];
	  do {
		  while (list[low][0] < pivot) low++;
			while (pivot < list[high][0]) high--;
      if (low <= high) {
        xxx=list[low][0];xo1=list[low][1];xo2=list[low][2];temp=list[low][3];
        if (num==0) yyy=list2[low];
        list[low][0]=list[high][0];list[low][1]=list[high][1];
        list[low][2]=list[high][2];list[low][3]=list[high][3];   
        if (num==0) list2[low]=list2[high];
        list[high][0]=xxx;list[high][1]=xo1;list[high][2]=xo2;
        list[high][3]=temp;
        if (num==0) list2[high]=yyy;
        low++;
        high--;
      } 
    } while (low <= high);
    // After the loop high < low, so the left part is lowIndex..high and the right part is
    // low..highsave.
    if (lowIndex < high) list = sortRows(list,list2,lowIndex, high,num);
    if (low < highIndex) list = sortRows(list,list2,low, highsave,num);
    return list;
  }

  /**
   * Angle is in degrees; type 1 rotates about axis 0 (depth), 2 about axis 1, 3 about axis 2
   * (screen vertical). The same matrix is applied in place to the first vectorCount rows of
   * dotCoords and to all eight cube corners, column 3 is left alone, and maxX is recomputed over
   * both. Example: type 3 by 90 degrees turns (1,0,0) into (cos 90, -sin 90, 0) = (0,-1,0).
   */
  double [][] rotatePoints(double dotCoords[][], int coordinateType,double angle,int cub){
//******************************************************************************
// evaluate rotational matrices
//******************************************************************************
    double cosX, sinX;
    angle = angle * degreesToRadians;
    cosX=cosine(angle);
    sinX=sine(angle);
    double [][] rotationMatrix = new double [3][3];
    double [] result = new double[3];   // this will store intermediate results
    int p,q,r;
    // Reset so maxX reflects only the orientation produced by this call.
    maxX=-9999;
    if (coordinateType==1){
      rotationMatrix[0][0]= 1;
      rotationMatrix[1][0]= 0;
      rotationMatrix[2][0]= 0;
      rotationMatrix[0][1]= 0;
      rotationMatrix[1][1]= cosX;
      rotationMatrix[2][1]= sinX;
      rotationMatrix[0][2]= 0;
      rotationMatrix[1][2]= -sinX;
      rotationMatrix[2][2]= cosX;
    }
    else if (coordinateType==2){
		  rotationMatrix[0][0]= cosX;
      rotationMatrix[1][0]= 0;
      rotationMatrix[2][0]= sinX;
      rotationMatrix[0][1]= 0;
      rotationMatrix[1][1]= 1;
      rotationMatrix[2][1]= 0;
      rotationMatrix[0][2]= -sinX;
      rotationMatrix[1][2]= 0;
      rotationMatrix[2][2]= cosX;
    }
    else if (coordinateType==3){
      rotationMatrix[0][0]= cosX;
      rotationMatrix[1][0]= -sinX;
      rotationMatrix[2][0]= 0;
      rotationMatrix[0][1]= sinX;
      rotationMatrix[1][1]= cosX;
      rotationMatrix[2][1]= 0;
      rotationMatrix[0][2]= 0;
      rotationMatrix[1][2]= 0;
      rotationMatrix[2][2]= 1;
    }
    for(p=0;p<JSVCELL.vectorCount;p++){
      // result is shared between rows, so it is cleared; the whole row is computed before being
      // written back so each component uses the unrotated values.
      for (r=0;r<3;r++) result[r] = 0.0;
//******************************************************************************
// perform matrix multiplication
//******************************************************************************
      for (r=0;r<3;r++) {
        for (q=0;q<3;q++){
          result[r] = result[r] + rotationMatrix[r][q] * dotCoords[p][q];
         }
       }
      for (r=0;r<3;r++) dotCoords[p][r]=result[r];
      if ((dotCoords[p][0])>maxX) maxX=dotCoords[p][0];
   }
// rotate cube box as well - -- - - -
   for(p=0;p<8;p++){
      for (r=0;r<3;r++) result[r] = 0.0;
     for (r=0;r<3;r++) {
        for (q=0;q<3;q++){
          result[r] = result[r] + rotationMatrix[r][q] * cubeCoords[p][q];
         }
       }
      for (r=0;r<3;r++) cubeCoords[p][r]=result[r];
      if ((cubeCoords[p][0])>maxX) maxX=cubeCoords[p][0];
   }
    return dotCoords;
  }
  String intToString(int i){return Integer.toString(i);}
  /**
   * Cuts or zero-pads the digits after the point to n places, then left-pads to maxLength. For
   * example, 3.14159 with n 2 and maxLength 6 gives "  3.14". Digits are cut, not rounded; a
   * Double.toString result in exponent form is first written out as plain decimals.
   */
  String formatDecimal(double number, int maxLength,int n){
    String ss1;
    int Ni,iint;
    ss1=Double.toString(number);
    if (ss1.indexOf('E')!=-1) ss1=new java.math.BigDecimal(ss1).setScale(n,java.math.RoundingMode.DOWN).toPlainString();
    // Ni is the index just past the point and iint the count of digits beyond n: for 2.5 with n 3,
    // Ni is 2 and iint is 3-2-3 = -2, so two zeros are appended to give "2.500".
    Ni=ss1.lastIndexOf(".")+1;
    iint=ss1.length()-Ni-n;
    if (iint>0)
      ss1=ss1.substring(0,Ni+n);
    else if (iint<0) for(Ni=0;Ni<absolute(iint);Ni++) ss1=ss1+"0";
    iint=ss1.length();
    if (iint<maxLength){
      for(Ni=0;Ni<(maxLength-iint);Ni++) ss1=" "+ss1;
    }
    return ss1;
  }
  /**
   * For every corner whose depth is at most cubMaxX, draws each pending edge touching it, finding
   * endpoint rows by column 3. Colour is the cell colour dimmed with distance xed from the front:
   * each component is min(255, 25 + |c*(1 - 0.6*xed/(2*maxX))|), so c 200, maxX 1 and xed 1 give
   * 200*0.7+25 = 165. The colour is set on offscreenGraphics while the line is drawn on g; update
   * passes offscreenGraphics as g.
   */
  void drawShadedEdges(Graphics g, double cubMaxX, int [][] XYint) {
    int i,UL=0,UL2=0;
    double xed;
    int e,j,a,b,c,red1,blue1,green1;  
    for (e=0; e<8;e++) {
      if (cubeCoords[e][0]<=cubMaxX) {
        j=(int)cubeCoords[e][3];
        xed=absolute(cubeCoords[e][0]-maxX);
        for (i=0; i<12;i++){
          if(j==edges[i][0] || j==edges[i][1]){
            if (edges[i][2]==1){
              for (a=0; a<8; a++) {
                if(cubeCoords[a][3]==edges[i][0]) UL=a;
                if(cubeCoords[a][3]==edges[i][1]) UL2=a;
              }
              red1=JSVCELL.cellColor.getRed();
              green1=JSVCELL.cellColor.getGreen();
              blue1=JSVCELL.cellColor.getBlue();
              a=(int)Math.min(255,25+absolute(red1*(1-0.6*xed/(2*maxX))));
              b=(int)Math.min(255,25+absolute(green1*(1-0.6*xed/(2*maxX))));
              c=(int)Math.min(255,25+absolute(blue1*(1-0.6*xed/(2*maxX))));
              offscreenGraphics.setColor(new Color(a,b,c));
              g.drawLine(XYint[UL][0],XYint[UL][1],XYint[UL2][0],XYint[UL2][1]);
              // Clearing the flag keeps an edge shared by two qualifying corners from being drawn
              // twice in one view.
              edges[i][2]=0;
            }
          }
        }
      }
    } 
  }
  /**
   * Draws pending edges in the plain cell colour. In update, every corner passes the 999 limit
   * while depths stay below it, so with at least one vector the first drawShadedEdges call draws
   * all twelve edges and nothing is left here; with no vectors this draws the whole cube unshaded.
   */
  void drawEdges(Graphics g, int [][] I) {
    int i,a;
    int UL1=0,UL2=0;
    for (i=0; i<12;i++){
      if (edges[i][2]==1){
        for (a=0; a<8;a++) { 
          if(cubeCoords[a][3]==edges[i][0]) UL1=a;
          if(cubeCoords[a][3]==edges[i][1]) UL2=a;
        }
        g.setColor(JSVCELL.cellColor);
        g.drawLine(I[UL1][0],I[UL1][1],I[UL2][0],I[UL2][1]);
      }
    } 
  }
  public void mouseClicked(MouseEvent e){;}
  public void mouseDragged(MouseEvent evt) {
    double clr, xb1;
    int x  = evt.getX();
    int y  = evt.getY();    
    if (SwingUtilities.isRightMouseButton(evt)) {
      if (JSVCELL.toggles[0]){
        // Drag distance maps to 360 degrees per canvas width, and the two axes are averaged: width
        // 400, dy 10 and dx 0 give (9+0)*0.5 = 4.5 degrees about axis 0.
        clr=((y-lastY)*360.0f/this.getSize().width
                  +
                   (x-lastX)*360.0f/this.getSize().width)
                   *0.5;
        // lastX/lastY update even when the step is under 0.1 degrees, so tiny moves are dropped
        // rather than accumulated.
        if(absolute(clr)>0.1) points = rotatePoints(points,1,clr,0);
        lastX=x;
        lastY=y;
      }
      if (JSVCELL.toggles[1] && !JSVCELL.toggles[3]) {
        shiftX = savedShiftX + (x-pressX);
        shiftY = savedShiftY + (y-pressY);
      }
      if (JSVCELL.toggles[1] && JSVCELL.toggles[3]) {
        // Vertical drag changes the gap between the two side-by-side views.
        slideOffset = savedSlideOffset + (y-pressY);
      }
    }
    if (SwingUtilities.isLeftMouseButton(evt)) {
      if (JSVCELL.toggles[0]){
        // Vertical motion rotates about axis 1 and horizontal motion about axis 2, both with the
        // sign of the motion reversed.
        clr=((-y+lastY)*360.0f/this.getSize().width)*0.5;      
        xb1=((-x+lastX)*360.0f/this.getSize().width)*0.5; 
        if(absolute(xb1)>0.1) points = rotatePoints(points,3,xb1,0);
        if(absolute(clr)>0.1) points = rotatePoints(points,2,clr,0);
        // Rows are re-sorted by depth only after a step above 0.25 degrees and only when vectors
        // exist; with vectorCount 0 the high index would be -1.
        if (JSVCELL.vectorCount > 0 && (absolute(clr)>0.25 || absolute(xb1)>0.25)) points = sortRows(points,labels,0, JSVCELL.vectorCount-1,0);
        // The cube is re-sorted with num 1 so labels is left as is; the edge code finds corners
        // through column 3.
        cubeCoords = sortRows(cubeCoords,labels,0,7,1);
        lastX = x;
        lastY = y;
      }
      else if (JSVCELL.toggles[1]) { 
        // One percent per 10 px of vertical drag, using integer division; Math.abs reflects
        // negative totals, so saved 10 and dy -150 give |10-15| = 5.
        zoomPercent=Math.abs(savedZoomPercent+((y-pressY)/10));
      }
    }
    repaint();
  }
  public void mouseEntered (MouseEvent e) {;}
  public void mouseExited (MouseEvent e)  {;}
  public void mouseMoved (MouseEvent e)   {;}
  public void mousePressed(MouseEvent e) {
    lastX = e.getX();
    lastY = e.getY();
    pressX = lastX;
    pressY = lastY;
  }
  public void mouseReleased(MouseEvent e) {
    if (SwingUtilities.isRightMouseButton(e)) {
      savedShiftX = shiftX;
      savedShiftY = shiftY;
      savedSlideOffset = slideOffset;
      repaint(); 
    }
    if (SwingUtilities.isLeftMouseButton(e)) {
      savedZoomPercent = zoomPercent;
      savedSlideOffset = slideOffset;
      repaint();
    }      
  }
  /**
   * Resets the view gap to a quarter of the width whenever the system paints; repaint requests
   * reach update directly, so a dragged gap persists until then.
   */
  public void paint(Graphics g) {
    slideOffset = this.getSize().width / 4;
    update(g);
  }
  public void update(Graphics g) {
//******************************************************************************
// render the scene offscreen, then copy it to the screen
//******************************************************************************
    int imrange=40;
    int faceakind,iranger,i2,sliderPx,i,i1,ink,imi,mPx,mPy;
    double distft,xb1,xb2,mb;
    faceakind=1;    //number of views to draw
    sliderPx=0;
    int [][] XYint = new int [8][2];
    ink=1;
    Color en = Color.black;
    imi = this.getSize().width;
    iranger = this.getSize().height;
    mPx=0;
    mPy=0;
    centerX = this.getSize().width / 2;
    centerY = this.getSize().height / 2;
    // A fresh offscreen image the size of the canvas is made on every call.
    offscreenImage = createImage(imi,iranger);
    offscreenGraphics = offscreenImage.getGraphics();
    offscreenGraphics.setFont(font);
    offscreenGraphics.setColor(JSVCELL.canvasColor);
    offscreenGraphics.fillRect(0,0, imi,iranger);
    offscreenGraphics.setColor(Color.lightGray);
    offscreenGraphics.drawRect(0,0,imi-1,iranger-1);
    if (JSVCELL.toggles[4]) {
      drawLegend(offscreenGraphics);
    }
    
    // zoom1 multiplies coordinates into pixels: zoomPercent 150 gives 1.5, and 0.9 when two views
    // share the canvas.
    double zoom1=(double)(zoomPercent)*0.01;
    if(JSVCELL.toggles[3]) {
      // two side-by-side views, each slightly rotated about z
      faceakind=2;
      zoom1=zoom1*0.6;
    }
      for (ink=1;ink<=faceakind;ink++) {
        // The first pass turns +2.5 degrees and shifts right by slideOffset, the second turns back
        // -2.5 and shifts left, so the net orientation after update is unchanged and the second
        // view shows the orientation held before the call.
        if (JSVCELL.toggles[3] && ink==1) { 
          points = rotatePoints(points,3,2.5,1);  
          sliderPx = slideOffset;
        }
        if (JSVCELL.toggles[3] && ink==2) {
          points = rotatePoints(points,3,-2.5,1); 
          sliderPx = -sliderPx;
        }
        // Re-arming all twelve flags lets each view draw the whole cube.
        for (i1=0; i1<12; i1++) { 
          edges[i1][2]=1;
        }
        if (!JSVCELL.toggles[2]) {
          for(imi=0;imi<8;imi++){
            // Orthographic: depth is ignored, and the vertical coordinate is subtracted because
            // pixel rows grow downward. centerX 200, horizontal 50, zoom1 1.5 and no shift give x
            // 275.
            XYint[imi][0] = (int)(centerX+cubeCoords[imi][1]*zoom1+shiftX+sliderPx);
            XYint[imi][1] = (int)(centerY-cubeCoords[imi][2]*zoom1+shiftY);
          }
        }
          else{
            for(imi=0;imi<8;imi++){
            // Perspective scale is viewDistance/(viewDistance+distft), with distft the depth
            // behind the frontmost row: viewDistance 300 and distft 100 give 0.75, and the
            // frontmost row is unscaled.
            distft=absolute(cubeCoords[imi][0]-maxX);
              XYint[imi][0] = (int)(centerX+cubeCoords[imi][1]
                               *viewDistance/(viewDistance+distft)*zoom1+shiftX+sliderPx);
              XYint[imi][1] = (int)(centerY-cubeCoords[imi][2]
                               *viewDistance/(viewDistance+distft)*zoom1+shiftY);
            }
          }
          offscreenGraphics.setColor(Color.lightGray);
          for(imi=0;imi<8;imi++){
            // Corner 0 is marked and its pixel kept in mPx,mPy as the common tail of every vector
            // line; corners 1, 3 and 4 share an edge with it and are labelled x, y and z.
            if(cubeCoords[imi][3]==0) {offscreenGraphics.drawString(".",XYint[imi][0],XYint[imi][1]);
            mPx=XYint[imi][0];
            mPy=XYint[imi][1]; } 
            if(cubeCoords[imi][3]==1) offscreenGraphics.drawString("x",XYint[imi][0]-10,XYint[imi][1]-5);
            if(cubeCoords[imi][3]==3) offscreenGraphics.drawString("y",XYint[imi][0]-10,XYint[imi][1]-5);
            if(cubeCoords[imi][3]==4) offscreenGraphics.drawString("z",XYint[imi][0]-10,XYint[imi][1]-5); 
     
          }
          for (i = 0; i < JSVCELL.vectorCount; i++){
            // Column 3 is the original index, so a vector keeps its colour after sorting.
            i2 = (int) points[i][3];
            // iranger is reused here as the marker size; mb is half of it.
            iranger = 6;
            distft=absolute(points[i][0] - maxX);
            if(!JSVCELL.toggles[2]){
              mb=iranger*0.5;
              xb1= centerX+points[i][1]*zoom1+shiftX+sliderPx - mb;
              xb2= centerY-points[i][2]*zoom1+shiftY - mb;
            } 
            else {
              mb=iranger*0.5;
              xb1= centerX +points[i][1]*viewDistance
                              /(viewDistance+distft)*zoom1 + shiftX+sliderPx;
              xb2= centerY -points[i][2]*viewDistance
                          /(viewDistance+distft)*zoom1 + shiftY;
            } 
            // Only the first call in a view draws anything, because it clears the flags of the
            // edges it draws.
            drawShadedEdges(offscreenGraphics,
                  999.,
                  XYint);
            if (i2%2==0) offscreenGraphics.setColor(Color.yellow); 
            else offscreenGraphics.setColor(Color.red); 
            // A small square marks the vector tip, a line joins it to corner 0, and the label goes
            // below and right of the tip.
            offscreenGraphics.drawRect(
                              (int)(xb1-1.0),
                              (int)(xb2-1.0),2,2);
            offscreenGraphics.drawLine(mPx,mPy,(int)xb1,(int)xb2);
            offscreenGraphics.drawString(labels[i],(int)(xb1+mb),(int)(xb2+mb+4.0));
            }
          
            drawEdges(offscreenGraphics, XYint);
      }
     // Copying the finished frame in one call avoids showing partly drawn frames.
     g.drawImage(offscreenImage,0,0,this);
  }
}// Wireframe
