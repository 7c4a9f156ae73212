/*
 * Shows help pages in a frame of their own, using a read-only JEditorPane with Back, Forward and
 * Close buttons and Alt+Left, Alt+Right, Escape and Shift+F1 shortcuts. show() resolves a page to
 * a class-path resource or URL and passes it to view(), which pushes it onto a browse history.
 * back() and forward() move through that history, and showUrl() loads whichever entry is current.
 * The history is two parallel lists holding one URL and one saved scroll offset per entry. All
 * methods run on the event dispatch thread, and closing the window discards the history.
 */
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
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLEditorKit.HTMLFactory;
import javax.swing.text.html.ImageView;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Browser;
import uk.co.norrotec.util.Exceptions;

public class JavaHtmlViewer implements HtmlViewer {

    private WFrame frame;
    private JEditorPane editor;

    /**
     * Parallel lists: entry i holds a page URL and the vertical scroll offset saved when that page
     * was left, or null if it has not been left yet.
     */
    private ArrayList<URL> historyPage;
    private ArrayList<Integer> historyPosition;
    /**
     * Current entry, -1 when the history is empty; historySize counts the entries up to the last
     * one Forward can reach, and the lists may hold stale entries beyond it.
     */
    private int historyIndex;
    private int historySize;

    private Action backAction;
    private Action forwardAction;

    private JScrollPane scrollPane;
    /**
     * Vertical scroll bar of scrollPane, read to save and set to restore a page's position.
     */
    private JScrollBar scrollBar;


    /**
     * Derived View Factory which synchronously loads images.
     */
    private static class MyViewFactory extends HTMLFactory {

        public View create(Element elem) {

            View view;

            // Image views load their images synchronously rather than in the background.
            view = super.create(elem);
            if (view instanceof ImageView)
                ((ImageView) view).setLoadsSynchronously(true);
            return view;
        }
    }


    /**
     * Derived HTML Editor Kit.
     */
    private static class MyHTMLEditorKit extends HTMLEditorKit {

        public ViewFactory getViewFactory() {

            return new MyViewFactory();
        }


        public Document createDefaultDocument() {

            HTMLDocument doc;
            
            doc = (HTMLDocument) super.createDefaultDocument();
            
            // load the document synchronously
            doc.setAsynchronousLoadPriority(-1);
            return doc;
        }
    }


    /**
     * Create a simple HTML viewer, using JEditorPane.
     * <p>
     * Notes:<ul>
     * <li>The constructor must be called in the AWT event handler thread.
     *     The show() method must be called in the AWT event handler thread
     *     only.
     * </ul>
     */
    public JavaHtmlViewer(WWindow parent) {

        JToolBar bar;
        JButton butBack, butForward, butClose;
        AbstractAction closeAction;
        HTMLEditorKit editorKit;
        JRootPane rootPane;
        Container contentPane;

        Event.checkIsEventDispatchThread();

        frame = WFrame.create(parent);
        // The history must exist before anything can call showUrl or savePosition.
        initHistory();

        editor = new JEditorPane();
        editor.setEditable(false);
        editor.setDragEnabled(true);

        // editor kit that loads documents and images synchronously
        editorKit = new MyHTMLEditorKit();
        editor.setEditorKit(editorKit);
        // Registering the kit for text/html as well means a later HTML page is again loaded with
        // it after an error message has switched the pane to text/plain.
        editor.setEditorKitForContentType("text/html", editorKit);

        editor.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent event) {

                final URL url;

                Event.checkIsEventDispatchThread();

                // Only clicks count; hover ENTERED and EXITED events are ignored.
                if (event.getEventType() != EventType.ACTIVATED)
                    return;

                url = event.getURL();
                if (url.getProtocol().equals("jar")) {
                    // pages from the JAR are shown here, after the
                    // current event has been handled
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            view(url);
                        }});
                }
                else {
                    // other links are passed to the external browser
                    try {
                        Browser.browse(url.toURI());
                    } catch (URISyntaxException e) {
                        JOptionPane.showMessageDialog(editor,
                                "Can't open link " + url + ": " + Exceptions.getMessage(e),
                                "Link", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        editor.setBorder(BorderFactory.createLoweredBevelBorder());

       	scrollPane = new JScrollPane(editor);
       	scrollBar = scrollPane.getVerticalScrollBar();

        contentPane = frame.getContentPane();
        contentPane.add(scrollPane);

        bar = new JToolBar();

        backAction = new AbstractAction("Back") {

            public void actionPerformed(ActionEvent ev) {
                back();
            }
        };
        backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
        backAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
        butBack = new JButton(backAction);
        // Non-focusable buttons leave keyboard focus where it was when clicked; the same holds for
        // the other toolbar buttons.
        butBack.setFocusable(false);
        bar.add(butBack);

        forwardAction = new AbstractAction("Forward") {

            public void actionPerformed(ActionEvent ev) {
                forward();
            }
        };
        forwardAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
        forwardAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        butForward = new JButton(forwardAction);
        butForward.setFocusable(false);
        bar.add(butForward);

        bar.addSeparator();
        closeAction = new AbstractAction("Close") {

            public void actionPerformed(ActionEvent ev) {
                closeWindow();
            }
        };
        butClose = new JButton(closeAction);
        butClose.setFocusable(false);
        bar.add(butClose);

        contentPane.add(bar, BorderLayout.NORTH);

        // Bindings on the root pane use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they work whichever
        // component inside the frame has focus.
        rootPane = frame.getRootPane();
        Gui.addShortCut(
            rootPane, "BACK_KEY", KeyEvent.VK_LEFT, InputEvent.ALT_MASK,
            backAction);
        Gui.addShortCut(
            rootPane, "FORWARD_KEY", KeyEvent.VK_RIGHT, InputEvent.ALT_MASK,
            forwardAction);
        Gui.addShortCut(
            rootPane, "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, closeAction);
        Gui.addEnableToolTipShortCut(rootPane);

        frame.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent ev) {

                // Closing from the title bar also goes through closeWindow, so the history is
                // cleared either way.
                closeWindow();
            }
        });

        frame.setSize(700, 640);
    }


    public void setTitle(String title) {

        frame.setTitle(title);
    }


    private void closeWindow() {

        assert EventQueue.isDispatchThread();
        // The next show() after closing starts a fresh history, with Back disabled.
        initHistory();
        frame.setVisible(false);
    }


    private void showUrl() {

        assert EventQueue.isDispatchThread();

        final URL url;
        final Integer position;

        // A null position belongs to a newly viewed entry, which keeps the scroll that setPage
        // itself chose, for example at the URL's #anchor.
        url = historyPage.get(historyIndex);
        position = historyPosition.get(historyIndex);

        try {

            editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Failure to load the page throws and is handled by the catch below.
            editor.setPage(url);

            // restore the scroll position and cursor after the
            // page has been handled
            EventQueue.invokeLater(new Runnable() {

                public void run() {

                    if (position != null)
                        scrollBar.setValue(position);

                    editor.setCursor(Cursor.getDefaultCursor());
                }});

            // Example: with three reachable entries and historyIndex 1 both buttons are enabled;
            // at index 2 only Back is.
            backAction.setEnabled(historyIndex > 0);
            forwardAction.setEnabled(historyIndex < historySize - 1);
        }
        catch (Exception e) {

            // On failure the pane shows plain text naming the URL, and the history entry is kept.
            editor.setCursor(Cursor.getDefaultCursor());
            editor.setContentType("text/plain");
            editor.setText("Can't display page " + url);
        }

        // Restores a minimized frame and shows it, whether or not loading succeeded.
        frame.setExtendedState(Frame.NORMAL);
        frame.setVisible(true);
    }


    private void savePosition() {

        assert EventQueue.isDispatchThread();

        Integer position;

        // Before the first page is viewed the index is -1 and there is nothing to save.
        if (historyIndex >= 0) {
            position = new Integer(scrollBar.getValue());
            historyPosition.set(historyIndex, position);
        }
    }


    private void initHistory() {

        assert EventQueue.isDispatchThread();

        historyPage = new ArrayList<URL>();
        historyPosition = new ArrayList<Integer>();

        historyIndex = -1;
        historySize = 0;
    }


    private void back() {

        assert EventQueue.isDispatchThread();

        // At the first entry Back does nothing; the scroll offset is saved before moving so that
        // returning here restores it.
        if (historyIndex > 0) {
            savePosition();
            historyIndex --;
            showUrl();
        }
    }


    private void forward() {

        assert EventQueue.isDispatchThread();

        // Stops at historySize, so stale entries beyond it are never shown.
        if (historyIndex < historySize - 1) {
            savePosition();
            historyIndex ++;
            showUrl();
        }
    }


    private void view(URL url) {

        assert EventQueue.isDispatchThread();

        // Example: history [a, b, c] at index 1 (b); viewing d saves b's offset, sets index 2 and
        // size 3 and inserts d at 2, giving [a, b, d, c] with c unreachable beyond historySize.
        savePosition();
        historyIndex ++;
        historySize = historyIndex + 1;
        historyPage.add(historyIndex, url);
        historyPosition.add(historyIndex, null);
        showUrl();
    }


    /**
     * Display the named page.
     *
     * @param page Page to view
     * @param name HTML anchor to scroll to, or null
     */
    @Override
    public void show(String page, String name) {

        Event.checkIsEventDispatchThread();

        URL url;
        ClassLoader loader;

        try {

            loader = JavaHtmlViewer.class.getClassLoader();
            // The page is first looked up on this class's class path, e.g. doc/intro.html; only
            // when that fails is the text parsed as an absolute URL, which throws
            // MalformedURLException for a relative path.
            url = loader.getResource(page);
            if (url == null)
                // not a resource: treat the page as a URL
                url = new URL(page);
            if (name != null)
                url = new URL(url, "#" + name);
            view(url);
        }
        catch (MalformedURLException e) {

            // A bad page is reported in the pane without touching the history.
            editor.setContentType("text/plain");
            editor.setText("Bad page '" + page + "': " + Exceptions.getMessage(e));
            frame.setExtendedState(Frame.NORMAL);
            frame.setVisible(true);
        }
    }
}
