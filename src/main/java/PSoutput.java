/*
 * Each public method prints one or a few PostScript lines to one PrintWriter, so the file only
 * comes out well formed if the calls come in order: writeHeader, begin, beginPage, initProlog, the
 * style, font and colour setters, endSetup, then any drawing calls, and finish last. The prolog
 * defines the procedure C, which fillCircle and the sphere methods use for circle paths, so
 * drawing before initProlog writes an undefined name. Numbers pass through n and labels through
 * text before they are written.
 */
import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

//===============================================================================

/**
 * PSoutput writes one PostScript page to a file. The panels hand their drawing calls over in
 * coordinates relative to the panel centre with y up; grey values run from 0 black to 1 white.
 * finish() closes the page and the file.
 */
public class PSoutput {

  /**
   * Every method writes here, and it stays open until finish closes it.
   */
  PrintWriter out;

  public PSoutput(String fileName) {
    try {
      out = new PrintWriter(new FileWriter(fileName));
    } catch (IOException e) {
      System.out.println("cannot write " + fileName);
      // If the file cannot be opened, output goes to an in-memory writer, so later calls still run
      // but nothing reaches disk.
      out = new PrintWriter(new java.io.StringWriter());
    }
  }

  static String n(float value) {
    // Rounds to two decimals: 3.14159 times 100 is 314.159, rounded to 314, divided back to 3.14.
    return Float.toString(Math.round(value * 100f) / 100f);
  }

  static String text(String label) {
    // Backslashes are escaped first, so the backslashes added before parentheses are not doubled
    // again: a(b) becomes (a\(b\)).
    return "(" + label.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
  }

  static String rgb(Color c) {
    // Channels 0 to 255 are scaled to PostScript's 0 to 1 range, so red 255 gives 1.0.
    return n(c.getRed() / 255f) + " " + n(c.getGreen() / 255f) + " " + n(c.getBlue() / 255f) + " setrgbcolor";
  }

  static String path(float[] p) {
    // p must hold x, y pairs: the first pair starts the path and each later pair adds a side.
    StringBuffer s = new StringBuffer("newpath " + n(p[0]) + " " + n(p[1]) + " moveto");
    for (int i = 2; i < p.length; i += 2) s.append(" " + n(p[i]) + " " + n(p[i + 1]) + " lineto");
    return s.append(" closepath").toString();
  }

  //=============================================================================== setup

  public void writeHeader(String creator, String title) {
    out.println("%!PS-Adobe-3.0");
    out.println("%%Creator: " + creator);
    out.println("%%Title: " + title);
  }

  public void begin() {
    out.println("%%Pages: 1");
    out.println("%%EndComments");
  }

  public void beginPage() {
    out.println("%%Page: 1 1");
  }

  public void initProlog() {
    // x y r C : a closed circle path
    out.println("/C { newpath 0 360 arc closepath } def");
  }

  public void initStyle() {
    // Round caps and joins with a half-point default width.
    out.println("1 setlinecap 1 setlinejoin 0.5 setlinewidth");
  }

  public void initFont() {
    setFont("Times-Roman", 10f);
  }

  public void initColors() {
    out.println("0 setgray");
  }

  public void endSetup() {
    out.println("%%EndSetup");
  }

  public void setFont(String name, float size) {
    out.println("/" + name + " findfont " + n(size) + " scalefont setfont");
  }

  public void translateTo(float x, float y) {
    out.println(n(x) + " " + n(y) + " translate");
  }

  public void scaleTo(float sx, float sy) {
    out.println(n(sx) + " " + n(sy) + " scale");
  }

  public void pushState() {
    out.println("gsave");
  }

  public void popState() {
    out.println("grestore");
  }

  //=============================================================================== text

  public void showText(float x, float y, float angle, String label) {
    // The gsave and grestore keep the move and rotation from carrying into later drawing.
    out.println("gsave " + n(x) + " " + n(y) + " moveto " + n(angle) + " rotate " + text(label) + " show grestore");
  }

  public void drawText(float x, float y, float angle, String label) {
    showText(x, y, angle, label);
  }

  public void drawColoredText(float x, float y, Color c, String label) {
    out.println("gsave " + rgb(c));
    showText(x, y, 0f, label);
    out.println("grestore");
  }

  /** label centred between x1 and x2 on the line y. */
  public void drawLabel(float x1, float x2, float y, float angle, String label) {
    // The start x is worked out by the printer: the label width is halved and taken from the
    // midpoint, so x1 0, x2 600 and a width of 100 start the label at 250; the rotation comes
    // after moveto, so it turns about the label's left end.
    out.println("gsave " + text(label) + " dup stringwidth pop 2 div " + n((x1 + x2) / 2f) + " exch sub " + n(y)
                + " moveto " + n(angle) + " rotate show grestore");
  }

  //=============================================================================== lines

  public void drawLine(float x1, float y1, float x2, float y2, float width, float grey) {
    // Width and grey are set without gsave, so both stay in effect for later calls that do not set
    // their own.
    out.println(n(width) + " setlinewidth " + n(grey) + " setgray newpath " + n(x1) + " " + n(y1) + " moveto "
                + n(x2) + " " + n(y2) + " lineto stroke");
  }

  public void drawColoredLine(float x1, float y1, float x2, float y2, float width, Color c) {
    // The colour lasts only until the grestore that ends the next line.
    out.println("gsave " + rgb(c));
    out.println(n(width) + " setlinewidth newpath " + n(x1) + " " + n(y1) + " moveto " + n(x2) + " " + n(y2)
                + " lineto stroke grestore");
  }

  /** A thick line, a darker rim under a lighter core. */
  public void drawShadedCylinder(float x1, float y1, float x2, float y2, float width, float shade) {
    // The rim uses 0.6 of shade and the core, half as wide, is drawn on top; shade 1 gives a 0.6
    // grey rim and a white core.
    drawLine(x1, y1, x2, y2, width, shade * 0.6f);
    drawLine(x1, y1, x2, y2, width * 0.5f, shade);
  }

  public void drawColoredCylinder(float x1, float y1, float x2, float y2, float width, Color c) {
    drawColoredLine(x1, y1, x2, y2, width, c.darker());
    drawColoredLine(x1, y1, x2, y2, width * 0.5f, c);
  }

  //=============================================================================== areas

  public void drawDot(float x, float y, float r, float grey) {
    fillCircle(x, y, r, grey);
  }

  public void fillCircle(float x, float y, float r, float grey) {
    // Relies on C from initProlog; the grey stays set afterwards.
    out.println(n(grey) + " setgray " + n(x) + " " + n(y) + " " + n(r) + " C fill");
  }

  /** A triangle filled with one grey. */
  public void fillQuadShaded(float x1, float y1, float x2, float y2, float x3, float y3, float grey) {
    // Only three corners, so this fills a triangle.
    out.println(n(grey) + " setgray " + path(new float[] {x1, y1, x2, y2, x3, y3}) + " fill");
  }

  public void fillTriangleColored(float x1, float y1, float x2, float y2, float x3, float y3, Color c) {
    out.println("gsave " + rgb(c) + " " + path(new float[] {x1, y1, x2, y2, x3, y3}) + " fill grestore");
  }

  public void fillQuadLit(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                          float shade) {
    out.println(n(shade) + " setgray " + path(new float[] {x1, y1, x2, y2, x3, y3, x4, y4}) + " fill");
  }

  public void fillQuadColored(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                              Color c) {
    out.println("gsave " + rgb(c) + " " + path(new float[] {x1, y1, x2, y2, x3, y3, x4, y4}) + " fill grestore");
  }

  /** A white quadrangle with a black outline, hiding what lies behind it. */
  public void fillQuadOutline(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    String p = path(new float[] {x1, y1, x2, y2, x3, y3, x4, y4});
    // The same path is filled white, then stroked with a thin black line, so the outline sits on
    // top of the fill.
    out.println("1 setgray " + p + " fill 0 setgray 0.2 setlinewidth " + p + " stroke");
  }

  //=============================================================================== spheres

  public void drawShadedSphere(float x, float y, float r, float grey) {
    fillCircle(x, y, r, grey);
    // The outline is stroked after the fill so the fill does not cover it.
    out.println("0 setgray 0.2 setlinewidth " + n(x) + " " + n(y) + " " + n(r) + " C stroke");
  }

  public void drawSphere(float x, float y, float r, Color c) {
    out.println("gsave " + rgb(c) + " " + n(x) + " " + n(y) + " " + n(r) + " C fill grestore");
    out.println("0 setgray 0.2 setlinewidth " + n(x) + " " + n(y) + " " + n(r) + " C stroke");
  }

  /** A white disc with an outline in the given grey. */
  public void drawFlatSphere(float x, float y, float r, float grey) {
    // Grey 1 is white.
    fillCircle(x, y, r, 1f);
    out.println(n(grey) + " setgray 0.2 setlinewidth " + n(x) + " " + n(y) + " " + n(r) + " C stroke");
  }

  /**
   * size discs shrinking towards the highlight at (x + dx r, y + dy r), their grey rising from grey
   * to white.
   */
  public void drawGlossySphere(float x, float y, float r, float grey, float size, float dx, float dy) {
    for (int i = 0; i < (int) size; i++) {
      // With size 4 and grey 0.2, t runs 0, 0.25, 0.5, 0.75, giving radii r, 0.75r, 0.5r, 0.25r
      // and greys 0.2, 0.4, 0.6, 0.8; each disc lies over the larger one before it, and the last
      // centre stops three quarters of the way to the highlight.
      float t = i / size;
      fillCircle(x + dx * r * t, y + dy * r * t, r * (1f - t), grey + (1f - grey) * t);
    }
  }

  public void drawColoredGlossySphere(float x, float y, float r, float size, float dx, float dy, Color c) {
    for (int i = 0; i < (int) size; i++) {
      float t = i / size;
      // Each channel moves from its own value towards 255 by the fraction t.
      Color shade = new Color((int) (c.getRed() + (255 - c.getRed()) * t), (int) (c.getGreen() + (255 - c.getGreen()) * t),
                              (int) (c.getBlue() + (255 - c.getBlue()) * t));
      out.println(rgb(shade) + " " + n(x + dx * r * t) + " " + n(y + dy * r * t) + " " + n(r * (1f - t)) + " C fill");
    }
    // The colours above are set without gsave, so black is restored here for later drawing.
    out.println("0 setgray");
  }

  //===============================================================================

  /** Closes the page and the file. */
  public void finish() {
    // showpage prints the page; the trailer and end marker follow before the file is closed.
    out.println("showpage");
    out.println("%%Trailer");
    out.println("%%EOF");
    out.close();
  }

}
