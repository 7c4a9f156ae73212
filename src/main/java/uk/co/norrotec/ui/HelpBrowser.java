package uk.co.norrotec.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import uk.co.norrotec.modbus.Monitor;

/**
 * Help browser: shows help pages in a dialog with Back, Forward and Close.
 */

public final class HelpBrowser implements HyperlinkListener {
  private JDialog dialog;         // the dialog showing the page
  private JEditorPane pane;       // displays the page
  private Class resourceClass;    // origin of resources
  private String title;           // dialog title
  /**
   * urls and scrollValues are parallel lists. index is the current page, -1 when there are none.
   * count, not urls.size(), bounds Forward; entries past count stay in the lists but are never
   * shown.
   */
  private ArrayList urls;         // URLs visited
  private ArrayList scrollValues; // scroll bar value per URL
  private int index;              // index of current page
  private int count;              // number of pages
  private Action backAction;      // back page action
  private Action forwardAction;   // forward page action
  private JScrollPane scrollPane; // for setting scroll bar value
  private JScrollBar scrollBar;   // scroll bar on editor pane

  /**
   * Constructor.
   *
   * @param aTitle  the help dialog title
   * @param aResourceClass the origin of the help pages
   */

  public HelpBrowser(String aTitle, Class aResourceClass) {
    title = aTitle;
    resourceClass = aResourceClass;

    // The help window is created on the first call to show.
    dialog = null;
  }

  /**
   * Method to hide the dialog.
   */

  private void hideDialog() {
    // Closing forgets the page history. A modal window is also disposed, so the next show builds a
    // fresh one with the right owner.
    reset();

    dialog.setVisible(false);

    if (dialog.isModal()) {
      dialog.dispose();
      dialog = null;
    }
  }

  /**
   * Displays the current page.
   */

  private void showPage() {
    URL url;

    url = (URL) urls.get(index);

    // Buttons are updated and the window shown only if setPage succeeds. On failure the entry
    // stays in history at the current index.
    try {
      pane.setPage(url);

      backAction.setEnabled(index > 0);
      forwardAction.setEnabled(index < count - 1);

      dialog.setVisible(true);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(dialog, "Can't display page " + url,
          "Can't display page", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Saves the scroll position of the current page.
   */

  private void saveScroll() {
    // With no page yet (index -1) there is nothing to save.
    if (index >= 0) {
      scrollValues.set(index, new Integer(scrollBar.getValue()));
    }
  }

  /**
   * Clears the URL stack.
   */

  private void reset() {
    urls = new ArrayList();
    scrollValues = new ArrayList();

    index = -1;
    count = 0;
  }

  /**
   * Pushes a URL onto the stack and displays it.
   *
   * @param url the URL to be displayed
   */

  private void pushPage(URL url) {
    saveScroll();

    // Inserts after the current page and cuts Forward off there. Example: index 0, count 3 puts
    // the new page at 1 and sets count to 2, so the two later pages can no longer be reached.
    urls.add(++index, url);
    // Null means no saved position, so PageChangeListener leaves the scroll bar alone for a new
    // page.
    scrollValues.add(index, null);

    count = index + 1;

    showPage();
  }

  /**
   * Method for popping up the dialog, displaying the specified page.
   *
   * @param parent the parent dialog, or null
   * @param text   the page name or URL, optionally followed by an anchor
   */

  public final void show(JDialog parent, String text) {
    URL url;
    String anchor;
    int pos;
    boolean modal;

    // A modal parent blocks other windows, so help over it must itself be modal and owned by that
    // parent. Otherwise one ownerless, modeless window is reused.
    modal = parent != null && parent.isModal();

    // A modal request always rebuilds the window. An existing one is hidden first, which also
    // clears its history.
    if (dialog == null || modal) {
      if (dialog != null) {
        hideDialog();
      }

      if (modal) {
        dialog = new JDialog(parent, title, true);
      } else {
        dialog = new JDialog((Frame) null, title);
      }

      reset();

      // create the editor pane

      pane = new JEditorPane();
      pane.setEditable(false);
      pane.setRequestFocusEnabled(false);

      pane.addHyperlinkListener(this);
      pane.setBorder(BorderFactory.createLoweredBevelBorder());

      scrollPane = new JScrollPane(pane);
      scrollBar = scrollPane.getVerticalScrollBar();
      // Added after scrollBar is set, because the listener reads it when a page loads.
      pane.addPropertyChangeListener(new PageChangeListener(this));

      dialog.getContentPane().add(scrollPane);

      JToolBar toolbar = new JToolBar();

      backAction = new BackAction(this, "Back");
      backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
      backAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
      JButton backButton = new JButton(backAction);
      // Toolbar buttons do not take focus. The Alt+Left, Alt+Right and Escape bindings below give
      // keyboard access instead.
      backButton.setFocusable(false);
      toolbar.add(backButton);

      forwardAction = new ForwardAction(this, "Forward");
      forwardAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
      forwardAction.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
      JButton forwardButton = new JButton(forwardAction);
      forwardButton.setFocusable(false);
      toolbar.add(forwardButton);

      toolbar.addSeparator();

      Action closeAction = new HelpCloseAction(this, "Close");

      JButton closeButton = new JButton(closeAction);
      closeButton.setFocusable(false);
      toolbar.add(closeButton);

      dialog.getContentPane().add(toolbar, BorderLayout.NORTH);

      KeyBinder.bind(dialog, "BACK_KEY", KeyEvent.VK_LEFT,
          InputEvent.ALT_MASK, backAction);
      KeyBinder.bind(dialog, "FORWARD_KEY", KeyEvent.VK_RIGHT,
          InputEvent.ALT_MASK,
          forwardAction);
      KeyBinder.bind(dialog, "ESCAPE_KEY", KeyEvent.VK_ESCAPE,
          0, closeAction);

      dialog.addWindowListener(new CloseWindowListener(this));

      // Fixed initial size, set only when the window is built, so a reused window keeps any size
      // the user gave it.
      dialog.setSize(725, 550);
    }

    try {
      anchor = null;

      // pos > 0 requires a name before '#'; a leading '#' stays in the text. Example:
      // "intro#setup" gives page "intro" and anchor "#setup".
      if ((pos = text.indexOf('#')) > 0) {
        anchor = text.substring(pos);
        text = text.substring(0, pos);
      }

      // A name is first looked up as doc/<name>.html relative to resourceClass's package. Failing
      // that, the text must be a full URL.
      if ((url = resourceClass.getResource("doc/" + text + ".html")) ==
          null) {
        url = new URL(text);
      }

      if (anchor != null) {
        // Resolving "#anchor" against the page URL keeps the page and sets the fragment.
        url = new URL(url, anchor);
      }

      pushPage(url);
    } catch (MalformedURLException e) {
      // Shown over the caller's dialog, because the help window may not be visible yet.
      JOptionPane.showMessageDialog(parent, "Bad URL '" + text + "': " +
          Monitor.describe(e), "Bad URL",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Callback for hyperlink events.
   */

  public final void hyperlinkUpdate(HyperlinkEvent e) {
    HyperlinkEvent.EventType type;
    URL url;
    String protocol;

    // Only activated links with jar or file URLs are followed in the help window. Hover events and
    // other protocols are ignored.
    if ((type = e.getEventType()) == HyperlinkEvent.EventType.ACTIVATED &&
        ((protocol = (url = e.getURL()).getProtocol()).equals("jar") ||
            protocol.equals("file"))) {
      pushPage(url);
    }
  }

  /**
   * Access the index.
   *
   * @return the index
   */

  static int getIndex(HelpBrowser actions) {
    // These static accessors let the package's listener classes read navigation state.
    return actions.index;
  }

  /**
   * Access the scroll values.
   *
   * @return the scrollValues
   */

  static ArrayList getScrollValues(HelpBrowser actions) {
    return actions.scrollValues;
  }

  /**
   * Access the scrollBar.
   *
   * @return the scrollBar
   */

  static JScrollBar getScrollBar(HelpBrowser actions) {
    return actions.scrollBar;
  }

  /**
   * Method to be run if the back button is pressed.
   */

  static void back(HelpBrowser actions) {
    // Saves the scroll position of the page being left before moving, so it can be restored on
    // return.
    if (actions.index > 0) {
      actions.saveScroll();

      --actions.index;

      actions.showPage();
    }
  }

  /**
   * Method to be run if the forward button is pressed.
   */

  static void forward(HelpBrowser actions) {
    // Moves only within count, never onto the unreachable entries beyond it.
    if (actions.index < actions.count - 1) {
      actions.saveScroll();

      ++actions.index;

      actions.showPage();
    }
  }

  /**
   * Method to be run if the close button is pressed.
   */

  static void close(HelpBrowser actions) {
    // Window closing and the Close button both end up here.
    actions.hideDialog();
  }
}
