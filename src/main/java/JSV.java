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
  static float cellParams[]=new float[7];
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
  /**
   * The loaded file as load read it, kept so the seeds can be expanded again (cell range, symmetry
   * operators from a file): the seeds {x, y, z, Z-1}, their labels, the cell "a b c alpha beta
   * gamma", the space group and setting, and the symbol line.
   */
  float seeds[][];
  String seedLabels[],cell,symbol,fileName;
  int seedCount,spaceGroup,setting;
  VisSwitch visSwitch;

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
    addMenuItem(file,"print");
    addMenuItem(file,"save as PS");
    addMenuItem(file,"exit");
    menuBar.add(file);
    JMenu view=new JMenu("View");
    addMenuItem(view,"spin about X");
    addMenuItem(view,"spin about Y");
    addMenuItem(view,"spin about Z");
    addMenuItem(view,"cell range");
    addMenuItem(view,"visible atoms");
    addMenuItem(view,"colours");
    addMenuItem(view,"reset view");
    addMenuItem(view,"remove duplicate bonds");
    addMenuItem(view,"polyhedra");
    addMenuItem(view,"atom display options");
    menuBar.add(view);
    JMenu tools=new JMenu("Tools");
    addMenuItem(tools,"console");
    addMenuItem(tools,"unit cell data");
    addMenuItem(tools,"space group info");
    addMenuItem(tools,"equivalent positions");
    addMenuItem(tools,"symmetry operators from file");
    addMenuItem(tools,"diffraction");
    menuBar.add(tools);
    JMenu programs=new JMenu("Programs");
    addMenuItem(programs,"interstitial viewer");
    addMenuItem(programs,"unit cell viewer");
    addMenuItem(programs,"powder patterns");
    addMenuItem(programs,"periodic table");
    menuBar.add(programs);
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
    else if(command.equals("cell range")) {
      new CELLDIM(this);
      if(cell_changed && fileName!=null) load(fileName);
    } else if(command.equals("visible atoms")) {
      if(visSwitch==null) visSwitch=new VisSwitch("JSV - visible atoms",seedCount,seedLabels);
      visSwitch.setVisible(true);
    } else if(command.equals("colours")) new JSVCOLORPICK("JSV - colours",bondColor,0);
    else if(command.equals("reset view")) screen.normalizeView();
    else if(command.equals("remove duplicate bonds")) {
      screen.saveUniqueBonds();
      screen.repaint();
    } else if(command.equals("polyhedra")) {
      VALUE_DIALOG dialog=new VALUE_DIALOG(this,"polyhedra around atoms labelled",0,1);
      makePolyhedra(dialog.text);
    } else if(command.equals("print")) screen.printDocument();
    else if(command.equals("save as PS")) {
      GET_FN_FAC dialog=new GET_FN_FAC(this,"save as *.PS (colour)","JSV",infoText);
      if(dialog.okPressed) writePS(dialog.text,dialog.fac,dialog.title);
    } else if(command.equals("console")) console.setVisible(true);
    else if(command.equals("unit cell data")) new CellList(basePath+"tmp.ucc","unit cell data");
    else if(command.equals("space group info"))
      new SGINFO(basePath+"lib/jsv.sgr",spaceGroup,setting,basePath);
    else if(command.equals("equivalent positions")) {
      VALUE_DIALOG dialog=new VALUE_DIALOG(this,"equivalent positions of x y z",0,1);
      equivalentPositions(dialog.text);
    } else if(command.equals("symmetry operators from file")) {
      JFileChooser chooser=new JFileChooser(new File(basePath.length()>0 ? basePath : "."));
      if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
        expandWithOperators(chooser.getSelectedFile().getPath());
    } else if(command.equals("interstitial viewer")) new JVIEW(0);
    else if(command.equals("unit cell viewer")) new JSVCELL(cell==null ? "5 5 5 90 90 90" : cell);
    else if(command.equals("powder patterns")) new CMB2(0);
    else if(command.equals("periodic table")) new jpt();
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
    cell="";
    try {
      BufferedReader in=new BufferedReader(new FileReader(fileName));
      StringTokenizer tok=new StringTokenizer(in.readLine());
      seedCount=Integer.parseInt(tok.nextToken());
      for(int i=0;i<6;i++) {
        String value=tok.nextToken();
        cellParams[i]=Float.parseFloat(value);
        cell+=(i==0 ? "" : " ")+value;
      }
      // V is worked out below; mass and density are not needed here
      tok.nextToken();
      tok.nextToken();
      tok.nextToken();
      spaceGroup=Integer.parseInt(tok.nextToken());
      setting=Integer.parseInt(tok.nextToken());
      seeds=new float[seedCount][4];
      seedLabels=new String[seedCount];
      for(int i=0;i<seedCount;i++) {
        tok=new StringTokenizer(in.readLine());
        seedLabels[i]=tok.nextToken();
        seeds[i][3]=Integer.parseInt(tok.nextToken())-1;
        for(int j=0;j<3;j++) seeds[i][j]=Float.parseFloat(tok.nextToken());
      }
      symbol=in.readLine();
      in.close();
    } catch(IOException e) {
      System.out.println("cannot read "+fileName+"\n");
      return;
    }
    this.fileName=fileName;
    setCellMatrix();
    SPGR spgr=new SPGR(basePath+"lib/jsv.sgr",maxAtoms,basePath,cell);
    float points[][];
    if(spaceGroup==0) {
      spgr.generateFromPoints(seeds,seedLabels,seedCount,cell_dim);
      points=spgr.getPoints();
    } else points=spgr.generatePoints(spaceGroup,setting,seeds,seedLabels,seedCount,cell_dim);
    showPoints(spgr,points);
  }

  /**
   * Turns the expanded points into the view's rows, with the labels SPGR collected.
   */
  void showPoints(SPGR spgr,float points[][]) {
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
    atomInFilter=new boolean[seedCount];
    for(int i=0;i<seedCount;i++) atomInFilter[i]=true;
    if(visSwitch!=null) visSwitch.dispose();
    visSwitch=null;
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
    float a=cellParams[0],b=cellParams[1],c=cellParams[2];
    double rad=Math.PI/180.0;
    float ca=(float)Math.cos(cellParams[3]*rad),cb=(float)Math.cos(cellParams[4]*rad);
    float cg=(float)Math.cos(cellParams[5]*rad),sg=(float)Math.sin(cellParams[5]*rad);
    cellParams[6]=a*b*c*(float)Math.sqrt(1f-ca*ca-cb*cb-cg*cg+2f*ca*cb*cg);
    cellMatrix[0][0]=a; cellMatrix[0][1]=b*cg; cellMatrix[0][2]=c*cb;
    cellMatrix[1][0]=0f; cellMatrix[1][1]=b*sg; cellMatrix[1][2]=c*(ca-cb*cg)/sg;
    cellMatrix[2][0]=0f; cellMatrix[2][1]=0f; cellMatrix[2][2]=cellParams[6]/(a*b*sg);
  }

  float[] cartesian(float x,float y,float z) {
    float v[]=new float[3];
    for(int i=0;i<3;i++)
      v[i]=(cellMatrix[i][0]*x+cellMatrix[i][1]*y+cellMatrix[i][2]*z)*unitScale;
    return v;
  }

  /**
   * Polyhedra around every atom labelled label: the faces of the convex hull of its bonded
   * neighbours as triangles (a face with more corners as a fan from its first corner), with unit
   * normals in view axes pointing away from the other corners; the centre atoms are marked, so
   * the view hides them while polygons are shown.
   */
  void makePolyhedra(String label) {
    float a[][]=screen.atoms;
    int row[]=new int[maxAtoms];
    for(int k=0;k<atomCount;k++) row[(int)a[k][5]]=k;
    polygonCount=markedCount=0;
    for(int k=0;k<atomCount;k++) {
      if(!screen.atomLabels[k].equals(label)) continue;
      int id=(int)a[k][5],ids[]=new int[bondCount],count=0,before=polygonCount;
      for(int b=0;b<bondCount;b++) {
        int other=bonds[b][0]==id ? bonds[b][1] : bonds[b][1]==id ? bonds[b][0] : -1;
        boolean known=other<0;
        for(int m=0;m<count;m++) known|=ids[m]==other;
        if(!known) ids[count++]=other;
      }
      for(int i=0;i<count;i++) for(int j=i+1;j<count;j++) for(int l=j+1;l<count;l++) {
        float p[]=a[row[ids[i]]],q[]=minus(a[row[ids[j]]],p),r[]=minus(a[row[ids[l]]],p);
        float n[]=screen.crossProduct(q,r);
        int side=0;
        boolean face=true;
        for(int m=0;m<count;m++) {
          if(m==i || m==j || m==l) continue;
          float v[]=minus(a[row[ids[m]]],p),d=dot(n,v);
          if(Math.abs(d)<0.01f*unitScale)
            face&=m>i && !(dot(n,screen.crossProduct(q,v))>1e-3f && dot(n,screen.crossProduct(v,r))>1e-3f);
          else if(side==0) side=d>0 ? 1 : -1;
          else face&=side==(d>0 ? 1 : -1);
        }
        if(!face) continue;
        if(side==0) side=dot(n,minus(a[k],p))>0 ? 1 : -1;
        for(int c=0;c<3;c++) polygonNormals[polygonCount][c]=-side*n[c];
        polygonVertexIds[3*polygonCount]=ids[i];
        polygonVertexIds[3*polygonCount+1]=ids[j];
        polygonVertexIds[3*polygonCount+2]=ids[l];
        polygonCount++;
      }
      if(polygonCount>before) markedAtoms[markedCount++]=id;
    }
    options[5]=true;
    refreshAtoms();
  }

  static float[] minus(float u[],float v[]) { return new float[]{u[0]-v[0],u[1]-v[1],u[2]-v[2]};}
  static float dot(float u[],float v[]) { return u[0]*v[0]+u[1]*v[1]+u[2]*v[2];}

  /**
   * Set up as JVIEW.WRITE_PS does: ".ps" is appended to the name, scale scales both axes; the next
   * paint of the view writes the atoms in colour and closes the file.
   */
  void writePS(String fileName,float scale,String title) {
    fileName=fileName+".ps";
    screen.psOutput=new PSoutput(fileName);
    screen.psOutput.writeHeader("Created by JSV","");
    screen.psOutput.begin();
    screen.psOutput.beginPage();
    screen.psOutput.initProlog();
    screen.psOutput.initStyle();
    screen.psOutput.initFont();
    screen.psOutput.initColors();
    screen.psOutput.endSetup();
    screen.psOutput.setFont("Times-Roman",8f);
    screen.psOutput.showText(50f,800f,0f,"JSV - "+fileName);
    screen.psOutput.setFont("Times-Roman",14f);
    screen.psOutput.drawLabel(0f,600f,50f,0f,title);
    screen.psOutput.translateTo(300f,400f);
    screen.psOutput.scaleTo(scale,scale);
    screen.psOutput.setFont("Times-Roman",10f);
    screen.psColor=true;
    screen.psEnabled=true;
    screen.repaint();
  }

  /**
   * The positions equivalent to the point "x y z" in the loaded space group (P1 without one),
   * within one cell: SPGR writes them to tmp.pos, shown in an editor window.
   */
  void equivalentPositions(String point) {
    StringTokenizer tok=new StringTokenizer(point);
    if(tok.countTokens()<3) return;
    float p[]=new float[3];
    for(int i=0;i<3;i++) p[i]=Float.parseFloat(tok.nextToken());
    SPGR spgr=new SPGR(basePath+"lib/jsv.sgr",maxAtoms,basePath,cell);
    spgr.generateVectorPoints(spaceGroup==0 ? 1 : spaceGroup,spaceGroup==0 ? 1 : setting,p,
                              new float[][]{{0f,1f},{0f,1f},{0f,1f}});
    try {
      new JSV_EDIT(basePath+"tmp.pos","equivalent positions of "+point,10,35,false);
    } catch(IOException e) {
      System.out.println("cannot read tmp.pos\n");
    }
  }

  /**
   * Expands the loaded seeds with the operators of posFile (one "X Y Z"-style line each) instead
   * of the space group's, over cell_dim.
   */
  void expandWithOperators(String posFile) {
    int count=0;
    try {
      BufferedReader in=new BufferedReader(new FileReader(posFile));
      for(String line=in.readLine();line!=null && line.trim().length()>0;line=in.readLine()) count++;
      in.close();
    } catch(IOException e) {
      System.out.println("cannot read "+posFile+"\n");
      return;
    }
    SPGR spgr=new SPGR(basePath+"lib/jsv.sgr",maxAtoms,basePath,posFile,cell);
    showPoints(spgr,spgr.generateFromTemplate(seeds,seedLabels,seedCount,cell_dim,count,
                                              spaceGroup==0 ? 1 : spaceGroup,spaceGroup==0 ? 1 : setting));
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
