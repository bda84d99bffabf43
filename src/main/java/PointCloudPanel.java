/*
 * Renders a rotatable 3D point cloud to an off-screen image, optionally inside a wireframe cube,
 * and can also print it or write it as PostScript. Rows of points hold depth in column 0,
 * screen-horizontal and screen-vertical coordinates in columns 1 and 2, and a value in column 3.
 * vertices holds the eight cube corners, tagged by number in column 3, and edges pairs those
 * numbers. Key and drag handlers turn both arrays through rotatePoints, directly or via rotate,
 * then depth-sort them with Qsort. paint and print both call update, which paints rows in that
 * sorted order and fades cube edges by depth.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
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

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The panel is its own mouse, motion, key and focus listener, and it is also the Printable that
 * showPrintDialog hands to the print job.
 */
class PointCloudPanel extends JPanel implements Printable, MouseMotionListener,
    MouseListener, KeyListener, FocusListener {

  Graphics screenGraphics;
  Graphics2D bufferGraphics;
  /**
   * update rebuilds this image at the panel's current size on every call, draws everything into
   * it, and then copies it to the target Graphics in one call.
   */
  BufferedImage bufferImage;

  /**
   * While writingPostScript is true, update, drawEdges and drawFadingEdges also send labels, dots
   * and lines to psOutput. Coordinates are taken relative to the panel centre, with y flipped to
   * point up. update finishes the output and clears the flag at the end of the frame, so each
   * request writes one frame.
   */
  PSoutput psOutput;
  boolean writingPostScript;

  boolean outlineFlag;
  /**
   * paint sets centerX and centerY from the panel size before update uses them as the projection
   * origin. pressX and pressY keep the last mouse-press position.
   */
  int pressX, pressY, centerX, centerY;
  float degToRad;
  /**
   * One row per point, with at least JVIEW.pointCount rows of four floats: depth, horizontal,
   * vertical, value. Rotation rewrites the first three columns in place, and sorting reorders the
   * rows.
   */
  float[][] points;
  float[][] rotationMatrix;
  int lastX;
  int lastY;
  float dotScale;
  /**
   * Zoom in percent. The projection multiplies coordinates by scalePercent * .01, so 100 maps one
   * model unit to one pixel and 200 maps it to two.
   */
  int scalePercent;
  int scaleDefault;
  /**
   * Largest depth (column 0) that any point or corner reaches in rotatePoints. It only rises
   * there, and drawFadingEdges measures edge fading against it.
   */
  float maxX;
  Font smallFont;
  Font largeFont;
  float[] tmpVector;
  String axisString;
  boolean printing;
  /**
   * Full-brightness edge colour. drawFadingEdges scales its channels down, while drawEdges uses it
   * unchanged.
   */
  Color cellColor;

  /**
   * Twelve rows of corner number, corner number and drawn flag. update sets every flag to 1 each
   * frame and the two edge drawers clear it, so each edge is drawn at most once per frame.
   */
  int[][] edges;
  /**
   * Eight rows of depth, horizontal, vertical and corner number. The number in column 3 stays with
   * its row through sorting, so corners are looked up by number, not by index.
   */
  float[][] vertices;
  /**
   * Corners of a cube centred on the origin with half-width 0.501, listed in the numbering the
   * edges table uses.
   */
  double[][] cube;
  float scale;

  public PointCloudPanel() {
    writingPostScript = false;
    degToRad = (float) (Math.PI / 180);
    rotationMatrix = new float[3][3];
    lastX = 0;
    lastY = 0;
    dotScale = 5;
    scalePercent = 100;
    scaleDefault = 100;
    maxX = 0f;
    smallFont = new Font("Dialog", Font.PLAIN, 8);
    largeFont = new Font("Dialog", Font.PLAIN, 10);
    tmpVector = new float[3];
    axisString = "0 0 1";
    cellColor = new Color(255, 255, 255);
    edges = new int[12][3];
    vertices = new float[8][4];
    cube = new double[][] {
        {
            -0.501, -0.501, -0.501}

        ,
        {
        0.501, -0.501, -0.501}

        ,
        {
        0.501, 0.501, -0.501}

        ,
        {
        -0.501, 0.501, -0.501}

        ,
        {
        -0.501, -0.501, 0.501}

        ,
        {
        0.501, -0.501, 0.501}

        ,
        {
        0.501, 0.501, 0.501}

        ,
        {
        -0.501, 0.501, 0.501}

    };
    screenGraphics = this.getGraphics();

    // Because the panel listens to its own key events, keyPressed fires only while the panel holds
    // focus, which mousePressed requests.
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    addFocusListener(this);

    // Each pair joins two corners that differ in one coordinate, which gives the twelve cube
    // edges. Every corner appears in exactly three pairs; corner 0, for example, pairs with 1, 3
    // and 4.
    edges[0][0] = 0;
    edges[0][1] = 1;
    edges[1][0] = 0;
    edges[1][1] = 3;
    edges[2][0] = 0;
    edges[2][1] = 4;
    edges[3][0] = 2;
    edges[3][1] = 1;
    edges[4][0] = 2;
    edges[4][1] = 3;
    edges[5][0] = 2;
    edges[5][1] = 6;
    edges[6][0] = 5;
    edges[6][1] = 1;
    edges[7][0] = 5;
    edges[7][1] = 4;
    edges[8][0] = 5;
    edges[8][1] = 6;
    edges[9][0] = 7;
    edges[9][1] = 3;
    edges[10][0] = 7;
    edges[10][1] = 4;
    edges[11][0] = 7;
    edges[11][1] = 6;
  }

  static float nlog(double a) {
    return ( (float) Math.log(a));
  }

  static float tan(double a) {
    return ( (float) Math.tan(a));
  }

  /**
   * Turns the points and corners so that the given direction ends up along the depth column, then
   * re-sorts and repaints. Only ratios of the axis components are used, so the axis need not be
   * unit length. For example, (1, 0, 0) gives theta 0 and phi -90 degrees, which moves it to (0,
   * 0, 1); the final rotate then carries that onto depth.
   */
  void rotateAboutAxis(float[] axis) {

    float PI = (float) Math.PI;
    double theta, phi;
    double[][] rotationM = new double[3][3];

    // theta is the angle that turns the axis into the x-z plane; when axis[0] is 0 atan would divide
    // by zero, so plus or minus 90 degrees is chosen from the sign of axis[1], with sign(0) giving
    // +1.
    if (axis[0] == 0) {
      theta = -sign(axis[1]) * (PI / 2);
    }
    else {
      theta = -Math.atan(axis[1] / axis[0]);
    }
    // phi is the tilt from the z axis; axis[2] of 0 means the axis lies in the x-y plane, so a right
    // angle is used instead of dividing by zero.
    if (axis[2] == 0) {
      phi = (PI / 2);
    }
    else {
      phi = Math.atan(Math.sqrt( axis[0] * axis[0] + axis[1] * axis[1]) / axis[2]);
    }
    if (axis[2] < 0) {
      phi = phi + PI;
    }
    if (axis[0] >= 0) {
      phi = -phi;
    }

    // The matrix is the y rotation by phi times the z rotation by theta. Each point is therefore
    // turned by theta about z first, then by phi about y.
    rotationM[0][0] = Math.cos(phi) * Math.cos(theta);
    rotationM[0][1] = -Math.cos(phi) * Math.sin(theta);
    rotationM[0][2] = Math.sin(phi);
    rotationM[1][0] = Math.sin(theta);
    rotationM[1][1] = Math.cos(theta);
    rotationM[1][2] = 0;
    rotationM[2][0] = -Math.sin(phi) * Math.cos(theta);
    rotationM[2][1] = Math.sin(phi) * Math.sin(theta);
    rotationM[2][2] = Math.cos(phi);

    // Each product is built in a fresh array before it is copied back, so every row of the product
    // still reads the unrotated coordinates. Column 3 is never touched.
    for (int i = 0; i < JVIEW.pointCount; i++) {
      float[] point = new float[3];
      for (int j = 0; j < 3; j++) {
        for (int t = 0; t < 3; t++) {
          point[j] = point[j]
              + (float) rotationM[j][t] * points[i][t];
        }
      }
      for (int k = 0; k < 3; k++) {
        points[i][k] = point[k];
      }
    }
    for (int i = 0; i < 8; i++) {
      float[] point = new float[3];
      for (int j = 0; j < 3; j++) {
        for (int t = 0; t < 3; t++) {
          point[j] = point[j]
              + (float) rotationM[j][t] * vertices[i][t];
        }
      }
      for (int k = 0; k < 3; k++) {
        vertices[i][k] = point[k];
      }
    }

    // rotate(2, -90) uses cos 0 and sin -1, which takes (x, y, z) to (z, y, -x). The axis that was
    // moved onto z therefore lands on the depth column, and both arrays are re-sorted.
    rotate(2, -90);

    repaint();
  }

  static float square(double a) {
    return ( (float) (a * a));
  }

  static float sqrt(double a) {
    return ( (float) Math.sqrt(a));
  }

  static float cosine(double a) {
    return ( (float) Math.cos(a));
  }

  static float sine(double a) {
    return ( (float) Math.sin(a));
  }

  /**
   * ln(e) is 1, so this gives the same natural logarithm as nlog.
   */
  static float log(double a) {
    return ( (float) (Math.log(a) / Math.log(Math.E)));
  }

  static int roundToInt(float a) {
    return (Math.round(a));
  }

  static float abs(double a) {
    return ( (float) Math.abs(a));
  }

  static float arcCos(double a) {
    return ( (float) Math.acos(a));
  }

  static float arcTan(double a) {
    return ( (float) Math.atan(a));
  }

  /**
   * Zero and NaN both return +1, because neither compares below zero.
   */
  static int sign(double a) {
    if (a < 0) {
      return ( -1);
    }
    else {
      return (1);
    }
  }

  /**
   * Adds one leading space at a time until the text is width characters long; text that is already
   * that wide or wider is returned unchanged. For example, padLeft(42, 5) gives three spaces
   * followed by 42.
   */
  String padLeft(int value, int width) {
    String text = Integer.toString(value);
    int length = text.length();
    for (int b = 0; b < width - length; b++) {
      text = new StringBuffer(" ").append(text).toString();
    }
    return text;
  }

  /**
   * Each square and the root are rounded to float, so the length has only float precision even
   * though the input is double.
   */
  static float vectorLength(double[] v) {
    return (sqrt(square(v[0]) + square(v[1]) + square(v[2])));
  }

  /**
   * Wraps this panel as a one-page Book on the printer's default page. Printing starts only if the
   * user confirms the dialog, and any exception is written to standard output rather than thrown.
   */
  public void showPrintDialog() {
    PrinterJob job = PrinterJob.getPrinterJob();
    Book book = new Book();
    book.append(this, job.defaultPage(), 1);
    job.setPageable(book);
    //Start the print job
    if (job.printDialog()) {
      try {
        job.print();
      }
      catch (Exception ex) {
        System.out.println(ex);
      }
    }
  }

  /**
   * The centre and radius become the bounding box of the oval, and each value is truncated to int
   * separately; r = 2.6, for example, gives a 5-pixel box.
   */
  void drawCircle(Graphics g, float x, float y, float r) {
    g.drawOval((int) (x - r), (int) (y - r), (int) (2 * r),
               (int) (2 * r));
  }

  void fillCircle(Graphics g, float x, float y, float r) {
    g.fillOval((int) (x - r), (int) (y - r), (int) (2 * r),
               (int) (2 * r));
  }

  // sorts the rows between aa and bb by their first column, swapping all four columns
  static float[][] Qsort(float[][] x, int aa, int bb, int selector) {

    float comparator=0;
    int a = aa;
    int b = bb;
    // Rows are ordered by column 0 only, the x (depth toward the viewer) coordinate; selector is
    // never read. Columns 0..3 are swapped together, so every row must have at least four entries,
    // and column 3 travels with its row as an identity tag.
    // an empty range (no points: bb = -1) is already sorted
    if (bb < aa) return x;
    // The pivot is the middle row's depth. For depths 3, 1, 2 the pivot is 1: a stops at row 0 and
    // b at row 1, they swap to give 1, 3, 2, and the indices cross. Only the right range recurses,
    // with pivot 3, and one more swap gives 1, 2, 3.
    comparator = x[ (a + b) / 2][0];
    while (true) {
      // The pivot value is copied before the loop, so the inner scans stop at the pivot's value
      // even after swaps move it.
      while (x[a][0] < comparator) {
        a++;
      }
      while (comparator < x[b][0]) {
        b--;
      }
      if (a <= b) {
        float tmp = x[a][0];
        float tmp1 = x[a][1];
        float tmp2 = x[a][2];
        float tmp3 = x[a][3];
        x[a][0] = x[b][0];
        x[a][1] = x[b][1];
        x[a][2] = x[b][2];
        x[a][3] = x[b][3];
        x[b][0] = tmp;
        x[b][1] = tmp1;
        x[b][2] = tmp2;
        x[b][3] = tmp3;
        a++;
        b--;
      }
      if (a > b) {
        break;
      }
    }
    // Recursion happens on both partitions.
    if (aa < b) {
      x = Qsort(x, aa, b, selector);
    }
    if (a < bb) {
      x = Qsort(x, a, bb, selector);
    }
    return x;
  }


  /**
   * Axis 1 turns about x, which leaves column 0 unchanged, so only axes 2 and 3 need the depth
   * re-sort of points and corners. Any other axis number changes nothing but still repaints.
   */
  public void rotate(int axis, double value) {

    float degrees = (float) value;
    if (axis == 1) {
      points = rotatePoints(points, 1, degrees, 0);
    }
    else if (axis == 2) {
      points = rotatePoints(points, 2, degrees, 0);
      points = Qsort(points, 0, JVIEW.pointCount - 1, 1);
      vertices = Qsort(vertices, 0, 8 - 1, 1);
    }
    else if (axis == 3) {
      points = rotatePoints(points, 3, degrees, 0);
      points = Qsort(points, 0, JVIEW.pointCount - 1, 1);
      vertices = Qsort(vertices, 0, 8 - 1, 1);
    }
    repaint();
  }

  /**
   * Applies a 3x3 rotation in place to the first three columns of the passed array and of the
   * vertices field, then returns the same array. Only the first JVIEW.pointCount rows are turned.
   * For example, axis 3 with 90 degrees has cos 0 and sin 1 and takes (x, y, z) to (y, -x, z).
   */
  float[][] rotatePoints(float[][] points, int axis, float degrees,
                         int selector) {

    float theta = degrees * degToRad;
    float cosTheta = cosine(theta);
    float sinTheta = sine(theta);
    float[][] tmpM = new float[3][3];
    float[][] tmpMpts;
    int selectionCount = 0;
    int mutateCount = 0;
    int j = 0;
    tmpMpts = new float[2][3];

    if (axis == 1) {
      // rotation about the x axis
      tmpM[0][0] = 1;
      tmpM[1][0] = 0;
      tmpM[2][0] = 0;
      tmpM[0][1] = 0;
      tmpM[1][1] = cosTheta;
      tmpM[2][1] = sinTheta;
      tmpM[0][2] = 0;
      tmpM[1][2] = -sinTheta;
      tmpM[2][2] = cosTheta;
    }
    else if (axis == 2) {
      // rotation about the y axis
      tmpM[0][0] = cosTheta;
      tmpM[1][0] = 0;
      tmpM[2][0] = sinTheta;
      tmpM[0][1] = 0;
      tmpM[1][1] = 1;
      tmpM[2][1] = 0;
      tmpM[0][2] = -sinTheta;
      tmpM[1][2] = 0;
      tmpM[2][2] = cosTheta;
    }
    else if (axis == 3) {
      // rotation about the z axis
      tmpM[0][0] = cosTheta;
      tmpM[1][0] = -sinTheta;
      tmpM[2][0] = 0;
      tmpM[0][1] = sinTheta;
      tmpM[1][1] = cosTheta;
      tmpM[2][1] = 0;
      tmpM[0][2] = 0;
      tmpM[1][2] = 0;
      tmpM[2][2] = 1;
    }

    for (int i = 0; i < JVIEW.pointCount; i++) {
      float[] point = new float[3];
      for (int a = 0; a < 3; a++) {
        for (int t = 0; t < 3; t++) {
          point[a] = point[a] + tmpM[a][t] * points[i][t];
        }
      }
      for (int k = 0; k < 3; k++) {
        points[i][k] = point[k];
      }
      if (point[0] > maxX) {
        maxX = point[0];
      }
    }
    for (int i = 0; i < 8; i++) {
      float[] point = new float[3];
      for (int a = 0; a < 3; a++) {
        for (int t = 0; t < 3; t++) {
          point[a] = point[a] + tmpM[a][t] * vertices[i][t];
        }
      }
      for (int k = 0; k < 3; k++) {
        vertices[i][k] = point[k];
      }
      if (point[0] > maxX) {
        maxX = point[0];
      }
    }

    return points;
  }

  /**
   * Converts with Float.toString, cuts or zero-fills the digits after the point to decimalPlaces,
   * pads with leading spaces to columnWidth, and appends one space. For example, 3.14159f with
   * width 10 and 4 places becomes four spaces, then 3.1415, then a space; digits are cut, not
   * rounded. 2f gives 2.0000.
   */
  String formatNumber(float n, int columnWidth, int decimalPlaces) {
    String str;
    int a, b, i;

    // Values closer to zero than .001 print as 0.0000 instead of a tiny number that Float.toString
    // would give in exponent form.
    if (abs(n) < .001) {
      n = 0;
    }
    str = Float.toString(n);
    a = str.lastIndexOf(".") + 1;
    // b is how many digits after the point go beyond decimalPlaces. A positive b means cutting,
    // and a negative b means appending that many zeroes.
    b = str.length() - a - decimalPlaces;

    // truncate or add zeroes until the desired
    // number of decimal places is reached
    if (b > 0) {
      str = str.substring(0, a + decimalPlaces);
    }
    else if (b < 0) {
      for (int P = 0; P < Math.abs(b); P++) {
        str = new StringBuffer(str).append("0").toString();
      }
    }
    i = str.length();
    if (i < columnWidth) {
      for (int P = 0; P < columnWidth - i; P++) {
        str = new StringBuffer(" ").append(str).toString();
      }
    }
    str = new StringBuffer(str).append(" ").toString();
    return str;
  }

  /**
   * Called just before a point is plotted, with that point's depth x. For every corner at depth x
   * or less, each still-undrawn edge touching that corner is drawn now, so the point painted next
   * covers it. The edge's ends are located by corner number, because sorting moves corners around.
   * The edge is then marked drawn for the rest of the frame.
   */
  void drawFadingEdges(Graphics2D g, float x, int[][] vertices3D) {

    int x1 = 0;
    int x2 = 0;
    int Y = 0;
    float distance0 = 0;
    int R = 0;
    int G = 0;
    int B = 0;
    float fade = 0.76f;

    for (int V = 0; V < 8; V++) {
      if (vertices[V][0] <= x) {
        Y = (int) vertices[V][3];
        distance0 = abs(vertices[V][0] - maxX);
        for (int a = 0; a < 12; a++) {
          if ( (Y == edges[a][0] || Y == edges[a][1])) {
            if (edges[a][2] == 1) {
              for (int v = 0; v < 8; v++) {
                if (vertices[v][3] == edges[a][0]) {
                  x1 = v;
                }
                if (vertices[v][3] == edges[a][1]) {
                  x2 = v;
                }
              }

              // Each channel is scaled by 1 - 0.76 * distance0 / (2 * maxX), where distance0 is
              // the qualifying corner's distance from maxX. With maxX at 0.8, a corner at depth
              // 0.8 keeps the full 255, while one at -0.8 is scaled by 0.24 and drops to 61.
              R = cellColor.getRed();
              G = cellColor.getGreen();
              B = cellColor.getBlue();
              // 2*maxX is the distance between planes of vertices
              R = (int) Math.min(255,
                                 abs(  (R * (1 - fade * distance0 / (2 * maxX)))));
              G = (int) Math.min(255,
                                 abs(  (G * (1 - fade * distance0 / (2 * maxX)))));
              B = (int) Math.min(255,
                                 abs(  (B * (1 - fade * distance0 / (2 * maxX)))));
              bufferGraphics.setColor(new Color(R, G, B));

              g.drawLine(vertices3D[x1][0], vertices3D[x1][1],
                         vertices3D[x2][0], vertices3D[x2][1]);

              if (writingPostScript) {
                psOutput.drawLine(vertices3D[x1][0] - centerX,
                                  -(vertices3D[x1][1] - centerY),
                                  vertices3D[x2][0] - centerX,
                                  -(vertices3D[x2][1] - centerY),
                                  (float) .2, (float) 0);
              }
              edges[a][2] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Draws in full cellColor every edge that drawFadingEdges has not already drawn this frame,
   * finding its two ends by corner number the same way.
   */
  void drawEdges(Graphics2D g, int[][] vertices3D) {
    int x1 = 0;
    int x2 = 0;

    for (int a = 0; a < 12; a++) {
      if (edges[a][2] == 1) {
        for (int v = 0; v < 8; v++) {
          if (vertices[v][3] == edges[a][0]) {
            x1 = v;
          }
          if (vertices[v][3] == edges[a][1]) {
            x2 = v;
          }
        }
        g.setColor(cellColor);
        g.drawLine(vertices3D[x1][0], vertices3D[x1][1], vertices3D[x2][0],
                   vertices3D[x2][1]);
        if (writingPostScript) {
          psOutput.drawLine(vertices3D[x1][0] - centerX,
                            -(vertices3D[x1][1] - centerY),
                            vertices3D[x2][0] - centerX,
                            -(vertices3D[x2][1] - centerY), (float) .2,
                            (float) 0);
        }
      }
    }
  }

  /**
   * A zero-length vector returns all zeros instead of dividing by zero.
   */
  double[] normalize(float[] x) {
    float length;
    double[] norm = new double[3];

    length = sqrt(square(x[0]) + square(x[1]) + square(x[2]));
    if (length != 0) {
      norm[0] = x[0] / length;
      norm[1] = x[1] / length;
      norm[2] = x[2] / length;
    }
    return norm;

  }

  /**
   * Projects every point with the same mapping update uses. It returns the depth, horizontal and
   * vertical coordinates of the point nearest pixel (x, y), plus its row index as a float. Only a
   * strictly smaller distance replaces the current pick, so the first of equally near rows wins. A
   * point 1000 pixels or more away is never picked; if nothing is nearer, all four values stay 0.
   */
  float[] findNearestPoint(int x, int y) {
    int x1, y1, a, b;
    float nearest = 1000;
    int selection = 0;
    int selectionScan = 0;
    float distance = 0;
    float scale = (float) (scalePercent * .01);
    float[] result = new float[4];
    for (int P = 0; P < JVIEW.pointCount; P++) {
      distance = 0;
      x1 = centerX + (int) (points[P][1] * scale);
      y1 = centerY - (int) (points[P][2] * scale);
      a = (int) abs(x1 - x);
      b = (int) abs(y1 - y);
      distance = sqrt(a * a + b * b);
      if (distance < nearest) {
        nearest = distance;
        selection = P;
        result[3] = (float) selection;
        result[0] = points[P][0];
        result[1] = points[P][1];
        result[2] = points[P][2];
      }
    }
    return result;
  }

  /**
   * Each arrow press turns the view by 4 degrees. With Alt, Control or Shift held, left and down
   * turn one way about axis 1 and up and right turn the other way. Without modifiers, left and
   * right use axis 3 and up and down use axis 2. Other keys do nothing.
   */
  public void keyPressed(KeyEvent e) {
    float adjust = 4f;

    if (e.isAltDown() || e.isControlDown() || e.isShiftDown()) {
      if (e.getKeyCode() == KeyEvent.VK_LEFT
          || e.getKeyCode() == KeyEvent.VK_DOWN) {
        rotate(1, adjust);
      }
      else if (e.getKeyCode() == KeyEvent.VK_UP
               || e.getKeyCode() == KeyEvent.VK_RIGHT) {
        rotate(1, -adjust);
      }
    }
    else { // no modifiers
      if (e.getKeyCode() == KeyEvent.VK_LEFT) {
        rotate(3, adjust);
      }
      else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
        rotate(3, -adjust);
      }
      else if (e.getKeyCode() == KeyEvent.VK_UP) {
        rotate(2, adjust);
      }
      else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
        rotate(2, -adjust);
      }
    }
  }

  static float arcSin(double a) {
    return ( (float) Math.asin(a));
  }

  boolean isOdd(int a) {
    if (a % 2 == 0) {
      return (false);
    }
    else {
      return (true);
    }
  }

  public void focusGained(FocusEvent e) {
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * Reports one page. getPageFormat returns a new default PageFormat for any index, and
   * getPrintable returns this panel.
   */
  public int getNumberOfPages() {
    return 1;
  } //getNumberOfPages()

  /**
   * @see java.awt.print.Pageable#getPageFormat(int)
   */
  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
    PageFormat pf = new PageFormat();
    return pf;
  }

  /**
   * @see java.awt.print.Pageable#getPrintable(int)
   */
  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    return this;
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Dragging across the full panel width turns the view by 360 degrees. With a 400-pixel panel,
   * moving 10 pixels left gives deltaY = 10 * 360 / 400 = 9 degrees about axis 3. Vertical motion
   * is also divided by the width.
   */
  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();

    if (SwingUtilities.isLeftMouseButton(e)) {
      float deltaX = (-y + lastY) * 360.0F / getSize().width;
      float deltaY = (-x + lastX) * 360.0F / getSize().width;
      // Turns of 0.1 degree or less are skipped, but lastX and lastY still advance below, so such
      // small motion is dropped rather than accumulated.
      if (abs(deltaY) > .1) {
        points = rotatePoints(points, 3, deltaY, 0);
      }
      if (abs(deltaX) > .1) {
        points = rotatePoints(points, 2, deltaX, 0);
      }
      // Points are re-sorted only for turns above 0.25 degree, so a run of tiny drags can leave
      // the depth order slightly stale. The corners are turned here but not sorted.
      if (abs(deltaX) > .25 || abs(deltaY) > .25) {
        points = Qsort(points, 0, JVIEW.pointCount - 1, 1);
      }
      lastX = x;
      lastY = y;
    }
    else if (SwingUtilities.isRightMouseButton(e)) {
      // The right button turns about axis 1 by the sum of horizontal and vertical motion, so a
      // diagonal drag counts double and opposite motions cancel. Axis 1 leaves depth unchanged, so
      // no sort follows.
      float deltaX = (y - lastY) * 360.0F / getSize().width
          + (x - lastX) * 360.0F / getSize().width;
      if (abs(deltaX) > .1) {
        points = rotatePoints(points, 1, deltaX, 0); // diagonal-mouse controlled
      }
      lastX = x;
      lastY = y;
    }
    repaint();
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }

  /**
   * Requesting focus lets the arrow keys reach keyPressed. The press position seeds lastX and
   * lastY, so the first drag step is measured from here.
   */
  public void mousePressed(MouseEvent e) {
    requestFocus();
    int x = e.getX();
    int y = e.getY();
    lastX = x;
    lastY = y;
    pressX = x;
    pressY = y;
    if (SwingUtilities.isLeftMouseButton(e)) {}
  }

  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Until JVIEW.dataLoaded is true, the panel is only filled with the canvas colour.
   */
  public void paint(Graphics g) {
    centerX = getSize().width / 2;
    centerY = getSize().height / 2;
    if (JVIEW.dataLoaded) {
      update(g);
    }
    else {
      g.setColor(JVIEW.canvasColor);
      g.fillRect(0, 0, getSize().width, getSize().height);
    }
  }

  //----------------------- printing functions ------------------------
  public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
    // Only page index 0 exists. The panel is scaled by the smaller of the two fit ratios, so it
    // keeps its aspect ratio inside the imageable area. For example, a 600 by 400 panel on a 468
    // by 648 area gives ratios 0.78 and 1.62, so it is drawn at 0.78.
    Graphics2D g2;
    int width;
    int height;
    if (pageIndex >= 1) { // number of pages
      return (NO_SUCH_PAGE);
    }
    width = getSize().width;
    height = getSize().height;
    double sizeX = pf.getImageableWidth() / width;
    double sizeY = pf.getImageableHeight() / height;
    g2 = (Graphics2D) g;
    g.translate( (int) pf.getImageableX(), (int) pf.getImageableY());
    g2.scale(Math.min(sizeX, sizeY), Math.min(sizeX, sizeY));
    // The printing flag makes update use a white background and black status text. update already
    // draws the image onto g2, and it is drawn once more below.
    printing = true;
    update(g2);
    printing = false;
    if (bufferImage != null) {
      g.drawImage(bufferImage, 0, 0, this);
    }
    g2.dispose();
    return (PAGE_EXISTS);
  }

  /**
   * Rebuilds the whole frame off screen in a fixed order: background, corner labels, then each
   * qualifying point in sorted depth order with the cube edges behind it drawn first, then the
   * remaining edges and the status text. Finally it copies the image to g.
   */
  public void update(Graphics g) {

    float distance = 0f;
    float dotScaleRender = 0;
    float dotWidth = 20;
    float dotX, dotY;
    int show = 1;
    int toggle = 1;
    int draw = 0;
    int drawCount = 0;
    scale = (float) (scalePercent * .01);
    dotScaleRender = dotScale * scale;

    float[] vertex = new float[2];
    int[][] vertices3D = new int[8][2];
    bufferImage = (BufferedImage) createImage(getSize().width,
                                              getSize().height);
    bufferGraphics = (Graphics2D) bufferImage.getGraphics();
    bufferGraphics.setFont(smallFont);
    if (printing) {
      bufferGraphics.setColor(Color.white);
    }
    else {
      bufferGraphics.setColor(JVIEW.canvasColor);
    }
    bufferGraphics.fillRect(0, 0, getSize().width, getSize().height);

    // Resetting the drawn flags first lets drawFadingEdges and drawEdges split the twelve edges
    // between them within this frame.
    for (int e = 0; e < 12; e++) {
      edges[e][2] = 1;
    }
    // Corners use the same projection as points: column 1 runs right of centre, column 2 runs
    // upward, and depth is ignored.
    for (int v = 0; v < 8; v++) {
      vertices3D[v][0] = (int) (centerX + vertices[v][1] * scale);
      vertices3D[v][1] = (int) (centerY - vertices[v][2] * scale);
    }
    bufferGraphics.setColor(Color.white);
    // The labels mark corner 0 and its three neighbours 1, 3 and 4, matched by corner number
    // rather than by array position.
    for (int v = 0; v < 8; v++) {
      if (vertices[v][3] == 0) {
        bufferGraphics.drawString(".", vertices3D[v][0], vertices3D[v][1]);
      }
      if (vertices[v][3]==1) {
        bufferGraphics.drawString("a", vertices3D[v][0] - 10,
                                  vertices3D[v][1] - 5);
      }
      if (vertices[v][3] == 3) {
        bufferGraphics.drawString("b", vertices3D[v][0] - 10,
                                  vertices3D[v][1] - 5);
      }
      if (vertices[v][3] == 4) {
        bufferGraphics.drawString("c", vertices3D[v][0] - 10,
                                  vertices3D[v][1] - 5);
      }
      if (writingPostScript) {
        if (vertices[v][3] == 1) {
          psOutput.drawText(vertices3D[v][0] - 10 - centerX,
                            -(vertices3D[v][1] - 5 - centerY), (float) 0, "a");
        }
        if (vertices[v][3] == 3) {
          psOutput.drawText(vertices3D[v][0] - 10 - centerX,
                            -(vertices3D[v][1] - 5 - centerY), (float) 0, "b");
        }
        if (vertices[v][3] == 4) {
          psOutput.drawText(vertices3D[v][0] - 10 - centerX,
                            -(vertices3D[v][1] - 5 - centerY), (float) 0, "c");
        }
      }
    }
    for (int a = 0; a < JVIEW.pointCount; a++) {
      // Points are drawn only when their absolute value in column 3 exceeds the minimum fraction
      // of maxValue; zero values are always skipped.
      if (abs(points[a][3]) / JVIEW.maxValue > JVIEW.thresholdLevel &&
          abs(points[a][3]) > 0) {
        draw = 1;
        distance = 1f;
        // For plotStyle 2, the square's half-width grows with the value. With dotScale 5 at 100
        // percent, a point at maxValue gets 5 * 1 * .5 = 2.5 and is drawn as a 5-pixel square.
        if (JVIEW.plotStyle == 2) {
          dotWidth = (float) (dotScaleRender * points[a][3] / JVIEW.maxValue *
                              .5);
        }
        dotX = centerX + points[a][1] * scale;
        dotY = centerY - points[a][2] * scale;
        // Points that project outside the panel are not drawn, not counted, and do not trigger
        // edge drawing.
        if (dotX < 0 || dotY < 0 || dotX > getSize().width || dotY > getSize().height) {
          draw = 0;
        }
        if (draw != 0) {
          if (JVIEW.cellBoxVisible) {
            drawFadingEdges(bufferGraphics, points[a][0], vertices3D);
          }
          if (points[a][3] >= 0) {
            // Hue runs from 0.66 (blue) at zero depth to 0 (red) at maxValue; for example half of
            // maxValue gives hue 0.33, green.
            float hue = (float) (.66 - .66 * points[a][3] / JVIEW.maxValue);
            bufferGraphics.setColor(new Color(Color.HSBtoRGB(hue, 1, 1)));
          }
          else {
            // Negative values can pass the threshold test through abs, but they are drawn white.
            bufferGraphics.setColor(Color.white);
          }

          if (JVIEW.plotStyle == 2) {
            bufferGraphics.fillRect((int) (dotX - dotWidth),
                                    (int) (dotY - dotWidth),
                                    2 * (int) dotWidth + 1,
                                    2 * (int) dotWidth + 1);
          }
          // plotStyle 1 draws a single pixel. Any other style draws nothing, yet the point is
          // still counted.
          if (JVIEW.plotStyle == 1) {
            bufferGraphics.drawLine( (int) dotX, (int) dotY, (int) dotX,
                                    (int) dotY);
          }

          drawCount++;
          if (writingPostScript) {
            // The last argument passed to drawDot is 1 - value / maxValue.
            psOutput.drawDot(dotX - centerX, -(dotY - centerY), (float) .5,
                             1 - points[a][3] / JVIEW.maxValue);
          }
          distance = 0;
        }
      }
    }

    // Edges not already drawn behind some point are drawn last, on top of all the points.
    if (JVIEW.cellBoxVisible) {
      drawEdges(bufferGraphics, vertices3D);
    }

    bufferGraphics.setFont(largeFont);
    if (printing == false) {
      bufferGraphics.setColor(Color.gray);
    }
    else {
      bufferGraphics.setColor(Color.black);
    }
    // The bottom line shows the number of points drawn over JVIEW.pointCount, followed by
    // JVIEW.TEXT. The two top lines show maxValue and the cut-off thresholdLevel * maxValue, each
    // with 4 decimals in a width of 10.
    bufferGraphics.drawString(new StringBuffer("[").append(Integer.
        toString(drawCount)).
                              append("/").append(Integer.
        toString(JVIEW.pointCount)).append(" pix] ").append(JVIEW.TEXT).toString(),
                              10, getSize().height - 10);
    bufferGraphics.drawString(new StringBuffer("Dmax=").append(formatNumber(JVIEW.
        maxValue, 10, 4)).
                              toString(), 10, 15);
    bufferGraphics.drawString(new StringBuffer("Dmin=").append(formatNumber(JVIEW.
        thresholdLevel * JVIEW.maxValue, 10, 4)).toString(), 10, 25);
    g.drawImage(bufferImage, 0, 0, this);
    bufferImage.flush();

    if (writingPostScript) {
      psOutput.finish();
      writingPostScript = false;
    }
  }
}
