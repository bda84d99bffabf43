/*
 * Gives a window that collects log text in a black and yellow text area. LOG builds the frame once
 * for either constructor. The print and println methods append to the same area. Both the hide
 * button and the window close box only hide the frame, so it can be shown again with its text
 * still in place.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JSV_LOG_WINDOW extends JFrame {

    JButton         bClose;
    private JTextArea       ta;
    private int ROWS,COLUMN;

    public JSV_LOG_WINDOW(String title,int rows,int column, boolean vis) {
    LOG(title,rows,column,vis);
    }

    /**
     * Default log of 10 rows by 30 columns with an empty title.
     */
    public JSV_LOG_WINDOW(boolean vis) {
    LOG("",10,30,vis);
    }

    void LOG(String title,int rows,int column, boolean vis){
		addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {  setVisible(false); }
		});
		bClose = new JButton("hide");
		bClose.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {  setVisible(false); }
		});
		ROWS=rows;COLUMN=column;
		ta = new JTextArea("",rows,column);

		this.setTitle(title);
		ta.setBackground(Color.black);ta.setForeground(Color.yellow);
		JScrollPane spane = new JScrollPane();
		spane.getViewport().add(ta);
		spane.setSize(300,200);
		getContentPane().add("Center",spane);
		getContentPane().add("South",bClose);
		this.setSize(300,200);
		// pack resizes the frame to the preferred size set by the rows and columns, replacing the
		// 300 by 200 size set before.
		pack();
		// vis decides whether the window opens shown or stays hidden while it collects text.
		setVisible(vis);
    }
    public void clear(){
		ta.setText("");
	}
    /**
     * The numeric print methods add a trailing space, so repeated calls give values separated by
     * spaces.
     */
    public void print(byte value) {
        ta.append(Byte.toString(value) + " ");
    }
    public void print(double value) {
      ta.append(Double.toString(value) +" ");
    }

    public void print(float value) {
      ta.append(Float.toString(value) + " ");
    }

    public void print(int value) {
      ta.append(Integer.toString(value) + " ");
    }

    public void print(long value) {
      ta.append(Long.toString(value) + " ");
    }

    /**
     * String values are appended with no separator.
     */
    public void print(String value) {
      ta.append(value);
    }
    public void println() {
      ta.append("\n");
    }
    public void println(byte value) {
      // Numeric println adds a space before the newline, e.g. println(5) appends "5 \n".
      ta.append(Byte.toString(value) + " \n");
    }

    public void println(double value) {
      ta.append(Double.toString(value) + " \n");
    }

    public void println(float value) {
      ta.append(Float.toString(value) + " \n");
    }

    public void println(int value) {
      ta.append(Integer.toString(value) + " \n");
    }

    public void println(long value) {
      ta.append(Long.toString(value) + " \n");
    }

    public void println(String value) {
      ta.append(value+"\n");
    }

	/**
	 * Changes the window title after the window is built.
	 */
	public void settitle(String ttl) {
		setTitle(ttl);
	}
	

}
