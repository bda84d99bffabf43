/*
 * Shows a dialog for h, k and l index ranges, a 2θ range, a comment, an X-ray tube and a mode.
 * calculate reads the fields, writes the ranges, θ limits and wavelength to outputPath, then
 * builds a STRUCFAC from installDir plus lib/jsv.fft. It sets that object's θ range and has it
 * write either the listed reflections or their equivalents to dataPath. Cancel only closes the
 * window. The constructor displays the dialog immediately.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class DIFFSET extends JFrame {

JButton calculateButton,cancelButton;
JTextField hRangeField, kRangeField, lRangeField,twoThetaRangeField,commentField;
/**
 * thetaMin and thetaMax hold θ, half of the 2θ values typed in.
 */
float wavelength,thetaMin,thetaMax;
/**
 * Row 0 is h, row 1 is k and row 2 is l; column 0 is the minimum and column 1 the maximum.
 */
int hklRange[][] = new int[3][2];
JComboBox  wavelengthCombo,modeCombo; 
String outputPath,dataPath,installDir;
boolean search;

/**
 * installDir is joined directly to lib/jsv.fft, so it must end with a path separator.
 */
public DIFFSET(String outputPath,String dataPath,String installDir) {

  this.outputPath = outputPath;
  this.dataPath   = dataPath;
  this.installDir = installDir;

  calculateButton = new JButton("calculate");
  // The dialog is disposed only after calculate returns normally.
  calculateButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      calculate();
      setVisible(false);
      dispose();
    }
  });
  cancelButton = new JButton("cancel");
  cancelButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
      dispose();
    }
  });
  hRangeField= new JTextField();  hRangeField.setText("-3 3");
  kRangeField= new JTextField();  kRangeField.setText("-3 3");
  lRangeField= new JTextField();  lRangeField.setText("-3 3");
  twoThetaRangeField= new JTextField();;  twoThetaRangeField.setText("0 180");;
  commentField= new JTextField();
  wavelengthCombo = new  JComboBox();
       wavelengthCombo.addItem("Xray - Cr");
       wavelengthCombo.addItem("Xray - Mn");
       wavelengthCombo.addItem("Xray - Fe");
       wavelengthCombo.addItem("Xray - Co");
       wavelengthCombo.addItem("Xray - Ni");
       wavelengthCombo.addItem("Xray - Cu");
       wavelengthCombo.addItem("Xray - Zr");
       wavelengthCombo.addItem("Xray - Nb");
       wavelengthCombo.addItem("Xray - Mo");
       wavelengthCombo.addItem("Xray - Ag");
       // Index 8 is Xray - Mo, matching row 8 of the table in getWavelength.
       wavelengthCombo.setSelectedIndex(8);
  modeCombo = new  JComboBox();
       modeCombo.addItem("only specified hkl");
       modeCombo.addItem("search equivalents");

  setTitle("diffraction settings");
  setFont(new Font("Courier", Font.PLAIN, 12));
  setBackground(Color.lightGray);
  // The seven rows are filled left to right: five label/field pairs, the two combo boxes, then
  // cancel and calculate.
  getContentPane().setLayout(new GridLayout(7, 2));
  getContentPane().add(new JLabel2("H (min max)",1));
  getContentPane().add(hRangeField);
  getContentPane().add(new JLabel2("K (min max)",1));
  getContentPane().add(kRangeField);
  getContentPane().add(new JLabel2("L (min max)",1));
  getContentPane().add(lRangeField);
  getContentPane().add(new JLabel2("2Theta (min max)",1));
  getContentPane().add(twoThetaRangeField);
  getContentPane().add(new JLabel2("comment",1));
  getContentPane().add(commentField);
  getContentPane().add(modeCombo);
  getContentPane().add(wavelengthCombo);
  getContentPane().add(cancelButton);
  getContentPane().add(calculateButton);

  pack();
  setVisible(true);
} // constructor

//***************************************************************************************
 float getWavelength(int idx){
// default wavelength r.value in angstrom
     double wa[][]= new double[11][3];
 // Rows follow the combo box order, so the selected index picks the row; for Cu (index 5),
 // (2×1.540562+1.54439)/3 ≈ 1.541838.
 wa[0][0] = 2.2897  ;wa[0][1] = 2.293606; wa[0][2]=0.515; //Cr
 wa[1][0] = 2.10182 ;wa[1][1] = 2.10578 ; wa[1][2]=0.519; //Mn
 wa[2][0] = 1.936042;wa[2][1] = 1.93998 ; wa[2][2]=0.500; //Fe
 wa[3][0] = 1.788965;wa[3][1] = 1.79285 ; wa[3][2]=0.497; //Co
 wa[4][0] = 1.65791 ;wa[4][1] = 1.661747; wa[4][2]=0.495; //Ni
 wa[5][0] = 1.540562;wa[5][1] = 1.54439 ; wa[5][2]=0.497; //Cu
 wa[6][0] = 0.78593 ;wa[6][1] = 0.79015 ; wa[6][2]=0.502; //Zr
 wa[7][0] = 0.7462  ;wa[7][1] = 0.75044 ; wa[7][2]=0.498; //Nb
 wa[8][0] = 0.7093  ;wa[8][1] = 0.71359 ; wa[8][2]=0.499; //Mo
 wa[9][0] = 0.5594075;wa[9][1] = 0.563798; wa[9][2]=0.499; //Ag
    // weighted mean of the two lines (2:1)
    return (float)((2*wa[idx][0]+wa[idx][1])/3.);
  }

 void calculate() {
  // general data
  wavelength= getWavelength(wavelengthCombo.getSelectedIndex());
  // Index 1 is search equivalents, which selects writeEquivalentsFile below.
  if(modeCombo.getSelectedIndex()==1)search= true;
  else                               search= false;
  // hkl ranges
  StringTokenizer t= new StringTokenizer(hRangeField.getText());
  // Each field needs two tokens; each is parsed as a double and truncated toward zero, e.g. 2.7
  // gives 2 and -2.7 gives -2.
  hklRange[0][0]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  hklRange[0][1]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  t= new StringTokenizer(kRangeField.getText());
  hklRange[1][0]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  hklRange[1][1]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  t= new StringTokenizer(lRangeField.getText());
  hklRange[2][0]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  hklRange[2][1]= (int)(Double.valueOf(t.nextToken()).doubleValue());
  // 2Theta range
  t= new StringTokenizer(twoThetaRangeField.getText());
  // 2θ is halved, so 10 120 becomes θ 5 to 60.
  thetaMin= (float)(0.5*(Double.valueOf(t.nextToken()).doubleValue())); // theta range
  thetaMax= (float)(0.5*(Double.valueOf(t.nextToken()).doubleValue()));
  //
  FileOutputStream settingsFile= null;
  try         {
   // If the file cannot be opened the error is printed and no structure factor calculation runs.
   settingsFile= new FileOutputStream(outputPath); }
  catch(Exception e)       {System.out.println(e);return;}
  PrintStream p = new PrintStream(settingsFile);
  // The file has five lines: h, k and l min and max, then θ min and max, then the wavelength.
  p.println(""+Integer.toString(hklRange[0][0])+" "+Integer.toString(hklRange[0][1]));
  p.println(""+Integer.toString(hklRange[1][0])+" "+Integer.toString(hklRange[1][1]));
  p.println(""+Integer.toString(hklRange[2][0])+" "+Integer.toString(hklRange[2][1]));
  p.println(""+Float.toString(thetaMin)+" "+Float.toString(thetaMax));
  p.println(""+Float.toString(wavelength));
  try        {settingsFile.close();}
  catch(IOException e){}
  // structure factor calculation
  STRUCFAC strucFac= new STRUCFAC(installDir+ "lib/jsv.fft",installDir);
  // The θ limits are set before either write method is called.
  strucFac.setThetaRange( thetaMin,  thetaMax);
  if(!search)   strucFac.writeReflectionFile( dataPath,hklRange, wavelength,commentField.getText());
  else          strucFac.writeEquivalentsFile(dataPath,hklRange, wavelength,commentField.getText());
 }

} // class
