/*
 * Loads one powder diffraction pattern into dataTable, where column 0 is x, 1 a second intensity,
 * 2 the main intensity and 3 column 1 minus column 2. There are three sources: a step-scan text
 * file with a start/step header and eight counts per line, a line-based text file handed to
 * parseData, or a byte array decoded with bit2x. Each path tracks the x and y extremes and sets
 * the plot window to the data range, with the y top at 1.1 times yMax. Each path also sets the
 * layout offsets and writes a summary into the static CMB2.INFO. parseData needs lines and max to
 * be filled first.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/*--------------------------------------------------------------------------*/

class DATA_FRAME  {

/**
 * Only the line-file constructor uses owner beyond storing it, to set owner.screen.caption.
 */
CMB2 owner;

/**
 * 8001 sizes the rows of dataTable and the line buffer, and is also the point count the byte-array
 * constructor reads.
 */
int maxPoints = 8000+1;

String[] lines;

//
int numberRightX, canvasWidth, baselineShift, canvasHeight;
int baselineY, plotWidth, plotHeight;
/**
 * Because yMin and yMax start at 0, the tracked y range always includes zero; xMin starts at 999
 * so real x values below it replace it.
 */
float xMin = 999, xMax = 0, yMin = 0, yMax = 0,  scaleX=1;
/**
 * phaseOffsets holds one vertical offset per phase and is filled only by parseData.
 */
float yScale, patternOffset,baseOffset,phaseOffsets[] = new float[5];
float scaleY = 1;
float tickSpacing;
int xTickStep = 10;
int yTickStep = 1000;
int xLabelStep = 10;
int yLabelStep = 1000;
int tickLength = 5;
int spareIndex;
int showGrid      = 1;
int showLegend    = 1;
int showTicks     = 1;
int showLabels    = 1;
int showErrors    = 1;
int showBaseline  = 1;
int markerStyle   = 1;
int  showMarkers   = 1;
int  showPeaks     = 1;
int phaseCount=1;
int dataCount;
/**
 * Holds the number of reflection lines read for each of up to five phases; zero means that phase
 * was not found.
 */
int reflectionCounts[] = new int[5];
//
float plotMin, plotMax, plotYMin, plotYMax;
int excludedCount;
/**
 * Up to ten x intervals, where pair i is filled by parseData from lines containing aN.
 */
float excludedStarts[] = new float[10],excludedEnds[] = new float[10];
//
float dataTable[][] = new float[maxPoints][4];
/**
 * Holds the first number of each reflection line, up to 700 per phase, in phase slot order.
 */
float phaseValues[][] = new float[5][700];
String phaseLines[][] = new String[5][700];
//
boolean igorFormat = false;
String dataTitle;
String axisLabel = "2 Theta [deg]";

boolean twoColumnData=false;
/**
 * max is the count of lines read; xAxisType picks which of the three leading columns is x: 0 time
 * of flight, 1 d, 2 Q.
 */
int max,xAxisType=0;//d=1 Q=2

	//--------------------- read raw data file
	public DATA_FRAME(  CMB2 _owner, String fstr   )      {

	  float stp=0;
	  float start = 0, end = 180;
	  int count = 0;
	  	owner = _owner;

		try ( InputStream     fobj = new  BufferedInputStream(
		  new FileInputStream( fstr ) ) ) {
		 BufferedReader r = new BufferedReader(
		 new InputStreamReader( fobj )           );

		  String s= r.readLine();
		  CMB2.INFO = s;
		  // The second line's tokens are start, step, three skipped values, end and point count.
		  StringTokenizer t = new StringTokenizer(  r.readLine()      );
			start = Float.parseFloat(t.nextToken());
			stp  = Float.parseFloat(t.nextToken());
			 t.nextToken();
			 t.nextToken();
			 t.nextToken();
			end = Float.parseFloat(t.nextToken());
			count  = Integer.parseInt(t.nextToken());
		  // Eight counts per line, so count 20 gives 20/8+1 = 3 lines (8+8+4).
		  int nline = count/8+1,ndata=0;
		  System.out.println(""+start+" "+stp + " "+end+" "+count+" nline = "+nline);
		  for(int i=0;i<nline;i+=1) {
		    t = new StringTokenizer(  r.readLine()      );
		    for(int j=0;j<8;j+=1) {
			int val= Integer.parseInt(t.nextToken());
			// A value of -1 ends reading of the current line.
			if(val==-1) break;
			if(val<yMin)yMin = val;
			if(val>yMax)yMax = val;
			// x comes from the index, e.g. start 10, step 0.02, point 5 gives 10.1.
			dataTable[ndata][0] = start + ndata*stp;
			dataTable[ndata+0][2] = val;
			ndata++;
		    }
		  }
		  fobj.close();
		} catch (FileNotFoundException e)  {
		  System.out.println(fstr + " not found");
		} catch (IOException e)    {
		  System.out.println("Input error in " + fstr );
		}
		// The header's start and end set the x range even when reading failed.
		xMin = start;
		xMax = end;
		
    phaseCount = 0;
    excludedCount = 0;
    for(int i=0;i<5;i+=1) reflectionCounts[i] = 0;
    twoColumnData = true;
    
		plotMin = xMin; plotMax = xMax;
		plotYMin = 0;
		// The extra 10% leaves headroom above the highest count.
		plotYMax = (float)(yMax*1.1);
    baseOffset = 0.03f;
    // With phaseCount 0 this gives 0.03+0.04 = 0.07.
    patternOffset = (float)(baseOffset+0.04+phaseCount*0.02);
    tickSpacing = 0.025f;
    // dataCount comes from the header count, not from the number of values stored.
    dataCount = count;
  } 
	
 //--------------------- read file 
 public DATA_FRAME(  CMB2 _owner, String fstr, int n    )
    {
     owner = _owner;

	 int i = 0;

	 igorFormat = false;

	 // Reading stops once maxPoints lines are stored.
	 lines = new String[maxPoints];

	 try (		BufferedInputStream fobj =
	  			new BufferedInputStream(
				new FileInputStream( fstr ) ) ) {
			DataInputStream ds = new DataInputStream( fobj );
		
			String s;
			while((s=ds.readLine())!=null && i<maxPoints) 
				lines[i++] = s;
			max=i;
			System.out.println( Integer.toString(i) + "  lines read");
				
	 } catch (IOException ee)     {
			System.out.println(fstr + " IO ERROR!");
			return;
	 }
	 // indexOf must be above 0, so a marker at the very start of the line does not count.
	 if(lines[1].indexOf("TOF")>0) {
		igorFormat=true;
		System.out.println("decoding IGOR(TOF) file ...");
		CMB2.INFO = " NEUTRON DATA , ";
		boolean aa=false;
		i = 0;
		// Stops one line past the first line containing Display, so lines[i-1] is that line and
		// its vs text picks the x column and caption.
		while(aa==false && i<max) {
			if(lines[i].indexOf("Display")>0)aa = true  ;
			i += 1;
		}
		if(lines[i-1].indexOf("vs TOF")>0){ xAxisType=0;
			owner.screen.caption = "time of flight";}
		else if(lines[i-1].indexOf("vs d")>0)  { xAxisType=1;
			owner.screen.caption = "d / Angstroem";}
		else if(lines[i-1].indexOf("vs QQ")>0) { xAxisType=2;
			owner.screen.caption = "Q / nm-1";}
		
	 }
	 else   {
		CMB2.INFO = " X-RAY DATA , ";
		owner.screen.caption = "2-theta [deg]";
	 }

	 // parseData runs while lines still holds the file text, and the buffer is emptied afterwards.
	 parseData();
  
    lines = new String[0];

  } 
//--------------------- read binary file
 public DATA_FRAME(  CMB2 owner, int[] bytes )
    {
    this.owner = owner;
	int i,j;
	String[] text = new String[4];
	
	bit2x b2x  = new bit2x(false);
	int rawDataIndex=0;
	int rawDataSize= CMB2.rawDataSize,next;
	int npoints=8001,nrd;
	int k=-1;
	float stp;

	int[] myInt4 = new int[4];
	int[] myInt2 = new int[2];
	short ss;
	String s;

	System.out.println("-----------------------------------------");
	// Four 80-byte text records on an 81-byte stride starting at byte 2, i.e. bytes 2–81, 83–162,
	// 164–243 and 245–324.
	for(int ii=0;ii<4;ii+=1){
		int[] tmp = new int[80];
		System.arraycopy(bytes,2+ii*81,tmp,0,80);
		// Each byte value 129 becomes a space before conversion to text.
		for(j=0;j<80;j+=1) if(tmp[j]==129) tmp[j]=32; //PATCH!!
		s=new String(b2x.IntArray2ByteArray(tmp,80));
		text[ii]= s.trim();
		// The tokens of the first three records go into CMB2.INFO joined by single spaces, with
		// four spaces after each record; the fourth record is only printed.
		if(ii<3){
		  StringTokenizer t= new StringTokenizer(text[ii]);
		  while(t.hasMoreTokens()) { 
			 s      = t.nextToken();
			 CMB2.INFO   = CMB2.INFO +  s + " ";
		  }
		 CMB2.INFO = CMB2.INFO + "    ";
		} // read comment
		System.out.println(text[ii]);
	}

	System.out.println("-----------------------------------------");
	// Three 4-byte floats start at byte 326: xMin, xMax and a third value that is decoded but not
	// kept.
	rawDataIndex=326;	
	System.arraycopy(bytes,rawDataIndex,myInt4,0,4);
	xMin = b2x.getFloat(myInt4);
	rawDataIndex+=4; 
	System.arraycopy(bytes,rawDataIndex,myInt4,0,4);
	xMax = b2x.getFloat(myInt4);
	rawDataIndex+=4; 
	System.arraycopy(bytes,rawDataIndex,myInt4,0,4);
	b2x.getFloat(myInt4);
	// Only 2 is added because the loop adds 2 before each read, so the first value pair is read at
	// 338, right after the third float ends at 337.
	rawDataIndex+=2; 

	// 8001 points span 8000 steps, e.g. 10 to 90 gives a step of 0.01.
	stp = (xMax-xMin)/8000;

	nrd=0;
	while(rawDataIndex<rawDataSize-4&&nrd!=npoints){
		rawDataIndex+=2;
		System.arraycopy(bytes,rawDataIndex,myInt2,0,2);
		next = 1;
		// a pair of 129 values or every 64th value is a block marker
		if(myInt2[0]==129&&myInt2[1]==129) {k = 0; next = 0;}
		if(k%64==0&&k>0)   {k = 0; next = 0;}
		if(next==1){
			// k stays -1 until the first 129 pair, so the 64 rule applies only after a marker;
			// then 64 values are stored and the next pair is skipped as a marker.
			if(k!=-1) k+=1;
			ss = (short)b2x.getShort(myInt2);
			// A negative value is not stored and nrd is not advanced, so later points keep their x
			// positions on the grid.
			if(ss>=0) {
			   if(ss<yMin)  yMin= ss;
			   if(ss>yMax)  yMax= ss;
				dataTable[nrd] [0] = xMin + nrd*stp;
				dataTable[nrd][2]  = ss;
				nrd+=1;
			} else        System.out.println("@@"+k); 
		} 
		if(nrd==npoints) break;
	}

	
	phaseCount = 0;
	excludedCount = 0;
	for(i=0;i<5;i+=1)reflectionCounts[i] = 0;
	twoColumnData = true;
	
	plotMin = xMin; plotMax = xMax;
	plotYMin = 0;
	plotYMax = (float)(yMax*1.1);

    baseOffset = 0.03f;
    patternOffset = (float)(baseOffset+0.04+phaseCount*0.02);
    tickSpacing = 0.025f;
	// dataCount is fixed at 8001 whatever nrd reached.
	dataCount =8001;

  } 

  /*------------------------------------------------------------------------------*/



/*------------------------------------------------------------------------------*/

void parseData() {

	// Fills dataTable from lines starting at index 3, finds excluded regions and reads the phase_n
	// and h_n reflection blocks for phases 1 to 5.
	int j, index;
	float x = 0, yc = 0, yd = 0;
	float q[] = new float[3];

// excluded regions
	for(int i=0;i<10;i+=1){ excludedStarts [i]=0; excludedEnds [i] = 0;}
	excludedCount = 0;
	boolean  state = true;
// reflections
	for(int i=0;i<5;i+=1)reflectionCounts [i]=0;

	// A second line containing yobs, ycal, delta means every data line has three numbers: x, then
	// one for column 1, then one for column 2.
	if(lines[1].indexOf("yobs, ycal, delta")>0) {
		twoColumnData = false;
	} else {
		twoColumnData = true;
	}
        if(igorFormat) twoColumnData = false;
	
	int index1 = 0;
	// Data lines run until a trimmed line whose only END is at position 0, e.g. END.
	for (int i=3;lines[i].trim().lastIndexOf("END")!=0;i+=1) {
		// A line containing aN starts an excluded region at the last stored x; the next stored
		// point's x closes it, e.g. 20.0, an aN line, then 20.5 gives 20.0 to 20.5.
		if(lines[i].indexOf("aN")>0) {
			excludedCount += 1;
			excludedStarts[excludedCount-1] = x;
			state = false;
		} else {
			StringTokenizer t = new StringTokenizer( lines[i] );
                        if(igorFormat) {
				q[0] = Float.valueOf(t.nextToken()).floatValue();
				q[1] = Float.valueOf(t.nextToken()).floatValue();
				q[2] = Float.valueOf(t.nextToken()).floatValue();
				yc = Float.valueOf(t.nextToken()).floatValue();
				yd = Float.valueOf(t.nextToken()).floatValue();
				// Of the three leading values, xAxisType picks the one used as x.
				x = q[xAxisType];
			} else {
				x = Float.valueOf(t.nextToken()).floatValue();
		                if(!twoColumnData) yc = Float.valueOf(t.nextToken()).floatValue();
				yd = Float.valueOf(t.nextToken()).floatValue();
			}
			if(x<xMin) xMin = x;
			if(x>xMax) xMax = x;
			if(!twoColumnData) {
				if(yc<yMin) yMin = yc;
				if(yc>yMax) yMax = yc;
			}
			if(yd<yMin) yMin = yd;
			if(yd>yMax) yMax = yd;
		
			dataTable [index1][0] = x;
			if(!twoColumnData) dataTable [index1][1] = yc;
			else
			dataTable [index1][1] = 0;
			dataTable [index1][2] = yd;
			// Column 3 stores yc minus yd, e.g. 120 and 100 give 20.
			if(!twoColumnData) dataTable [index1][3] = yc-yd;
			else
			dataTable [index1][3] = 0;
			index1 += 1;
			if(state==false) {
				excludedEnds [excludedCount-1] = x;
				state = true;
			}
		}
	}
	System.out.println("[range] "+Float.toString(xMin)+" "+Float.toString(xMax)+	" "+Float.toString(yMin)+" "+Float.toString(yMax));
	dataCount = index1;

	System.out.println("[ndata] "+Integer.toString(dataCount)); 
	System.out.println("[excluded regions] "+Integer.toString(excludedCount)); 

	plotMin = xMin; plotMax = xMax;
	plotYMin = 0;
	plotYMax = (float)(yMax*1.1);
	
	
	int iphase = 0;
	phaseCount = 0;
	for (int i=0;i<5;i+=1) {
		String phname = "phase_"+Integer.toString(i+1);
		boolean aa=false;
		index=0;
		// The match must follow the first character; index ends one past the matching line, and
		// index+=1 skips one more line before the reflection rows.
		while(aa==false && index<max) {
			if(lines[index++].indexOf(phname.trim())>0) aa=true;
		}
		if(aa==true){
			phaseCount += 1;
                        index+=1;
                        j=0;
			while(lines[index+j].trim().lastIndexOf("END")!=0) {
				StringTokenizer t = new StringTokenizer( lines[index+j] );
				phaseValues [iphase][j]= Float.valueOf(t.nextToken()).floatValue();
				j+=1;
			}
			// reflectionCounts stays 0 when phase_n is absent.
			reflectionCounts [iphase] = j;
		}
		// The h_n block copies raw lines, starting two lines after the match, using the reflection
		// count just found.
		phname = "h_"+Integer.toString(i+1);
		aa=false;
		index=0;
		while(aa==false && index<max) {
			if(lines[index++].indexOf(phname)>0) aa = true;
		}
		if(aa==true){
			index+=1;
			for(j=0;j<reflectionCounts [iphase];j+=1) {
				phaseLines [iphase][j]= lines[index+j];
			}
		}
		// iphase advances for every n, so slot i always belongs to phase_(i+1) even when an
		// earlier phase is missing.
		iphase += 1;
	}
	System.out.println("[nphase] "+Integer.toString(phaseCount));
	System.out.println("[nref] "+Integer.toString(reflectionCounts[0])
	+" "+Integer.toString(reflectionCounts[1])
	+" "+Integer.toString(reflectionCounts[2])
	+" "+Integer.toString(reflectionCounts[3])
	+" "+Integer.toString(reflectionCounts[4]));
	if(phaseCount==1) {
		CMB2.INFO = CMB2.INFO+"   1 phase";
	} else {
		CMB2.INFO = CMB2.INFO+"   "+Integer.toString(phaseCount) + " phases ";
	}
	
	baseOffset = 0.03f;
	// Phase i gets 0.08+i×0.025, e.g. 0.08 then 0.105.
	for(int i=0;i<phaseCount;i+=1) phaseOffsets [i]= (float)(baseOffset+0.05+i*0.025); 
	// With two phases, 0.03+0.04+2×0.02 = 0.11.
	patternOffset = (float)(baseOffset+0.04+phaseCount*0.02);
	tickSpacing = 0.035f;

  } 

} 

/*===================end of class  DATA_FRAME;=============================*/
