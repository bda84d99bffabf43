import java.awt.Color;

import javax.swing.JTextField;

/**
 * A text field of the given width in columns, in the given background and text colours.
 */
public class myJTextField extends JTextField {

  public myJTextField(int columns, Color background, Color foreground) {
    super(columns);
    setBackground(background);
    setForeground(foreground);
  }
}
