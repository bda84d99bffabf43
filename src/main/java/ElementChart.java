/*
 * Draws a line chart across 103 elements for one of nine numeric property columns, which loadData
 * parses once from the whitespace-separated table into data and elementData. setPropertyIndex
 * copies the chosen column into values and finds its min and max, skipping the 9999 missing-value
 * marker. It also derives the vertical scale from the current height, and update then renders the
 * polyline into a fresh offscreen image and copies it to the screen. Releasing the mouse maps the
 * x position back to an element index, stores it in selectedIndex and passes it to jpt.screen.
 * barWidth is written by update and read by mouseReleased, so a click maps correctly only after a
 * paint.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

class ElementChart extends Canvas implements MouseListener {
  
  Graphics g;
  Graphics offscreenGraphics;
  Image offscreenImage;
  Dimension dOrg;
  /**
   * Zero-based element row of the current selection; it is drawn as the magenta line and copied
   * into jpt.screen.selectedIndex on mouse release.
   */
  int selectedIndex = 0;
  
  /**
   * Copy of the selected data column, sized 106 though only the first 103 entries are filled; the
   * rest stay 0.
   */
  float[] values;
  /**
   * Row i holds element i+1, and column j holds the j-th numeric token after the names; a token
   * containing "*" is stored as 9999.0f, the marker that the min/max and drawing checks test for.
   */
  float[][]data = new float[103][9];			// data for all elements
  /**
   * Indices [1] and [2] hold the two name tokens that follow the symbol in each row.
   */
  String[][]elementData = new String[103][3];	// [..][0] = symbol
  /**
   * Pixels per data unit, computed from the component height when setPropertyIndex runs and not
   * recomputed by update, so a resize keeps the old scale until the next property change.
   */
  float scale;									// scale factor for plotting
  /**
   * Both limits exclude 9999 entries.
   */
  float min;										// min and max values
  float max;
  /**
   * Horizontal pixels per element step (plot width / 103), set by every update and read back by
   * mouseReleased.
   */
  float barWidth;
  int propertyIndex = 0;
  /**
   * Unit label per data column, indexed like the second dimension of data.
   */
  String[] units = new String[9];
  

  public ElementChart(){
	// Registers itself so that mouseReleased receives clicks on the chart.
	this.addMouseListener(this);
	g = getGraphics();
	// Data must be parsed before setPropertyIndex reads it; loadData already ends by selecting
	// column 0 itself.
	loadData();
	setPropertyIndex(0);
  }
  
  /**
   * Each row is split on whitespace: the leading number is skipped, the next three tokens go to
   * elementData, and exactly nine more go to data, so a row needs at least thirteen tokens or
   * nextToken throws. A trailing "*" after the ninth value, as on the hydrogen row, is never read.
   */
  void loadData(){
	String[] propertyData = new String[]{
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
"103 Lw   Lawrencium   Lawrencium    260     *       *       *      *       *      *   *      *     "};

	// The count 103 must match the table length and the first dimension of data and elementData.
	for ( int i = 0; i < 103; i++ ){
		StringTokenizer st = new StringTokenizer(propertyData[i]);
		st.nextToken();			// token 0 = index
		elementData[i][0] = st.nextToken();	// token 1 = symbol
		elementData[i][1] = st.nextToken();
		elementData[i][2] = st.nextToken();
		for ( int j = 0; j < 9; j++ ){
			String s = st.nextToken();
			// Any token containing "*", not only a lone "*", counts as missing, so "60.2*" on the
			// Am row also becomes 9999.0f.
			if ( s.indexOf("*") != -1 ) {
				data[i][j] = 9999.0f;
			} else {
				// A token that is neither a number nor contains "*" makes Double.valueOf throw
				// NumberFormatException.
				data[i][j] = Double.valueOf(s).floatValue();
			}
		}
	}
	// init units
	String[] str = {"", "[C]","[C]","[g/cm3]","[eV]","[cal/g*K]","","[Kcal/g atom]","[A]"};
	// str must hold nine entries, one per data column; columns 0 and 6 get an empty label.
	for (int i = 0; i < 9; i++)
		units[i] = str[i];
	// select the first property column
	setPropertyIndex(0);
  }
  
  // select one of the properties for the graph
  void setPropertyIndex( int id){
	// The first present value replaces both seeds; if every entry in a column were missing, max
	// and min would stay -8888 and 8888.
	max = -8888.0f;
	min = 8888.0f;
	// A new array is made on each call, so earlier references to values keep the old column.
	values = new float[106];
	propertyIndex = id;
	for ( int i = 0; i < 103; i++){
		values[i] = data[i][id];
		// The inner test keeps the 9999 marker from becoming the maximum.
		if ( values[i] > max )
			if ( values[i] != 9999.0f ) {
				max = values[i];
			}
		if ( values[i] < min )
			if ( values[i] != 9999.0f ) {
				min = values[i];
			}
	}
	// Maps the value range onto 80% of the plot height, which is the height minus the 10-pixel
	// bottom margin. Example: height 210, min -10, max 90 gives 0.8*200/100 = 1.6 px per unit, so
	// after update shifts by -min the maximum sits 160 px above the bottom.
	scale = (float)(0.8 * (getSize().height-10) / Math.abs(max - min));
	// jpt.screen is also asked to redraw whenever the property changes.
	jpt.screen.repaint();
	this.repaint();
  }
  
  // format number with fixed number of digits after the point
  String formatNumber(float x, int width, int digitsAfterPoint){
	String s = Float.toString(x);
	// p is the index of the first character after the last '.'.
	int p = s.lastIndexOf(".") + 1;
	int d = s.length() - p - digitsAfterPoint;		// diff between digits
	if ( d > 0 ){
	  s = s.substring(0, p + digitsAfterPoint);
	} else if ( d < 0 ){
	  for ( int i = 0; i < Math.abs(d); i++){
		  s = s + "0";
	  }
	}
	  
	// A string already at least width long is returned unpadded.
	int l = s.length();
	if ( l < width ) {
	  for ( int i = 0; i < width - l; i++){
		s = " " + s;
	  }
	}
	return s;
  }

  
  
  
  
  
  public void mouseClicked(MouseEvent e){}
  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}
  public void mouseMoved(MouseEvent e){}
  public void mousePressed(MouseEvent e){}

  /**
   * Inverts update's x mapping, which places row k at left + (k+1)*barWidth. Example: barWidth 4
   * and a click at x=50 give round(40/4 - 1) = 9, the tenth element.
   */
  public void mouseReleased(MouseEvent e){
    int x = Math.round((e.getX()-10) / barWidth - 1);
	// Accepts 0..105, the bounds of values; releasing on the already selected element does
	// nothing.
	if ( x >= 0 && x < 106 )
		if ( x != selectedIndex ) {
			selectedIndex = x;
			repaint();
			// Passes the new selection to jpt.screen so that both views show the same element.
			jpt.screen.selectedIndex = x;
            jpt.screen.repaint();
		}
  }

  /**
   * paint and update share one path, so every repaint redraws the whole chart offscreen.
   */
  public void paint(Graphics g) {
    update(g);
  }
  
  /**
   * Replaces Canvas's default clear-then-paint, so the screen receives only the finished image.
   */
  public void update(Graphics g) {	
	dOrg = getSize();
	int left = 10;
	int right = dOrg.width - 10;
	int top = 0;
	// 10-pixel margins on the left, right and bottom; the bottom strip holds the tick labels, and
	// there is no top margin.
	int bottom = dOrg.height - 10;
	int width = right - left, height = bottom - top;
	// Element number i sits at left + i*barWidth, so element 103 lands on the right border.
	barWidth = width / 103f;
	
	int x0 = 0;
	int y0 = 0;

    {
	  // A new image is created at the current size on every call, so the buffer always matches the
	  // component after a resize.
	  offscreenImage = createImage(dOrg.width, dOrg.height);
      offscreenGraphics = offscreenImage.getGraphics();
    }
	  
	// clear
	offscreenGraphics.setColor(Color.gray);
	offscreenGraphics.fillRect(0,0, dOrg.width, dOrg.height);
	offscreenGraphics.setColor(Color.darkGray);
	offscreenGraphics.fillRect(left, top, width, height);
	offscreenGraphics.setColor(Color.white);
	offscreenGraphics.drawRect(0 + left, top, width, height);

	// draw magenta line for selection
	offscreenGraphics.setColor(Color.magenta);
	// Drawn at (selectedIndex+1)*barWidth to line up with that element's data point.
	if ( selectedIndex <= 103 ) 
		offscreenGraphics.drawLine(left + (int)((selectedIndex+1) * barWidth), bottom, left + (int)((selectedIndex+1) * barWidth), top + 2);

	// draw scale
	offscreenGraphics.setColor(Color.white);
	int tick;
	for ( int i = 1; i <= 103; i++){
		tick = 3;
		// Every fifth element gets a 5-pixel tick and a label, and every tenth an 8-pixel tick;
		// multiples of 10 pass both tests, so their label is drawn twice in the same spot. Labels
		// sit on the component's bottom edge, shifted 4 px left.
		if ( i%5 == 0 ) { tick = 5; offscreenGraphics.drawString(Integer.toString(i), left + (int)((i) * barWidth) - 4, dOrg.height);}
		if ( i%10 == 0 )  { tick = 8; offscreenGraphics.drawString(Integer.toString(i), left + (int)((i) * barWidth) - 4, dOrg.height);}
		offscreenGraphics.drawLine(left + (int)((i) * barWidth), bottom, left + (int)((i) * barWidth), bottom-tick);
	}
	// draw graphs
	for ( int i = 1; i <= 103; i++){
        // The colour is reset on each pass because the previous element may have left dark gray or
        // blue set.
        offscreenGraphics.setColor(new Color(244, 241, 160));
		float val = values[i-1];
		// The values are shifted by -min only when the column has negatives, so the lowest value
		// lands on the bottom line. A missing entry shifted this way is still at least 9999, which
		// is why the test below uses >=.
		if ( min < 0 ) val -= min;
		int x = left + (int)(i * barWidth);
		int y = (int)(bottom - val * scale);
		// The first point starts the polyline from itself, so no segment comes in from the left
		// edge.
		if ( i == 1 ){
			x0 = x;
			y0 = y;
		}
		// A missing value keeps the previous height and is drawn in the plot's background colour,
		// which hides its segment; the next segment then starts from that held height.
		if ( val >= 9999.0f ) {
			y = y0;
			offscreenGraphics.setColor(Color.darkGray);
		}
		offscreenGraphics.drawLine(x0, y0, x, y);
		// Marks the rows whose table symbols are H, Li, Na, K, Rb, Cs and Fr, when the value is
		// present.
		if ( i == 1 || i == 3 || i == 11 || i == 19 || i == 37 || i == 55 || i == 87)
			if ( val < 9999.0f)
			  offscreenGraphics.fillRect(x-2, y-2, 4, 4);
		// Tests the unshifted value, so every element with a negative value gets a blue square,
		// drawn over any yellow one.
		if ( values[i-1] < 0 ){
			offscreenGraphics.setColor(Color.blue);
			offscreenGraphics.fillRect(x-2, y-2, 4, 4);
		}
		x0 = x;
		y0 = y;
	}

    g.drawImage(offscreenImage, 0, 0, this);
    // Only the offscreen Graphics is disposed; the image itself is replaced on the next update.
    offscreenGraphics.dispose();
  }
}
