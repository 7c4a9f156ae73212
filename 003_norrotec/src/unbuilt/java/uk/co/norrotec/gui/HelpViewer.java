package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Variable;

public class HelpViewer {

    private Variable<Boolean> useBrowser;
    private JavaHtmlViewer javaViewer;
    private BrowserHtmlViewer browserViewer;
    private String errorPrefix;

    /**
     * Create a viewer for help pages.
     * <p>
     * The pages are looked up under "doc/", in files <name>.html.
     *
     * @param window Main window of the program.
     * @param title Title of the help viewer window.
     * @param useBrowser Flag: if true, use the default browser
     *     to show help pages.  If false, use
     *     the built-in HTML browser.
     */
    public HelpViewer(WWindow window, String title, Variable<Boolean> useBrowser) {

        this.useBrowser = useBrowser;
        errorPrefix = "";

    	ClassLoader loader = HelpViewer.class.getClassLoader();

    	// the browser viewer is only available if the class loader
    	// provides a getTempDir method
        try {
            // Found by reflection, so any class loader with a public no-argument getTempDir
            // returning a File will do; any exception leaves browserViewer null, and the built-in
            // viewer is then always used.
            Method getTempDir = loader.getClass().getMethod("getTempDir");
            File tempDir = (File) getTempDir.invoke(loader);
            browserViewer = new BrowserHtmlViewer(tempDir);
        } catch (Exception e) {
            browserViewer = null;
        }
        
        javaViewer = new JavaHtmlViewer(window);
        javaViewer.setTitle(title);
    }


    /**
     * View the given topic (as an HTML section header in one of our
     * help pages).
     *
     * @param topic Topic to view (name of an HTML file containing the
     *     topic and, optionally, "#", followed by the name of the HTML
     *     target in that page that has the text for the topic.
     */
    public void view(String topic) {

        Event.checkIsEventDispatchThread();

        String page, name;
        int hash;

        hash = topic.indexOf('#');
        // A '#' at position 0 is not a separator. Example: "intro#setup" shows doc/intro.html at
        // anchor setup.
        if (hash > 0) {
            page = topic.substring(0, hash);
            name = topic.substring(hash + 1);
        }
        else {
            page = topic;
            name = null;
        }
        
        HtmlViewer viewer;
        
        viewer = javaViewer;
        // Read on every call, so changing the preference affects the next page; without a browser
        // viewer the built-in one is used regardless.
        if (useBrowser.getValue() && browserViewer != null)
            viewer = browserViewer;

        viewer.show("doc/" + page + ".html", name);
    }


    public void viewError(String topic) {

        Event.checkIsEventDispatchThread();

        // The prefix defaults to "", leaving the topic unchanged.
        view(errorPrefix + topic);
    }


    /**
     * Get an action to handle the help function in a window for the
     * specified help topic.  The Action activates the help system, and
     * displays the topic in the window.
     */
    public Action getAction(final String id) {

        return new AbstractAction("Help") {

            public void actionPerformed(ActionEvent ev) {

                Event.checkIsEventDispatchThread();
                view(id);
            }
        };
    }


    public void setErrorPrefix(String prefix) {

        this.errorPrefix = prefix;
    }
}
