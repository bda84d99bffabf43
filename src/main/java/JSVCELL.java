/*
 * Builds a window for viewing a crystal unit cell and a set of lattice vectors. The unit cell and
 * up to ten vectors are typed into fields. An apply run always calls allocateArrays, readInput,
 * setDefaultOptions, computeLattice and centerAndScale in that order. Each step reads what the one
 * before it left in the shared static fields: cellParams, vectorCount, the min/max bounds, and the
 * points, labels and cubeVertices arrays of the canvas. Each typed vector becomes two rows: a
 * plane normal built from the reciprocal lattice and a direction built from the direct lattice.
 * Lengths, one chosen angle and the matrices go to a log window, and the scaled geometry is handed
 * to the canvas to draw.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;


public class JSVCELL extends JFrame
{
	/**
	 * Ten fields at two rows each fill at most 20 rows, so 30 rows always leave room.
	 */
	static int maxVectors = 30;

	/**
	 * Static, so a new frame's init replaces the canvas that every instance and the static bounds
	 * refer to.
	 */
	static WireframeCanvas screen;
    static double maxX, minX, maxY, minY, maxZ, minZ;
    static double degToRad = Math.PI / 180;  // 180 degrees = Pi radians

    static double unitFactor = 1.0;

	static int mode = 0;	

	static int toggleCount = 5;

	/**
	 * Index 0 is auto-centering, 1 zoom, 2 perspective, 3 stereo and 4 show data; each is written
	 * only by its checkbox listener or by setDefaultOptions.
	 */
	static boolean[] toggles = new boolean[toggleCount];	

	static String statusText;

	/**
	 * Number of filled rows in screen.points, which is twice the number of selected vector fields.
	 */
	static int vectorCount;

	/**
	 * Holds a, b, c in input units, then alpha, beta, gamma in radians, then the cell volume at
	 * index 6.
	 */
	static double[] cellParams = new double[7];

	static Color canvasColor = Color.black;
	static Color cellColor = Color.white;

	// input components

	JPanel sidePanel;

	JButton applyButton, showOutputButton; 

	JTextField unitCellField, anglePairField;

	/**
	 * A field and the checkbox at the same index form one input row; only checked rows with text
	 * are read.
	 */
	JTextField[] vectorFields = new JTextField[10];

	JCheckBox[] vectorChecks = new JCheckBox[10];

	JCheckBox zoomCheck, stereoCheck, perspectiveCheck, unitLengthCheck, showDataCheck;

	/**
	 * Each row is one cell edge vector in Cartesian coordinates; the reciprocal lattice is its
	 * matrix inverse.
	 */
	double[][] directLattice = new double[3][3];
	double[][] reciprocalLattice = new double[3][3];

	/**
	 * Sized 20 to match the largest row count that ten vector fields can produce.
	 */
	static double[] vectorLengths = new double[20];
	static String[] vectorLabels = new String[20];
	
	/**
	 * Zero-based row indices into screen.points, taken from the one-based numbers in the angle
	 * field.
	 */
	int angleIndexA, angleIndexB;

	static String angleResult;

	static JSV_LOG_WINDOW logWindow = new JSV_LOG_WINDOW( "JUnitCell",  10, 30, false );

	/**
	 * Three lengths and then three angles in degrees, separated by spaces.
	 */
	String unitCellText = "5 5 5 90 90 90 ";

	/**
	 * True only for the no-argument constructor, which main uses; the other constructors hide and
	 * dispose the window on close instead.
	 */
	boolean exitOnClose;
	
	private int windowWidth = 650;
	private int windowHeight = 500;
	
	public JSVCELL()
	{
		exitOnClose = true;
		
		init();
	}

	
	public JSVCELL( String cell )
	{
		exitOnClose = false;
		unitCellText = cell;	
		
		init();
	}

	
	public JSVCELL( String cell, int width, int height )
	{
		exitOnClose = false;
		unitCellText = cell;	
		windowWidth = width;
		windowHeight = height;
		
		init();
	}

	
	void printMatrix( double[][] M, String label )
	{
		logWindow.println( "\n" + label );

		for( int i=0; i<3; i++ )
		{
			for( int j=0; j<3; j++ )
			{
				logWindow.print( M[i][j] + "  " );
			}

			logWindow.println();
		}		
	}
	

	/**
	 * Truncates toward zero, so 1.9 gives "1" and -1.5 gives "-1".
	 */
	String formatInt( double x )
	{
		return Integer.toString( (int) x );
	}
			

	/**
	 * Also sets cellParams, the angle indices and vectorCount, which computeLattice depends on.
	 */
	void readInput()   // fills the points[][] arrays
	{
		int vectorTally = -1;

		if( anglePairField.getText().trim().length() != 0 )
		{
			StringTokenizer st = new StringTokenizer( anglePairField.getText() );
			
			// Parsed as a double and then cast, so "2.7" selects row index 1; a single number
			// measures a row against itself.
			angleIndexA = (int) Double.valueOf( st.nextToken() ).doubleValue() - 1;
			angleIndexB = angleIndexA;
			
			if( st.hasMoreTokens() )
			{
				angleIndexB = (int) Double.valueOf( st.nextToken() ).doubleValue() - 1;
			}
		}


// unit cell input

		StringTokenizer st = new StringTokenizer( unitCellField.getText() );


		for( int i=0; i<3 ; i++ )
		{
			cellParams[ i ] = Double.parseDouble( st.nextToken() );
		}

		for( int i=3; i<6; i++ )
		{
			// Angles are converted here so that every later use of cosine and sine gets radians.
			cellParams[ i ] = Double.parseDouble( st.nextToken() ) * degToRad;
		}


// calculate cell volume

		double tmpCos = cosine( cellParams[3] ) * cosine( cellParams[4] ) * cosine( cellParams[5] );

		// Uses V = abc·sqrt(1 + 2cosαcosβcosγ − cos²α − cos²β − cos²γ); for the default "5 5 5 90
		// 90 90" the cosines are about 0, giving 125.
		cellParams[6] = cellParams[0] * cellParams[1] * cellParams[2] * squareRoot( 1 + 2 * tmpCos - square( cosine( cellParams[3] ) ) - square( cosine( cellParams[4] ) ) - square( cosine( cellParams[5] ) ) );

		logWindow.print( "UNIT CELL=" );
		logWindow.println( unitCellField.getText() );
		logWindow.print( "CELL VOLUME=" );
		logWindow.println( cellParams[6] );

// vector input
	
		for( int i=0; i<10; i++ )   // deselect empty lines
		{
			if( vectorFields[i].getText().trim().length() == 0 ) 
			{
				vectorChecks[i].setSelected( false );
			}
		}
	
		int tally = 0;

		for( int i=0; i<10; i++ )
		{
			if( vectorChecks[i].isSelected() )
			{
				tally++;
			}
		}

		// Forces one row so that at least one pair always exists and the later loops never run on
		// an empty set.
		if( tally == 0 )
		{
			vectorChecks[9].setSelected( true );
			vectorFields[9].setText( "0 0 0" );
		}

		// vectorTally starts at -1, so the first checked field fills rows 0 and 1, the next rows 2
		// and 3, and so on.
		for( int i=0; i<10; i++ )
		{
			if( vectorChecks[i].isSelected() )
			{
				vectorTally++;
				
				st = new StringTokenizer( vectorFields[i].getText() );

				screen.points[vectorTally][0] = Double.parseDouble( st.nextToken() );
				screen.points[vectorTally][1] = Double.parseDouble( st.nextToken() );
				screen.points[vectorTally][2] = Double.parseDouble( st.nextToken() );
				screen.points[vectorTally][3] = vectorTally;
				
				// For input "1 -1 0" this gives "1-10"; the pair then becomes "(1-10)" at the even
				// row and "[1-10]" at the odd row.
				screen.labels[vectorTally] = formatInt( screen.points[vectorTally][0] ) + formatInt( screen.points[vectorTally][1] ) + formatInt( screen.points[vectorTally][2] );
				
				vectorTally++;

				screen.points[vectorTally][0] = screen.points[ vectorTally - 1 ][0];
				screen.points[vectorTally][1] = screen.points[ vectorTally - 1 ][1];
				screen.points[vectorTally][2] = screen.points[ vectorTally - 1 ][2];
				screen.points[vectorTally][3] = vectorTally;

				screen.labels[vectorTally] = "[" + screen.labels[vectorTally - 1] + "]";
				screen.labels[vectorTally-1] = "(" + screen.labels[vectorTally-1] + ")";
			}
		}


		logWindow.print( "VECTORS=" );
		logWindow.println( vectorTally+1 );

		vectorCount = vectorTally+1;
	}


	/**
	 * Like unitVector but keeps element 3, so a row's index survives normalization; a zero vector
	 * stays zero instead of becoming NaN.
	 */
	double[] normalizeVector( double[] V )
	{
		double length = squareRoot( square( V[0] ) + square( V[1]) + square( V[2] ) );
		double[] Vout = new double[4];

		if( length == 0 )
		{
			Vout[0] = 0;
			Vout[1] = 0;
			Vout[2] = 0;
		}
		else
		{
			Vout[0] = V[0] / length;
			Vout[1] = V[1] / length;
			Vout[2] = V[2] / length;
		}

		Vout[3] = V[3];  // to keep track of all necessary info while sorting

		return Vout;
	}
	
	
	/**
	 * Uses the bounds that computeLattice found from the cube vertices only, so the typed vectors
	 * never affect the scale.
	 */
	void centerAndScale()
	{
		// The middle of each extent; the shapes are shifted by this amount and the bounds then
		// become plus and minus half the extent.
		double shiftX = ( maxX + minX ) / 2.0;
		double shiftY = ( maxY + minY ) / 2.0;
		double shiftZ = ( maxZ + minZ ) / 2.0;

		int i;		

		for( i=0; i<8; i++ )
		{
			screen.cubeCoords[i][0] -= shiftX;
			screen.cubeCoords[i][1] -= shiftY;
			screen.cubeCoords[i][2] -= shiftZ;
		}
		
		for( i=0; i<vectorCount; i++ )
		{
			screen.points[i][0] -= shiftX;
			screen.points[i][1] -= shiftY;
			screen.points[i][2] -= shiftZ;
		}
		
		
		minX -= shiftX;		
		maxX -= shiftX;
		minY -= shiftY;
		maxY -= shiftY;
		minZ -= shiftZ;
		maxZ -= shiftZ;
		
		// Reduces to 180 / max(maxY, maxZ); if each extent is 5, the half-extent is 2.5, the scale
		// is 72, the bounds become ±180 and viewDistance becomes 1800.
		double scale = 600 / Math.max( maxY, maxZ ) * 0.3;
		

		minX *= scale;
		maxX *= scale;
		minY *= scale;
		maxY *= scale;
		minZ *= scale;
		maxZ *= scale;
		
		int maxXYZ = Math.max( Math.max( (int) maxX, (int) maxY ), (int) maxZ );
		
		screen.viewDistance = 10 * maxXYZ;

		
		for( i=0; i<8; i++ )
		{
			screen.cubeCoords[i][0] *= scale;
			screen.cubeCoords[i][1] *= scale;
			screen.cubeCoords[i][2] *= scale;
		}
		
		for( i=0; i<vectorCount; i++ )
		{
			screen.points[i][0] *= scale;
			screen.points[i][1] *= scale;
			screen.points[i][2] *= scale;
		}
		
		// Sorting runs after scaling, so it works on final canvas coordinates.
		screen.points = WireframeCanvas.sortRows( screen.points, screen.labels, 0, vectorCount-1, 0 );
		screen.cubeCoords = WireframeCanvas.sortRows( screen.cubeCoords, screen.labels, 0,7, 1 );
		
		
		screen.maxX = maxX;

		screen.repaint();
	}
	
	
	/**
	 * Fresh zeroed arrays on each run keep rows from an earlier run with more vectors from
	 * carrying over.
	 */
	void allocateArrays()
	{
		screen.points = new double[ maxVectors ][ 4 ];   // [4] : have to persist sorting, [3] for backtracking index
		screen.labels = new String[ maxVectors ];
		vectorCount = 0;
	}
	
			
	/**
	 * Runs on every apply, so zoom, perspective and show data return to their defaults; stereo and
	 * unit length keep their state.
	 */
	void setDefaultOptions()
	{
		toggles[4] = toggles[2] = toggles[0] = true;
		toggles[1] = false;

		zoomCheck.setSelected( false );

		perspectiveCheck.setSelected( true );
		showDataCheck.setSelected( true );
	}


//--------------------   Useful Shorthand Functions   --------------------------

	static double square( double x ) { return x * x; }

	static double squareRoot( double x ) { return Math.sqrt( x ); }

	static double cosine( double x ) { return Math.cos( x ); }

	static double sine( double x ) { return Math.sin( x ); }

	/**
	 * Dividing by log(e), which is 1, changes nothing; the int cast truncates, so naturalLog(10)
	 * returns 2.0.
	 */
	static double naturalLog( int log ) { return (int)( Math.log( log ) / Math.log( Math.E ) ); }

	static int roundToInt( double x ) { return (int) Math.round( x ); }

	static double abs( double x ) { return Math.abs( x ); }

	static double arccos( double x ) { return Math.acos( x ); }
	
	static double arctan( double x ) { return Math.atan( x ); }  // -Pi/2  <->  Pi/2

	/**
	 * Zero counts as positive and returns 1.
	 */
	static int sign( double x ) { if( x < 0 ) return -1; else return 1; }

//------------------------------



double vectorLength( double[] V )  // convenience
{
	return squareRoot( V[0] * V[0] + V[1] * V[1] + V[2] * V[2] );
}


	/**
	 * Reads cellParams and the paired rows from readInput, and leaves Cartesian rows, lengths, the
	 * angle text, cube vertices and their bounds for centerAndScale.
	 */
	void computeLattice()  // from unitCellVectors to Cartesian
	{

//--------------------  LOCAL VARIABLES--------------------------------------------

		double[][] G = new double[3][3];
		double[] aux = new double[3];
		double[][] points = new double[8][3];   // unitcube

//----------------------------------------------------------------------------

		double a = cellParams[0];
		double b = cellParams[1];
		double c = cellParams[2];

		double alpha = cellParams[3];  // opposite a
		double beta = cellParams[4];   // opposite b
		double gamma = cellParams[5];  // opposite c

		// Sentinels, so the bounds are correct only when cube coordinates stay within ±999.
		maxZ = maxY = maxX = -999;  // reset maxima
		minZ = minY = minX = 999;


		screen.shiftY = screen.shiftX = 0;


		// Puts c on z and b in the y-z plane at angle alpha to c; a gets a z part of a·cos(beta),
		// so a·c matches cos(beta).
		directLattice[0][0] = squareRoot( square( a ) * ( square( sine( beta ) ) - square( cosine( gamma ) - cosine( alpha ) * cosine( beta ) ) / square( sine( alpha ) ) ) );
		directLattice[0][1] = ( a * cosine( gamma ) - a * cosine( alpha ) * cosine( beta ) ) / sine( alpha );
		directLattice[0][2] = a * cosine( beta );


		directLattice[1][0] = 0;
		directLattice[1][1] = b * sine( alpha );
		directLattice[1][2] = b * cosine( alpha );


		directLattice[2][0] = 0;
		directLattice[2][1] = 0;
		directLattice[2][2] = c;

				
// create reciprocal lattices

		for( int i=0; i<3; i++ )
		{
			for( int j=0; j<3; j++ )
			{
				reciprocalLattice[i][j] = directLattice[i][j];
			}
		}

		// aux is a dummy because solve is 0; after inversion the columns of reciprocalLattice are
		// the reciprocal basis vectors, because directLattice times its inverse is the identity.
		invertMatrix( reciprocalLattice, 3, 3, aux,0 );  // solve = 0: no right-hand side vector
		
		// Starts at zero because the loop below adds into it; the printed product should be the
		// identity, up to rounding.
		double[][] product = new double[3][3];

	// lattice identity test (DL * RL)
		for( int i=0; i<=2; i++ )	 //  row
		{
			for( int j=0; j<=2; j++ )
			{
				for( int k=0; k<=2; k++ )
				{
					product[i][j] += directLattice[i][k] * reciprocalLattice[k][j];
				}
			}
		}
		
		printMatrix( directLattice, "DL    (direct lattice)" );
		printMatrix( reciprocalLattice, "RL    (reciprocal lattice)" );
		printMatrix( product, "DL*RL (identity test)" );

		for( int i=0; i<8; i++ )
		{
			for( int j=0; j<3; j++ )		
			{
				points[i][j] = screen.cube[i][j] + 0.5;
			}
		}


		// even indices go through the reciprocal lattice, odd ones through the transposed direct lattice

		for( int i=0; i<vectorCount; i++ )
		{
			double[] rvtmp = new double[3];
			
			// reciprocalLattice times (h,k,l) gives h·a* + k·b* + l·c*, the plane normal; the
			// transposed direct lattice times (u,v,w) gives u·a + v·b + w·c, the real-space
			// direction.
			if( i%2 == 0 )
			{
				for( int j=0; j<3; j++ )
				{
					for( int k=0; k<3; k++ )
					{
						rvtmp[j] += reciprocalLattice[j][k] * screen.points[i][k];
					}
				}
			}
			else
			{
				for( int j=0; j<3; j++ )
				{
					for( int k=0; k<3; k++ )
					{
						rvtmp[j] = rvtmp[j] + directLattice[k][j] * screen.points[i][k];
					}
				}
			}					

			for( int k=0; k<3; k++ )
			{
				screen.points[i][k] = rvtmp[k];  // Cartesian transformed vertices
			}

			// Length is taken before any normalization, so with unit length checked the stored
			// value is then set to 1.
			vectorLengths[i] = squareRoot( rvtmp[0] * rvtmp[0] + rvtmp[1] * rvtmp[1] + rvtmp[2] * rvtmp[2] );

			// The checkbox has no listener, so a change takes effect only on the next apply.
			if( unitLengthCheck.isSelected() )
			{
				screen.points[i] = normalizeVector( screen.points[i] );	

				vectorLengths[i] = 1;
			}
			
			vectorLabels[i] = screen.padLeft( i+1, 2 ) + ". " + screen.labels[i] + " = " + screen.formatDecimal( vectorLengths[i], 7, 3 ) + " A";
		}
		
		
		// With the defaults "2 8" selects rows 1 and 7, [100] and [111]; for a cubic cell that is
		// about 54.736 degrees.
		double tmpDouble = angleBetween( screen.points[angleIndexA], screen.points[angleIndexB] );
		
		angleResult = screen.labels[angleIndexA] + screen.labels[angleIndexB] + " = " + screen.formatDecimal( tmpDouble, 6, 3 ) + " deg";

		logWindow.print( "\nANGLE " );
		logWindow.println( angleResult );


		logWindow.println( "\nCARTESIFIED VECTORS:" );

		for( int j=0; j<vectorCount; j++ )
		{
			logWindow.print( screen.labels[j] + ": " );
			logWindow.print( screen.points[j][0] );
			logWindow.print( screen.points[j][1] );
			logWindow.println( screen.points[j][2] );
		}


		logWindow.println( "\nLENGTHS:" );


		for( int j=0; j<vectorCount; j++ )  
		{
			logWindow.println( vectorLabels[j] );			
		}


		// Uses the same transposed direct lattice as the odd rows, and is the only loop that
		// updates the min/max bounds.
		for( int i=0; i<8; i++ ) // unit cube vertices
		{
			double[] rvtmp = new double[3];

			for( int j=0; j<3; j++ )
			{
				for( int k=0; k<3; k++ )
				{
					rvtmp[j] += directLattice[k][j] * points[i][k];
				}
			}

			for( int k=0; k<3; k++ )
			{
				screen.cubeCoords[i][k] = rvtmp[k];
			}

			screen.cubeCoords[i][3] = i;  // to keep track of all necessary info while sorting
			
			if( screen.cubeCoords[i][0] < minX ) minX = screen.cubeCoords[i][0];
			if( screen.cubeCoords[i][0] > maxX ) maxX = screen.cubeCoords[i][0];
			if( screen.cubeCoords[i][1] < minY ) minY = screen.cubeCoords[i][1];
			if( screen.cubeCoords[i][1] > maxY ) maxY = screen.cubeCoords[i][1];
			if( screen.cubeCoords[i][2] < minZ ) minZ = screen.cubeCoords[i][2];
			if( screen.cubeCoords[i][2] > maxZ ) maxZ = screen.cubeCoords[i][2];
		}
	}


/**
 * Returns a new three-element array; a zero-length input gives the zero vector, not a division by
 * zero.
 */
double[] unitVector( double[] V )
{
	double length = squareRoot( square( V[0] ) + square( V[1]) + square( V[2] ) );
	double[] Vout = new double[3];

	if( length == 0 )
	{
		Vout[0] = 0;
		Vout[1] = 0;
		Vout[2] = 0;
	}
	else
	{
		Vout[0] = V[0] / length;
		Vout[1] = V[1] / length;
		Vout[2] = V[2] / length;
	}

	return Vout;
}


	double angleBetween( double[] A, double[] B )
	{
		// bereken de hoek tussen twee vectoren:
		//
		// cos(A,B) = (A|B) / sqrt( (A|A) * (B|B) )
		//
		// hoek = arccos( ... ) * 180 / pi
		
		double cosAB;
		 
		double[] Au, Bu;
	
	// normalize
		Au = unitVector( A );
		Bu = unitVector( B );
	
		// If either vector is zero its unit vector is zero, so cosAB is 0 and the result is 90
		// degrees. Rounding can take parallel vectors past 1, where arccos gives NaN.
		cosAB = Math.max( -1, Math.min( 1, Au[0] * Bu[0] + Au[1] * Bu[1] + Au[2] * Bu[2] ) );
		
		return arccos( cosAB ) / degToRad;
	}
	
	
/**
 * Full-pivot Gauss-Jordan in place: each pass picks the largest remaining element, moves it onto
 * the diagonal by a row swap, and eliminates its column. Arrays are sized by N but the loops run
 * to M, so M must not exceed N.
 */
public int invertMatrix( double[][] X, int N, int M, double[] Y, int solve )  // Gauss-Jordan inversion of X in place
{
	// Ifn = determinant of input matrix X
	// H(N) = pivot usage count per column
	// P(N,2) = indices of element with maximum absolute value returned by search 
	
	int I1 = 0, I2 = 0, Itmp = 0;
	
	int[] H = new int[N];
	int[][] P = new int[N][2];
	
	double Ifn = 0, Q, Max, tmp;

	Ifn = 1;

	// H marks the columns already used as pivots; a used column is never chosen again.
	for( int i=0; i<M; i++ )
	{
		H[i] = 0;
	}

	for( int i=0; i<M; i++ )
	{
		Max = 0;

		for( int j=0; j<M; j++ )
		{
			if( H[j] == 1 ) continue;

			for( int k=0; k<M; k++ )
			{
				// A column used twice stops the inversion, leaving X only partly reduced.
				if( H[k] - 1 > 0 )
				{
					logWindow.println( "escaped INVERSE_MATRIX" );
					return 0;
				}
				else if( H[k] - 1 < 0 && abs( Max ) <= abs( X[j][k] ) ) 
				{
					I1 = j;
					I2 = k;
					Max = X[j][k];
				}
			}
		}

		// The pivot is stored at diagonal position I2, so row I1 is swapped into row I2 below.
		H[I2]++;

		if( I1 != I2 ) 
		{
			// change Ifn
			Ifn = -Ifn;

			// swap rows
			for( int j=0; j<M; j++ )
			{
				tmp = X[I1][j];
				X[I1][j] = X[I2][j];
				X[I2][j] = tmp;
			}
			
			if( solve != 0 )  // if we have a Y vector
			{
				tmp = Y[I1];
				Y[I1] = Y[I2];
				Y[I2] = tmp;
			}
		}

		// hold row, column info
		P[i][0] = I1;
		P[i][1] = I2;

		// multiply Ifn by diagonal elt
		tmp = X[I2][I2];
		Ifn = Ifn * tmp;

		// divide the pivot row by the diagonal elt
		X[I2][I2] = 1;
		for( int j=0; j<M; j++ )
		{
			X[I2][j] = X[I2][j] / tmp;
		}

		if( solve != 0 )  // if we have a Y vector
		{
			Y[I2] = Y[I2] / tmp;
		}

		// perform row reduction
		for( int j=0; j<M; j++ )
		{
			if( j == I2 ) continue;
			Q = X[j][I2];
			// Zeroing before the subtraction leaves −Q/pivot in column I2, the matching inverse
			// entry.
			X[j][I2] = 0;

			for( int k=0; k<M; k++ )
			{
				X[j][k] = X[j][k] - X[I2][k]*Q;
			}

			if( solve != 0 )  // if we have a Y vector
			{
				Y[j] = Y[j] - Y[I2] * Q;
			}
		}
	}

	// pivot with column info
	for( int i=0; i<M; i++ )
	{
		int row = M - i -1;
		// check if row i neq row k, if so switch them	
		if( P[row][0] != P[row][1] )
		{
			I1 = P[row][0];
			I2 = P[row][1];

			// swap columns
			for( int j=0; j<M; j++ )
			{
				tmp = X[j][I1];
				X[j][I1] = X[j][I2];
				X[j][I2] = tmp;
			}
		}
	}

	// Both exits return 0, so the early exit shows only in the log.
	return 0;
}

	
	/**
	 * Builds the layout and then runs the same pipeline as the apply button once, so the window
	 * opens with the default cell drawn.
	 */
	public void init()
	{
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent evt ) 
			{
				if( exitOnClose == true )
				{
					System.exit( 0 );
				}
				else
				{
					JSVCELL.this.setVisible( false );
					dispose();
				}
			}
		});


		// Must come before the pipeline calls below, since every step reads or writes this canvas.
		screen = new WireframeCanvas( );

		// create side panel

		zoomCheck = new JCheckBox( "zoom & shift" );
		stereoCheck = new JCheckBox( "stereo pair" );
		perspectiveCheck = new JCheckBox( "perspective" );
		unitLengthCheck = new JCheckBox( "unit length" );
		showDataCheck = new JCheckBox( "show data" );

		applyButton = new JButton( "apply changes" );
		showOutputButton = new JButton( "show output" );

		showOutputButton.addActionListener( new ActionListener() 
		{
			public void actionPerformed( ActionEvent e )
			{
				logWindow.setVisible( true );
			} 
		});

		// Clearing the log first keeps the output window limited to this run.
		applyButton.addActionListener( new ActionListener() 
		{
			public void actionPerformed( ActionEvent e )
			{
				logWindow.clear();

				allocateArrays();

				readInput();

				setDefaultOptions();

				computeLattice();

				centerAndScale();
        	    
				screen.repaint();
			} 
		});

		stereoCheck.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				toggles[3] = stereoCheck.isSelected();

				screen.repaint();
			}
		});

		zoomCheck.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				toggles[1] = zoomCheck.isSelected();

				// Zoom and auto-centering are always opposite while this listener runs.
				toggles[0] = ! toggles[1];  // auto-centering

				screen.repaint();
			}
		});

		perspectiveCheck.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				toggles[2] = perspectiveCheck.isSelected();

				screen.repaint();
			}
		});


		showDataCheck.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				toggles[4] = showDataCheck.isSelected();

				screen.repaint();
			}
		});


		sidePanel = new JPanel();

		sidePanel.setLayout( new BorderLayout() );


		// One-based row numbers; with the default vectors, 2 and 8 are [100] and [111].
		anglePairField = new JTextField( "2 8" );
		unitCellField =  new JTextField( unitCellText );

		JPanel generalPanel = new JPanel();
		generalPanel.setLayout( new GridLayout(10,2) );

		for( int i=0; i<10; i++ )
		{
			vectorChecks[i] = new JCheckBox( Integer.toString( i+1 ) );
			vectorFields[i] = new JTextField();

			generalPanel.add( vectorFields[i] );
			generalPanel.add( vectorChecks[i] );
		}

		// Fields 7 to 10 start checked and filled, giving eight rows on the first run.
		for( int i=6; i<10; i++ )
		{
			vectorChecks[i].setSelected( true );
		}

		vectorFields[6].setText( "1 0 0" );
		vectorFields[7].setText( "0 1 0" );
		vectorFields[8].setText( "0 0 1" );
		vectorFields[9].setText( "1 1 1" );


		JLabel vectorHeader = new JLabel( "vectors", JLabel.CENTER );		
		JLabel unitCellHeader = new JLabel( "unit cell", JLabel.CENTER );		
		JLabel angleHeader = new JLabel( "measure angle", JLabel.CENTER );

		JPanel buttonRow1 = new JPanel();
		buttonRow1.setLayout( new GridLayout( 1, 4 ) );  // 1 row

		buttonRow1.add( unitCellHeader );
		buttonRow1.add( unitCellField );
		buttonRow1.add( showOutputButton );
		buttonRow1.add( applyButton );


		JPanel buttonRow2 = new JPanel();
		buttonRow2.setLayout( new GridLayout( 7, 1 ) );  // 1 column

		buttonRow2.add( angleHeader );
		buttonRow2.add( anglePairField );
		buttonRow2.add( zoomCheck );
		buttonRow2.add( stereoCheck );
		buttonRow2.add( perspectiveCheck );
		buttonRow2.add( unitLengthCheck );
		buttonRow2.add( showDataCheck );


		sidePanel.add( "North", vectorHeader );
		sidePanel.add( "Center", generalPanel );
		sidePanel.add( "South", buttonRow2 );  

		getContentPane().add( "South", buttonRow1 );
		getContentPane().add( "Center", screen );
		getContentPane().add( "East", sidePanel );


        setTitle( "JUnitCell" );
        setSize( windowWidth, windowHeight );

        // The frame is shown before the initial drawing steps below run.
        setVisible( true );

		// initial drawing

		allocateArrays();
			
		readInput();
	
		setDefaultOptions();

		computeLattice();

		centerAndScale();

    }  // init
    
	
	/**
	 * The constructor does all the work; closing this window ends the program.
	 */
	public static void main( String args[] )
	{
		JSVCELL appletObject = new JSVCELL();
	}


	/**
	 * Forwards to the shared log window, which is static and so shared by every instance.
	 */
	void print( String msg )
	{
		logWindow.println( msg );
	}
	
	
}
