/*
 * Shows HTML pages in a frame with Back, Forward and Close controls and a page history. Activated
 * links with the jar or file protocol open in this viewer through view, and other links go to
 * Browser.browse. The history is a list of PageView entries with a current index and a logical
 * size. view, back and forward each save the current scroll position before moving the index, and
 * showUrl then loads the entry and restores its saved position. Every method expects the AWT event
 * dispatch thread, and closing the window resets the history.
 */
package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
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
 * HTML viewer enabling repeated back and forward over links.
 */
public class JavaHtmlViewer
    implements HtmlViewer {

    /*****************************************************************\
    *                           private data                          *
    \*****************************************************************/

    private WFrame frame;
    private JEditorPane editor;
    /**
     * historyIndex is -1 while nothing has been viewed. Only entries below historySize can be
     * reached; the list can hold more entries beyond that, and Forward never reaches them.
     */
    private ArrayList<PageView> history;
    private int historyIndex;
    private int historySize;
    private Action backAction;
    private Action forwardAction;
    private JScrollPane scrollPane;
    private JScrollBar scrollBar;


    /*****************************************************************\
    *                             PageView                            *
    \*****************************************************************/

    private class PageView {
        private final URL url;
        /**
         * -1 means no scroll position has been saved yet, so showUrl leaves the scroll bar
         * wherever setPage puts it.
         */
        private int position;

        PageView(URL url) {
            this.url = url;
            position = -1;
        }
    }


    /*****************************************************************\
    *                          MyViewFactory                          *
    \*****************************************************************/

    private static class MyViewFactory
        extends HTMLEditorKit.HTMLFactory {

        /**
         * Image views load synchronously, so image sizes are known once the page is loaded and a
         * restored scroll value lands on the same content.
         */
        public View create(Element elem) {
            View view = super.create(elem);
            if (view instanceof ImageView) {
                ((ImageView)view).setLoadsSynchronously(true);
            }
            return view;
        }

    }


    /*****************************************************************\
    *                          MyHTMLEditorKit                        *
    \*****************************************************************/

    private static class MyHTMLEditorKit
        extends HTMLEditorKit {

        // load images synchronously

        public ViewFactory getViewFactory() {
            return new MyViewFactory();
        }

        // create a document with all pages loaded synchronously

        public Document createDefaultDocument() {
            // A negative load priority makes JEditorPane.setPage load the page synchronously
            // instead of on a background thread.
            Document document = super.createDefaultDocument();
            ((HTMLDocument)document).setAsynchronousLoadPriority(-1);
            return document;
        }

    }


    /*****************************************************************\
    *                          JavaHtmlViewer                         *
    \*****************************************************************/

    public JavaHtmlViewer(WWindow owner, String title) {
        Event.checkIsEventDispatchThread();
        frame = WFrame.create(owner);
        frame.setTitle(title);
        initHistory();
        editor = new JEditorPane();
        editor.setEditable(false);
        editor.setDragEnabled(true);
        editor.setEditorKit(new MyHTMLEditorKit());
        // setPage picks a kit by the page's content type; registering this kit for text/html keeps
        // linked pages on the synchronous kit too.
        editor.setEditorKitForContentType("text/html", editor.getEditorKit());
        editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                Event.checkIsEventDispatchThread();
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final URL url = e.getURL();
                    // The view call is deferred with invokeLater, so the history only changes
                    // after the current hyperlink event has been handled. For other protocols,
                    // only a URISyntaxException is reported to the user.
                    if (url.getProtocol().equals("jar") || url.getProtocol().equals("file")) {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                view(url);
                            }
                        });
                    } else {
                        try {
                            Browser.browse(url.toURI());
                        } catch (URISyntaxException ex) {
                            JOptionPane.showMessageDialog(
                                editor,
                                "Can't open link " + url + ": " + Exceptions.getMessage(ex),
                                "Link",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
        editor.setBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane = new JScrollPane(editor);
        scrollBar = scrollPane.getVerticalScrollBar();
        Container contentPane = frame.getContentPane();
        contentPane.add(scrollPane);
        JToolBar toolbar = new JToolBar();
        backAction = new AbstractAction("Back") {
            public void actionPerformed(ActionEvent e) {
                back();
            }            
        };
        backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
        backAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
        JButton backButton = new JButton(backAction);
        // Toolbar buttons are not focusable, so keyboard focus stays in the editor pane.
        backButton.setFocusable(false);
        toolbar.add(backButton);
        forwardAction = new AbstractAction("Forward") {
            public void actionPerformed(ActionEvent e) {
                forward();
            }            
        };
        forwardAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
        forwardAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        JButton forwardButton = new JButton(forwardAction);
        forwardButton.setFocusable(false);
        toolbar.add(forwardButton);
        toolbar.addSeparator();
        AbstractAction closeAction = new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }            
        };
        JButton closeButton = new JButton(closeAction);
        closeButton.setFocusable(false);
        toolbar.add(closeButton);
        contentPane.add(toolbar, BorderLayout.NORTH);
        JRootPane root = frame.getRootPane();
        // The Back and Forward actions are reused for Alt+Left and Alt+Right, and the Close action
        // for Escape with no modifier.
        Gui.addShortCut(
            root,
            "BACK_KEY",
            KeyEvent.VK_LEFT,
            InputEvent.ALT_MASK,
            backAction);
        Gui.addShortCut(
            root,
            "FORWARD_KEY",
            KeyEvent.VK_RIGHT,
            InputEvent.ALT_MASK,
            forwardAction);
        Gui.addShortCut(
            root,
            "ESCAPE_KEY",
            KeyEvent.VK_ESCAPE,
            0,
            closeAction);
        Gui.addEnableToolTipShortCut(root);
        // Closing from the title bar goes through closeWindow as well, so the history is reset the
        // same way as by the Close button or Escape.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        frame.setSize(700, 640);
    }


    /*****************************************************************\
    *                              show                               *
    \*****************************************************************/

    /**
     * Hide the help window.
     */
    private void closeWindow() {
        assert EventQueue.isDispatchThread();
        // The history is cleared when the window is hidden, so the next show starts a new history
        // with Back disabled.
        initHistory();
        frame.setVisible(false);
    }

    /**
     * Show the URL at the current position in the history.
     */
    private void showUrl() {
        assert EventQueue.isDispatchThread();
        PageView pageView = history.get(historyIndex);
        final URL url = pageView.url;
        final int position = pageView.position;
        try {
            editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // If setPage throws, the catch block shows an error text instead, and the Back and
            // Forward states keep their previous values.
            editor.setPage(url);
            // The scroll position is restored in a later event, after the editor has laid out the
            // new page. The wait cursor is also cleared there.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (position >= 0) {
                        scrollBar.setValue(position);
                    }
                    editor.setCursor(Cursor.getDefaultCursor());
                }
            });
            // Example: with three pages in the history and historyIndex 1, both actions are
            // enabled; at index 2, Forward is disabled because 2 is not less than 3 - 1.
            backAction.setEnabled(historyIndex > 0);
            forwardAction.setEnabled(historyIndex < historySize - 1);
        } catch (Exception e) {
            // View an error message rather than a page.
            editor.setCursor(Cursor.getDefaultCursor());
            editor.setContentType("text/plain");
            editor.setText("Can't display page " + url);
        }
        // The frame is restored from iconified and made visible even when the page failed to load.
        frame.setExtendedState(WFrame.NORMAL);
        frame.setVisible(true);
    }

    /**
     * Save the current page's position.
     */
    private void savePosition() {
        assert EventQueue.isDispatchThread();
        // On the first view historyIndex is -1, so there is no current page whose position can be
        // saved.
        if (historyIndex >= 0) {
            int position = scrollBar.getValue();
            PageView pageView = history.get(historyIndex);
            pageView.position = position;
        }
    }

    /**
     * Start a new history.
     */
    private void initHistory() {
        assert EventQueue.isDispatchThread();
        history = new ArrayList<PageView>();
        historyIndex = -1;
        historySize = 0;
    }

    /**
     * Go back one page.
     */
    private void back() {
        assert EventQueue.isDispatchThread();
        if (historyIndex > 0) {
            // The position is saved before the index moves, so going forward again returns to the
            // same scroll point.
            savePosition();
            historyIndex -= 1;
            showUrl();
        }
    }

    /**
     * Go forward one page.
     */
    private void forward() {
        assert EventQueue.isDispatchThread();
        if (historyIndex < historySize - 1) {
            savePosition();
            historyIndex += 1;
            showUrl();
        }
    }

    /**
     * View a page.
     *
     * @param   url     Page to view.
     */
    private void view(URL url) {
        assert EventQueue.isDispatchThread();
        savePosition();
        // Example: with history A, B, C and index 1 on B, viewing D saves B's position, sets the
        // index to 2 and historySize to 3, and inserts D at 2. The list becomes A, B, D, C, and C
        // lies beyond historySize, so Forward cannot reach it.
        historyIndex += 1;
        historySize = historyIndex + 1;
        history.add(historyIndex, new PageView(url));
        showUrl();
    }


    /*****************************************************************\
    *                           Public methods                        *
    \*****************************************************************/

    /**
     * Show a page of the help.
     */
    public void show(String path, String anchor) {
        Event.checkIsEventDispatchThread();
        try {
            // The path is first looked up as a class-path resource. If no resource is found, it is
            // parsed as an absolute URL, which may throw MalformedURLException.
            URL url = JavaHtmlViewer.class.getClassLoader().getResource(path);
            if (url == null) {
                 url = new URL(path);
            }
            if (anchor != null) {
                 // Resolving "#anchor" against the URL keeps its path and sets only the fragment.
                 url = new URL(url, "#" + anchor);
             }
            view(url);
        } catch (MalformedURLException e) {
            // A bad path shows the error text without adding an entry to the history.
            editor.setContentType("text/plain");
            editor.setText("Bad page '" + path + "': " + Exceptions.getMessage(e));
            frame.setExtendedState(frame.NORMAL);
            frame.setVisible(true);
        }
    }

}
