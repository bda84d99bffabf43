/*
 * A modal dialog that asks for a name, a scale factor and a title, and shows itself from the
 * constructor. Because it is modal, setVisible(true) blocks until a handler disposes it, so the
 * caller reads text, title, fac and okPressed after the constructor returns. Each way of closing
 * it sets a different subset of those fields.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GET_FN_FAC extends JDialog {

  private String initialName;

  JButton okButton;
  JButton cancelButton;
  JTextField nameField;
  JTextField scaleField;
  JTextField titleField;
  String text;
  String title;
  float fac;
  JLabel nameLabel;
  JLabel scaleLabel;
  JLabel titleLabel;
  /**
   * Only the Okay handler sets this, so it tells Okay apart from Enter in a field or Cancel.
   */
  boolean okPressed = false;

  public GET_FN_FAC(JFrame parent,String dialogTitle,String initial,String initialTitle) {
    // The true argument makes the dialog modal, which is what lets the constructor block until the
    // user answers.
    super(parent, dialogTitle, true);
    initialName = initial;
    title = initialTitle;

    okButton = new JButton("Okay");
    cancelButton = new JButton("Cancel");
    nameField = new JTextField(8);
    nameField.setText(initialName);
    scaleField = new JTextField(4);
    scaleField.setText("1.0");
    titleField = new JTextField(20);
    titleField.setText(title);
    // Enter in the name field stores only the name; fac stays 0.0 and title keeps its initial
    // value.
    nameField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        text = nameField.getText();
        dispose();
      }
    });
    // Enter in the title field stores only the title; text stays null and fac stays 0.0.
    titleField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        title = titleField.getText();
        System.out.println("now.");
        dispose();
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancel restores the initial name and leaves fac at 0.0.
        text = initialName;
        dispose();
      }
    });
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        text = nameField.getText();
        title = titleField.getText();
        // Non-numeric scale text such as "abc" makes parseFloat throw, so dispose is not reached
        // and the dialog stays open.
        fac = Float.parseFloat(scaleField.getText());
        okPressed = true;
        dispose();
      }
    });
    nameLabel = new JLabel("name",JLabel.CENTER);
    scaleLabel = new JLabel("scale",JLabel.CENTER);
    titleLabel = new JLabel("title",JLabel.CENTER);
    getContentPane().setLayout(new FlowLayout());
    getContentPane().add(nameLabel);
    getContentPane().add(nameField);
    getContentPane().add(scaleLabel);
    getContentPane().add(scaleField);
    getContentPane().add(titleLabel);
    getContentPane().add(titleField);
    getContentPane().add(okButton);
    getContentPane().add(cancelButton);
    pack();
    setVisible(true);
  }
}
