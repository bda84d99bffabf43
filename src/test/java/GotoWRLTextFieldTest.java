/*
 * Checks that pressing Enter in the Vrml97Viewer's URL field passes its text to the viewer, which
 * reports the request in its world label.
 */
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

public class GotoWRLTextFieldTest {

  Vrml97Viewer viewer;

  @After
  public void tearDown() {
    viewer.universe.cleanup();
    viewer.frame.dispose();
  }

  @Test
  public void enterHandsTheTextToTheViewer() throws Exception {
    viewer = new Vrml97Viewer();
    final GotoWRLTextField field = viewer.urlField;
    field.setText("quartz.wrl");
    // the event the text field's peer posts when Enter is pressed in it
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        field.dispatchEvent(new ActionEvent(field,ActionEvent.ACTION_PERFORMED,field.getText()));
      }
    });
    assertEquals("world asked for: quartz.wrl",viewer.world.getText());
  }
}
