/*
 * An AWT text field that hands its current text to the viewer's gotoUrl method whenever the user
 * presses Enter in it.
 */
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class GotoWRLTextField extends TextField implements ActionListener { 
  Vrml97Viewer viewer;    

  public GotoWRLTextField(Vrml97Viewer viewer, String url, int cols) {
   super(url, cols); 
   this.viewer = viewer;     
   addActionListener(this);
  } 

  public void actionPerformed(ActionEvent event) { 
    viewer.gotoUrl(getText());
  }
}
