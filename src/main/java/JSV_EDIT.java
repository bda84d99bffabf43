/*
 * Opens a text file in a window, shows its contents in a text area and can write them back. Each
 * of the two constructors builds the same layout. It reads the whole file into a byte array, puts
 * the text in a scrolling area and adds a text field holding the path, with buttons below. The
 * longer constructor also reads a second file and shows it read-only in a two-row banner above.
 * When the window is not editable, only the close button is shown. save_txt writes the text area
 * to whatever path the text field holds at that moment.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JSV_EDIT extends JFrame {

    private JButton         save, close;
    private myJTextField    tfOUT;
    private JTextArea       ta, ta2;

    /**
     * fname is the file shown and saved, and fname_hed is shown read-only above it; EDITABLE
     * controls the text area, the path field and whether a save button appears.
     */
    public JSV_EDIT(final String fname, String fname_hed, String title, final int ROWS, final int COLUMN,final boolean EDITABLE) throws IOException {

					this.setTitle(title);
					this.save = new JButton("save");
					save.addActionListener(new ActionListener() {
													public void actionPerformed(ActionEvent e) {save_txt(); }
													});

					addWindowListener(new WindowAdapter() {
													// The window close box only hides the frame, while
													// the close button below also disposes it.
													public void windowClosing(WindowEvent e) {  setVisible(false); }
													});
					this.close = new JButton("close");
					close.addActionListener(new ActionListener() {
													public void actionPerformed(ActionEvent e) {  setVisible(false);dispose(); }
													});
					// The path field starts as fname; when editable, changing it redirects where
					// save writes.
					tfOUT = new myJTextField(COLUMN,new Color(0,0,100),Color.white);
					tfOUT.setText(fname);
					tfOUT.setFont(new Font("Dialog",Font.BOLD,12));
					tfOUT.setEditable(EDITABLE);
						File f = new File(fname);
						// The buffer is sized from the file length at the time of opening.
						int filesize  = (int)f.length();
						int bytesread = 0;
						FileInputStream fin= new FileInputStream(f);
						byte fbuf[] = new byte[filesize];
						// read may return fewer bytes than asked, so the loop keeps reading at the
						// running offset until the buffer is full.
						while (bytesread < filesize)
						bytesread += fin.read(fbuf, bytesread, filesize - bytesread);
						fin.close();
					// Bytes are decoded with the platform default charset.
					ta = new JTextArea(new String(fbuf,0,bytesread),ROWS,COLUMN);
					ta.setEditable(EDITABLE);
					ta.setFont(new Font("Courier",Font.BOLD,12));
					JScrollPane spane = new JScrollPane();
					spane.getViewport().add(ta);

						// The banner file is read with the same loop as the main file, into a
						// second buffer.
						File f2 = new File(fname_hed);
						int filesize2  = (int)f2.length();
						int bytesread2 = 0;
						FileInputStream fin2= new FileInputStream(f2);
						byte fbuf2[] = new byte[filesize2];
						while (bytesread2 < filesize2)
						bytesread2 += fin2.read(fbuf2, bytesread2, filesize2 - bytesread2);
						fin2.close();
					ta2 = new JTextArea(new String(fbuf2,0,bytesread2),2,COLUMN);
					ta2.setEditable(false);
					ta2.setFont(new Font("Courier",Font.PLAIN,12));
					ta2.setBackground(new Color(0,0,100));
					ta2.setForeground(Color.white);
					JScrollPane spane2 = new JScrollPane();
					spane2.getViewport().add(ta2);

					Container ubuttons = new JPanel();
					ubuttons.setLayout(new GridLayout(1,2));
					ubuttons.add(save);
					ubuttons.add(close);
					Container bottoms = new JPanel();
					bottoms.setLayout(new GridLayout(2,1));
					// A two-row grid: the path field on top and, below it, both buttons when
					// editable or the close button alone otherwise.
					bottoms.add(tfOUT);if (EDITABLE) bottoms.add(ubuttons);else bottoms.add(close);

					getContentPane().add("North",spane2);
					getContentPane().add("Center",spane);
					getContentPane().add("South",bottoms);
					pack();
					setVisible(true);
    }

    /**
     * Same window as the constructor above, without the banner file.
     */
    public JSV_EDIT(final String fname, String title, final int ROWS, final int COLUMN,final boolean EDITABLE) throws IOException {

					this.setTitle(title);
					this.save = new JButton("save");
					save.addActionListener(new ActionListener() {
													public void actionPerformed(ActionEvent e) {save_txt(); }
													});

					addWindowListener(new WindowAdapter() {
													public void windowClosing(WindowEvent e) {  setVisible(false); }
													});
					this.close = new JButton("close");
					close.addActionListener(new ActionListener() {
													public void actionPerformed(ActionEvent e) {  setVisible(false);dispose(); }
													});
					tfOUT = new myJTextField(COLUMN,new Color(0,0,100),Color.white);
					tfOUT.setText(fname);
					tfOUT.setFont(new Font("Dialog",Font.BOLD,12));
					tfOUT.setEditable(EDITABLE);
						File f = new File(fname);
						int filesize  = (int)f.length();
						int bytesread = 0;
						FileInputStream fin= new FileInputStream(f);
						byte fbuf[] = new byte[filesize];
						while (bytesread < filesize)
						bytesread += fin.read(fbuf, bytesread, filesize - bytesread);
						fin.close();
					ta = new JTextArea(new String(fbuf,0,bytesread),ROWS,COLUMN);
					ta.setEditable(EDITABLE);
					ta.setFont(new Font("Courier",Font.BOLD,12));
					JScrollPane spane = new JScrollPane();
					spane.getViewport().add(ta);


					Container ubuttons = new JPanel();
					ubuttons.setLayout(new GridLayout(1,2));
					ubuttons.add(save);
					ubuttons.add(close);
					Container bottoms = new JPanel();
					bottoms.setLayout(new GridLayout(2,1));
					bottoms.add(tfOUT);if (EDITABLE) bottoms.add(ubuttons);else bottoms.add(close);

					getContentPane().add("Center",spane);
					getContentPane().add("South",bottoms);
					pack();
					setVisible(true);
    }

    void save_txt() {
		// The destination is taken from the path field rather than the original fname.
		final String selectedFile = tfOUT.getText();
		FileOutputStream cram = null;
	    // A path that cannot be opened aborts with the error printed and nothing written.
	    try { cram = new FileOutputStream(selectedFile); } catch (Exception r) { System.out.println(r); return;}

				// PrintStream does not throw on write failure, so checkError is the only way a
				// failed write is reported.
				final PrintStream prout = new PrintStream(cram);
					prout.print(ta.getText());
					if (prout.checkError()) System.out.println(selectedFile+" not saved: write error");
				// The file is closed even after a reported write error, and a close failure is
				// only printed.
				try {cram.close(); }catch (IOException r){System.out.println(r);};
	}

}
