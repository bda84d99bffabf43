/*
 * Shows a small color picker in its own frame and writes the chosen color into one of the static
 * color fields of JSV. The panel is a 100-pixel-wide hue strip, 30 pixels tall, above a 100 by 100
 * square of saturation and brightness for the current hue. The shared hsb array links the two
 * paths: mousePressed writes it, and update reads it to redraw the square. A press on the strip
 * only changes the hue, while a press on the square builds the color and stores it in the field
 * chosen by the combo box.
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

public class JSVCOLORPICK extends JPanel implements
     MouseListener, WindowListener {
	 
    /**
     * col holds the last color picked; old is the color passed in, used only to seed col and hsb.
     */
    Color    col,old;
    /**
     * Each picker reads its own combo box in mousePressed.
     */
    JComboBox  ch;
    JFrame   jf;
    Graphics g, grafBuff;
    Image    imgBuff;
	/**
	 * Current hue, saturation and brightness, each in 0 to 1, as read by update and written by
	 * mousePressed.
	 */
	float    hsb[] = new float[3];
	int      X,Y;
	private int mode;

    public JSVCOLORPICK(String title, Color oldColor,int mode ) {
    
		old=oldColor;
		this.mode=mode;
		ch = new JComboBox();
		ch.addItem("bonds");
        ch.addItem("polygons");
		ch.addItem("canvas");
		ch.addItem("cellbox");
        ch.addItem("labels");
        ch.addItem("grad.col A");
        ch.addItem("grad.col B");
		// The mode argument picks the combo entry shown first, so it must be 0 to 6 for the seven
		// items.
		ch.setSelectedIndex(mode);
		
		g = getGraphics();
        addMouseListener(this);
		setPreferredSize(new Dimension(100,130));
		col=old;
		// Seeds hsb from the old color, so the first painted square already uses its hue.
		Color.RGBtoHSB(old.getRed(),old.getGreen(),old.getBlue(),hsb);
		jf=new JFrame();
		jf.getContentPane().add("South",ch);
		jf.getContentPane().add("Center",this);
		jf.setResizable(false);
		jf.addWindowListener(this);
		jf.setTitle(title);
		jf.pack();
		jf.setVisible(true);
    }
    
    /**
     * Returns the RGB complement, e.g. (10,200,255) becomes (245,55,0).
     */
    public Color INV(Color color)
	{
		return new Color(255-color.getRed(),255-color.getGreen(),255-color.getBlue()); 
	}
 
    public void mouseClicked(MouseEvent event) {
    }   
    
    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event)
    {
		X=event.getX();Y=event.getY();
		// top strip selects the hue, the square below selects saturation and brightness
		if (Y<(30)) {
			// Maps x to hue over the 100-pixel strip, e.g. X=50 gives 0.5; saturation and
			// brightness stay as they were.
			hsb[0]=(float)(X/100.0);
			repaint();
		}
		else {
			// Saturation falls from left to right and brightness from top to bottom, e.g. X=25,
			// Y=80 gives saturation 0.75 and brightness 0.5.
			hsb[1]=1f-(float)(X/100.0);
			hsb[2]=1f-(float)((Y-30)/100.0);
			col=new Color(Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]));
 		    if (ch.getSelectedIndex()==0)  JSV.bondColor=col;
		    if (ch.getSelectedIndex()==1)  JSV.polyColor=col;
			if (ch.getSelectedIndex()==2)  JSV.canvasColor=col;
		    if (ch.getSelectedIndex()==3)  JSV.cellColor=col;
		    if (ch.getSelectedIndex()==4)  JSV.labelColor=col;
			if (ch.getSelectedIndex()==5)  JSV.gradientColor1=col;
			if (ch.getSelectedIndex()==6)  JSV.gradientColor2=col;
		    // Redraws the main view so the new color shows at once.
		    JSV.screen.repaint();
        }
    }
    
    public void mouseReleased(MouseEvent event) {
	    
    }

    public void paint(Graphics graphics) {
        update(graphics);
    }

   public void update(Graphics graphics) {
	    int xh=(int)(getSize().width*0.5);
	    // A new off-screen image is made on each paint, so the panel is drawn in one step.
	    imgBuff   = createImage(getSize().width, getSize().height);
	    grafBuff = imgBuff.getGraphics();

   		for (int i=0;i<100;i++) {
			grafBuff.setColor(new Color(Color.HSBtoRGB((float)(i/100.0), 1f, 1f)));
			grafBuff.drawLine(i,0,i,30);
		}
		    // Draws 2 by 2 cells using the same mapping as mousePressed, so the spot clicked gives
		    // the color drawn there.
		    for (int i=0;i<100;i=i+2) 
			   for (int j=0;j<100;j=j+2) 
				 {grafBuff.setColor(new Color(Color.HSBtoRGB(hsb[0],1f-(float)(i/100.0), 1f-(float)(j/100.0))));
			      grafBuff.fillRect(i,j+30,2,2);    
				 }		
      	graphics.drawImage(imgBuff,0,0,this);
    }
    
    public void windowActivated(WindowEvent event) {
    }    
    public void windowClosed(WindowEvent event) {
    }
    public void windowClosing(WindowEvent event) {
		// Closing the window disposes the frame.
		jf.dispose();
    }    
    public void windowDeactivated(WindowEvent event) {
    }    
    public void windowDeiconified(WindowEvent event) {
    }    
    public void windowIconified(WindowEvent event) {
    }    
    public void windowOpened(WindowEvent event) {
    } 

}
