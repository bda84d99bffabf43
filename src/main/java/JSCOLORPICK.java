/*
 * A small HSB colour picker that writes the chosen colour straight into one of JSTEREOGRAM's
 * static colour fields and repaints JSTEREOGRAM.screen. The constructor builds its own frame with
 * the picker panel in the centre and a target chooser below it, then shows it. The top 30 pixels
 * of the panel are a hue strip, and the 100 by 100 area below shows saturation and brightness for
 * the current hue. A press in the strip changes the hue and redraws the panel. A press below the
 * strip computes the colour and assigns it to the chosen target. The hsb array is the state shared
 * between mousePressed and update.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class JSCOLORPICK extends JPanel implements MouseListener, WindowListener{

  Color selectedColor;
  Color initialColor;
  /**
   * Each picker has its own chooser, so a press reads the target chosen below that picker.
   */
  JComboBox targetChooser; 

  JFrame frame;

  Graphics panelGraphics;
  Graphics bufferGraphics;

  Image buffer;

  float hsb[] = new float[3];
  int mouseX, mouseY;

  public JSCOLORPICK(String title,Color initial) {


    initialColor = initial;
    targetChooser = new JComboBox();
    targetChooser.addItem("backround");
    targetChooser.addItem("foreground");
    targetChooser.addItem("Wullf net");  
    targetChooser.addItem("circle ");  
    targetChooser.addItem("upper poles");  
    targetChooser.addItem("lower poles");  
    targetChooser.setSelectedIndex(0);     

    panelGraphics = getGraphics();

    addMouseListener(this);
    setPreferredSize(new Dimension(100,130));

    selectedColor = initialColor;

    // Seeds the hue from the initial colour, so the square first drawn matches it.
    Color.RGBtoHSB(initial.getRed(),initial.getGreen(),initial.getBlue(),hsb);

    frame = new JFrame();
    frame.getContentPane().add("South",targetChooser);
    frame.getContentPane().add("Center",this);
    frame.setResizable(false);
    frame.addWindowListener(this);

    frame.setTitle(title);
    frame.pack();
    frame.setVisible(true);

  }

  public Color invertColor(Color current) {

    // Each channel is mirrored: for example, (200,10,0) becomes (55,245,255).
    return new Color(255-current.getRed(),255-current.getGreen(),255-current.getBlue());
  }


  public void mouseClicked(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void mousePressed(MouseEvent e) {

    mouseX = e.getX();
    mouseY = e.getY();

    // top 30 pixels pick the hue, the area below picks saturation and brightness
    if(mouseY < 30) {

      // The x position maps to hue, so x=50 gives 0.5.
      hsb[0] = (float) (mouseX/100.);

      repaint();

    } else {


      // Saturation falls left to right and brightness falls downward; x=25, y=80 gives s=0.75,
      // b=0.5.
      hsb[1] = 1 - (float) (mouseX/100.);

      hsb[2] = 1 - (float) ((mouseY-30)/100.);

      selectedColor = new Color(Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]));

      // The combo index picks the field: 0 background, 1 foreground, 2 net, 3 circle, 4 upper
      // poles, 5 lower poles.
      if(targetChooser.getSelectedIndex() == 0) {
        JSTEREOGRAM.backgroundColor = selectedColor;
      }

      if(targetChooser.getSelectedIndex() == 1) {
        JSTEREOGRAM.foregroundColor = selectedColor; 
      }

      if(targetChooser.getSelectedIndex() == 2) {
        JSTEREOGRAM.wulffNetColor = selectedColor; 
      }

      if(targetChooser.getSelectedIndex() == 3) {
        JSTEREOGRAM.circleColor = selectedColor; 
      }

      if(targetChooser.getSelectedIndex() == 4) {
        JSTEREOGRAM.upperPolesColor = selectedColor; 
      }

      if(targetChooser.getSelectedIndex() == 5) {
        JSTEREOGRAM.lowerPolesColor = selectedColor; 
      }


      JSTEREOGRAM.screen.repaint();

    }
  }

  public void mouseReleased(MouseEvent e) {}

  public void paint(Graphics g) {

    // Delegating to update means every repaint redraws the whole offscreen buffer.
    update(g);

  }

  public void update(Graphics g) {

    int i,j,w;
    float hue;

    w = (int) (0.5 * getSize().width);

    // The panel is drawn into a fresh offscreen image and copied in a single drawImage call.
    buffer = createImage(getSize().width,getSize().height);

    bufferGraphics = buffer.getGraphics();

    for(i=0;i<100;i++) {

      bufferGraphics.setColor(new Color(Color.HSBtoRGB((float) (i/100.),1,1)));
      bufferGraphics.drawLine(i,0,i,30);

    }

    // Cells are 2 by 2 and use the same formulas as mousePressed, so a clicked colour matches the
    // drawn cell.
    for(i=0;i<100;i=i+2) {

      for(j=0;j<100;j=j+2) {

        hue = hsb[0];

        bufferGraphics.setColor(new Color(Color.HSBtoRGB(hue,1-(float)(i/100.),1-(float)(j/100.))));

        bufferGraphics.fillRect(i,j+30,2,2);

      }
    }

    g.drawImage(buffer,0,0,this);

  }

  public void windowActivated(WindowEvent e) {}

  public void windowClosed(WindowEvent e) {}

  public void windowClosing(WindowEvent e) {

    // The colour choices were already applied on each press, so closing only disposes the frame.
    frame.dispose();

  }

  public void windowDeactivated(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}

  public void windowOpened(WindowEvent e) {}

}
