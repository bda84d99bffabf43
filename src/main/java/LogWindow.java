import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A read-only, scrolling text window. It stays hidden until the first line is added.
 */
class LogWindow extends JFrame {

	JTextArea logArea;

	public LogWindow(String title) {
		super();

		addWindowListener(new LogWindow$1(this));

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

	public void add(String text) {
		logArea.append(text + "\n");
		// Every add shows the window again, even after the user closed it.
		setVisible(true);
	}
}
