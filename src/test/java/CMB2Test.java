/*
 * JUnit tests for the CMB2 pattern viewer: they write small Igor, MDI and binary CMB files into a
 * temporary folder, load them and check what the viewer's DATA_FRAME and static labels hold.
 * Further tests paint its DiffractionPlot, feed it synthetic mouse events and check the resulting
 * zoom window, readout labels and drawn pixels, and one checks bit2x byte decoding. Each test
 * builds its own viewer, which the @After method disposes; static fields such as dataLoaded and
 * infoLabel are read directly.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMB2Test {

  /**
   * The folder and the files written into it are deleted after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  CMB2 viewer;

  @After public void close() { if (viewer != null) viewer.dispose(); }

  /**
   * Writes text to a new file in the temporary folder and returns its path.
   */
  String write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    PrintWriter w = new PrintWriter(f);
    w.print(text);
    w.close();
    return f.getPath();
  }

  /**
   * Four data rows with a NaN row between 10.1 and 12.0, then one phase with two reflection
   * positions and their h k l lines.
   */
  static final String XRAY_PAT = "IGOR\nWAVES/D tth, yobs, ycal, delta\nBEGIN\n 10.0 100 110 -10\n 10.1 120 115 5\n"
      + " NaN NaN NaN NaN\n 12.0 130 125 5\n 12.1 90 95 -5\nEND\nWAVES/D phase_1\nBEGIN\n 10.05\n 12.05\nEND\n"
      + "WAVES/T h_1\nBEGIN\n 1 0 0\n 1 1 0\nEND\n";

  @Test public void igorXrayFileFillsCurvesGapAndPhase() throws Exception {
    viewer = new CMB2(1);
    viewer.loadIgorFile(write("x.pat", XRAY_PAT));
    DATA_FRAME d = viewer.screen.dataFrame;
    assertFalse(d.twoColumnData);
    // The NaN row is not counted as data; it becomes the single excluded region from 10.1 to 12.0.
    assertEquals(4, d.dataCount);
    assertEquals(-10f, d.dataTable[0][3], 0f);
    assertEquals(1, d.excludedCount);
    assertEquals(10.1f, d.excludedStarts[0], 1e-6);
    assertEquals(12.0f, d.excludedEnds[0], 1e-6);
    assertEquals(1, d.phaseCount);
    assertEquals(2, d.reflectionCounts[0]);
    assertEquals(12.05f, d.phaseValues[0][1], 1e-6);
    // The h k l line is kept as read, leading space included.
    assertEquals(" 1 1 0", d.phaseLines[0][1]);
    assertTrue(CMB2.dataLoaded);
    assertEquals(" X-RAY DATA ,    1 phase", CMB2.infoLabel.getText());
    // a missing file leaves the pattern shown
    viewer.loadIgorFile(new File(tmp.getRoot(), "gone.pat").getPath());
    assertSame(d, viewer.screen.dataFrame);
    assertTrue(CMB2.dataLoaded);
    assertEquals(" X-RAY DATA ,    1 phase", CMB2.infoLabel.getText());
  }

  @Test public void igorTofFileUsesTheDisplayedColumn() throws Exception {
    viewer = new CMB2(1);
    // The header marks TOF data and the Display line picks yobs against d.
    viewer.loadIgorFile(write("t.pat", "IGOR\nWAVES/D t, d, Q, yobs, ycal  TOF\nBEGIN\n 1000 1.5 4.18 50 55\n"
                                       + " 1100 1.6 3.92 60 58\nEND\n X Display yobs vs d\n"));
    DATA_FRAME d = viewer.screen.dataFrame;
    assertEquals(1, d.xAxisType);
    assertEquals("d / Angstroem", viewer.screen.caption);
    // Column 0 takes d and column 2 ycal, so the second row reads 1.6 and 58.
    assertEquals(1.6f, d.dataTable[1][0], 1e-6);
    assertEquals(58f, d.dataTable[1][2], 0f);
    assertEquals(0, d.phaseCount);
    // Loading an x-ray file afterwards switches the caption back.
    viewer.loadIgorFile(write("x.pat", XRAY_PAT));
    assertEquals("2-theta [deg]", viewer.screen.caption);
  }

  @Test public void mdiFileFillsTheStepGrid() throws Exception {
    viewer = new CMB2(0);
    // A title line, a header with start 10.0 and end 11.5 over 4 points, then the counts.
    viewer.loadDataFile(write("s.mdi", "My sample\n10.0 0.5 1.54056 0 0 11.5 4\n5 9 7 3 -1\n"));
    DATA_FRAME d = viewer.screen.dataFrame;
    assertEquals("My sample", CMB2.infoLabel.getText());
    assertEquals(4, d.dataCount);
    assertEquals(11.5f, d.dataTable[3][0], 1e-6);
    assertEquals(7f, d.dataTable[2][2], 0f);
    // 9.9 for a largest count of 9.
    assertEquals(9.9f, d.plotYMax, 1e-5);
  }

  @Test public void cmbFileReadsHeaderRangeAndIntensities() throws Exception {
    // Title at offset 2, start and end as little-endian floats at 326 and 330, then 8001
    // little-endian two-byte counts from 338.
    byte[] b = new byte[CMB2.rawDataSize];
    byte[] title = "Quartz standard".getBytes("US-ASCII");
    System.arraycopy(title, 0, b, 2, title.length);
    int x0 = Float.floatToIntBits(10f), x1 = Float.floatToIntBits(90f);
    for (int i = 0; i < 4; i++) { b[326 + i] = (byte) (x0 >> (8 * i)); b[330 + i] = (byte) (x1 >> (8 * i)); }
    // Count i is i % 200 + 256 * (i / 200 % 8), so point 201 holds 1 + 256 = 257.
    for (int i = 0; i < 8001; i++) { b[338 + 2 * i] = (byte) (i % 200); b[339 + 2 * i] = (byte) (i / 200 % 8); }
    File f = tmp.newFile("q.cmb");
    FileOutputStream out = new FileOutputStream(f);
    out.write(b);
    out.close();
    viewer = new CMB2(0);
    viewer.loadBinaryFile(f.getPath());
    DATA_FRAME d = viewer.screen.dataFrame;
    assertTrue(CMB2.infoLabel.getText().startsWith("Quartz standard"));
    assertEquals(10f, d.xMin, 0f);
    assertEquals(90f, d.xMax, 0f);
    // 80 degrees over 8000 steps is 0.01 per step, so point 1 lies at 10.01.
    assertEquals(10.01f, d.dataTable[1][0], 1e-5);
    assertEquals(201 % 200 + 256 * (201 / 200), d.dataTable[201][2], 0f);
    assertEquals(8001, d.dataCount);
  }

  @Test public void bit2xReadsUnsignedBytesWideValuesAndBigEndianShorts() {
    // false reads bytes little-endian, true big-endian.
    bit2x le = new bit2x(false), be = new bit2x(true);
    byte[] b = {(byte) 0x81, (byte) 0xc0, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, 0x3c};
    assertEquals(0x3c9a78563412c081L, le.getLong(b));
    assertEquals(0x81c0123456789a3cL, be.getLong(b));
    assertEquals(Double.longBitsToDouble(0x3c9a78563412c081L), le.getDouble(b), 0.0);
    assertEquals(0x3412c081, le.getInt(b));
    assertEquals(Float.intBitsToFloat(0x81c01234), be.getFloat(b), 0f);
    assertEquals((short) 0xc081, le.getShort(b));
    assertEquals((short) 0x81c0, be.getShort(b));
    assertEquals((short) 0x81c0, be.getShort(new int[] {0x81, 0xc0}));
    // getShort returns the signed short 0x81c0, getShort2 the unsigned value 33216.
    assertEquals(0x81c0, be.getShort2(new int[] {0x81, 0xc0}));
    assertEquals("12345678.00", le.FTS(1.2345678e7f, 0, 2));
  }

  /**
   * A mouse event on the plot at x, y with the given click count and no modifiers.
   */
  MouseEvent mouse(int id, int x, int y, int clicks) {
    return new MouseEvent(viewer.screen, id, 0L, 0, x, y, clicks, false);
  }

  @Test public void dragZoomsDoubleClickReturnsAndMouseShowsValues() throws Exception {
    viewer = new CMB2(1);
    viewer.loadIgorFile(write("x.pat", XRAY_PAT));
    DiffractionPlot p = viewer.screen;
    // The plot is painted once before any mouse event, as in every drag test here.
    p.update(p.getGraphics());
    p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 60, 1));
    p.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 300, 60, 1));
    p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 300, 60, 1));
    // A left drag from x 100 to 300 zooms to level 2 with a window inside 10 to 12.1.
    assertEquals(2, p.zoomValue);
    assertFalse(CMB2.fullPattern);
    p.update(p.getGraphics());
    float left = p.dataFrame.xMin, right = p.dataFrame.xMax;
    assertTrue(left > 10f && right < 12.1f && left < right);

    // Moving inside the zoomed plot shows a 2theta within the window and a positive intensity.
    p.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 200, 100, 0));
    float tth = Float.parseFloat(CMB2.tthLabel.getText());
    assertTrue(tth > left && tth < right);
    assertTrue(Float.parseFloat(CMB2.intensityLabel.getText()) > 0f);

    // A double-click press returns to the full pattern starting at 10.
    p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 200, 100, 2));
    assertEquals(0, p.zoomValue);
    assertTrue(CMB2.fullPattern);
    p.update(p.getGraphics());
    assertEquals(10f, p.dataFrame.xMin, 0f);
  }

  @Test public void releaseBeyondThePlotZoomsToItsEdge() throws Exception {
    viewer = new CMB2(1);
    viewer.loadIgorFile(write("x.pat", XRAY_PAT));
    DiffractionPlot p = viewer.screen;
    p.update(p.getGraphics());
    p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 60, 1));
    // Releasing two pixels short of the panel edge, past the plot, still zooms up to the plot's
    // right end.
    p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, p.getWidth() - 2, 60, 1));
    p.update(p.getGraphics());
    assertTrue(p.dataFrame.xMin > 10f && p.dataFrame.xMax > 12.05f);
  }

  @Test public void dragFromBelowTheZeroLineZoomsUpToThePlotTop() throws Exception {
    viewer = new CMB2(1);
    viewer.loadIgorFile(write("x.pat", XRAY_PAT));
    DiffractionPlot p = viewer.screen;
    p.update(p.getGraphics());
    // Pressing inside the band below the zero line zooms only in x; the y range stays at the full
    // plot height.
    int below = p.bottomEdge + p.dataFrame.baselineY + 10;  // the Diff curve and Bragg-mark band
    p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, below, 1));
    p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 200, below, 1));
    p.update(p.getGraphics());
    assertTrue(p.dataFrame.xMin > 10f && p.dataFrame.xMax < 12.1f);
    assertEquals(p.dataFrame.plotYMax, p.dataFrame.yMax, 0f);
  }

  @Test public void fcCurveIsDrawnInAZoomRightOfAnExcludedRegion() throws Exception {
    viewer = new CMB2(1);
    viewer.loadIgorFile(write("g.pat", "IGOR\nWAVES/D tth, yobs, ycal, delta\nBEGIN\n 10.0 100 110 -10\n"
        + " 10.1 120 115 5\n NaN NaN NaN NaN\n 12.0 130 125 5\n 12.1 90 95 -5\n 12.2 100 105 -5\n"
        + " 12.3 80 85 -5\nEND\n"));
    DiffractionPlot p = viewer.screen;
    p.update(p.getGraphics());
    DATA_FRAME d = p.dataFrame;
    // A 2theta is mapped to pixels as graphMargin + (value - xMin) * scaleX; 12.05 to 12.29 lies
    // right of the gap.
    int from = p.graphMargin + Math.round((12.05f - d.xMin) * d.scaleX);
    int to = p.graphMargin + Math.round((12.29f - d.xMin) * d.scaleX);
    p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, from, 20, 1));
    p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, to, 20, 1));
    BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    p.update(img.getGraphics());
    assertTrue(d.xMin > 12.0f);
    int red = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) & 0xffffff) == 0xc80000) red++;
    assertTrue(red > 50);
  }

  @Test public void curveBoxesSwitchTheirCurves() {
    viewer = new CMB2(1);
    viewer.fcCheckBox.setSelected(false);
    viewer.foCheckBox.setSelected(false);
    viewer.diffCheckBox.setSelected(false);
    viewer.braggCheckBox.setSelected(false);
    // Unticking the four boxes must turn all four curves off.
    assertFalse(viewer.screen.showRedCurve || viewer.screen.showBlackCurve || viewer.screen.showGreenCurve
        || viewer.screen.showBlueCurve);
  }
}
