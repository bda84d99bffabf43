/*
 * Drives the JSV viewer's menu items by sending their text to actionPerformed, as a menu click
 * would. Each test opens the bundled NaCl example, or a small cell file written to the temporary
 * folder, paints it once, and then checks JSV's static fields, its screen and the side windows,
 * files and dialogs that the items produce. Modal dialogs are answered by a Swing Timer that is
 * started before the item runs; it finds the showing dialog and acts on it from the event thread.
 * JSV keeps its state in static fields, so close disposes every window, restores the cell range
 * and flag, and deletes the working files each time.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JSV's menu items: the side windows and programs they open, driven as a user would. */
public class JSVMenusTest {

  /**
   * A new folder for each test, holding the input files the tests write; the viewer's own tmp.ucc,
   * tmp.pos and tmp_bond go to the working directory, and close removes them.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  JSV viewer;

  @After public void close() {
    for (Window w : Window.getWindows()) w.dispose();
    // Sets each axis back to the range 0..1, so a test that widens it (the polyhedra test sets
    // -0.5..0.5 before opening) cannot change how later tests expand their cells.
    for (float[] range : JSV.cell_dim) { range[0] = 0f; range[1] = 1f; }
    JSV.cell_changed = false;
    for (String f : new String[] {"tmp.ucc", "tmp.pos", "tmp_bond"}) new File(f).delete();
  }

  void open(String path) throws Exception {
    viewer = new JSV(path);
    // Waits for one complete paint on the event thread before the test reads the screen's atom
    // rows.
    SwingUtilities.invokeAndWait(() -> JSV.screen.paintImmediately(JSV.screen.getBounds()));
  }

  /**
   * Runs on the calling thread, so any dialog the item opens must already have an answer call
   * waiting for it.
   */
  void menu(String item) { viewer.actionPerformed(new ActionEvent(viewer, 0, item)); }

  String write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    PrintWriter w = new PrintWriter(f);
    w.print(text);
    w.close();
    return f.getPath();
  }

  @SuppressWarnings("unchecked")
  static <T extends Window> T window(Class<T> c) {
    // Returns the first showing window of class c, or null; the isInstance check makes the
    // unchecked cast hold.
    for (Window w : Window.getWindows()) if (c.isInstance(w) && w.isShowing()) return (T) w;
    return null;
  }

  /** Answers the next modal dialog of class c from the event thread while the menu item waits. */
  static <T extends Window> void answer(Class<T> c, Consumer<T> act) {
    // Fires every 100 ms on the event thread; it stops before act runs, so act is applied to one
    // window only once.
    Timer t = new Timer(100, null);
    t.addActionListener(e -> { T w = window(c); if (w != null) { t.stop(); act.accept(w); } });
    t.start();
  }

  @Test public void cellRangeRegeneratesAndAnUnchangedOkayChangesNothing() throws Exception {
    open("examples/NaCl.ucc");
    // Queued before the item because the item does not return until the dialog is closed.
    answer(CELLDIM.class, d -> d.jOk.doClick());
    menu("cell range");
    // Pressing OK on the values the dialog first offers counts as a change and moves the lower c
    // bound to -0.5.
    assertTrue(JSV.cell_changed);
    assertEquals(-0.5f, JSV.cell_dim[2][0], 0f);
    assertEquals(125, JSV.atomCount);
    // tmp.ucc keeps to the cell: its 8 atoms between the header and the symbol
    assertEquals(8 + 2, Files.readAllLines(new File("tmp.ucc").toPath()).size());
    // A second OK on the values now shown must leave cell_changed false.
    answer(CELLDIM.class, d -> d.jOk.doClick());
    menu("cell range");
    assertFalse(JSV.cell_changed);
  }

  @Test public void hidingASeedAtomHidesItsAtoms() throws Exception {
    open("examples/NaCl.ucc");
    menu("visible atoms");
    // After seed switch 0 is cleared, an atom must be visible exactly when column 4 of its row is
    // 2.
    viewer.visSwitch.setAtomSelected(0, false);
    for (int k = 0; k < JSV.atomCount; k++) {
      float[] r = JSV.screen.atoms[k];
      assertEquals(r[4] == 2f, JSV.screen.isAtomVisible((int) r[5]));
    }
  }

  @Test public void aColourPickLandsInItsField() throws Exception {
    open("examples/NaCl.ucc");
    menu("colours");
    JSVCOLORPICK pick = null;
    // The picker is a content-pane child of a showing frame; if several frames hold one, the last
    // one found is used.
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof JFrame)
        for (Component c : ((JFrame) w).getContentPane().getComponents()) if (c instanceof JSVCOLORPICK) pick = (JSVCOLORPICK) c;
    // The list index chooses which colour field a pick writes; index 2 is expected to be
    // canvasColor.
    pick.ch.setSelectedIndex(2);
    java.awt.Color before = JSV.canvasColor;
    pick.mousePressed(new MouseEvent(pick, MouseEvent.MOUSE_PRESSED, 0L, 0, 30, 80, 1, false));
    assertSame(pick.col, JSV.canvasColor);
    assertNotEquals(before, JSV.canvasColor);
    // Restores the static colour so later tests paint with the usual canvas.
    JSV.canvasColor = before;
  }

  @Test public void twoPickersEachWriteTheFieldChosenInTheirOwnList() throws Exception {
    open("examples/NaCl.ucc");
    java.awt.Color canvas = JSV.canvasColor, bond = JSV.bondColor;
    // Two pickers exist at once with indices 2 and 0; a press on the first must write only its own
    // field.
    JSVCOLORPICK first = new JSVCOLORPICK("canvas", canvas, 2);
    new JSVCOLORPICK("bonds", bond, 0);
    first.mousePressed(new MouseEvent(first, MouseEvent.MOUSE_PRESSED, 0L, 0, 30, 80, 1, false));
    java.awt.Color canvasAfter = JSV.canvasColor, bondAfter = JSV.bondColor;
    // The fields are restored before the asserts, so a failing assert cannot leave the changed
    // colours for later tests.
    JSV.canvasColor = canvas;
    JSV.bondColor = bond;
    assertSame(first.col, canvasAfter);
    assertSame(bond, bondAfter);
  }

  void click(int row) {
    SpectrumView s = JSV.screen;
    // Converts columns 1 and 2 of the row into pixels around the panel centre; y is negated
    // because screen y grows downward.
    int x = s.centerX + (int) s.atoms[row][1], y = s.centerY - (int) s.atoms[row][2];
    s.mousePressed(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    s.mouseReleased(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test public void polyhedraAroundNaAreClosedOctahedraWithOutwardNormals() throws Exception {
    // Widened before open so that the expansion uses -0.5..0.5 on every axis.
    for (float[] range : JSV.cell_dim) { range[0] = -0.5f; range[1] = 0.5f; }
    open("examples/NaCl.ucc");
    float[][] a = JSV.screen.atoms;
    // bonds of every Na-Cl pair at the distance of the front atom and its nearest other-species neighbour
    int front = JSV.atomCount - 1, best = -1;
    // best ends as the highest-index row that meets the test.
    for (int k = 0; k < front; k++)
      if (a[k][3] != a[front][3] && Math.abs(dist(a[k], a[front]) / JSV.unitScale - 2.82f) < 0.01f) best = k;
    ToggleLabel l = JSV.toggleLabels[12];
    // Option 12 makes the two clicks below bond every pair at the clicked distance.
    l.mousePressed(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
    click(front);
    click(best);
    assertEquals(54, JSV.bondCount);
    // The polyhedra item asks for the species at the centres.
    answer(VALUE_DIALOG.class, d -> { d.tf.setText("Na"); d.okay.dispatchEvent(new ActionEvent(d.okay, ActionEvent.ACTION_PERFORMED, "")); });
    menu("polyhedra");
    Map<Integer, float[]> byId = new HashMap<>();
    // Bonds and polygons refer to atoms by the id in column 5, not by row, so rows are looked up
    // by id.
    for (float[] r : a) byId.put((int) r[5], r);
    int octahedra = 0;
    for (int m = 0; m < JSV.markedCount; m++) {
      int id = JSV.markedAtoms[m];
      List<Integer> nb = new ArrayList<>();
      for (int b = 0; b < JSV.bondCount; b++)
        if (JSV.bonds[b][0] == id || JSV.bonds[b][1] == id) nb.add(JSV.bonds[b][0] + JSV.bonds[b][1] - id);
      // Only six-coordinated centres are checked as octahedra.
      if (nb.size() != 6) continue;
      octahedra++;
      Map<String, Integer> edges = new HashMap<>();
      int faces = 0;
      for (int f = 0; f < JSV.polygonCount; f++) {
        // Polygons are triangles stored as three consecutive ids.
        int[] v = {JSV.polygonVertexIds[3 * f], JSV.polygonVertexIds[3 * f + 1], JSV.polygonVertexIds[3 * f + 2]};
        // A face belongs to this centre when all three of its vertices are among the centre's
        // neighbours.
        if (!nb.contains(v[0]) || !nb.contains(v[1]) || !nb.contains(v[2])) continue;
        faces++;
        float[] n = JSV.polygonNormals[f], c = byId.get(id), out = new float[3];
        for (int i = 0; i < 3; i++) {
          edges.merge(Math.min(v[i], v[(i + 1) % 3]) + "-" + Math.max(v[i], v[(i + 1) % 3]), 1, Integer::sum);
          // Adds a third of each vertex minus the centre, so out is the face centroid seen from
          // the centre.
          for (int j = 0; j < 3; j++) out[j] += byId.get(v[i])[j] / 3f - c[j] / 3f;
        }
        // Each normal must have unit length and point away from the centre.
        assertEquals(1f, Math.sqrt(JSV.dot(n, n)), 1e-4);
        assertTrue(JSV.dot(n, out) > 0f);
      }
      // A closed octahedron has 8 faces and 12 edges, and each edge is shared by exactly two
      // faces.
      assertEquals(8, faces);
      assertEquals(12, edges.size());
      for (int e : edges.values()) assertEquals(2, e);
    }
    assertEquals(1, octahedra);
    // the twelve Na on the edges of the range have four Cl each: tetrahedra
    assertEquals(13, JSV.markedCount);
    // One octahedron of 8 faces plus twelve tetrahedra of 4 faces each gives 8 + 48 = 56
    // triangles.
    assertEquals(8 + 12 * 4, JSV.polygonCount);
    assertTrue(JSV.options[5]);
  }

  static float dist(float[] p, float[] q) {
    // Euclidean distance between p and q, built from JSV's minus and dot.
    return (float) Math.sqrt(JSV.dot(JSV.minus(p, q), JSV.minus(p, q)));
  }

  @Test public void saveAsPostScriptWritesSpheresAndTheTrailer() throws Exception {
    open("examples/NaCl.ucc");
    String name = new File(tmp.getRoot(), "nacl").getPath();
    // The name is given without an extension; the file is expected at name + ".ps".
    answer(GET_FN_FAC.class, d -> { d.nameField.setText(name); d.okButton.doClick(); });
    menu("save as PS");
    // The test reads the file only after this further paint has finished.
    SwingUtilities.invokeAndWait(() -> JSV.screen.paintImmediately(JSV.screen.getBounds()));
    String ps = new String(Files.readAllBytes(new File(name + ".ps").toPath()));
    // Splitting on the fill command gives one piece more than there are fills, so this asks for
    // more than 539 discs over the 27 atoms.
    assertTrue(ps.split(" C fill").length > 27 * 20);
    // The title line holds the file name and the spaced space-group symbol.
    assertTrue(ps.contains("(NaCl.ucc   F m -3 m)"));
    assertTrue(ps.trim().endsWith("showpage\n%%Trailer\n%%EOF"));
  }

  @Test public void greyPostScriptShadesTheSpheresOfTheDefaultView() throws Exception {
    open("examples/NaCl.ucc");
    String name = new File(tmp.getRoot(), "grey").getPath();
    // writePS, the switch to grey and the paint run in one event-thread task, so no other paint
    // can come between them.
    SwingUtilities.invokeAndWait(() -> {
      viewer.writePS(name, 1f, "grey");
      JSV.screen.psColor = false;
      JSV.screen.paintImmediately(JSV.screen.getBounds());
    });
    String ps = new String(Files.readAllBytes(new File(name + ".ps").toPath()));
    assertTrue(ps.split(" C fill").length > 27 * 20);
    // the first, outermost disc of each sphere has the sphere's own grey, black only for a black atom
    assertFalse(ps.contains("\n0.0 setgray "));
  }

  @Test public void unitCellDataListsTheCellsAtoms() throws Exception {
    open("examples/NaCl.ucc");
    menu("unit cell data");
    CellList list = window(CellList.class);
    assertEquals(8, list.atomCount);
    // The field text holds a literal backslash before the padded species name.
    assertEquals("1\\  Na", list.atomFields[0][0].getText());
    assertEquals("Fm-3m", list.valueLabels[10].getText());
  }

  @Test public void unitCellDataWithoutTheSymbolLineOrWithoutItsFile() throws Exception {
    // No symbol line follows the atoms, so label 10 must stay empty.
    CellList list = new CellList(write("c.ucc", "2 5.64 5.64 5.64 90 90 90 0 0 0 225 1 15\nNa 11 0 0 0\nCl 17 0.5 0.5 0.5\n"), "c");
    assertEquals("2\\  Cl", list.atomFields[1][0].getText());
    assertEquals("", list.valueLabels[10].getText());
    // Passes if building from a file that does not exist throws nothing.
    new CellList(new File(tmp.getRoot(), "none.ucc").getPath(), "none");
  }

  @Test public void spaceGroup230InATableThatEndsWithIt() throws Exception {
    List<String> table = Files.readAllLines(new File("lib/jsv.sgr").toPath());
    // subList stops before "#231", so the written table holds group 230's block and ends with it.
    String sgr = write("230.sgr", String.join("\n", table.subList(table.indexOf("#230"), table.indexOf("#231"))) + "\n");
    SGINFO info = new SGINFO(sgr, 230, 1, "");
    assertEquals("Ia-3d", info.symbolField.getText());
    assertEquals("48", info.multiplicityField.getText());
  }

  @Test public void spaceGroupInfoShowsSymbolAndPositions() throws Exception {
    open("examples/NaCl.ucc");
    menu("space group info");
    SGINFO info = window(SGINFO.class);
    assertEquals("Fm-3m", info.symbolField.getText());
    assertEquals("48", info.multiplicityField.getText());
    assertTrue(info.positionsArea.getText().startsWith(" 1. X Y Z\n"));
    // The text ends with a newline, so the area counts one empty last line; 25 text lines remain.
    assertEquals(25, info.positionsArea.getLineCount() - 1);
  }

  @Test public void equivalentPositionsInPMinusOneAreTheTwoInversionMates() throws Exception {
    // Group 2 with a general position gives the position and its inversion mate.
    open(write("p1.ucc", "1 5 6 7 80 85 95 0 0 0 2 1 0\nX 6 0.1 0.2 0.3\nP -1\n"));
    answer(VALUE_DIALOG.class, d -> { d.tf.setText("0.1 0.2 0.3"); d.okay.dispatchEvent(new ActionEvent(d.okay, ActionEvent.ACTION_PERFORMED, "")); });
    menu("equivalent positions");
    List<String> lines = Files.readAllLines(new File("tmp.pos").toPath());
    assertEquals(2, lines.size());
    // 1 - 0.1 = 0.9 and so on; repeated spaces are collapsed before comparing.
    assertEquals("0.9000 0.8000 0.7000", lines.get(1).trim().replaceAll(" +", " "));
    assertNotNull(window(JSV_EDIT.class));
  }

  @Test public void equivalentPositionsOfACornerAndOfATinyCoordinate() throws Exception {
    open(write("p1.ucc", "1 5 6 7 80 85 95 0 0 0 1 1 0\nX 6 0.1 0.2 0.3\nP 1\n"));
    // Called directly, so no dialog needs an answer.
    viewer.equivalentPositions("0 0 0");
    // In P 1 the origin has no equivalent position but itself.
    assertEquals(1, Files.readAllLines(new File("tmp.pos").toPath()).size());
    viewer.load(write("pm1.ucc", "1 5 6 7 80 85 95 0 0 0 2 1 0\nX 6 0.1 0.2 0.3\nP -1\n"));
    viewer.equivalentPositions("0.00012345 0.2 0.3");
    // The coordinate is written to four decimals, so 0.00012345 becomes 0.0001.
    assertEquals("0.0001 0.2000 0.3000", Files.readAllLines(new File("tmp.pos").toPath()).get(0).trim().replaceAll(" +", " "));
  }

  @Test public void operatorsFromAFileReexpandTheSeeds() throws Exception {
    open("examples/NaCl.ucc");
    viewer.expandWithOperators(write("ops", "X Y Z\n"));
    // without the F centring: Na on the 8 corners, Cl in the middle
    assertEquals(9, JSV.atomCount);
  }

  @Test public void unitCellViewerOpensOnTheLoadedCell() throws Exception {
    open("examples/NaCl.ucc");
    menu("unit cell viewer");
    // The angles are shown as floats, with a trailing ".0".
    assertEquals("5.64 5.64 5.64 90.0 90.0 90.0", window(JSVCELL.class).unitCellField.getText());
  }

  @Test public void powderPatternsOpensTheDifViewer() throws Exception {
    open("examples/NaCl.ucc");
    menu("powder patterns");
    CMB2 cmb = window(CMB2.class);
    // A title line, a line of scan parameters, then four values.
    cmb.loadDataFile(write("s.dif", "NaCl scan\n20.0 0.5 1.54056 0 0 21.5 4\n5 9 7 3 -1\n"));
    assertEquals(0, cmb.mode);
    assertEquals(4, cmb.screen.dataFrame.dataCount);
    assertEquals("NaCl scan", CMB2.infoLabel.getText());
  }
}
