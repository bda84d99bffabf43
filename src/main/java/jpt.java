/*
 * Builds an AWT window with a picture panel on top and, below it, a column of nine property
 * buttons beside a shared ElementChart. Each button's listener restores every button's colours,
 * swaps its own colours, passes an index to the chart and repaints it. The constructor does all
 * the work through init(): it creates the buttons, wires the listeners, waits for the picture to
 * load, lays out the panels and then shows the window with the first property selected.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Periodic table window: picture on top, element property chart
// with selection buttons below

@SuppressWarnings("serial")
public class jpt extends Frame {
  /**
   * Static, so every jpt instance shares this one picture panel and its image.
   */
  static ImagePanel screen = new ImagePanel();
  Panel contentPanel = new Panel();  // Outer borderlayout for
                        // buttons and chart
  Button[] buttons;
  /**
   * Must equal buttonLabels.length, because init() reads one label for each button index below
   * this count.
   */
  int buttonCount = 9;
  String[] buttonLabels = {
               "atomic weight",
                  "density",
                  "melting point",
                  "boiling point",
                  "specific heat",
                  "vaporization heat",
                  "ionization energy",
                  "atomic radii",
                  "electronegativity"
  };
  
  static ElementChart   chart = new ElementChart();
  MediaTracker mediaTracker;

  public jpt() {
    init();
  }
  
   /**
    * Restores the unselected colours on all nine buttons.
    */
   void resetButtons() {
    // All buttons get the unselected colours, so that only the one highlighted afterwards stands
    // out.
    for (int i = 0; i < buttonCount; i++) {
      buttons[i].setForeground(Color.lightGray);
      buttons[i].setBackground(Color.darkGray); 
    }
   }
   
   /**
    * nr must lie in 0..buttonCount-1; the foreground and background colours are the unselected
    * ones swapped.
    */
   void highlightButton(int nr) {
       buttons[nr].setForeground(Color.darkGray);
       buttons[nr].setBackground(Color.lightGray); 
   }

  public void init() {
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        setVisible(false);
        dispose();
      }
    });
    // buttons for various ways to display on the screen
    buttons = new Button[buttonCount];
    for (int i = 0; i < buttonCount; i++) {
      buttons[i] = new Button(buttonLabels[i]);
    }
    for (int i = 0; i < buttonCount; i++)  {
      buttons[i].setBackground(Color.darkGray);
      buttons[i].setForeground(Color.lightGray);
    }
    
    // behaviour associated with the property buttons
    buttons[0].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(0);
        chart.setPropertyIndex(0);
        chart.repaint();
      }
    });

    buttons[1].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(1);
        // The chart index is not the button position. The mapping is: weight 0, density 3, melting
        // 2, boiling 1, specific heat 5, vaporization 7, ionization 4, radii 8, electronegativity
        // 6.
        chart.setPropertyIndex(3);
        chart.repaint();
      }
    });

    buttons[2].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(2);
        chart.setPropertyIndex(2);
        chart.repaint();
      }
    });

    buttons[3].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(3);
        chart.setPropertyIndex(1);
        chart.repaint();
      }
    });

    buttons[4].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(4);
        chart.setPropertyIndex(5);
        chart.repaint();
      }
    });

    buttons[5].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(5);
        chart.setPropertyIndex(7);
        chart.repaint();
      }
    });

    buttons[6].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(6);
        chart.setPropertyIndex(4);
        chart.repaint();
      }
    });

    buttons[7].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(7);
        chart.setPropertyIndex(8);
        chart.repaint();
      }
    });

    buttons[8].addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        resetButtons();
        highlightButton(8);
        chart.setPropertyIndex(6);
        chart.repaint();
      }
    });

    // load mendelejev picture //
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    MediaTracker tracker = new MediaTracker(this);
    screen.image =  toolkit.getImage(this.getClass().getResource("mendel.jpg"));
    tracker.addImage( screen.image, 0); 
    // Blocks until the image has loaded or failed, so layout happens with the picture ready. An
    // interrupt is ignored and construction carries on.
    try {tracker.waitForAll();}
    catch ( InterruptedException e) {}
    // SUBPANEL FOR BUTTONS
    Panel controlPanel = new Panel();
    controlPanel.setBackground(Color.gray);
    // One row per button in a single column, so all nine buttons share the panel's height equally.
    controlPanel.setLayout(new GridLayout(buttonCount, 1));
    for (int i = 0; i < buttonCount; i++)
      controlPanel.add(buttons[i]);
    contentPanel.setLayout(new BorderLayout());
    contentPanel.add("West", controlPanel);
    contentPanel.add("Center", chart);

    // BorderLayout sets the final bounds when the frame lays out, so this call and the chart's
    // size mostly act as hints.
    screen.setSize(getSize().width, 350);
    screen.setBackground(Color.gray);

    chart.setSize(getSize().width, 250);
    chart.setBackground(Color.gray);
    setTitle("JSV periodic table");
    setLayout(new BorderLayout());
    setSize(635,620);
    // Only on Windows is resizing disabled; other platforms keep the default.
    if (isWindowsPlatform())
        setResizable(false);
    add("Center", screen);
    add("South", contentPanel);
    setVisible(true);
    // Starts in the same state as a click on the first button; resetButtons() is not needed
    // because every button still has the unselected colours.
    chart.setPropertyIndex(0);
    chart.repaint();
      highlightButton(0);
  }
  public static boolean isWindowsPlatform()
    {
    String os = System.getProperty("os.name");
    // os.name can be absent, so null counts as not Windows.
    if ( os != null && os.startsWith ("Windows") )
      return true;
    else
      return false;
    }
  public static void main(String[] args) {
    // The constructor builds and shows the window itself, so main keeps no reference to it.
    new jpt();
  }
}
