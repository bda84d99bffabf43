/*
 * Reads a whitespace-separated text file describing a crystal cell and shows it in a window, with
 * cell values on the left and a scrolling table of atom labels and x, y, z on the right. The first
 * line holds the atom count, seven cell values, mass, density, space group number, setting and
 * Laue group. One line per atom follows, then an optional line whose tokens are joined into the
 * Hermann-Maugin symbol. Reading and widget building happen together in the constructor; a missing
 * or unreadable file makes it return before any layout, so no window appears.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CellList extends JFrame {

JButton		closeButton;
int	atomCount = 0;
/**
 * a, b, c, alpha, beta, gamma and volume, in the order of the first seven labelTexts and
 * unitNames.
 */
float   cellParams[] = new float[7];
float	spareValue;
float	cellMass;
float	density;
int     SPGR;
int     setting;
int     laueGroup;
int 	tableRows;
JTextField [][] atomFields;
JLabel [] valueLabels = new JLabel[13];
String    hermannMaugin = "";

//==============================================================  
   
public  CellList ( String filename, String title ) {

    addWindowListener( new WindowAdapter(){
	public void windowClosing(WindowEvent e)
	{ 
	    // Hides instead of disposing, as the close button does too.
	    setVisible(false);    
	}        
  } );    
  
  closeButton = new JButton("close");      
  closeButton.addActionListener(new ActionListener() {
                              public void actionPerformed(ActionEvent e) {      
              			  setVisible(false);	    
                               }
                           });  

String [] laueNames = {"-1","2/m  a-axis","2/m  b-axis","2/m  c-axis","mmm","4/m","4/mmm",
"-3  rhomb.","-3  hex.","-3m  rhomb.","-3m  hex.","6/m","6/mmm","m-3","m-3m"};                           
String [] unitNames = {" A", " A", " A", " deg", " deg" , " deg", " A3"};
String [] labelTexts = {"a = ", "b = ", "c = ", "alpha = ", "beta = ", "gamma = ",
"volume = ", "rel.cell mass = ", "density = ", "space group = ", "H.-Maugin = ",
"setting = ","laue group = "	};
Color labelColor = new Color(244,244,244);
                                                
//  read input file                

	   InputStream stream = null;
	   try{

   	   stream = new
         	BufferedInputStream(new FileInputStream(filename));
   	   BufferedReader reader = new
         	BufferedReader(new InputStreamReader(stream));	
   	   StringTokenizer token = new StringTokenizer(reader.readLine());
   				
// unit cell data
      atomCount = Integer.parseInt(token.nextToken());
      // At least 15 rows so a short atom list still fills the table; rows past atomCount stay
      // empty.
      tableRows = Math.max(atomCount,15);
      double rad = Math.PI/180;
      
      atomFields = new JTextField[tableRows][4];
        
  		for (int i=0;i<tableRows;i++){      	    
  		for (int j=0;j<4;j++){      
      	    atomFields[i][j] = new JTextField();
            atomFields[i][j].setEditable (false);
        }}
        
        // Only rows holding real atoms get the highlighted label column.
        for (int i=0;i<atomCount;i++){
           atomFields[i][0].setBackground(labelColor);
           atomFields[i][0].setForeground(Color.blue);
       }        
        for (int i=0;i<13;i++){
           valueLabels[i] = new JLabel();
           valueLabels[i].setForeground(Color.red);
        }         
   	   
      for (int i=0; i<7;i++){  
	      cellParams[i] = Float.parseFloat(token.nextToken());
      }
      cellMass = Float.parseFloat(token.nextToken());
      density = Float.parseFloat(token.nextToken());
      SPGR = Integer.parseInt(token.nextToken());
      setting = Integer.parseInt(token.nextToken());
      laueGroup = Integer.parseInt(token.nextToken());

      // angles given in radians are converted to degrees
      if (Math.abs(cellParams[3]*cellParams[4]*cellParams[5]) < 10){
          // The test above treats a product under 10 as radians: three right angles of about
          // 1.5708 multiply to about 3.9, so each is divided by pi/180 and becomes 90; in degrees
          // the product would be 729000.
          cellParams[3] /= rad;
          cellParams[4] /= rad;
          cellParams[5] /= rad;  
      }

   	   for (int i=0; i<7;i++){
	   valueLabels[i].setText(Float.toString(cellParams[i]));
      }

      valueLabels[7].setText(Float.toString(cellMass));
      valueLabels[8].setText(Float.toString(density)+" g/cm3");
      valueLabels[9].setText(Integer.toString(SPGR));
      valueLabels[11].setText(Integer.toString(setting));
      // laueGroup is 1-based, so 1 to 15 map onto laueNames; 1 shows "-1".
      valueLabels[12].setText(laueNames[laueGroup-1]);
      
      for (int i=0; i<atomCount;i++){
         // Each atom line needs five tokens: label, type label, x, y, z; a shorter line throws
         // NoSuchElementException.
         token = new StringTokenizer(reader.readLine());
         // data
         atomFields[i][0].setText(Integer.toString(i+1)+"\\  "+token.nextToken()); // atom label
         token.nextToken(); // atom type label
         atomFields[i][1].setText(token.nextToken()); // x
         atomFields[i][2].setText(token.nextToken()); // y
         atomFields[i][3].setText(token.nextToken());         
      }
      
      try{
      
         String symbolLine = reader.readLine();
         // A missing symbol line reads as null and becomes an empty string, leaving the symbol
         // blank.
         token = new StringTokenizer(symbolLine == null ? "" : symbolLine);

         while (token.hasMoreTokens()){
            // Tokens are joined with no separator, so "P 21/c" becomes "P21/c".
            hermannMaugin += token.nextToken();
         }
       
         valueLabels[10].setText( hermannMaugin );

      } catch (java.io.IOException io){}
    
   	   stream.close();      

   	} catch (FileNotFoundException ef) {
   	    // Returning here skips the layout and setVisible, so the frame is never shown.
   	    System.out.println(filename+" not found !");
   	    return;
        } catch (IOException eof) {
   	    System.out.println("cannot read "+filename);
   	    return;
   	} finally {
   	    try { if (stream != null) stream.close(); } catch (IOException e) {}
   	}

//layout

JPanel unitCellPane = new JPanel();
unitCellPane.setLayout(new GridLayout(14,2));

  for (int i=0;i<13;i++){
     unitCellPane.add(new JLabel(labelTexts[i],JLabel.TRAILING));
     unitCellPane.add(valueLabels[i]);
  }  
  
JPanel leftPane = new JPanel();
leftPane.setLayout(new GridLayout(2,1));
leftPane.add(new JLabel("unit cell data",JLabel.CENTER));  
      
JPanel leftPanel = new JPanel();
leftPanel.setLayout(new BorderLayout());
leftPanel.add("North",leftPane);
leftPanel.add("Center",unitCellPane);
leftPanel.add("South",this.closeButton);

JPanel tablePanel = new JPanel();
// tableRows by 4 cells, one per field, placed in a scroll pane so long atom lists scroll.
tablePanel.setLayout(new GridLayout(tableRows,4) );
  for (int i=0;i<tableRows;i++){
  for (int k=0;k<4;k++){      
     tablePanel.add(atomFields[i][k]);
}}

JPanel titlePanel = new JPanel();
titlePanel.setLayout(new GridLayout(1,4));
titlePanel.add(new JLabel("atom",JLabel.CENTER));
titlePanel.add(new JLabel("x",JLabel.CENTER));
titlePanel.add(new JLabel("y",JLabel.CENTER));
titlePanel.add(new JLabel("z",JLabel.CENTER));

JScrollPane scrollPane = new JScrollPane();

scrollPane.getViewport().add(tablePanel);

JPanel rightPanel = new JPanel();
rightPanel.setLayout(new BorderLayout());
rightPanel.add("North",titlePanel);
rightPanel.add("Center",scrollPane);
rightPanel.add("South",new JLabel(Integer.toString(atomCount)+" atoms ",JLabel.TRAILING));


getContentPane().add("West",leftPanel);
getContentPane().add("Center",rightPanel);

setTitle("JSV - "+title);
setSize(500,350);
setVisible(true);    
    
} //end CellList

} // end class
