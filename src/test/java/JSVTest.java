/*
 * Checks how JSV expands the atoms of a cell file: its depth order, counts under centring,
 * inversion or group 0, a setting the table lacks, and operators read from a file. It also checks
 * the mouse modes chosen with toggle labels: distance logging, adding and removing bonds, polygon
 * drawing and spinning. Labels are pressed and atoms are clicked with synthesized MouseEvents at
 * each atom's projected point. Teardown stops any render thread by setting stopRequested and
 * joining it before it disposes the windows, then deletes tmp.ucc and tmp_bond from the working
 * directory.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSVTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  JSV viewer;

  @After public void close() throws Exception {
    // Joined so the thread has ended before the windows go, and nulled so the next test does not
    // find it.
    if (JSV.renderThread != null) { JSV.stopRequested = true; JSV.renderThread.join(); JSV.renderThread = null; }
    // The distance log is its own window and is disposed apart from the viewer.
    if (viewer != null) { JSV.screen.distanceLog.dispose(); viewer.dispose(); }
    new File("tmp.ucc").delete();
    new File("tmp_bond").delete();
  }

  JSV open(String path) throws Exception {
    viewer = new JSV(path);
    SwingUtilities.invokeAndWait(() -> JSV.screen.paintImmediately(JSV.screen.getBounds()));
    return viewer;
  }

  String write(String text) throws Exception {
    // newFile gives each written file a new name in the test's folder.
    File f = tmp.newFile();
    PrintWriter w = new PrintWriter(f);
    w.print(text);
    w.close();
    return f.getPath();
  }

  void click(int row) {
    SpectrumView s = JSV.screen;
    int x = s.centerX + (int) s.atoms[row][1], y = s.centerY - (int) s.atoms[row][2];
    s.mousePressed(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    s.mouseReleased(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  void press(int option) {
    ToggleLabel l = JSV.toggleLabels[option];
    // A left press at (1, 1) inside the label, which is how the label is expected to switch its
    // option.
    l.mousePressed(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
  }

  /** The front atom and, of its Na-Cl neighbours (2.82 A), the one nearest the viewer. */
  int[] neighbours() {
    float[][] a = JSV.screen.atoms;
    // The last row has the greatest column 0, because the rows are sorted by it.
    int front = JSV.atomCount - 1, best = -1;
    for (int k = 0; k < front; k++) {
      // Screen distance divided by unitScale gives Angstroms, which are compared with the Na-Cl
      // distance of 2.82.
      float d = (float) Math.sqrt(Math.pow(a[k][0] - a[front][0], 2) + Math.pow(a[k][1] - a[front][1], 2)
          + Math.pow(a[k][2] - a[front][2], 2)) / JSV.unitScale;
      if (a[k][3] != a[front][3] && Math.abs(d - 2.82f) < 0.01f) best = k;
    }
    return new int[] {front, best};
  }

  @Test public void naclExpandsToTwentySevenDepthSortedAtomsAndWritesTheCell() throws Exception {
    open("examples/NaCl.ucc");
    assertEquals(27, JSV.atomCount);
    int na = 0, cl = 0;
    float far = 0f;
    for (int k = 0; k < 27; k++) {
      float[] r = JSV.screen.atoms[k];
      // Column 3 holds 10 for Na and 16 for Cl.
      if (r[3] == 10) { na++; assertEquals("Na", JSV.screen.atomLabels[k]); }
      if (r[3] == 16) { cl++; assertEquals("Cl", JSV.screen.atomLabels[k]); }
      // Rows must ascend by column 0, the depth used for drawing.
      if (k > 0) assertTrue(JSV.screen.atoms[k - 1][0] <= r[0]);
      assertTrue(JSV.atomShown[(int) r[5]]);
      far = Math.max(far, (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]));
    }
    assertEquals(14, na);
    assertEquals(13, cl);
    // the cell is centred on the origin: the corner atoms lie half a body diagonal away
    assertEquals(5.64f * Math.sqrt(3) / 2, far / JSV.unitScale, 1e-3);
    assertEquals(2, JSV.atomInFilter.length);
    assertEquals(179.41f, JSV.cellParams[6], 0.01f);
    BufferedReader r = new BufferedReader(new FileReader("tmp.ucc"));
    // The rewritten cell starts with its 8 atoms and the six cell parameters.
    assertTrue(r.readLine().trim().startsWith("8 5.64 5.64 5.64 90.0 90.0 90.0"));
    int lines = 0;
    for (String s = r.readLine(); s != null; s = r.readLine()) lines++;
    r.close();
    // Eight atom lines follow the header, plus one more line.
    assertEquals(8 + 1, lines);
  }

  @Test public void centringAndInversionGiveTheirMultiplicity() throws Exception {
    open(write("1 5 6 7 90 90 90 0 0 0 23 1 0\nX 6 0.1 0.2 0.3\nI 2 2 2\n"));
    // Group 23, setting 1, puts a general position on 8 sites.
    assertEquals(8, JSV.atomCount);
    viewer.load(write("1 5 6 7 80 85 95 0 0 0 2 1 0\nX 6 0.1 0.2 0.3\nP -1\n"));
    assertEquals(2, JSV.atomCount);
    // group 0: the seeds are only repeated over the cell, CsCl's 8 corners and its centre
    viewer.load(write("2 4.12 4.12 4.12 90 90 90 0 0 0 0 1 0\nCs 55 0 0 0\nCl 17 0.5 0.5 0.5\nP m -3 m\n"));
    assertEquals(9, JSV.atomCount);
  }

  @Test public void aSettingMissingFromTheTableGivesNoAtomsAndOperatorsFromAFileStillExpand() throws Exception {
    open(write("2 5.64 5.64 5.64 90 90 90 0 0 0 225 2 0\nNa 11 0 0 0\nCl 17 0.5 0.5 0.5\nF m -3 m\n"));
    // Setting 2 of group 225 is absent from the table, so no atom is generated.
    assertEquals(0, JSV.atomCount);
    viewer.expandWithOperators(write("X Y Z\n"));
    assertEquals(9, JSV.atomCount);
  }

  @Test public void anAtomOnTheCornerFillsAllEightCornersAndACappedExpansionStaysInItsRows() throws Exception {
    open(write("1 4 4 4 90 90 90 0 0 0 1 1 0\nX 6 0 0 0\nP 1\n"));
    // A coordinate of 0 also lies at 1 along each axis, so one seed fills all 8 corners.
    assertEquals(8, JSV.atomCount);
    SPGR spgr = new SPGR("lib/jsv.sgr", 100, tmp.getRoot().getPath() + "/", "t");
    // The range 0..3 on every axis asks for more points than the array holds; the count must end
    // equal to the array's length and not run past it.
    spgr.generatePoints(225, 1, new float[][] {{0f, 0f, 0f, 10f}, {0.5f, 0.5f, 0.5f, 16f}}, new String[] {"Na", "Cl"}, 2,
        new float[][] {{0f, 3f}, {0f, 3f}, {0f, 3f}});
    assertEquals(spgr.points.length, spgr.pointCount);
  }

  @Test public void distanceModeLogsTheNaClNeighbourDistance() throws Exception {
    open("examples/NaCl.ucc");
    // Option 9 logs the distance between the two atoms clicked next.
    press(9);
    int[] pair = neighbours();
    click(pair[0]);
    click(pair[1]);
    String log = JSV.screen.distanceLog.logArea.getText().trim();
    // The number after "= " in the log must be 2.82 within 0.005.
    assertEquals(2.82f, Float.parseFloat(log.substring(log.indexOf("= ") + 2)), 0.005f);
  }

  @Test public void addBondAndRemoveBondChangeTheBondCount() throws Exception {
    open("examples/NaCl.ucc");
    int[] pair = neighbours();
    // Option 11 adds a bond between two clicked atoms; pressing it again turns it off before
    // option 13 removes one.
    press(11);
    click(pair[0]);
    click(pair[1]);
    assertEquals(1, JSV.bondCount);
    press(11);
    press(13);
    // The clicks are in the opposite order, and the bond must still be found.
    click(pair[1]);
    click(pair[0]);
    assertEquals(0, JSV.bondCount);
  }

  @Test public void toggleLabelSetsItsOptionAndClearsTheExcludedOnes() throws Exception {
    open("examples/NaCl.ucc");
    // Option 9 excludes 0, 1, 3 and 10, so pressing it clears 3 and 10, which were set first.
    press(3);
    press(10);
    press(9);
    assertTrue(JSV.options[9]);
    assertFalse(JSV.options[0] || JSV.options[1] || JSV.options[3] || JSV.options[10]);
    assertTrue(JSV.toggleLabels[9].getState());
    assertFalse(JSV.toggleLabels[0].getState());
    press(16);
    assertTrue(JSV.options[16]);
    // Option 7 clears option 16.
    press(7);
    assertFalse(JSV.options[16]);
  }

  @Test public void polygonWithACutCornerDrawsWithoutReadingPastTheRows() throws Exception {
    open("examples/NaCl.ucc");
    float[][] a = JSV.screen.atoms;
    JSV.polygonCount = 1;
    for (int i = 0; i < 3; i++) JSV.polygonVertexIds[i] = (int) a[i][5];
    JSV.polygonNormals[0] = new float[] {1f, 0f, 0f};
    // Hides the first vertex, so the triangle has one corner that is not shown.
    JSV.atomShown[(int) a[0][5]] = false;
    // Option 5 switches on polygon drawing.
    press(5);
    SwingUtilities.invokeAndWait(() -> JSV.screen.paintImmediately(JSV.screen.getBounds()));
    // After the paint, polygon 0 must still be marked pending.
    assertTrue(JSV.screen.polygonPending[0]);
  }

  @Test public void spinRunsUntilEscape() throws Exception {
    open("examples/NaCl.ucc");
    viewer.actionPerformed(new ActionEvent(viewer, 0, "spin about Y"));
    Thread spin = JSV.renderThread;
    // After half a second the thread must still be running and angleY must have left 15.
    Thread.sleep(500);
    assertTrue(spin.isAlive());
    assertTrue(JSV.screen.angleY != 15f);
    SpectrumView s = JSV.screen;
    // Escape must end the spin within one second.
    s.keyPressed(new KeyEvent(s, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
    spin.join(1000);
    assertFalse(spin.isAlive());
  }
}
