/*
 * Tests the XRDL reciprocal-lattice viewer, the DIFFSET dialog and STRUCFAC. Some tests open JSV
 * on the NaCl example and use Tools > diffraction, which writes tmp.ucc, tmp.set and tmp.xrd in
 * the working directory and opens an XRDL window. Others write .xrd text into a temporary folder
 * and open XRDL on it. XRDL keeps its reflection count and display modes in static fields, so
 * after each test those files are deleted, every XRDL and DIFFSET frame is disposed, and the modes
 * are reset. Helpers find a row by its label, measure how far it lies off the view axis, paint on
 * the event thread, look up menu items and dispatch mouse presses.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XrdlTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  XRDL xr;
  JSV viewer;

  /**
   * Resets the static modes that tests change, so each test starts from the same modes whatever
   * ran before it.
   */
  @After public void close() {
    if (viewer != null) { JSV.screen.distanceLog.dispose(); viewer.dispose(); }
    for (String f : new String[] {"tmp.ucc", "tmp.set", "tmp.xrd"}) new File(f).delete();
    for (Frame f : Frame.getFrames()) if (f instanceof XRDL || f instanceof DIFFSET) f.dispose();
    XRDL.scanning = XRDL.imitating = XRDL.clickMode = false;
    XRDL.zoneMode = 0;
    XRDL.labelMode = 1;
  }

  /**
   * Header lines of an .xrd file: wavelength, cell and title, which the viewer reads into
   * xrayWavelength and TEXT.
   */
  static final String CELL = "[xray]       0.71073\n[cell]   5.64 5.64 5.64 90 90 90 179.4010\n[text]  NaCl\n";
  /**
   * Every file ends with the 0 0 0 row holding F(000), followed by the trailing lines.
   */
  static final String TAIL = "   0   0   0     112.0000\n 225   1\n#  h   k   l      F*F\n\nF(000)= 112\n";
  // theta of 2 0 0 is 7.2394; the file's 10.0 must win over the cell
  static final String WITH_THETA = CELL
      + "  -2   0   0    7290.6807     2.8200    10.0000        0.0000\n"
      + "   1   1   1     324.9049     3.2562     6.2650        0.0000\n"
      + "   0   2   0    7290.6807     2.8200     7.2394        0.0000\n"
      + "   0   0   2    7290.6807     2.8200     7.2394        0.0000\n" + TAIL;
  /**
   * Rows with only h k l and F*F, so the viewer must take 2theta from the cell; six rows plus 0 0
   * 0 give NREFL 7, while WITH_THETA gives 5.
   */
  static final String ONLY_F = CELL + "   2   0   0    7290.6807\n   0   2   0    7290.6807\n   0   0   2    7290.6807\n"
      + "   0   0  -2    7290.6807\n   1   1   1     324.9049\n   1  -1   1     324.9049\n" + TAIL;

  String write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes());
    return f.getPath();
  }

  /** JSV loads the NaCl example (writing tmp.ucc) and Tools > diffraction opens DIFFSET. */
  DIFFSET diffraction() {
    // Menu 2 of JSV's bar is Tools; the first displayable DIFFSET is returned, or null if the
    // click opened none.
    viewer = new JSV("examples/NaCl.ucc");
    javax.swing.JMenu tools = viewer.getJMenuBar().getMenu(2);
    for (int i = 0; i < tools.getItemCount(); i++) if (tools.getItem(i).getText().equals("diffraction")) tools.getItem(i).doClick();
    for (Frame f : Frame.getFrames()) if (f instanceof DIFFSET && f.isDisplayable()) return (DIFFSET) f;
    return null;
  }

  static XRDL openedViewer() {
    for (Frame f : Frame.getFrames()) if (f instanceof XRDL && f.isDisplayable()) return (XRDL) f;
    return null;
  }

  /**
   * Linear search over the labels; an unknown label gives -1, which then fails as an array index
   * in the callers.
   */
  int row(String label) {
    for (int k = 0; k < XRDL.NREFL; k++) if (xr.panel.labels[k].equals(label)) return k;
    return -1;
  }

  /** Right and up of the row, relative to its length: 0 when it points along the view axis. */
  float offAxis(String label) {
    float[] r = xr.panel.reflections[row(label)];
    return (float) (Math.hypot(r[1], r[2]) / Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]));
  }

  void paint() throws Exception {
    SwingUtilities.invokeAndWait(() -> xr.panel.paintImmediately(xr.panel.getBounds()));
  }

  /**
   * Every component of the menu is cast to JMenuItem, so the menus searched must hold only items;
   * null when nothing matches.
   */
  JMenuItem item(String menu, String text) {
    JMenuBar bar = xr.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(menu))
        for (Component c : bar.getMenu(i).getMenuComponents()) if (((JMenuItem) c).getText().equals(text)) return (JMenuItem) c;
    return null;
  }

  /**
   * dispatchEvent delivers the press synchronously on the calling thread; clicks = 2 makes it a
   * double click.
   */
  void press(int x, int y, int clicks) {
    xr.panel.dispatchEvent(new MouseEvent(xr.panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
  }

  /**
   * NaCl is face-centred, so mixed-parity rows such as 1 0 0 must be absent while 2 0 0 is strong;
   * columns 12 to 25 hold F*F.
   */
  @Test public void naclThroughDiffsetGivesF000AndExtinctions() throws Exception {
    diffraction().calculateButton.doClick();
    List<String> lines = Files.readAllLines(new File("tmp.xrd").toPath());
    assertTrue(lines.contains("   0   0   0     112.0000"));
    float f200 = 0;
    for (String l : lines) {
      assertFalse(l, l.startsWith("   1   0   0"));
      if (l.startsWith("   2   0   0")) f200 = Float.parseFloat(l.substring(12, 25).trim());
    }
    assertTrue(f200 > 5000);
    xr = openedViewer();
    // The default ranges give 91 reflections, including 0 0 0.
    assertEquals(91, XRDL.NREFL);
  }

  @Test public void equivalentsModeKeepsOneOfEachHkl() throws Exception {
    DIFFSET d = diffraction();
    d.hRangeField.setText("0 2");
    d.kRangeField.setText("0 2");
    d.lRangeField.setText("0 2");
    // Mode 1 is the equivalents mode; the ranges 0..2 are expanded to every symmetry equivalent.
    d.modeCombo.setSelectedIndex(1);
    d.calculateButton.doClick();
    List<String> lines = Files.readAllLines(new File("tmp.xrd").toPath());
    java.util.Set<String> seen = new java.util.HashSet<String>();
    // Lines before index 3 are the header; the list ends before the 0 0 0 row, and each h k l key
    // must occur once.
    for (String l : lines.subList(3, lines.indexOf("   0   0   0     112.0000")))
      assertTrue(l, seen.add(l.substring(0, 12)));
    assertTrue(seen.contains("  -2   0   0"));
    assertTrue(seen.contains("  -1  -1  -1"));
    assertEquals(6 + 8 + 12 + 8, seen.size());   // {200}, {111}, {220}, {222}
  }

  /** Equivalents go through the cell's orthogonal matrix: hkl must become a reciprocal vector 1/d long. */
  @Test public void rhombohedralCellGivesReciprocalVectorsOneOverDLong() throws Exception {
    // A rhombohedral cell with a = 5 and alpha = 70 makes the axes oblique, so a wrong matrix
    // would change the lengths.
    Files.write(new File("tmp.ucc").toPath(), "  1 5.0 5.0 5.0 70 70 70 101.7 0 0 0 0 8\nNa  11 0 0 0\n".getBytes());
    STRUCFAC s = new STRUCFAC("lib/jsv.fft", "");
    s.readCellFile();
    for (int[] r : new int[][] {{0, 1, 0}, {1, 1, 1}, {1, -1, 0}}) {
      float[] v = s.toCartesian(r[0], r[1], r[2]);
      // The Cartesian vector of hkl must be exactly 1/d long.
      assertEquals(1 / s.dSpacing(r[0], r[1], r[2]), Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), 1e-5);
    }
  }

  /** h k l -> F*F of the rows of tmp.xrd */
  static java.util.Map<String, Float> fSquared() throws Exception {
    java.util.Map<String, Float> f = new java.util.HashMap<String, Float>();
    List<String> lines = Files.readAllLines(new File("tmp.xrd").toPath());
    for (String l : lines.subList(3, lines.size())) {
      // Stops at the 0 0 0 row, so the trailing lines are never parsed.
      if (l.startsWith("   0   0   0")) break;
      f.put(l.substring(0, 12), Float.parseFloat(l.substring(12, 25)));
    }
    return f;
  }

  /** "equivalents" keeps the F*F that "only the given hkl" gives: 2-fold along b (P 1 21/c 1), 3-fold along a+b+c (R -3 m:R). */
  @Test public void equivalentsOfMonoclinicAndRhombohedralCellsKeepTheirF() throws Exception {
    int[][] hkl = {{-4, 4}, {-4, 4}, {-4, 4}};
    for (String cell : new String[] {
        "4 5 6 7 90 100 90 0 0 0 14 1 3\nCu 29 0.1 0.2 0.3\nCu 29 0.9 0.7 0.2\nCu 29 0.9 0.8 0.7\nCu 29 0.1 0.3 0.8\n",
        "2 4.7459 4.7459 4.7459 57.23 57.23 57.23 0 0 0 166 2 10\nBi 83 0.2339 0.2339 0.2339\nBi 83 0.7661 0.7661 0.7661\n"}) {
      Files.write(new File("tmp.ucc").toPath(), cell.getBytes());
      // The same hkl ranges (-4..4 in each) are written once as given and once through
      // equivalents; each hkl in the second file must be in the first with the same F*F.
      new STRUCFAC("lib/jsv.fft", "").writeReflectionFile("tmp", hkl, 1.5406f, "given");
      java.util.Map<String, Float> given = fSquared();
      new STRUCFAC("lib/jsv.fft", "").writeEquivalentsFile("tmp", hkl, 1.5406f, "equivalents");
      java.util.Map<String, Float> equivalents = fSquared();
      for (String h : equivalents.keySet()) {
        assertTrue(h, given.containsKey(h));
        // The tolerance is relative, 0.1 % of the given F*F, because strong reflections reach
        // thousands.
        assertEquals(h, given.get(h), equivalents.get(h), 1e-3f * given.get(h));
      }
    }
  }

  @Test public void viewerReadsTwoThetaFromTheFileOrTheCell() throws Exception {
    xr = new XRDL(write("a.xrd", WITH_THETA));
    assertEquals(5, XRDL.NREFL);
    assertEquals("NaCl", XRDL.TEXT);
    assertEquals(0.71073f, XRDL.xrayWavelength, 1e-6);
    // Column 5 holds 2theta, taken from the file: theta 10.0 gives 20.0, not twice the cell's
    // 7.2394.
    assertEquals(20.0f, xr.panel.reflections[row("-2 0 0")][5], 1e-4);
    // Column 7 of the 0 0 0 row is exactly zero.
    assertEquals(0f, xr.panel.reflections[row("0 0 0")][7], 0f);
    xr.dispose();
    xr = new XRDL(write("b.xrd", ONLY_F));
    assertEquals(7, XRDL.NREFL);
    // Without a file theta, 2theta comes from the cell: 2 x 7.2394 = 14.4788.
    assertEquals(14.4788f, xr.panel.reflections[row("0 0 -2")][5], 1e-3);
    // Column 3 holds F*F as read.
    assertEquals(7290.6807f, xr.panel.reflections[row("2 0 0")][3], 1e-3);
  }

  @Test public void powderSumPeaksInTheBinsOfTwoTheta() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    float[] sum = xr.panel.intensiti;
    // Bins are 0.1 degree wide, so the 2theta of 14.4788 falls in bin 144.
    int b200 = (int) (xr.panel.reflections[row("2 0 0")][5] * 10), b111 = (int) (xr.panel.reflections[row("1 1 1")][5] * 10);
    // The strongest peak is scaled to 100; the weaker {111} peak lies between 0 and 100, and every
    // other bin of the 1800 stays empty.
    assertEquals(100f, sum[b200], 1e-4);
    assertTrue(sum[b111] > 0 && sum[b111] < 100);
    float rest = 0;
    for (int k = 0; k < 1800; k++) if (k != b200 && k != b111) rest += sum[k];
    assertEquals(0f, rest, 0f);
    // The peak label is 0 0 -2, the last {200} row in ONLY_F; empty bins carry an empty label.
    assertEquals("0 0 -2", xr.panel.peakh[b200]);
    assertEquals("", xr.panel.peakh[0]);
  }

  @Test public void viewAlongTypedHklPutsItOnTheViewAxis() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    // Two rotations tilt the lattice so that 0 0 2 is clearly off the axis before the hkl is
    // typed.
    xr.panel.rotateView(3, 25);
    xr.panel.rotateView(2, 40);
    assertTrue(offAxis("0 0 2") > 0.3);
    xr.hklField.setText("0 0 1");
    // postActionEvent runs the field's action as Enter would; both 0 0 2 and 0 0 -2 must then lie
    // on the axis.
    xr.hklField.postActionEvent();
    assertEquals(0f, offAxis("0 0 2"), 1e-4);
    assertEquals(0f, offAxis("0 0 -2"), 1e-4);
  }

  @Test public void clickedReflectionIsTurnedOntoTheViewAxis() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    xr.panel.rotateView(3, 25);
    xr.panel.rotateView(2, 40);
    // Painted once first, since the press is aimed relative to centerX and centerY.
    paint();
    item("View", "click reflection").doClick();
    assertTrue(XRDL.clickMode);
    float[] r = xr.panel.reflections[row("1 1 1")];
    // Screen y grows downward, so the up component is subtracted.
    press(xr.panel.centerX + (int) r[1], xr.panel.centerY - (int) r[2], 1);
    // Click mode ends after one click.
    assertFalse(XRDL.clickMode);
    assertEquals(0f, offAxis("1 1 1"), 1e-4);
  }

  @Test public void menusSetModesAndDoubleClickShowsPowderPlot() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    item("Labels", "2theta").doClick();
    item("Size", "sqrt Lp").doClick();
    item("Colour", "rainbow Lp").doClick();
    item("Zone", "Weissenberg").doClick();
    item("View", "a* b* c* links").doClick();
    assertEquals(4, XRDL.labelMode);
    assertEquals(3, XRDL.labelSizeMode);
    assertEquals(5, XRDL.colorMode);
    assertEquals(2, XRDL.zoneMode);
    // The first click on the links item turns showBonds off; the second click turns it on again
    // and fills links, whose column 1 must match column 7 of the 2 0 0 and 0 0 2 rows.
    assertFalse(XRDL.showBonds);
    item("View", "a* b* c* links").doClick();
    assertEquals(xr.panel.reflections[row("2 0 0")][7], XRDL.links[0][1], 0f);
    assertEquals(xr.panel.reflections[row("0 0 2")][7], XRDL.links[2][1], 0f);
    paint();
    // A double click switches to the powder plot; the second paint runs the plot's drawing.
    press(10, 10, 2);
    assertTrue(xr.panel.plotting);
    paint();
  }

  @Test public void scanSliderShowsOnlyTheSliceAroundItsDepth() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    assertEquals(-XRDL.angleSlider.getMaximum(), XRDL.angleSlider.getMinimum());
    item("View", "scanning").doClick();
    float depth = xr.panel.reflections[row("0 0 -2")][0];
    // The slider works in tenths, so depth x 10 centres the scan on 0 0 -2.
    XRDL.angleSlider.setValue((int) (10 * depth));
    for (int k = 0; k < XRDL.NREFL; k++)
      assertEquals(Math.abs(xr.panel.reflections[k][0] - XRDL.scanCenter) > XRDL.scanWidth ? 9f : 0f, xr.panel.reflections[k][6], 0f);
    assertEquals(0f, xr.panel.reflections[row("0 0 -2")][6], 0f);
    item("View", "scanning").doClick();
    for (int k = 0; k < XRDL.NREFL; k++) assertEquals(0f, xr.panel.reflections[k][6], 0f);
  }

  @Test public void savingPostScriptWritesTheSpots() throws Exception {
    xr = new XRDL(write("b.xrd", ONLY_F));
    String ps = tmp.getRoot() + "/spots.ps";
    paint();
    // Writing and painting run in one event-thread task, and recording must be off again
    // afterwards.
    SwingUtilities.invokeAndWait(() -> { xr.writePostScript(ps); xr.panel.paintImmediately(xr.panel.getBounds()); });
    assertFalse(xr.panel.psRecording);
    String text = new String(Files.readAllBytes(new File(ps).toPath()));
    // One " C fill" per reflection, so the split gives NREFL + 1 pieces.
    assertEquals(XRDL.NREFL, text.split(" C fill").length - 1);
    assertTrue(text.contains("(2 0 0) show"));
    assertTrue(text.endsWith("%%EOF\n"));
  }
}
