/*
 * Modal dialog that asks for one value. Because the dialog is modal, setVisible in init blocks
 * inside the constructor until okay, Enter or cancel disposes it, so the caller reads x or text
 * right after construction. Okay and Enter parse the field into x when mode is 0 and always keep
 * the raw text; cancel restores x to the old value.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class VALUE_DIALOG extends Dialog {
private double xold;
double x;
Button okay=new Button("okay");
Button cancel=new Button("cancel");
TextField tf;
String text="1.0";
int mode=0;

public VALUE_DIALOG (Frame parent,String title, double dxold){
   super(parent,title,true);
   text=Float.toString((float) dxold);
   init(title,dxold);
}//class constructor

/**
  mode!=0: the entered text is only kept in text, x is not parsed
**/
public VALUE_DIALOG (Frame parent,String title, double dxold, int mode) {
  super(parent,title,true);
  this.mode =mode;
  init(title,dxold);
}

public VALUE_DIALOG (Frame parent,String title,int dxold) {
  super(parent,title,true);
   text=Integer.toString(dxold);
   init(title,dxold);
}



void init(String title,double xlo) {
  requestFocus();
  tf = new TextField( 10);
  xold=xlo;

  cancel.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      x=xold;
      dispose();
      }});


okay.addActionListener(new ActionListener() {
 public void actionPerformed(ActionEvent evt) {
        // Text that is not a number makes parseDouble throw before dispose, so the dialog stays
        // open.
        if (mode==0) x=Double.parseDouble(tf.getText());
        text=tf.getText();
        dispose();}
 });

tf.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent evt) {
if (mode==0) x =Double.parseDouble(tf.getText());
text=tf.getText();
dispose();
}
});

Panel p = new Panel();
p.add(tf);
// Only mode 0 prefills the field; with any other mode the field starts empty.
if (mode==0) {tf.setText(text);
}
p.add(okay);
p.add(cancel);
add(p);
pack();
setVisible(true);
}
}//class VALUE_DIALOG
