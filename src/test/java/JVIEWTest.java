/*
 * Tests JVIEW, a viewer of value maps read from text files made of a title line, six cell
 * parameters, lines of "a b c value" and a closing "end". Each test writes a ten-point grid into
 * the temporary folder and opens it. It then sends menu commands as action events and checks
 * JVIEW's static fields, its PointCloudPanel, images painted off screen into a BufferedImage, and
 * the GIF and PostScript files written. Threshold, plot style and cell box are static and menu
 * commands change them, so they are reset before every test, and every window is disposed
 * afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JVIEWTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  JVIEW viewer;

  @Before public void defaults() {
    JVIEW.thresholdLevel = 0f;
    JVIEW.plotStyle = 2;
    JVIEW.cellBoxVisible = true;
  }

  @After public void close() {
    if (viewer != null) viewer.dispose();
    for (Window w : Window.getWindows()) w.dispose();
  }

  String write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    PrintWriter w = new PrintWriter(f);
    w.print(text);
    w.close();
    return f.getPath();
  }

  /** Ten points of value 1..10 on a 4 x 3 grid in the b-c plane, at a = 0.5. */
  String grid(String title, String cell) {
    StringBuffer s = new StringBuffer(title + "\n" + cell + "\n");
    for (int i = 0; i < 10; i++)
      s.append("0.5 " + (i % 4) / 3f + " " + (i / 4) / 2f + " " + (i + 1) + "\n");
    return s.append("end\n").toString();
  }

  JVIEW open(String cell) throws Exception {
    viewer = new JVIEW(write("map.xrd.jfm", grid("Fourier synthesis", cell)));
    return viewer;
  }

  void menu(String command) {
    viewer.actionPerformed(new ActionEvent(viewer, ActionEvent.ACTION_PERFORMED, command));
  }

  /** Paints the panel as the window does, returns what it drew. */
  BufferedImage paint() throws Exception {
    final BufferedImage[] img = new BufferedImage[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        PointCloudPanel p = JVIEW.screen;
        // The image takes the panel's current size, and the painting happens on the event thread
        // as a window paint would.
        img[0] = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        p.paint(img[0].getGraphics());
      }
    });
    return img[0];
  }

  float[] corner(int id) {
    // Cell corners are the vertex rows whose column 3 equals the id.
    for (float[] v : JVIEW.screen.vertices) if (v[3] == id) return v;
    return null;
  }

  float[] edge(int from, int to) {
    float[] a = corner(from), b = corner(to);
    return new float[] {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
  }

  boolean drawn(BufferedImage img, int point, int dx) {
    PointCloudPanel p = JVIEW.screen;
    // Projects the point the way the panel does; dx moves the probe sideways, to test whether a
    // mark is wider than one pixel.
    int x = (int) (p.centerX + p.points[point][1] * p.scale) + dx;
    int y = (int) (p.centerY - p.points[point][2] * p.scale);
    // Any non-black pixel counts as drawn.
    return (img.getRGB(x, y) & 0xffffff) != 0;
  }

  int pointOfValue(float v) {
    for (int i = 0; i < JVIEW.pointCount; i++) if (JVIEW.screen.points[i][3] == v) return i;
    return -1;
  }

  @Test public void loadsPointsCellAndTitleKind() throws Exception {
    open("4 5 6 90 90 120");
    assertTrue(JVIEW.dataLoaded);
    assertEquals(10, JVIEW.pointCount);
    // A title beginning "Fourier" becomes "Fourier map"; "Patterson" and "voids" give "Patterson
    // map" and "Interstitials" below.
    assertEquals("Fourier map", JVIEW.TEXT);
    assertEquals(10f, JVIEW.maxValue, 0f);
    assertEquals(6f, JVIEW.cellParams[2], 0f);
    // Angles are stored in radians: 120 degrees is 2pi/3.
    assertEquals(Math.PI * 2 / 3, JVIEW.cellParams[5], 1e-5);
    viewer.loadFile(write("p.jfm", "Patterson\n4 5 6 90 90 90\n0 0 0 3\n1 1 1 2\nend\n"));
    assertEquals("Patterson map", JVIEW.TEXT);
    assertEquals(2, JVIEW.pointCount);
    viewer.loadFile(write("i.jfm", "voids\n4 5 6 90 90 90\n0 0 0 3\nend\n"));
    assertEquals("Interstitials", JVIEW.TEXT);
    // a missing file leaves the map shown
    viewer.loadFile(new File(tmp.getRoot(), "gone.jfm").getPath());
    assertEquals(1, JVIEW.pointCount);
    assertEquals(1, JVIEW.screen.points.length);
    assertEquals(3f, JVIEW.maxValue, 0f);
    // Painting must still work after the failed load.
    paint();
  }

  @Test public void reloadRepaintsTheMap() throws Exception {
    open("5 5 5 90 90 90");
    boolean[] asked = {false};
    // Records whether the screen was marked for repainting during reload.
    RepaintManager.setCurrentManager(new RepaintManager() {
      public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        asked[0] |= c == JVIEW.screen;
        super.addDirtyRegion(c, x, y, w, h);
      }
    });
    try {
      menu("reload");
    } finally {
      // Restores the default manager even if reload throws, so later tests paint normally.
      RepaintManager.setCurrentManager(null);
    }
    assertTrue(asked[0]);
  }

  @Test public void mainAppendsXrdAndLoadsTheNamedFile() throws Exception {
    String path = write("cli.xrd", grid("Fourier", "5 5 5 90 90 90"));
    try {
      // The path is passed without ".xrd"; main must add it back and load that file.
      JVIEW.main(new String[] {path.substring(0, path.length() - 4)});
    } finally {
      // Resets the static standalone flag for the tests that follow.
      JVIEW.standalone = false;
    }
    assertEquals(path, JVIEW.filePath);
    assertEquals(10, JVIEW.pointCount);
  }

  @Test public void rhombohedralCellMatrixKeepsEdgeLengths() throws Exception {
    open("5 5 5 60 60 60");
    float[][] m = JVIEW.cellMatrix;
    for (int i = 0; i < 3; i++)
      assertEquals(5f, Math.sqrt(m[i][0] * m[i][0] + m[i][1] * m[i][1] + m[i][2] * m[i][2]), 1e-4);
    // With 60-degree angles, a . b = 5 * 5 * cos 60 = 12.5.
    assertEquals(12.5f, m[0][0] * m[1][0] + m[0][1] * m[1][1] + m[0][2] * m[1][2], 1e-3);
  }

  @Test public void orientationUvwAndHklTurnTheViewAxis() throws Exception {
    open("5 6 7 90 110 90");
    menu("0 0 1");                                  // [001]: the c edge points at the viewer
    float[] c = edge(0, 4);
    assertEquals(0f, c[1], 1e-3 * Math.abs(c[0]));
    assertEquals(0f, c[2], 1e-3 * Math.abs(c[0]));
    assertEquals("0 0 1", JVIEW.screen.axisString);
    viewer.modeCombo.setSelectedIndex(1);           // (001): a and b lie in the screen plane
    viewer.orientField.setText("0 0 1");
    viewer.orientButton.doClick();
    float[] a = edge(0, 1), b = edge(0, 3);
    // Both a and b must lie in the screen plane, with no depth component.
    assertEquals(0f, a[0], 1e-3 * Math.abs(a[1]) + 1e-3 * Math.abs(a[2]));
    assertEquals(0f, b[0], 1e-3 * Math.abs(b[1]) + 1e-3 * Math.abs(b[2]));
    c = edge(0, 4);
    // Beta is 110, so c leans 20 degrees off the plane's normal; its share in the screen plane is
    // tan 20 = 0.36 of its depth, more than 0.3.
    assertTrue(Math.abs(c[1]) + Math.abs(c[2]) > 0.3 * Math.abs(c[0]));
  }

  @Test public void rotationMenuTurnsPointsAndCell() throws Exception {
    open("5 5 5 90 90 90");
    float[] before = corner(6).clone();
    menu("around Z:  90 deg");
    float[] after = corner(6);
    // A quarter turn about Z takes (x, y, z) to (y, -x, z).
    assertEquals(before[1], after[0], 1e-3);
    assertEquals(-before[0], after[1], 1e-3);
    assertEquals(before[2], after[2], 1e-3);
    // After rotating, the points must still be sorted by depth.
    for (int i = 1; i < JVIEW.pointCount; i++)
      assertTrue(JVIEW.screen.points[i - 1][0] <= JVIEW.screen.points[i][0]);
  }

  @Test public void arrowKeyAndDragRotate() throws Exception {
    open("5 5 5 90 90 90");
    PointCloudPanel p = JVIEW.screen;
    float[] v = corner(6).clone();
    p.getKeyListeners()[0].keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
    double turned = Math.atan2(corner(6)[0], corner(6)[1]) - Math.atan2(v[0], v[1]);
    // One left-arrow press turns the view by 4 degrees.
    assertEquals(Math.toRadians(4), turned, 1e-4);
    v = corner(6).clone();
    int w = p.getWidth();
    p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
    p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 50 + w / 36, 50, 0, false));
    turned = Math.atan2(corner(6)[0], corner(6)[1]) - Math.atan2(v[0], v[1]);
    // A drag of w / 36 pixels, in integer division, turns by -(w / 36) * 360 / w degrees; for w =
    // 720, 20 pixels give -10 degrees.
    assertEquals(-(w / 36) * 360.0 / w, Math.toDegrees(turned), 1e-2);
  }

  @Test public void thresholdAndPlotStyleReachThePanel() throws Exception {
    open("5 5 5 90 90 90");
    // The box is turned off so that its lines cannot make a probed pixel non-black.
    menu("cell box");
    assertFalse(JVIEW.cellBoxVisible);
    menu("50 %");
    assertEquals(50, JVIEW.thresholdSlider.getValue());
    BufferedImage img = paint();
    // At 50 % of the maximum 10, value 5 must not be drawn, while 6 must be.
    assertFalse(drawn(img, pointOfValue(5), 0));
    assertTrue(drawn(img, pointOfValue(6), 0));
    // In the default style the mark for 10 also covers the pixel to its left; "dots" leaves only
    // the centre pixel.
    assertTrue(drawn(img, pointOfValue(10), -1));
    menu("dots");
    img = paint();
    assertTrue(drawn(img, pointOfValue(10), 0));
    assertFalse(drawn(img, pointOfValue(10), -1));
  }

  @Test public void saveAsGifWritesTheView() throws Exception {
    open("5 5 5 90 90 90");
    // Painted first so the panel has a size and a projection before the GIF is written.
    paint();
    menu("save as GIF");
    BufferedImage gif = ImageIO.read(new File(JVIEW.filePath + ".gif"));
    assertEquals(JVIEW.screen.getWidth(), gif.getWidth());
    assertEquals(JVIEW.screen.getHeight(), gif.getHeight());
    PointCloudPanel p = JVIEW.screen;
    int top = pointOfValue(10);
    assertNotEquals(0, gif.getRGB((int) (p.centerX + p.points[top][1] * p.scale),
                                  (int) (p.centerY - p.points[top][2] * p.scale)) & 0xffffff);
  }

  @Test public void saveAsPsWritesDotsCellAndShowpage() throws Exception {
    open("5 5 5 90 90 90");
    String stem = new File(tmp.getRoot(), "out").getPath();
    paint();
    SwingUtilities.invokeAndWait(() -> {
      // Writing and the paint that follows run in one event-thread task.
      viewer.WRITE_PS(stem, 1f, "my map");
      JVIEW.screen.paint(JVIEW.screen.getGraphics());
    });
    String ps = new String(Files.readAllBytes(new File(stem + ".ps").toPath()), "UTF-8");
    assertTrue(ps.startsWith("%!PS"));
    assertTrue(ps.contains("(my map)"));
    // One filled disc for each of the 10 points, and 12 strokes for the edges of the cell box.
    assertEquals(10, ps.split(" C fill").length - 1);
    assertEquals(12, ps.split("lineto stroke").length - 1);
    assertTrue(ps.contains("(c) show"));
    assertTrue(ps.trim().endsWith("%%EOF"));
    assertTrue(ps.contains("showpage\n%%Trailer"));
    // The panel must leave PostScript mode once the file is done.
    assertFalse(JVIEW.screen.writingPostScript);
  }

  @Test public void cancelAfterABadScaleWritesNoPostScript() throws Exception {
    open("5 5 5 90 90 90");
    boolean[] writing = {true};
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    // Run with invokeLater because the item does not return while its dialog is open; the latch
    // reports when it has returned.
    SwingUtilities.invokeLater(() -> { menu("save as PS"); writing[0] = JVIEW.screen.writingPostScript; done.countDown(); });
    GET_FN_FAC d = null;
    // Looks for the dialog up to 100 times, 50 ms apart.
    for (int i = 0; d == null && i < 100; i++, Thread.sleep(50))
      for (Window w : Window.getWindows()) if (w instanceof GET_FN_FAC && w.isShowing()) d = (GET_FN_FAC) w;
    GET_FN_FAC dialog = d;
    try {
      SwingUtilities.invokeAndWait(() -> { dialog.scaleField.setText("abc"); dialog.okButton.doClick(); });
    } catch (java.lang.reflect.InvocationTargetException e) { }   // parseFloat throws, the dialog stays
    SwingUtilities.invokeAndWait(() -> dialog.cancelButton.doClick());
    try {
      assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
      assertFalse(writing[0]);
    } finally {
      // Removes XRD.ps from the working directory whatever the asserts found.
      new File("XRD.ps").delete();
    }
  }

  @Test public void viewFileOpensTheEditor() throws Exception {
    open("5 5 5 90 90 90");
    menu("view file");
    JSV_EDIT editor = null;
    for (Frame f : Frame.getFrames()) if (f instanceof JSV_EDIT && f.isVisible()) editor = (JSV_EDIT) f;
    assertNotNull(editor);
    assertEquals("view file", editor.getTitle());
    JTextArea text = (JTextArea) ((javax.swing.JScrollPane) editor.getContentPane().getComponent(0))
        .getViewport().getView();
    assertTrue(text.getText().startsWith("Fourier synthesis\n5 5 5 90 90 90\n"));
    // The file is shown read-only, starting with its title and cell lines.
    assertFalse(text.isEditable());
  }
}
