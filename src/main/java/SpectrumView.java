/*
 * Renders a set of atoms as a depth-sorted 3D view in a Swing panel, with optional bonds, shaded
 * polygons, a unit-cell box and labels, and lets the mouse and keyboard rotate, pan, zoom, pick
 * atoms and edit bonds. Atom rows are kept sorted by their depth column, so update can paint them
 * back to front into an offscreen image. Per-pass flags on bonds, polygons and cell edges make
 * each of these drawn once, at the moment its farther end is painted. Rotation changes coordinates
 * in place through rotateAtoms, which also refreshes maxDepth for depth fading and perspective, so
 * any rotation that changes depth must be followed by a re-sort before the next paint. Mouse
 * presses fill the shared selection rows through pickAtom, and on release the bond and measurement
 * actions chosen by the static JSV option flags run. While psEnabled is set, each drawing step
 * also sends matching PostScript to psOutput, and the next update finishes that output and turns
 * the flag off.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Acts as its own mouse, key and focus listener, wired up in init, and as a one-page Printable for
 * printDocument.
 */
class SpectrumView extends JPanel implements Printable, MouseMotionListener,
                                             MouseListener, KeyListener,
                                             FocusListener
{
  Graphics2D screenGraphics;
  Graphics2D bufferGraphics;
  BufferedImage bufferImage;
  PSoutput psOutput;
  boolean psEnabled = false;
  /**
   * When set, update repeats the whole scene once per entry of framePositions, each inside its own
   * PostScript translate and scale.
   */
  boolean multiFrame=false;
  boolean psColor;
  int selectionState=0;
  boolean selectingBond=false;
  boolean selectingAngle=false;
  boolean bondLocked=false;
  int colorCount;
  Image colorImages[];
  Color paletteColors[];
  Color cellColor=new Color(255,255,255);
  /**
   * The pan offset in use while drawing; panStart holds the offset at the last right-button
   * release, so a drag adds its motion to that.
   */
  int panOffsetX=0,panOffsetY=0;
  int panStartX=0,panStartY=0;
  int dragStartX,dragStartY;
  Dimension cachedSize;
  /**
   * Selects how atoms are drawn in update: 1 filled disc, 3 outline, 5 prerendered image, 10 bare
   * outline used while keys or the mouse are held in lite mode.
   */
  byte viewMode;
  int centerX,centerY;
  float degToRad=(float)(Math.PI/180.0);
  /**
   * Each row holds depth, horizontal and vertical coordinates in columns 0 to 2, the index into
   * atomRadius and colorIndex in column 3, the 1-based filter group in column 4 and the atom id in
   * column 5; rows are reordered by depth, so a row index is not an id.
   */
  float atoms[][];
  /**
   * Parallel to the atoms rows: quickSortRows swaps a label whenever it swaps its row, so
   * atomLabels[k] always names atoms[k].
   */
  String atomLabels[]=new String[JSV.maxAtoms];
  int lastMouseX=0;
  int lastMouseY=0;
  float zoomFactor=1F;
  float scale;
  /**
   * Viewer distance in the perspective divisor perspectiveDist/(perspectiveDist+dist); smaller
   * values make depth shrink positions more strongly.
   */
  int perspectiveDist=10;
  int bondWidth=8;
  int zoomPercent=100;
  int savedZoom=100;
  /**
   * Eight cube corners in the same layout as atoms: depth, horizontal and vertical coordinates,
   * then the corner id in column 3 that cellEdges refers to.
   */
  float cellVertices[][]=new float[8][4];
  /**
   * Lists the eight corners in the id order that the edge table built in init uses, so id 0 is the
   * all-negative corner and ids 1, 3 and 4 lie one step along each axis from it.
   */
  double cellCorners[][]={
        {-0.501,-0.501,-0.501},
        { 0.501,-0.501,-0.501},
        { 0.501, 0.501,-0.501},
        {-0.501, 0.501,-0.501},
        {-0.501,-0.501, 0.501},
        { 0.501,-0.501, 0.501},
        { 0.501, 0.501, 0.501},
        {-0.501, 0.501, 0.501}};
  /**
   * Each edge holds two corner ids and, in column 2, a flag that is 1 until the edge has been
   * drawn in the current pass.
   */
  int cellEdges[][]=new int[12][3];
  /**
   * Largest depth offset found by the last rotateAtoms call; |depth - maxDepth| is the distance
   * from the front used for fading colours and perspective.
   */
  float maxDepth;
  /**
   * Horizontal offset between the two stereo images; savedDepthShift keeps its value at the last
   * left release so a drag adjusts relative to it.
   */
  int depthShift;
  int savedDepthShift;
  /**
   * Direction of the light for polygon shading; init replaces it with its unit-length version so
   * the dot products in lightIntensity stay between -1 and 1.
   */
  float lightDir[]={1f,-2f,1f};
  /**
   * One flag per polygon, reset to true at each pass, so drawPolygons paints each polygon only
   * once even though every corner atom visits it.
   */
  boolean polygonPending[];
  int selectedCount=0;
  /**
   * Up to three picked atoms, each in the row layout returned by pickAtom: coordinates in 0 to 2,
   * atom id in 3, colour/species index in 4; an id of -1 or -111 marks an empty slot.
   */
  float selection[][]={{0,0,0,-1,0},{0,0,0,-1,0},{0,0,0,-1,0}};
  LogWindow distanceLog=new LogWindow("distance [A]");
  LogWindow angleLog=new LogWindow("angle [deg]");
  float minScreenX,maxScreenX,minScreenY,maxScreenY;
  /**
   * Allowed difference, after dividing by JSV.unitScale, between a pair distance and the reference
   * distance when bonds are added or pruned by length.
   */
  float bondTolerance=0.1f;
  /**
   * Page positions for up to 50 frames in multiFrame mode, used together with frameCount and
   * frameSize.
   */
  int framePositions[][]=new int[50][2];
  int frameCount=0;
  float frameSize;
  int savedPositions[][]=new int[50][2];
  /**
   * True only while print runs update, which then clears to white instead of the canvas colour.
   */
  boolean printing;
  float angleX=0f, angleY=0f, angleZ=0f;
  boolean filterVisible=true;

  /**
   * Registers the listeners and fills the cube edge table before the panel is shown.
   */
  public SpectrumView() {
    init();
  }

  static float square(float x) { return x*x;}
  static float sqrt(float x) { return (float)Math.sqrt(x);}
  static float cosine(double x) {return (float)Math.cos(x);}
  static float sine(double x) {return (float)Math.sin(x);}
  /**
   * Returns ln(x) with the fraction dropped by the int cast, so naturalLog(10) gives 2.0 rather
   * than 2.30.
   */
  static float naturalLog(int x) { return (int)(Math.log((double)x)/Math.log(Math.E));}
  static int roundToInt(float x) {return Math.round(x);}
  static float absolute(double x) { return (float)Math.abs(x);}
  static float arcCos(double x) {return (float)Math.acos(x);}
  float arcTan(double x) {return (float)Math.atan(x);}

  /**
   * Left-pads the decimal form with spaces to the given width; padInt(42,5) gives "   42", and
   * numbers already wider are returned unchanged.
   */
  String padInt(int integer, int length) {
    String s;
    int intLen;
    s=Integer.toString(integer);
    intLen=s.length();
    for(int i=0; i<length-intLen; i++) s=new StringBuffer(" ").append(s).toString();
    return s;
  }

  float vectorLength(float vector[]) {
    return sqrt(square(vector[0])+square(vector[1])+square(vector[2]));
  }

  /**
   * Finds the row with this atom id and reports whether its filter group is switched on; an id not
   * present in atoms counts as visible.
   */
  boolean isAtomVisible(int atomId) {
    for(int i=0; i<JSV.atomCount; i++) {
      if(atoms[i][5]==atomId) {
        if(!JSV.atomInFilter[(int)atoms[i][4]-1]) return false;
        return true;
      }
    }
    return true;
  }

  /**
   * Wraps this panel in a one-page Book on the default page format and prints it only if the user
   * confirms the dialog; printing errors are ignored.
   */
  public void printDocument() {
    PrinterJob job=PrinterJob.getPrinterJob();
    Book book=new Book();
    PageFormat pageFormat=job.defaultPage();
    book.append(this, pageFormat, 1);
    job.setPageable(book);
    boolean doPrint=job.printDialog();
    if(doPrint) {
      try { job.print();}
      catch(Exception exception) { }
    }
  }

  /**
   * Converts a centre and radius into the bounding box drawOval expects, truncating each value to
   * whole pixels.
   */
  public void drawCircle(Graphics2D g2d, float x, float y, float r) { g2d.drawOval( (int)(x-r), (int)(y-r),(int)(2f*r), (int)(2f*r)); }
  public void fillCircle(Graphics2D g2d, float x, float y, float r) { g2d.fillOval( (int)(x-r), (int)(y-r),(int)(2f*r), (int)(2f*r)); }

  /**
   * Sorts the rows from left to right inclusive in ascending order of column 0 with a recursive
   * two-pointer quicksort, swapping whole rows in place. With startColumn 0 it also moves columns
   * 4 and 5 and the matching label; any other value moves only columns 0 to 3 and leaves
   * stringArray untouched, which suits the 4-column cellVertices.
   */
  static float[][] quickSortRows(float array[][],String stringArray[],int left,int right,int startColumn) {
    float v00=0f,v01=0f,v02=0f,v03=0f,v04=0f,v05=0f,pivot;
    String sv="";
    int left2,right2;
    left2=left;
    right2=right;
    // No rows (a structure with no atoms): nothing to sort.
    if(right<left) return array;
    // The pivot is the depth of the middle row; both scans stop on values equal to it, so equal
    // keys still get swapped and the pointers always cross.
    pivot=array[(left+right)/2][0];
    do {
      while(pivot>array[left][0]) left++;
      while(pivot<array[right][0]) right--;
      if(left<=right) {
        v00=array[left][0];
        v01=array[left][1];
        v02=array[left][2];
        v03=array[left][3];
        if(startColumn==0) {
          v04=array[left][4];
          v05=array[left][5];
          sv=stringArray[left];
        }
        array[left][0]=array[right][0];
        array[left][1]=array[right][1];
        array[left][2]=array[right][2];
        array[left][3]=array[right][3];
        if(startColumn==0) {
          array[left][4]=array[right][4];
          array[left][5]=array[right][5];
          stringArray[left]=stringArray[right];
        }
        array[right][0]=v00;
        array[right][1]=v01;
        array[right][2]=v02;
        array[right][3]=v03;
        if(startColumn==0) {
          array[right][4]=v04;
          array[right][5]=v05;
          stringArray[right]=sv;
        }
        left++;right--;
      }
    } while(left<=right);
    // Recurses into the part left of the crossed pointers and the part right of them; a part of
    // one row or none ends the recursion.
    if(left2<right) array=quickSortRows(array,stringArray,left2,right,startColumn);
    if(left<right2) array=quickSortRows(array,stringArray,left,right2,startColumn);
    return array;
  }

//----DRAWING ROUTINES------------------------------------------

  public void normalizeView() {
    // Each call adds its own negated angle to the running angleX, angleY and angleZ, so those
    // totals return to zero; the rows are then re-sorted because depth has changed.
    atoms=rotateAtoms(atoms,1,-angleX);
    atoms=rotateAtoms(atoms,2,-angleY);
    atoms=rotateAtoms(atoms,3,-angleZ);
    atoms=quickSortRows(atoms,atomLabels,0,JSV.atomCount-1,0);
    cellVertices=quickSortRows(cellVertices,atomLabels,0,7,1);
    repaint();
  }

  /**
   * Axis 1 spins the view within the screen plane and leaves the depth column unchanged, so only
   * axes 2 and 3 need the re-sort that keeps the back-to-front painting order right.
   */
  public void rotateAxis(int axis, double angle) {
    if(axis==1) atoms=rotateAtoms(atoms,1,(float)angle);
    else if(axis==2) {
      atoms=rotateAtoms(atoms,2,(float)angle);
      atoms=quickSortRows(atoms,atomLabels,0,JSV.atomCount-1,0);
      cellVertices=quickSortRows(cellVertices,atomLabels,0,7,1);
    } else if(axis==3) {
      atoms=rotateAtoms(atoms,3,(float)angle);
      atoms=quickSortRows(atoms,atomLabels,0,JSV.atomCount-1,0);
      cellVertices=quickSortRows(cellVertices,atomLabels,0,7,1);
    }
    repaint();
  }

  /**
   * Rotates every atom and cell corner by fi degrees about JSV.rotationCenter and turns the
   * polygon normals by the same matrix. It adds fi to that axis's running angle, recomputes
   * maxDepth, and returns the same array it was given. Callers pass axis 1, 2 or 3.
   */
  float[][] rotateAtoms(float array[][],int axis,float fi) {
    float radiant,cosFi,sinFi,matrix[][]=new float[3][3];
    float vector[]=new float[3],vector2[]=new float[3],rotationCenter[]=JSV.rotationCenter;
    int i,j;

    // maxDepth is rebuilt from scratch on every rotation as the largest depth offset of any atom
    // or corner from the rotation centre.
    maxDepth=-9999F;
    radiant=fi*degToRad;
    cosFi=cosine(radiant);
    sinFi=sine(radiant);
    // Axis 1 mixes the horizontal and vertical columns, axis 2 mixes depth and vertical, and axis
    // 3 mixes depth and horizontal.
    if(axis==1) {
      matrix[0][0]=1f;     matrix[1][0]=0f;     matrix[2][0]=0f;
      matrix[0][1]=0f;     matrix[1][1]=cosFi;  matrix[2][1]=sinFi;
      matrix[0][2]=0f;     matrix[1][2]=-sinFi; matrix[2][2]=cosFi;
      // Keeps the running angle within -180 to 180; for example 179 plus 2 gives 181, which
      // becomes -179.
      angleX+=fi;
      if(angleX> 180f) angleX=angleX-360f;
      if(angleX<-180f) angleX=angleX+360f;
    } else if(axis==2) {
      matrix[0][0]=cosFi; matrix[1][0]=0f; matrix[2][0]=sinFi;
      matrix[0][1]=0f;    matrix[1][1]=1f; matrix[2][1]=0f;
      matrix[0][2]=-sinFi;matrix[1][2]=0f; matrix[2][2]=cosFi;
      angleY+=fi;
      if(angleY> 180f) angleY=angleY-360f;
      if(angleY<-180f) angleY=angleY+360f;
    } else if(axis==3) {
      matrix[0][0]=cosFi; matrix[1][0]=-sinFi;matrix[2][0]=0f;
      matrix[0][1]=sinFi; matrix[1][1]=cosFi; matrix[2][1]=0f;
      matrix[0][2]=0f;    matrix[1][2]=0f;    matrix[2][2]=1f;
      angleZ+=fi;
      if(angleZ> 180f) angleZ=angleZ-360f;
      if(angleZ<-180f) angleZ=angleZ+360f;
    }
    // Points are shifted so the rotation centre is the origin, multiplied by the matrix, then
    // shifted back, so the centre itself never moves.
    for (i=0;i<JSV.atomCount;i++) {
      for (j=0;j<3;j++) {
          vector2[j]=0f;
          vector[j]=array[i][j]-rotationCenter[j];
      }
      for (j=0;j<3;j++) {
          for (int k=0;k<3;k++) {
              vector2[j]+=matrix[j][k]*vector[k];
          }
      }
      for (j=0;j<3;j++)
        array[i][j]=vector2[j]+rotationCenter[j];
      // Uses the offset from the centre, not the absolute depth, when tracking the largest depth.
      if(vector2[0]>maxDepth) maxDepth=vector2[0];
    }
    // The cell corners get the same transform so the box stays aligned with the atoms.
    for(i=0;i<8;i++) {
      for (j=0;j<3;j++) {
          vector2[j]=0f;
          vector[j]=cellVertices[i][j]-rotationCenter[j];
      }
      for (j=0;j<3;j++) {
          for (int k=0;k<3;k++) {
              vector2[j]+=matrix[j][k]*vector[k];
          }
      }
      for (j=0;j<3;j++)
        cellVertices[i][j]=vector2[j]+rotationCenter[j];
      if(vector2[0]>maxDepth) maxDepth=vector2[0];
    }
    // Normals are directions, so they are rotated without the shift to the rotation centre.
    for (i=0;i<JSV.polygonCount;i++) {
      for (j=0;j<3;j++) {
          vector2[j]=0f;
          vector[j]=JSV.polygonNormals[i][j];
      }
      for (j=0;j<3;j++) {
          for (int k=0;k<3;k++) {
              vector2[j]+=matrix[j][k]*vector[k];
          }
      }
      for (j=0;j<3;j++)
        JSV.polygonNormals[i][j]=vector2[j];
    }
    // A largest offset below 10 is replaced by 100, which keeps the fading divisor 2*maxDepth away
    // from zero for flat or tiny scenes.
    if(maxDepth<10f) maxDepth=100f;
    return array;
  }

  String intToString(int number) { return Integer.toString(number);}

  /**
   * Truncates the decimal part to postDigits digits without rounding, pads with zeros if it is
   * shorter, then left-pads with spaces to preDigits characters in total. For example 3.14159 with
   * 7 and 2 gives "   3.14", and 2.5 with 0 and 3 gives "2.500".
   */
  String formatFloat(float number,int preDigits,int postDigits) {
    String strX;
    int i,pos,delta;
    strX=Float.toString(number);
    pos=strX.lastIndexOf(".")+1;
    // delta is how many digits after the point exceed postDigits; for "3.14159" with 2 wanted, pos
    // is 2 and delta is 7-2-2=3, so the string is cut to "3.14".
    delta=strX.length()-pos-postDigits;
    if(delta>0) strX=strX.substring(0,pos+postDigits);
    else if(delta<0)
      for(i=0;i<Math.abs(delta);i++) strX=new StringBuffer(String.valueOf(strX)).append("0").toString();
    pos=strX.length();
    if(pos<preDigits) {
      for(i=0; i<preDigits-pos; i++) strX=new StringBuffer(" ").append(strX).toString();
      return strX;
    } else return strX;
  }

  /**
   * Produces " r g b " with a space on both sides, the form loadBonds reads back as the last three
   * tokens of a bond line.
   */
  String colorToString(Color color) {
    String strC;
    strC=new StringBuffer(" ").append(Integer.toString(color.getRed())).append(" ").append(Integer.toString(color.getGreen())).append(" ").append(Integer.toString(color.getBlue())).append(" ").toString();
    return strC;
  }

  /**
   * Called once per atom while atoms are painted back to front: every cube edge touching a corner
   * at or behind that atom's depth is drawn now, faded by depth, so nearer atoms later cover it.
   * Edges are flagged as drawn so they appear only once per pass.
   */
  void drawCellEdges(Graphics2D bufferGraphics,float depth,int avzPos[][]) {
    int t,s,idx0=0,idx1=0;
    float dist;
    int red,green,blue;
    for(int edge=0;edge<8;edge++) {
      // Column 0 is depth; corners with a smaller value than the current atom lie farther back.
      if(cellVertices[edge][0]<=depth) {
        t=(int)cellVertices[edge][3];
        dist=absolute(cellVertices[edge][0]-maxDepth);
        for(int k=0;k<12;k++) {
          // An edge qualifies when either end is this corner; edges already drawn in this pass
          // have flag 0 and are skipped.
          if(t==cellEdges[k][0] || t==cellEdges[k][1]) {
            if(cellEdges[k][2]==1) {
              // Maps corner ids to current row positions, since sorting moves rows and avzPos is
              // indexed by row.
              for(s=0;s<8;s++) {
                if(cellVertices[s][3]==cellEdges[k][0]) idx0=s;
                if(cellVertices[s][3]==cellEdges[k][1]) idx1=s;
              }
              red=JSV.cellColor.getRed();
              green=JSV.cellColor.getGreen();
              blue=JSV.cellColor.getBlue();
              // Scales the cell colour by 1-0.6*dist/(2*maxDepth); at dist equal to maxDepth the
              // factor is 0.7, so a red channel of 200 becomes 140.
              red  =(int)Math.min(255.0f,absolute(red*(1.0f-0.6f*dist/(2f*maxDepth))));
              green=(int)Math.min(255.0f,absolute(green*(1.0f-0.6f*dist/(2f*maxDepth))));
              blue =(int)Math.min(255.0f,absolute(blue*(1.0f-0.6f*dist/(2f*maxDepth))));
              this.bufferGraphics.setColor(new Color(red,green,blue));
              bufferGraphics.drawLine(avzPos[idx0][0],avzPos[idx0][1],avzPos[idx1][0],avzPos[idx1][1]);
              // PostScript coordinates take the panel centre as origin and point the y axis up,
              // hence the subtraction of centerX and centerY and the sign flip on y.
              if(psEnabled)
                psOutput.drawLine(avzPos[idx0][0]-centerX,-(avzPos[idx0][1]-centerY),avzPos[idx1][0]-centerX,-(avzPos[idx1][1]-centerY),0.2f,0f);
              // Marks the edge drawn so later atoms and drawCellFrame leave it alone.
              cellEdges[k][2]=0;
            }
          }
        }
      }
    }
  }

  /**
   * Draws, in the plain cell colour, every edge still flagged after all atoms were painted, i.e.
   * edges in front of every atom.
   */
  void drawCellFrame(Graphics2D bufferGraphics,int avzPos[][]) {
    int s,idx0=0,idx1=0;
    for(int k=0;k<12;k++) {
      if(cellEdges[k][2]==1) {
        for(s=0;s<8;s++) {
          if(cellVertices[s][3]==cellEdges[k][0]) idx0=s;
          if(cellVertices[s][3]==cellEdges[k][1]) idx1=s;
        }
        bufferGraphics.setColor(JSV.cellColor);
        bufferGraphics.drawLine(avzPos[idx0][0],avzPos[idx0][1],avzPos[idx1][0],avzPos[idx1][1]);
        if(psEnabled)
          psOutput.drawLine(avzPos[idx0][0]-centerX,-(avzPos[idx0][1]-centerY),avzPos[idx1][0]-centerX,-(avzPos[idx1][1]-centerY),0.2f,0f);
      }
    }
  }

  /**
   * Returns the straight-line distance in raw coordinate units, without dividing by JSV.unitScale.
   */
  float atomDistance(int index1, int index2) {
    float distance;
    distance=sqrt(square(atoms[index1][0]-atoms[index2][0])+
                  square(atoms[index1][1]-atoms[index2][1])+
                  square(atoms[index1][2]-atoms[index2][2]));
    return distance;
  }

  /**
   * Weighs red, green and blue 2:3:1 and scales to 0 to 1; white gives 1.0 and pure green gives
   * 0.5.
   */
  float colorBrightness(Color bondColor) {
    float brightness;
    brightness=(float)(2*bondColor.getRed()+3*bondColor.getGreen()+bondColor.getBlue())/6f/255f;
    return brightness;
  }

  /**
   * Draws every not-yet-drawn bond of this atom whose partner appears at or after startIndex in
   * the depth-sorted rows, so each bond is drawn from the farther atom toward the nearer one,
   * which is painted later on top. The bond starts at the sphere's edge and, depending on the bond
   * type, is a wedge, a line, a layered tube or a tube split into two colours.
   */
  void drawBonds(Graphics2D bufferGraphics, int startIndex, float atom[],
                 float atomX,float atomY, float perspectiveDist,float scale,int panX,int panY,int shiftX,float radius) {
    float midX=0f,midY=0f;
    float dist,dist2;
    float endX,endY,startX=0f,startY=0f;
    int i,ox1,oy1,ox2,oy2,ofs,atomId,bondType=0,visible=1,defBondType;
    int typeFrom;
    int red,green,blue,partnerId=0;
    int typeTo=0;
    float dir[]=new float[3];
    atomId=(int)atom[5];
    typeFrom=(int)atom[3];
    red=JSV.bondColor.getRed();
    green=JSV.bondColor.getGreen();
    blue=JSV.bondColor.getBlue();
    defBondType=1;
    Color bondColor=JSV.bondColor;
    // search connected atoms in bond[] and draw connecting lines
    for(int k=0;k<JSV.bondCount;k++) {
      // With per-bond colours on, each bond carries its own type in bonds[k][3] and its own
      // colour; otherwise every bond uses the global default type and colour.
      if(JSV.perBondColors) {
        defBondType=JSV.bonds[k][3];
        bondColor=JSV.bondColors[k];
        red=bondColor.getRed();
        green=bondColor.getGreen();
        blue=bondColor.getBlue();
      } else defBondType=JSV.defaultBondType;
      // A bond row holds the two atom ids in columns 0 and 1 and the per-pass drawn flag in column
      // 2; partnerId becomes the id at the other end.
      if(atomId==JSV.bonds[k][0] || atomId==JSV.bonds[k][1]) {
        if(JSV.bonds[k][2]==1) {
          if(atomId==JSV.bonds[k][0]) partnerId=JSV.bonds[k][1];
          else if(atomId==JSV.bonds[k][1]) partnerId=JSV.bonds[k][0];
          // skip bonds of marked atoms if not visible
          visible=1;
          // While polygons are shown, bonds touching a marked atom are suppressed, matching how
          // update hides marked atoms.
          if(JSV.options[5]) {
            if(isMarked(atomId) || isMarked(partnerId)) visible=0;
          }
          if(filterVisible) if(!isAtomVisible(atomId) || !isAtomVisible(partnerId)) visible=0;
          // check if both atoms of a bond are visible - if not do nothing
          if(visible==1 && JSV.atomShown[atomId] && JSV.atomShown[partnerId]) {
            bondType=defBondType;
            // Only rows from the current one onward are searched, so a partner that was painted
            // earlier, and therefore lies behind, is skipped here; its own call already drew the
            // bond and cleared the flag.
            for(i=startIndex; i<JSV.atomCount; i++) {
              if(atoms[i][5]==partnerId) {
                visible=1;
                typeTo=(int)atoms[i][3];
                // Same projection as update uses for atom centres, orthographic or perspective, so
                // the bond ends on the partner's centre.
                if(!JSV.options[2]) {
                  dist=absolute(atoms[i][0]-maxDepth);
                  endX=centerX+atoms[i][1]*scale+panX+shiftX;
                  endY=centerY-atoms[i][2]*scale+panY;
                } else {
                  dist=absolute(atoms[i][0]-maxDepth);
                  endX=centerX+atoms[i][1]*perspectiveDist/(perspectiveDist+dist)*scale+panX+shiftX;
                  endY=centerY+(-atoms[i][2]*perspectiveDist/(perspectiveDist+dist)*scale)+panY;
                }
                // The type-4 split point is the screen midpoint, half the distance from this atom
                // to its partner.
                if(bondType==4) {
                  midX=atomX+((endX-atomX)*0.5f);
                  midY=atomY+((endY-atomY)*0.5f);
                }
                if(visible==1) {
                  dir[0]=atoms[i][0]-atom[0];
                  dir[1]=atoms[i][1]-atom[1];
                  dir[2]=atoms[i][2]-atom[2];
                  // The angle between the bond and the depth axis sets how far from the centre the
                  // bond starts: a bond pointing straight along depth starts at the centre, while
                  // one lying in the screen plane (angle pi/2, atan(1.571) about 1.0) starts
                  // roughly one radius out.
                  dist =vectorLength(dir);
                  if(dist!=0f) dist=(float)Math.acos(dir[0]/dist);
                  dist2=(float)Math.atan(dist)*radius;
                  float sculptFactor=0.8f;
                  float deltaX=sqrt(square(endX-atomX)+square(endY-atomY));
                  // For bonds within 0.03 rad of the screen plane the start point is not pulled
                  // inward, so it sits on the sphere outline.
                  if(absolute(dist-(float)Math.PI/2)<0.03) sculptFactor=1f;
                  startX=atomX+(endX-atomX)/deltaX*dist2*sculptFactor;
                  startY=atomY+(endY-atomY)/deltaX*dist2*sculptFactor;
                  ox1=ox2=0;oy1=oy2=0;
                  // Half the bond width in pixels gives the offset of the two wedge base corners
                  // at the far end.
                  ofs=(int)(bondWidth*0.5*scale);
                  // The offsets are chosen by screen quadrant so the wedge base lies roughly
                  // across the bond direction; purely vertical or horizontal bonds get a straight
                  // sideways offset.
                  if(endY<atomY && endX>atomX || endY>atomY && endX<atomX) {
                    ox1=-ofs; oy1=-ofs;
                    ox2=ofs;  oy2=ofs;
                  } else if(endY>atomY && endX>atomX || endY<atomY && endX<atomX) {
                    ox1=ofs;  oy1=-ofs;
                    ox2=-ofs; oy2=ofs;
                  } else if(endX==atomX) {
                    ox1=-ofs; oy1=0;
                    ox2=ofs; oy2=0;
                  } else if(endY==atomY) {
                    ox1=0; oy1=-ofs;
                    ox2=0; oy2=ofs;
                  }
                  dist=absolute(atoms[i][0]-maxDepth);
                  // The bond is skipped only when both ends lie well outside the panel, more than
                  // 200 px before the top or left or past 1.5 times the width or height.
                  if((startX>-200 && startY>-200 && startX<1.5*getSize().width && startY<1.5*getSize().height) ||
                     (endX>-200 && endY>-200 && endX<1.5*getSize().width && endY<1.5*getSize().height))  {
                    Polygon polygon=new Polygon();
                    polygon.addPoint((int)startX,(int)startY);
                    polygon.addPoint((int)endX+ox1,(int)endY+oy1);
                    polygon.addPoint((int)endX+ox2,(int)endY+oy2);
                    // Fades the bond colour by 1-0.9*dist/(2*maxDepth), using the partner's depth;
                    // at dist equal to maxDepth the factor is 0.55, so 200 becomes 110.
                    Color attenuatedColor=new Color(
                        Math.min(255,(int)absolute((red*(1.0f-0.9f*dist/(2f*maxDepth))))),
                        Math.min(255,(int)absolute((green*(1.0f-0.9f*dist/(2f*maxDepth))))),
                        Math.min(255,(int)absolute((blue*(1.0f-0.9f*dist/(2f*maxDepth))))));
                    bufferGraphics.setColor(attenuatedColor);
                    // Type 1 is a filled wedge narrowing toward this atom, plus its centre line so
                    // thin wedges still show.
                    if(bondType==1) {
                      bufferGraphics.fillPolygon(polygon);
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                    } else if(bondType==2) {
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                    } else if(bondType==3) {
                      // Type 3 stacks four strokes of shrinking width, black, darker, base and
                      // brighter, to suggest a shaded tube, and then restores the previous stroke.
                      Stroke oldS=bufferGraphics.getStroke();
                      Color oldC=bufferGraphics.getColor();
                      bufferGraphics.setColor(Color.black);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                      bufferGraphics.setColor(oldC.darker());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.75f*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                      bufferGraphics.setColor(oldC);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.5f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                      bufferGraphics.setColor(oldC.brighter());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.25f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                      bufferGraphics.setStroke(oldS);
                      bufferGraphics.setColor(bufferGraphics.getColor().brighter());
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)endX,(int)endY);
                    } else if(bondType==4) {
                      // Type 4 draws the same layered tube twice, from this atom to the midpoint
                      // in this atom's palette colour and from the midpoint to the partner in the
                      // partner's colour.
                      Stroke oldS=bufferGraphics.getStroke();
                      Color cColor=paletteColors[JSV.colorIndex[typeFrom]];
                      bufferGraphics.setColor(Color.black);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)midX,(int)midY);
                      bufferGraphics.setColor(cColor.darker());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.75f*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)midX,(int)midY);
                      bufferGraphics.setColor(cColor);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.5f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)midX,(int)midY);
                      bufferGraphics.setColor(cColor.brighter());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.25f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)midX,(int)midY);
                      bufferGraphics.setStroke(oldS);
                      bufferGraphics.setColor(bufferGraphics.getColor().brighter());
                      bufferGraphics.drawLine((int)startX,(int)startY,(int)midX,(int)midY);
                      cColor=paletteColors[JSV.colorIndex[typeTo]];
                      bufferGraphics.setColor(Color.black);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)midX,(int)midY,(int)endX,(int)endY);
                      bufferGraphics.setColor(cColor.darker());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.75f*scale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)midX,(int)midY,(int)endX,(int)endY);
                      bufferGraphics.setColor(cColor);
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.5f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)midX,(int)midY,(int)endX,(int)endY);
                      bufferGraphics.setColor(cColor.brighter());
                      bufferGraphics.setStroke(new BasicStroke(bondWidth*0.25f*scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
                      bufferGraphics.drawLine((int)midX,(int)midY,(int)endX,(int)endY);
                      bufferGraphics.setStroke(oldS);
                      bufferGraphics.setColor(bufferGraphics.getColor().brighter());
                      bufferGraphics.drawLine((int)midX,(int)midY,(int)endX,(int)endY);
                    }
                    if(psEnabled) {
                      // Grey PostScript output uses shading values derived from depth or
                      // colorBrightness, while colour output passes the actual colours.
                      if(!psColor) {
                        if(bondType==3)
                          psOutput.drawShadedCylinder(startX-centerX,-(startY-centerY),
                                                      endX-centerX,-(endY-centerY),
                                                      5f*(1.0f-0.9f*dist/(2f*maxDepth)),
                                                      1.0f-0.9f*dist/(2f*maxDepth));
                        if(bondType==4) {
                          psOutput.drawShadedCylinder(startX-centerX,-(startY-centerY),
                                                      midX-centerX,-(midY-centerY),
                                                      5f*(1.0f-0.9f*dist/(2f*maxDepth)),
                                                      colorBrightness(paletteColors[JSV.colorIndex[typeFrom]]));
                          psOutput.drawShadedCylinder(midX-centerX,-(midY-centerY),
                                                      endX-centerX,-(endY-centerY),
                                                      5f*(1.0f-0.9f*dist/(2f*maxDepth)),
                                                      colorBrightness(paletteColors[JSV.colorIndex[typeTo]]));
                        }
                        if(bondType==1) psOutput.fillQuadShaded(startX-centerX,-(startY-centerY),
                                                       endX+ox1-centerX,-(endY+oy1-centerY),
                                                       endX+ox2-centerX,-(endY+oy2-centerY),0.9f*dist/(2f*maxDepth));
                        if(bondType==2) psOutput.drawColoredLine(startX-centerX,-(startY-centerY),
                                                         endX-centerX,-(endY-centerY),0.2f,attenuatedColor);
                        if(bondType==2)
                          psOutput.drawLine(startX-centerX,-(startY-centerY),endX-centerX,-(endY-centerY),0.2f,0.9f*dist/(2f*maxDepth));
                      } else {
                        if(bondType==3)
                          psOutput.drawColoredCylinder(startX-centerX,-(startY-centerY),
                                                       endX-centerX,-(endY-centerY),
                                                       5f*(1.0f-0.9f*dist/(2f*maxDepth)),attenuatedColor);
                        if(bondType==4) {
                          psOutput.drawColoredCylinder(startX-centerX,-(startY-centerY),
                                                       midX-centerX,-(midY-centerY),
                                                       5f*(1.0f-0.9f*dist/(2f*maxDepth)),paletteColors[JSV.colorIndex[typeFrom]]);
                          psOutput.drawColoredCylinder(midX-centerX,-(midY-centerY),
                                                       endX-centerX,-(endY-centerY),
                                                       5f*(1.0f-0.9f*dist/(2f*maxDepth)),paletteColors[JSV.colorIndex[typeTo]]);
                        }
                        if(bondType==1) psOutput.fillTriangleColored(startX-centerX,-(startY-centerY),
                                                        endX+ox1-centerX,-(endY+oy1-centerY),
                                                        endX+ox2-centerX,-(endY+oy2-centerY),attenuatedColor);
                        if(bondType==2) psOutput.drawColoredLine(startX-centerX,-(startY-centerY),
                                                         endX-centerX,-(endY-centerY),0.2f,attenuatedColor);
                      }
                    }
                  }
                }
                // Clearing the flag stops the partner atom and later passes of the loop from
                // drawing this bond again until update resets the flags.
                JSV.bonds[k][2]=0;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Allocates a fresh flag array sized to the current polygon count and marks every polygon
   * pending; update calls this at the start of each pass.
   */
  void resetPolygonFlags() {
    polygonPending=new boolean[JSV.polygonCount];
    for(int i=0; i<(JSV.polygonCount); i++) {
      polygonPending[i]=true;
    }
  }
  /**
   * For a unit normal the result runs from 55, facing away from the light, through 155, at right
   * angles, to 255, facing it.
   */
  float lightIntensity(float normal[]) {
    float intensity;
    intensity=155f+100f*(lightDir[0]*normal[0]+lightDir[1]*normal[1]+lightDir[2]*normal[2]);
    return intensity;
  }

  /**
   * Scales each channel by the lit intensity divided by 255 and clamps to 0 to 255; a normal at
   * right angles to the light gives a factor of about 0.61, so 200 becomes 121.
   */
  Color shadeColor(float normal[],Color color) {
    float intensity;
    int r,g,b;
    intensity=155f+100f*(lightDir[0]*normal[0]+lightDir[1]*normal[1]+lightDir[2]*normal[2]);
    intensity/=255f;
    r=(int)Math.min(255f,(color.getRed()*intensity));
    g=(int)Math.min(255f,(color.getGreen()*intensity));
    b=(int)Math.min(255f,(color.getBlue()*intensity));
    r=Math.max(0,r);
    g=Math.max(0,g);
    b=Math.max(0,b);
    return new Color(r,g,b);
  }

  /**
   * Normalises both inputs and the result, so a zero or parallel pair gives the zero vector
   * instead of a division by zero.
   */
  float[] crossProduct(float vector1[],float vector2[]) {
    float vector3[]=new float[3];
    float vec1[]=new float[3],vec2[]=new float[3];
    vec1=normalize(vector1);
    vec2=normalize(vector2);
    vector3[0]= vec1[1]*vec2[2] - vec1[2]*vec2[1];
    vector3[1]=-vec1[0]*vec2[2] + vec1[2]*vec2[0];
    vector3[2]= vec1[0]*vec2[1] - vec1[1]*vec2[0];
    return normalize(vector3);
  }
  /**
   * Returns a new unit vector and leaves the input unchanged; a zero vector comes back as zero.
   */
  float[] normalize(float input[]) {
    float dist;
    float vector[]=new float[3];
    dist=sqrt(square(input[0])+square(input[1])+square(input[2]));
    if(dist==0f) {
      vector[0]=0f;
      vector[1]=0f;
      vector[2]=0f;
    } else {
      vector[0]=input[0]/dist;
      vector[1]=input[1]/dist;
      vector[2]=input[2]/dist;
    }
    return vector;
  }

  /**
   * Draws each still-pending triangle that has this atom as a corner and faces the viewer, as a
   * quad reaching from this atom's sphere edge to the centres of the other two corners. Those
   * corners must appear after startIndex in the depth order, so the polygon is drawn when its
   * farthest corner is painted.
   */
  void drawPolygons(Graphics2D bufferGraphics, int startIndex, float atom[],
              float atomX,float atomY,float perspectiveDist,float scale,int panX,int panY,int shiftX,float radius) {
    float endX1=0f,endY1=0f,startX1=0f,startY1=0f,dist,dir[]=new float[3];
    float endX2=0f,endY2=0f,startX2=0f,startY2=0f;
    float vector3[]=new float[6];
    int atomId1=0,atomId2=0,atomId,vertexPos=-1;
    int i;
    atomId=(int)atom[5];
    boolean isCorner;
    int vertexAtoms[];
    float light;
    for(int f=0;f<JSV.polygonCount;f++) {
      vertexAtoms=new int[10];
      isCorner=false;
      for(int pos=0;pos<3;pos++) {
        // vertexPos advances by three for every polygon, drawn or not, so polygon f always reads
        // its corner ids from positions 3f, 3f+1 and 3f+2.
        vertexPos++;
        vertexAtoms[pos]=JSV.polygonVertexIds[vertexPos];
        if(atomId==vertexAtoms[pos]) isCorner=true;
      }
      if(isCorner == true && polygonPending[f]) {
          // Only polygons whose normal points toward positive depth, i.e. toward the viewer, are
          // drawn.
          if(JSV.polygonNormals[f][0]>0) {
            // Rotates the corner order so this atom comes first while the cyclic order of the
            // other two is kept.
            if(atomId==vertexAtoms[0]) {
              atomId1=vertexAtoms[1];
              atomId2=vertexAtoms[2];
              isCorner=true;
            } else if(atomId==vertexAtoms[1]) {
              atomId1=vertexAtoms[2];
              atomId2=vertexAtoms[0];
              isCorner=true;
            } else if(atomId==vertexAtoms[2]) {
              atomId1=vertexAtoms[0];
              atomId2=vertexAtoms[1];
              isCorner=true;
            }
            boolean found1=false;
            boolean found2=false;
            i=startIndex;
            if(isCorner == true) {
              // Walks forward through later rows until both other corners are found or the rows
              // run out.
              do {
                i++;
                if(i>=JSV.atomCount) break;
                if(atoms[i][5]==atomId1) {
                  found1=true;
                  dir[0]=atoms[i][0]-atom[0];
                  dir[1]=atoms[i][1]-atom[1];
                  dir[2]=atoms[i][2]-atom[2];
                  dir=normalize(dir);
                  vector3[0]=atom[0]+dir[0]*radius;
                  vector3[1]=atom[1]+dir[1]*radius;
                  vector3[2]=atom[2]+dir[2]*radius;
                  // The start points lie one radius from this atom's centre in the direction of
                  // each neighbour, projected by dropping the depth part.
                  startX1=atomX+dir[1]*radius;
                  startY1=atomY-dir[2]*radius;
                  if(!JSV.options[2]) {
                        endX1=centerX+atoms[i][1]*scale+panX+shiftX;
                        endY1=centerY-atoms[i][2]*scale+panY;
                  } else {
                        dist=absolute(atoms[i][0]-maxDepth);
                        endX1=centerX+atoms[i][1]*perspectiveDist/(perspectiveDist+dist)*scale+panX+shiftX;
                        endY1=centerY+(-atoms[i][2]*perspectiveDist/(perspectiveDist+dist)*scale)+panY;
                  }
                }
                if(atoms[i][5]==atomId2) {
                  found2=true;
                  dir[0]=atoms[i][0]-atom[0];
                  dir[1]=atoms[i][1]-atom[1];
                  dir[2]=atoms[i][2]-atom[2];
                  dir=normalize(dir);
                  vector3[3]=atom[0]+dir[0]*radius;
                  vector3[4]=atom[1]+dir[1]*radius;
                  vector3[5]=atom[2]+dir[2]*radius;
                  startX2=atomX+dir[1]*radius;
                  startY2=atomY-dir[2]*radius;
                  if(!JSV.options[2]) {
                        endX2=centerX+atoms[i][1]*scale+panX+shiftX;
                        endY2=centerY-atoms[i][2]*scale+panY;
                  } else {
                        dist=absolute(atoms[i][0]-maxDepth);
                        endX2=centerX+atoms[i][1]*perspectiveDist/(perspectiveDist+dist)*scale+panX+shiftX;
                        endY2=centerY+(-atoms[i][2]*perspectiveDist/(perspectiveDist+dist)*scale)+panY;
                  }
                }
                if(found1 && found2) {
                  // The quad runs from this atom's edge to the first neighbour, across to the
                  // second and back to the edge, then is filled with a shaded colour and outlined
                  // one shade darker.
                  Polygon p=new Polygon();
                  p.addPoint((int)startX1,(int)startY1);
                  p.addPoint((int)endX1,(int)endY1);
                  p.addPoint((int)endX2,(int)endY2);
                  p.addPoint((int)startX2,(int)startY2);
                  light=lightIntensity(JSV.polygonNormals[f]);
                  Color color=shadeColor(JSV.polygonNormals[f],JSV.polyColor);
                  bufferGraphics.setColor(color);
                  bufferGraphics.fillPolygon(p);
                  bufferGraphics.setColor(color.darker());
                  bufferGraphics.drawPolygon(p);
                  // Marks the polygon done so its other corners do not draw it again in this pass.
                  polygonPending[f]=false;
                  if(psEnabled) {
                    if(!psColor) {
                      // In grey PostScript, modes 2 and above 4 use the lit intensity and mode 1 a
                      // flat value of 1; in colour, every mode but 1 fills with the shaded colour,
                      // and mode 3 also adds an outline.
                      if(viewMode==2 || viewMode>4) psOutput.fillQuadLit((startX1-centerX),-(startY1-centerY),(endX1-centerX),-(endY1-centerY),(endX2-centerX),-(endY2-centerY),(startX2-centerX),-(startY2-centerY),(float)(light*0.9/255f));
                      if(viewMode==1) psOutput.fillQuadLit((startX1-centerX),-(startY1-centerY),(endX1-centerX),-(endY1-centerY),(endX2-centerX),-(endY2-centerY),(startX2-centerX),-(startY2-centerY),1f);
                    } else {
                      if(viewMode!=1) psOutput.fillQuadColored((startX1-centerX),-(startY1-centerY),(endX1-centerX),-(endY1-centerY),(endX2-centerX),-(endY2-centerY),(startX2-centerX),-(startY2-centerY),color);
                    }
                    if(viewMode==3) psOutput.fillQuadOutline((startX1-centerX),-(startY1-centerY),(endX1-centerX),-(endY1-centerY),(endX2-centerX),-(endY2-centerY),(startX2-centerX),-(startY2-centerY));
                  }
                }
              } while(i<JSV.atomCount && (!found1 || !found2));
            }
          }
      }
    }
    return;
  }

  //----CHEMISTRY ROUTINES ---------------------------------------

  boolean isMarked(int atomId) {
    // Scans the whole marked list; an empty list means no atom is marked.
    boolean isMarked=false;
    for(int k=0;k<JSV.markedCount;k++) {
      if(atomId==JSV.markedAtoms[k]) isMarked=true;
    }
    return isMarked;
  }

  boolean isSelected(int atomId) {
    boolean isSelected=false;
    // In distance mode (option 9) only the first two slots count, since a third slot may hold data
    // from an earlier angle pick; with nothing selected the answer is always false.
    int max=3;
    if(JSV.options[9]) max=2;
    for(int k=0; k<max; k++) {
      if(atomId==(int)selection[k][3]) isSelected=true;
    }
    if(selectedCount==0) isSelected=false;
    return isSelected;
  }

  /**
   * -1 empties each slot without clearing the coordinates.
   */
  void clearSelection() {
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-1;
  }

  /**
   * Reads the palette: a first line holding the number of colours, then one line per colour with
   * red, green and blue values. Each colour also gets a prerendered sphere image, used in view
   * mode 5; if the file is missing or unreadable, a message is printed and the arrays are left as
   * they were.
   */
  void loadPalette() {
    int i,red,green,blue;
    InputStream in;
    StringTokenizer tok;
    try {
      in=new BufferedInputStream(new FileInputStream(new StringBuffer(String.valueOf(JSV.basePath)).append("lib/color.pal").toString()));
      BufferedReader lnr=new BufferedReader(new InputStreamReader(in));
      // The count is parsed as a number and truncated, so "12.0" gives 12.
      colorCount=(int)(Double.valueOf(lnr.readLine()).doubleValue());
      paletteColors=new Color[colorCount];
      colorImages=new Image[colorCount+1];
      for(i=0;i<colorCount;i++) {
          tok=new StringTokenizer(lnr.readLine());
          red=(int)(Double.valueOf(tok.nextToken()).doubleValue());
          green=(int)(Double.valueOf(tok.nextToken()).doubleValue());
          blue=(int)(Double.valueOf(tok.nextToken()).doubleValue());
          // Only values above 255 are clamped; values below 0 are passed on to Color unchanged.
          if(red>255) red=255;
          if(green>255) green=255;
          if(blue>255) blue=255;
          paletteColors[i]=new Color(red,green,blue);
          MakeAtomImage atomImage=new MakeAtomImage(red,green,blue);
          colorImages[i]=atomImage.picture;
      }
      in.close();
    } catch(FileNotFoundException e) {
        System.out.println("File lib/color.pal not found !\n");
    } catch(IOException e) {
        System.out.println("Error in File lib/color.pal !\n");
    }
  }

  /**
   * Returns the angle between the two directions in radians; both are normalised first so their
   * lengths do not matter.
   */
  public float angleBetween(float vector1[],float vector2[]) {
    float angle,vec1[]=new float[3],vec2[]=new float[3];
    vec1=normalize(vector1);
    vec2=normalize(vector2);
    angle=arcCos(vec1[0]*vec2[0]+vec1[1]*vec2[1]+vec1[2]*vec2[2]);
    return angle;
  }

  /**
   * Logs the distance between the first two picked atoms as "id1-id2 = d", divided by
   * JSV.unitScale, then empties the selection for the next measurement.
   */
  public void recordDistance() {
    float distance;
    String title1,title2,text;
    title1=Integer.toString((int)selection[0][3]);
    title2=Integer.toString((int)selection[1][3]);
    text=new StringBuffer(String.valueOf(title1)).append("-").append(title2).append(" = ").toString();
    distance=sqrt(square(selection[0][0]-selection[1][0])
                 +square(selection[0][1]-selection[1][1])
                 +square(selection[0][2]-selection[1][2]));
    distance/=JSV.unitScale;
    distanceLog.add(new StringBuffer(String.valueOf(text)).append(Float.toString(distance)).toString());
    selectedCount=0;
    // -111 marks a slot as empty; no atom id matches it because ids are used as indexes into
    // atomShown.
    for(int i=0; i<3; i++) selection[i][3]=-111;
  }

  /**
   * Logs the angle at the second picked atom, between the directions to the first and the third,
   * in degrees as "id1-id2-id3 = a".
   */
  public void recordAngle() {
    float angle;
    float vector1[]=new float[3],vector2[]=new float[3];
    String title1,title2,title3,text;
    title1=Integer.toString((int)selection[0][3]);
    title2=Integer.toString((int)selection[1][3]);
    title3=Integer.toString((int)selection[2][3]);
    text=new StringBuffer(String.valueOf(title1)).append("-").append(title2).append("-").append(title3).append(" = ").toString();
    vector1[0]=selection[0][0]-selection[1][0];
    vector1[1]=selection[0][1]-selection[1][1];
    vector1[2]=selection[0][2]-selection[1][2];
    vector1=normalize(vector1);
    vector2[0]=selection[2][0]-selection[1][0];
    vector2[1]=selection[2][1]-selection[1][1];
    vector2[2]=selection[2][2]-selection[1][2];
    vector2=normalize(vector2);
    // arcCos of the dot product of the two unit vectors gives radians, which are converted to
    // degrees by dividing by degToRad; 1.5708 rad logs as 90.
    angle=arcCos(vector1[0]*vector2[0]+vector1[1]*vector2[1]+vector1[2]*vector2[2]);
    angleLog.add(new StringBuffer(String.valueOf(text)).append(Float.toString(angle/degToRad)).toString());
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
  }

  /**
   * Appends one bond between the two picked atoms with the default type and colour, storing the
   * previous count in JSV.savedBondCount; existing bonds are not checked for a repeat.
   */
  void addBond() {
    int atomId1,atomId2;
    atomId1=(int)selection[0][3];
    atomId2=(int)selection[1][3];
    JSV.savedBondCount=JSV.bondCount;
    JSV.bondCount++;
    JSV.bonds[JSV.bondCount-1][0]=atomId1;
    JSV.bonds[JSV.bondCount-1][1]=atomId2;
    JSV.bonds[JSV.bondCount-1][3]=JSV.defaultBondType;
    JSV.bondColors[JSV.bondCount-1]=JSV.bondColor;
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
  }

  /**
   * Uses the distance between the two picked atoms as a reference and adds a bond for every pair
   * of atoms of the same two species whose distance matches within bondTolerance, the picked pair
   * included. Existing bonds are not checked, so repeats can appear.
   */
  void addBondsByDistance() {
    float distance1,distance2;
    int spec1,spec2;
    spec1=(int)selection[0][4];
    spec2=(int)selection[1][4];
    distance1=sqrt(square(selection[0][0]-selection[1][0])
                 +square(selection[0][1]-selection[1][1])
                 +square(selection[0][2]-selection[1][2]));
    distance1/=JSV.unitScale;
    JSV.savedBondCount=JSV.bondCount;
    // Visits each unordered pair of rows once, i before j; species are matched in either order.
    for(int i=0; i<JSV.atomCount-1; i++) {
      for(int j=i+1; j<JSV.atomCount; j++) {
        if((atoms[i][3]==spec1 && atoms[j][3]==spec2) ||
           (atoms[i][3]==spec2 && atoms[j][3]==spec1)) {
          distance2=sqrt(square(atoms[i][0]-atoms[j][0])
                        +square(atoms[i][1]-atoms[j][1])
                        +square(atoms[i][2]-atoms[j][2]));
          distance2/=JSV.unitScale;
          // With a reference of 1.50 and tolerance 0.1, pairs between 1.40 and 1.60 exclusive get
          // a bond.
          if(absolute(distance2-distance1)<bondTolerance) {
            JSV.bondCount++;
            JSV.bonds[JSV.bondCount-1][0]=(int)atoms[i][5];
            JSV.bonds[JSV.bondCount-1][1]=(int)atoms[j][5];
            JSV.bonds[JSV.bondCount-1][3]=JSV.defaultBondType;
            JSV.bondColors[JSV.bondCount-1]=JSV.bondColor;
          }
        }
      }
    }
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
    selectingAngle=false;
    selectingBond=false;
  }

  /**
   * Like addBondsByDistance but ignores species, so every pair at the reference distance gets a
   * bond; afterwards it leaves add-all mode and switches rotation mode back on.
   */
  void addBondsAll() {
    float distance1,distance2;
    int spec1,spec2;
    spec1=(int)selection[0][4];
    spec2=(int)selection[1][4];
    distance1=sqrt(square(selection[0][0]-selection[1][0])
                 +square(selection[0][1]-selection[1][1])
                 +square(selection[0][2]-selection[1][2]));
    distance1/=JSV.unitScale;
    JSV.savedBondCount=JSV.bondCount;
    for(int i=0; i<JSV.atomCount-1; i++) {
      for(int j=i+1; j<JSV.atomCount; j++) {
        distance2=sqrt(square(atoms[i][0]-atoms[j][0])
                      +square(atoms[i][1]-atoms[j][1])
                      +square(atoms[i][2]-atoms[j][2]));
        distance2/=JSV.unitScale;
        if(absolute(distance2-distance1)<bondTolerance) {
          JSV.bondCount++;
          JSV.bonds[JSV.bondCount-1][0]=(int)atoms[i][5];
          JSV.bonds[JSV.bondCount-1][1]=(int)atoms[j][5];
          JSV.bonds[JSV.bondCount-1][3]=JSV.defaultBondType;
          JSV.bondColors[JSV.bondCount-1]=JSV.bondColor;
        }
      }
    }
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
    selectingAngle=false;
    selectingBond=false;
    // Turns add-all mode (option 15) off and option 0 on, then lets JSV refresh its controls.
    JSV.options[15]=false;
    JSV.options[0]=true;
    JSV.refreshAtoms();
  }

  /**
   * Rewrites the bond list without the bond joining the two picked atoms by saving every other
   * bond to tmp_bond and reading the file back with loadBonds. If the file cannot be opened the
   * method returns and the list and selection stay unchanged.
   */
  void removeBond() {
    int atomId1,atomId2;
    atomId1=(int)selection[0][3];
    atomId2=(int)selection[1][3];
    OutputStream out=null;
    File file;

    file=new File("tmp_bond");
    file.deleteOnExit();
    try { out=new BufferedOutputStream(new FileOutputStream(file));}
    catch(Exception e) {return;}
    PrintStream stream=new PrintStream(out);
    for(int j=0;j<JSV.bondCount;j++) {
          // A bond is dropped when it joins the same two ids in either order; every copy of a
          // repeated bond is dropped.
          if((atomId1!=JSV.bonds[j][0] || atomId2!=JSV.bonds[j][1]) &&
             (atomId2!=JSV.bonds[j][0] || atomId1!=JSV.bonds[j][1]))
          stream.println(new StringBuffer(String.valueOf(Integer.toString(JSV.bonds[j][0]))).append(" ").append(Integer.toString(JSV.bonds[j][1])).append(" ").append(Integer.toString(JSV.bonds[j][3])).append(colorToString(JSV.bondColors[j])).toString());
    }
    try { out.close();}
    catch(IOException e) {}
    // The file is closed before loadBonds reads it, so all buffered lines have been written.
    loadBonds();
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
  }

  /**
   * Keeps only bonds whose length differs from the reference distance of the two picked atoms by
   * at least bondTolerance, going through tmp_bond and loadBonds like removeBond.
   */
  void pruneBonds() {
    int atomId1,atomId2,atomId3,atomId4;
    atomId1=(int)selection[0][3];
    atomId2=(int)selection[1][3];
    OutputStream out=null;
    File file;

    file=new File("tmp_bond");
    file.deleteOnExit();
    try { out=new BufferedOutputStream(new FileOutputStream(file));}
    catch(Exception e) {return;}
    PrintStream stream=new PrintStream(out);
    float distance1,distance2;
    distance1=sqrt(square(selection[0][0]-selection[1][0])
                 +square(selection[0][1]-selection[1][1])
                 +square(selection[0][2]-selection[1][2]));
    distance1/=JSV.unitScale;
    JSV.savedBondCount=JSV.bondCount;
    // For each bond it looks up both end atoms among the rows; a bond whose atoms are not both
    // present is never written and so disappears.
    for(int i=0; i<JSV.bondCount; i++) {
      atomId3=JSV.bonds[i][0];
      atomId4=JSV.bonds[i][1];
      for(int j=0; j<JSV.atomCount-1; j++) {
        for(int k=j+1; k<JSV.atomCount; k++) {
          if((atomId3==atoms[j][5] && atomId4==atoms[k][5]) ||
             (atomId4==atoms[j][5] && atomId3==atoms[k][5])) {
            distance2=sqrt(square(atoms[j][0]-atoms[k][0])
                          +square(atoms[j][1]-atoms[k][1])
                          +square(atoms[j][2]-atoms[k][2]));
            distance2/=JSV.unitScale;
            // Bonds within the tolerance of the reference are the ones removed, so pruning with a
            // picked 1.50 pair drops every bond between 1.40 and 1.60 exclusive.
            if(!(absolute(distance2-distance1)<bondTolerance)) {
              stream.println(new StringBuffer(String.valueOf(Integer.toString(JSV.bonds[i][0]))).append(" ").append(Integer.toString(JSV.bonds[i][1])).append(" ").append(Integer.toString(JSV.bonds[i][3])).append(colorToString(JSV.bondColors[i])).toString());
            }
          }
        }
      }
    }
    try { out.close();}
    catch(IOException e) {}
    loadBonds();
    selectedCount=0;
    for(int i=0; i<3; i++) selection[i][3]=-111;
  }

  /**
   * Removes repeated bonds, matching the ids in either order, by keeping only the last copy of
   * each pair: an earlier copy sees a later match and is skipped, so (1,2) followed by (2,1) keeps
   * only (2,1).
   */
  void saveUniqueBonds() {
    int atomId1,atomId2,atomId3,atomId4;
    OutputStream out=null;
    File file;
    boolean unique;

    file=new File("tmp_bond");
    file.deleteOnExit();
    try { out=new BufferedOutputStream(new FileOutputStream(file));}
    catch(Exception e) {return;}
    PrintStream stream=new PrintStream(out);
    JSV.savedBondCount=0;
    for(int i=0; i<JSV.bondCount; i++) {
      atomId1=JSV.bonds[i][0];
      atomId2=JSV.bonds[i][1];
      unique=true;
      for(int j=i+1; j<JSV.bondCount; j++) {
        atomId3=JSV.bonds[j][0];
        atomId4=JSV.bonds[j][1];
        if( (atomId1==atomId3 && atomId2==atomId4) ||
            (atomId1==atomId4 && atomId2==atomId3) ) unique=false;
      }
      if(unique) stream.println(new StringBuffer(String.valueOf(Integer.toString(atomId1))).append(" ").append(Integer.toString(atomId2)).append(" ").append(Integer.toString(JSV.bonds[i][3])).append(colorToString(JSV.bondColors[i])).toString());
    }
    try { out.close();}
    catch(IOException e) {}
    loadBonds();
  }

  /**
   * Rebuilds bonds and bondColors from tmp_bond, one "a b type r g b" line per bond, and sets
   * bondCount to the number of lines read.
   */
  void loadBonds() {
    int k=-1;
    InputStream in=null;
    StringTokenizer tok;

    try {
      in=new BufferedInputStream(new FileInputStream("tmp_bond"));
      BufferedReader lnr=new BufferedReader(new InputStreamReader(in));
      while(true) {
        k++;
        // At end of file readLine gives null and the tokenizer throws; the catch-all ends the loop
        // there, as it does on the first malformed line.
        tok=new StringTokenizer(lnr.readLine());
        JSV.bonds[k][0]=Integer.parseInt(tok.nextToken());
        JSV.bonds[k][1]=Integer.parseInt(tok.nextToken());
        JSV.bonds[k][3]=Integer.parseInt(tok.nextToken());
        int red=Integer.parseInt(tok.nextToken());
        int green=Integer.parseInt(tok.nextToken());
        int blue=Integer.parseInt(tok.nextToken());
        JSV.bondColors[k]=new Color(red,green,blue);
      }
    } catch(EOFException e) {
        JSV.console.println("eof\n");
    } catch(IOException e) {
    } catch(Throwable e) {}
    try { if(in!=null) in.close();} catch(IOException e) { }
    // k was incremented before the failing read, so it equals the number of complete lines: three
    // lines give k=3.
    JSV.bondCount=k;
  }

  /**
   * Finds the atom whose projected centre is nearest the click and returns a 5-value row:
   * coordinates in 0 to 2, id in 3, species in 4. It also runs the one-shot actions turned on by
   * options 16 to 20. If no row passes the filter, the row stays all zeros.
   */
  float[] pickAtom(int winCoordX,int winCoordY) {
    int i,j,winX,winY,winX2,winY2;
    float pickDelta=1000f;
    int atomId;
    float winR,zoomF,dist2;
    float persp=perspectiveDist,distance=-9999f;
    float[] picked=new float[5];
    // Uses the same projection as update outside stereo mode, with zoomPercent/100 as scale and no
    // stereo shift.
    zoomF=(float)(zoomPercent*0.01);
    j=0;
    for(i=0; i<JSV.atomCount; i++) {
      dist2=absolute(atoms[i][0]-maxDepth);
      if(!JSV.options[2]) {
        winX=centerX+(int)(atoms[i][1]*zoomF)+panOffsetX;
        winY=centerY-(int)(atoms[i][2]*zoomF)+panOffsetY;
      } else {
        winX=centerX+(int)(atoms[i][1]*persp/(persp+dist2)*zoomF)+panOffsetX;
        winY=centerY+(int)(-atoms[i][2]*persp/(persp+dist2)*zoomF)+panOffsetY;
      }
      winX2=(int)absolute(winX-winCoordX);
      winY2=(int)absolute(winY-winCoordY);
      winR=sqrt(winX2*winX2+winY2*winY2);
      // A row wins if it is closer on screen than the best so far or, within 5 px, if it is shown
      // and lies nearer the viewer than the current best, so overlapping atoms resolve to the
      // front one.
      if((winR<pickDelta) || (winR<5 && atoms[i][0]>distance && JSV.atomShown[(int)atoms[i][5]])) {
        if((filterVisible && JSV.atomInFilter[(int)atoms[i][4]-1]) || !filterVisible) {
          distance=atoms[i][0];
          pickDelta=winR;
          picked[0]=atoms[i][0];
          picked[1]=atoms[i][1];
          picked[2]=atoms[i][2];
          picked[3]=atoms[i][5];
          picked[4]=atoms[i][3];
          j=i;
        }
      }
    }

    // delete picked atom
    if(JSV.options[16])
      JSV.atomShown[(int)picked[3]]=false;
    // visibility radius
    if(JSV.options[17]) {
      // Visibility-radius mode is one-shot: it switches back to rotation, centres on the picked
      // atom, sets the slider to 100 and hides everything farther than that.
      JSV.options[17]=false;
      JSV.options[0]=true;
      JSV.refreshAtoms();
      JSV.selectionSlider.setValue(100);
      JSV.selectedAtomId=(int)picked[3];
      setVisibilityRadius(JSV.selectionSlider.getValue());
    }
    // set rotation center
    if(JSV.options[18]) {
      // Sets the rotation centre to the picked atom's coordinates; later rotations turn the scene
      // about that atom.
      JSV.options[18]=false;
      JSV.options[0]=true;
      JSV.refreshAtoms();
      JSV.rotationCenter[0]=picked[0];
      JSV.rotationCenter[1]=picked[1];
      JSV.rotationCenter[2]=picked[2];
    }
    if(JSV.options[20]) {
      // Changes the species of atoms by label: the dialog shows the current column 3 value plus 1,
      // and the entered number minus 1 is stored back.
      JSV.options[20]=false;
      JSV.options[0]=true;
      JSV.refreshAtoms();
      String label=atomLabels[j];
      Frame frame=new Frame();
      float val=(float)new VALUE_DIALOG(frame,"new atomic number",(int)atoms[j][3]+1).x-1f;
      for(i=0;i<JSV.atomCount;i++) {
        atomId=(int)atoms[i][5];
        // Every row whose label contains the picked label, not only an exact match, gets the new
        // value.
        if(atomLabels[i].indexOf(label)!=-1) atoms[i][3]=val;
      }
      repaint();
      return picked;
    }
    return picked;
  }

  /**
   * Shows only atoms within radius of the atom chosen in JSV.selectedAtomId and hides the rest.
   * Distances use coordinates scaled by zoomPercent/100, so at 200% a radius of 100 keeps atoms
   * within 50 raw units.
   */
  public void setVisibilityRadius(int radius) {
    int i,id;
    float zV=(float)(zoomPercent*0.01),r2;
    float center[]={0f,0f,0f},vector[]={0f,0f,0f};
    for(i=0;i<JSV.atomCount;i++) if(atoms[i][5]==JSV.selectedAtomId)
      for(int j=0;j<3;j++) center[j]=atoms[i][j]*zV;
    for(i=0;i<JSV.atomCount;i++) {
      for(int j=0;j<3;j++)
        vector[j]=atoms[i][j]*zV;
      id=(int)atoms[i][5];
      // If no row has the selected id, the centre stays at the origin and the radius is measured
      // from there.
      r2=sqrt(absolute(square(vector[0]-center[0])+square(vector[1]-center[1])+square(vector[2]-center[2])));
      if(r2>radius) JSV.atomShown[id]=false;
      else JSV.atomShown[id]=true;
    }
    repaint();
  }

  /**
   * Shows again every atom whose projected centre lies within 10 px of the click, using the same
   * projection as pickAtom; atoms already shown stay shown.
   */
  public void showAtomsAt(int mouseX,int mouseY) {
    int i;
    float zV=(float)(zoomPercent*0.01);
    float persp=perspectiveDist,dX,dY,dR,dist,winX,winY;
    for(i=0; i<JSV.atomCount; i++) {
      dist=absolute(atoms[i][0]-maxDepth);
      if(!JSV.options[2]) {
        winX=centerX+(int)(atoms[i][1]*zV)+panOffsetX;
        winY=centerY-(int)(atoms[i][2]*zV)+panOffsetY;
      } else {
        winX=centerX+(int)(atoms[i][1]*persp/(persp+dist)*zV)+panOffsetX;
        winY=centerY+(int)(-atoms[i][2]*persp/(persp+dist)*zV)+panOffsetY;
      }
      dX=absolute(winX-mouseX);
      dY=absolute(winY-mouseY);
      dR=sqrt(dX*dX+dY*dY);
      if(dR<10)
              JSV.atomShown[(int)atoms[i][5]]=true;
    }
    repaint();
  }

//----EVENT-HANDLERS--------------------------------------------------------------

  public void focusGained(FocusEvent event) {}
  public void focusLost(FocusEvent event) {}

  /**
   * Pageable-style methods reporting a single page with a fresh default format and this panel as
   * its Printable.
   */
  public int getNumberOfPages() {return 1;}
  public PageFormat getPageFormat(int i) throws IndexOutOfBoundsException {
    PageFormat pf=new PageFormat();
    return pf;
  }
  public Printable getPrintable(int i) throws IndexOutOfBoundsException {return this;}
  /**
   * Registers this panel for its own input events, starts in view mode 5 and builds the twelve
   * cube edges from corner id pairs, each pair differing along one axis.
   */
  public void init() {
    screenGraphics=(Graphics2D)getGraphics();
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    addFocusListener(this);
    viewMode=5;
    // Each edge lists two corner ids following cellCorners: 0 to 1 runs along x, 0 to 3 along y
    // and 0 to 4 along z, and the rest close the cube.
    cellEdges[ 0][0]=0;cellEdges[ 0][1]=1;
    cellEdges[ 1][0]=0;cellEdges[ 1][1]=3;
    cellEdges[ 2][0]=0;cellEdges[ 2][1]=4;
    cellEdges[ 3][0]=2;cellEdges[ 3][1]=1;
    cellEdges[ 4][0]=2;cellEdges[ 4][1]=3;
    cellEdges[ 5][0]=2;cellEdges[ 5][1]=6;
    cellEdges[ 6][0]=5;cellEdges[ 6][1]=1;
    cellEdges[ 7][0]=5;cellEdges[ 7][1]=4;
    cellEdges[ 8][0]=5;cellEdges[ 8][1]=6;
    cellEdges[ 9][0]=7;cellEdges[ 9][1]=3;
    cellEdges[10][0]=7;cellEdges[10][1]=4;
    cellEdges[11][0]=7;cellEdges[11][1]=6;
    // Normalising once here keeps lightIntensity and shadeColor within their intended ranges.
    lightDir=normalize(lightDir);
  }
  /**
   * Plain arrow keys turn the scene by 2 degrees about axis 3 (left and right) or axis 2 (up and
   * down); with Alt, Ctrl or Shift held, the arrows spin it within the screen plane about axis 1.
   */
  public void keyPressed(KeyEvent key) {
    if(key.isAltDown() || key.isControlDown() || key.isShiftDown()) {
        // In lite mode the view drops to bare outlines while a key is held; keyReleased restores
        // the default mode.
        if(JSV.liteMode) viewMode=10;
        if(key.getKeyCode()==KeyEvent.VK_RIGHT || key.getKeyCode()==KeyEvent.VK_UP) rotateAxis(1,-2f);
        else if(key.getKeyCode()==KeyEvent.VK_LEFT || key.getKeyCode()==KeyEvent.VK_DOWN) rotateAxis(1,2);
    } else {
      if(JSV.liteMode) viewMode=10;
      if (key.getKeyCode()==KeyEvent.VK_LEFT) rotateAxis(3,2);
      else if (key.getKeyCode()==KeyEvent.VK_RIGHT) rotateAxis(3,-2f);
      else if (key.getKeyCode()==KeyEvent.VK_UP) rotateAxis(2,2);
      else if (key.getKeyCode()==KeyEvent.VK_DOWN) rotateAxis(2,-2f);
    }
    // Escape asks the render thread to stop and waits for it at most 200 ms so the event thread is
    // not blocked for long.
    if(key.getKeyCode()==KeyEvent.VK_ESCAPE && JSV.renderThread!=null) {
      JSV.stopRequested=true;
      try { JSV.renderThread.join(200);} catch(InterruptedException e) { }
    }
  }
  /**
   * Restores the default view mode after any key, ending the lite outline mode set in keyPressed.
   */
  public void keyReleased(KeyEvent key) {
    viewMode=JSV.defaultViewMode;
  }
  /**
   * Space asks the render thread to stop and drops the reference without waiting for it.
   */
  public void keyTyped(KeyEvent key) {
    if(key.getKeyChar()==' ' && JSV.renderThread!=null) {
      JSV.stopRequested=true;
      JSV.renderThread=null;
    }
  }

  public void mouseClicked(MouseEvent m) {}

  /**
   * Right-drag spins the view in the screen plane, pans or shifts the stereo pair, depending on
   * options 0, 1 and 3. Left-drag turns the scene about axes 3 and 2 or, in zoom mode, changes
   * zoomPercent. Motion is measured from lastMouseX/Y for rotation and from dragStartX/Y for pan
   * and zoom.
   */
  public void mouseDragged (MouseEvent m) {
    int x=m.getX();
    int y=m.getY();
    // Mode 7 is replaced by mode 5 as soon as a drag starts.
    if (viewMode==7) viewMode=5;
    if (SwingUtilities.isRightMouseButton(m)) {
      if(JSV.options[0]) {
        float h,w;
        // Vertical and horizontal motion are turned into degrees, 360 per panel width, and
        // averaged; on a 720 px panel a 20 px sideways drag gives (0+10)/2 = 5 degrees.
        h=360f*(y-lastMouseY)/getSize().width;
        w=360f*(x-lastMouseX)/getSize().width;
        h=h+w;
        h=(float)(0.5*h);
        // Motions of 0.1 degrees or less are not applied, and lastMouseX/Y are still updated, so
        // they do not accumulate.
        if(absolute(h)>0.1) atoms=rotateAtoms(atoms,1,h);
        else JSV.console.print("-");
        lastMouseX=x;
        lastMouseY=y;
        repaint();
      }
      // Pan follows the mouse from where the drag started, added to the offset saved at the last
      // right release.
      if(JSV.options[1] && !JSV.options[3]) {
        panOffsetX=panStartX+(x-dragStartX);
        panOffsetY=panStartY+(y-dragStartY);
        repaint();
      }
      // With stereo on, vertical right-drag changes the gap between the two images instead of
      // panning.
      if(JSV.options[1] && JSV.options[3]) {
        depthShift=savedDepthShift+(y-dragStartY);
        repaint();
      }
    } else {
        if(SwingUtilities.isLeftMouseButton(m)) {
          if(JSV.options[0]) {
            float h,w;
            // Upward motion gives a positive angle about axis 2 and leftward motion a positive
            // angle about axis 3, each at 180 degrees per panel width; a 20 px drag on a 720 px
            // panel turns 5 degrees.
            h=(float)(-y+lastMouseY);
            h=360f*h/getSize().width;
            h=(float)(0.5*h);
            w=(float)((-x+lastMouseX));
            w=360f*w/getSize().width;
            w=(float)(0.5*w);
            if(absolute(w)>0.1) atoms=rotateAtoms(atoms,3,w);
            if(absolute(h)>0.1) atoms=rotateAtoms(atoms,2,h);
            // The re-sort is skipped for tiny steps so small drags stay cheap; horizontal steps in
            // lite mode 10 are never re-sorted here, so the depth order catches up on the next
            // larger vertical move or on rotateAxis.
            if(absolute(h)>0.25f || (absolute(w)>0.25f && viewMode!=10)) {
              atoms=quickSortRows(atoms,atomLabels,0,JSV.atomCount-1,0);
              cellVertices=quickSortRows(cellVertices,atomLabels,0,7,1);
            }
            lastMouseX=x;
            lastMouseY=y;
            if(absolute(h)> 0.01 || absolute(w)> 0.01) repaint();
            else JSV.console.print("+");
          } else {
            if(JSV.options[1]) {
              // Every 10 px of vertical drag changes zoom by 1 percent from the value saved at the
              // last release, with integer division; 50 px down from 100 gives 105, and the
              // absolute value keeps it from going negative.
              zoomPercent=Math.abs(savedZoom+(y-dragStartY)/10);
              JSV.zoomSlider.setValue(zoomPercent);
            }
          }
          repaint();
        }
    }
  }
  public void mouseEntered(MouseEvent m) {}
  public void mouseExited(MouseEvent m) {}
  public void mouseMoved(MouseEvent m) {}

  /**
   * Records the press point for drags and, with the left button, appends a picked atom to
   * selection in the active measuring or bond mode, or runs a single pick for modes 16 to 20.
   */
  public void mousePressed(MouseEvent m) {
    int mouseX,mouseY;
    // Takes keyboard focus so arrow keys reach keyPressed after a click.
    requestFocus();
    mouseX=m.getX();
    mouseY=m.getY();
    lastMouseX=mouseX;
    lastMouseY=mouseY;
    if(JSV.liteMode) viewMode=10;
    if(SwingUtilities.isRightMouseButton(m)) {
        dragStartX=mouseX;
        dragStartY=mouseY;
    } else {
        if(SwingUtilities.isLeftMouseButton(m)) {
          dragStartX=mouseX;
          dragStartY=mouseY;
          // selectedCount is raised before the pick is stored, so the first click fills slot 0 and
          // the count matches the number of filled slots that mouseReleased checks.
          if(JSV.options[9]) {
            selectedCount++;
            selection[selectedCount-1]=pickAtom(mouseX, mouseY);
          }
          if(JSV.options[10]) {
            selectedCount++;
            selection[selectedCount-1]=pickAtom(mouseX, mouseY);
          }
          if(JSV.options[11] || JSV.options[12] ||
             JSV.options[13] || JSV.options[14] ||
             JSV.options[15]) {
              selectedCount++;
              selection[selectedCount-1]=pickAtom(mouseX, mouseY);
          }
          // These modes use only slot 0 and do not change selectedCount; pickAtom itself carries
          // out the action.
          if(JSV.options[16] || JSV.options[17] ||
             JSV.options[18] || JSV.options[20])
              selection[0]=pickAtom(mouseX, mouseY);
          // Show-nearby mode is one-shot: it returns to rotation mode, then reveals the atoms
          // under the cursor.
          if(JSV.options[19]) {
            JSV.options[19]=false;
            JSV.options[0]=true;
            JSV.refreshAtoms();
            showAtomsAt(mouseX, mouseY);
          }
        }
    }
  }
  /**
   * Ends the lite drawing mode and, with the right button, makes the current pan the base for the
   * next drag. With the left button, it saves zoom and stereo shift and completes whichever action
   * now has enough picked atoms.
   */
  public void mouseReleased(MouseEvent m) {
    viewMode=JSV.defaultViewMode;
    if(SwingUtilities.isRightMouseButton(m)) {
      panStartX=panOffsetX;
      panStartY=panOffsetY;
      repaint();
    } else {
        if(SwingUtilities.isLeftMouseButton(m)) {
          savedZoom=zoomPercent;
          savedDepthShift=depthShift;
          if(JSV.options[9]) {
            // A distance needs two picks and an angle three; each action empties the selection, so
            // the next click starts a new measurement.
            if(selectedCount==2) {
              recordDistance();
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
          }
          if(JSV.options[10]) {
            if(selectedCount==3) {
              recordAngle();
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
          }
          if(JSV.options[11]) {
            if(selectedCount==2) {
              // bondLocked blocks adding a bond while keeping the two picks, so they are still
              // counted.
              if(!bondLocked) addBond();
            }
          }
          if(JSV.options[12]) {
            if(selectedCount==2) {
              addBondsByDistance();
            }
          }
          if(JSV.options[13]) {
            if(selectedCount==2) {
              removeBond();
            }
          }
          if(JSV.options[14]) {
            if(selectedCount==2) {
              pruneBonds();
            }
          }
          if(JSV.options[15]) {
            if(selectedCount==2) {
              addBondsAll();
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
          }
          repaint();
        }
    }
  }

//----PAINTING / DRAWING--------------------------------------------------------------

  public void paint(Graphics comp) {
    // The centre is recomputed on every paint so projections follow panel resizes; print reuses
    // the values from the last paint.
    centerX=getSize().width/2;
    centerY=getSize().height/2;
    // Drawing goes through update only when JSV.useUpdate is set; otherwise paint just clears to
    // the canvas colour.
    if(JSV.useUpdate) {
      this.update(comp);
    } else {
      comp.setColor(JSV.canvasColor);
      comp.fillRect(0,0,getSize().width,getSize().height);
    }
  }
  /**
   * Prints only page 0: the panel's own drawing is scaled uniformly to fit the page's printable
   * area and drawn through update with the white background used for printing. An 800x600 panel on
   * a 468x648 area is scaled by min(0.585, 1.08) = 0.585.
   */
  public int print(Graphics g,PageFormat pf,int page)
      throws PrinterException {
    if(page>=1) return Printable.NO_SUCH_PAGE;
    int width=getSize().width;
    int height=getSize().height;
    double scaleX=pf.getImageableWidth()/(double)width;
    double scaleY=pf.getImageableHeight()/(double)height;
    Graphics2D g2=(Graphics2D)g;
    g.translate((int)pf.getImageableX(),(int)pf.getImageableY());
    g2.scale(Math.min(scaleX,scaleY),Math.min(scaleX,scaleY));
    // The flag is set only around this one update call so the on-screen background is not
    // affected.
    printing=true;
    update(g2);
    printing=false;
    g2.dispose();
    if(bufferImage!=null) g.drawImage(bufferImage,0,0,this);
    return Printable.PAGE_EXISTS;
  }

  /**
   * Draws one complete frame into a fresh offscreen image and copies it to comp in one step. For
   * each frame and each stereo pass it resets the drawn flags, projects the cell corners, then
   * paints visible atoms back to front. After each atom it draws the cell edges behind it, its
   * bonds, polygons and label. A status line ends the frame, and pending PostScript is then
   * finished.
   */
  public void update(Graphics comp) {
    float greyLevel=0.0f;
    int shiftX=0;
    float perspectiveDist2=perspectiveDist;
    int atomRad;
    int avzPos[][]=new int[8][2];
    int i,k;
    int red,green,blue;
    float dist,dY2,mo,ro;
    Color tmpColor=Color.black;

    minScreenY=9999f;
    minScreenX=9999f;
    maxScreenY=-9999f;
    maxScreenX=-9999f;
    // A new image sized to the panel is made on every call, so resizes need no extra handling.
    bufferImage=(BufferedImage)createImage(getSize().width,getSize().height);
    bufferGraphics=(Graphics2D)bufferImage.getGraphics();
    if(printing) bufferGraphics.setColor(Color.white);
    else bufferGraphics.setColor(JSV.canvasColor);
    //background gradient
    if(JSV.gradientType==1) {
        // Gradient type 1 repeats the two colours over each half of the panel height; type 2 spans
        // the full height once.
        GradientPaint gp = new GradientPaint(0f, 0f, JSV.gradientColor1, 0f, getSize().height/2, JSV.gradientColor2, true);
        bufferGraphics.setPaint(gp);
    }
    if(JSV.gradientType==2) {
        GradientPaint gp = new GradientPaint(0f, 0f, JSV.gradientColor1, 0f, getSize().height, JSV.gradientColor2, true);
        bufferGraphics.setPaint(gp);
    }
    bufferGraphics.fillRect(0,0,getSize().width,getSize().height);
    // zoomPercent becomes a scale factor, 150% giving 1.5 units of screen per coordinate unit.
    scale=(float)(0.01*zoomPercent);
    int frames=1;
    // Only multiFrame mode draws more than one frame; each frame is wrapped in a PostScript push
    // and pop of state.
    if(multiFrame) frames=frameCount;
    for(int frame=0;frame<frames;frame++) {
      if(multiFrame) {
        psOutput.pushState();
        psOutput.translateTo(framePositions[frame][0], framePositions[frame][1]);
        psOutput.scaleTo(frameSize,frameSize);
      }
      int passes=1;
      // Stereo draws two passes at 60% scale, side by side through opposite shiftX values.
      if(JSV.options[3]) {
        passes=2;
        scale=(float)(0.01*zoomPercent)*0.6f;
      }
      // --- stereo views ---
      float drawRadius=zoomFactor*scale;
      for(int m=1;m<=passes;m++) {
        if(JSV.options[3] && m==1) {
          // The first pass turns 3.5 degrees about axis 3 and the second turns back, so the atoms
          // end where they started and the two images differ by 3.5 degrees; no re-sort happens
          // between them.
          atoms=rotateAtoms(atoms,3,3.5f);
          shiftX=depthShift;
        }
        if(JSV.options[3] && m==2) {
          atoms=rotateAtoms(atoms,3,-3.5f);
          shiftX=-shiftX;
        }
        // --- reset bond-flags ---
        for(k=0;k<JSV.bondCount;k++) JSV.bonds[k][2]=1;
        // Bond, polygon and cell edge flags are reset for each pass so the second stereo image
        // draws everything again.
        resetPolygonFlags();
        for(k=0;k<12;k++) cellEdges[k][2]=1;
        // --- cell polys ---
        if(!JSV.options[2]) {
              // Corner positions are computed once per pass with the same projection as atoms, so
              // edges meet the atoms they enclose.
              for(k=0;k<8;k++) {
                avzPos[k][0]=(int)(centerX+cellVertices[k][1]*scale+panOffsetX+shiftX);
                avzPos[k][1]=(int)(centerY-cellVertices[k][2]*scale+panOffsetY);
              }
        } else {
            for(k=0;k<8;k++) {
              dist=absolute(cellVertices[k][0]-maxDepth);
              avzPos[k][0]=(int)(centerX+cellVertices[k][1]*perspectiveDist2/(perspectiveDist2+dist)*scale+panOffsetX+shiftX);
              avzPos[k][1]=(int)(centerY+(-cellVertices[k][2]*perspectiveDist2/(perspectiveDist2+dist)*scale)+panOffsetY);
            }
        }
        // --- labels --------------
        bufferGraphics.setColor(Color.lightGray);
        // With the cell shown, corner 0 gets a dot and corners 1, 3 and 4 get x, y and z, marking
        // the axes from the origin corner.
        if(JSV.options[6]) {
              for(k=0;k<8;k++) {
                if(cellVertices[k][3]==0) bufferGraphics.drawString(".",avzPos[k][0],avzPos[k][1]);
                if(cellVertices[k][3]==1) bufferGraphics.drawString("x",avzPos[k][0]-10,avzPos[k][1]-5);
                if(cellVertices[k][3]==3) bufferGraphics.drawString("y",avzPos[k][0]-10,avzPos[k][1]-5);
                if(cellVertices[k][3]==4) bufferGraphics.drawString("z",avzPos[k][0]-10,avzPos[k][1]-5);
                if(psEnabled) {
                    if(cellVertices[k][3]==1) psOutput.drawText(avzPos[k][0]-10-centerX,-(avzPos[k][1]-5-centerY),0f,"x");
                    if(cellVertices[k][3]==3) psOutput.drawText(avzPos[k][0]-10-centerX,-(avzPos[k][1]-5-centerY),0f,"y");
                    if(cellVertices[k][3]==4) psOutput.drawText(avzPos[k][0]-10-centerX,-(avzPos[k][1]-5-centerY),0f,"z");
                }
              }
          }
          // Rows are visited in ascending depth order, from back to front, so each atom is painted
          // over what lies behind it.
          for(k=0;k<JSV.atomCount;k++) {
            // An atom is drawn when it is shown and, with the filter on, its group is enabled.
            if((JSV.atomShown[(int)atoms[k][5]] && filterVisible && JSV.atomInFilter[(int)atoms[k][4]-1]) ||
               (JSV.atomShown[(int)atoms[k][5]] && !filterVisible)) {
                  i=(int)atoms[k][3];
                  dist=absolute(atoms[k][0]-maxDepth);
                  if(!JSV.options[2]) {
                      // atomRad is a diameter: an atomRadius of 15 at 100% zoom and zoomFactor 1
                      // gives 30 px, and mo, ro is the top-left corner of that square.
                      atomRad=roundToInt(2f*JSV.atomRadius[i]*drawRadius);
                      dY2=(float)(0.5*atomRad);
                      mo=centerX+atoms[k][1]*scale+panOffsetX+shiftX-dY2;
                      ro=centerY-atoms[k][2]*scale+panOffsetY-dY2;
                  } else {
                    // Perspective shrinks the sphere with 2*dist but its position with dist; with
                    // perspectiveDist 10 and dist 10 the position factor is 0.5 and the size
                    // factor one third.
                    atomRad=roundToInt(2f*JSV.atomRadius[i]*drawRadius*perspectiveDist2/(perspectiveDist2+2f*dist));
                    dY2=(float)(0.5*atomRad);
                    mo=centerX+atoms[k][1]*perspectiveDist2/(perspectiveDist2+dist)*scale+panOffsetX+shiftX-dY2;
                    ro=centerY+(-atoms[k][2])*perspectiveDist2/(perspectiveDist2+dist)*scale+panOffsetY-dY2;
                  }
                  // Tracks the extent of the drawn atoms on screen in minScreenX/Y and
                  // maxScreenX/Y.
                  if(mo<minScreenX) minScreenX=mo;
                  if(mo>maxScreenX) maxScreenX=mo;
                  if(ro<minScreenY) minScreenY=ro;
                  if(ro>maxScreenY) maxScreenY=ro;
                  // cell polys
                  if(JSV.options[6]) drawCellEdges(bufferGraphics,atoms[k][0],avzPos);
                  // Fades the palette colour by depth for the disc, outline, sphere image and
                  // polygon modes and derives a grey level for PostScript output.
                  if(viewMode==1 || viewMode==3 || viewMode==2 || viewMode==6 || viewMode==5) {
                    red  =paletteColors[JSV.colorIndex[i]].getRed();
                    green=paletteColors[JSV.colorIndex[i]].getGreen();
                    blue =paletteColors[JSV.colorIndex[i]].getBlue();
                    // Factor 1-0.5*dist/(2*maxDepth): at dist equal to maxDepth it is 0.75, so a
                    // channel of 200 drops to 150.
                    red  =(int)Math.min(255,absolute(red*(1f-0.5f*dist/(2f*maxDepth))));
                    green=(int)Math.min(255,absolute(green*(1f-0.5f*dist/(2f*maxDepth))));
                    blue =(int)Math.min(255,absolute(blue*(1f-0.5f*dist/(2f*maxDepth))));
                    tmpColor=new Color(red,green,blue);
                    bufferGraphics.setColor(tmpColor);
                    // weighted grey level for PostScript shading
                    greyLevel=(float)((3.0*red+4.0*green+2.0*blue)/9.0/255.0);
                  }
                  if(viewMode==10) bufferGraphics.setColor(paletteColors[JSV.colorIndex[i]]);
                  boolean shown=true;
                  // marked atoms are hidden while polygons are shown
                  if(JSV.options[5]) shown=!isMarked((int)atoms[k][5]);
                  // inView is 1 when the atom should be drawn: always for PostScript output,
                  // otherwise only if its box overlaps the panel, with a margin of one diameter.
                  int inView=0;
                  if(psEnabled) inView=1;
                  else inView=0;
                  if(mo+2f*dY2>0 && ro+2f*dY2>0 && mo-dY2<getSize().width && ro-dY2<getSize().height) inView=1;
                  // Mode 1 is a filled disc with an outline one shade darker; mode 3 an outline in
                  // the full palette colour; mode 5 the prerendered sphere image; mode 10 an
                  // outline in the last colour set.
                  if(viewMode==1 && shown && drawRadius>0 && inView==1) {
                      fillCircle(bufferGraphics,mo+dY2,ro+dY2,(int)dY2);
                      bufferGraphics.setColor(tmpColor.darker());
                      drawCircle(bufferGraphics,mo+dY2,ro+dY2,(int)dY2);
                      // printing
                      if(psEnabled && !psColor) psOutput.drawShadedSphere(mo+dY2-centerX,-(ro+dY2-centerY),dY2,greyLevel);
                      if(psEnabled && psColor) psOutput.drawSphere(mo+dY2-centerX,-(ro+dY2-centerY),dY2,paletteColors[JSV.colorIndex[i]]);
                  } else if(viewMode==3 && shown && drawRadius>0 && inView==1) {
                      bufferGraphics.setColor(paletteColors[JSV.colorIndex[i]]);
                      drawCircle(bufferGraphics,mo+dY2-1f,ro+dY2-1f,dY2);
                      // printing
                      if(psEnabled) psOutput.drawFlatSphere(mo+dY2-centerX,-(ro+dY2-centerY),dY2,greyLevel);
                  } else if(viewMode==5 && shown && drawRadius>0 && inView==1) {
                        bufferGraphics.drawImage(colorImages[JSV.colorIndex[i]],(int)mo,(int)ro,atomRad,atomRad,this);
                        // printing
                        if(psEnabled && !psColor) psOutput.drawGlossySphere(mo+dY2-centerX,-(ro+dY2-centerY),dY2,greyLevel,20f,-0.3f,0.3f);
                        if(psEnabled && psColor) psOutput.drawColoredGlossySphere(mo+dY2-centerX,-(ro+dY2-centerY),dY2,20f,-0.3f,0.3f,paletteColors[JSV.colorIndex[i]].brighter());
                  } else if(viewMode==10 && shown && drawRadius>0 && inView==1) {
                      drawCircle(bufferGraphics,mo+dY2,ro+dY2,(int)dY2);
                  }
                  //selection marker
                  if(JSV.options[9] || JSV.options[10] ||
                     JSV.options[11] || JSV.options[12] ||
                     JSV.options[13] || JSV.options[14] ||
                     JSV.options[15])
                      if(isSelected((int)atoms[k][5])) {
                      // In selection modes, picked atoms get a yellow ring 2 px outside their
                      // outline.
                      bufferGraphics.setColor(Color.yellow);
                      drawCircle(bufferGraphics,mo+dY2,ro+dY2,(int)dY2+2);
                  }
                  // Bonds and polygons are drawn right after their farther atom, so nearer atoms
                  // painted later cover their near ends; lite mode 10 skips both.
                  if(JSV.options[4] && JSV.bondCount>0 && viewMode!=10 && shown==true) drawBonds(bufferGraphics,k,atoms[k],mo+dY2,ro+dY2,perspectiveDist2,scale,panOffsetX,panOffsetY,shiftX,dY2);
                  if(JSV.options[5] && viewMode!=10 && JSV.polygonCount>0) drawPolygons(bufferGraphics,k,atoms[k],mo+dY2,ro+dY2,perspectiveDist2,scale,panOffsetX,panOffsetY,shiftX,dY2);
                  if((JSV.options[7] || JSV.options[8]) && viewMode!=10) {
                        // When bonds are on but spheres have zero size, a disc in the canvas
                        // colour is cleared behind the label so bond lines do not run through the
                        // text.
                        if(JSV.options[4] && drawRadius==0 && mo+dY2>0 && ro+dY2>0 && mo-dY2<getSize().width && ro-dY2<getSize().height) {
                            bufferGraphics.setColor(JSV.canvasColor);
                            fillCircle(bufferGraphics,(int)mo,(int)ro,6*atomLabels[k].length());
                        }
                    bufferGraphics.setColor(JSV.labelColor);
                    String theString=atomLabels[k];
                    // Option 8 labels atoms by id instead of by name; the text is roughly centred
                    // by shifting 4 px per character.
                    if(JSV.options[8]) theString=Integer.toString((int)atoms[k][5]);
                    bufferGraphics.drawString(theString,(int)(mo+dY2-4f*theString.length()),(int)(ro+dY2+4f));
                    if(psEnabled && !psColor) psOutput.drawText((int)(mo-centerX+dY2-3f*theString.length()),(int)(-(ro+dY2-centerY)-3f),0f,theString);
                    if(psEnabled && psColor) psOutput.drawColoredText((int)(mo-centerX+dY2-3f*theString.length()),(int)(-(ro+dY2-centerY)-3f),JSV.labelColor,theString);
                  }
            }
          }
        // Edges still unflagged after all atoms lie in front of every atom and are drawn last.
        if(JSV.options[6]) drawCellFrame(bufferGraphics,avzPos);
      }
      // Pops the PostScript state pushed for this frame.
      if(multiFrame) psOutput.popState();
    }
    bufferGraphics.setColor(JSV.cellColor);
    // Builds the bottom status line from the atom count, the bond and polygon counts when
    // non-zero, and JSV.infoText.
    String theString=new StringBuffer("[").append(Integer.toString(JSV.atomCount)).append(" atoms] ").toString();
    if(JSV.bondCount>0) theString=new StringBuffer(String.valueOf(theString)).append("[").append(Integer.toString(JSV.bondCount)).append(" bonds] ").toString();
    if(JSV.polygonCount>0) theString=new StringBuffer(String.valueOf(theString)).append("[").append(Integer.toString(JSV.polygonCount)).append(" polygons]    ").toString();
    theString=new StringBuffer(String.valueOf(theString)).append(JSV.infoText).toString();
    bufferGraphics.drawString(theString, 10, getSize().height - 10);
    if(JSV.options[16]) bufferGraphics.drawString("cut atom", 10, 20);
    // Copying the finished image in one call avoids showing a half-drawn frame.
    comp.drawImage(bufferImage,0,0,this);
    bufferImage.flush();
    // printing
    if(psEnabled) {
      // PostScript output is one-shot: after this frame is written, psEnabled and multiFrame are
      // cleared, so later repaints draw only on screen.
      psOutput.finish();
      psEnabled=false;
      multiFrame=false;
      JSV.console.println("- done -");
    }
  }
}
