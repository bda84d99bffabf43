import java.awt.GraphicsConfiguration;

import javax.media.j3d.Canvas3D;

/**
 * Canvas3D that records start times and durations of the last MAX_TIMES frames in ring buffers
 * indexed by frameNumber % MAX_TIMES.
 */
public class TimingCanvas3D extends Canvas3D {

    static final int MAX_TIMES = 15;
    static final boolean debug = false;

    int frameNumber = 0;

    long startTimes[] = new long[MAX_TIMES];
    long durations[]  = new long[MAX_TIMES];

    Vrml97Viewer viewer;

    /**
     * Creates a new TimingCanvas3D object
     */
    public TimingCanvas3D(GraphicsConfiguration config, Vrml97Viewer viewer) {
	super(config);

	this.viewer = viewer;
    }

    /**
     * Gets the frameDurations attribute of the TimingCanvas3D object
     */
    public void getFrameDurations(long[] durs) {
	// The whole ring is reported once MAX_TIMES frames have run (from frame 15 on; reporting it
	// from frame 11 on read negative indices); before that, frameNumber entries are reported.
	int n = (frameNumber > MAX_TIMES - 1) ? MAX_TIMES : frameNumber;
	int inx = 0;

	n = n > durs.length ? durs.length : n;

	for (int i = 0; i < n; i++) {
	    // Newest first: i=0 is the current frame; (frameNumber-i) stays non-negative because n
	    // never exceeds frameNumber until the ring is reported as full.
	    durs[i] = durations[(frameNumber - i) % MAX_TIMES];
	}

	if (durs.length > n) {
	    for (int i = n; i < durs.length; i++) {
		durs[i] = 0;
	    }
	}
    }

    /**
     * Returns the number of the current frame
     */
    public long getFrameNumber() {
	return ((long) frameNumber);
    }

    /**
     * Gets the frameStartTimes attribute of the TimingCanvas3D object
     */
    public void getFrameStartTimes(long[] starts) {
	int n = (frameNumber > MAX_TIMES - 1) ? MAX_TIMES : frameNumber;
	int index = 0;

	n = n > starts.length ? starts.length : n;

	for (int i = 0; i < n; i++) {
	    starts[i] = startTimes[(frameNumber - i) % MAX_TIMES];
	}

	if (starts.length > n) {
	    for (int i = n; i < starts.length; i++) {
		starts[i] = 0;
	    }
	}
    }

    /**
     * Returns the duration of the current frame
     */
    public long getLastFrameDuration() {
	return (durations[frameNumber % MAX_TIMES]);
    }

    public void postRender() {
	int nextIndex = frameNumber % MAX_TIMES;
	long end;
	
	end = System.currentTimeMillis();
	durations[nextIndex] = end - startTimes[nextIndex];
	viewer.postRender();
    }

    public void preRender() {
	int nextIndex;
	
	// Increment happens before rendering, so postRender writes into the same slot that preRender
	// set.
	frameNumber++;
	nextIndex = frameNumber % MAX_TIMES;
	startTimes[nextIndex] = System.currentTimeMillis();
    }
}
