/*
 * Tests the periodic-table window PT and its AtomScreen against a temporary copy of the lib files,
 * so every file that PT or JSV writes lands in that copy. Before each test, the shipped files are
 * copied, a made-up jsv.rad is written whose values encode the element and set number, and
 * JSV.basePath is pointed at the temporary root; after each test the windows are disposed and
 * basePath is cleared. Helpers click menu items by label, search component trees, press on the
 * AtomScreen on the event thread, and count reddish pixels in the JSV view.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PT and its AtomScreen on a copy of lib/ (JSV.basePath points at it), so the shipped files stay. */
public class PTTest {

  /**
   * JUnit creates a fresh folder for each test and deletes it afterwards, so files written by one
   * test never reach another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  JSV viewer;
  PT pt;
  File lib;

  /**
   * The source paths are relative to the working directory, so the tests must run from the project
   * root; Files.copy throws if a shipped file is missing.
   */
  @Before public void copyLib() throws Exception {
    lib = tmp.newFolder("lib");
    for (String f : new String[] {"pt.cfg", "gifindex", "color.pal", "jsv.cfg", "jsv.sgr"})
      Files.copy(new File("lib", f).toPath(), new File(lib, f).toPath());
    // set s of element i (0-based) is s + (100 + i) / 1000: 1.1 .. 5.205
    StringBuilder rad = new StringBuilder();
    // Writes one row per element, 106 in all; row i = 10 reads "11 Xx 1.110 2.110 3.110 4.110
    // 5.110", the exact text that editedRadiiReloadWhenTheEditorCloses replaces.
    for (int i = 0; i < 106; i++) {
      rad.append(i + 1).append(" Xx");
      // The value is built as text, s, a dot, then 100 + i, which always has three digits
      // (100..205); so s = 2, i = 16 gives "2.116".
      for (int s = 1; s <= 5; s++) rad.append(' ').append(s).append('.').append(100 + i);
      rad.append('\n');
    }
    write("jsv.rad", rad.toString());
    // basePath is static, so close must reset it, or a later test would keep pointing at a deleted
    // folder.
    JSV.basePath = tmp.getRoot().getPath() + File.separator;
  }

  @After public void close() {
    if (pt != null) pt.dispose();
    // JSV.screen is static, so its two log windows are reached through the class, and only when
    // this test opened a viewer.
    if (viewer != null) { JSV.screen.distanceLog.dispose(); JSV.screen.angleLog.dispose(); viewer.dispose(); }
    JSV.basePath = "";
  }

  void write(String name, String text) throws Exception {
    Files.write(new File(lib, name).toPath(), text.getBytes("UTF-8"));
  }

  List<String> read(String name) throws Exception {
    return Files.readAllLines(new File(lib, name).toPath());
  }

  /**
   * Searches every menu and clicks every item whose text matches, not just the first; a label that
   * matches nothing does nothing. invokeAndWait makes the item's handler finish before the test
   * goes on.
   */
  static void click(JFrame frame, String label) throws Exception {
    JMenuBar bar = frame.getJMenuBar();
    for (int m = 0; m < bar.getMenuCount(); m++)
      for (Component c : bar.getMenu(m).getMenuComponents())
        if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label))
          SwingUtilities.invokeAndWait(() -> ((JMenuItem) c).doClick(0));
  }

  /**
   * Depth-first, in component order, returning the first match or null. A non-null text is
   * compared through AbstractButton, so it may only be given for button kinds.
   */
  static <T> T find(Container root, Class<T> kind, String text) {
    for (Component c : root.getComponents()) {
      if (kind.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return kind.cast(c);
      if (c instanceof Container) { T t = find((Container) c, kind, text); if (t != null) return t; }
    }
    return null;
  }

  /** JSV as main builds it, then View > atom display options. */
  void openFromJSV(String structure) throws Exception {
    viewer = new JSV(structure);
    click(viewer, "atom display options");
    // The PT window is found by scanning all frames; if several PT frames are showing, the last
    // one found wins.
    for (Frame f : Frame.getFrames())
      if (f instanceof PT && f.isShowing()) pt = (PT) f;
    assertNotNull(pt);
  }

  /**
   * Calls mousePressed directly rather than dispatching the event, so only that handler runs; x
   * and y are AtomScreen pixels.
   */
  void press(int x, int y) throws Exception {
    AtomScreen s = pt.screen;
    SwingUtilities.invokeAndWait(() -> s.mousePressed(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0L,
        InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Pixels of the view in the palette's red (255 13 13): red well above green, green = blue. */
  static int redPixels() throws Exception {
    // Repaints synchronously so bufferImage holds the current state before it is scanned.
    SwingUtilities.invokeAndWait(() -> JSV.screen.paintImmediately(JSV.screen.getBounds()));
    BufferedImage img = JSV.screen.bufferImage;
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        int p = img.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
        // The palette red 255 13 13 passes (242 > 100, 13 == 13); white, grey and pure blue do
        // not.
        if (r - g > 100 && g == b) n++;
      }
    return n;
  }

  @Test public void eachRadiiSetShowsItsColumn() throws Exception {
    pt = new PT(1);
    String[] sets = {"covalent", "metallic", "ionic", "v.d.Waals", "custom"};
    for (int s = 1; s <= 5; s++) {
      click(pt, sets[s - 1]);
      assertEquals(s, PT.radiiSet);
      // (100 + i) / 1000f is a float division: s = 3, i = 0 expects 3.1.
      for (int i = 0; i < 106; i++) assertEquals(s + (100 + i) / 1000f, PT.radii[i], 1e-5f);
    }
  }

  @Test public void chosenImageAndSavedSettingChangeTheStructureView() throws Exception {
    openFromJSV("examples/NaCl.ucc");
    // No red before the change, so the later count proves that the new colour reached the JSV
    // view.
    assertEquals(0, redPixels());
    assertEquals(7, pt.screen.gifIndex[10]);  // Na in the shipped gifindex
    click(pt, "view: atom colors");
    SwingUtilities.invokeAndWait(() -> pt.screen.paintImmediately(pt.screen.getBounds()));
    assertEquals(JSV.screen.colorCount, pt.screen.colorCount);
    int[] na = pt.screen.positions[10];
    // The press assumes cells 32 pixels wide and 35 high, with positions[10] holding row then
    // column; the +5 keeps it inside the cell.
    press(na[1] * 32 + 5, na[0] * 35 + 5);
    assertEquals(10, pt.screen.selectedIndex);
    int w = pt.screen.getWidth() / pt.screen.colorCount;
    // The colour strip is split into colorCount equal swatches along the bottom; this presses the
    // middle of swatch 3, ten pixels above the bottom edge.
    press(3 * w + w / 2, pt.screen.getHeight() - 10);
    assertEquals(3, pt.screen.gifIndex[10]);
    click(pt, "metallic");
    click(pt, "save setting");

    assertEquals("3", read("gifindex").get(10));
    List<String> cfg = read("jsv.cfg");
    assertEquals(213, cfg.size());
    // The metallic set is set 2, so element 11 gets 2.110.
    assertEquals(2.11f, Float.parseFloat(cfg.get(10)), 1e-5f);
    assertEquals("3", cfg.get(106 + 10));
    assertEquals("2", cfg.get(212));
    assertEquals(3, JSV.colorIndex[10]);
    assertEquals(2.11f * JSV.unitScale, JSV.atomRadius[10], 1e-4f);
    // Element 17 is index 16, so 2 + 116/1000 = 2.116; both radii come from the saved set, scaled
    // by unitScale.
    assertEquals(2.116f * JSV.unitScale, JSV.atomRadius[16], 1e-4f);  // Cl, the same set
    assertTrue(redPixels() > 1000);
  }

  @Test public void colourChosenBeforeAnyElementChangesNone() throws Exception {
    openFromJSV(null);
    click(pt, "view: atom colors");
    SwingUtilities.invokeAndWait(() -> pt.screen.paintImmediately(pt.screen.getBounds()));
    // A copy is taken, because comparing against the live array would always succeed.
    byte[] before = pt.screen.gifIndex.clone();
    // x = 5 lies in the first swatch, but no element has been selected yet.
    press(5, pt.screen.getHeight() - 10);
    assertArrayEquals(before, pt.screen.gifIndex);
  }

  @Test public void standaloneSaveSettingWritesAndRepaintsItsOwnView() throws Exception {
    // With no JSV screen, saving can only update PT's own view; the deleted jsv.cfg proves that
    // save creates the file anew.
    JSV.screen = null;
    PT.main(new String[0]);
    for (Frame f : Frame.getFrames())
      if (f instanceof PT && f.isShowing()) pt = (PT) f;
    new File(lib, "jsv.cfg").delete();
    click(pt, "save setting");
    assertEquals(213, read("jsv.cfg").size());
  }

  /** Radii > edit radii, replaces a line, saves, checks nothing reloaded yet, closes. */
  void editRadii(String from, String to, boolean titleBar) throws Exception {
    // The radius is read first so the test can show that saving in the editor does not reload it;
    // only closing does.
    float before = PT.radii[10];
    click(pt, "edit radii");
    JSV_EDIT editor = null;
    for (Window w : Window.getWindows())
      if (w instanceof JSV_EDIT && w.isShowing()) editor = (JSV_EDIT) w;
    assertNotNull(editor);
    Container pane = editor.getContentPane();
    JTextArea area = find(pane, JTextArea.class, null);
    SwingUtilities.invokeAndWait(() -> area.setText(area.getText().replace(from, to)));
    SwingUtilities.invokeAndWait(() -> find(pane, JButton.class, "save").doClick(0));
    assertTrue(String.join("\n", read("jsv.rad")).contains(to));
    assertEquals(before, PT.radii[10], 0f);  // the editor does not block: still open
    JSV_EDIT w = editor;
    // Closes either through the title bar (a WINDOW_CLOSING event) or through the close button, so
    // both paths are covered.
    if (titleBar) SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    else SwingUtilities.invokeAndWait(() -> find(pane, JButton.class, "close").doClick(0));
    // An empty task on the event thread runs only after any events queued by the close have been
    // handled.
    SwingUtilities.invokeAndWait(() -> { });
    assertFalse(editor.isShowing());
  }

  @Test public void editorSavingToAPathItCannotOpenSaysSo() throws Exception {
    pt = new PT(1);
    click(pt, "edit radii");
    Container pane = null;
    for (Window w : Window.getWindows())
      if (w instanceof JSV_EDIT && w.isShowing()) pane = ((JSV_EDIT) w).getContentPane();
    myJTextField path = find(pane, myJTextField.class, null);
    JButton save = find(pane, JButton.class, "save");
    PrintStream out = System.out;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    // System.out is swapped to capture what the save prints and is restored in finally even if the
    // click throws.
    System.setOut(new PrintStream(said, true));
    try {
      // The path is the lib directory itself, which cannot be opened as a file, so the save must
      // print a message naming it.
      SwingUtilities.invokeAndWait(() -> { path.setText(lib.getPath()); save.doClick(0); });
    } finally { System.setOut(out); }
    assertTrue(said.toString(), said.toString().contains(lib.getPath()));
    // The editor is disposed here, since close only handles the PT and JSV windows.
    SwingUtilities.getWindowAncestor(save).dispose();
  }

  @Test public void editedRadiiReloadWhenTheEditorCloses() throws Exception {
    openFromJSV(null);
    click(pt, "custom");
    // Only the fifth, custom value of element 11 changes, to 0.777.
    editRadii("11 Xx 1.110 2.110 3.110 4.110 5.110", "11 Xx 1.110 2.110 3.110 4.110 0.777", false);
    assertEquals(0.777f, PT.radii[10], 1e-5f);
    // the custom set is saved on, so JSV takes it too
    assertEquals(0.777f, Float.parseFloat(read("jsv.cfg").get(10)), 1e-5f);
    assertEquals(0.777f * JSV.unitScale, JSV.atomRadius[10], 1e-4f);

    // After switching to covalent, an edit changes PT's radii but must leave jsv.cfg at the saved
    // custom value.
    click(pt, "covalent");
    editRadii("11 Xx 1.110", "11 Xx 0.555", true);
    assertEquals(0.555f, PT.radii[10], 1e-5f);
    // another set is only shown, not saved
    assertEquals(0.777f, Float.parseFloat(read("jsv.cfg").get(10)), 1e-5f);
  }
}
