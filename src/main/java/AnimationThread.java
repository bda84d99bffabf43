class AnimationThread extends Thread {
	private int mode;
	private int periodMillis = 200;
	private float scale = 1.5f;

	public AnimationThread(int mode) {
		this.mode = mode;
		// Clearing the shared flag here lets a new thread run until something sets JSV.stopRequested
		// again.
		JSV.stopRequested = false;
	}

	/**
	 * Mode 1 only applies rotateAtoms to atoms. Modes 2 and 3 also apply quickSortRows to atoms and
	 * cellVertices. Any other mode only repaints.
	 */
	synchronized void applyStep(int animMode) {

		if (animMode == 1) {
			JSV.screen.atoms = JSV.screen.rotateAtoms(JSV.screen.atoms, 1, scale);
		} else if (animMode == 2) {
			JSV.screen.atoms = JSV.screen.rotateAtoms(JSV.screen.atoms, 2, scale);
			JSV.screen.atoms = JSV.screen.quickSortRows(JSV.screen.atoms, JSV.screen.atomLabels, 0, JSV.atomCount - 1,
					0);
			JSV.screen.cellVertices = JSV.screen.quickSortRows(JSV.screen.cellVertices, JSV.screen.atomLabels, 0, 7, 1);

		} else if (animMode == 3) {
			JSV.screen.atoms = JSV.screen.rotateAtoms(JSV.screen.atoms, 3, scale);
			JSV.screen.atoms = JSV.screen.quickSortRows(JSV.screen.atoms, JSV.screen.atomLabels, 0, JSV.atomCount - 1,
					0);
			JSV.screen.cellVertices = JSV.screen.quickSortRows(JSV.screen.cellVertices, JSV.screen.atomLabels, 0, 7, 1);
		}

		JSV.screen.repaint();

	}

	public void run() {

		long startTime = System.currentTimeMillis();

		while (!JSV.stopRequested) {

			try {
				// The wake time advances by a fixed period from the start, so a late step gets a
				// zero sleep and the rate catches up.
				startTime = startTime + periodMillis;
				Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
			applyStep(mode);

		}

	}

}
