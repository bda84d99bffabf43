import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Frame for choosing the atom radii set and viewing atom radii and colors; its static tables are
 * read by other classes.
 */
public class PT extends JFrame implements ActionListener {
AtomScreen screen = new AtomScreen();
Font menuFont = new Font("Helvetica",Font.PLAIN,12);

static Image[] atomImages;
static Color[] atomColors;
/**
 * Indexed by element position 0..105; only 106 of the 107 slots are ever read or written here.
 */
static float[] radii = new float[107];
/**
 * 1-based radii set: 1 covalent, 2 metallic, 3 ionic, 4 v.d.Waals, 5 custom; it selects the column
 * taken from lib/jsv.rad.
 */
static int radiiSet;

public PT(int fileindex) {
  // Must be set before loadRadii, which reads radiiSet-1 as the column index; 0 or a value above 5
  // makes the read fail with an array index error, which loadRadii prints as an input error.
  radiiSet = fileindex;
  JMenuBar mbar=new JMenuBar();
  mbar.setOpaque(true);
  this.setJMenuBar(mbar);

  JMenu m=new JMenu("Quit");
                m.setFont(menuFont);
                addMenuItem(m,"Quit");
                mbar.add(m);
                JMenu m0=new JMenu("Radii");
                m0.setFont(menuFont);
                addMenuItem(m0,"covalent");
                addMenuItem(m0,"metallic");
                addMenuItem(m0,"ionic");
                addMenuItem(m0,"v.d.Waals");
                addMenuItem(m0,"custom");
                // An empty label adds a separator, not an item.
                addMenuItem(m0,"");
                addMenuItem(m0,"edit radii");
                mbar.add(m0);
                JMenu m1=new JMenu("Option");
                m1.setFont(menuFont);
                addMenuItem(m1,"view:  atom radii ");
                addMenuItem(m1,"view: atom colors");
                addMenuItem(m1,"save setting");
                mbar.add(m1);
    getContentPane().add("Center", screen);
    setTitle("JSV - atom display options");

       // Fills screen.gifIndex before the frame is shown; a missing file leaves the indices as
       // they were and only prints a message.
       loadGifIndex(JSV.basePath+"lib/gifindex");
       loadRadii();

        if (isWindowsPlatform())
            setResizable(false);

    setSize(630,440);


  show();

}//constructor

/**
 * Copies the first count entries of both lists; each list must have at least count entries.
 */
public void setAtomImagesAndColors(int count,Image[] gifList,Color[] atomColorList) {
  int i;
  atomImages  = new Image[count];
  atomColors  = new Color[count];
  for (i=0; i<count; ++i) {
    atomImages[i] = gifList[i];
    atomColors[i] = atomColorList[i];
  }
  screen.colorCount=count;
}//setAtomImagesAndColors

/**
 * Writes lib/gifindex and lib/jsv.cfg under JSV.basePath, where PT and JSV read them.
 */
void saveSettings() {
  String line;
  java.io.OutputStream destin=null;
  java.io.PrintStream stream;

  // If the file cannot be opened the method returns at once and writes nothing, not even jsv.cfg.
  try { destin=new java.io.BufferedOutputStream
    (new FileOutputStream(JSV.basePath+"lib/gifindex") );

  } catch (java.lang.Exception e) {System.out.println(e); return;}

  stream=new java.io.PrintStream(destin);
  //write the screen.gifIndex array
  for (int ii=0;ii<106;ii++) {
    line=Integer.toString(screen.gifIndex[ii]);
    stream.println(line);
    }

  try{destin.close();}catch(java.io.IOException e){}

//Save the table radii  file lib/jsv.cfg
// Also save the gifIndex list
        destin=null;
        // jsv.cfg layout: 106 radii, then 106 gif indices, then the radii set number, one value
        // per line.
        try { destin=new java.io.BufferedOutputStream
          (new FileOutputStream(JSV.basePath+"lib/jsv.cfg") );

        } catch (java.lang.Exception e) {System.out.println(e); return;}

        stream=new java.io.PrintStream(destin);
        for (int ii=0;ii<106;ii++) {
         line=Float.toString(radii[ii]);
         stream.println(line);
          }
          for (int ii=0;ii<106;ii++) {
            line=Integer.toString(screen.gifIndex[ii]);
            stream.println(line);
          }
            line=Integer.toString(radiiSet);
                stream.println(line);
        try{destin.close();}catch(java.io.IOException e){}

//mark the main view as changed and repaint it
   JSV.markDirty(true);
   JSV.screen.repaint();
}
/**
Loads the gif index list from the given file into screen.gifIndex[]
**/
public void loadGifIndex(String fName) {
   java.io.InputStream source=null;
   String s;
  try {
     source= new java.io.BufferedInputStream(new java.io.FileInputStream(fName));
     java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(source));
//read in the gifindex
      for (int ii=0;ii<106;++ii) {
         s=in.readLine();
         // Read as a double, then cut to a byte, so "12.0" is taken as 12; a blank line or a short
         // file makes the parse fail, which is reported as an input error.
         screen.gifIndex[ii]=(byte) Double.valueOf(s).doubleValue();
       }

    source.close();

  } catch (java.io.FileNotFoundException fn) {
      System.out.println(fName+" not found\n");

  } catch (java.lang.Exception e) {
      System.out.println("Input error in "+fName+" !\n");

  } finally {
      try {if (source!=null) source.close();} catch (java.io.IOException e) {}
  }
}


/**
Loads the radii tables from lib/jsv.rad to global array radii[]
**/
public void loadRadii() {
   java.io.InputStream source=null;
   int radiiSetLoc;              //selected radii set
   String s;
   float [] radlist=new float[5];

   radiiSetLoc=radiiSet;
   try{
     source=new java.io.BufferedInputStream(new java.io.FileInputStream(JSV.basePath+"lib/jsv.rad"));
      java.io.BufferedReader in=new java.io.BufferedReader(new java.io.InputStreamReader(source));
      for (int i=0;i<106;++i) {
          s=in.readLine();
          // Each line holds two leading tokens that are skipped, then five radii in menu order;
          // for radiiSet 3, radlist[2] is stored.
          java.util.StringTokenizer st=new java.util.StringTokenizer(s);
          s=st.nextToken();
          s=st.nextToken();
          radlist[0]=(float) Double.valueOf(st.nextToken()).doubleValue();
          radlist[1]=(float) Double.valueOf(st.nextToken()).doubleValue();
          radlist[2]=(float) Double.valueOf(st.nextToken()).doubleValue();
          radlist[3]=(float) Double.valueOf(st.nextToken()).doubleValue();
          radlist[4]=(float) Double.valueOf(st.nextToken()).doubleValue();
          radii[i]=radlist[radiiSetLoc-1];
      }
      source.close();

  } catch (java.io.FileNotFoundException fn) {
      System.out.println("lib/jsv.rad not found\n");

  } catch (java.lang.Exception e) {
      System.out.println("Input error in lib/jsv.rad !\n");

  } finally {
      try {if (source!=null) source.close();} catch (java.io.IOException e) {}
  }
}

/**
adds Menuitem "l" to the menu "m" (an empty label adds a separator)
**/

void addMenuItem(JMenu m,String l) {
  JMenuItem mi;
  // Reference comparison; it works for the string literals passed in by this class.
  if (l=="")
    m.addSeparator();
  else {
    mi=new JMenuItem(l);
    mi.addActionListener(this);
    mi.setFont(menuFont);
    m.add(mi);
  }
}//command for installing menu entry / JMenuBar!

public void actionPerformed(ActionEvent evt) {
  // Handle events in this frame's menu
  String item=evt.getActionCommand();
  // Commands are matched by reference against the same literals used to build the menu items, so
  // each label must match the text here exactly, including the spaces in "view:  atom radii ".
  if (item=="Quit") { this.setVisible(false); this.dispose(); }
  if (item=="view:  atom radii ") {screen.setMode(1); screen.repaint();}
  if (item=="view: atom colors")  {screen.setMode(2); screen.repaint();}
  if (item=="covalent") {radiiSet=1; loadRadii(); screen.repaint();}
  if (item=="metallic") {radiiSet=2; loadRadii(); screen.repaint();}
  if (item=="ionic") {radiiSet=3; loadRadii(); screen.repaint();}
  if (item=="v.d.Waals") {radiiSet=4; loadRadii(); screen.repaint();}
  if (item=="custom") {radiiSet=5; loadRadii(); screen.repaint();}
  if (item=="edit radii") {
    // The editor does not block, so radii are reloaded when its window closes: its close button
    // disposes it, the title bar only hides it.
    try {JSV_EDIT mypad=new JSV_EDIT(JSV.basePath+"lib/jsv.rad","JSV - radii",20,45,true);
     mypad.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {windowClosed(e);}
      public void windowClosed(java.awt.event.WindowEvent e) {
     loadRadii();
     screen.repaint();
     // Only the custom set is saved again, so edited custom radii are also written to jsv.cfg.
     if (radiiSet==5) saveSettings();                //remember changed radii set
      }});
     } catch (java.io.IOException e) { System.out.println("I/O error!\n"); }
  }
  if (item=="save setting") saveSettings();
}//action performed

public static boolean isWindowsPlatform() {
    String s = System.getProperty("os.name");
    return (s != null && s.startsWith("Windows"));
    }

public static void main(String[] arguments) {
PT mp;
mp=new PT(1);
// Standalone nothing hands over the palette that JSV gives, so "atom colors" takes it from
// lib/color.pal the way JSV's view loads it.
SpectrumView palette=JSV.screen=new SpectrumView();
palette.loadPalette();
mp.setAtomImagesAndColors(palette.colorCount,palette.colorImages,palette.paletteColors);
// its two hidden log windows would keep the program running after Quit
palette.distanceLog.dispose();
palette.angleLog.dispose();



}//main

}//class PT
