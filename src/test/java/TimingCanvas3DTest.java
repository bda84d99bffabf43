/*
 * Tests TimingCanvas3D inside a fresh Vrml97Viewer for each test. One test waits up to 20 seconds
 * for Java 3D to render more than 15 frames, then checks the viewer's timing label. The other
 * drives preRender and postRender by hand on a second canvas and checks that durations and start
 * times come back newest first, capped at MAX_TIMES, with zeros after the filled entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.j3d.utils.universe.SimpleUniverse;

public class TimingCanvas3DTest {

  Vrml97Viewer viewer;

  @Before
  public void setUp() {
    viewer = new Vrml97Viewer();
  }

  @After
  public void tearDown() {
    viewer.universe.cleanup();
    viewer.frame.dispose();
  }

  @Test
  public void java3DRendersAndCountsFrames() throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while(viewer.canvas.getFrameNumber() <= 15 && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue("frames rendered: " + viewer.canvas.getFrameNumber(),viewer.canvas.getFrameNumber() > 15);
    // The frame number must start with a nonzero digit, so "frame 0" or "frame 012" fails.
    assertTrue(viewer.timing.getText(),viewer.timing.getText().matches("frame [1-9]\\d*, last frame \\d+ ms"));
  }

  @Test
  public void timerReportsNewestFirstOverMoreThanFifteenFrames() throws Exception {
    // a canvas of its own, outside the view, so that only this test renders its frames
    TimingCanvas3D canvas = new TimingCanvas3D(SimpleUniverse.getPreferredConfiguration(),viewer);
    List<Long> last = new ArrayList<Long>();
    long[] durs = new long[TimingCanvas3D.MAX_TIMES];
    long[] starts = new long[TimingCanvas3D.MAX_TIMES];
    for(int f=1;f<=20;f++) {
      canvas.preRender();
      // The sleeps cycle through 3, 6, 9 and 0 ms, so at least one frame lasts 9 ms or more.
      Thread.sleep(f%4*3);
      canvas.postRender();
      last.add(canvas.getLastFrameDuration());
      canvas.getFrameDurations(durs);
      canvas.getFrameStartTimes(starts);
      // With f = 20 and more frames than MAX_TIMES, n is MAX_TIMES and the oldest frames have
      // dropped out.
      int n = Math.min(f,TimingCanvas3D.MAX_TIMES);
      for(int i=0;i<durs.length;i++) {
        // Entry i must be the duration of frame f - i, the newest first; entries past n must be 0.
        assertEquals("frame " + f + ", entry " + i,i < n ? (long) last.get(f - 1 - i) : 0,durs[i]);
        if(i > 0 && i < n) assertTrue("frame " + f + ", start " + i,starts[i] <= starts[i-1]);
        if(i >= n) assertEquals(0,starts[i]);
      }
    }
    assertTrue(Collections.max(last) >= 9);
  }
}
