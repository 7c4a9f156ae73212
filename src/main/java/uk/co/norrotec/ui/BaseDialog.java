package uk.co.norrotec.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Base class to support either modal or modeless dialogs.
 */

public class BaseDialog extends JDialog {
  protected ButtonBar buttonBar;  // the button bar panel
  /**
   * Set after the first sizing so later shows keep the current size.
   */
  private boolean sized = false;  // whether dialog size known
  private Window owner;           // parent window, or null

  /**
   * Constructor.
   *
   * @param parent  Parent frame.
   * @param title   dialog box title.
   * @param isModal This flag signals the dialog to be modal or modeless.
   */

  public BaseDialog(JFrame parent, String title, boolean isModal) {
    super(parent, title, isModal);

    initLayout(parent);
  }

  /**
   * Constructor.
   *
   * @param parent  Parent dialog.
   * @param title   dialog box title.
   * @param isModal This flag signals the dialog to be modal or modeless.
   */

  public BaseDialog(JDialog parent, String title, boolean isModal) {
    // A modeless dialog gets no owner, so it does not stay above the parent or minimise with it.
    // The parent is still used for positioning.
    super(isModal ? parent : null, title, isModal);

    initLayout(parent);
  }

  /**
   * Initialise the layout of the dialog.
   *
   * @param aOwner the parent window
   */

  private void initLayout(Window aOwner) {
    owner = aOwner;

    Container cp = getContentPane();

    buttonBar = new ButtonBar();
    cp.add(buttonBar, BorderLayout.SOUTH);

    // no default close operation, handled in windowClosing() instead

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // by default, do special windows close operation if "X" button push

    addWindowListener(new WindowCloseListener(this));

    // Escape closes through CloseAction, as the X button does through the window listener.
    KeyBinder.bind(this, "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0,
        new CloseAction(this));
  }

  /**
   * Ensure dialog's size isn't too small.
   *
   * @param minWidth  the minimum dialog width when shown
   * @param minHeight the minimum dialog height when shown
   */

  public final void fitToMinimum(int minWidth, int minHeight) {
    int width;
    int height;

    // Packing happens only on the first call. Later calls only reposition, so a user's resize is
    // kept.
    if (!sized) {
      pack();

      width = getWidth();
      height = getHeight();

      if (width < minWidth) {
        width = minWidth;
      }
      if (height < minHeight) {
        height = minHeight;
      }

      // widen slightly beyond the packed size

      width += 2;

      // Example: packed at 280x150 with a minimum of 300x200, the dialog becomes 302x200.
      setSize(width, height);

      sized = true;
    }

    // center the dialog if no owner specified

    if (owner == null) {
      width = getWidth();
      height = getHeight();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      // Example: a 302x200 dialog on a 1920x1080 screen is placed at (809, 440).
      setLocation((screenSize.width - width) / 2,
          (screenSize.height - height) / 2);
    } else {
      setLocationRelativeTo(owner);
    }
  }

  /**
   * Pack dialog to reasonable default size.
   */

  public final void fitToDefault() {
    fitToMinimum(300, 200);
  }

  // Overridable default method for showing the dialog

  public boolean showModal() {
    // A dialog that is already showing is not resized or moved.
    if (!isShowing()) {
      fitToDefault();
    }

    setVisible(true);

    // Always false here; setVisible returns at once for a modeless dialog.
    return false;
  }

  /**
   * Hide the dialog.
   */

  public void hideDialog() {
    setVisible(false);
  }
}
