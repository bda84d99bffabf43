/*
 * Loads a powder diffraction pattern from a file and shows it in a DiffractionPlot, in one of two
 * layouts picked by the constructor's mode. Mode 0 offers a binary cmb loader and an mdi/dif
 * loader; mode 1 offers an IGOR pat loader plus four check boxes that switch plotted curves on and
 * off. Each loader picks a file, builds a DATA_FRAME, stores it in the plot, resets zoom and
 * repaints. The plot and the static flags and labels (dataLoaded, fullPattern, INFO, infoLabel)
 * are the state they share, and static showValues writes a two-theta and an intensity into the
 * labels.
 */
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

//===============================================================================

public class CMB2 extends JFrame implements ItemListener {

DiffractionPlot screen;

JButton loadCmbButton;
JButton loadMdiDifButton;
JButton loadIgorButton;
JButton fullPatternButton;
JButton closeButton;

JCheckBox fcCheckBox;
JCheckBox foCheckBox;
JCheckBox diffCheckBox;
JCheckBox braggCheckBox;
JPanel checkBoxPanel;
JPanel bottomPanel;

/**
 * Static so that the static showValues can reach them without an instance; every new CMB2 replaces
 * them with its own labels.
 */
static Label infoLabel;
static Label tthLabel;
static Label intensityLabel;

/**
 * State shared by all instances: dataLoaded is false while a load builds its DATA_FRAME, every
 * load and the full pattern button set fullPattern back to true, and INFO is emptied before each
 * load and read back after it.
 */
static boolean  dataLoaded = false;
static boolean  fullPattern = true;
static String   pendingText;
static String   pendingName;
static String   INFO = "";

String fileName = "";
String filePath = "";

Choice choiceFirst;
Choice choiceSecond;

/**
 * Number of bytes loadBinaryFile reads from a cmb file; the file must hold at least this many or
 * the read fails.
 */
static int     rawDataSize = 16592;
static int[]   rawData;
boolean        fileRead = false;

/**
 * Set only by main; when true, closing by the close button or by the title bar ends the JVM.
 */
static boolean exitOnClose = false;
int mode = 0;

int spareMode = 1;
int spareCount;

static Color backgroundColor = Color.white;
static Color buttonColor = Color.lightGray;
String baseTitle;

ExampleFileFilter cmbFilter;
ExampleFileFilter difFilter;
ExampleFileFilter mdiFilter;
ExampleFileFilter patFilter;
FileFilter noFilter;
   
JFileChooser fileChooser;

//===================================================================================

public CMB2 (int imode) {


dataLoaded = false;
screen = new DiffractionPlot(this);

fileChooser = new JFileChooser();

cmbFilter = new ExampleFileFilter("cmb","POWD's cmb file");
difFilter = new ExampleFileFilter("dif","MDI's dif file");
mdiFilter = new ExampleFileFilter("mdi","MDI's mdi file");
patFilter = new ExampleFileFilter("pat","RIETAN's IGOR file");
// The chooser's default accept-all filter, taken before the typed filters are added.
noFilter = fileChooser.getFileFilter();

// Mode 0 gets the cmb, dif and mdi filters and any other mode the pat filter, matching the load
// buttons each mode lays out.
if (imode == 0) fileChooser.addChoosableFileFilter(cmbFilter);
if (imode == 0) fileChooser.addChoosableFileFilter(difFilter);
if (imode == 0) fileChooser.addChoosableFileFilter(mdiFilter);
if (imode != 0) fileChooser.addChoosableFileFilter(patFilter);

addWindowListener( new WindowAdapter(){
	public void windowClosing(WindowEvent e)
	{ 
	    dispose();
	    if (exitOnClose)  System.exit(0);	    
	}        
} );


mode = imode;

if (imode == 0) baseTitle = "Diffractogram Viewer for (c)MDI files ";
if (imode == 1) baseTitle = "FAT-RIETAN (IGOR files) ";
// Mode 1 gets a white plot fill; other modes instead get a blue label color in the else branch
// below.
if (imode == 1) screen.plotFillColor = Color.white;

setBackground(backgroundColor);

  infoLabel = new Label("- please load a data file -");
  infoLabel.setBackground(new Color(70,70,70));
  infoLabel.setForeground(Color.lightGray);
  
  Label tthInfoLabel = new Label("2 theta : ",Label.RIGHT);
  tthLabel = new Label("");
  tthLabel.setForeground(screen.redColor);
  Label intensityInfoLabel = new Label("intensity : ",Label.RIGHT);
  intensityLabel = new Label("");
  intensityLabel.setForeground(screen.redColor);
  Label xyInfoLabel = new Label("2theta, intensity : ",Label.CENTER);

  loadCmbButton = new JButton("load  CMB"); 
  loadCmbButton.setBackground(buttonColor);            
  loadCmbButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {

                                // The path is replaced only when the user approves the chooser;
                                // cancelling returns before anything is loaded.
                                filePath = "?";
    
                                // Relative path, so the chooser starts in an import folder under
                                // the working directory.
                                File importFolder = new File("import");

                                fileChooser.setCurrentDirectory(importFolder);
                                fileChooser.setFileFilter(cmbFilter);
     							int returnVal = fileChooser.showOpenDialog(new JPanel());

				   				if(returnVal == JFileChooser.APPROVE_OPTION) { 
					   				filePath = fileChooser.getSelectedFile().getAbsolutePath();
									fileName = fileChooser.getSelectedFile().getName();
						   			if (filePath != "?"){
						   			   setTitle(baseTitle+" - "+fileName);											
						   			   loadBinaryFile(filePath);					   			   
                                    }
                                 }

                               }
                           });
                       
  loadMdiDifButton = new JButton("load  MDI,DIF");     
  loadMdiDifButton.setBackground(buttonColor);                    
  loadMdiDifButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {

                                filePath = "?";
    
                                File importFolder = new File("import");
                                fileChooser.setCurrentDirectory(importFolder);
                                // Starts on the mdi filter; in mode 0 the dif filter stays
                                // selectable from the chooser's list.
                                fileChooser.setFileFilter(mdiFilter);
     							int returnVal = fileChooser.showOpenDialog(new JPanel());

				   				if(returnVal == JFileChooser.APPROVE_OPTION) { 
					   				filePath = fileChooser.getSelectedFile().getAbsolutePath();
									fileName = fileChooser.getSelectedFile().getName();
						   			if (filePath != "?"){
						   			   setTitle(baseTitle+" - "+fileName);											
						   			   loadDataFile(filePath);					   			   
                                    }
                                 }

                               }
                           });
  
  loadIgorButton = new JButton("load  IGOR file");     
  loadIgorButton.setBackground(buttonColor);                    
  loadIgorButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {

                                filePath = "?";
    
                                File importFolder = new File("import");
                                fileChooser.setCurrentDirectory(importFolder);
                                fileChooser.setFileFilter(patFilter);
     							int returnVal = fileChooser.showOpenDialog(new JPanel());

				   				if(returnVal == JFileChooser.APPROVE_OPTION) { 
					   				filePath = fileChooser.getSelectedFile().getAbsolutePath();
									fileName = fileChooser.getSelectedFile().getName();
						   			if (filePath != "?"){
						   			   setTitle(baseTitle+" - "+fileName);											
						   			   loadIgorFile(filePath);					   			   
                                    }
                                 }

                               }
                           });
                       
  fullPatternButton = new JButton("full pattern");       
  fullPatternButton.setBackground(buttonColor);                    
  fullPatternButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {      
	                              fullPattern = true;
                                  // Resetting zoomValue with fullPattern drops any zoom so the
                                  // whole pattern is redrawn.
                                  screen.zoomValue = 0;
                                  screen.repaint();
                               }
                           });
  
  closeButton = new JButton("close");  
  closeButton.setBackground(buttonColor);                      
  closeButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {      
              			       dispose();
	    			           if (exitOnClose)  System.exit(0);	    
                               }
                           });
                       
   
// Only mode 1 creates the check boxes; in other modes these fields stay null, so none of the tests
// in itemStateChanged can match.
if (mode ==  1){

   fcCheckBox    = new JCheckBox("Fc",true);
   fcCheckBox.addItemListener(this);
   foCheckBox    = new JCheckBox("Fo",true);
   foCheckBox.addItemListener(this);
   diffCheckBox  = new JCheckBox("Diff",true);
   diffCheckBox.addItemListener(this);
   braggCheckBox = new JCheckBox("Bragg",true);
   braggCheckBox.addItemListener(this); 


   fcCheckBox.setBackground(new Color(70,70,70));
   fcCheckBox.setForeground(Color.lightGray);
   foCheckBox.setBackground(new Color(70,70,70));
   foCheckBox.setForeground(Color.lightGray);
   diffCheckBox.setBackground(new Color(70,70,70));
   diffCheckBox.setForeground(Color.lightGray);
   braggCheckBox.setBackground(new Color(70,70,70));
   braggCheckBox.setForeground(Color.lightGray);

   checkBoxPanel = new JPanel();
   checkBoxPanel.setLayout(new GridLayout(1,4)); 
   checkBoxPanel.add(fcCheckBox);
   checkBoxPanel.add(foCheckBox);
   checkBoxPanel.add(diffCheckBox);
   checkBoxPanel.add(braggCheckBox);
                      
   bottomPanel = new JPanel();
   bottomPanel.setBackground(new Color(70,70,70));
   bottomPanel.setLayout(new GridLayout(1,2)); 
   bottomPanel.add(infoLabel);
   bottomPanel.add(checkBoxPanel);
   
    }
    
else {

   bottomPanel = new JPanel();
   bottomPanel.setBackground(new Color(70,70,70));
   bottomPanel.setLayout(new GridLayout(1,1)); 
   bottomPanel.add(infoLabel);
  
   screen.labelColor = Color.blue;
   
    }

JPanel panel = new JPanel();
panel.setBackground(backgroundColor);

// Mode 0 puts its four buttons in the first row and two captioned readouts in the second; other
// modes use three columns with one shared caption.
if (mode == 0){

   panel.setLayout(new GridLayout(2,4));  
   panel.add(loadCmbButton);
   panel.add(loadMdiDifButton);
   panel.add(fullPatternButton);
   panel.add(closeButton);
// layout
   
   panel.add(tthInfoLabel);
   panel.add(tthLabel);
   panel.add(intensityInfoLabel);
   panel.add(intensityLabel);
// layout
    
   }
else {

   panel.setLayout(new GridLayout(2,3));  
   panel.add(loadIgorButton);
   panel.add(fullPatternButton);
   panel.add(closeButton);   
// layout
   
  panel.add(xyInfoLabel);
  panel.add(tthLabel);
  panel.add(intensityLabel);
// layout
  
    }

// Buttons above, plot in the middle, info label (and in mode 1 the check boxes) below.
getContentPane().add("North", panel);
getContentPane().add("Center", screen);
getContentPane().add("South", bottomPanel);

setTitle(baseTitle);
setSize(600,450);
setVisible(true);

}    //end constructor

//===================================================================================

public  void loadBinaryFile(String infilename) {

// fileRead starts true and either catch clears it, so showRawData runs only after all rawDataSize
// bytes were read.
fileRead = true;

rawData = new int[rawDataSize];
try (DataInputStream in = new DataInputStream(new FileInputStream(infilename))) {
	for (int i=0;i<rawDataSize;i++){
  	   // readUnsignedByte yields 0..255, so each entry is one byte as an int. A file shorter than
  	   // rawDataSize throws EOFException, an IOException, and the partly filled array is never
  	   // shown.
  	   rawData[i] = Integer.valueOf(in.readUnsignedByte()).intValue();
  	}
} catch (FileNotFoundException ef){ 
   fileRead = false;
   System.out.println("file not found");
} catch (java.io.IOException io){ 
   fileRead = false;
   System.out.println("io exceptions");
}

if (fileRead) showRawData();

} // end open file

//=================================================================================== 

public void loadDataFile(String infilename) {

// dataLoaded is false while the DATA_FRAME is built and true after. INFO is emptied first, so the
// label afterwards shows only text set during this load.
dataLoaded = false;
INFO = "";
screen.dataFrame = new DATA_FRAME(this,infilename);
dataLoaded = true;
fullPattern = true;
infoLabel.setText(INFO);
screen.zoomValue = 0;
screen.repaint();



} // end open file

//=================================================================================== 

public void loadIgorFile(String infilename) {

// Remembers whether a pattern was showing, so the early return below can put the flag back.
boolean shown = dataLoaded;
dataLoaded = false;
INFO = "";
DATA_FRAME frame = new DATA_FRAME(this,infilename,0);
// a file that cannot be read leaves the pattern shown before
if (frame.max == 0) { dataLoaded = shown; return; }
screen.dataFrame = frame;
dataLoaded = true;
fullPattern = true;
infoLabel.setText(INFO);
screen.zoomValue = 0;
screen.repaint();

} // end open file

//===================================================================================

public void showRawData() {

dataLoaded = false;
INFO = "";
screen.dataFrame = new DATA_FRAME(this,rawData);
dataLoaded = true;
fullPattern = true;
// The label keeps INFO only up to the first "Wyck"; without one the whole text is kept, e.g. "abc
// Wyck xyz" shows as "abc ".
int wyck = INFO.indexOf("Wyck");
if (wyck < 0){
   wyck = INFO.length();
}
infoLabel.setText(INFO.substring(0,wyck));
screen.zoomValue = 0;
screen.repaint();

} // end show raw data

//===================================================================================

 Color parseColor(String txt) {// Parsea un color RGB a partir de un String
    StringTokenizer t = new StringTokenizer(txt);
    int r = 0, g = 0, b = 0;
    // Missing tokens leave their channel at 0, e.g. "255 128" gives (255,128,0). A non-number
    // throws NumberFormatException, and a value outside 0..255 makes the Color constructor throw
    // IllegalArgumentException.
    if (t.hasMoreTokens()) r = Integer.parseInt(t.nextToken());
    if (t.hasMoreTokens()) g = Integer.parseInt(t.nextToken());
    if (t.hasMoreTokens()) b = Integer.parseInt(t.nextToken());
    return new Color(r, g, b);
}

//===================================================================================

static void showValues(float tth, float intensity) {

   	// Writes into whichever labels the most recently constructed window installed.
   	tthLabel.setText(Float.toString(tth));
   	intensityLabel.setText(Float.toString(intensity));

}

//===================================================================================

public void itemStateChanged(ItemEvent e){

// Fc drives the red curve, Fo the black, Diff the green and Bragg the blue; one repaint follows
// whichever box changed.
if (e.getItem() == fcCheckBox) screen.showRedCurve = fcCheckBox.isSelected();
if (e.getItem() == foCheckBox) screen.showBlackCurve = foCheckBox.isSelected();
if (e.getItem() == diffCheckBox) screen.showGreenCurve = diffCheckBox.isSelected();
if (e.getItem() == braggCheckBox) screen.showBlueCurve = braggCheckBox.isSelected();

screen.repaint();
      
}

//===================================================================================

    public static void main(String[] args) {
    // Set before construction so closing this standalone window exits; the program starts in the
    // IGOR layout.
    exitOnClose = true;
	CMB2 frame = new CMB2(1);

    }

} // end class
