/*
 * Modal dialog for editing the min and max of the x, y and z ranges in JSV.cell_dim. It sets
 * JSV.cell_changed to show whether okay altered them. The constructor builds a four-by-three grid
 * of labels, fields and buttons, copies the current range into old, then blocks until a button
 * disposes the dialog. Okay parses the six fields back into JSV.cell_dim and compares them with
 * old; cancel writes no range and clears the flag.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CELLDIM extends JDialog{

JButton jOk;
JButton jCancel;
JButton jReset;

JTextField tfXmin;
JTextField tfXmax;
JTextField tfYmin;
JTextField tfYmax;
JTextField tfZmin;
JTextField tfZmax;

/**
 * Indexed [axis 0..2 for x, y, z][0 for min, 1 for max], the same layout get_settings writes, so
 * the two can be compared entry by entry.
 */
float[][] old = new float[3][2];

//===========================================================================

public CELLDIM (JFrame parent){

super(parent,"title",true);

jOk= new JButton("okay");
jOk.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
    	   get_settings();
     	   dispose();
        }
    });

jCancel= new JButton("cancel");
jCancel.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
    	   // Nothing is written to JSV.cell_dim on this path, so the flag is cleared to report no
    	   // change.
    	   JSV.cell_changed = false;
     	   dispose();
        }
    });

jReset = new JButton("reset");
jReset.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
           // Reset only rewrites the fields to the range 0..1; JSV.cell_dim is untouched until
           // okay is pressed.
           tfXmin.setText("0");
     	   tfYmin.setText("0");
    	   tfZmin.setText("0");
           tfXmax.setText("1");
     	   tfYmax.setText("1");
    	   tfZmax.setText("1");
       }
    });

// The fields open on -0.5..1.5 and are not filled from JSV.cell_dim, so okay without edits stores
// this range.
tfXmin=new JTextField(); tfXmin.setText("-0.5");
tfYmin=new JTextField(); tfYmin.setText("-0.5");
tfZmin=new JTextField(); tfZmin.setText("-0.5");

tfXmax=new JTextField(); tfXmax.setText("1.5");
tfYmax=new JTextField(); tfYmax.setText("1.5");
tfZmax=new JTextField(); tfZmax.setText("1.5");

setTitle("cell range");
setFont (new Font("Courier", Font.PLAIN, 12));
setBackground(Color.lightGray);
getContentPane().setLayout(new GridLayout(4, 3));

 
getContentPane().add(new JLabel("x [min max]",JLabel.CENTER));
getContentPane().add(tfXmin);
getContentPane().add(tfXmax);

getContentPane().add(new JLabel("y [min max]",JLabel.CENTER));
getContentPane().add(tfYmin);
getContentPane().add(tfYmax);

getContentPane().add(new JLabel("z [min max]",JLabel.CENTER));
getContentPane().add(tfZmin);
getContentPane().add(tfZmax);

getContentPane().add(jReset);
getContentPane().add(jCancel);
getContentPane().add(jOk);


pack();

old[0][0] = JSV.cell_dim[0][0];
old[0][1] = JSV.cell_dim[0][1];
old[1][0] = JSV.cell_dim[1][0];
old[1][1] = JSV.cell_dim[1][1];
old[2][0] = JSV.cell_dim[2][0];
old[2][1] = JSV.cell_dim[2][1];
// The dialog is modal, so setVisible blocks here until it is disposed; the snapshot above is
// taken before, so okay compares with the range the dialog opened on.
setVisible(true);

} // end constructor

//===========================================================================

void get_settings ()
{

// Text that does not parse makes Float.parseFloat throw NumberFormatException. Entries before it
// stay written, and the dispose in the okay listener is skipped, so the dialog stays open.
JSV.cell_dim[0][0]=Float.parseFloat(tfXmin.getText());
JSV.cell_dim[0][1]=Float.parseFloat(tfXmax.getText());
JSV.cell_dim[1][0]=Float.parseFloat(tfYmin.getText());
JSV.cell_dim[1][1]=Float.parseFloat(tfYmax.getText());
JSV.cell_dim[2][0]=Float.parseFloat(tfZmin.getText());
JSV.cell_dim[2][1]=Float.parseFloat(tfZmax.getText());

JSV.cell_changed = false;
for (int i=0;i<3;i++){
for (int j=0;j<2;j++){
     // Exact float comparison against the snapshot: if old x max is 1.5, a field reading "1.5"
     // sets nothing, while "1.50001" sets the flag.
     if (JSV.cell_dim[i][j] != old[i][j]) JSV.cell_changed = true;
}}

}//end get settings

} //end class
