/*
 * The structure viewer, hub of the suite. It reads a unit-cell file (first line: count, a b c
 * alpha beta gamma, V, mass, density, space group, setting, Laue group; then one "label Z x y z"
 * line per seed atom; then the space-group symbol), expands the seed atoms with SPGR over
 * cell_dim and hands the atoms to SpectrumView, the 3-D view. Everything the view and the side
 * windows share is static here.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JSV extends JFrame implements ActionListener {
  static int maxAtoms=10000;
  static SpectrumView screen;
  static int atomCount;
  /**
   * Modes of the view, one ToggleLabel each: 0 rotate, 1 pan/zoom, 2 perspective, 3 stereo,
   * 4 bonds, 5 polygons, 6 cell box, 7 labels, 8 ids, 9 distance, 10 angle, 11 add bond, 12 add
   * bonds of a pair, 13 remove bond, 14 prune bonds, 15 add all bonds, 16 cut atom, 17 visibility
   * radius, 18 rotation centre, 19 show atoms near a click, 20 change atomic number.
   */
  static boolean options[]=new boolean[21];
  static boolean atomShown[]=new boolean[maxAtoms];
  static boolean atomInFilter[]=new boolean[0];
  static float unitScale=40f;
  static float atomRadius[]=new float[106];
  static int colorIndex[]=new int[106];
  static int bonds[][]=new int[8*maxAtoms][4];
  static Color bondColors[]=new Color[8*maxAtoms];
  static int bondCount,savedBondCount,defaultBondType=1;
  static boolean perBondColors;
  static Color bondColor=Color.lightGray;
  static Color polyColor=new Color(110,150,220),canvasColor=Color.black,cellColor=Color.white;
  static Color labelColor=Color.yellow,gradientColor1=new Color(0,0,70),gradientColor2=Color.black;
  static int gradientType;
  static int polygonCount;
  static int polygonVertexIds[]=new int[3*maxAtoms];
  static float polygonNormals[][]=new float[maxAtoms][3];
  static int markedAtoms[]=new int[maxAtoms];
  static int markedCount;
  static float rotationCenter[]=new float[3];
  static int selectedAtomId=-1;
  static JSlider selectionSlider,zoomSlider;
  static JSV_LOG_WINDOW console;
  static String infoText="";
  static boolean liteMode;
  static byte defaultViewMode=5;
  static boolean useUpdate;
  static Thread renderThread;
  static volatile boolean stopRequested;
  static String basePath="";
  static float cell_dim[][]={{0f,1f},{0f,1f},{0f,1f}};
  static boolean cell_changed;
  static float densities[]=new float[7];
  static int symmetryMode;

  static ToggleLabel toggleLabels[]=new ToggleLabel[21];
  static final String optionNames[]={"rotate","zoom/pan","perspective","stereo","bonds",
      "polyhedra","cell","labels","ids","distance","angle","add bond","add bonds A-B",
      "remove bond","prune bonds","add all bonds","cut atom","vis. radius","rot. centre",
      "show near","change Z"};
  /**
   * Columns a, b and c of the cell in Cartesian Angstrom: a along x, b in the xy plane.
   */
  float cellMatrix[][]=new float[3][3];

  public static void main(String args[]) {
    new JSV(args.length>0 ? args[0] : null);
  }

  public JSV(String fileName) {
    super("JSV - structure viewer");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    if(console==null) console=new JSV_LOG_WINDOW("JSV - console",15,50,false);
    loadConfig();
    screen=new SpectrumView();
    screen.loadPalette();
    screen.setFocusable(true);
    useUpdate=false;
    atomCount=0;
    for(int i=0;i<options.length;i++) options[i]=(i==0 || i==4 || i==6);

    JMenuBar menuBar=new JMenuBar();
    JMenu file=new JMenu("File");
    addMenuItem(file,"open");
    addMenuItem(file,"exit");
    menuBar.add(file);
    JMenu view=new JMenu("View");
    addMenuItem(view,"spin about X");
    addMenuItem(view,"spin about Y");
    addMenuItem(view,"spin about Z");
    addMenuItem(view,"atom display options");
    menuBar.add(view);
    JMenu tools=new JMenu("Tools");
    addMenuItem(tools,"diffraction");
    menuBar.add(tools);
    setJMenuBar(menuBar);

    JPanel labels=new JPanel(new GridLayout(options.length,1));
    for(int i=0;i<options.length;i++) {
      toggleLabels[i]=new ToggleLabel(optionNames[i],i);
      toggleLabels[i].setOpaque(true);
      labels.add(toggleLabels[i]);
    }
    zoomSlider=new JSlider(JSlider.HORIZONTAL,5,800,100);
    zoomSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        screen.zoomPercent=zoomSlider.getValue();
        screen.repaint();
      }
    });
    selectionSlider=new JSlider(JSlider.HORIZONTAL,0,1000,1000);
    selectionSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        screen.setVisibilityRadius(selectionSlider.getValue());
      }
    });
    JPanel sliders=new JPanel(new GridLayout(1,4));
    sliders.add(new JLabel("zoom",JLabel.RIGHT));
    sliders.add(zoomSlider);
    sliders.add(new JLabel("visibility radius",JLabel.RIGHT));
    sliders.add(selectionSlider);

    getContentPane().add(screen,BorderLayout.CENTER);
    getContentPane().add(labels,BorderLayout.EAST);
    getContentPane().add(sliders,BorderLayout.SOUTH);
    setSize(900,700);
    setVisible(true);
    // the two stereo images start a quarter of the view apart, as in JSVCELL
    screen.depthShift=screen.savedDepthShift=screen.getWidth()/4;
    refreshAtoms();
    if(fileName!=null) load(fileName);
  }

  void addMenuItem(JMenu menu,String name) {
    JMenuItem item=new JMenuItem(name);
    item.addActionListener(this);
    menu.add(item);
  }

  public void actionPerformed(ActionEvent event) {
    String command=event.getActionCommand();
    if(command.equals("open")) {
      JFileChooser chooser=new JFileChooser(new File(basePath.length()>0 ? basePath : "."));
      chooser.setFileFilter(new ExampleFileFilter("ucc","unit cell file"));
      if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
        load(chooser.getSelectedFile().getPath());
    } else if(command.equals("exit")) System.exit(0);
    else if(command.equals("spin about X")) spin(1);
    else if(command.equals("spin about Y")) spin(2);
    else if(command.equals("spin about Z")) spin(3);
    else if(command.equals("diffraction")) new DIFFSET(basePath+"tmp.set","tmp",basePath);
    else if(command.equals("atom display options"))
      new PT(1).setAtomImagesAndColors(screen.colorCount,screen.colorImages,screen.paletteColors);
  }

  /**
   * Mode 1 turns about X (the view's depth axis at the start), 2 about Y, 3 about Z; a running
   * spin is stopped first, since a new AnimationThread clears stopRequested.
   */
  void spin(int mode) {
    if(renderThread!=null) {
      stopRequested=true;
      try { renderThread.join();} catch(InterruptedException e) { }
    }
    renderThread=new AnimationThread(mode);
    renderThread.start();
    screen.requestFocusInWindow();
  }

  /**
   * Reads the unit-cell file, expands it and shows the atoms. Rows are Cartesian Angstrom times
   * unitScale with the cell centred on the origin, in the view's order depth, horizontal,
   * vertical, then Z-1, the 1-based seed and the id.
   */
  void load(String fileName) {
    int n,sg,setting;
    float seeds[][];
    String labels[],cell="",symbol;
    try {
      BufferedReader in=new BufferedReader(new FileReader(fileName));
      StringTokenizer tok=new StringTokenizer(in.readLine());
      n=Integer.parseInt(tok.nextToken());
      for(int i=0;i<6;i++) {
        String s=tok.nextToken();
        densities[i]=Float.parseFloat(s);
        cell+=(i==0 ? "" : " ")+s;
      }
      // V is worked out below; mass and density are not needed here
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      sg=Integer.parseInt(tok.nextToken());
      setting=Integer.parseInt(tok.nextToken());
      seeds=new float[n][4];
      labels=new String[n];
      for(int i=0;i<n;i++) {
        tok=new StringTokenizer(in.readLine());
        labels[i]=tok.nextToken();
        seeds[i][3]=Integer.parseInt(tok.nextToken())-1;
        for(int j=0;j<3;j++) seeds[i][j]=Float.parseFloat(tok.nextToken());
      }
      symbol=in.readLine();
      in.close();
    } catch(IOException e) {
      System.out.println("cannot read "+fileName+"\n");
      return;
    }
    setCellMatrix();
    SPGR spgr=new SPGR(basePath+"lib/jsv.sgr",maxAtoms,basePath,cell);
    float points[][];
    if(sg==0) {
      spgr.generateFromPoints(seeds,labels,n,cell_dim);
      points=spgr.getPoints();
    } else points=spgr.generatePoints(sg,setting,seeds,labels,n,cell_dim);

    StringTokenizer names=new StringTokenizer(spgr.comments);
    float rows[][]=new float[spgr.pointCount][6];
    for(int k=0;k<spgr.pointCount;k++) {
      float v[]=cartesian(points[k][0]-0.5f,points[k][1]-0.5f,points[k][2]-0.5f);
      rows[k][0]=v[0];
      rows[k][1]=v[1];
      rows[k][2]=v[2];
      rows[k][3]=points[k][3];
      rows[k][4]=points[k][4];
      rows[k][5]=points[k][5];
      screen.atomLabels[k]=names.nextToken();
      atomShown[(int)points[k][5]]=true;
    }
    for(int i=0;i<8;i++) {
      double corner[]=screen.cellCorners[i];
      float v[]=cartesian((float)corner[0],(float)corner[1],(float)corner[2]);
      screen.cellVertices[i]=new float[]{v[0],v[1],v[2],i};
    }
    atomInFilter=new boolean[n];
    for(int i=0;i<n;i++) atomInFilter[i]=true;
    bondCount=savedBondCount=polygonCount=markedCount=0;
    rotationCenter[0]=rotationCenter[1]=rotationCenter[2]=0f;
    screen.angleX=screen.angleY=screen.angleZ=0f;
    screen.clearSelection();
    screen.atoms=rows;
    atomCount=spgr.pointCount;
    // Starts turned a little about the vertical and horizontal axes, so all three cell axes
    // show; rotateAtoms also sets the depth range that fading and perspective use.
    screen.atoms=screen.rotateAtoms(screen.atoms,3,-25f);
    screen.atoms=screen.rotateAtoms(screen.atoms,2,15f);
    // the viewer stands ten depths away, as in JSVCELL, so perspective keeps the far atoms in view
    screen.perspectiveDist=(int)(10f*screen.maxDepth);
    screen.atoms=SpectrumView.quickSortRows(screen.atoms,screen.atomLabels,0,atomCount-1,0);
    screen.cellVertices=SpectrumView.quickSortRows(screen.cellVertices,screen.atomLabels,0,7,1);
    infoText=new File(fileName).getName()+"   "+(symbol==null ? "" : symbol.trim());
    setTitle("JSV - "+new File(fileName).getName());
    useUpdate=true;
    screen.repaint();
  }

  void setCellMatrix() {
    float a=densities[0],b=densities[1],c=densities[2];
    double rad=Math.PI/180.0;
    float ca=(float)Math.cos(densities[3]*rad),cb=(float)Math.cos(densities[4]*rad);
    float cg=(float)Math.cos(densities[5]*rad),sg=(float)Math.sin(densities[5]*rad);
    densities[6]=a*b*c*(float)Math.sqrt(1f-ca*ca-cb*cb-cg*cg+2f*ca*cb*cg);
    cellMatrix[0][0]=a; cellMatrix[0][1]=b*cg; cellMatrix[0][2]=c*cb;
    cellMatrix[1][0]=0f; cellMatrix[1][1]=b*sg; cellMatrix[1][2]=c*(ca-cb*cg)/sg;
    cellMatrix[2][0]=0f; cellMatrix[2][1]=0f; cellMatrix[2][2]=densities[6]/(a*b*sg);
  }

  float[] cartesian(float x,float y,float z) {
    float v[]=new float[3];
    for(int i=0;i<3;i++)
      v[i]=(cellMatrix[i][0]*x+cellMatrix[i][1]*y+cellMatrix[i][2]*z)*unitScale;
    return v;
  }

  /**
   * lib/jsv.cfg, as PT writes it: 106 radii in Angstrom, 106 palette indices, the radii set.
   */
  static void loadConfig() {
    try {
      BufferedReader in=new BufferedReader(new FileReader(basePath+"lib/jsv.cfg"));
      for(int i=0;i<106;i++) atomRadius[i]=Float.parseFloat(in.readLine().trim())*unitScale;
      for(int i=0;i<106;i++) colorIndex[i]=(int)Double.parseDouble(in.readLine().trim());
      in.close();
    } catch(IOException e) {
      System.out.println("File lib/jsv.cfg not found !\n");
    }
  }

  /**
   * PT calls this after saving lib/jsv.cfg.
   */
  static void markDirty(boolean dirty) {
    if(dirty) loadConfig();
  }

  static void refreshAtoms() {
    for(int i=0;i<toggleLabels.length;i++) toggleLabels[i].setState(options[i]);
    screen.repaint();
  }

  /**
   * VisSwitch: seed atom i (0-based) on or off.
   */
  static void setAtomVisible(int i,boolean visible) {
    atomInFilter[i]=visible;
    screen.repaint();
  }
}
