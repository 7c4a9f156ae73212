package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Browser;
import uk.co.norrotec.util.Exceptions;

/**
 * Frame that displays HTML pages using Java's JEditorPane, with a page
 * history. Images and documents are loaded synchronously. Links to anything
 * other than "jar" resources are opened in an external browser.
 */
public class JavaHtmlViewer implements HtmlViewer {

  // ---------- instance variables ----------

  /** Frame for the help. */
  private WFrame frame;

  /** Editor that displays the current page. */
  private JEditorPane editor;

  /** List of pages. */
  private ArrayList<PageView> history;

  /** Current position in list of pages. */
  private int historyIndex;

  /** Number of reachable entries in {@link #history}. */
  private int historySize;

  /** Action that handles going back to the previous page. */
  private Action backAction;

  /** Action that handles going forward to the next page. */
  private Action forwardAction;

  /** Action that handles going up to the parent page. */
  private Action upAction;

  /** Action that handles going to contents. */
  private Action contentsAction;

  /** Scroll pane for editor. */
  private JScrollPane scrollPane;

  /** Scroll bar for editor. */
  private JScrollBar scrollBar;

  /** Contents page name. */
  private final String contentsPage;

  // ---------- nested classes ----------

  /**
   * Page position record, which associates a URL with the position to restore
   * the scroll bar when the page is viewed.
   */
  private class PageView {

    // ---------- instance variables ----------

    /** Page location. */
    private final URL url;

    /**
     * Scroll-bar value for the page. The initial value is -1, meaning do not
     * move the scroll bar.
     */
    private int position;

    // ---------- PageView ----------

    /**
     * Creates a PageView.
     * 
     * @param url
     *          document URL
     */


    PageView(URL url) {
      this.url = url;
      // -1 means the scroll bar is left where setPage puts it.
      position = -1;
    }

  }

  // ---------- MyViewFactory ----------

  /**
   * View factory for {@link MyHTMLEditorKit} that makes image views load
   * synchronously.
   */
  private static class MyViewFactory extends HTMLEditorKit.HTMLFactory {

    // ---------- HTMLFactory ----------

    /**
     * Creates a view, switching image views to synchronous loading.
     */
    @Override
    public View create(Element element) {
      View view = super.create(element);
      // With synchronous image loading, setPage returns with images in place, so a scroll position
      // restored afterwards applies to the complete page.
      if(view instanceof ImageView) {
        ((ImageView) view).setLoadsSynchronously(true);
      }
      return view;
    }

  }

  // ---------- MyHTMLEditorKit ----------

  /**
   * Extended version of {@link javax.swing.text.html.HTMLEditorKit} that
   * uses {@link MyViewFactory} and creates documents that load synchronously.
   */
  @SuppressWarnings("serial")
  private static class MyHTMLEditorKit extends HTMLEditorKit {

    // ---------- MyHTMLEditorKit ----------

    /**
     * Creates a MyViewFactory.
     */
    @Override
    public ViewFactory getViewFactory() {
      return new MyViewFactory();
    }

    /**
     * Creates a document that loads synchronously.
     */
    @Override
    public Document createDefaultDocument() {
      Document document = super.createDefaultDocument();
      // a negative priority makes the document load synchronously:
      ((HTMLDocument) document).setAsynchronousLoadPriority(-1);
      return document;
    }

  }

  // ---------- HtmlViewer ----------

  /**
   * Creates a HtmlViewer.
   * 
   * @param parent
   *          parent window
   * @param title
   *          window title
   * @param contents
   *          contents page
   */
  public JavaHtmlViewer(WWindow parent, String title, String contents) {
    Event.checkIsEventDispatchThread();
    this.contentsPage = contents;
    frame = WFrame.create(parent);
    frame.setTitle(title);
    // The history must exist, with index -1, before any page is shown or saved.
    initHistory();
    editor = new JEditorPane();
    editor.setEditable(false);
    editor.setDragEnabled(true);
    editor.setEditorKit(new MyHTMLEditorKit());
    editor.setEditorKitForContentType("text/html", editor.getEditorKit());
    editor.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent event) {
        Event.checkIsEventDispatchThread();
        final URL url;
        if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          url = event.getURL();
          // Links to "jar" resources stay in this viewer and enter the history. The view is
          // deferred until the hyperlink event has finished.
          if(url.getProtocol().equals("jar")) {
            EventQueue.invokeLater(new Runnable() {
              public void run() {
                view(url);
              }
            });
          } else {
        try {
              // Any other link goes to the external browser.
              Browser.browse(url.toURI());
            } catch(URISyntaxException e) {
              JOptionPane.showMessageDialog(editor,
                  "Can't open link " + url + ": " + Exceptions.getMessage(e),
                  "Link", JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      }
    });
    editor.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane = new JScrollPane(editor);
    scrollBar = scrollPane.getVerticalScrollBar();
    Container content = frame.getContentPane();
    content.add(scrollPane);
    JToolBar toolBar = new JToolBar();

    backAction = new AbstractAction("Back") {
      public void actionPerformed(ActionEvent event) {
        back();
      }
    };
    backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
    backAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
    JButton backButton = new JButton(backAction);
    // Buttons take no focus, so keyboard focus stays in the page.
    backButton.setFocusable(false);
    toolBar.add(backButton);

    forwardAction = new AbstractAction("Forward") {
      public void actionPerformed(ActionEvent event) {
        forward();
      }
    };
    forwardAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
    forwardAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
    JButton forwardButton = new JButton(forwardAction);
    forwardButton.setFocusable(false);
    toolBar.add(forwardButton);

    upAction = new AbstractAction("Up") {
      public void actionPerformed(ActionEvent event) {
        up();
      }
    };
    upAction.putValue(Action.SHORT_DESCRIPTION, "Go up a level");
    upAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
    JButton upButton = new JButton(upAction);
    upButton.setFocusable(false);
    toolBar.add(upButton);

    contentsAction = new AbstractAction("Contents") {
      public void actionPerformed(ActionEvent event) {
        contents();
      }
    };
    contentsAction.putValue(Action.SHORT_DESCRIPTION, "Go to contents");
    contentsAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
    JButton contentsButton = new JButton(contentsAction);
    contentsButton.setFocusable(false);
    // The Contents button is shown only when a contents page was given.
    if(contentsPage != null)
      toolBar.add(contentsButton);

    toolBar.addSeparator();

    AbstractAction closeAction = new AbstractAction("Close") {
      public void actionPerformed(ActionEvent event) {
        closeWindow();
      }
    };
    JButton closeButton = new JButton(closeAction);
    closeButton.setFocusable(false);
    toolBar.add(closeButton);

    content.add(toolBar, BorderLayout.NORTH);
    JRootPane rootPane = frame.getRootPane();
    // Bound on the root pane, so Alt+Left, Alt+Right and Escape work wherever focus is inside the
    // frame.
    Gui.addShortCut(rootPane, "BACK_KEY", KeyEvent.VK_LEFT, InputEvent.ALT_MASK,
        backAction);
    Gui.addShortCut(rootPane, "FORWARD_KEY", KeyEvent.VK_RIGHT,
        InputEvent.ALT_MASK, forwardAction);
    Gui.addShortCut(rootPane, "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, closeAction);
    Gui.addEnableToolTipShortCut(rootPane);
    // Closing from the window decoration also goes through closeWindow, so the history is cleared
    // either way.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        closeWindow();
      }
    });
    frame.setSize(700, 640);
  }

  /**
   * Closes the viewer window. The history is emptied, by a call to
   * {@link #initHistory()}, and the window is then hidden.
   */
  private void closeWindow() {
    assert (EventQueue.isDispatchThread());
    // Clearing the history means the next page opened starts with Back and Forward disabled.
    initHistory();
    frame.setVisible(false);
  }

  /**
   * Displays the current page of the history, and restores its scroll
   * position if one was saved.
   */
  private void showUrl() {
    assert (EventQueue.isDispatchThread());
    PageView pageView = history.get(historyIndex);
    final URL url = pageView.url;
    final int position = pageView.position;
    try {
      editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // If setPage throws, the catch shows a plain-text message. The Back and Forward states are
      // then left as they were.
      editor.setPage(url);
      // Restoring the scroll value and the cursor is queued behind the events triggered by the new
      // page.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          if(position >= 0)
            scrollBar.setValue(position);
          editor.setCursor(Cursor.getDefaultCursor());
        }
      });
      // Back needs an entry before the current one, and Forward one before historySize. With 3
      // entries at index 1 both are enabled; at index 2 only Back is.
      backAction.setEnabled(historyIndex > 0);
      forwardAction.setEnabled(historyIndex < historySize - 1);
    } catch(Exception e) {
      editor.setCursor(Cursor.getDefaultCursor());
      editor.setContentType("text/plain");
      editor.setText("Can't display page " + url);
    }
    // Restores the frame from an iconified state before showing it.
    frame.setExtendedState(Frame.NORMAL);
    frame.setVisible(true);
  }

  /**
   * Saves the vertical position of the view for later recall.
   */
  private void savePosition() {
    assert (EventQueue.isDispatchThread());
    // Before the first page the index is -1 and there is no entry to update.
    if(historyIndex >= 0) {
      int position = scrollBar.getValue();
      history.get(historyIndex).position = position;
    }
  }

  /**
   * Initialises the history list. A new empty list is created and the location
   * pointer is set to be before the start of the list.
   */
  private void initHistory() {
    assert (EventQueue.isDispatchThread());
    history = new ArrayList<PageView>();
    historyIndex = -1;
    historySize = 0;
  }

  /**
   * Goes back to the previous URL in the history list.
   */
  private void back() {
    assert (EventQueue.isDispatchThread());
    if(historyIndex > 0) {
      savePosition();
      historyIndex--;
      showUrl();
    }
  }

  /**
   * Goes forward to the next URL in the history list.
   */
  private void forward() {
    assert (EventQueue.isDispatchThread());
    // Bounded by historySize, not history.size(), because view leaves cut-off entries in the list.
    if(historyIndex < historySize - 1) {
      savePosition();
      historyIndex++;
      showUrl();
    }
  }

  /**
   * Goes up a level: to the current page without its anchor, or to the
   * contents if the current URL has no anchor.
   */
  private void up() {
    assert (EventQueue.isDispatchThread());
    // With no current page, get throws IndexOutOfBoundsException, which the catch below swallows,
    // so Up does nothing.
    try {
      PageView pageView = history.get(historyIndex);
      URL url = pageView.url;
      if(url.getRef() == null)
        contents();
      else {
        // Rebuilds the URL from protocol, host and file, which drops the anchor. For a jar URL the
        // whole path is in the file part. The result becomes a new history entry.
        view(new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()));
      }
    } catch(Exception e) {
      // Ignored.
    }
  }

  private void contents() {
    assert (EventQueue.isDispatchThread());
    if(contentsPage != null)
      show(contentsPage, null);
  }

  // ---------- HtmlViewer ----------

  /**
   * Views a given URL. The new URL is put in the history after the current
   * location, and any later entries can no longer be reached by going
   * forward. The new URL is viewed.
   * 
   * @param url
   *          requested URL
   */
  private void view(URL url) {
    assert (EventQueue.isDispatchThread());
    savePosition();
    // Any entries after the current one become unreachable. For example, with A B C at index 0,
    // viewing D gives index 1 and size 2; the list becomes A D B C, and B and C are never reached
    // again.
    historyIndex++;
    historySize = historyIndex + 1;
    history.add(historyIndex, new PageView(url));
    showUrl();
  }

  /**
   * Displays a page.
   * 
   * @param page
   *          page name
   * @param anchor
   *          anchor on page
   */
  @Override
  public void show(String page, String anchor) {
    Event.checkIsEventDispatchThread();
    try {
      ClassLoader loader = JavaHtmlViewer.class.getClassLoader();
      // The page is first looked up as a class-path resource. Only if that fails is it parsed as
      // an absolute URL.
      URL url = loader.getResource(page);
      if (url == null)
        url = new URL(page);
      if(anchor != null)
        url = new URL(url, "#" + anchor);
      view(url);
    } catch(MalformedURLException e) {
      // On a malformed page the message is shown without changing the history or the Back and
      // Forward states.
      editor.setContentType("text/plain");
      editor.setText("Bad page '" + page + "': " + Exceptions.getMessage(e));
      frame.setExtendedState(Frame.NORMAL);
      frame.setVisible(true);
    }
  }

}
