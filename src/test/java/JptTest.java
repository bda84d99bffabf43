/*
 * Tests the jpt periodic-table frame: the property buttons that scale the element chart, clicks on
 * the chart that select an element, and the picture panel that shows the selected one. Buttons are
 * pressed by calling their listeners directly, chart clicks are synthesized mouse releases, and
 * the picture's text is captured by painting into a DebugGraphics subclass that records every
 * drawString. Setup waits up to 5 seconds, 100 checks 50 ms apart, for the chart's first paint
 * before any test starts.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JptTest {
  jpt frame;

  @Before public void open() throws Exception {
    frame = new jpt();
    // barWidth comes from the chart's first paint
    for (int i = 0; i < 100 && jpt.chart.barWidth == 0; i++) Thread.sleep(50);
  }

  @After public void close() { frame.dispose(); }

  void press(String label) {
    // Calls every listener of every button whose label matches.
    for (Button b : frame.buttons)
      if (b.getLabel().equals(label))
        for (ActionListener l : b.getActionListeners())
          l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
  }

  void clickChart(int x) {
    // A mouse release at x, at a fixed height of 100 pixels.
    jpt.chart.dispatchEvent(new MouseEvent(jpt.chart, MouseEvent.MOUSE_RELEASED,
        System.currentTimeMillis(), 0, x, 100, 1, false));
  }

  String shownByPicture() {
    final StringBuilder shown = new StringBuilder();
    BufferedImage img = new BufferedImage(635, 350, BufferedImage.TYPE_INT_RGB);
    Graphics g = new DebugGraphics(img.getGraphics()) {
      // Each string goes on its own line, so a whole string such as "Fe" can be matched with
      // "Fe\n".
      public void drawString(String s, int x, int y) { shown.append(s).append('\n'); super.drawString(s, x, y); }
    };
    jpt.screen.paint(g);
    return shown.toString();
  }

  @Test public void propertyButtonSetsScaleFromItsColumn() {
    press("melting point");
    ElementChart c = jpt.chart;
    // column 2 has negatives (He -269.7) and missing entries (9999), which must not set max
    assertEquals(2, c.propertyIndex);
    assertEquals(-269.7f, c.min, 0);
    assertEquals(3727f, c.max, 0);
    int h = c.getSize().height;
    assertTrue(h > 10);
    // The tallest span takes 80 % of the height less 10: 0.8 * (h - 10) / (3727 + 269.7).
    assertEquals(0.8 * (h - 10) / (3727f + 269.7f), c.scale, 1e-5);
  }

  @Test public void chartClickSelectsElementAndPictureShowsIt() {
    press("density");
    // x = 10 + 26 bar widths selects index 25, one less than Fe's atomic number.
    clickChart(10 + Math.round(26 * jpt.chart.barWidth));  // Fe, Z = 26
    assertEquals(25, jpt.chart.selectedIndex);
    assertEquals(25, jpt.screen.selectedIndex);
    String shown = shownByPicture();
    assertTrue(shown, shown.contains("Fe\n"));
    assertTrue(shown, shown.contains("Iron"));
    assertTrue(shown, shown.contains("7.860 [g/cm3]"));
  }

  @Test public void clickRightOfLastElementShowsNoElement() {
    clickChart(jpt.chart.getSize().width - 1);
    // The last pixel lies beyond the last bar, so the index passes 102 and no element is shown.
    assertTrue(jpt.screen.selectedIndex > 102);
    assertFalse(shownByPicture().contains("Lawrencium"));
  }
}
