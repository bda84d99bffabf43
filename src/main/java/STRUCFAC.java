import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class STRUCFAC {
	private String inputPath;
	String outputDir = "";
	// read from cell file
	float[] cellParams = new float[7];
	int atomCount;
	int zoneH;
	int zoneK;
	int spaceGroupNumber;
	float scale;
	float radius;
	float totalElectrons;
	float[][] atomPositions;
	int[] atomicNumbers;
	float[][] scatterA = new float[98][4];
	float[][] scatterB = new float[98][4];
	float[] scatterC = new float[98];
	// constants
	float PI = 3.1415927F;
	float degToRad = PI / 180;
	// range of the written reflections
	float minSpacing;
	float maxSpacing;
	float minTheta;
	float maxTheta;
	float thetaMin = 0;
	float thetaMax = 180;
	// symmetry data and the result of generateEquivalents()
	private boolean usingTempFile;
	/**
	 * Room for five generators, more than any entry in the symmetry table needs.
	 */
	private float[][][] generatorMatrices = new float[5][3][3];
	private int generatorCount = 0;
	private int groupOrder = 0;
	private int equivalentCount = 0;
	static float[][] orthogonalMatrix;
	static float[][] inverseOrthogonalMatrix;
	private String cellString;

	// constructor
	public STRUCFAC(String resourceDir, String outputDir) {
		this.inputPath = resourceDir;
		this.outputDir = outputDir;
	}

	static float square(double x) {
		return (float) (x * x);
	}

	static float squareRoot(double x) {
		return (float) Math.sqrt(x);
	}

	static float cosine(double x) {
		return (float) Math.cos(x);
	}

	static float sine(double x) {
		return (float) Math.sin(x);
	}

	static float naturalLog(int x) {
		// The result is cast to int, so the logarithm is truncated, e.g. 10 gives 2.
		x = (int) (Math.log(x) / Math.log(Math.E));
		return x;
	}

	static int roundToInt(float x) {
		return Math.round(x);
	}

	static float absValue(float x) {
		return Math.abs(x);
	}

	static float arcCos(double x) {
		return (float) Math.acos(x);
	}

	static float arcTan(double x) {
		return (float) Math.atan(x);
	}

	static int signOf(double x) {
		// Zero counts as positive.
		if (x < 0)
			return (-1);
		else
			return (1);
	}

	// Pads spaces on the left side of a string, so that it can be right-aligned
	String padLeft(int m, int n) {
		// Longer numbers are not cut, so the columns can spread.
		String str = Integer.toString(m);
		int len = str.length();
		for (int i = 0; i < n - len; i++)
			str = " " + str;
		return str;
	}

	// Creates matrices that can translate between cartesian and crystal
	// coordinates

	void computeOrthogonalMatrices() {
		orthogonalMatrix = new float[3][3];
		inverseOrthogonalMatrix = new float[3][3];
		float[] vec = new float[3];
		float a = cellParams[0];
		float b = cellParams[1];
		float c = cellParams[2];
		float alpha = cellParams[3];
		float beta = cellParams[4];
		float gamma = cellParams[5];
		// Cell angles here must already be in radians; readCellFile converts degrees before
		// calling this.
		orthogonalMatrix[0][0] = squareRoot(square(a)
				* ((square(sine(beta)) - square(cosine(gamma) - cosine(alpha)
						* cosine(beta))
						/ square(sine(alpha)))));

		// if abc are not orthogonal, this will be needed
		orthogonalMatrix[0][1] = (a * cosine(gamma) - a * cosine(alpha)
				* cosine(beta)) / sine(alpha);

		orthogonalMatrix[0][2] = a * cosine(beta);
		orthogonalMatrix[1][0] = 0;
		orthogonalMatrix[1][1] = b * sine(alpha);
		orthogonalMatrix[1][2] = b * cosine(alpha);
		orthogonalMatrix[2][0] = 0;
		orthogonalMatrix[2][1] = 0;
		orthogonalMatrix[2][2] = c;
		// we want to produce the inverse of the matrix
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				inverseOrthogonalMatrix[i][j] = orthogonalMatrix[i][j];
		// The inverse maps Cartesian coordinates back to the crystal frame; toMillerIndices relies
		// on the forward matrix to undo toCartesian.
		invertMatrix(inverseOrthogonalMatrix, 3, 3, vec, 0);
	}

	// Converts from crystal coordinates to carthesian coordinates
	float[] toCartesian(float a, float b, float c) {
		float[] coord = { a, b, c };
		float[] coord2 = new float[3];
		for (int i = 0; i < 3; i++) {
			coord2[i] = 0;
			for (int j = 0; j < 3; j++)
				coord2[i] += inverseOrthogonalMatrix[i][j] * coord[j];
		}
		return coord2;
	}

	// Used for formatting decimal numbers,
	String formatFixed(float f, int pos, int neg) {
		// Truncates or zero-pads Float.toString to neg decimals, then left-pads to width pos; for
		// example 1.5 with pos 6 and neg 3 gives " 1.500". Scientific output such as 1.2345E-4 is
		// first written out as plain decimals (0.0001 with neg 4).
		String str = Float.toString(f);
		if (str.indexOf('E') != -1)
			str = new java.math.BigDecimal(str).setScale(neg, java.math.RoundingMode.DOWN).toPlainString();
		int strLen = str.length();
		int decimalPos = str.lastIndexOf(".") + 1;
		int fracLen = strLen - decimalPos;
		int nBlanks = fracLen - neg;

		if (nBlanks > 0) {
			str = str.substring(0, decimalPos + neg);
			strLen = str.length();
		} else if (nBlanks < 0) {
			for (int i = 0; i < Math.abs(nBlanks); i++)
				str = str + "0";
		}
		strLen = str.length();
		if (strLen < pos) {
			for (int i = 0; i < pos - strLen; i++)
				str = " " + str;
			return str;
		}
		return str;
	}

	static float arcSine(double x) {
		return (float) Math.asin(x);
	}

	static float arcTan2(double a, double b) {
		return (float) Math.atan2(a, b);
	}

	static float exponential(double x) {
		return (float) Math.exp(x);
	}

	static boolean isOdd(int x) {
		if (x % 2 == 0)
			return false;
		return true;
	}

	// Sets the range of acceptable theta values
	public void setThetaRange(float min, float max) {
		thetaMin = min;
		thetaMax = max;
	}

	// Calculates d spacing
	float dSpacing(int h, int k, int l) {
		// General triclinic d-spacing formula; angles must be in radians, and a degenerate cell
		// makes the denominator zero or negative, giving NaN.
		float spacing = (float) (1 / Math
				.sqrt((square(cellParams[1] * cellParams[2])
						* square(Math.sin(cellParams[3]))
						* h
						* h
						+ square(cellParams[2] * cellParams[0])
						* square(Math.sin(cellParams[4]))
						* k
						* k
						+ square(cellParams[0] * cellParams[1])
						* square(Math.sin(cellParams[5]))
						* l
						* l
						+ 2
						* cellParams[0]
						* cellParams[1]
						* cellParams[2]
						* cellParams[2]
						* (Math.cos(cellParams[3]) * Math.cos(cellParams[4]) - Math
								.cos(cellParams[5])) * h * k + 2
						* cellParams[0]
						* cellParams[1]
						* cellParams[1]
						* cellParams[2]
						* (Math.cos(cellParams[3]) * Math.cos(cellParams[5]) - Math
								.cos(cellParams[4])) * h * l + 2
						* cellParams[0] * cellParams[0] * cellParams[1]
						* cellParams[2]
						* (Math.cos(cellParams[4]) * Math.cos(cellParams[5]) - Math
								.cos(cellParams[3])) * k * l) / square(cellParams[0]
						* cellParams[1] * cellParams[2]) / (1
						- square(Math.cos(cellParams[3])) - square(Math
						.cos(cellParams[4])) - square(Math.cos(cellParams[5])) + 2
						* Math.cos(cellParams[3]) * Math.cos(cellParams[4])
						* Math.cos(cellParams[5]))));
		return spacing;
	}

	// Reads input file
	boolean readCellFile() {
		InputStream inputSt = null;
		BufferedReader inputStrm = null;
		StringTokenizer tokens = null;
		try {
			// The cell data always comes from outputDir + "tmp.ucc", not from the path passed to
			// the constructor.
			inputSt = new BufferedInputStream(new FileInputStream(outputDir
					+ "tmp.ucc"));
			inputStrm = new BufferedReader(new InputStreamReader(inputSt));
			tokens = new StringTokenizer(inputStrm.readLine());
			// First line: atom count, seven cell values, scale, radius, zone h, zone k and the
			// space group number, in that order.
			atomCount = (int) (Double.valueOf(tokens.nextToken()).doubleValue());
			atomPositions = new float[atomCount][3];
			atomicNumbers = new int[atomCount];
			totalElectrons = 0;
			cellString = " ";
			for (int i = 0; i < 7; i++) {
				String temp = tokens.nextToken();
				cellString += temp + " ";
				cellParams[i] = Float.parseFloat(temp);
			}
			scale = Float.parseFloat(tokens.nextToken());
			radius = Float.parseFloat(tokens.nextToken());
			zoneH = Integer.parseInt(tokens.nextToken());
			zoneK = Integer.parseInt(tokens.nextToken());
			spaceGroupNumber = Integer.parseInt(tokens.nextToken());
			// in the .ucc file either all angles are in degrees or all angles
			// are in radians
			if (Math.abs(cellParams[3] * cellParams[4] * cellParams[5]) > 100) {
				cellParams[3] *= degToRad;
				cellParams[4] *= degToRad;
				cellParams[5] *= degToRad;
			}
			for (int i = 0; i < atomCount; i++) {
				tokens = new StringTokenizer(inputStrm.readLine());
				// The first token on each atom line is skipped; the second is used as the row into
				// the scattering tables.
				tokens.nextToken();
				atomicNumbers[i] = (int) (Double.valueOf(tokens.nextToken())
						.doubleValue());
				atomPositions[i][0] = (float) Double.valueOf(tokens.nextToken())
						.doubleValue();
				atomPositions[i][1] = (float) Double.valueOf(tokens.nextToken())
						.doubleValue();
				atomPositions[i][2] = (float) Double.valueOf(tokens.nextToken())
						.doubleValue();
				totalElectrons += (float) atomicNumbers[i];
			}
			inputSt.close();
		} catch (FileNotFoundException e) {
			System.out.println("file: tmp.ucc not found\n");
			return false;
		} catch (IOException e) {
			System.out.println("Input errorr in file: tmp.ucc!\n");
			return false;
		}
		// Runs only when reading succeeded; a failed read returns false above.
		computeOrthogonalMatrices();
		return true;
	}

	// Reads atomic scattering factors
	boolean readScatteringFactors() {
		InputStream inputSt;
		BufferedReader inputStrm;
		StringTokenizer tokens;
		try {
			inputSt = new BufferedInputStream(new FileInputStream(inputPath));
			inputStrm = new BufferedReader(new InputStreamReader(inputSt));
			// The factor file holds 98 records of three lines each; only the middle line is
			// parsed, as four a/b pairs followed by c.
			for (int i = 0; i < 98; i++) {
				inputStrm.readLine();
				tokens = new StringTokenizer(inputStrm.readLine());
				inputStrm.readLine();
				for (int i1 = 0; i1 < 4; i1++) {
					scatterA[i][i1] = (float) Double.valueOf(tokens.nextToken())
							.doubleValue();

					scatterB[i][i1] = (float) Double.valueOf(tokens.nextToken())
							.doubleValue();

				}
				scatterC[i] = (float) Double.valueOf(tokens.nextToken())
						.doubleValue();

			}
			inputSt.close();
		} catch (FileNotFoundException e) {
			System.out.println("file: " + inputPath + " not found\n");
			return false;
		} catch (IOException e) {
			System.out.println("Input error in file: " + inputPath + "!\n");
			return false;
		}
		return true;
	}

	// Returns the atomic form factors from an array of scatterA, scatterB and
	// scatterC
	float atomicFormFactor(int type, double ssq) {
		// Standard four-Gaussian form, sum of a*exp(-b*s^2) plus c, with s^2 = (sin theta /
		// lambda)^2.
		double res = 0;
		for (int i = 0; i < 4; i++)
			res += scatterA[type][i] * Math.exp(-scatterB[type][i] * (ssq));
		res += scatterC[type];
		return (float) res;
	}

	// Calculates atomic form factor attenuated after diffraction
	float attenuate(float x, float y, float z, float radius, double ssq) {
		return (float) (x * Math.exp(-radius * (ssq)));
	}

	// Calculates structure factor of 1 reflection
	float[] structureFactor(int h, int k, int l, float lambda, float theta) {
		double ar = 0;
		double ai = 0;
		// ssq is (sin theta / lambda)^2, the argument the form-factor fit expects.
		double ssq = square(Math.sin(theta) / lambda);
		float[] structF = new float[2];
		for (int i = 0; i < atomCount; i++) {
			float fa = atomicFormFactor(atomicNumbers[i], ssq);
			float phase = 2 * PI
					* (h * atomPositions[i][0] + k * atomPositions[i][1] + l
							* atomPositions[i][2]);
			// Radius 0 makes attenuate return fa unchanged, since exp(0) = 1.
			float radius = 0;
			ar += attenuate(fa, 0, 0, radius, ssq) * Math.cos(phase);
			ai += attenuate(fa, 0, 0, radius, ssq) * Math.sin(phase);
		}
		// Returns magnitude and phase; phases within 0.001 of zero are set to exactly 0.
		structF[0] = squareRoot(ar * ar + ai * ai);
		structF[1] = (arcTan2(ai, ar));
		if (absValue(structF[1]) < 0.001)
			structF[1] = 0;
		return structF;
	}

	// writes the .xrd file (default reflection file)
	public void writeReflectionFile(String name, int[][] ranges, float lambda,
			String titlecard) {
		usingTempFile = false;
		FileOutputStream file = null;
		PrintStream issue = null;
		if (!readCellFile() || !readScatteringFactors())
			return;
		OutputStream outputSt = null;
		// try to open a filehandle for the outputfile
		try {
			outputSt = new BufferedOutputStream(new FileOutputStream(outputDir
					+ name + ".xrd"));
		} catch (Exception ex) {
			return;
		}

		issue = new PrintStream(outputSt);
		issue.println("[xray]  " + formatFixed(lambda, 12, 5));
		issue.println("[cell]  " + cellString);
		issue.println("[text]  " + titlecard);

		int h, k, l;
		float spacing, theta;
		int numReflections = 0;
		int numNonReflections = 0;
		float[] structF;
		boolean issavereflect;
		// Sentinels; if nothing is written, 999 and 0 appear in the summary range lines.
		minSpacing = 999;
		maxSpacing = 0;
		minTheta = 999;
		maxTheta = 0;
		boolean noReflections = true;
		for (h = ranges[0][0]; h <= ranges[0][1]; h++)
			for (k = ranges[1][0]; k <= ranges[1][1]; k++)
				for (l = ranges[2][0]; l <= ranges[2][1]; l++)
					// skip the origin
					if (!(h == 0 && k == 0 && l == 0)) {
						spacing = dSpacing(h, k, l);
						// Bragg's law: sin theta = lambda / 2d; if lambda exceeds 2d, asin yields
						// NaN and both range tests fail, so the reflection is skipped.
						theta = arcSine(lambda / (spacing + spacing));
						// thetaMin and thetaMax are in degrees, theta is in radians.
						if (theta / degToRad >= thetaMin
								&& theta / degToRad <= thetaMax) {
							structF = structureFactor(h, k, l, lambda, theta);
							issavereflect = true;
							// Near-zero magnitudes count as absent and are not written.
							if (structF[0] < 0.0001) {
								issavereflect = false;
								numNonReflections++;
							}
							if (issavereflect) {
								issue
										.println(padLeft(h, 4)
												+ padLeft(k, 4)
												+ padLeft(l, 4)
												+ formatFixed(structF[0]
														* structF[0], 13, 4)
												+ formatFixed(spacing, 11, 4)
												+ formatFixed(
														theta / degToRad, 11, 4)
												+ " "
												+ formatFixed(structF[1], 13, 4));
								numReflections++;
								if (spacing < minSpacing)
									minSpacing = spacing;
								if (spacing > maxSpacing)
									maxSpacing = spacing;
								if (theta < minTheta)
									minTheta = theta;
								if (theta > maxTheta)
									maxTheta = theta;
							} else
								numNonReflections++;
						}
					}
		// The 0 0 0 line carries F(000), the total electron count of the atoms read.
		issue.println(padLeft(0, 4) + padLeft(0, 4) + padLeft(0, 4)
				+ formatFixed(totalElectrons, 13, 4));
		issue.println(padLeft(zoneH, 4) + padLeft(zoneK, 4));

		/* print Xray data */
		issue.println("#  h   k   l      F*F         d         theta      phi\n");
		issue.print("F(000)= " + formatFixed(totalElectrons, 11, 4));
		issue.println("  h=" + padLeft(ranges[0][0], 3)
				+ padLeft(ranges[0][1], 3) + "  k="
				+ padLeft(ranges[1][0], 3) + padLeft(ranges[1][1], 3) + "  l="
				+ padLeft(ranges[2][0], 3) + padLeft(ranges[2][1], 3));
		issue.println(Integer.toString(numReflections)
				+ " reflections with |F|>0.0001 ");
		issue.println("spacing=[" + formatFixed(minSpacing, 8, 4) + ","
				+ formatFixed(maxSpacing, 8, 4) + "]");
		issue.println("theta  =[" + formatFixed(minTheta / degToRad, 8, 3)
				+ "," + formatFixed(maxTheta / degToRad, 8, 3) + "]");

		// closes the file
		try {
			outputSt.close();
		} catch (IOException ioe) {
		}
		;
		// create the appropriate xrdl objects
		new XRDL(outputDir + name + ".xrd");
	}

	/* ************* FIND EQUIVALENT REFLECTION ROUTINES ****************** */
	/* */
	/* inputs: Laue group of the cell */
	/* processing: finds Equivalent reflections */
	/* output: reflection list with the equivalents added */
	/* */

	// Loads symmetry information for the indicated symmetry group.
	void loadSymmetry(String lgstr) {
		/* load symmetry information into generatorMatrices */
		int i, i1, i2, i3;
		String line;
		/*
		 * generation matrices for the 11 Laue groups, in the following format:
		 * symbol#group order#number of matrices#n matrices#
		 */
		String data = ".m-3m.#48#3#0 1 0 1 0 0 0 0 -1#0 1 0 -1 0 0 0 0 1#0 -1 0 0 0 -1 -1 0 0"
				+ "#.m-3.#24#3#0 -1 0 0 0 -1 -1 0 0#1 0 0 0 1 0 0 0 -1#0 0 1 1 0 0 0 1 0"
				+ "#.6/mmm.#24#3#0.5  0.8660254038 0  -0.8660254038 0.5 0 0 0 1#1 0 0 0 1 0 0 0 -1"
				+ "#-1 0 0 0 1 0 0 0 1#.6/m.#12#2#0.5  0.8660254038 0  -0.8660254038 0.5 0 0 0 1#1 0 0 0 1 0 0 0 -1"
				+ "#.-3m.#12#3#0.5  0.8660254038 0 -0.8660254038 0.5 0 0 0 -1#-1 0 0 0 -1 0 0 0 -1"
				+ "#0 1 0 1 0 0 0 0 1#.-3.#6#1#0.5 -0.8660254038 0  0.8660254038 0.5 0 0 0 -1"
				+ "#.4/mmm.#16#3#0 1 0 -1 0 0 0 0 1#1 0 0 0 1 0 0 0 -1#-1 0 0 0 1 0 0 0 1"
				+ "#.4/m.#8#2#0 1 0 -1 0 0 0 0 1#1 0 0 0 1 0 0 0 -1#.mmm.#8#3#-1 0 0 0 1 0 0 0 1"
				+ "#1 0 0 0 -1 0 0 0 1#1 0 0 0 1 0 0 0 -1#.2/m.#4#2#-1 0 0 0 -1 0 0 0 1#1 0 0 0 1 0 0 0 -1"
				+ "#.-1.#2#1#-1 0 0 0 -1 0 0 0 -1#.2/m11.#4#2#1 0 0 0 -1 0 0 0 -1#-1 0 0 0 1 0 0 0 1"
				+ "#.12/m1.#4#2#-1 0 0 0 1 0 0 0 -1#1 0 0 0 -1 0 0 0 1#.-3:R.#6#1#0 0 -1 -1 0 0 0 -1 0"
				+ "#.-3m:R.#12#2#0 0 -1 -1 0 0 0 -1 0#0 1 0 1 0 0 0 0 1#";
		// find the entry of the requested group
		boolean notFound = true;
		// Entries are separated by '#'; the dots around each symbol keep ".-3." from matching
		// inside ".-3m." and ".m-3." from matching ".m-3m.".
		while (data.length() > 1 && notFound) {
			i = data.indexOf('#');
			line = data.substring(0, i);
			data = data.substring(i + 1);
			// if the counter is in here
			if (line.lastIndexOf(lgstr) != -1) {
				notFound = false;
				i = data.indexOf('#');
				line = data.substring(0, i);
				data = data.substring(i + 1);
				// Record layout after the symbol: group order, number of generators, then that
				// many row-major 3x3 matrices of nine numbers each.
				groupOrder = (int) Double.valueOf(line).doubleValue();
				i = data.indexOf('#');
				line = data.substring(0, i);
				data = data.substring(i + 1);
				generatorCount = (int) Double.valueOf(line).doubleValue();
				// we have a few matrices to load up
				for (i1 = 0; i1 < generatorCount; i1++) {
					i = data.indexOf('#');
					line = data.substring(0, i);
					data = data.substring(i + 1);
					StringTokenizer tokens;
					tokens = new StringTokenizer(line);
					for (i2 = 0; i2 < 3; i2++)
						for (i3 = 0; i3 < 3; i3++) // load up the generator
													// matrix
						{
							generatorMatrices[i1][i2][i3] = (float) Double
									.valueOf(tokens.nextToken()).doubleValue();

						}

				}
			}
		}
		// The :R entries act on h k l, since their 3-fold lies along a+b+c; they are turned into
		// Cartesian matrices, inverse * generator * orthogonal.
		if (lgstr.endsWith(":R."))
			for (i1 = 0; i1 < generatorCount; i1++) {
				float[][] cartesian = new float[3][3];
				for (i2 = 0; i2 < 3; i2++)
					for (i3 = 0; i3 < 3; i3++)
						for (int p = 0; p < 3; p++)
							for (int q = 0; q < 3; q++)
								cartesian[i2][i3] += inverseOrthogonalMatrix[i2][p]
										* generatorMatrices[i1][p][q] * orthogonalMatrix[q][i3];
				generatorMatrices[i1] = cartesian;
			}
	}

	// Finds equivalent reflections based on symmetry information
	int[][] generateEquivalents(float[] reflection) {
		// all reflection coordinates in cartesian form
		float[][] x = new float[48][3];
		// same as above, but in miller index form
		int[][] y = new int[48][3];
		// temp holder for x coords
		float[][] x2 = new float[48][3];
		int i, i1, i2, i3;
		int newn, oldn;
		// Positions count as equal within 0.02 per component, since the hexagonal generators carry
		// 0.8660254038 and repeated float products drift.
		float delta = 0.02f;

		newn = oldn = 0;
		// copy reflection into x position 0
		x[0][0] = reflection[0];
		x[0][1] = reflection[1];
		x[0][2] = reflection[2];
		float[] coord = new float[3];
		float[] coord2;

		// loop thru symetry matrices
		for (i = 0; i < generatorCount; i++) {
			// generate new matrix pattern for x2
			oldn = newn;
			// copy
			for (i1 = 0; i1 <= newn; i1++)
				for (i2 = 0; i2 < 3; i2++)
					x2[i1][i2] = x[i1][i2];

			// loop thru each existing matrix position
			for (i1 = 0; i1 <= oldn; i1++) {
				// use matrix multiplication to spawn new positions
				boolean fixedpos = false;
				// reflection coords in cartesian form
				for (i2 = 0; i2 < 3; i2++)
					coord[i2] = x2[i1][i2];

				// Repeatedly applies one generator until the orbit comes back to the start or
				// reaches a position already stored; a 4-fold axis, for example, adds up to three
				// new positions.
				while (!fixedpos) {
					coord2 = new float[3];
					for (i2 = 0; i2 < 3; i2++)
						for (i3 = 0; i3 < 3; i3++)
							// apply symmetry transformation
							coord2[i2] += generatorMatrices[i][i2][i3]
									* coord[i3];
					// back at the starting position?
					if (absValue(x2[i1][0] - coord2[0]) < delta
							&& absValue(x2[i1][1] - coord2[1]) < delta
							&& absValue(x2[i1][2] - coord2[2]) < delta)
						fixedpos = true;
					else {
						// duplicate?
						boolean exists = false;
						for (i2 = 0; i2 <= newn && !exists; i2++)
							// has this position already been produced?
							if (absValue(x[i2][0] - coord2[0]) < delta
									&& absValue(x[i2][1] - coord2[1]) < delta
									&& absValue(x[i2][2] - coord2[2]) < delta)
								exists = true;
						if (!exists) {
							// At most 48 positions are stored, the order of m-3m; the zero vector
							// is never stored.
							if (newn
									+ 1 < 48 && !(coord2[0] == 0 && coord2[1] == 0 && coord2[2] == 0)) {
								// increase array used to hold reflection values
								newn++;
								// store reflection value
								x[newn][0] = coord2[0];
								x[newn][1] = coord2[1];
								x[newn][2] = coord2[2];
								// Index 0 of y is never set here, so it stays 0 0 0 and the
								// caller's non-zero test drops it; the original h k l is written
								// separately by the caller.
								y[newn] = toMillerIndices(coord2);
							}
						}
						// stop once an already produced position is reached
						fixedpos = exists;
					}
					// put new coordinates in for calculation
					coord[0] = coord2[0];
					coord[1] = coord2[1];
					coord[2] = coord2[2];
				} // step again
			}
		}
		// put number of equivalents in global var
		equivalentCount = newn + 1;
		return y;
	}

	// writes a .xrd file with equivalent reflections
	public void writeEquivalentsFile(String name, int[][] ranges, float lambda,
			String titlecard) {
		// Fifteen entries, one per Laue group and setting of lib/jsv.sgr.
		String[] symoper = { ".-1.", ".2/m11.", ".12/m1.", ".2/m.", ".mmm.",
				".4/m.", ".4/mmm.", ".-3:R.", ".-3.", ".-3m:R.", ".-3m.", ".6/m.",
				".6/mmm.", ".m-3.", ".m-3m." };
		int h, k, l;
		float spacing, theta;
		int numReflections = 0;
		int numNonReflections = 0;
		float[] structF;
		boolean issavereflect;
		int i;

		// find lattice group
		if (!readCellFile() || !readScatteringFactors())
			return;
		usingTempFile = true;
		// spaceGroupNumber is used as a 1-based index into symoper, so it must be 1 to 15.
		loadSymmetry(symoper[spaceGroupNumber - 1]);
		System.out.println("lg[" + spaceGroupNumber + "]"
				+ symoper[spaceGroupNumber - 1]);
		// Make a temp file
		PrintStream issue = null;
		// "tmp" is a relative path in the working directory, shared with writeUniqueReflections,
		// which reads it back by the same name.
		File file = new File("tmp");
		// set to delete tmp file later
		file.deleteOnExit();
		OutputStream outputSt = null;
		// try to open a filehandle for the outputfile
		try {
			outputSt = new BufferedOutputStream(new FileOutputStream(file));
		} catch (Exception ex) {
			return;
		}

		issue = new PrintStream(outputSt);
		issue.println("[xray]  " + formatFixed(lambda, 12, 5));
		issue.println("[cell]  " + cellString);
		issue.println("[text]  " + titlecard);

		minSpacing = 999;
		maxSpacing = 0;
		minTheta = 999;
		maxTheta = 0;
		boolean noReflections = true;
		int[][] equiv = new int[48][3];
		for (h = ranges[0][0]; h <= ranges[0][1]; h++)
			for (k = ranges[1][0]; k <= ranges[1][1]; k++)
				for (l = ranges[2][0]; l <= ranges[2][1]; l++)
					// skip the origin
					if (!(h == 0 && k == 0 && l == 0)) {
						spacing = dSpacing(h, k, l);
						theta = arcSine(lambda / (spacing + spacing));
						if (theta / degToRad >= thetaMin
								&& theta / degToRad <= thetaMax) {
							structF = structureFactor(h, k, l, lambda, theta);
							issavereflect = true;
							if (structF[0] < 0.0001) {
								issavereflect = false;
								numNonReflections++;
							}
							if (issavereflect) {
								equiv = generateEquivalents(toCartesian(h, k, l));
								for (i = 0; i < equivalentCount; i++) {
									if (equiv[i][0] != 0 || equiv[i][1] != 0
											|| equiv[i][2] != 0) {
										numReflections++;
										issue.println(padLeft(equiv[i][0], 4)
												+ padLeft(equiv[i][1], 4)
												+ padLeft(equiv[i][2], 4)
												+ formatFixed(
														structF[0]
																* structF[0],
														13, 4)
												+ formatFixed(spacing, 11, 4)
												+ formatFixed(
														theta / degToRad, 11, 4)
												+ " "
												+ formatFixed(structF[1], 13, 4));
									}
								}
								issue.println(padLeft(h, 4)
										+ padLeft(k, 4)
										+ padLeft(l, 4)
										+ formatFixed(structF[0] * structF[0],
												13, 4)
										+ formatFixed(spacing, 11, 4)
										+ formatFixed(theta / degToRad, 11, 4)
										+ " "
										+ formatFixed(structF[1], 13, 4));
								numReflections++;
								if (spacing < minSpacing)
									minSpacing = spacing;
								if (spacing > maxSpacing)
									maxSpacing = spacing;
								if (theta < minTheta)
									minTheta = theta;
								if (theta > maxTheta)
									maxTheta = theta;
							} else
								numNonReflections++;
						}
					}
		// closes the file
		try {
			outputSt.close();
		} catch (IOException ioe) {
		}
		;
		writeUniqueReflections(outputDir + name + ".xrd", ranges, lambda,
				titlecard, numReflections);
	}

	public void writeUniqueReflections(String filepath, int[][] ranges,
			float lambda, String titlecard, int numReflections) {
		OutputStream outputSt = null;
		InputStream tempInput = null;
		BufferedReader tempInputStrm = null;
		StringTokenizer tokens = null;
		// Each reflection is written twice to "tmp": once per equivalent and once as h k l itself;
		// the line count passed on must match what was written, or the reader runs past the end.
		PrintStream issue = null;
		int unique = 0;
		// Sized from the count of lines written to "tmp"; with zero reflections the arrays are
		// empty and only the trailer is written.
		int[][] temp = new int[numReflections][3];
		float[] data = new float[numReflections];
		boolean keep;
		int i, j;
		// try to open a filehandle for the outputfile
		try {
			outputSt = new BufferedOutputStream(new FileOutputStream(filepath));
		} catch (Exception ex) {
			return;
		}
		issue = new PrintStream(outputSt);
		try {
			tempInput = new BufferedInputStream(new FileInputStream("tmp"));
			tempInputStrm = new BufferedReader(new InputStreamReader(tempInput));
			// read header info
			issue.println(tempInputStrm.readLine());
			issue.println(tempInputStrm.readLine());
			issue.println(tempInputStrm.readLine());
			// read reflections
			for (i = 0; i < numReflections; i++) {
				tokens = new StringTokenizer(tempInputStrm.readLine());
				temp[i][0] = Integer.parseInt(tokens.nextToken());
				temp[i][1] = Integer.parseInt(tokens.nextToken());
				temp[i][2] = Integer.parseInt(tokens.nextToken());
				data[i] = Float.parseFloat(tokens.nextToken());
			}
			// close temporary file
			tempInput.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		for (i = 0; i < numReflections; i++) {
			// does temp[i] contain the same miller indices as a later
			// reflection
			keep = true;
			// Keeps only the last occurrence of each h k l, so the F*F kept for a duplicated index
			// is the value from its last line in "tmp".
			for (j = i + 1; j < numReflections; j++)
				if (temp[i][0] == temp[j][0] && temp[i][1] == temp[j][1]
						&& temp[i][2] == temp[j][2])
					keep = false;
			// output reflection
			if (keep) {
				unique++;
				issue.println(padLeft(temp[i][0], 4) + padLeft(temp[i][1], 4)
						+ padLeft(temp[i][2], 4)
						+ formatFixed(data[i], 13, 4));
			}
		}
		issue.println(padLeft(0, 4) + padLeft(0, 4) + padLeft(0, 4)
				+ formatFixed(totalElectrons, 13, 4));
		issue.println(padLeft(zoneH, 4) + padLeft(zoneK, 4));
		issue.println("#  h   k   l      F*F         d         theta");
		issue.println();
		issue.print("F(000)= " + formatFixed(totalElectrons, 11, 4));
		issue.print("  h=" + padLeft(ranges[0][0], 3) + padLeft(ranges[0][1], 3)
				+ "  k=" + padLeft(ranges[1][0], 3) + padLeft(ranges[1][1], 3)
				+ "  l=" + padLeft(ranges[2][0], 3) + padLeft(ranges[2][1], 3));
		issue.println(" + FOUND EQUIVALENTS");
		issue.println(Integer.toString(unique)
				+ " reflections with |F|>0.0001 ");
		issue.println("spacing=[" + formatFixed(minSpacing, 8, 4) + ","
				+ formatFixed(maxSpacing, 8, 4) + "]");
		issue.println("theta  =[" + formatFixed(minTheta / degToRad, 8, 3)
				+ "," + formatFixed(maxTheta / degToRad, 8, 3) + "]");
		// closes the file
		try {
			outputSt.close();
		} catch (IOException ioe) {
		}
		// make xrdl objects
		int[][] foo = new int[1][1];
		float[] bar = new float[1];
		new XRDL(filepath);
	}

	// Inverts a matrix in place (Gauss-Jordan method).
	int invertMatrix(float WorkingMaterial[][], int m, int n, float y[], int scalefactor) {
		// Full-pivot Gauss-Jordan inversion done in place; y is permuted and reduced alongside
		// only when scalefactor is non-zero.
		int[] ipvt = new int[m];
		// index table
		int[][] ipvt_t = new int[m][2];
		// pivot elements
		float[] pivot = new float[m];

		int irow = 0;
		int icol = 0;

		// use the Gauss-Jordan method
		// set all elements of index to zero
		// initialize the determinant
		float determinant = 1;

		for (int j = 0; j < n; j++)
			ipvt[j] = 0;
		// one pivot per pass
		for (int i = 0; i < n; i++) {
			float pv = 0;
			// search the unused rows and columns for the pivot
			for (int j = 0; j < n; j++) {
				if (ipvt[j] != 1)
					for (int k = 0; k < n; k++) {
						// A column chosen as pivot twice means the matrix is singular; the matrix
						// is then left half reduced.
						if ((ipvt[k] - 1) > 0) {
							System.out.println("escaped INVERSE_MATRIX");
							return 0;
						}
						// column not yet used as pivot
						if ((ipvt[k] - 1) < 0) {
							// find largest element for pivot
							if (absValue(pv) <= absValue(WorkingMaterial[j][k])) {
								irow = j;
								icol = k;
								pv = WorkingMaterial[j][k];
							}
						}
					}

			}
			// Each column is marked as used once it supplies a pivot, so it is not chosen again.
			ipvt[icol]++;
			// interchange rows to put pivot element on diagonal
			if (irow != icol) {
				determinant = -determinant;
				for (int l = 0; l < n; l++) {
					// swaps rows to put pivot on diag.
					float test = WorkingMaterial[irow][l];
					WorkingMaterial[irow][l] = WorkingMaterial[icol][l];
					WorkingMaterial[icol][l] = test;
				}
				if (scalefactor != 0) {
					float test = y[irow];
					y[irow] = y[icol];
					y[icol] = test;
				}
			}
			ipvt_t[i][0] = irow;
			ipvt_t[i][1] = icol;
			// save pivot element
			pivot[i] = WorkingMaterial[icol][icol];
			determinant *= pivot[i];
			// divide pivot row by pivot element
			WorkingMaterial[icol][icol] = 1;
			for (int l = 0; l < n; l++) {
				WorkingMaterial[icol][l] = WorkingMaterial[icol][l]
						/ pivot[i];
			}
			if (scalefactor != 0)
				y[icol] /= pivot[i];
			// row loop (leave out pivot row)
			for (int l1 = 0; l1 < n; l1++) {
				if (l1 != icol) {
					// hold pivot column value
					float t = WorkingMaterial[l1][icol];
					// Zeroed before the row update so that this entry ends up as -t/pivot, the
					// inverse's value, instead of 0.
					WorkingMaterial[l1][icol] = 0;
					// column loop
					for (int l = 0; l < n; l++) {
						WorkingMaterial[l1][l] = WorkingMaterial[l1][l]
								- WorkingMaterial[icol][l] * t;
					}
					if (scalefactor != 0)
						y[l1] = y[l1] - (y[icol] * t);
				}
			}
		}
		// Undoes the row swaps as column swaps, in reverse order.
		for (int i1 = 0; i1 < n; i1++) {
			int l = n - i1 - 1;
			if (ipvt_t[l][0] != ipvt_t[l][1]) {
				irow = ipvt_t[l][0];
				icol = ipvt_t[l][1];
				for (int k = 0; k < n; k++) {
					float swap = WorkingMaterial[k][irow];
					WorkingMaterial[k][irow] = WorkingMaterial[k][icol];
					WorkingMaterial[k][icol] = swap;
				}
			}
		}
		return 0;
	}

	// Converts a set of reflection cordinates from cartesian into miller index
	// form
	int[] toMillerIndices(float[] reflcoord) {
		float x[] = new float[3];
		float y[] = new float[3];
		for (int i = 0; i < 3; i++) {
			x[i] = 0;
			for (int i1 = 0; i1 < 3; i1++)
				x[i] += orthogonalMatrix[i][i1] * reflcoord[i1];
		}
		int[] coord = new int[3];
		// it has to be integer if it is an actual hkl vector
		boolean exactmiller = true;
		for (int i = 0; i < 3; i++)
			if (absValue(x[i] - roundToInt(x[i])) > .1)
				exactmiller = false;
		if (exactmiller)
			for (int i = 0; i < 3; i++)
				coord[i] = roundToInt(x[i]);
		return coord;
	}
}
