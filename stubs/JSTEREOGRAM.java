/*
 * Stand-in for JSTEREOGRAM, the stereogram program whose colour picker JSCOLORPICK is (the
 * program itself is not in the project). It keeps the six colours JSCOLORPICK writes and a screen
 * that paints a plain stereogram with them: background, primitive circle, a few net lines, a
 * text, filled upper and open lower poles. main shows the screen and opens JSCOLORPICK.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class JSTEREOGRAM {

  static Color backgroundColor = Color.white;
  static Color foregroundColor = Color.black;
  static Color wulffNetColor = Color.lightGray;
  static Color circleColor = Color.blue;
  static Color upperPolesColor = Color.red;
  static Color lowerPolesColor = new Color(0,128,0);

  static JComponent screen = new JComponent() {
    public void paintComponent(Graphics g) {
      int w = getWidth(), h = getHeight(), cx = w/2, cy = h/2, r = Math.min(w,h)/2 - 30;
      g.setColor(backgroundColor);
      g.fillRect(0,0,w,h);
      g.setColor(wulffNetColor);
      for(int a=0;a<180;a+=30) {
        double t = Math.toRadians(a);
        int dx = (int) (r*Math.cos(t)), dy = (int) (r*Math.sin(t));
        g.drawLine(cx-dx,cy-dy,cx+dx,cy+dy);
      }
      g.setColor(circleColor);
      g.drawOval(cx-r,cy-r,2*r,2*r);
      g.setColor(foregroundColor);
      g.drawString("stereogram [001]",10,20);
      int[][] poles = {{0,0},{r/2,-r/3},{-r/3,r/2},{-r/2,-r/2},{r/3,r/2}};
      for(int i=0;i<poles.length;i++) {
        g.setColor(i%2 == 0 ? upperPolesColor : lowerPolesColor);
        if(i%2 == 0) g.fillOval(cx+poles[i][0]-6,cy+poles[i][1]-6,12,12);
        else g.drawOval(cx+poles[i][0]-6,cy+poles[i][1]-6,12,12);
      }
    }
  };

  public static void main(String[] args) {
    JFrame f = new JFrame("JSTEREOGRAM (stand-in)");
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    screen.setPreferredSize(new Dimension(400,400));
    f.getContentPane().add(screen);
    f.pack();
    f.setLocation(200,0);
    f.setVisible(true);
    new JSCOLORPICK("JSTEREOGRAM colours",backgroundColor);
  }
}
