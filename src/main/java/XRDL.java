/*
 * Reads a reflection list, turns each h k l into a Cartesian reciprocal-lattice point scaled so
 * the longest is 250 pixels, and hands the rows, labels and a binned powder sum to a
 * ReflectionPatternPanel shown with menus and controls. The constructor calls readFile first and
 * builds no window when reading fails. Most display settings are static fields: menu and control
 * listeners set them, then ask the panel to repaint or refilter. indices keeps each id's h k l, so
 * orient can solve for a viewing direction from the panel's current rows.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * XRDL shows the reflections of a .xrd file (written by STRUCFAC) as a rotatable reciprocal
 * lattice in a ReflectionPatternPanel; a double click there shows the powder pattern. Rows of the
 * panel: {depth, right, up (pixels), F*F, F*F*Lp, 2theta, filter flag, id}, id 0 is the origin.
 */
public class XRDL extends JFrame {

  // read by ReflectionPatternPanel
  static int NREFL;
  /**
   * Filled from the [text] line and written into the PostScript header.
   */
  static String TEXT = "";
  /**
   * Static and created in the constructor; its value is in tenths of a degree, so 253 gives a
   * scanCenter of 25.3.
   */
  static JSlider angleSlider;
  static Color bondColor = Color.green;
  static Color canvasColor = new Color(0, 30, 60);
  /**
   * Factor that makes the longest reciprocal vector 250 pixels long; 1 when there are no
   * reflections.
   */
  static float cellScale;
  static boolean clickMode;
  static int colorMode;
  static boolean doubleBuffered = true;
  static boolean imitating;
  static int labelMode = 1;
  static int labelSizeMode;
  /**
   * One row per reciprocal axis: {origin id 0, id of the nearest reflection on that axis or -1,
   * 1}.
   */
  static int[][] links = new int[3][3];
  /**
   * Largest F*F over all rows except the origin.
   */
  static float maxIntensity;
  /**
   * Largest F*F*Lp over all rows except the origin.
   */
  static float maxLp;
  static int noOfLinks;
  /**
   * Centre of the scan in degrees of 2theta, set from angleSlider.
   */
  static float scanCenter;
  /**
   * One of the width combo's values; the combo starts with this default of 5 selected.
   */
  static int scanWidth = 5;
  static boolean scanning;
  static boolean showBonds = true;
  /**
   * Wavelength from the [xray] line; used for theta only when a reflection line gives no angle.
   */
  static float xrayWavelength;
  static int zoneMode;

  ReflectionPatternPanel panel = new ReflectionPatternPanel();
  float[][] indices;                       // h k l per id
  /**
   * Field initialisers run in order, so panel already exists when its hklOri text is read here.
   */
  JTextField hklField = new JTextField(panel.hklOri, 6);

  public XRDL(String xrdPath) {
    try {
      // readFile must run first: it fills panel.reflections and the static maxima before any panel
      // call below.
      readFile(xrdPath);
    } catch (Exception e) {
      // On failure the frame is left without title, components or visibility.
      System.out.println("cannot read " + xrdPath + ": " + e);
      return;
    }
    setTitle("XRDL - " + xrdPath);
    panel.setPreferredSize(new Dimension(700, 640));
    panel.rotateView(2, 0);
    angleSlider = new JSlider();
    panel.updateSliderRange();
    // Every slider move re-derives the scan centre and lets the panel update its filter.
    angleSlider.addChangeListener(e -> { scanCenter = angleSlider.getValue() / 10f; panel.updateScanFilter(); });
    JComboBox<Integer> widthCombo = new JComboBox<Integer>(new Integer[] {1, 2, 5, 10, 20, 50});
    widthCombo.setSelectedItem(scanWidth);
    // A new width clears and recomputes all filter flags.
    widthCombo.addActionListener(e -> { scanWidth = (Integer) widthCombo.getSelectedItem(); refilter(); });
    hklField.addActionListener(e -> orient(hklField.getText()));
    JButton orientButton = new JButton("view along");
    orientButton.addActionListener(e -> orient(hklField.getText()));
    // Zoom runs from 10 to 500 and starts at the panel's current zoomPaint.
    JSlider zoomSlider = new JSlider(10, 500, panel.zoomPaint);
    zoomSlider.addChangeListener(e -> { panel.zoomPaint = zoomSlider.getValue(); panel.repaint(); });
    JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
    controls.add(new JLabel("scan"));
    controls.add(angleSlider);
    controls.add(new JLabel("+-"));
    controls.add(widthCombo);
    controls.add(orientButton);
    controls.add(hklField);
    controls.add(new JLabel("zoom"));
    controls.add(zoomSlider);

    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    addItem(file, new JMenuItem("save as PS")).addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      // Only an approved choice starts a PostScript recording.
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) writePostScript(chooser.getSelectedFile().getPath());
    });
    addItem(file, new JMenuItem("print")).addActionListener(e -> panel.showPrintDialog());
    addItem(file, new JMenuItem("close")).addActionListener(e -> dispose());
    bar.add(file);
    // The fourth argument picks the static field the menu writes: 0 labelMode, 1 labelSizeMode, 2
    // colorMode, 3 zoneMode.
    bar.add(radioMenu("Labels", new String[] {"none", "hkl", "Lp", "F*F", "2theta"}, 0, labelMode));
    bar.add(radioMenu("Size", new String[] {"constant", "F*F", "Lp", "sqrt Lp", "Lp^1/4"}, 1, labelSizeMode));
    bar.add(radioMenu("Colour", new String[] {"depth", "F*F", "Lp", "sqrt Lp", "Lp^1/4", "rainbow Lp"}, 2, colorMode));
    bar.add(radioMenu("Zone", new String[] {"projection", "layer", "Weissenberg"}, 3, zoneMode));
    JMenu view = new JMenu("View");
    JCheckBoxMenuItem linkItem = (JCheckBoxMenuItem) addItem(view, new JCheckBoxMenuItem("a* b* c* links", showBonds));
    linkItem.addActionListener(e -> { showBonds = linkItem.getState(); panel.repaint(); });
    JCheckBoxMenuItem scanItem = (JCheckBoxMenuItem) addItem(view, new JCheckBoxMenuItem("scanning", scanning));
    scanItem.addActionListener(e -> { scanning = scanItem.getState(); refilter(); });
    JCheckBoxMenuItem imitateItem = (JCheckBoxMenuItem) addItem(view, new JCheckBoxMenuItem("imitate 0. layer", imitating));
    imitateItem.addActionListener(e -> { imitating = imitateItem.getState(); refilter(); });
    addItem(view, new JMenuItem("click reflection")).addActionListener(e -> { clickMode = true; panel.repaint(); });
    bar.add(view);
    setJMenuBar(bar);

    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(controls, BorderLayout.SOUTH);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setVisible(true);
  }

  public static void main(String[] args) {
    // args[0] is the .xrd path; the standalone window exits the JVM on close instead of only
    // disposing itself.
    new XRDL(args[0]).setDefaultCloseOperation(EXIT_ON_CLOSE);
  }

  /**
   * Returns the item so a listener or cast can follow in the same expression.
   */
  static JMenuItem addItem(JMenu menu, JMenuItem item) {
    menu.add(item);
    return item;
  }

  /** One menu of exclusive modes: which 0 label, 1 size, 2 colour, 3 zone. */
  JMenu radioMenu(String title, String[] names, final int which, int selected) {
    JMenu menu = new JMenu(title);
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < names.length; i++) {
      // A per-item copy of i, since the lambda below can only capture an effectively final value.
      final int mode = i;
      JMenuItem item = addItem(menu, new JRadioButtonMenuItem(names[i], i == selected));
      // The group keeps exactly one mode of the menu selected.
      group.add(item);
      item.addActionListener(e -> {
        if (which == 0) labelMode = mode;
        else if (which == 1) labelSizeMode = mode;
        else if (which == 2) colorMode = mode;
        else zoneMode = mode;
        panel.repaint();
      });
    }
    return menu;
  }

  /** Clears the filter flags and lets the panel set them again for scanning or imitation. */
  void refilter() {
    // Every row, the origin included, loses its flag in column 6 before the panel recomputes them.
    for (int k = 0; k < NREFL; k++) panel.reflections[k][6] = 0;
    panel.rotateView(1, 0);
  }

  /** Turns the view so that the typed reciprocal vector h k l points along the view axis. */
  void orient(String hkl) {
    // Fewer than three numbers throw NoSuchElementException, a non-number NumberFormatException.
    StringTokenizer t = new StringTokenizer(hkl);
    float[] target = new float[3];
    for (int i = 0; i < 3; i++) target[i] = Float.parseFloat(t.nextToken());
    panel.hklOri = hkl;
    float[][] r = panel.reflections;
    // the current vector of hkl is linear in the rows of three reflections with independent hkl
    for (int i = 0; i < NREFL; i++)
      for (int j = i + 1; j < NREFL; j++)
        for (int m = j + 1; m < NREFL; m++) {
          // h k l are looked up by the id in column 7, not by row position.
          float[] u = indices[(int) r[i][7]], v = indices[(int) r[j][7]], w = indices[(int) r[m][7]];
          float d = det(u, v, w);
          // Indices are whole numbers, so a non-zero determinant has magnitude at least 1; below
          // 0.5 means the three are coplanar, which every triple with the origin (id 0, indices 0
          // 0 0) is.
          if (Math.abs(d) < 0.5f) continue;
          // Cramer's rule writes target as cu*u + cv*v + cw*w; with u, v, w = 1 0 0, 0 1 0, 0 0 1,
          // d is 1 and cu, cv, cw are just h, k, l.
          float cu = det(target, v, w) / d, cv = det(u, target, w) / d, cw = det(u, v, target) / d;
          float[] vec = new float[3];
          // Row positions are linear in h k l, so the same coefficients on the current rows give
          // where the target vector points now.
          for (int p = 0; p < 3; p++) vec[p] = cu * r[i][p] + cv * r[j][p] + cw * r[m][p];
          panel.rotateToVector(vec);
          // Only the first independent triple found is used; with none, the view is left
          // unchanged.
          return;
        }
  }

  static float det(float[] a, float[] b, float[] c) {
    // Scalar triple product a · (b × c); zero exactly when the three vectors are coplanar.
    return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0]) + a[2] * (b[0] * c[1] - b[1] * c[0]);
  }

  /** Starts a PostScript page; the panel records its next frame into it and finishes it. */
  void writePostScript(String fileName) {
    // Replaces any earlier output; the setup calls below run in the order the page needs before
    // drawing.
    panel.psOutput = new PSoutput(fileName);
    panel.psOutput.writeHeader("XRDL", TEXT);
    panel.psOutput.begin();
    panel.psOutput.beginPage();
    panel.psOutput.initProlog();
    panel.psOutput.initStyle();
    panel.psOutput.initFont();
    panel.psOutput.initColors();
    panel.psOutput.endSetup();
    panel.psOutput.translateTo(300, 420);
    panel.psOutput.scaleTo(0.7f, 0.7f);
    // The flag makes the next repaint draw into the PostScript page.
    panel.psRecording = true;
    panel.repaint();
  }

  /**
   * Reads [xray], [cell], [text], then "h k l F*F d theta phi" lines (or "h k l F*F": d and theta
   * from the cell) up to the "0 0 0 F000" line, and fills the panel's rows, links and powder sum.
   */
  void readFile(String path) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(path));
    float[] cell = new float[6];
    ArrayList<float[]> list = new ArrayList<float[]>();
    float f000 = 0;
    String line;
    while ((line = in.readLine()) != null) {
      StringTokenizer t = new StringTokenizer(line);
      if (!t.hasMoreTokens()) continue;
      String first = t.nextToken();
      if (first.equals("[xray]")) xrayWavelength = Float.parseFloat(t.nextToken());
      else if (first.equals("[cell]")) for (int i = 0; i < 6; i++) cell[i] = Float.parseFloat(t.nextToken());
      else if (first.equals("[text]")) TEXT = line.substring(6).trim();
      else {
        // h k l are parsed as integers; the fifth slot -1 marks that no angle was given.
        float[] row = {Integer.parseInt(first), Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()),
                       Float.parseFloat(t.nextToken()), -1};
        // The 0 0 0 line holds F000 and ends reading; anything after it is ignored.
        if (row[0] == 0 && row[1] == 0 && row[2] == 0) { f000 = row[3]; break; }
        // With at least two tokens left, d is skipped and theta kept doubled: "1 0 0 25.0 3.2 14.1
        // 0" gives 28.2.
        if (t.countTokens() >= 2) { t.nextToken(); row[4] = 2 * Float.parseFloat(t.nextToken()); }
        list.add(row);
      }
    }
    in.close();
    // reciprocal basis in Cartesian axes (a along x, b in the xy plane)
    if (Math.abs(cell[3] * cell[4] * cell[5]) > 100) for (int i = 3; i < 6; i++) cell[i] *= Math.PI / 180;
    double ca = Math.cos(cell[3]), cb = Math.cos(cell[4]), cg = Math.cos(cell[5]), sg = Math.sin(cell[5]);
    double[] a = {cell[0], 0, 0}, b = {cell[1] * cg, cell[1] * sg, 0}, c = {cell[2] * cb, cell[2] * (ca - cb * cg) / sg, 0};
    // c's z part is whatever length the x and y parts leave.
    c[2] = Math.sqrt(cell[2] * cell[2] - c[0] * c[0] - c[1] * c[1]);
    // Rows are b×c, c×a, a×b; divided by the volume they become a*, b*, c*.
    double[][] recip = {cross(b, c), cross(c, a), cross(a, b)};
    // a has only an x part, so this is a · (b × c); a cubic cell of 5 gives b×c = (25,0,0), volume
    // 125 and a* = (0.2,0,0).
    double volume = a[0] * recip[0][0];
    // Row 0 is the origin, so there is one more row than reflections read.
    NREFL = list.size() + 1;
    float[][] refl = new float[NREFL][8];
    String[] labels = new String[NREFL];
    indices = new float[NREFL][3];
    labels[0] = "0 0 0";
    // The origin keeps position 0 0 0 and id 0; only its F*F is set.
    refl[0][3] = f000 * f000;
    float maxLength = 0;
    maxIntensity = 0;
    maxLp = 0;
    for (int n = 1; n < NREFL; n++) {
      float[] row = list.get(n - 1);
      float[] rf = refl[n];
      for (int p = 0; p < 3; p++) {
        indices[n][p] = row[p];
        // Position h a* + k b* + l c*, whose length is 1/d.
        rf[p] = (float) ((row[0] * recip[0][p] + row[1] * recip[1][p] + row[2] * recip[2][p]) / volume);
      }
      float length = (float) Math.sqrt(rf[0] * rf[0] + rf[1] * rf[1] + rf[2] * rf[2]);
      maxLength = Math.max(maxLength, length);
      // A given 2theta is halved and turned to radians; otherwise Bragg's law: lambda 1.54056 and
      // length 0.2 give sin theta 0.154, theta about 8.86 degrees.
      double theta = row[4] >= 0 ? row[4] * Math.PI / 360 : Math.asin(xrayWavelength * length / 2);
      // F*F times the Lorentz-polarisation factor of an unpolarised beam
      double lp = (1 + Math.pow(Math.cos(2 * theta), 2)) / (Math.pow(Math.sin(theta), 2) * Math.cos(theta));
      rf[3] = row[3];
      rf[4] = (float) (row[3] * lp);
      // Column 5 holds 2theta in degrees, about 17.72 for the example above; column 6, the filter
      // flag, stays 0.
      rf[5] = (float) (2 * theta * 180 / Math.PI);
      rf[7] = n;
      labels[n] = (int) row[0] + " " + (int) row[1] + " " + (int) row[2];
      maxIntensity = Math.max(maxIntensity, rf[3]);
      maxLp = Math.max(maxLp, rf[4]);
    }
    // For example, a longest vector of 0.5 gives a scale of 500.
    cellScale = maxLength > 0 ? 250 / maxLength : 1;
    for (int n = 1; n < NREFL; n++) for (int p = 0; p < 3; p++) refl[n][p] *= cellScale;
    // a*, b*, c*: from the origin to the nearest reflection along each axis (-1: none)
    noOfLinks = 3;
    for (int i = 0; i < 3; i++) {
      links[i][0] = 0;
      links[i][1] = -1;
      // Searching from the highest id down with <= leaves the lowest id among equal indices; with
      // 2 0 0 and 1 0 0 present, a* ends at 1 0 0.
      for (int n = NREFL - 1; n > 0; n--)
        if (indices[n][i] > 0 && indices[n][(i + 1) % 3] == 0 && indices[n][(i + 2) % 3] == 0
            && (links[i][1] < 0 || indices[n][i] <= indices[links[i][1]][i])) links[i][1] = n;
      links[i][2] = 1;
    }
    // powder sum in 0.1 degree bins of 2theta, highest 100
    float[] sum = new float[1800];
    String[] peak = new String[1800];
    java.util.Arrays.fill(peak, "");
    float top = 0;
    for (int n = 1; n < NREFL; n++) {
      // Bins are 2theta times 10, truncated and capped at 1799: 17.72 goes into bin 177.
      int bin = Math.min(1799, (int) (refl[n][5] * 10));
      sum[bin] += refl[n][4];
      // A bin's label is that of the last reflection added to it.
      peak[bin] = labels[n];
      top = Math.max(top, sum[bin]);
    }
    // Scales so the fullest bin is 100; skipped when every bin is empty.
    for (int k = 0; k < 1800 && top > 0; k++) sum[k] = sum[k] * 100 / top;
    panel.reflections = refl;
    panel.labels = labels;
    panel.intensiti = sum;
    panel.peakh = peak;
  }

  static double[] cross(double[] u, double[] v) {
    // Cross product u × v.
    return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
  }
}
