import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label that flips a shared JSV.options entry when pressed. Its appearance changes only through
 * setState.
 */
class ToggleLabel extends JLabel implements MouseListener {
	private Color selectedForeground;
	private Color selectedBackground;
	private Color unselectedForeground;
	private Color unselectedBackground;
	private boolean selected;
	private int index;
	private Color defaultSelectedBackground = new Color(156, 149, 198);

	public ToggleLabel(String name, int index) {
		super(name);
		setFont(new Font("Dialog", Font.BOLD, 10));
		this.index = index;
		addMouseListener(this);
		setHorizontalAlignment(SwingConstants.CENTER);

		selectedForeground = Color.green;
		selectedBackground = defaultSelectedBackground;
		unselectedForeground = new Color(120, 120, 120);
		// The unselected background is whatever the label had at construction.
		unselectedBackground = getBackground();
		selected = false;

		setBackground(unselectedBackground);
		setForeground(unselectedForeground);
	}

	public boolean getState() {
		return selected;
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Pairs 0/1 and 7/8 are mutually exclusive. Turning on 9 or 10 clears 0, 1, 3 and the other
	 * one. Every press of another label clears entry 16, then refreshes.
	 */
	public void mousePressed(MouseEvent event) {

		JSV.options[index] = !JSV.options[index];

		if (index == 0)
			JSV.options[1] = false;
		if (index == 1)
			JSV.options[0] = false;
		if (index == 7)
			JSV.options[8] = false;
		if (index == 8)
			JSV.options[7] = false;
		if (index == 9)
			JSV.options[1] = JSV.options[0] = JSV.options[10] = JSV.options[3] = false;
		if (index == 10)
			JSV.options[1] = JSV.options[0] = JSV.options[9] = JSV.options[3] = false;

		if (index != 16)
			JSV.options[16] = false;

		JSV.refreshAtoms();
	}

	public void mouseReleased(MouseEvent event) {
	}

	/**
	 * This changes only the appearance and never writes JSV.options.
	 */
	public void setState(boolean state) {
		selected = state;
		setForeground(state ? selectedForeground : unselectedForeground);
		setBackground(state ? selectedBackground : unselectedBackground);
		setVisible(true);
	}

}
