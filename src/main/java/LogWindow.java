/*
 * Shows log lines in a read-only scrolling text area inside its own frame; closing the window
 * hides and disposes it.
 */
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class LogWindow extends JFrame {

	JTextArea logArea;

	public LogWindow(String title) {
		super();

		addWindowListener(new WindowCloser(this));

		logArea = new JTextArea(5, 25);
		logArea.setEditable(false);
		logArea.setBackground(new Color(0, 0, 100));
		logArea.setForeground(Color.white);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(logArea);
		scrollPane.setSize(150, 100);

		setTitle(title);
		getContentPane().add("Center", scrollPane);
		pack();
	}

	/**
	 * Each call appends one line and makes the frame visible again, so a window the user closed
	 * reappears on the next message.
	 */
	public void add(String text) {
		logArea.append(text + "\n");
		setVisible(true);
	}

	private static final class WindowCloser
	extends WindowAdapter {
		private final LogWindow owner;

		WindowCloser(LogWindow logWindow) {
			this.owner = logWindow;
		}

		public void windowClosing(WindowEvent windowEvent) {
			this.owner.setVisible(false);
			this.owner.dispose();
		}
	}
}
