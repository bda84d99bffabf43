/*
 * Shows a set of reciprocal-space reflections as a rotatable 2D projection, as layer or
 * Weissenberg zone traces, or as a 2theta intensity plot. Each row of reflections holds three
 * coordinates, intensity and Lorentz-polarisation values, a 2theta value, a filter flag and an id.
 * Mouse drags, arrow keys and the zone/vector methods rotate these rows in place through
 * applyRotation or a built matrix. rotateView and mouseDragged then re-sort the rows by column 0
 * so later rows paint on top. paint hands off to update, which redraws everything into a fresh
 * offscreen image, optionally mirrors it into psOutput, and copies it to the screen or printer.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ReflectionPatternPanel extends JPanel implements Printable,MouseMotionListener,MouseListener,KeyListener,FocusListener
{
	/**
	 * Set from getGraphics() in the constructor and not read anywhere in this class.
	 */
	Graphics  cachedGraphics;
	/**
	 * Graphics of the offscreen image for the current frame; update recreates and disposes it on
	 * each call.
	 */
	Graphics2D bufferGraphics;
	java.awt.image.BufferedImage offscreenImage;
	/**
	 * Receives the same circles, lines and text as the screen, in coordinates relative to the
	 * canvas centre with y pointing up.
	 */
	PSoutput psOutput;
	/**
	 * When true, the next update mirrors its drawing into psOutput, then finishes the output and
	 * clears this flag, so one frame is recorded.
	 */
	boolean 	psRecording=false;

	boolean		 pan;
	int			 xPressed;
	int			 yPressed;
	Dimension    sizeHint;
	/**
	 * Recomputed at every paint, so mouse hit-testing and link drawing use the centre from the
	 * last painted frame.
	 */
	int			 centerX;      // canvas center
	int			 centerY;
	float degToRad=(float)(Math.PI/(float)180.0);

	/**
	 * Rows are rotated and reordered in place; labels must stay index-aligned with them, which
	 * sortByDepth maintains.
	 */
	float[][] reflections;        // coordinates 0-2, values 3-5, filter flag 6, zone 7
	String[] labels;             // reflection labels
	float[][] mat = new float[3][3];
	int lastDragX=0;
	int lastDragY=0;
	/**
	 * Base spot radius multiplier, combined with ptSize and zoomPaint in update.
	 */
	float sizeFactor=5;
	/**
	 * Zoom in percent; 100 maps one coordinate unit to one pixel in both update and
	 * findNearestReflection.
	 */
	int zoomPaint=100;
	int zoomMEM=100;
	/**
	 * Largest column-0 value produced by applyRotation; it only ever grows and serves as the depth
	 * reference for shading spots and links.
	 */
	float maxH=0;
	int selCounter=0;
	/**
	 * Row 0 receives the picked reflection; column 3 of each row is -1 while nothing is selected.
	 */
	float[][] points= new float[3][4];
	int ptSize=4;
	Font tryFont = new Font("Dialog", Font.PLAIN,8);
	Font fontHead = new Font("Dialog", Font.PLAIN,10);
	Font textFont = new Font("Dialog", Font.PLAIN,12);
	float[] tmp= new float[3];
	String hklOri="0 0 1";
	float angleVal=(float)0;
	boolean printing;
	/**
	 * Toggled by a double click; when true, update draws the 2theta plot instead of the
	 * reflections and mouse drags are ignored.
	 */
	boolean plotting=false;
	/**
	 * Indexed by 1800 bins of 0.1 degree each in drawPlot, so it needs at least 1800 entries.
	 */
	float intensiti[];              // summenspektrum
	/**
	 * Peak label per 2theta bin, drawn beside bins whose intensity exceeds 5.
	 */
	String peakh[];


	/**
	 * Starts with an empty selection and registers this panel as its own mouse, motion, key and
	 * focus listener.
	 */
	public ReflectionPatternPanel()
	{
		// no selection yet
		for (int k=0;k<3;k++) points[k][3]=-1;
		cachedGraphics  = this.getGraphics(); // store a copy of the Graphics object
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		addFocusListener(this);
	}

	static float lnAsFloat(double arg){
		return (float)Math.log(arg);
	}

	static float tanAsFloat(double arg){
		return (float)Math.tan(arg);
	}


	/**
	 * Rotate the crystal to look down the selected vector
	 */
	void rotateToVector(float[] vec) {

		// Builds a rotation about the third axis by alpha, then about the second axis by gamma,
		// and applies it to every reflection row.
		int dim1=3;
		int dim2=3;
		float[] newVec= new float[dim1];
		float   PI=(float)Math.PI;
		float[] mmin =new float[dim1];
		double alpha;
		double beta;
		double gamma;
		double[][] rot= new double[dim1][dim2];
		for (int i=0;i<dim1;i++) newVec[i]=vec[i];
		// alpha = -atan(y/x); when x is 0 it becomes -pi/2 for y >= 0 (signOf returns 1 for 0) and
		// +pi/2 for negative y.
		if (newVec[0]==0) alpha=(float)-1*signOf(newVec[1])*PI/2;
		              else alpha=-Math.atan(newVec[1]/newVec[0]);
		// beta is the polar angle from the third axis; a zero third component gives pi/2, which
		// skips a division by zero.
		if (newVec[2]==0) beta=PI/2;
		              else beta=Math.atan(Math.sqrt(newVec[0]*newVec[0]+newVec[1]*newVec[1])/(newVec[2]));
		// atan only returns -pi/2..pi/2, so a negative third component adds pi to land in the
		// lower hemisphere.
		if (newVec[2]<0) beta=beta+PI;
		if (newVec[0]>=0) beta=-beta;
		gamma=beta;

		// Row by row, this is R_y(gamma) multiplied by R_z(alpha).
		rot[0][0]=(Math.cos(gamma)*Math.cos(alpha));
		rot[0][1]=(-Math.cos(gamma)*Math.sin(alpha));
		rot[0][2]=(Math.sin(gamma));
		rot[1][0]=(Math.sin(alpha));
		rot[1][1]=(Math.cos(alpha));
		rot[1][2]=(0);
		rot[2][0]=(-Math.sin(gamma)*Math.cos(alpha));
		rot[2][1]=(Math.sin(gamma)*Math.sin(alpha));
		rot[2][2]=(Math.cos(gamma));

		//read all points from memory:
		for (int i=0;i<XRDL.NREFL;i++) {
			// mmin is reused for every row, so it must be cleared before each multiply.
			for (int j=0;j<dim1;j++)  mmin[j]=0.0f;
			//multiply by linear transformation matrix:
			for (int l=0;l<dim1;l++) {
				for (int k=0;k<dim2;k++) {
					mmin[l]+=(float)rot[l][k]*reflections[i][k];
				}
			}
			//write new points back to memory:
			for (int k=0;k<dim1;k++) reflections[i][k]=mmin[k];
		}

		// The final quarter turn about the second axis also re-sorts by depth; clickMode is then
		// cleared so the next click does not pick again.
		this.rotateView(2,-90.0f);
		XRDL.clickMode=false;
		repaint();
	}



	/**
	 * Fills the panel with a 0 to 180 degree 2theta axis and a 0 to 100 intensity axis, then draws
	 * one red bar per 0.1 degree bin of intensiti. Example: with width 840, xDist is 800 and xPix
	 * is about 0.444 pixels per bin, so bin 450 (45 degrees) lands at x = 30 + 200 = 230.
	 */
	void drawPlot(Graphics2D gDB){
		int k,l;
		int xLeft=30;
		int yBottom=getSize().height-35;
		int xDist=getSize().width-xLeft-10;
		int yDist=yBottom-10;
		int yDist2=yDist-40;
		// The axes span 1800 bins, so each degree on the axis is 10 bins (k*xPix*10 for the tick
		// marks).
		float xPix=xDist/1800f;
		float yPix= yDist2/100f;
		int dataLeft=0;
		int dataRight=1800;
		int border=2;
		String info="2theta / [deg]    xray = " +Float.toString(XRDL.xrayWavelength)+" A ,  "+ Integer.toString(XRDL.NREFL)+" reflections";
		int yTH=15;
		gDB.setFont(fontHead);
		gDB.setColor(new Color(247,221,153));
		gDB.fillRect(xLeft,yBottom-yDist,xDist,yDist);
		gDB.setColor(Color.black);
		gDB.drawRect(xLeft,yBottom-yDist,xDist,yDist);
		gDB.fillRect(xLeft,yBottom+20,xDist,13);
		// Ticks run every degree: length 6 on multiples of 10, which also get a number, 4 on
		// multiples of 5, and 2 otherwise.
		for (k=0;k<=180;k++) {
			if (k%10==0) l=6;
			else if (k%5==0) l=4;
			else l=2;
			int px=(int)(xLeft+k*xPix*10);
			gDB.drawLine(px,yBottom,px,yBottom+l);
			String kStr=Integer.toString(k);
			// Centres a tick label by assuming about 5 pixels per digit.
			float textPos=kStr.length()/2f * 5;
			if (k%10==0) gDB.drawString(kStr,(int)(px-textPos),yBottom+yTH);
		}
		for (k=1;k<=10;k++) {
			int py=(int)(yBottom-k*10*yPix);
			gDB.drawLine(xLeft,py,xLeft-border,py);
			String kStr=Integer.toString(k*10);
			gDB.drawString(kStr,xLeft-5*2-kStr.length()*5,py+5);
		}
		gDB.setColor(Color.white);
		gDB.drawString(info,xLeft+10,yBottom+30);
		gDB.setColor(Color.red);
		// Bins that round to zero height are skipped, so empty bins draw nothing.
		for (k=dataLeft;k<dataRight;k++) {
			int px=(int)(xLeft+(k)*xPix);
			int py=(int)(yBottom-intensiti[k]*yPix);
			if (py!=yBottom) gDB.drawLine(px,yBottom-1,px,py);
		}
		double rot=Math.PI/2;
		gDB.setColor(Color.black);
		gDB.setFont(tryFont);
		for (k=dataLeft;k<dataRight;k++) {
			int px=(int)(xLeft+(k)*xPix);
			int py=(int)(yBottom-intensiti[k]*yPix);
			if (py!=yBottom && intensiti[k]>5) {
				//peak rotation
				gDB.rotate(-rot,px,py);
				// The transform is rotated by -90 degrees about the bar top for this label and
				// then rotated back, so later drawing stays unrotated.
				gDB.drawString(peakh[k],px+4,py+4);
				gDB.rotate(rot,px,py);
			}
		}
	}

	/**
	 * Maps reflection k to a 2D trace position for the given zone mode and sets angleVal, which
	 * update shows as a label. arc is asin(|n0|), the angle of the normalised vector out of the
	 * plane of the second and third axes. Layer mode accepts arc <= pi/4 and scales (n1,
	 * n2)*cellScale/4 by tan(2*arc); Weissenberg mode accepts arc >= pi/4 and scales by
	 * tan(pi-2*arc). A rejected spot returns 99999 in zone[0]; a result within 5 units of the
	 * centre returns 88888, which update paints blue. Mode 0 leaves zone at (0,0), which therefore
	 * becomes 88888. Example: n0 = 0.5 gives arc = 30 degrees, and layer mode scales by tan(60
	 * degrees), about 1.732.
	 */
	float[] computeTrace(int k,int mode){   //0=idle, 1=layer, 2=weissenberg
		float[] zone= new float[2];
		float[] vec=new float[3];
		double[] vecNorm;
		for (int p=0;p<3;p++) vec[p]=reflections[k][p];
		// Flipping the vector to a non-negative first component makes the trace the same for a
		// reflection and its inverse.
		if (vec[0]<0) for (int p=0;p<3;p++) vec[p]=-vec[p];
		vecNorm=normalize(vec);
		double arc= (float)(Math.PI/2- Math.acos(Math.abs(vecNorm[0])));
		double y=vecNorm[1]*XRDL.cellScale*0.25;
		double z=vecNorm[2]*XRDL.cellScale*0.25;
		angleVal=(float)(arc/degToRad);
		//layer mode:
		if (mode==1 && arc<=0.7854) {
			// 0.7854 is pi/4 in radians, the split between the two modes.
			zone[0]=(float)(Math.tan(2*arc)*y);
			zone[1]=(float)(Math.tan(2*arc)*z);
		}
		//weissenberg mode:
		else if (mode==2 && arc>=0.7854) {
			zone[0]=(float)(Math.tan(Math.PI-2*arc)*y);
			zone[1]=(float)(Math.tan(Math.PI-2*arc)*z);
		}
		else if((mode==1 && arc> 0.7854) || (mode==2 && arc< 0.7854)) zone[0]=99999;
		// mark spots lying close to the center
		if (sqrtAsFloat(zone[0] * zone[0] + zone[1] * zone[1]) <(float)5.0) zone[0]=(float)88888.0;
		// zone[0] may hold a sentinel rather than a coordinate; callers must test for 99999 and
		// 88888 before using it as a position.
		return zone;
	}

	/**
	 * Sets the slider from -10 to +10 times the longest reflection vector, centres it, and
	 * refreshes the scan filter. Example: a longest length of 12.3 gives a range of -123..123,
	 * major ticks every 12 and minor ticks every 6. With no reflections, every value is 0.
	 */
	public void updateSliderRange(){
		//find the longest reflection vector
		float maxD=(float)0;
		for (int k=0;k<XRDL.NREFL;k++) {
			float refLength=sqrtAsFloat(square(reflections[k][0])+square(reflections[k][1])+square(reflections[k][2]));
			if (refLength >maxD) {
				maxD=refLength;
			}
		}
		// The range runs from -10 to 10 times the longest vector length.
		XRDL.angleSlider.setMinimum(-(int)(10*maxD));
		XRDL.angleSlider.setMaximum((int)(10*maxD));
		XRDL.angleSlider.setValue(0);
		XRDL.angleSlider.setMajorTickSpacing((int)maxD);
		XRDL.angleSlider.setMinorTickSpacing((int)(0.5*maxD));
		// The filter is recomputed here because a new range also resets the slider to 0.
		updateScanFilter();
	}


	/**
	 * While scanning, marks each row visible (0) or filtered (9) by whether its column 0 lies
	 * within scanCenter plus or minus scanWidth. Example: with centre 0 and width 5, a depth of 6
	 * is filtered. When not scanning, the flags stay as they were.
	 */
	public void updateScanFilter()   {
		for (int k=0;k<XRDL.NREFL;k++)   {
			float depth=reflections[k][0] ;  //h coordinate
			// The else binds to the inner if, so both branches apply only while scanning.
			if (XRDL.scanning)
				if (depth <XRDL.scanCenter-XRDL.scanWidth  || depth >XRDL.scanCenter+XRDL.scanWidth ) reflections[k][6]=9;  //filtered
				else reflections[k][6]=0;  //visible
		}
		this.repaint();
	}


	/**
	 * Rotate the crystal to look down the selected zone
	 */
	void rotateAboutZone(int zoneSelect) {

		int dim1=3;
		int dim2=3;
		float   PI=(float)Math.PI;
		float[] mmin =new float[dim1];
		double alpha;
		double beta;
		double gamma;
		double[][] rot= new double[dim1][dim2];
		//generate rotation matrix according to the selected zone
		for (int k=0;k<XRDL.NREFL;k++) {
			// Column 7 is compared with the chosen zone id; if several rows match, the matrix from
			// the last one is the one used.
			if (reflections[k][7]==zoneSelect) {
				if (reflections[k][0]==0) alpha=(float)-1*signOf(reflections[k][1])*PI/2;
			              else alpha=-Math.atan(reflections[k][1]/reflections[k][0]);
				if (reflections[k][2]==0) beta=PI/2;
		              else beta=Math.atan(Math.sqrt(reflections[k][0]*reflections[k][0]+reflections[k][1]*reflections[k][1])/(reflections[k][2]));
				if (reflections[k][2]<0) beta=beta+PI;
				if (reflections[k][0]>=0) beta=-beta;
				// The angles and matrix follow the same construction as rotateToVector, built from
				// the matching row instead of a passed vector.
				gamma=beta;
				rot[0][0]=(Math.cos(gamma)*Math.cos(alpha));
				rot[0][1]=(-Math.cos(gamma)*Math.sin(alpha));
				rot[0][2]=(Math.sin(gamma));
				rot[1][0]=(Math.sin(alpha));
				rot[1][1]=(Math.cos(alpha));
				rot[1][2]=(0);
				rot[2][0]=(-Math.sin(gamma)*Math.cos(alpha));
				rot[2][1]=(Math.sin(gamma)*Math.sin(alpha));
				rot[2][2]=(Math.cos(gamma));
			}
		}
		//read all rel rfl from memory:
		for (int k=0;k<XRDL.NREFL;k++) {
			for (int j=0;j<dim1;j++)  mmin[j]=0.0f;
			//multiply:
			for (int l=0;l<dim1;l++) {
				for (int m=0;m<dim2;m++) {
					mmin[l]+=(float)rot[l][m]*reflections[k][m];
				}
			}
			//write new points back to memory:
			for (int l=0;l<dim1;l++) reflections[k][l]=mmin[l];
		}

		// As in rotateToVector, a quarter turn about the second axis follows, with a depth
		// re-sort, and click mode is switched off.
		this.rotateView(2,-90.0f);
		XRDL.clickMode=false;
		repaint();
	}

	static float square(double x){
		return ((float)(x*x));
	}

	static float sqrtAsFloat(double arg){
		return (float)Math.sqrt(arg);
	}

	static float cosAsFloat(double arg){
		return (float)Math.cos(arg);
	}

	static float sinAsFloat(double arg){
		return (float)Math.sin(arg);
	}

	/**
	 * Dividing by log(e) leaves the natural logarithm unchanged.
	 */
	static float naturalLog(double x){
		float retval;
		retval=(float)(Math.log(x)/Math.log(Math.E));
		return retval;
	}

	static int roundToInt(float x){
		return  Math.round(x);
	}

	static float absAsFloat(double arg){
		return (float)Math.abs(arg);
	}

	static float acosAsFloat(double arg){
		return (float)Math.acos(arg);
	}

	static float atanAsFloat(double arg){
		return (float)Math.atan(arg);
	}

	/**
	 * Zero counts as positive here.
	 */
	static int signOf(double x) {
		if (x<0) return -1;
		else return 1;
	}

	/**
	 * Left-pads the decimal form of nu with spaces to width pl. Example: padLeft(42,5) returns
	 * three spaces followed by 42. Longer numbers come back unchanged.
	 */
	String padLeft( int nu,int pl){

		String zs=Integer.toString(nu);
		int zl=zs.length();
		for (int i=0;i<pl-zl;i++) {
				zs=new StringBuffer(" ").append(zs).toString();
		}
		return zs;
	}


	static float vectorLength(double[] v){
		return sqrtAsFloat(square( v[0])+ square(v[1])+square( v[2]));
	}

	/**
	 * Prints this panel as a single page of the default page format after the user confirms the
	 * dialog. A print failure is only written to standard output.
	 */
	public void showPrintDialog()  {
		PrinterJob  pj= PrinterJob.getPrinterJob();
		Book book= new Book();
		book.append(this,pj.defaultPage(),1);
		pj.setPageable(book);
		if (pj.printDialog()) {
			try{
				pj.print();
			} catch(Exception PrintException) {System.out.println(PrintException);}
		}
	}


	void drawCircle( Graphics g,float xx, float yy, float r) {
		g.drawOval((int)(xx-r),(int)(yy-r),(int)(2*r),(int)(2*r));
	}

	void fillCircle( Graphics g,float xx, float yy, float r) {
	//filled circle
		g.fillOval((int)(xx-r),(int)(yy-r),(int)(2*r),(int)(2*r));
	}

	/**
	 * Recursive Hoare quicksort of rows lo..hi by ascending column 0, swapping labels in step.
	 * Mode 1 moves whole rows (columns 0 to 7); other modes swap only columns 0 to 2. Ascending
	 * order means rows with larger column 0 are painted later and so appear on top.
	 */
	static float[][] sortByDepth(float[][] a, String[] label,  int lo, int hi, int mode) {
		float pivot;
		float tmp3 = (float) 0.0;
		float tmp4 = (float) 0.0;
		float tmp5 = (float) 0.0;
		float tmp6 = (float) 0.0;
		float tmp7 = (float) 0.0;
		float tmp0=(float)0.0;
		float tmp1=(float)0.0;
		float tmp2=(float)0.0;
		String tmp0s="";
		int loSave=lo;
		int hiSave=hi;
		// The middle row is the pivot; after partitioning, hi and lo bound the two sub-ranges
		// sorted by the recursive calls below.
		pivot = a[(lo + hi) / 2][0];  //left, right index
		do {
			while (a[lo][0] < pivot)  lo++;
			while (pivot< a[hi][0])  hi--;
			if (lo <= hi) {
				tmp0 = a[lo][0];
				tmp1 = a[lo][1];
				tmp2 = a[lo][2];
				tmp0s = label[lo];
				// These tmp copies are only filled and written back in mode 1, matching the swap
				// of columns 3 to 7.
				if (mode==1) {
					tmp3 = a[lo][3];
					tmp4 = a[lo][4];
					tmp5 = a[lo][5];
					tmp6 = a[lo][6];
					tmp7 = a[lo][7];
				}
				a[lo][0] = a[hi][0];
				a[lo][1] = a[hi][1];
				a[lo][2] = a[hi][2];
				label[lo] = label[hi];
				if (mode==1) {
					a[lo][3] = a[hi][3];
					a[lo][4] = a[hi][4];
					a[lo][5] = a[hi][5];
					a[lo][6] = a[hi][6];
					a[lo][7] = a[hi][7];
				}
				a[hi][0] = tmp0;
				a[hi][1] = tmp1;
				a[hi][2] = tmp2;
				label[hi] = tmp0s;
				if (mode==1) {
					a[hi][3] = tmp3;
					a[hi][4] = tmp4;
					a[hi][5] = tmp5;
					a[hi][6] = tmp6;
					a[hi][7] = tmp7;
				}
				lo++;
				hi--;
			}
		} while (lo <= hi);

		// Each side recurses only while it still spans at least two rows.
		if (loSave< hi) {
			a = sortByDepth(a,label, loSave,hi,mode);
		}
		if (lo< hiSave) {
			a = sortByDepth(a,label, lo,hiSave,mode);
		}
		return a;
	}


	/**
	 * Rotates every reflection about the given axis (1, 2 or 3) by angle degrees, then repaints.
	 */
	public void rotateView(int mode,double angle) {

		if (mode==1) {
			// Axis 1 leaves column 0 unchanged, so the depth order already holds and no re-sort is
			// needed.
			reflections= applyRotation(reflections,1,(float)angle,0);
		} else if (mode == 2) {
			reflections= applyRotation(reflections,2,(float)angle,0);
			// Rotations about axes 2 and 3 change column 0, so the rows are re-sorted to keep the
			// back-to-front paint order.
			reflections = sortByDepth(reflections,labels,0,XRDL.NREFL - 1,1);

		} else if (mode == 3) {
			reflections= applyRotation(reflections,3,(float)angle,0);
			reflections = sortByDepth(reflections,labels,0,XRDL.NREFL - 1,1);
		}
		repaint();
	}


	/**
	 * Rotates the first NREFL rows in place by angle degrees about the coordinate axis given by
	 * axis (1, 2 or 3) and returns the same array. Along the way it raises maxH and recomputes the
	 * filter flags when scanning or imitating is on. An axis outside 1..3 leaves an all-zero
	 * matrix.
	 */
	float[][] applyRotation(float[][] pointSet,int axis,float angle,int ind) {
		float angleRad=angle*degToRad;
		float cosA=cosAsFloat(angleRad);
		float sinA=sinAsFloat(angleRad);
		float[][] rotMat= new float[3][3];
		float[][] help= new float[2][3];
		int i,j,k;
		int setLength=XRDL.NREFL;
		// Axis 1 keeps column 0 fixed and turns columns 1 and 2; axes 2 and 3 keep columns 1 and 2
		// fixed in turn.
		if (axis==1) {
			rotMat[0][0]=1;
			rotMat[1][0]=0;
			rotMat[2][0]=0;
			rotMat[0][1]=0;
			rotMat[1][1]=cosA;
			rotMat[2][1]=sinA;
			rotMat[0][2]=0;
			rotMat[1][2]=-sinA;
			rotMat[2][2] =cosA;
		}
		else if (axis==2) {
			rotMat[0][0]=cosA;
			rotMat[1][0]=0;
			rotMat[2][0]=sinA;
			rotMat[0][1]=0;
			rotMat[1][1]=1;
			rotMat[2][1]=0;
			rotMat[0][2]=-sinA;
			rotMat[1][2]=0;
			rotMat[2][2] =cosA;
		}
		else if (axis==3) {
			rotMat[0][0]=cosA;
			rotMat[1][0]=-sinA;
			rotMat[2][0]=0;
			rotMat[0][1]=sinA;
			rotMat[1][1]=cosA;
			rotMat[2][1]=0;
			rotMat[0][2]=0;
			rotMat[1][2]=0;
			rotMat[2][2] =1;
		}
		for (i=0;i<setLength;i++) {
			float[] rotated=new float[3];
			//multiply by axis matrix
			for (j=0;j<3;j++) {
				for (k=0;k<3;k++)  rotated[j]=rotated[j]+rotMat[j][k]*pointSet[i][k];
			}

			for (j=0;j<3;j++) pointSet[i][j]=rotated[j];
			// maxH is never lowered, so it holds the largest depth reached since start-up.
			if (rotated[0] >maxH) {
				maxH=rotated[0];
			}
			//crystal scan mode:
			if (XRDL.scanning)
				if (rotated[0] <XRDL.scanCenter-XRDL.scanWidth  || rotated[0] >XRDL.scanCenter+XRDL.scanWidth ) pointSet[i][6]=9;  //filtered
				else pointSet[i][6]=0;  //visible
			// Imitation keeps rows whose column 0 lies within plus or minus scanWidth of 0; when
			// both modes are on, this runs after the scan test and decides the flag.
			if (XRDL.imitating) {   //imitation mode
				if (absAsFloat(rotated[0])>XRDL.scanWidth ) pointSet[i][6]=9;  //filtered
				else pointSet[i][6]=0;  //visible
			}
		}
		return(pointSet);
	}

	/**
	 * Truncates the fraction of Float.toString(flNumber) to exactly digits places, without
	 * rounding, padding with zeros when there are fewer, then left-pads with spaces to digitsOut.
	 * Example: 3.14159f with (5,2) becomes "3.14" and then " 3.14".
	 */
	String formatFloat(float flNumber, int digitsOut, int digits) {
		String flNo=Float.toString(flNumber);
		//cut fraction
		int decimalPos=flNo.lastIndexOf(".")+1;
		// diff is the number of fraction digits beyond the wanted count; a negative value means
		// zeros are missing.
		int diff=(flNo.length()-decimalPos)-digits;
		if (diff>0) {
			flNo=flNo.substring(0,decimalPos+digits);
		}
		else if (diff<0) {
			int dif2=Math.abs(diff);
			for (int i=0;i<dif2;i++) flNo=new StringBuffer(flNo).append("0").toString();
		}

		// A string already digitsOut long or longer gets no padding.
		int len=flNo.length();
		if (len<digitsOut) {
			for (int i=0;i<digitsOut-len;i++) {
				flNo=new StringBuffer(" ").append(flNo).toString();
			}
		}
		return flNo;
	}

/**
 * Draw lines in reciprocal space between linked reflections
*/
	void drawSymmetryLinks(Graphics gDB, int k,float[] reflection, float p_xx, float p_yy,float xZone,float scale,int counter,int encounter,int pathi,float radius) {

		// For every link that touches this reflection's id and is still flagged 1, draws a line to
		// each row carrying the id at the other end. Each line is dimmed by that row's depth,
		// labelled a*, b* or c* for links 0 to 2, and mirrored into psOutput when recording.
		float dist=0f;
		int linkIndex=0;
		int refID=(int) reflection[7];
		int r= XRDL.bondColor.getRed();
		int g= XRDL.bondColor.getGreen();
		int b= XRDL.bondColor.getBlue();

		//cycles through all links
		for (int i1=0;i1< XRDL.noOfLinks;i1++) {
			// The flag in column 2 is reset to 1 for every link at the start of each frame in
			// update, so a link is drawn by whichever of its two ends is painted first.
			if ((refID==XRDL.links[i1][0] || refID==XRDL.links[i1][1]) && XRDL.links[i1][2]==1) {
				if (refID==XRDL.links[i1][0]) linkIndex=XRDL.links[i1][1];
					else if (refID==XRDL.links[i1][1]) linkIndex=XRDL.links[i1][0];
				//cycles through all reflections
				for (int i2=0;i2<XRDL.NREFL;i2++) {
					// The partner is found by id in column 7, not by array index, because sorting
					// moves rows around.
					if (reflections[i2][7]==linkIndex ) {
						//dim parallel to projection plane
						dist=absAsFloat(reflections[i2][0]-maxH);
						//store pos of second point on screen:
						float xld=centerX+reflections[i2][1]*scale;
						float yld=centerY-reflections[i2][2]*scale;
						//compute brightness
						int rIn=(int)absAsFloat((float) r *(1-0.9f*dist/(2f*maxH)));
						int gIn=(int)absAsFloat((float) g *(1-0.9f*dist/(2f*maxH)));
						int bIn=(int)absAsFloat((float) b *(1-0.9f*dist/(2f*maxH)));
						gDB.setColor(new Color(rIn,gIn,bIn));
						gDB.drawLine((int)p_xx,(int)p_yy,(int)xld,(int)yld);
						gDB.setColor(Color.blue);
						String linkLabel="";
						if (i1==0) linkLabel="a*";
							else if (i1==1) linkLabel="b*";
							else if (i1==2) linkLabel="c*";
						gDB.setFont(fontHead);
						if (refID==XRDL.links[i1][0]) gDB.drawString(linkLabel,(int)xld+3,(int)yld-3);
						else gDB.drawString(linkLabel,(int)p_xx+3,(int)p_yy-3);
						gDB.setFont(tryFont);
						if (psRecording ) {
							// PostScript coordinates are taken relative to the canvas centre with
							// y negated, matching the spot output in update.
							psOutput.drawLine(p_xx-centerX,-(p_yy-centerY),xld-centerX,-(yld-centerY),0.5f,0);
							if (refID==XRDL.links[i1][0]) psOutput.drawText((int)(xld-centerX+5),(int)(-(yld-centerY)-3),(float)0,linkLabel);
							else psOutput.drawText((int)(p_xx-centerX+5),(int)(-(p_yy-centerY)-3),(float)0,linkLabel);
						}
					}
					// Clearing the flag stops the link's other end from drawing it again this
					// frame.
					XRDL.links[i1][2]=0;
				}
			}
		}
	}

	/**
	 * Returns v scaled to unit length as doubles; a zero vector returns all zeros instead of
	 * dividing by zero.
	 */
	double[] normalize(float[] v){
		double[] norm= new double[3];
		int cLen=3;
		float len=(float)0.0;
		len=sqrtAsFloat(square(v[0])+square(v[1])+square(v[2]));
		if (len!=0) {
		for(int cx=0;cx <cLen;cx++) norm[cx]=v[cx]/len;
		}
		return norm;
	}

	/**
	 * Clears the pick counter and sets each selection row's column 3 to the -1 "no selection"
	 * marker.
	 */
	void resetSelection() {
		selCounter=0;
		for (int k=0;k<3;k++) points[k][3]=-1;
	}

	/**
	 * Returns coordinates and zone index of the visible spot nearest to the mouse click
	 */
	float[] findNearestReflection(int px,int py) {
		// Only spots closer than 1000 pixels can be picked; with none in range, or all filtered,
		// the result stays all zeros.
		float upRange = 1000;
		float distNew=(float)0.0;
		int xp=0;
		int yp=0;
		int dx=0;
		int dy=0;
		// The same percent scale as update, so screen positions match what was painted.
		float zoomPercentScale=(float) (zoomPaint*0.01);
		float[] zone= new float[4];
		for (int i=0;i<XRDL.NREFL;i++){
				distNew=0;
				xp=centerX+(int)(reflections[i][1]*zoomPercentScale);
				yp=centerY-(int)(reflections[i][2]*zoomPercentScale);
				dx=(int)absAsFloat(xp-px);
				dy=(int)absAsFloat(yp-py);
				distNew=sqrtAsFloat(dx*dx+dy*dy);
				// Strictly less than, so on a tie the earlier row wins; filtered rows (flag 9) are
				// never picked.
				if (distNew< upRange && reflections[i][6]!=9) {
					upRange=distNew;
					zone[3]=reflections[i][7];
					for (int p=0;p<3;p++) zone[p]=reflections[i][p];
				}
		}
		return zone;
	}

	static float asinAsFloat(double arg){
		return (float)Math.asin(arg);
	}

	boolean isOdd(int n) {
		if (n%2 ==0) return false;
		else  return true;
	}

public void focusGained(FocusEvent e) {


}
public void focusLost(FocusEvent e){

		}

public int getNumberOfPages(){
return 1;
}


public PageFormat getPageFormat(int pageIndex)
                         throws java.lang.IndexOutOfBoundsException{
PageFormat pf= new PageFormat();
return pf;
}

public Printable getPrintable(int pageIndex)
        throws java.lang.IndexOutOfBoundsException{
return this;
}

/**
 * Without modifiers, left and right turn 0.5 degrees about axis 3 and up and down about axis 2.
 * With Alt, Ctrl or Shift held, the arrows turn about axis 1 instead.
 */
public void keyPressed(KeyEvent e) {
if (!e.isAltDown() && !e.isControlDown() && !e.isShiftDown() ) {
	//left-right
	if (e.getKeyCode() == KeyEvent.VK_LEFT) rotateView(3,0.5);
	else if (e.getKeyCode() == KeyEvent.VK_RIGHT) rotateView(3,-0.5);
	//up-down
	else if (e.getKeyCode() == KeyEvent.VK_UP) rotateView(2,0.5);
	else if (e.getKeyCode() == KeyEvent.VK_DOWN) rotateView(2,-0.5);
	//in-out
	} else {
	// Left and down share one direction, up and right the other.
	if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_DOWN) rotateView(1,0.5);
	else if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_RIGHT) rotateView(1,-0.5);
	}
}

public void keyReleased(KeyEvent e) {

	}

public void keyTyped(KeyEvent e) {

	}




	public void mouseClicked(final MouseEvent e) {

	}


	/**
	 * Left drag: vertical motion turns about axis 2 and horizontal motion about axis 3; right drag
	 * turns about axis 1 by the sum of both motions. Nothing happens while the plot is shown.
	 */
	public void mouseDragged(MouseEvent e) {
		if (!plotting) {
			int x = e.getX();
			int y = e.getY();
			if (SwingUtilities.isLeftMouseButton(e)){
				float angleX=0;
				float angleY=0;
				// Dragging across the full panel width turns 180 degrees. Example: at width 720, a
				// 10-pixel move gives 10*360/720*0.5 = 2.5 degrees.
				angleX=(float) (- y+lastDragY)*360f/(float)this.getSize().width  * 0.5f;
				angleY=((float) (- x+lastDragX)*360f/(float)this.getSize().width) * 0.5f;
				// Turns under 0.1 degree are skipped, but lastDrag still moves to the current
				// point, so those tiny motions are dropped rather than accumulated.
				if ( absAsFloat(angleY)>0.1) {
						reflections= applyRotation(reflections,3,angleY,0);
				}
				if ( absAsFloat(angleX)>0.1) {
						reflections= applyRotation(reflections,2,angleX,0);
				}
				// The re-sort runs only for moves above 0.25 degree, so smaller steps can leave
				// the paint order slightly stale until a larger move.
				if ( absAsFloat(angleX)>0.25 || absAsFloat(angleY)>0.25) {
						reflections = sortByDepth(reflections,labels,0,XRDL.NREFL-1,1);
				}
				lastDragX=x;
				lastDragY=y;
			} else if (SwingUtilities.isRightMouseButton(e)){
					// Axis 1 leaves column 0 unchanged, so this branch needs no depth re-sort.
					float angleZ= ((float) (y-lastDragY) *360f/(float)this.getSize().width  + (float) (x-lastDragX)*360f/(float)this.getSize().width) * 0.5f;
					if (absAsFloat(angleZ)>0.1) {
						reflections= applyRotation(reflections,1,angleZ,0);
					}
					lastDragX=x;
					lastDragY=y;
			}
			this.repaint();
		}


	}

	public void mouseEntered(MouseEvent e)      {

	}

	public void mouseExited(MouseEvent e)    {

	}

	public void mouseMoved(MouseEvent e)     {

	}

	/**
	 * Handles press-time state: drag origin, double-click plot toggle, and reflection picking in
	 * click mode.
	 */
	public void mousePressed(MouseEvent e)     {
		// Taking focus lets the arrow keys reach keyPressed.
		this.requestFocus();
		int x = e.getX();
		int y = e.getY();
		// The drag origin is reset here, so the first drag step measures from the press point.
		lastDragX = x;
		lastDragY = y;
		xPressed = x;
		yPressed = y;
		// A double click switches between the reflection view and the 2theta plot.
		if (e.getClickCount()==2) {
				plotting=!plotting;
				this.repaint();
		}
		// In click mode, a left click picks the nearest visible spot and rotates about the zone id
		// stored in its column 7.
		if (SwingUtilities.isLeftMouseButton(e) && XRDL.clickMode ) {
			selCounter++;
			points[0]=findNearestReflection(x,y);
			rotateAboutZone((int)points[0][3]);
		}
	}

	public void mouseReleased(MouseEvent e)     {

	}

	/**
	 * Updates the canvas centre, then draws the full frame through update when double buffering is
	 * on. Otherwise it only fills the background.
	 */
	public void paint(Graphics g) {

		//set center of object
		centerX=getSize().width/2;
		centerY=getSize().height/2;

		if (XRDL.doubleBuffered) {  // if painting is double buffered
			update(g);                             // call the update() method
		}
		else {                        // else fill the background directly
			g.setColor(XRDL.canvasColor);
			g.fillRect(0, 0, getSize().width, getSize().height);
		}
}

/**
 * Prints page 0 only, scaled uniformly so the whole panel fits the imageable area, with printing
 * set so update uses a white background and black outlines.
 */
public int print(Graphics g,PageFormat pf,int pageIndex)
        throws java.awt.print.PrinterException
{
if (pageIndex>=1) return Printable.NO_SUCH_PAGE;
int prW=getSize().width;
int prH=getSize().height;
// The smaller of the two ratios is used for both axes, which keeps the aspect ratio.
double scaleW=pf.getImageableWidth()/prW;
double scaleH=pf.getImageableHeight()/prH;
Graphics2D gDB = (Graphics2D)g;
g.translate((int)pf.getImageableX(),(int)pf.getImageableY());
gDB.scale(Math.min(scaleW,scaleH), Math.min(scaleW,scaleH) );
// printing must be reset afterwards, or later screen frames would keep the white print background.
printing=true;
update(gDB);
printing=false;
if (offscreenImage!=null) {
	g.drawImage(offscreenImage,0,0,this);
}

return Printable.PAGE_EXISTS;

}


/**
 * Builds a complete frame in a new offscreen image and copies it onto g. It draws either every
 * reflection as a sized, shaded spot with an optional label and symmetry links, or the 2theta plot
 * when plotting is on. psOutput is fed and finished along the way when recording.
 */
public void update(Graphics g) {           // update method called by paint()
	int ptSumi=0;
	int w = this.getSize().width;                  // adjust
	int h = this.getSize().height;                 // size
	float rIn;
	int rIn2;
	int colors=0;
	float dist=0;                // size helper
	float xxxx=0;
	float yyyy=0;
	float[] zone= new float[2];

	float zoomD=(float) (zoomPaint*0.01);
	float sizeDispl=sizeFactor*zoomD;
	//generate offscreen image and get its graphics context
    offscreenImage = (BufferedImage)createImage(this.getSize().width, this.getSize().height);
	// A new image the size of the panel is made on every call and released at the end, so a resize
	// needs no extra handling.
	bufferGraphics = (Graphics2D)offscreenImage.getGraphics();
	Graphics2D gDB = bufferGraphics;
	gDB.setFont(tryFont);

// Printing and the plot use white; the normal view uses the configured canvas colour.
if (printing)  {
	gDB.setColor(Color.white);
	gDB.fillRect(0,0,this.getSize().width, this.getSize().height);
} else if (!plotting) {
	gDB.setColor(XRDL.canvasColor);
	gDB.fillRect(0,0,this.getSize().width, this.getSize().height);
} else if (plotting) {
	gDB.setColor(Color.white);
	gDB.fillRect(0,0,this.getSize().width, this.getSize().height);
}
if (!plotting) {
//reset all symmetry bonds:
for (int i2=0;i2< XRDL.noOfLinks;i2++) XRDL.links[i2][2]=1;
//paint reflections:

for (int k=0;k< XRDL.NREFL;k++) {                     // all reflections
	// draw decides whether the spot is painted; drawLabel lets zone mode suppress a label on a
	// pixel that is already painted.
	int draw=1;
	int drawLabel=1;
// Zone mode below resets draw to 1, so filtered rows are still shown there.
if ((int)reflections[k][6]==9) draw=0;  //filtered reflection
//zone mode shows all reflections
if (XRDL.zoneMode> 0 ) draw=1;
//compute depth in e* direction and 2D positions
    dist=absAsFloat(reflections[k][0]-maxH);
	// Example: ptSize 4, sizeFactor 5 and zoom 100 give 20; with labelSizeMode 1 and half the
	// maximum intensity this becomes 1.5 + 10 = 11.5, and siz = 1 + 5.75 = 6.75, drawn with radius
	// 6.
	float sizeControl=ptSize*sizeDispl;
	//scale radius according to the selected value
	float intSmp=reflections[k][3] ;   //intensity
	float lorSmp=reflections[k][4];     //lorentz
	// Modes 2 to 4 scale by Lp linearly, by its square root and by its fourth root; any other mode
	// keeps the plain size.
	if (XRDL.labelSizeMode==1)  sizeControl=1.5f+sizeControl*intSmp/XRDL.maxIntensity;
		else if (XRDL.labelSizeMode==2)  sizeControl=1.5f+sizeControl*lorSmp/XRDL.maxLp;
		else if (XRDL.labelSizeMode==3)  sizeControl=1.5f+sizeControl*sqrtAsFloat(lorSmp/XRDL.maxLp);
		else if (XRDL.labelSizeMode==4)  sizeControl=1.5f+(float)(sizeControl*Math.pow(lorSmp/XRDL.maxLp,0.25));
	// siz is the radius passed to the circle calls after truncation to an int.
	float siz=1.0f + (float) (sizeControl*0.5);
	//projection of the rotated lattice
    if (XRDL.zoneMode==0 ) {
		// Columns 1 and 2 are the screen axes; screen y grows downward, so column 2 is subtracted.
		xxxx= centerX+reflections[k][1]*zoomD;    // start start
		yyyy= centerY-reflections[k][2]*zoomD;
		//hide spots off screen
		if ((xxxx<0 || yyyy<0) || (xxxx> w || yyyy> h)  ) draw=0;
	}
	//layer mode active
	else {
		zone=computeTrace(k,XRDL.zoneMode);
		// A spot rejected by computeTrace is hidden unless it is the first row.
		if (zone[0]==99999) if (k>0) draw=0;  //discard if not origin spec
		xxxx= centerX+zone[0]*zoomD;    // start start
		yyyy= centerY-zone[1]*zoomD;
		//hide spots off screen, skip labels on already painted spots
		if ((xxxx<0 || yyyy<0) || (xxxx> w || yyyy> h) ) draw=0;
		else {
			// If the target pixel already has any red component, from an earlier spot or the
			// background, the label is skipped so labels do not stack.
			int rgb=offscreenImage.getRGB((int)xxxx, (int)yyyy);
			int red= (rgb>>>16)&0xFF;
			if (red >0) drawLabel=0;
		}
	}
	//only if spot drawn
	if (draw==1) {
	//paint by rel Intensity
	colors=XRDL.colorMode;
	if (colors==0) {
    	 // Depth shading runs from 255 at dist 0 down to 155 at dist = 2*maxH.
    	 rIn=Math.min(255,55+absAsFloat(200f*(1f-(0.5f*dist/(2f*maxH)))));
		 gDB.setColor(new Color((int)rIn,(int)rIn,(int)rIn));
	}
	else if (colors==1) {
    	 // Modes 1 to 4 map intensity or Lp, linearly or by a root, onto grey levels from 55 to
    	 // 255.
    	 rIn2=(int)Math.min(255,55+200*(reflections[k][3]/XRDL.maxIntensity));
	     gDB.setColor(new Color(rIn2,rIn2,rIn2));
	}
	else if (colors==2) {
    	 rIn2=(int)Math.min(255,55+200*(reflections[k][4]/XRDL.maxLp));
	     gDB.setColor(new Color(rIn2,rIn2,rIn2));
	}
	else if (colors==3) {
    	 rIn2=(int)Math.min(255,55+200*sqrtAsFloat(reflections[k][4]/XRDL.maxLp));
	     gDB.setColor(new Color(rIn2,rIn2,rIn2));
	}
	else if (colors==4) {
    	 rIn2=(int)Math.min(255.0,55.0+200.0*Math.pow(reflections[k][4]/XRDL.maxLp,0.25));
	     gDB.setColor(new Color(rIn2,rIn2,rIn2));
	}
	// paint by rainbow LP
	if (colors==5) {
		// The hue runs from 0.66 at zero Lp to 0 at maxLp.
		float hue=(float) (0.66-0.66*reflections[k][4]/XRDL.maxLp);
		gDB.setColor(new Color(Color.HSBtoRGB(hue,1f,1f)));
	}
	// Rows whose column 7 is 0 are always drawn red with radius 1, overriding the chosen colour.
	if (reflections[k][7]==0) { gDB.setColor(Color.red);
		siz=1f;
	}
	}
    if (draw==1)  {

// Trace positions that computeTrace marked as near the centre are painted blue.
if (XRDL.zoneMode>0 && zone[0]==88888f ) {
		gDB.setColor(Color.blue);
}
       //fill circle
       fillCircle(gDB,xxxx,yyyy,(int)siz );
//paint outline circle in black:
	if (XRDL.zoneMode==0 || printing ) {
		gDB.setColor(Color.black);
		drawCircle(gDB,xxxx,yyyy,(int)siz );
	}
    ptSumi++;
	// Spot centres go to PostScript relative to the canvas centre with y negated.
	if (psRecording) psOutput.fillCircle(xxxx-centerX,-(yyyy-centerY),siz,0);
	}
	//label color
	float red=Math.min(255f ,absAsFloat(255f*(1f-(0.5f  * dist/(2f*maxH)))));
	// Label red fades with depth on the same scale as the depth-shaded spots.
	gDB.setColor(new Color((int) red ,0,0));
	if (draw==1 && drawLabel==1) {
		if (XRDL.labelMode==1) {      //hkl label:
			gDB.drawString(labels[k],(int)(xxxx+siz+1),(int)(yyyy+4));
			if (psRecording) psOutput.drawText((int)(xxxx-centerX+siz-labels[k].length()*3),(int)(-(yyyy+siz-centerY)-3),0,labels[k]);
		} if (draw==1 && drawLabel==1 && XRDL.labelMode==2) { //lorentz/pol label:
			// Lorentz-polarisation values get one decimal place and F values two, both padded to
			// width 5.
			String textLor= formatFloat(reflections[k][4],5,1);
			gDB.drawString(textLor,(int)(xxxx+siz+1),(int)(yyyy+4));
			if (psRecording) psOutput.drawText((int)(xxxx-centerX+siz-textLor.length()*3),(int)(-(yyyy+siz-centerY)-3),0,textLor);
		} if (draw==1 && drawLabel==1 && XRDL.labelMode==3) { //F label:
			String textF= formatFloat(reflections[k][3],5,2);
			gDB.drawString(textF,(int)(xxxx+siz+1),(int)(yyyy+4));
			if (psRecording) psOutput.drawText((int)(xxxx-centerX+siz-textF.length()*3),(int)(-(yyyy+siz-centerY)-3),0,textF);
		} if (draw==1 && drawLabel==1 && XRDL.labelMode==4) { //2theta label:
			String text2theta=formatFloat(reflections[k][5],5,2);
			// In zone mode the label shows angleVal, which computeTrace set for this same row just
			// above.
			if (XRDL.zoneMode>0) text2theta=formatFloat(angleVal,5,2);
			gDB.drawString(text2theta,(int)(xxxx+siz+1),(int)(yyyy+4));
			if (psRecording) psOutput.drawText((int)(xxxx-centerX+siz-text2theta.length()*3),(int)(-(yyyy+siz-centerY)-3),0,text2theta);
		}
	}

	// Links are only drawn in the plain projection; spot positions in the zone modes would not
	// match the link ends.
	if (XRDL.zoneMode==0 && XRDL.showBonds && XRDL.noOfLinks >0 ) {
	drawSymmetryLinks(gDB,k,reflections[k],xxxx,yyyy,1,zoomD,0,0,0,siz);
	}
}
	//mark the center:
	if (XRDL.zoneMode!=0) {
		gDB.setColor(Color.blue);
		fillCircle(gDB,(float)(centerX),(float)(centerY),(int)(5f) );
	}
	gDB.setFont(fontHead);
	if (XRDL.clickMode) {
		gDB.setColor(Color.yellow);
		gDB.drawString("CLICK REFLECTION",10,15);
	}
	if (XRDL.imitating) {
		gDB.setColor(Color.cyan);
		gDB.drawString("IMITATE 0.LAYER +-"+Integer.toString(XRDL.scanWidth)+" [pix]",10,15);
	}

	if (XRDL.scanning) {
		gDB.setColor(Color.cyan);
		gDB.drawString("SCANNING +-"+Integer.toString(XRDL.scanWidth)+" [pix]",10,15);
	}

			if (!printing) gDB.setColor(Color.gray);
				else gDB.setColor(Color.black);
			gDB.drawString("["+Integer.toString(ptSumi)+"/"+Integer.toString(XRDL.NREFL)+" refl.] "+XRDL.TEXT,10,this.getSize().height-10);
 } else drawPlot(gDB);

	// The image goes to g only after the whole frame is complete, so the screen never shows a
	// partly drawn frame.
	g.drawImage(offscreenImage, 0, 0, this);
	bufferGraphics.dispose();
	//free Buffer immediately:
	offscreenImage.flush();
	// Recording covers just this one frame; clearing the flag stops later repaints from writing
	// more output.
	if (psRecording) {
		psOutput.finish();
		psRecording=false;
		}
}

}
