/*
 * Shows one space group's data from the text file at dataPath, in a window with combo boxes for
 * group number 1 to 230 and for setting. refreshDisplay scans the file for the block of the chosen
 * group and setting and fills the symbol, Laue group, inversion and multiplicity fields and the
 * reflection-condition and atom-position areas. countSettings scans the same file to fill the
 * setting list. Changing the number rebuilds that list while updating is set, so the setting
 * listener does not refresh a second time. Each refresh reopens the file and appends to the areas,
 * so the areas are cleared before it runs.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SGINFO extends JFrame {
private boolean loaded;
/**
 * Set while the number listener rebuilds the setting list, so the setting listener ignores the
 * item events that removeAllItems and addItem fire.
 */
private boolean updating;
/**
 * spaceGroup runs from 1 to 230 and setting from 1 to settingCount; refreshDisplay looks up the
 * block for this pair.
 */
int spaceGroup,setting,settingCount;
JButton actionButton,actionButton2;
JTextField laueGroupField,inversionField,multiplicityField,symbolField;
JTextArea positionsArea,reflectionArea;
JComboBox settingCombo,numberCombo;
String dataPath,basePath;
Font monoFont=new Font("Courier",Font.PLAIN,12);

/**
 * Indexed by the Laue number in the file minus one, since those numbers start at 1.
 */
String[] laueGroupNames = {"-1","2/m  a-axis","2/m  b-axis","2/m  c-axis",
                          "mmm","4/m","4/mmm","-3  rhomb.","-3  hex.",
                          "-3m  rhomb.","-3m  hex.","6/m","6/mmm","m-3",
                          "m-3m"};
/**
 * Indexed directly by the codes on a block's condition line, so code 0 is none.
 */
String[] reflectionConditionNames  = {"none","h=2n","k=2n","l=2n","k+l=2n",
                                    "h+l=2n","h+k=2n","h,k,l=even/odd",
                                    "k+l=4n","h+l=4n","h+k=4n","2h+l=2n",
                                    "2h+l=4n","h+k+l=2n","h+k+l=3n","h-k+l=3n",
                                    "h=4n","k=4n","l=3n","l=4n","l=6n",
                                    "|h|>=|k|>=|l|","2h+k=2n","2h+k=4n",
                                    "h+2k=2n","h+2k=4n","h=2n, k=2n",
                                    "k=2n, l=2n","h=2n, l=2n","k+l=4n, k=2n, l=2n",
                                    "h+l=4n, h=2n, l=2n","h+k=4n, h=2n, k=2n"};
/**
 * Fourteen reflection classes; refreshDisplay reads exactly one condition code for each, in this
 * order.
 */
String[] reflectionClassNames = {" 00l  "," 0k0  "," 0kl  "," h00  "," h0l  "," hk0  ", " hkl  "," 0kk  ", " hh0  "," hhl  ", " h0h  ", " hkk  ", " hkh  ", " hhh  "};
/**
 * Indexed by the inversion code: 0 gives No, 1 gives Yes.
 */
String[] yesNoNames={"No","Yes"};

public SGINFO(String src){}

public SGINFO(String dPath, int sp,int set,String srcPath) {

   addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
         dispose();
      }
   }
   );
dataPath = dPath;
basePath=srcPath;

// Group 0 means none was given, so group 1, setting 1 is shown after the message.
if (sp==0) {spaceGroup=1;setting=1; JOptionPane.showMessageDialog(this,"No space group specified !");}
else {spaceGroup=sp; setting=set;}
// Must run before the setting combo is filled below, which adds one item per counted setting.
settingCount=countSettings(spaceGroup);
this.setFont(monoFont);

laueGroupField=new JTextField();
laueGroupField.setEditable(false);
laueGroupField.setBackground(Color.white);
laueGroupField.setForeground(Color.red);
inversionField=new JTextField();
inversionField.setEditable(false);
inversionField.setBackground(Color.white);
inversionField.setForeground(Color.red);
multiplicityField=new JTextField();
multiplicityField.setEditable(false);
multiplicityField.setBackground(Color.white);
multiplicityField.setForeground(Color.red);
symbolField=new JTextField();
symbolField.setEditable(false);
symbolField.setBackground(Color.white);
symbolField.setForeground(Color.red);

numberCombo = new JComboBox();

for (int i=1;i<231;++i) numberCombo.addItem(toStr(i));
// Selected before the listener is attached, so no refresh fires here; the refreshDisplay call near
// the end of the constructor fills the view.
numberCombo.setSelectedIndex(spaceGroup-1);

numberCombo.addActionListener(new ActionListener() {
// handler for numbers
public void actionPerformed(ActionEvent e) {
  int z=1+numberCombo.getSelectedIndex();
  if (z!=spaceGroup) {
    updating=true;
    // The setting list is emptied and setting reset to 1 before the new group's settings are
    // counted and added; the areas are cleared too, because refreshDisplay only appends.
    resetSettings();
    spaceGroup=z;
    settingCount=countSettings(z);
    for (int i=1;i<=settingCount;++i) settingCombo.addItem(toStr(i));
    settingCombo.setSelectedIndex(0);
    refreshDisplay();
    updating=false;
     }
}
});

settingCombo = new JComboBox();
for (int i=1;i<=settingCount;++i) settingCombo.addItem(toStr(i));
// setting must lie in 1..settingCount or setSelectedIndex throws; as with numberCombo, the
// listener is attached afterwards.
settingCombo.setSelectedIndex(setting-1);
settingCombo.addItemListener(new ItemListener() {
	public void itemStateChanged(ItemEvent e) {
              int z=1+settingCombo.getSelectedIndex();
	      // The areas are cleared first because refreshDisplay appends to them.
	      if (z!=setting && updating==false) {reflectionArea.setText(""); positionsArea.setText(""); setting=z; refreshDisplay();}
	}//item state change
});

    //configure frame
setTitle("space group info");

JScrollPane spPane = new JScrollPane();
positionsArea=new JTextArea(10,20);
spPane.getViewport().add(positionsArea);
positionsArea.setEditable(false);
positionsArea.setFont(monoFont);
positionsArea.setBackground(new Color(222,222,222));

JScrollPane rcPane = new JScrollPane();
reflectionArea=new JTextArea(10,10);
rcPane.getViewport().add(reflectionArea);
reflectionArea.setEditable(false);
reflectionArea.setFont(monoFont);
reflectionArea.setBackground(new Color(222,222,222));

JPanel echPan=new JPanel();
echPan.setLayout(new GridLayout(1,2));
echPan.add(spPane);
echPan.add(rcPane);

JPanel symPan=new JPanel();
symPan.setLayout(new GridLayout(3,4));
symPan.add(new JLabel(" number"));
symPan.add(numberCombo);
symPan.add(new JLabel(" setting"));
symPan.add(settingCombo);
symPan.add(new JLabel(" symbol"));
symPan.add(symbolField);
symPan.add(new JLabel(" Laue-group"));
symPan.add(laueGroupField);
symPan.add(new JLabel(" inversion center"));
symPan.add(inversionField);
symPan.add(new JLabel(" multiplicity"));
symPan.add(multiplicityField);

JPanel labPan=new JPanel();
labPan.setLayout(new GridLayout(1,2));
labPan.add(new JLabel("atom positions",SwingConstants.CENTER));
labPan.add(new JLabel("reflection conditions",SwingConstants.CENTER));

getContentPane().add("North", symPan );
getContentPane().add("Center",echPan);
getContentPane().add("South",labPan);
refreshDisplay();
pack();
setVisible(true);
}//constructor----------------------------------------------------------------

void resetSettings() {
reflectionArea.setText("");positionsArea.setText("");
settingCombo.removeAllItems();
setting=1;
}

/**
 * Pads with spaces on the left to width n: padLeft(7,2) gives " 7" and padLeft(12,2) gives "12";
 * longer numbers are not cut.
 */
String padLeft(int i,int n) {
String s=Integer.toString(i);
int l=s.length();
for (int ii=0;ii<n-l;++ii)
s=" "+s;
return s;
}

/**
 * Counts lines that contain "#n" until a line contains "#n+1"; both are substring matches, so "#1"
 * also matches inside "#12". Where no end key follows, as for group 230 in a file without "#231",
 * the end of the file ends the count.
 */
int countSettings(int sgnr) {
int cS=0;
boolean ende=false;
String key,sol;
key="#"+toStr(sgnr);
sol="#"+toStr(sgnr+1);
String line;
java.io.InputStream source=null;

try {
   source= new java.io.BufferedInputStream(new java.io.FileInputStream(dataPath));
   java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(source));
   do {
     line=in.readLine();
     if (line==null) break;
     if (line.lastIndexOf(key)!=-1) ++cS;
     if (line.lastIndexOf(sol)!=-1) ende=true;
   } while (ende==false);
   source.close();

} catch(java.io.FileNotFoundException e) {
}
catch (java.io.IOException e) {
}
finally {
try { if (source!=null) source.close(); } catch (java.io.IOException e) {}
}
// Returns the count reached so far when reading fails, and 0 when the file cannot be opened.
return cS;
}//countSettings

/**
 * Reads lib/jsv.sgr_old relative to the working directory. For each group from 1 to 230 it finds
 * the key line whose next line starts with setting 1, and writes that symbol, its tokens joined,
 * into dest as a quoted, comma-separated entry inside SPGRLIST={...}. Each symbol is also printed
 * to the console.
 */
void writeSpaceGroupList(String dest) {
java.io.InputStream source=null;
String line,key;
try {
    source= new java.io.BufferedInputStream(new java.io.FileInputStream("lib/jsv.sgr_old"));
    java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(source));
    java.io.OutputStream destin=null;
    try { destin=new java.io.BufferedOutputStream
      (new FileOutputStream(dest));
    } catch (java.lang.Exception e) {}
    java.io.PrintStream stream=new java.io.PrintStream(destin);
    int sg,set,ba,lg,inv,r;
    String sym="";
    stream.print("SPGRLIST={");
    sg=0;set=0;ba=0;lg=0;inv=0;
    for (int i=0;i<230;++i) {
       key="#"+toStr(i+1);
       r=0;
       do {
         // The file is read forward only, so groups must appear in order; reading advances until
         // setting 1 of the current group is found.
         if (in.readLine().lastIndexOf(key)!=-1) {
           java.util.StringTokenizer st=new java.util.StringTokenizer(in.readLine());
           set=Integer.parseInt(st.nextToken());
           ba=Integer.parseInt(st.nextToken());
           lg=Integer.parseInt(st.nextToken());
           inv=Integer.parseInt(st.nextToken());
           sym="";
           while (st.hasMoreTokens()) sym=sym+st.nextToken();
           if (set==1) r=1;
           }//if
         } while (r==0);//advance
       stream.print("\""+sym+"\",");
       // A line break follows entries 0, 20, 40 and so on, so the first output line holds a single
       // symbol.
       if (i%20==0) stream.println();
       System.out.println(sym);
    }//for i
    stream.println("}");
    try{destin.close();} catch(java.io.IOException e){}
    source.close();
} catch(java.io.FileNotFoundException e) {
System.out.println(dataPath+" not found !");
} catch (java.io.IOException e) {
}
}//writeSpaceGroupList-----------------------------------------------------------------------



String toStr(int i) { return Integer.toString(i);}

/**
 * A block is a line containing "#n", then a line with the setting number, Laue number, inversion
 * code, multiplicity and symbol tokens, then a line of 14 condition codes, then one line per
 * listed position.
 */
void refreshDisplay() {
String line="";
String sym="";
java.io.InputStream source=null;
String key="#"+toStr(spaceGroup);

boolean ende=false;
int spIndex=0;
int trialSetNumber;
int laueLabNumber=0;
int inversionCode=0;
int multiplicity=0;

try {
source= new java.io.BufferedInputStream(new java.io.FileInputStream(dataPath));
java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(source));
// Reads until the key line whose setting matches; if the setting is never found, the end of the
// file ends the search.
do {
  line=in.readLine();
  if (line==null) break;
  if (line.lastIndexOf(key)!=-1) {
     java.util.StringTokenizer st=new java.util.StringTokenizer(in.readLine());
     trialSetNumber=Integer.parseInt(st.nextToken());
     laueLabNumber = Integer.parseInt(st.nextToken());
     inversionCode = Integer.parseInt(st.nextToken());
     multiplicity=Integer.parseInt(st.nextToken());
     sym="";
     while (st.hasMoreTokens()) sym=sym+st.nextToken();
     if (trialSetNumber ==setting) ende=true;
     }//if
 } while (ende==false);

 if (ende!=false) {
  StringTokenizer st=new StringTokenizer(in.readLine());
  for (int cnt=0;cnt<14;++cnt) {
        spIndex=Integer.parseInt(st.nextToken());
        reflectionArea.append(reflectionClassNames[cnt]+" "+reflectionConditionNames[spIndex]+"\n");
        }//for

  // Positions are numbered with width 2, e.g. " 1. " and "12. ".
  for (int i=0;i<multiplicity;++i)
        positionsArea.append(padLeft(i+1,2)+". "+in.readLine()+"\n");
  }//if (ende!=false)

source.close();

} catch (java.io.FileNotFoundException fn) {
  System.out.println(dataPath+" not found !");
  }
  catch (java.io.IOException e) {
}

  // With an inversion center the file lists only half the positions, so the shown multiplicity is
  // doubled (2 listed lines give 4) and a note stands for the inverted ones.
  if (inversionCode==1) {
                multiplicity *=2;
                positionsArea.append("+ inverted positions \n");
                }
  laueGroupField.setText(laueGroupNames[laueLabNumber-1]);
  inversionField.setText(yesNoNames[inversionCode]);
  multiplicityField.setText(toStr(multiplicity));
  symbolField.setText(sym);

}//refreshDisplay

}
