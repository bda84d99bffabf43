import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class LogWindow$1
extends WindowAdapter {
  private final LogWindow owner;

  LogWindow$1(LogWindow logWindow) {
    this.owner = logWindow;
  }

  /**
   * Hides and releases the frame. A later add shows it again.
   */
  public void windowClosing(WindowEvent windowEvent) {
    this.owner.setVisible(false);
    this.owner.dispose();
  }
}
