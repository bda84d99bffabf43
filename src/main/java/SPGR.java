/*
 * Expands seed points by the symmetry operators of one space group record, then copies them over a
 * range of whole unit cells. loadSpaceGroup (or loadRecordHeader plus loadSymmetryOps) fills the
 * operator strings and header fields. initCentering turns latticeData[6] into translation vectors.
 * A generate method applies each operator, centering vector and optional inversion to every seed.
 * It wraps each image into [0,1), drops anything within 0.001 of a stored row and adds integer
 * cell shifts. The helpers report through the shared unique and inBounds flags, which the caller
 * reads right after each call. Results stay in points and pointCount, and some generate methods
 * also write tmp.ucc or tmp.pos.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Expands a set of seed points according to space group symmetry
 * operations and lattice centering, then replicates them over the
 * requested range of unit cells.
 */
public class SPGR {

	/**
	 * Prepended to the names tmp.ucc and tmp.pos by the two writers, so it can carry a directory
	 * or a run tag.
	 */
	String outputPrefix = "";

	/**
	 * Read by loadSpaceGroup and loadRecordHeader; only the second and third constructors set it.
	 */
	private String dataFilename;
	/**
	 * Operator text read by loadSymmetryOps, one operator per line; only the five-argument
	 * constructor sets it.
	 */
	private String posFilename;
	/**
	 * Upper bound on storage. generatePoints and generateVectorPoints clamp to it and then scale
	 * by 1.5, while generateFromPoints clamps to it directly.
	 */
	int maxPoints;
	/**
	 * Turned into the search key "#" plus the number, and also printed in the tmp.ucc header.
	 */
	private int recordNumber;
	/**
	 * A record header is accepted only when its first integer equals this value.
	 */
	private int setting;
	private float [][] scratchMatrix;
	/**
	 * Operator strings at indexes 0 to operationCount-1, each holding three whitespace-separated
	 * components for parseSymmetryOp.
	 */
	private String [] symmetryOperators = new String [48];
	/**
	 * Set by wrapAndCheckUnique and checkDuplicate. It is false when the last vector tested lies
	 * within 0.001 of a stored row on all three axes.
	 */
	private boolean unique;
	/**
	 * Set by checkBounds for the last vector tested; true means each axis lies within [min-0.001,
	 * max+0.001].
	 */
	private boolean inBounds;
	/**
	 * Written into the tmp.ucc header between the point count and the first formatted number.
	 */
	String title;
	/**
	 * First integer of the latest header that contains the key. It is compared with setting to
	 * decide whether the scan stops.
	 */
	int recordSetting;
	/**
	 * Third of the trailing integers in the tmp.ucc header line.
	 */
	int laueGroup;
	/**
	 * When this equals 1, each operator image is also negated, and the capacity estimates double.
	 */
	int inversionFlag;
	/**
	 * Number of operator strings used by the generate loops. It comes from the header, or from the
	 * caller in generateFromTemplate.
	 */
	int operationCount;
	/**
	 * The header's trailing tokens joined without separators. It becomes the last line of tmp.ucc.
	 */
	String remarks;
	/**
	 * Fourteen integers from the line after the header. Only index 6 is read: it selects the
	 * centering in initCentering and gates the centering loops.
	 */
	int [] latticeData = new int [14];
	/**
	 * Up to three fractional translations. Rows 0 to centeringCount-1 are meaningful.
	 */
	float [][] centeringVectors = new float [3][3];
	/**
	 * Number of valid rows in centeringVectors. A latticeData[6] value that initCentering does not
	 * handle leaves it at its earlier value, which starts at 0.
	 */
	int centeringCount;
	/**
	 * Rows of points filled by the last generate call, always the last stored index plus one.
	 */
	int pointCount;
	/**
	 * Rows of six floats: x, y, z, the seed's fourth value, the 1-based seed index and the row's
	 * own index. generateVectorPoints makes rows of three. Rows past pointCount stay zero.
	 */
	float [][] points;
	/**
	 * Bounds copied from ranges at the start of each generate method and read by checkBounds and
	 * the cell-shift loops.
	 */
	private float minX;
	private float minY;
	private float minZ;
	private float maxX;
	private float maxY;
	private float maxZ;

	/**
	 * Sets no data or operator file name, so it only fits generateFromPoints, which reads neither.
	 */
	public SPGR(int maxPoints, String outputPrefix, String title) {
		this.maxPoints = maxPoints;
		this.outputPrefix = outputPrefix;
		this.title = title;
	}

	/**
	 * Sets the data file that the space group record is scanned from.
	 */
	public SPGR(String filename, int maxPoints, String outputPrefix, String title) {
		dataFilename = filename;
		this.maxPoints = maxPoints;
		this.outputPrefix = outputPrefix;
		this.title = title;
	}

	/**
	 * Also sets the operator file used by generateFromTemplate through loadSymmetryOps.
	 */
	public SPGR(String filename, int maxPoints, String outputPrefix,
	            String posFilename, String title) {
		dataFilename = filename;
		this.maxPoints = maxPoints;
		this.outputPrefix = outputPrefix;
		this.posFilename = posFilename;
		this.title = title;
	}

	/**
	 * Right-aligns num in a field of width spaces, adding blanks on the left. For example
	 * padInt(7, 3) gives "  7". A wider number is returned unchanged, so padInt(1234, 3) gives
	 * "1234".
	 */
	String padInt(int num, int spaces) {
		String strNum= "";
		strNum = Integer.toString(num);
		int strlen = strNum.length();
		// Runs spaces minus strlen times; when that is zero or negative, the loop body never runs.
		for (int numSpaceReplace = 0; numSpaceReplace
		< (spaces - strlen); numSpaceReplace++) {
			strNum = " " + strNum;
		}
		return strNum;
	}

	/**
	 * Cuts num to exactly y decimals without rounding, then left-pads to width x. For example 0.5f
	 * with (11, 4) gives "0.5" padded to "0.5000" and then five leading blanks. The value
	 * 0.33333334f with y = 4 becomes "0.3333".
	 */
	String formatFloat(float num, int x, int y) {

		int decimalPlace;
		int ctDecPlaces;

		String num2str = Float.toString(num);
		// Values below 0.001 come in scientific notation; they are written out in full first.
		if (num2str.indexOf("E") != -1) num2str = new java.math.BigDecimal(num2str).toPlainString();

		// Index of the first digit after the point; the count of digits after it, minus y, tells
		// whether to cut or pad.
		decimalPlace = num2str.lastIndexOf(".")+1;
		ctDecPlaces = num2str.length()-decimalPlace-y;
		// Too many digits: keep the point plus y digits, which truncates rather than rounds.
		if (ctDecPlaces > 0)
			num2str = num2str.substring(0, decimalPlace+y);
		else if (ctDecPlaces < 0) {
			for (int kl = 0; kl < Math.abs(ctDecPlaces); kl++) {
				num2str += "0";
			}
		}

		// A string already at or over width x comes back with no padding.
		int strlen = num2str.length();

		if (strlen < x) {
			for (int kl = 0; kl < (x - strlen); kl++) {
				num2str = " " + num2str;
			}
			return num2str;
		}
		else
			return num2str;
	}

	/**
	 * Returns the signed fractional part. 1.25 gives 0.25, and -1.25 gives -1.25 + 1 = -0.25, so
	 * the result keeps the sign of num.
	 */
	float fractionalPart(float num) {
	          // For positive num, floor of the absolute value equals floor(num), so this branch is
	          // num - floor(num).
	          if (num >= 0) {
	          return (float)(num-Math.floor(Math.abs(num)));
	          }
	          else
	             return (float)(num+Math.floor(Math.abs(num)));
	      }

	/**
	 * Scans the data file for a line that contains "#" followed by the record number. The next
	 * line must hold the setting, the Laue group, the inversion flag and the operator count,
	 * followed by remark tokens. Remark tokens are joined with no spaces. The scan goes on past
	 * matching headers until one whose recordSetting equals setting. After that header come one line
	 * of 14 integers and then operationCount operator lines. Up to 48 operators fit. File errors
	 * are swallowed and leave the fields as they were.
	 */
	void loadSpaceGroup() {
		// lastIndexOf is a substring test, so this key matches anywhere on a line; key "#1" is
		// also found in a line containing "#12".
		String key = "#" + Integer.toString(recordNumber);
		boolean found = false;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(dataFilename));
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			// Every header that contains the key overwrites the five header fields, even when its
			// setting does not match.
			do {
				line = br.readLine();
				// A record missing from the file ends the search with no operators.
				if (line == null) { operationCount = 0; break; }
				if (line.lastIndexOf(key) > -1) {
					line = br.readLine();
					StringTokenizer st = new StringTokenizer(line);
					// A header line with fewer than four tokens, or a non-integer among them,
					// throws an unchecked exception that the IOException handlers do not catch.
					recordSetting = Integer.parseInt(st.nextToken());
					laueGroup = Integer.parseInt(st.nextToken());
					inversionFlag = Integer.parseInt(st.nextToken());
					operationCount = Integer.parseInt(st.nextToken());
					remarks = "";
					while (st.hasMoreTokens()) {
						remarks += st.nextToken();
					}
					// A header with a different setting keeps the loop reading, so the same record
					// number can appear once per setting.
					if (recordSetting == setting) {
						found = true;
					}
				}
			} while (!found);
			// The lattice line and the operators are read only after a matching setting. When the
			// search hits end of file, latticeData and symmetryOperators keep their earlier
			// contents.
			if (found) {
				line = br.readLine();
				StringTokenizer st = new StringTokenizer(line);
				// The lattice line must hold at least 14 integer tokens; any tokens past the
				// fourteenth are ignored.
				for (int k = 0; k < 14; k++) {
					latticeData[k] = Integer.parseInt(st.nextToken());
				}
				// Operator lines are stored raw, without trimming. parseSymmetryOp's tokenizer
				// discards surrounding whitespace anyway.
				for (int k = 0; k < operationCount; k++) {
					symmetryOperators[k] = br.readLine();
				}
			}
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Performs the same header scan as loadSpaceGroup, but reads no lattice line or operators.
	 */
	void loadRecordHeader() {
		String key = "#" + Integer.toString(recordNumber);
		boolean found = false;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(dataFilename));
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			do {
				line = br.readLine();
				// Unlike loadSpaceGroup, end of file leaves operationCount as the last matching
				// header set it.
				if (line == null) break;
				if (line.lastIndexOf(key) > -1) {
					line = br.readLine();
					StringTokenizer st = new StringTokenizer(line);
					recordSetting = Integer.parseInt(st.nextToken());
					laueGroup = Integer.parseInt(st.nextToken());
					inversionFlag = Integer.parseInt(st.nextToken());
					operationCount = Integer.parseInt(st.nextToken());
					remarks = "";
					while (st.hasMoreTokens()) {
						remarks += st.nextToken();
					}
					if (recordSetting == setting) {
						found = true;
					}
				}
			} while (!found);
			// Only the header fields change here. generateFromTemplate then replaces
			// operationCount and loads operators from another file.
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Maps latticeData[6] to centering translations: one vector for 4, 5, 6 and 13, two vectors
	 * for 14 and 15, and three vectors for 7. Other values set nothing, so vectors and counts from
	 * an earlier call stay in place. It must run after loadSpaceGroup, which fills latticeData.
	 */
	void initCentering() {
		// These tests are independent ifs, not else-ifs, but the values differ, so at most one
		// branch runs.
		if(latticeData[6] == 4) {
			centeringCount = 1;
			centeringVectors[0][0] = 0;
			centeringVectors[0][1] = 1.0f/2;
			centeringVectors[0][2] = 1.0f/2;
		}
	    if(latticeData[6] == 5) {
		    centeringCount = 1;
		    centeringVectors[0][0] = 1.0f/2;
		    centeringVectors[0][1] = 0.0f;
		    centeringVectors[0][2] = 1.0f/2;
		}
	    if(latticeData[6] == 6) {
		    centeringCount = 1;
		    centeringVectors[0][0] = 1.0f/2;
		    centeringVectors[0][1] = 1.0f/2;
		    centeringVectors[0][2] = 0.0f;
		}
	    if(latticeData[6] == 7) {
		    centeringCount = 3;
		    centeringVectors[0][0] = 0.0f;
		    centeringVectors[0][1] = 1.0f/2;
		    centeringVectors[0][2] = 1.0f/2;
		    centeringVectors[1][0] = 1.0f/2;
		    centeringVectors[1][1] = 0.0f;
		    centeringVectors[1][2] = 1.0f/2;
		    centeringVectors[2][0] = 1.0f/2;
		    centeringVectors[2][1] = 1.0f/2;
		    centeringVectors[2][2] = 0.0f;
		}
	    if(latticeData[6] == 13) {
		    centeringCount = 1;
		    centeringVectors[0][0] = 1.0f/2;
		    centeringVectors[0][1] = 1.0f/2;
		    centeringVectors[0][2] = 1.0f/2;
		}
	    if(latticeData[6] == 14) {
		    centeringCount = 2;
		    centeringVectors[0][0] = 2.0f/3;
		    centeringVectors[0][1] = 1.0f/3;
		    centeringVectors[0][2] = 1.0f/3;
		    centeringVectors[1][0] = 1.0f/3;
		    centeringVectors[1][1] = 2.0f/3;
		    centeringVectors[1][2] = 2.0f/3;
		}
	    if(latticeData[6] == 15) {
		    centeringCount = 2;
		    centeringVectors[0][0] = 1.0f/3;
		    centeringVectors[0][1] = 2.0f/3;
		    centeringVectors[0][2] = 1.0f/3;
		    centeringVectors[1][0] = 2.0f/3;
		    centeringVectors[1][1] = 1.0f/3;
		    centeringVectors[1][2] = 2.0f/3;
		}
	}

/**
   * Wraps the position into the unit cell and checks for a duplicate here.
   * @param vXYZ Positional vector.
   * @param pt Index of the last stored point.
   * @return 	The wrapped vector.
   */
	
	float[] wrapAndCheckUnique(float [] vXYZ, int pt) {
		// Tolerance shared with checkDuplicate and checkBounds. Two points count as the same when
		// every axis differs by less than 0.001.
		float epsilon = 1.0e-3f;
		// Works in place on the first three entries, so the returned array is the one passed in,
		// and a fourth weight entry is left untouched.
		for (int i = 0; i < 3; ++i) {
			// A negative value maps into [0,1]. For example -0.25 gives 1 + (-0.25) = 0.75, and
			// -1.25 gives 1 + (-0.25) = 0.75.
			if (vXYZ[i] < 0)
				vXYZ[i] = 1 + fractionalPart(vXYZ[i]);
			// This is a separate if rather than an else, so a value the first step left at 1.0 is
			// folded too. For example -1.0 becomes 1 + 0 = 1.0, then 0.0. Values such as 2.0
			// become 0.0.
			if (vXYZ[i] >= 1.0)
				vXYZ[i] = fractionalPart(vXYZ[i]);
		}
    	//Check for duplicate positions. 
    	unique = true;
		// With pt = -1, nothing is stored yet, so the loop is skipped and unique stays true.
		if (pt >= 0)
		for(int checkRepetition = 0; checkRepetition <= pt; checkRepetition++)
    	{
    		// Scans all stored rows 0 to pt without stopping early, so the cost grows with the
    		// number of stored points.
    		if ((Math.abs(points[checkRepetition][0] - vXYZ[0]) < epsilon)
    		  &&(Math.abs(points[checkRepetition][1] - vXYZ[1]) < epsilon)
    		  &&(Math.abs(points[checkRepetition][2] - vXYZ[2]) < epsilon))
    		  {
    			unique = false;
    		  }
    	}
    	return vXYZ;
	}

	/**
	 * Checks for duplicates without wrapping first. Shifted copies from the cell-replication loops
	 * are compared at their real coordinates, such as 1.25, and not folded back into the cell.
	 */
	void checkDuplicate(float [] vXYZ, int pt) {
		float epsilon = 1.0e-3f;
    	//Check for duplicate positions. Resolution of approximately 0.001.
    	unique = true;
    	// Compares against every stored row up to pt, including rows added earlier in the same
    	// replication pass.
    	for(int checkRepetition = 0; checkRepetition <= pt; checkRepetition++)
    	{
    		if ((Math.abs(points[checkRepetition][0] - vXYZ[0]) < epsilon)
    		  &&(Math.abs(points[checkRepetition][1] - vXYZ[1]) < epsilon)
    		  &&(Math.abs(points[checkRepetition][2] - vXYZ[2]) < epsilon))
    		  {
    			unique = false;
    		  }
    	}
	}
	
	/**
	 * Uses closed bounds with 0.001 of slack. For a range of 0 to 1, the value 1.0005 passes and
	 * 1.002 fails.
	 */
	void checkBounds(float [] vXYZ) {
		float epsilon = 1.0e-3f;
    	//Check for bounds.
    	inBounds = true;
    	// Any single axis below its minimum rejects the point; the next test can only clear the
    	// flag further, never set it back.
    	if (vXYZ[0] < (minX - epsilon) || vXYZ[1] < (minY - epsilon)
    			|| vXYZ[2] < (minZ - epsilon))
    	{
    		inBounds = false;
    	}
    	if (vXYZ[0] > (maxX + epsilon)|| vXYZ[1] > (maxY + epsilon)
    			|| vXYZ[2] > (maxZ + epsilon))
    	{
    		inBounds = false;
    	}
	}
	
    /**
     * Splits frac at the first slash and divides the two sides as decimals. For example "+1/2"
     * gives 1/2 = 0.5 and "-1/3" gives -1/3. Double.valueOf ignores leading blanks, so " 1/2" also
     * works.
     */
    float parseFraction(String frac)
    /**
     *
        Divides a fraction with a slash in the middle.
        */
      {
        // A string with no slash makes indexOf return -1, and substring(0, -1) throws.
        String strFracNum = frac.substring(0, frac.indexOf("/"));
        String strFracDen = frac.substring(frac.indexOf("/")+1);
        // Each side is parsed as a double and narrowed to float before the division.
        return (float)Double.valueOf(strFracNum).doubleValue()/(float)Double.valueOf(strFracDen).doubleValue();
      }

	/**
	 * Applies one operator to (x, y, z). It returns a new four-element array: the three
	 * transformed coordinates, followed by val unchanged in slot 3.
	 */
	float[] parseSymmetryOp(String symmetryOps, float x, float y, float z,  float val)
	{
		float [] symmetryVec = new float[4];
		String [] xyz = new String[3];
		StringTokenizer st = new StringTokenizer(symmetryOps);
		// The three components must be separated by whitespace, such as "-Y X-Y Z+1/3". The
		// leading blank lets a variable at the start of a component match the " X" pattern.
		xyz[0] = " " + st.nextToken();
		xyz[1] = " " + st.nextToken();
		xyz[2] = " " + st.nextToken();
		/*
		 * Breaks string into three rows.
		 */
		for (int k = 0; k < 3; k++) {
			// Each signed pattern is tested once with indexOf, so a variable adds or subtracts at
			// most once per sign within a component.
			symmetryVec[k] = 0.0f;
			// A variable is unsigned only at the start of a component, after the added blank. An
			// unsigned "X" anywhere else is not counted.
			if (xyz[k].indexOf(" X") != - 1)
				symmetryVec[k] += x;
			if (xyz[k].indexOf(" Y") != - 1)
				symmetryVec[k] += y;
			if (xyz[k].indexOf(" Z") != - 1)
				symmetryVec[k] += z;
			// "+X" covers a variable after a constant, as in "1/2+X". Combined with the blank
			// test, it gives the sum for forms like " X" and "+X".
			if (xyz[k].indexOf("+X") != -1)
				symmetryVec[k] += x;
			if (xyz[k].indexOf("+Y") != -1)
				symmetryVec[k] += y;
			if (xyz[k].indexOf("+Z") != -1)
				symmetryVec[k] += z;
			// For x = 0.1, the component "-X+1/2" gives -0.1 here, then +0.5 from the fraction, so
			// 0.4.
			if (xyz[k].indexOf("-X") != -1)
				symmetryVec[k] -= x;
			if (xyz[k].indexOf("-Y") != -1)
				symmetryVec[k] -= y;
			if (xyz[k].indexOf("-Z") != -1)
				symmetryVec[k] -= z;
			// Only the first slash in a component is used; one constant term is read per
			// component.
			if (xyz[k].indexOf("/") != -1) {
				int j = xyz[k].indexOf("/");
				// Takes the sign, or the added blank, plus one digit before the slash, and
				// everything after it. "-X+1/2" yields "+1/2".
				String str = xyz[k].substring(j-2);
				/*
				 * This will allow a fraction of up to 9/9.
			  */
				symmetryVec[k] += parseFraction(str);
			}
		}
                //        Weighting value.
		symmetryVec[3] = val;
		// Results can fall outside [0,1). The callers wrap them with wrapAndCheckUnique.
		return symmetryVec;
}

    /**
     * Loads the record, applies every operator, centering vector and inversion to each seed, then
     * adds cell shifts. Each seed row supplies x, y, z and a value that is carried into column 3.
     * element[i] labels seed i. ranges[axis] holds {min, max}.
     */
    float [][] generatePoints(int recordNumber, int setting, float [][] mapPoints, String [] element,
    		int mapPointsCt, float [][] ranges)
      {
    	int occurenceCt = -1; // index of the last stored point
    	  float[] vXYZOriginal = new float[4];
    	  float [] vXYZ = new float[3];
        int  lastTime, latticeLimit;

        // These bounds must be set before the first checkBounds call and before the shift loops
        // below read them.
        minX = ranges[0][0];
        minY = ranges[1][0];
        minZ = ranges[2][0];
        maxX = ranges[0][1];
   	    maxY = ranges[1][1];
        maxZ = ranges[2][1];
	    // loadSpaceGroup reads these two fields to find the record, so they are stored first.
	    this.recordNumber = recordNumber;
	    this.setting = setting;
	    // Must come before initCentering, which reads latticeData[6], and before the capacity
	    // estimate, which uses operationCount and inversionFlag.
	    loadSpaceGroup();
	    initCentering();

	// Calculate points less than and equal to the maximum: an axis of length L holds at most
	// L + 1 copies of a point (0 and 1 both lie in 0..1).
	latticeLimit = (int)Math.round((maxX - minX + 1)
	                 * (maxY - minY + 1)
	                 * (maxZ - minZ + 1));

	    // Capacity estimate. With ranges of 0 to 1 on each axis, there are 2*2*2 = 8 cells. With 4
	    // operators and 2 seeds, that gives 4*2*8+2 = 66. Three centering vectors make 198,
	    // inversion makes 396, and that total is clamped to maxPoints and scaled by 1.5.
	    latticeLimit = operationCount * mapPointsCt * latticeLimit + 2;
	    // With a single centering vector, the multiplier would be 1, so only counts above one
	    // change the limit.
	    if (centeringCount > 1)
	     latticeLimit *= centeringCount;
		if (inversionFlag == 1) {
			latticeLimit = 2 * latticeLimit;
		}
	   	// The maxPoints clamp applies before the 1.5 scaling, so at most 1.5 times maxPoints rows
	   	// are allocated.
	   	if(latticeLimit > maxPoints)
	    {
	    	latticeLimit = maxPoints;
	    }
      //    Internal arrays are 1.5 times larger than requested arrays.

	    latticeLimit = (int)(latticeLimit*1.5);

		// A new array each call, so points returned by an earlier call are no longer shared with
		// this object.
		points = new float[latticeLimit][6];
		// Holds the label of each stored operator image by row, so the shift pass can label its
		// copies.
		String [] tempLabel = new String[latticeLimit];

    // Images are produced seed by seed and operator by operator, so stored rows keep that order.
    for (int ptReplace = 0; ptReplace < mapPointsCt; ptReplace++)
      {
        for (int rotation = 0; rotation < operationCount; rotation++)
        {
          //        Postion of atom in symmetry generated unit cell.
	    	vXYZOriginal = parseSymmetryOp(symmetryOperators[rotation],mapPoints[ptReplace][0],mapPoints[ptReplace][1], mapPoints[ptReplace][2], mapPoints[ptReplace][3]);
          // The returned array is the one passed in, now wrapped into [0,1) and with unique set.
          // Slot 3 still holds the seed value.
          vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
          checkBounds(vXYZOriginal);
      	  // A point is stored only if it is new and in bounds, and if the row index stays below
      	  // latticeLimit. Points past capacity are dropped without notice.
      	  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
            ++occurenceCt;
            points[occurenceCt][0] = vXYZOriginal[0];
            points[occurenceCt][1] = vXYZOriginal[1];
            points[occurenceCt][2] = vXYZOriginal[2];
            points[occurenceCt][3] = vXYZOriginal[3];
            // Stores the 1-based seed index. writeUccFile subtracts one to pick the element label.
            points[occurenceCt][4] = (float)(ptReplace + 1);
            // Stores the row's own index as a float, so it stays exact only while the index is
            // below 2^24.
            points[occurenceCt][5] = (float)occurenceCt;
            // Adds the label to the shared comments string in the same order as the rows are
            // stored.
            appendLabel(element[ptReplace]);
            tempLabel[occurenceCt] = element[ptReplace];
	      }

		  // unique here still reflects the operator image. Centered copies are tried only when
		  // that image was new, even if it fell out of bounds.
		  if ((latticeData[6] != 0) && (unique==true))  {
            for (int tt = 0; tt < centeringCount; ++tt)
            {
            	// The translation goes into the separate vXYZ array, so vXYZOriginal stays
            	// unchanged for the inversion step below.
            	vXYZ[0] = vXYZOriginal[0] + centeringVectors[tt][0];
            	vXYZ[1] = vXYZOriginal[1] + centeringVectors[tt][1];
            	vXYZ[2] = vXYZOriginal[2] + centeringVectors[tt][2];
            	// Wrapping folds a sum above one back into the cell. For example 0.75 + 0.5 = 1.25
            	// becomes 0.25.
            	vXYZ = wrapAndCheckUnique(vXYZ, occurenceCt);
            	checkBounds(vXYZ);
      	        if (unique && inBounds && occurenceCt < latticeLimit - 1) {
                  ++occurenceCt;
                  points[occurenceCt][0] = vXYZ[0];
                  points[occurenceCt][1] = vXYZ[1];
                  points[occurenceCt][2] = vXYZ[2];
                  points[occurenceCt][3] = vXYZOriginal[3];
                  points[occurenceCt][4] = (float)(ptReplace + 1);
                  points[occurenceCt][5] = (float)occurenceCt;            
                  appendLabel(element[ptReplace]);
                  tempLabel[occurenceCt] = element[ptReplace];
      	        }
	        }
          }

        // Inversion runs once per operator, on the wrapped image. That image is negated and then
        // re-wrapped, so 0.25 becomes -0.25 and then 0.75.
        if(inversionFlag == 1) {
          // This negates in place; the operator image itself is not kept after this point.
          vXYZOriginal[0] = -1*vXYZOriginal[0];
          vXYZOriginal[1] = -1*vXYZOriginal[1];
          vXYZOriginal[2] = -1*vXYZOriginal[2];
          vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
  	      checkBounds(vXYZOriginal);
      	  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
            ++occurenceCt;
            points[occurenceCt][0] = vXYZOriginal[0];
            points[occurenceCt][1] = vXYZOriginal[1];
            points[occurenceCt][2] = vXYZOriginal[2];
            points[occurenceCt][3] = vXYZOriginal[3];
            points[occurenceCt][4] = (float)(ptReplace + 1);
            points[occurenceCt][5] = (float)occurenceCt;
            appendLabel(element[ptReplace]);
            tempLabel[occurenceCt] = element[ptReplace];
	      }

    	  // Now gated by the inverted image's uniqueness check, not the original one.
    	  if ((latticeData[6] != 0) && (unique==true))  {
          for (int tt = 0; tt < centeringCount; ++tt)
          {
           	vXYZ[0] = vXYZOriginal[0] + centeringVectors[tt][0];
           	vXYZ[1] = vXYZOriginal[1] + centeringVectors[tt][1];
           	vXYZ[2] = vXYZOriginal[2] + centeringVectors[tt][2];
         	vXYZ = wrapAndCheckUnique(vXYZ, occurenceCt);
          	checkBounds(vXYZ);
      	    if (unique && inBounds && occurenceCt < latticeLimit - 1) {
              ++occurenceCt;
              points[occurenceCt][0] = vXYZ[0];
              points[occurenceCt][1] = vXYZ[1];
              points[occurenceCt][2] = vXYZ[2];
              // The carried value comes from vXYZOriginal, since vXYZ has only three slots.
              points[occurenceCt][3] = vXYZOriginal[3];
              points[occurenceCt][4] = (float)(ptReplace + 1);
              points[occurenceCt][5] = (float)occurenceCt;
              appendLabel(element[ptReplace]);
              tempLabel[occurenceCt] = element[ptReplace];
      	    }
	      }
       }
      }
	 }
    }
     // Only rows stored up to this point are shifted. Copies added by the loop below are never
     // shifted again.
     lastTime = occurenceCt;

	 // The shifts run from the floor of the minimum to the rounded maximum, inclusive. A range of
	 // 0 to 1 uses shifts 0 and 1 on each axis, so 8 combinations in all.
	 for (int shiftX = (int)Math.floor(minX); shiftX <= Math.round(maxX); shiftX++)
     for (int shiftY = (int)Math.floor(minY); shiftY <= Math.round(maxY); shiftY++)
     for (int shiftZ = (int)Math.floor(minZ); shiftZ <= Math.round(maxZ); shiftZ++)
       for(int checkRepetition = 0; checkRepetition <= lastTime; checkRepetition++)
       {
         // A zero shift reproduces a stored row, which checkDuplicate rejects, so only real
         // translations add rows.
         vXYZOriginal[0] = points[checkRepetition][0]+shiftX;
         vXYZOriginal[1] = points[checkRepetition][1]+shiftY;
         vXYZOriginal[2] = points[checkRepetition][2]+shiftZ;
         vXYZOriginal[3] = points[checkRepetition][3];
         // Compares with every row stored so far, including copies made in this pass, not just the
         // rows up to lastTime.
         checkDuplicate(vXYZOriginal, occurenceCt);
         checkBounds(vXYZOriginal);
      	 // Copies past the capacity are dropped without notice, in the same way as the earlier
      	 // stores.
      	 if (unique && inBounds && occurenceCt < latticeLimit - 1) {
       		++occurenceCt;
       		points[occurenceCt][0] = vXYZOriginal[0];
       		points[occurenceCt][1] = vXYZOriginal[1];
       		points[occurenceCt][2] = vXYZOriginal[2];
       		points[occurenceCt][3] = vXYZOriginal[3];
       		// A copy inherits the seed index of its source row, so it gets the same element label
       		// in the output.
       		points[occurenceCt][4] = points[checkRepetition][4];
       		points[occurenceCt][5] = (float)occurenceCt;
       		// tempLabel covers only rows up to lastTime, which is exactly the range of
       		// checkRepetition.
       		appendLabel(tempLabel[checkRepetition]);
       	 }
        }

	 // One more than the last stored index; 0 when nothing passed the checks.
	 pointCount = occurenceCt + 1;
     // Writes only rows in [0,1) on every axis, so the shifted copies stay out of tmp.ucc.
     writeUccFile(pointCount, element);
	 // The array usually has more rows than pointCount; callers must stop at pointCount.
	 return points;
    }

    /**
     * Each label is followed by one blank. No method here resets comments, so labels from
     * successive generate calls pile up.
     */
    void appendLabel(String s) {
    	comments += s + " ";
    }

	/**
	 * Java initializes this field with the instance fields, so appendLabel, which is declared
	 * above it, still finds an empty string.
	 */
	String comments = "";

    /**
     * Reads the first operationCount lines of posFilename as operators and trims each one. It must
     * run after operationCount and the array size are set.
     */
    void loadSymmetryOps() {
		String strLine;

		try {
			InputStream is = new BufferedInputStream(new FileInputStream(
			posFilename));
			BufferedReader br = new BufferedReader( new InputStreamReader(is) );
            // The loop count comes from the current operationCount, so the file must contain at
            // least that many lines.
            for (int i = 0; i < operationCount; i++) {
            	strLine = br.readLine();
            	symmetryOperators[i] = strLine.trim();
          }
          is.close();
        }
        catch (FileNotFoundException e) {}
        catch (IOException e) {}
	}

	/**
	 * Works like generatePoints, but the operators come from posFilename and the count comes from
	 * the caller. It applies no centering and no inversion, and writes tmp.ucc only when the range
	 * is exactly 0 to 1 on every axis.
	 */
	float [][] generateFromTemplate(float [][] mapPoints, String [] element, int mapPointsCt,
			float [][] ranges, int operationCount, int recordNumber, int setting)
      {
    	int occurenceCt = -1; // index of the last stored point
    	float[] vXYZOriginal = new float[4];
    	float [] vXYZ = new float[3];
        int  lastTime;
	    this.recordNumber = recordNumber;
	    this.setting = setting;
	    // Fills laueGroup, remarks, recordSetting and inversionFlag for the output header. Its
	    // operationCount is replaced just below.
	    loadRecordHeader();
	    // The operator count from the caller replaces the one read from the record header. The
	    // array is reallocated to that size, but never below the 48 that loadSpaceGroup fills,
	    // before loadSymmetryOps fills it, so these two steps must come before line 563.
	    this.operationCount = operationCount;
	    symmetryOperators = new String[Math.max(48, this.operationCount)];
        // The bounds are set before loadSymmetryOps and before the capacity estimate, which reads
        // them.
        minX = ranges[0][0];
        minY = ranges[1][0];
        minZ = ranges[2][0];
        maxX = ranges[0][1];
   	    maxY = ranges[1][1];
        maxZ = ranges[2][1];
        // This replaces the fresh operator array allocated above; any slot the file does not fill
        // stays null.
        loadSymmetryOps();

	// Calculate points less than and equal to the maximum: an axis of length L holds at most
	// L + 1 copies of a point (0 and 1 both lie in 0..1).
	int latticeLimit = (int)Math.round((maxX - minX + 1)
	    * (maxY - minY + 1)
	    * (maxZ - minZ + 1));
	    // For a range of 0 to 1 on each axis, 12 operators and 1 seed give 12*1*8+2 = 98. This
	    // limit ignores maxPoints and the 1.5 scaling.
	    latticeLimit = operationCount * mapPointsCt * latticeLimit + 2;
	// A fixed cap of 5000 rows, independent of maxPoints.
	if (latticeLimit > 5 * 1000)
		latticeLimit = 5*1000;
	// Prints the chosen capacity to standard output on every call.
	System.out.println("dim=" + latticeLimit);
	// Allocated after the operators are loaded, so a failed load still leaves a fresh, empty
	// points array.
	points = new float[latticeLimit][6];
	String [] tempLabel = new String[latticeLimit];


    // Only operator images are produced here; inversionFlag from the header is not applied.
    for (int ptReplace = 0; ptReplace < mapPointsCt; ptReplace++)
      {
        for (int rotation = 0; rotation < operationCount; rotation++)
        {
          //        Postion of atom in symmetry generated unit cell.
          vXYZOriginal = parseSymmetryOp(symmetryOperators[rotation],
          mapPoints[ptReplace][0], mapPoints[ptReplace][1], mapPoints[ptReplace][2], mapPoints[ptReplace][3]);

          // Slot 3 of the returned array still holds the seed value, and it is stored in column 3.
          vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
          checkBounds(vXYZOriginal);
      	  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
      		++occurenceCt;
      		points[occurenceCt][0] = vXYZOriginal[0];
      		points[occurenceCt][1] = vXYZOriginal[1];
      		points[occurenceCt][2] = vXYZOriginal[2];
      		points[occurenceCt][3] = vXYZOriginal[3];
      		points[occurenceCt][4] = (float)(ptReplace + 1);
      		points[occurenceCt][5] = (float)occurenceCt;
            appendLabel(element[ptReplace]);
            tempLabel[occurenceCt] = element[ptReplace];
      	  }
      }
    }
     // The shift loop below copies only rows up to this index.
     lastTime = occurenceCt;

	 // The shift loop works like the one in generatePoints: for each whole-cell offset, each
	 // stored row is copied if new and in bounds.
	 for (int shiftX = (int)Math.floor(minX); shiftX <= Math.round(maxX); shiftX++)
     for (int shiftY = (int)Math.floor(minY); shiftY <= Math.round(maxY); shiftY++)
     for (int shiftZ = (int)Math.floor(minZ); shiftZ <= Math.round(maxZ); shiftZ++)
       for(int checkRepetition = 0; checkRepetition <= lastTime; checkRepetition++)
       {
         vXYZOriginal[0] = points[checkRepetition][0]+shiftX;
         vXYZOriginal[1] = points[checkRepetition][1]+shiftY;
         vXYZOriginal[2] = points[checkRepetition][2]+shiftZ;
         vXYZOriginal[3] = points[checkRepetition][3];
         // Compares against every row so far, so overlapping shifted copies are stored once.
         checkDuplicate(vXYZOriginal, occurenceCt);
         checkBounds(vXYZOriginal);
      	 if (unique && inBounds && occurenceCt < latticeLimit - 1) {
       		++occurenceCt;
       		points[occurenceCt][0] = vXYZOriginal[0];
       		points[occurenceCt][1] = vXYZOriginal[1];
       		points[occurenceCt][2] = vXYZOriginal[2];
       		points[occurenceCt][3] = vXYZOriginal[3];
       		points[occurenceCt][4] = points[checkRepetition][4];
       		points[occurenceCt][5] = (float)occurenceCt;
       		appendLabel(tempLabel[checkRepetition]);
		 }
	 }
	 
	 // Set even when no file is written, so callers can read the count through the field.
	 pointCount = occurenceCt + 1;
	 
	 // Exact float comparison. A range given as 0.0 to 1.0 matches, but one like 0 to 0.999 does
	 // not.
	 boolean range = false;
	 if (ranges[0][0] == 0 && ranges[1][0] == 0 && ranges[2][0] == 0
	     && ranges[0][1] == 1 && ranges[1][1] == 1 && ranges[2][1] == 1)
		 range = true;
	 // For any other range, the caller gets the points back but no tmp.ucc file is written.
	 if (range == true)
         writeUccFile(pointCount, element);
     // As in generatePoints, the array is longer than pointCount.
     return points;
    }

	/**
	 * Returns the array from the last generate call; only the first pointCount rows are filled.
	 */
	float [][] getPoints() {
		return points;
	}

	/*
	 * Generates points from provided set.
	 * 
	 * @param mapPoints Reference coordinates to be expanded.
	 * @param element Elemental labels for these coordinates.
	 * @param mapPointsCt Reference coordinate count for these coordinates.
	 * @param ranges The range to be expanded on.
	 */

public void generateFromPoints(float [][] mapPoints, String [] element, int mapPointsCt, float [][] ranges)
      {
    	int occurenceCt = -1; // index of the last stored point
    	int latticeLimit;
    	float[] vXYZOriginal = new float[4];
    	float [] vXYZ = new float[3];
        int  lastTime;

        // No file is read and no operator is applied. The seeds are only wrapped, de-duplicated,
        // bounds-checked and shifted across cells.
        minX = ranges[0][0];
        minY = ranges[1][0];
        minZ = ranges[2][0];
        maxX = ranges[0][1];
   	    maxY = ranges[1][1];
        maxZ = ranges[2][1];

        //        Calculate points less than and equal to the
//        maximum.

	         latticeLimit = (int)Math.round((maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1));
	         // One image per seed. For 3 seeds over 8 cells the limit is 1*3*8+2 = 26.
	         latticeLimit = 1 * mapPointsCt * latticeLimit + 2;
			 // Doubles the limit when the static JSV.symmetryMode equals 2.
			 if (JSV.symmetryMode == 2)
				 latticeLimit += latticeLimit;
			 // The limit is clamped to maxPoints without the 1.5 scaling used elsewhere.
			 if (latticeLimit > maxPoints)
				 latticeLimit = maxPoints;
			 // Each call allocates a new array, so any earlier array is no longer referenced from
			 // this object.
			 points = new float[latticeLimit][6];
			 String [] tempLabel = new String[latticeLimit];

    for (int ptReplace = 0; ptReplace < mapPointsCt; ptReplace++)
      {
        //          Postion of atom in symmetry generated unit cell.
         vXYZOriginal[0] = mapPoints[ptReplace][0];
         // Copies into the method's own array, so wrapping leaves the caller's mapPoints
         // unchanged.
         vXYZOriginal[1] = mapPoints[ptReplace][1];
         vXYZOriginal[2] = mapPoints[ptReplace][2];
         vXYZOriginal[3] = mapPoints[ptReplace][3];

         // Wrapping also removes seeds that land within 0.001 of an earlier seed.
         vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
         checkBounds(vXYZOriginal);
      	 if (unique && inBounds && occurenceCt < latticeLimit - 1) {
      		++occurenceCt;
      		points[occurenceCt][0] = vXYZOriginal[0];
      		points[occurenceCt][1] = vXYZOriginal[1];
      		points[occurenceCt][2] = vXYZOriginal[2];
      		points[occurenceCt][3] = vXYZOriginal[3];
      		points[occurenceCt][4] = (float)(ptReplace + 1);
      		points[occurenceCt][5] = (float)occurenceCt;
      		appendLabel(element[ptReplace]);
      		tempLabel[occurenceCt] = element[ptReplace];
      	 }
      }
  	  // Rows up to this index are the wrapped seeds, which the loops below copy across cells.
  	  lastTime=occurenceCt;

     //      Replicates the points over the requested cells.

	 for (int xx=(int)Math.floor(minX); xx<=Math.round(maxX); xx++) {
     // The cell offsets run from floor(min) to round(max) inclusive on each axis, as in the other
     // generate methods.
     for (int yy=(int)Math.floor(minY); yy<=Math.round(maxY); yy++) {
       for (int zz=(int)Math.floor(minZ); zz<=Math.round(maxZ); zz++) {
       for(int checkRepetition = 0; checkRepetition <= lastTime; checkRepetition++)
       {
       vXYZOriginal[0]=points[checkRepetition][0]+xx;
       vXYZOriginal[1]=points[checkRepetition][1]+yy;
       vXYZOriginal[2]=points[checkRepetition][2]+zz;
       vXYZOriginal[3] = points[checkRepetition][3];

       // Checks against all rows stored so far, so the zero offset adds nothing new.
       checkDuplicate(vXYZOriginal, occurenceCt);
       checkBounds(vXYZOriginal);
       if (unique && inBounds && occurenceCt < latticeLimit - 1)
       {
       		++occurenceCt;
       		points[occurenceCt][0] = vXYZOriginal[0];
       		points[occurenceCt][1] = vXYZOriginal[1];
       		points[occurenceCt][2] = vXYZOriginal[2];
       		points[occurenceCt][3] = vXYZOriginal[3];
       		points[occurenceCt][4] =points[checkRepetition][4];
       		points[occurenceCt][5] = (float)occurenceCt;		
       		appendLabel(tempLabel[checkRepetition]);
		 }
		 if (occurenceCt >= latticeLimit)
   			System.out.println("dimension error: " + occurenceCt + " > " + latticeLimit);
   	  } 
      }
     }
    }
     // No file is written. Results are read through getPoints and the pointCount field.
     pointCount = occurenceCt + 1;
  }

  /**
   * Expands one (x, y, z) vector with the record's operators, centering and inversion, then shifts
   * across cells. Rows hold only three columns, and the result goes to tmp.pos.
   */
  float [][] generateVectorPoints(int recordNumber, int setting, float [] mapPoints,
    		 float [][] ranges)
      {
    	int occurenceCt = -1; // index of the last stored point
    	  int latticeLimit;
    	  float[] vXYZOriginal = new float[4];
    	  float [] vXYZ = new float[3];
        int  lastTime;
        // The bounds must be set before any checkBounds call and before the shift loops.
        minX = ranges[0][0];
        minY = ranges[1][0];
        minZ = ranges[2][0];
        maxX = ranges[0][1];
   	    maxY = ranges[1][1];
        maxZ = ranges[2][1];
	    this.recordNumber = recordNumber;
	    this.setting = setting;
	    // loadSpaceGroup must come first, because initCentering reads latticeData[6] from the
	    // loaded record.
	    loadSpaceGroup();
	    initCentering();

        //        Calculate points less than and equal to the
//        maximum.

	         latticeLimit = (int)Math.round((maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1));
	         // There is no seed count factor. For 8 cells and 6 operators, the limit is 6*8+2 =
	         // 50, before centering, inversion, clamping and the 1.5 scaling.
	         latticeLimit = operationCount * latticeLimit + 2;
	    if (centeringCount > 1)
	     latticeLimit *= centeringCount;
		if (inversionFlag == 1) {
			latticeLimit = 2 * latticeLimit;
		   }
	   	if(latticeLimit > maxPoints)
	    	latticeLimit = maxPoints;
        //        Internal arrays are 1.5 times larger than requested arrays.

	     latticeLimit = (int)(latticeLimit*1.5);

		    // Only three columns are allocated, so the weight and index columns of the other
		    // methods do not exist here.
		    points = new float[latticeLimit][3];

    // Each operator image is followed by its centering copies. When inversionFlag is 1, the
    // inverted image and its centering copies come next.
    for (int rotation = 0; rotation < operationCount; rotation++)
    {
          //        Postion of atom in symmetry generated unit cell.
	    vXYZOriginal = parseSymmetryOp(symmetryOperators[rotation],mapPoints[0],mapPoints[1], mapPoints[2], 1.0f);
          // The 1.0f passed as the weight lands in slot 3, which is never stored because rows have
          // three columns.
          vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
          checkBounds(vXYZOriginal);
      	  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
            ++occurenceCt;
            points[occurenceCt][0] = vXYZOriginal[0];
            points[occurenceCt][1] = vXYZOriginal[1];
            points[occurenceCt][2] = vXYZOriginal[2];
          
            }

          // unique still refers to the operator image, so centering is skipped when that image was
          // a duplicate.
          if ((latticeData[6] != 0) && (unique==true))
            //From this point on, this only
            //happens if latticeData[6] is not 0.
            //This is for anything other than P,
            //Primitive.
             for (int tt = 0; tt < centeringCount; ++tt)
            {
              vXYZ[0] = vXYZOriginal[0] + centeringVectors[tt][0];
              vXYZ[1] = vXYZOriginal[1] + centeringVectors[tt][1];
              vXYZ[2] = vXYZOriginal[2] + centeringVectors[tt][2];
              vXYZ = wrapAndCheckUnique(vXYZ, occurenceCt);
              checkBounds(vXYZ);
      		  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
                ++occurenceCt;
                points[occurenceCt][0] = vXYZ[0];
                points[occurenceCt][1] = vXYZ[1];
                points[occurenceCt][2] = vXYZ[2];
      		  }
            }

    // The already wrapped image is negated and wrapped again, so 0.25 becomes 0.75.
    if (inversionFlag == 1) {
          vXYZOriginal[0] = -1*vXYZOriginal[0];
          vXYZOriginal[1] = -1*vXYZOriginal[1];
          vXYZOriginal[2] = -1*vXYZOriginal[2];
          vXYZOriginal = wrapAndCheckUnique(vXYZOriginal, occurenceCt);
          checkBounds(vXYZOriginal);
      	  if (unique && inBounds && occurenceCt < latticeLimit - 1) {
              ++occurenceCt;
              points[occurenceCt][0] = vXYZOriginal[0];
              points[occurenceCt][1] = vXYZOriginal[1];
              points[occurenceCt][2] = vXYZOriginal[2];
      	  }

           // Gated by the inverted image's uniqueness, as in generatePoints.
           if ((latticeData[6] != 0) && (unique==true)) {
            for (int tt = 0; tt < centeringCount; ++tt)
            {
              vXYZ[0] = vXYZOriginal[0] + centeringVectors[tt][0];
              vXYZ[1] = vXYZOriginal[1] + centeringVectors[tt][1];
              vXYZ[2] = vXYZOriginal[2] + centeringVectors[tt][2];
              vXYZ = wrapAndCheckUnique(vXYZ, occurenceCt);
          	  checkBounds(vXYZ);
      	      if (unique && inBounds && occurenceCt < latticeLimit - 1) {
                ++occurenceCt;
                points[occurenceCt][0] = vXYZ[0];
                points[occurenceCt][1] = vXYZ[1];
                points[occurenceCt][2] = vXYZ[2];
      	      }
            }
           } 
      }
}

   // Marks the last symmetry-generated row; only rows up to here are shifted.
   lastTime=occurenceCt;

     //      Replicates the points over the requested cells.

	 for (int xx=(int)Math.floor(minX); xx<=Math.round(maxX); xx++) {
     for (int yy=(int)Math.floor(minY); yy<=Math.round(maxY); yy++) {
       for (int zz=(int)Math.floor(minZ); zz<=Math.round(maxZ); zz++) {
        for(int checkRepetition = 0; checkRepetition <= lastTime; checkRepetition++)
        {
         // Uses the three-element vXYZ because rows here carry no fourth value.
         vXYZ[0]=points[checkRepetition][0]+xx;
         vXYZ[1]=points[checkRepetition][1]+yy;
         vXYZ[2]=points[checkRepetition][2]+zz;
         // No wrapping happens here, so shifted copies keep coordinates of one or more and are
         // compared as such.
         checkDuplicate(vXYZ, occurenceCt);
         checkBounds(vXYZ);
         if (unique && inBounds && occurenceCt < latticeLimit - 1)
         {
           ++occurenceCt;
           points[occurenceCt][0] = vXYZ[0];
           points[occurenceCt][1] = vXYZ[1];
           points[occurenceCt][2] = vXYZ[2];
         }
        }
       }
     }
    }
    // One more than the last stored index, as in the other generate methods.
    pointCount = occurenceCt + 1;
    // tmp.pos receives rows below 1 on every axis; it is written on each call, whatever the range.
    writePosFile(pointCount);
    return points;
  }
  
	/**
	 * Parses the atomic weights from the built-in element table.
	 * @return The element weights in an array, eleWt
	 */
	float[] loadAtomicWeights() {
// Each row is parsed only up to its fifth whitespace-separated token; the fields after it are
// never read.
String [] data = { 

"  1 H    Hydrogen     Wasserstoff   1.0079  -252.7  -259.2  0.071  13.598  3.41   2.1 0.108  0.32 * ",
"  2 He   Helium       Helium        4.0026  -268.9  -269.7  0.126  24.587  1.24   *   *      0.93 * ",
"  3 Li   Lithium      Lithium       6.939   1330    180.5   0.53   5.392   0.834  1.0 32.48  1.55  ",
"  4 Be   Beryllium    Beryllium     9.0122  2770    1277    1.85   9.322   0.436  1.5 73.9   1.12  ",
"  5 B    Boron        Bor           10.811  2550    2079    2.34   8.298   0.245  2.0 128    0.98  ",
"  6 C    Carbon       Kohlenstoff   12.011  4830    3727    2.26   11.260  0.170  2.5 171.7  0.914 ",
"  7 N    Nitrogen     Stickstoff    14.006  -195.8  -210    0.81   14.534  0.249  3.0 0.666  0.92  ",
"  8 O    Oxygen       Sauerstoff    15.999  -183    -218.8  1.14   13.618  0.219  3.5 0.815  0.73 * ",
"  9 F    Fluorine     Fluor         18.998  -188.2  -219.6  1.505  17.422  0.197  4.0 0.755  0.72 * ",
" 10 Ne   Neon         Neon          20.183  -246    -248.6  1.20   21.564  0.246  *   0.422  0.71 * ",
" 11 Na   Sodium       Natrium       22.989  892     97.8    0.97   5.139   0.292  0.9 24.12  1.90  ",
" 12 Mg   Magnesium    Magnesium     24.312  1107    650     1.74   7.646   0.245  1.2 32.517 1.60  ",
" 13 Al   Aluminium    Aluminium     26.981  2450    660     2.70   5.986   0.215  1.5 67.9   1.43  ",
" 14 Si   Silicon      Silizium      28.086  2680    1410    2.33   8.151   0.168  1.8 40.6   1.32  ",
" 15 P    Phosphorus   Phosphor      30.973  280     44.2    1.82   10.486  0.181  2.1 2.97   1.28  ",
" 16 S    Sulfur       Schwefel      32.064  444.6   119.0   2.07   10.360  0.175  2.5 3.01   1.27  ",
" 17 Cl   Chlorine     Chlor         35.453  -34.7   -101.0  1.56   12.967  0.114  3.0 2.44   0.99 * ",
" 18 Ar   Argon        Argon         39.948  -185.8  -189.4  1.40   15.759  0.124  *   1.56   0.98 * ",
" 19 K    Potassium    Kalium        39.102  760     63.7    0.86   4.341   0.180  0.8 18.9   2.35  ",
" 20 Ca   Calcium      Kalzium       40.08   1440    838     1.55   6.113   0.155  1.0 36.74  1.97  ",
" 21 Sc   Scandium     Skandium      44.956  2730    1539    3.0    6.54    0.1173 1.3 81     1.62  ",
" 22 Ti   Titanium     Titan         47.90   3260    1668    4.51   6.82    0.1248 1.5 106.5  1.47  ",
" 23 V    Vanadium     Vanadin       50.942  3450    1900    6.1    6.74    0.116  1.6 106    1.34  ",
" 24 Cr   Chromium     Chrom         51.996  2665    1875    7.19   6.766   0.107  1.6 72.97  1.30  ",
" 25 Mn   Manganese    Mangan        54.938  2150    1245    7.43   7.435   0.114  1.5 53.7   1.35  ",
" 26 Fe   Iron         Eisen         55.847  3000    1536    7.86   7.870   0.1075 1.8 84.6   1.26  ",
" 27 Co   Cobalt       Kobalt        58.933  2900    1495    8.9    7.86    0.107  1.8 93     1.25  ",
" 28 Ni   Nickel       Nickel        58.71   2730    1453    8.9    7.635   0.1061 1.8 91     1.24  ",
" 29 Cu   Copper       Kupfer        63.54   2595    1083    8.96   7.726   0.0924 1.9 72.8   1.28  ",
" 30 Zn   Zinc         Zink          65.37   906     419.5   7.14   9.394   0.0922 1.6 27.4   1.38  ",
" 31 Ga   Gallium      Gallium       69.72   2237    29.8    5.91   5.999   0.088  1.6 *      1.41  ",
" 32 Ge   Germanium    Germanium     72.59   2830    937.4   5.32   7.899   0.077  1.8 68     1.37  ",
" 33 As   Arsenic      Arsen         74.922  613     817     5.72   9.81    0.0785 2.0 7.75   1.398 ",
" 34 Se   Selenium     Selen         78.96   685     217     4.79   9.752   0.0767 2.4 3.34   1.40  ",
" 35 Br   Bromine      Brom          79.909  58      -7.2    3.12   11.814  0.0537 2.8 3.58   1.14 * ",
" 36 Kr   Krypton      Krypton       83.80   -152    -157.3  2.6    13.999  0.059  *   2.16   1.12 * ",
" 37 Rb   Rubidium     Rubidium      85.47   688     38.9    1.53   4.177   0.086  0.8 18.1   2.48  ",
" 38 Sr   Strontium    Strontium     87.62   1380    768     2.6    5.695   0.0719 1.0 33.8   2.15  ",
" 39 Y    Yttrium      Yttrium       88.905  2927    1509    4.47   6.38    0.0713 1.3 93     1.78  ",
" 40 Zr   Zirconium    Zirkonium     91.22   3580    1852    6.49   6.84    0.0660 1.4 120    1.60  ",
" 41 Nb   Niobium      Niob          92.906  3300    2468    8.4    6.88    0.0663 1.6 *      1.46  ",
" 42 Mo   Molybdenum   Molybdaen     95.94   5560    2610    10.2   7.099   0.0597 1.8 128    1.39  ",
" 43 Tc   Technetium   Technetium    99      4877    2172    11.5   7.28    0.058  1.9 120    1.36  ",
" 44 Ru   Ruthenium    Ruthenium     101.07  4900    2500    12.2   7.37    0.0569 2.2 148    1.34  ",
" 45 Rh   Rhodium      Rhodium       102.90  4500    1966    12.4   7.46    0.0580 2.2 127    1.34  ",
" 46 Pd   Palladium    Palladium     106.4   3980    1552    12.0   8.34    0.0583 2.2 90     1.37  ",
" 47 Ag   Silver       Silber        107.87  2210    960.8   10.5   7.576   0.0562 1.9 60.7   1.44  ",
" 48 Cd   Cadmium      Kadmium       112.40  765     320.9   8.65   8.993   0.0552 1.7 23.9   1.54  ",
" 49 In   Indium       Indium        114.82  2000    156.2   7.31   5.786   0.0556 1.7 53.7   1.66  ",
" 50 Sn   Tin          Zinn          118.69  2270    231.9   7.30   7.344   0.0519 1.8 70     1.62  ",
" 51 Sb   Antimony     Antimon       121.75  1380    630.5   6.62   8.641   0.0495 1.9 46.6   1.59  ",
" 52 Te   Tellurium    Tellur        127.60  989.8   449.5   6.24   9.009   0.0481 2.1 11.9   1.60  ",
" 53 I    Iodine       Iod           126.90  183     113.7   4.94   10.451  0.102  2.5 5.2    1.33 * ",
" 54 Xe   Xenon        Xenon         131.30  -108.0  -111.9  3.06   12.130  0.0378 * 3.02     1.31 * ",
" 55 Cs   Cesium       Zaesium       132.90  690     28.7    1.90   3.894   0.0575 0.7 16.3   2.67  ",
" 56 Ba   Barium       Barium        137.34  1640    714     3.5    5.212   0.0362 0.9 35.7   2.22  ",
" 57 La   Lanthanum    Lanthan       138.91  3470    920     6.17   5.577   0.0479 1.1 96     1.87  ",
" 58 Ce   Cerium       Zer           140.12  3468    795     6.67   5.47    0.0459 1.1 95     1.81  ",
" 59 Pr   Praseodymium Praseodym     140.90  3127    935     6.77   5.42    0.0468 1.1 79     1.82  ",
" 60 Nd   Neodymium    Neodym        144.24  3027    1024    7.00   5.49    0.0453 1.2 69     1.82  ",
" 61 Pm   Promethium   Promethium    147     2460    1168    7.20   5.55    0.0442 *   *      1.63 * ",
" 62 Sm   Samarium     Samarium      150.35  1900    1072    7.54   5.63    0.0469 1.2 46     1.81  ",
" 63 Eu   Europium     Europium      151.96  1439    826     5.26   5.67    0.0326 *   42     1.99  ",
" 64 Gd   Gadolinium   Gadolinium    157.25  3000    1312    7.89   6.14    0.056  1.1 72     1.79  ",
" 65 Tb   Terbium      Terbium       158.92  2800    1356    8.27   5.85    0.0435 1.2 70     1.80  ",
" 66 Dy   Dysprosium   Dysprosium    162.50  2600    1407    8.54   5.93    0.0414 *   67     1.80  ",
" 67 Ho   Holmium      Holmium       164.93  2600    1461    8.80   6.02    0.0394 1.2 67     1.79  ",
" 68 Er   Erbium       Erbium        167.26  2900    1497    9.039  6.10    0.0401 1.2 67     1.78  ",
" 69 Tm   Thulium      Thulium       168.93  1727    1545    9.33   6.18    0.0382 1.2 59     1.77  ",
" 70 Yb   Ytterbium    Ytterbium     173.04  1427    824     6.98   6.254   0.0287 1.1 38     1.94  ",
" 71 Lu   Lutetium     Lutetium      174.97  3327    1652    9.84   5.426   0.0285 1.2 90     1.75  ",
" 72 Hf   Hafnium      Hafnium       178.49  5400    2222    13.1   7.0     0.028  1.3 155    1.67  ",
" 73 Ta   Tantalum     Tantal        180.94  5425    2996    16.6   7.89    0.0334 1.5 180    1.49  ",
" 74 W    Tungsten     Wolfram       183.85  5930    3410    19.3   7.98    0.0322 1.7 185    1.41  ",
" 75 Re   Rhenium      Rhenium       186.2   5900    3180    21.0   7.88    0.0330 1.9 152    1.37  ",
" 76 Os   Osmium       Osmium        190.2   5500    3000    22.6   8.7     0.0310 2.2 162    1.35  ",
" 77 Ir   Iridium      Iridium       192.2   5300    2454    22.5   9.1     0.0312 2.2 152    1.36  ",
" 78 Pt   Platinum     Platin        195.09  4530    1769    21.4   9.0     0.0317 2.2 122    1.39  ",
" 79 Au   Gold         Gold          196.96  2970    1063    19.3   9.225   0.0308 2.4 81.8   1.46  ",
" 80 Hg   Mercury      Quecksilber   200.59  357     -38.4   13.6   10.437  0.0333 1.9 13.9   1.57  ",
" 81 Tl   Thallium     Thallium      204.37  1457    303     11.85  6.108   0.0307 1.8 38.8   1.71  ",
" 82 Pb   Lead         Blei          207.19  1725    327.4   11.4   7.416   0.0305 1.8 42.4   1.75  ",
" 83 Bi   Bismuth      Bismut        208.98  1560    271.3   9.8    7.289   0.0238 1.9 42.7   1.70  ",
" 84 Po   Polonium     Polonium      209     962     254     9.3    8.42    0.030  2.0 29     1.76  ",
" 85 At   Astatine     Astat         210     337     302     *      *       *      2.2 8      1.45 * ",
" 86 Rn   Radon        Radon         222     -61.8   -71     4.40   10.748  0.0224 *   3.92   *     ",
" 87 Fr   Francium     Franzium      223     677     27      *      *       *      0.7 *      *     ",
" 88 Ra   Radium       Radium        226.025 1140    700     5.0    5.279   0.0288 0.9 27.4   *     ",
" 89 Ac   Actinium     Aktinium      227.028 3200    1050    10.05  6.9     *      1.1 *      1.88  ",
" 90 Th   Thorium      Thorium       232.038 4790    1750    11.70  *       0.0281 1.3 *      1.80  ",
" 91 Pa   Protactinium Protaktinium  231.036 *       1600    15.34  *       0.029  1.5 130    1.61  ",
" 92 U    Uranium      Uran          238.029 3818    1132    18.92  *       0.0278 1.7 110    1.38  ",
" 93 Np   Neptunium    Neptunium     237.048 3902    640     20.21  *       *      1.3 94.3   1.3   ",
" 94 Pu   Plutonium    Plutonium     244     3232    641     19.80  5.8     *      1.3 87.2   1.51  ",
" 95 Am   Americium    Amerizium     243     2607    994     13.64  6.0     *      1.3 60.2*  1.73  ",
" 96 Cm   Curium       Curium        247     *       1340    13.49  *       *      *   *      *     ",
" 97 Bk   Berkelium    Berkelium     247     *       *       14     *       *      *   *      *     ",
" 98 Cf   Californium  Kalifornium   251     *       *       *      *       *      *   *      *     ",
" 99 Es   Einsteinium  Einsteinium   252     *       *       *      *       *      *   *      *     ",
"100 Fm   Fermium      Fermium       257     *       *       *      *       *      *   *      *     ",
"101 Md   Mendelevium  Mendelevium   258     *       *       *      *       *      *   *      *     ",
"102 No   Nobelium     Nobelium      259     *       *       *      *       *      *   *      *     ",
"103 Lw   Lawrencium   Lawrencium    260     *       *       *      *       *      *   *      *     "
};		
	  // Index i holds the value from row i, counting from 0, so the first row lands at index 0.
	  float [] eleWt = new float[103];
	  StringTokenizer st;
	  // The count of 103 matches the rows in data; a shorter table would throw
	  // ArrayIndexOutOfBoundsException.
	  for (int i = 0; i < 103; i++) {
	    st = new StringTokenizer(data[i]);
	    // Skips four tokens, so every row needs at least five, and the fifth must parse as a
	    // number.
	    st.nextToken();
	    st.nextToken();
	    st.nextToken();
	    st.nextToken();
	    // Parsed as a double and narrowed to float.
	    eleWt[i] = (float)Double.valueOf(st.nextToken()).doubleValue();
	  }
	  return eleWt;
	}

	/**
	 * Writes tmp.ucc. It holds a header line, then one line per point inside [0,1) on all axes,
	 * then remarks. Column 3 of each row is used as a 0-based index into the weight table. Column
	 * 4 is the 1-based index into element.
	 */
	void writeUccFile(int pointCount, String [] element) {
	    OutputStream channel;
	    PrintStream p = null;
	    int numGridPoints = 0;
	    float totalWeight = 0.0f;
	    float nMolWt = 1.0f;

        try {
            // Any failure to create the file makes the method return silently, before anything is
            // counted or written.
            channel = new BufferedOutputStream(new FileOutputStream(outputPrefix + "tmp.ucc"));
        }
        catch (Exception e) {
            return;  //    Give up if the file cannot be created.
        }
	    p = new PrintStream(channel);
	    // The table is rebuilt by parsing on every call.
	    float [] atomicWeights = loadAtomicWeights();

        // This first pass only counts points and sums weights, because the header line holding the
        // totals must come before the point lines.
        for (int j = 0; j < pointCount; j++)      //    Count grid points in unit cell.
        {
          if ((points[j][0] < 1) && (points[j][1] < 1) && (points[j][2] < 1)
          && (points[j][0] >= 0) && (points[j][1] >= 0) && (points[j][2] >= 0))
          {
			numGridPoints++;
			// The stored column-3 value is truncated to an int and used as the table index. A
			// value of 5.0 picks index 5, and a value outside 0 to 102 throws.
			totalWeight += atomicWeights[(int)points[j][3]];
		  }
	    }

        // Divides the summed weight by the static JSV.cellParams[6], then by 0.60221690. A zero in
        // cellParams[6] gives an infinite or NaN float here, not an exception.
        nMolWt = (float)(totalWeight / JSV.cellParams[6] / 0.60221690);
	    // A count of 1000 or more takes more than three characters, which shifts the rest of the
	    // header line.
	    p.print(padInt(numGridPoints, 3));
	    // formatFloat truncates to four decimals, and each number is left-padded to width 11, so a
	    // value 11 or more characters wide runs straight into the next field.
	    p.print(" " + title + formatFloat(JSV.cellParams[6], 11, 4) + 
	    		formatFloat(totalWeight, 11, 4) + formatFloat(nMolWt, 11, 4)
                  + padInt(recordNumber, 4) + padInt(setting, 4) + padInt(laueGroup, 4));
	    // The point lines use the same [0,1) test as the count above, so their number equals
	    // numGridPoints.
	    p.println();

	    //  Create Grid File

	    for (int i = 0; i < pointCount; i++) {
	      // Only the points counted above, inside [0,1) on all axes, are written.
	      if ((points[i][0] < 1) && (points[i][1] < 1) && (points[i][2] < 1)
	      && (points[i][0] >= 0) && (points[i][1] >= 0) && (points[i][2] >= 0))
	      	p.println(element[(int)points[i][4]-1] + padInt((int)points[i][3]+1,4)
	      				+ formatFloat(points[i][0], 11, 4) + formatFloat(points[i][1], 11, 4) 
	      				+ formatFloat(points[i][2], 11, 4));
	    }

	    //  Append Symmetry Operations text to file (remarks)

	    p.println(remarks);
	    // Errors while closing are ignored; the method returns normally either way.
	    try {
	      channel.close();
	    }
	    catch(IOException e) { //Do nothing.
	    }
	  }

	/**
	 * Writes the x y z positions of the points whose coordinates are
	 * all below 1.
	 * 
	 * @param pointCount
	 *            Count of grid points to write out.
	 */
	void writePosFile(int pointCount) {
	    OutputStream channel;
	    PrintStream p = null;
        try {
            // As in writeUccFile, a failure to open the file ends the method without writing
            // anything.
            channel = new BufferedOutputStream(new FileOutputStream(outputPrefix + "tmp.pos"));
        }
        catch (Exception e) {
            return;  //    Give up if the file cannot be created.
        }
	    p = new PrintStream(channel);

	    // Only the upper bound is checked here, so a row with any coordinate at or above 1 is
	    // skipped but negative coordinates are kept. The ranges used decide whether such rows
	    // exist.
	    for (int i = 0; i < pointCount; i++)
	    	if ((points[i][0] < 1) && (points[i][1] < 1) && (points[i][2] < 1))
	      	  p.println(formatFloat(points[i][0], 11, 4) + formatFloat(points[i][1], 11, 4)
	      			+ formatFloat(points[i][2], 11, 4));

	    // Errors while closing are ignored, as in writeUccFile.
	    try {
	      channel.close();
	    }
	    catch(IOException e) { //Do nothing.
	    }
	  }

	
}
