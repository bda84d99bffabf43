/*
 * Swing labels with a bold 12-point Dialog font and centred text by default. The constructors
 * differ in what else they set: foreground, background, explicit alignment, or a caller's font in
 * place of the bold one.
 */
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class JLabel2 extends JLabel {

  private Font boldFont = new Font("Dialog", Font.BOLD,12);

  public JLabel2(String text) {
    setFont(boldFont);
    setText(text);
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public JLabel2(String text,int align) {
    setForeground(Color.black);
    setFont(boldFont);
    setText(text);
    // An align of 0 gives left, 1 centre and 2 right; any other value leaves the alignment JLabel
    // starts with.
    if      (align == 0) 
    setHorizontalAlignment(SwingConstants.LEFT);
    else
    if (align == 1) 
    setHorizontalAlignment(SwingConstants.CENTER);
    else
    if (align == 2) 
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public JLabel2(String text,Color fcol) {
    setForeground(fcol);
    setFont(boldFont);
    setText(text);
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  public JLabel2(String text,Color bcol,Color fcol,int align) {
    setForeground(fcol);
    // The background colour only shows if the label is made opaque, which a JLabel is not by
    // default.
    setBackground(bcol);
    setFont(boldFont);
    setText(text);
    if      (align == 0) 
    setHorizontalAlignment(SwingConstants.LEFT);
    else
    if (align == 1) 
    setHorizontalAlignment(SwingConstants.CENTER);
    else
    if (align == 2) 
    setHorizontalAlignment(SwingConstants.RIGHT);
  }


  /**
   * The caller's font replaces the bold default entirely, and the foreground is left unchanged.
   */
  public JLabel2(String text,Font font) {
    setFont(font);
    setText(text);
    setHorizontalAlignment(SwingConstants.CENTER);
  }


}
