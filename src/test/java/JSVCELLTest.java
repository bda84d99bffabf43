/*
 * JUnit tests for the JSVCELL cell viewer, each step run on the Swing event thread: they type a
 * cell and two row numbers, press Apply and check the static vector lengths, labels and angle
 * text, then send mouse drags to its WireframeCanvas and compare point coordinates or rendered
 * pixels. JSVCELL keeps toggles, screen and results in static fields, so each test resets the
 * toggles before building a frame and hides the shared log window after.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JSVCELLTest {
  JSVCELL frame;

  /**
   * invokeAndWait rethrows an exception from the runnable wrapped in InvocationTargetException.
   */
  void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  @Before public void open() throws Exception {
    Arrays.fill(JSVCELL.toggles, false);  // static: as in a fresh JVM
    onEdt(() -> frame = new JSVCELL());
  }

  @After public void close() throws Exception {
    onEdt(() -> { frame.dispose(); JSVCELL.logWindow.setVisible(false); });
  }

  void apply(String cell, String angle) throws Exception {
    onEdt(() -> {
      frame.unitCellField.setText(cell);
      frame.anglePairField.setText(angle);
      frame.applyButton.doClick();
    });
  }

  double angle() {  // the number in "[100][111] = 54.735 deg"
    String s = JSVCELL.angleResult;
    return Double.parseDouble(s.substring(s.indexOf('=') + 1, s.indexOf("deg")).trim());
  }

  /**
   * Press and drag carry the button mask; the release carries none.
   */
  void drag(int button, int mask, int x0, int y0, int x1, int y1) throws Exception {
    onEdt(() -> {
      WireframeCanvas c = JSVCELL.screen;
      long t = System.currentTimeMillis();
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x0, y0, 1, false, button));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, mask, x1, y1, 0, false, button));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x1, y1, 1, false, button));
    });
  }

  /**
   * Paints the canvas into an image and returns its pixels row by row, for comparing drawings.
   */
  int[] render() throws Exception {
    BufferedImage img = new BufferedImage(JSVCELL.screen.getWidth(), JSVCELL.screen.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    onEdt(() -> JSVCELL.screen.paint(img.getGraphics()));
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  /**
   * Column 3 carries a point's tag; the copy keeps later rotations from changing it; null when
   * absent.
   */
  static double[] rowTagged(double[][] rows, int tag) {
    for (double[] r : rows) if (r[3] == tag) return r.clone();
    return null;
  }

  @Test public void applyOnCubicCellListsLengthsAndAngle() throws Exception {
    // For a cube of 5: (100) has length 1/5, [111] 5 times root 3, and their angle is
    // arccos(1/root 3) = 54.735.
    apply("5 5 5 90 90 90", "2 8");
    assertEquals(8, JSVCELL.vectorCount);
    assertEquals(" 1. (100) =   0.200 A", JSVCELL.vectorLabels[0]);
    assertEquals(" 2. [100] =   5.000 A", JSVCELL.vectorLabels[1]);
    assertEquals(" 8. [111] =   8.660 A", JSVCELL.vectorLabels[7]);
    assertEquals("[100][111] = 54.735 deg", JSVCELL.angleResult);
  }

  @Test public void applyOnRhombohedralAndTriclinicCells() throws Exception {
    apply("5 5 5 60 60 60", "2 4");  // rows 2 and 4: [100] and [010]
    assertEquals(5, JSVCELL.vectorLengths[1], 1e-9);
    assertEquals(5, JSVCELL.vectorLengths[3], 1e-9);
    assertEquals(60, angle(), 0.001);

    apply("5 6 7 70 80 100", "2 4");
    assertEquals(5, JSVCELL.vectorLengths[1], 1e-9);
    assertEquals(6, JSVCELL.vectorLengths[3], 1e-9);
    assertEquals(7, JSVCELL.vectorLengths[5], 1e-9);
    assertEquals(100, angle(), 0.001);
    // |a*| = b c sin(alpha) / V
    double r = Math.PI / 180, ca = Math.cos(70 * r), cb = Math.cos(80 * r), cg = Math.cos(100 * r);
    double v = 210 * Math.sqrt(1 + 2 * ca * cb * cg - ca * ca - cb * cb - cg * cg);
    assertEquals(42 * Math.sin(70 * r) / v, JSVCELL.vectorLengths[0], 1e-9);

    apply("10 6 5 90 120 90", "2 4");  // drawn centred: the corners span -m..m on each axis
    for (int k = 0; k < 3; k++) {
      double lo = 1e9, hi = -1e9;
      for (double[] c : JSVCELL.screen.cubeCoords) { lo = Math.min(lo, c[k]); hi = Math.max(hi, c[k]); }
      // Centred means the lowest and highest corner coordinates cancel on each axis.
      assertEquals(0, lo + hi, 1e-6 * (hi - lo));
    }
  }

  /** A plane's normal along its own direction: rounding may not give NaN, nor a tiny angle in exponent form. */
  @Test public void angleOfParallelPlaneAndDirectionIsZero() throws Exception {
    onEdt(() -> frame.vectorFields[7].setText("1 1 0"));
    apply("3.21 3.21 5.21 90 90 120", "3 4");
    // A hexagonal and a rhombohedral cell must both print exactly 0.000.
    assertEquals("(110)[110] =  0.000 deg", JSVCELL.angleResult);
    onEdt(() -> frame.vectorFields[7].setText("1 1 1"));
    apply("4.5 4.5 4.5 60 60 60", "3 4");
    assertEquals("(111)[111] =  0.000 deg", JSVCELL.angleResult);
  }

  @Test public void applyResetsZoomSoRightDragRotatesOnly() throws Exception {
    // Zoom mode sets toggle 1 and clears toggle 0; Apply must undo both.
    onEdt(() -> frame.zoomCheck.doClick());
    assertTrue(JSVCELL.toggles[1]);
    assertFalse(JSVCELL.toggles[0]);
    apply("5 5 5 90 90 90", "2 8");
    assertFalse(frame.zoomCheck.isSelected());
    assertFalse(JSVCELL.toggles[1]);
    assertTrue(JSVCELL.toggles[0]);
    double[] corner = rowTagged(JSVCELL.screen.cubeCoords, 6);
    // With zoom off, a right drag turns corner 6 and leaves the shift at 0.
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 100, 100, 130, 140);
    assertFalse(Arrays.equals(corner, rowTagged(JSVCELL.screen.cubeCoords, 6)));
    assertEquals(0, JSVCELL.screen.shiftX);
    assertEquals(0, JSVCELL.screen.shiftY);
  }

  @Test public void applyWithNoVectorTickedRunsOnZeroRow() throws Exception {
    // With all ten rows unticked, Apply ticks row 10, fills it with 0 0 0 and lists two zero
    // vectors.
    onEdt(() -> { for (int i = 0; i < 10; i++) frame.vectorChecks[i].setSelected(false); });
    apply("5 5 5 90 90 90", "1 2");
    assertTrue(frame.vectorChecks[9].isSelected());
    assertEquals("0 0 0", frame.vectorFields[9].getText());
    assertEquals(2, JSVCELL.vectorCount);
    assertEquals(" 1. (000) =   0.000 A", JSVCELL.vectorLabels[0]);
    assertEquals(" 2. [000] =   0.000 A", JSVCELL.vectorLabels[1]);
  }

  @Test public void showOutputShowsTheLog() throws Exception {
    onEdt(() -> frame.showOutputButton.doClick());
    assertTrue(JSVCELL.logWindow.isVisible());
    JScrollPane pane = (JScrollPane) JSVCELL.logWindow.getContentPane().getComponent(0);
    String log = ((JTextArea) pane.getViewport().getView()).getText();
    // A cube of 5 has volume 125.
    assertTrue(log, log.contains("CELL VOLUME=125.0"));
    assertTrue(log, log.contains(" 8. [111] =   8.660 A"));
  }

  @Test public void leftDragRotates() throws Exception {
    double[] tip = rowTagged(JSVCELL.screen.points, 7);  // [111]
    drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 140, 120);
    double[] turned = rowTagged(JSVCELL.screen.points, 7);
    assertFalse(Arrays.equals(tip, turned));
    // Rotation turns [111] but keeps its length.
    assertEquals(Math.sqrt(tip[0] * tip[0] + tip[1] * tip[1] + tip[2] * tip[2]),
        Math.sqrt(turned[0] * turned[0] + turned[1] * turned[1] + turned[2] * turned[2]), 1e-9);
  }

  @Test public void zoomAndShiftDrags() throws Exception {
    onEdt(() -> frame.zoomCheck.doClick());
    double[] tip = rowTagged(JSVCELL.screen.points, 7);
    // In zoom mode a left drag 200 pixels down gives 120 percent; a right drag of 30, 10 shifts by
    // 30, 10; points stay put.
    drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 100, 300);
    assertEquals(120, JSVCELL.screen.zoomPercent);
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 100, 100, 130, 110);
    assertEquals(30, JSVCELL.screen.shiftX);
    assertEquals(10, JSVCELL.screen.shiftY);
    assertArrayEquals(tip, rowTagged(JSVCELL.screen.points, 7), 0);
  }

  @Test public void secondStereoSlideGoesOnFromTheFirst() throws Exception {
    onEdt(() -> { frame.zoomCheck.doClick(); frame.stereoCheck.doClick(); });
    // Right drags of 20 and 10 pixels in stereo add up to a slide of 30.
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 100, 100, 100, 120);
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 100, 100, 100, 110);
    assertEquals(30, JSVCELL.screen.savedSlideOffset);
  }

  @Test public void leftDragAfterAFailedApplyHasNoVectorsToSort() throws Exception {
    // Five numbers run the tokenizer out; the error arrives wrapped by invokeAndWait.
    try { apply("5 5 5 90 90", "2 8"); fail(); }  // one angle short
    catch (InvocationTargetException e) { assertTrue(e.getCause() instanceof NoSuchElementException); }
    // The test passes if this drag throws nothing.
    drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 140, 120);
  }

  @Test public void stereoPerspectiveAndShowDataChangeTheDrawing() throws Exception {
    int[] before = render();
    onEdt(() -> frame.stereoCheck.doClick());
    // Stereo sets toggle 3; the perspective and data clicks clear toggles 2 and 4, and each change
    // alters the pixels.
    assertTrue(JSVCELL.toggles[3]);
    int[] stereo = render();
    assertFalse(Arrays.equals(before, stereo));
    onEdt(() -> frame.perspectiveCheck.doClick());
    assertFalse(JSVCELL.toggles[2]);
    int[] flat = render();
    assertFalse(Arrays.equals(stereo, flat));
    onEdt(() -> frame.showDataCheck.doClick());
    assertFalse(JSVCELL.toggles[4]);
    assertFalse(Arrays.equals(flat, render()));
  }
}
