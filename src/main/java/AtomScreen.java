/*
 * Draws a clickable periodic table of 106 elements on a Swing panel. The constructor reads each
 * element's category, grid row and grid column from lib/pt.cfg under JSV.basePath, and also the
 * radii set it stores in PT.radiiSet. Every later paint and hit test uses those grid positions.
 * paint and update draw the whole table into an off-screen image and then copy that image to the
 * screen. The mode field chooses between category colours with numbers and radii (1), per-element
 * images picked from a bottom colour bar (2), and plain grey cells for any other value.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JPanel;

class AtomScreen extends JPanel implements MouseListener {
  Graphics screenGraphics;
  Graphics bufferGraphics;
  /**
   * Number of swatches in the mode-2 colour bar. update and mousePressed divide the panel width by
   * it, so it must be above zero before mode 2 is painted or clicked.
   */
  int colorCount;
  Dimension panelSize;
  Image offscreenImage;
  Image bufferImage;
  int reserved1;
  int reserved2;
  int reserved3;
  int reserved4;
  int reserved5;
  int reserved6;
  int boxWidth = 100;
  int boxHeight = 100;
  /**
   * Fill colours indexed by an element's category byte. Only categories 3, 9, 12 and 14 get a
   * colour here, and a category outside 0 to 99 would index past the array.
   */
  Color[] categoryColors;
  Color redColor = new Color(250, 0, 0);
  Color greenColor = new Color(0, 180, 0);
  float ratio;
  int lastIndex;
  int counter = 0;
  String[] symbols;
  String symbolList;
  /**
   * Grid cell of each element: [k][0] is the row and [k][1] the column. They become pixels as
   * column*32 and row*35, so row 2, column 3 has its top-left corner at (96, 70).
   */
  int[][] positions;
  byte[] categories;
  /**
   * Index into PT.atomImages for each element, shown in mode 2. Every entry starts at 0 and
   * changes only through a click on the colour bar.
   */
  byte[] gifIndex;
  int mode = 1;
  // 1111 means no element is selected yet
  int selectedIndex = 1111;
  int previousSelected;
  boolean save = false;

  public AtomScreen() {
    this.categoryColors = new Color[100];
    this.symbols = new String[107];
    this.positions = new int[107][2];
    this.categories = new byte[107];
    this.gifIndex = new byte[107];
    // The 106 symbols in atomic-number order, so symbols[k] belongs to element k+1. The loops in
    // this class use indices 0 to 105 only.
    this.symbolList = "H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Uq Up Uh";
    StringTokenizer tokenizer = new StringTokenizer(this.symbolList);
    for (int i = 0; i < 106; ++i)
      this.symbols[i] = tokenizer.nextToken();
    InputStream stream = null;
    try {
      // Each line: category, row, column; a final line holds the radii set
      stream = new BufferedInputStream(new FileInputStream(JSV.basePath + "lib/pt.cfg"));
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      for (int i = 0; i < 106; ++i) {
        String line = reader.readLine();
        StringTokenizer fields = new StringTokenizer(line);
        String first = fields.nextToken();
        // Fields are parsed as doubles and rounded, so a field written as 3.0 still gives 3.
        this.categories[i] = (byte)Math.round(Double.valueOf(first).doubleValue());
        String second = fields.nextToken();
        this.positions[i][0] = (int)Math.round(Double.valueOf(second).doubleValue());
        String third = fields.nextToken();
        this.positions[i][1] = (int)Math.round(Double.valueOf(third).doubleValue());
      }
      // The line after the 106 element lines holds the radii set, which drawLegend uses as a
      // 1-based index into its five names.
      String line = reader.readLine();
      StringTokenizer fields = new StringTokenizer(line);
      String first = fields.nextToken();
      PT.radiiSet = (int)Math.round(Double.valueOf(first).doubleValue());
      stream.close();
    } catch (FileNotFoundException e) {
      System.out.println("file not found\n");
    } catch (IOException e) {
      System.out.println("I/O error!\n");
    } finally {
      try { if (stream != null) stream.close(); } catch (IOException e) {}
    }
    this.categoryColors[9] = new Color(100, 100, 255);
    this.categoryColors[14] = new Color(255, 255, 125);
    this.categoryColors[12] = new Color(255, 100, 100);
    this.categoryColors[3] = new Color(15, 170, 170);
    this.screenGraphics = getGraphics();
    super.addMouseListener(this);
  }

  /**
   * Draws a key box near (32, 288) showing where each value sits in a cell, then the title. Each
   * text is drawn twice, black offset by 2 pixels under light grey, to give a shadow.
   */
  void drawLegend(Graphics graphics) {
    int x0 = 32;
    int y0 = 288;
    String[] names = { "covalent", "metallic", "ionic", "v.d.Waals", "custom" };
    // The font is set on bufferGraphics, not on the argument. update passes bufferGraphics in, so
    // the legend labels still use 12-point Helvetica.
    this.bufferGraphics.setFont(new Font("Helvetica", Font.PLAIN,12));
    graphics.setColor(Color.black);
    graphics.fillRect(x0 + 2, y0 - 6, 90, 65);
    graphics.setColor(new Color(100, 100, 100));
    graphics.fillRect(x0, y0 - 8, 90, 65);
    graphics.setColor(Color.lightGray);
    graphics.drawRect(x0, y0 - 8, 90, 65);
    graphics.setColor(Color.black);
    graphics.drawString("atomic", x0 + 8, y0 + 5);
    graphics.drawString("number", x0 + 8, y0 + 13);
    graphics.drawString("SYMBOL", x0 + 25, y0 + 30);
    // PT.radiiSet must be 1 to 5. For example, 3 selects "ionic", and any other value throws
    // ArrayIndexOutOfBoundsException.
    graphics.drawString(names[PT.radiiSet - 1], x0 + 8, y0 + 42);
    graphics.drawString("radius", x0 + 8, y0 + 52);
    graphics.setColor(Color.lightGray);
    graphics.drawString("atomic", x0 + 6, y0 + 3);
    graphics.drawString("number", x0 + 6, y0 + 11);
    graphics.drawString("SYMBOL", x0 + 23, y0 + 28);
    graphics.drawString(names[PT.radiiSet - 1], x0 + 6, y0 + 40);
    graphics.drawString("radius", x0 + 6, y0 + 50);
    graphics.setColor(Color.black);
    graphics.setFont(new Font("TimesRoman", Font.BOLD,24));
    graphics.drawString("PERIODIC TABLE", 125, 77);
    graphics.drawString(" of elements  ", 125, 97);
    graphics.setColor(Color.lightGray);
    graphics.drawString("PERIODIC TABLE", 122, 74);
    graphics.drawString(" of elements  ", 122, 94);
  }

  /**
   * Cuts the decimals without rounding, or pads them with zeros, then left-pads with spaces to
   * minWidth. For example, 3.14159f with width 8 and 2 decimals gives dot 2 and excess 3, so the
   * result is "    3.14". 2.5f with 3 decimals gets two zeros and becomes "2.500".
   */
  String formatNumber(float value, int minWidth, int decimals) {
    String text = Float.toString(value);
    // dot is the index just past the decimal point, so with decimals 0 the kept text still ends in
    // the point.
    int dot = text.lastIndexOf(".") + 1;
    int excess = text.length() - dot - decimals;
    if (excess > 0) {
      text = text.substring(0, dot + decimals);
    } else if (excess < 0) {
      for (int k = 0; k < Math.abs(excess); ++k)
        text = text + "0";
    }
    int length = text.length();
    if (length < minWidth) {
      for (int k = 0; k < minWidth - length; ++k) {
        text = " " + text;
      }
      return text;
    }
    return text;
  }

  /**
   * Fills the cell with the given colour only in mode 1, always outlines it in black, and frames
   * the selected element in green one pixel out on each side.
   */
  void drawCell(Graphics graphics, int column, int row, Color color, int index) {
    if (this.mode == 1) {
      graphics.setColor(color);
      graphics.fillRect(column * 32, row * 35, 30, 30);
    }
    graphics.setColor(Color.black);
    graphics.drawRect(column * 32, row * 35, 30, 30);
    if (index == this.selectedIndex) {
      graphics.setColor(Color.green);
      graphics.drawRect(column * 32 - 1, row * 35 - 1, 32, 32);
    }
  }

  @Override
  public void mouseClicked(MouseEvent event) {
  }

  @Override
  public void mouseEntered(MouseEvent event) {
  }

  @Override
  public void mouseExited(MouseEvent event) {
  }

  @Override
  public void mousePressed(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();
    int found = -1;
    // Integer division maps the pixel to a cell: x = 100 gives column 3 and y = 80 gives row 2. A
    // click in the 2-pixel gap belongs to the cell on its left or above.
    int column = (int)Math.floor(x / 32);
    int row = (int)Math.floor(y / 35);
    // Checks every element and keeps the last match, so found stays -1 for a click on an empty
    // grid cell.
    for (int k = 0; k < 106; ++k) {
      if (column == this.positions[k][1] && row == this.positions[k][0])
        found = k;
    }
    // Pressing the element that is already selected changes nothing and skips the repaint.
    if (found >= 0 && found < 106 && found != this.selectedIndex) {
      this.previousSelected = this.selectedIndex;
      this.selectedIndex = found;
      repaint();
    }
    // In mode 2 a click on the bottom color bar assigns a color to the selected element
    if (this.mode == 2 && y >= this.panelSize.height - 18) {
      // Maps x to a swatch. With width 640 and 16 colours each swatch is 40 pixels wide, so x =
      // 130 gives swatch 3.
      byte value = (byte)(x / (this.panelSize.width / this.colorCount));
      // The check selectedIndex < 106 rules out the starting value 1111, so nothing is stored
      // before an element has been chosen.
      if (value >= 0 && value < this.colorCount && this.selectedIndex < 106) {
        this.gifIndex[this.selectedIndex] = value;
        repaint();
      }
    }
  }

  @Override
  public void mouseReleased(MouseEvent event) {
  }

  @Override
  public void paint(Graphics graphics) {
    // Goes through update so that system repaints also use the off-screen buffer.
    update(graphics);
  }

  /**
   * Only stores the mode; the panel shows it after the next repaint.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Rebuilds the off-screen image at the current panel size on every call. It draws cells, text,
   * the legend and the mode-2 bar into that image, then copies it to the screen with one
   * drawImage.
   */
  @Override
  public void update(Graphics graphics) {
    int margin = 40;
    this.panelSize = getSize();
    this.bufferImage = createImage(this.panelSize.width, this.panelSize.height);
    this.offscreenImage = createImage(this.panelSize.width, this.panelSize.height);
    this.bufferGraphics = this.offscreenImage.getGraphics();
    this.bufferGraphics.setColor(Color.gray);
    this.bufferGraphics.fillRect(0, 0, getSize().width, getSize().height);
    for (int k = 0; k < 106; ++k) {
      if (this.mode == 1) {
        drawCell(this.bufferGraphics, this.positions[k][1], this.positions[k][0], this.categoryColors[this.categories[k]], k);
      } else {
        drawCell(this.bufferGraphics, this.positions[k][1], this.positions[k][0], Color.gray, k);
        // In mode 2 each cell shows PT.atomImages at the element's gifIndex, scaled into the 30 by
        // 30 cell.
        if (this.mode == 2)
          this.bufferGraphics.drawImage(PT.atomImages[this.gifIndex[k]], this.positions[k][1] * 32, this.positions[k][0] * 35, 30, 30, this);
      }
    }
    this.bufferGraphics.setColor(Color.black);
    if (this.mode == 1) {
      this.bufferGraphics.setFont(new Font("Helvetica", Font.PLAIN, 10));
      for (int k = 0; k < 106; ++k) {
        // Draws atomic number k+1 near the top of the cell and PT.radii[k] near the bottom, the
        // layout the legend describes.
        this.bufferGraphics.drawString(Integer.toString(k + 1), this.positions[k][1] * 32 + 2, this.positions[k][0] * 35 + 10);
        this.bufferGraphics.drawString(Float.toString(PT.radii[k]), this.positions[k][1] * 32 + 2, this.positions[k][0] * 35 + 29);
      }
    }
    this.bufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
    for (int k = 0; k < 106; ++k)
      this.bufferGraphics.drawString(this.symbols[k], this.positions[k][1] * 32 + 8, this.positions[k][0] * 35 + 20);
    this.bufferGraphics.setColor(Color.lightGray);
    this.bufferGraphics.drawString("I", 40, 32);
    this.bufferGraphics.drawString("II", 70, 65);
    this.bufferGraphics.drawString("III", 420, 65);
    this.bufferGraphics.drawString("IV", 450, 65);
    this.bufferGraphics.drawString("V", 490, 65);
    this.bufferGraphics.drawString("VI", 515, 65);
    this.bufferGraphics.drawString("VII", 545, 65);
    this.bufferGraphics.drawString("VIII", 575, 32);
    // Period k is drawn at y = k*35 + 20, level with grid row k.
    for (int k = 1; k <= 7; ++k)
      this.bufferGraphics.drawString(Integer.toString(k), 20, k * 35 + 20);
    drawLegend(this.bufferGraphics);
    if (this.mode == 2) {
      this.bufferGraphics.setColor(Color.lightGray);
      // The bar fills the bottom 20 pixels, and the swatches start 18 pixels up, the same band
      // mousePressed tests with y >= height - 18.
      this.bufferGraphics.fillRect(0, this.panelSize.height - 20, this.panelSize.width, 20);
      // Integer division can leave a strip at the right edge that no swatch covers. For example,
      // width 650 with 16 colours ends the swatches at 640, and mousePressed rejects a click there
      // because the computed value is 16.
      int cellWidth = this.panelSize.width / this.colorCount;
      for (int k = 0; k < this.colorCount; ++k) {
        this.bufferGraphics.setColor(PT.atomColors[k]);
        this.bufferGraphics.fillRect(k * cellWidth, this.panelSize.height - 18, cellWidth, 15);
      }
      this.bufferGraphics.setColor(Color.black);
      for (int k = 0; k < this.colorCount; ++k)
        this.bufferGraphics.drawRect(k * cellWidth, this.panelSize.height - 18, cellWidth, 15);
    }
    graphics.drawImage(this.offscreenImage, 0, 0, this);
    this.bufferGraphics.dispose();
  }
}
