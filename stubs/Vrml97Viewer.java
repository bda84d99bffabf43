/*
 * Stand-in for Vrml97Viewer, the VRML97 world viewer on Java 3D that TimingCanvas3D and
 * GotoWRLTextField belong to (no registry serves it). A frame with a GotoWRLTextField and a
 * TimingCanvas3D in a SimpleUniverse showing a spinning cube; gotoUrl only shows which world was
 * asked for, postRender shows the frame number and last frame time from the canvas.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.j3d.Alpha;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.TransformGroup;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.universe.SimpleUniverse;

public class Vrml97Viewer {

  Frame frame = new Frame("Vrml97Viewer (stand-in)");
  Label world = new Label("no world asked for");
  Label timing = new Label("frame 0");
  TimingCanvas3D canvas;
  GotoWRLTextField urlField;
  SimpleUniverse universe;

  public Vrml97Viewer() {
    canvas = new TimingCanvas3D(SimpleUniverse.getPreferredConfiguration(),this);
    universe = new SimpleUniverse(canvas);
    universe.getViewingPlatform().setNominalViewingTransform();
    universe.getViewer().getView().setMinimumFrameCycleTime(20);

    BranchGroup scene = new BranchGroup();
    TransformGroup spin = new TransformGroup();
    spin.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    spin.addChild(new ColorCube(0.4));
    RotationInterpolator rotator = new RotationInterpolator(new Alpha(-1,4000),spin);
    rotator.setSchedulingBounds(new BoundingSphere());
    spin.addChild(rotator);
    scene.addChild(spin);
    universe.addBranchGraph(scene);

    urlField = new GotoWRLTextField(this,"world.wrl",40);
    Panel top = new Panel(new BorderLayout());
    top.add(urlField,BorderLayout.CENTER);
    top.add(world,BorderLayout.SOUTH);
    frame.add(top,BorderLayout.NORTH);
    frame.add(canvas,BorderLayout.CENTER);
    frame.add(timing,BorderLayout.SOUTH);
    frame.setSize(400,400);
    frame.setVisible(true);
  }

  public void gotoUrl(String url) {
    world.setText("world asked for: " + url);
  }

  public void postRender() {
    timing.setText("frame " + canvas.getFrameNumber() + ", last frame " + canvas.getLastFrameDuration() + " ms");
  }

  public static void main(String[] args) {
    new Vrml97Viewer().frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
  }
}
