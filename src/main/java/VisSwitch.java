/*
 * Shows one check box per atom in a hideable window and passes each change to JSV.setAtomVisible
 * with that atom's index. All boxes start checked. The all and none buttons and setAtomSelected
 * only change box states; the item listener, which fires on each real state change, calls JSV.
 * Closing the window or pressing close only hides it, so the same instance can be shown again.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class VisSwitch extends JFrame {

  JButton closeButton,allButton,noneButton;
  private  JCheckBox[] checkBoxes;
  final int atomCount;
  
  /**
   * atomNames needs at least atomCount entries; box i stands for atom index i.
   */
  public VisSwitch(String title, int atomCount, String[] atomNames) {
    super();
    this.atomCount = atomCount;
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        setVisible(false);
      }
    });
    
    closeButton = new JButton("close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    allButton = new JButton("all");
    allButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // checkBoxes is assigned later in this constructor; this listener reads it only on a
        // click, after construction.
        for ( int i = 0; i < atomCount; i++ )
          checkBoxes[i].setSelected(true);
      }
    });
    noneButton = new JButton("none");
    noneButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for ( int i = 0; i < atomCount; i++ )
          checkBoxes[i].setSelected(false);
      }
    });
    

    checkBoxes = new JCheckBox[atomCount];
    for ( int i = 0; i < atomCount; i++){
      checkBoxes[i] = new JCheckBox(atomNames[i], true);
      checkBoxes[i].setBackground(new Color(190,154,226));
      checkBoxes[i].addItemListener(
        new ItemListener(){
          public void itemStateChanged(ItemEvent e){
            // Finds the source box's index by identity against e.getItem(), scanning every box.
            for ( int i = 0; i < atomCount; i++){
              if ( checkBoxes[i] == e.getItem() )
                JSV.setAtomVisible(i, checkBoxes[i].isSelected());
            }
        }
      });
    }
    
    setTitle(title);
    JPanel jp = new JPanel();
    // One row per atom; the panel goes inside the scroll pane so that long lists can scroll.
    jp.setLayout(new GridLayout(atomCount,1));
    for ( int i = 0; i < atomCount; i++){
      jp.add( checkBoxes[i] );
    }
    JPanel jp2 = new JPanel();
    jp2.setLayout(new GridLayout(2, 1));
    jp2.add(allButton);
    jp2.add(noneButton);
    JScrollPane jsp = new JScrollPane();
    jsp.getViewport().add(jp);
    jsp.setSize(100,300);
    getContentPane().add("North", new JLabel("visible atoms", JLabel.CENTER));
    getContentPane().add("Center", jsp);
    getContentPane().add("South", jp2);
    setSize(100,300);
    // With fewer than ten atoms, pack fits the window to its contents; otherwise it keeps 100x300
    // and the list scrolls.
    if ( atomCount < 10 )
      pack();
    setVisible(false);
  }


    /**
     * A real state change here fires the item listener and thus JSV.setAtomVisible; atomID must
     * lie in 0..atomCount-1.
     */
    public void setAtomSelected(int atomID, boolean selected){
        checkBoxes[atomID].setSelected(selected);
    }
}
