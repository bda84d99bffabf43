/*
 * Tests the JSCOLORPICK colour picker by pressing at fixed points: the top strip sets hue, lower
 * points set saturation and brightness, and only the target chosen in that picker's own combo box
 * must change among JSTEREOGRAM's six static colours.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Test;

public class JSCOLORPICKTest {

  JSCOLORPICK picker;

  @After
  public void tearDown() {
    if(picker != null) picker.frame.dispose();
  }

  void press(int x, int y) {
    picker.dispatchEvent(new MouseEvent(picker,MouseEvent.MOUSE_PRESSED,System.currentTimeMillis(),0,x,y,1,false));
  }

  /**
   * Order matches the chooser's indices 0 to 5.
   */
  Color[] colours() {
    return new Color[] {JSTEREOGRAM.backgroundColor,JSTEREOGRAM.foregroundColor,JSTEREOGRAM.wulffNetColor,
      JSTEREOGRAM.circleColor,JSTEREOGRAM.upperPolesColor,JSTEREOGRAM.lowerPolesColor};
  }

  @Test
  public void eachTargetReceivesThePickedColour() {
    picker = new JSCOLORPICK("colours",JSTEREOGRAM.backgroundColor);
    press(50,10);                      // hue 0.5 from the strip, no target changes
    for(int t=0;t<6;t++) {
      Color[] before = colours();
      picker.targetChooser.setSelectedIndex(t);
      press(25,30 + 10*t);             // saturation 0.75, brightness 1 - t/10
      Color picked = new Color(Color.HSBtoRGB(0.5f,0.75f,1 - (float) (10*t/100.)));
      Color[] after = colours();
      // Only the chosen target may change; the other five keep their earlier colours.
      for(int k=0;k<6;k++) {
        assertEquals("target " + t + ", colour " + k,k == t ? picked : before[k],after[k]);
      }
    }
  }

  @Test
  public void eachPickerReadsItsOwnTarget() {
    picker = new JSCOLORPICK("first",JSTEREOGRAM.backgroundColor);
    JSCOLORPICK second = new JSCOLORPICK("second",JSTEREOGRAM.backgroundColor);
    try {
      Color[] before = colours();
      // the chooser shown below the first picker; the second picker's stays at "backround"
      ((JComboBox) picker.frame.getContentPane().getComponent(0)).setSelectedIndex(3);
      press(25,50);
      Color[] after = colours();
      // Point 25, 50 gives saturation 0.75 and brightness 0.8 at the picker's current hue.
      assertEquals(new Color(Color.HSBtoRGB(picker.hsb[0],0.75f,0.8f)),after[3]);
      assertEquals(before[0],after[0]);
    } finally {
      second.frame.dispose();
    }
  }
}
