package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Variable;

/**
 * Help viewer that shows pages either in a {@link JavaHtmlViewer}
 * or in a browser.
 */
public class HelpViewer {

    /*****************************************************************\
    *                           Private data                          *
    \*****************************************************************/

    private Variable<Boolean> useBrowser;
    private JavaHtmlViewer javaViewer;
    private BrowserHtmlViewer browserViewer;
    private String errorPrefix;


    /*****************************************************************\
    *                            Constructor                          *
    \*****************************************************************/

    /**
     * {@code HelpViewer} constructor.
     *
     * @param       owner   The parent window for the help viewer window,
     *                      or {@code null}.
     *
     * @param       title   The title of the help viewer window.
     *
     * @param       useBrowser  A variable indicating whether a browser
     *                          should be used to view help.
     */
    public HelpViewer(WWindow owner, String title, Variable<Boolean> useBrowser) {
        this.useBrowser = useBrowser;
        this.errorPrefix = "";
        // Get a temporary directory from the class loader's getTempDir
        // method, if it has one. Otherwise no browser viewer is used.
        ClassLoader loader = HelpViewer.class.getClassLoader();
        try {
            Method getTempDir = loader.getClass().getMethod("getTempDir");
            File tempDir = (File)getTempDir.invoke(loader);
            browserViewer = new BrowserHtmlViewer(tempDir);
        } catch (Exception e) {
            browserViewer = null;
        }
        javaViewer = new JavaHtmlViewer(owner, title);
    }


    /*****************************************************************\
    *                              view()                             *
    \*****************************************************************/

    /**
     * Show a page of help.
     *
     * @param       ref A reference in the form {@code <page>}, or
     *                  {@code <page>#<anchor>}.
     */
    public void view(String ref) {
        Event.checkIsEventDispatchThread();
        String path;
        String anchor;
        int pos = ref.indexOf('#');
        if (pos > 0) {
            path = ref.substring(0, pos);
            anchor = ref.substring(pos + 1);
        } else {
            path = ref;
            anchor = null;
        }
        HtmlViewer viewer = javaViewer;
        if (useBrowser.getValue() && browserViewer != null) {
            viewer = browserViewer;
        }
        viewer.show("doc/" + path + ".html", anchor);
    }

    /**
     * Show a page of help for an error message.
     *
     * @param       ref A reference in the form {@code <page>}, or
     *                  {@code <page>#<anchor>}.
     */
    public void viewError(String ref) {
        Event.checkIsEventDispatchThread();
        view(errorPrefix + ref);
    }

    public Action getAction(String refId) {
        return new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                Event.checkIsEventDispatchThread();
                view(refId);
            }
        };
    }

    public void setErrorPrefix(String value) {
        errorPrefix = value;
    }

}
