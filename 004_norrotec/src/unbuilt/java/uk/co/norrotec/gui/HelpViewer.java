package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Variable;

/**
 * Container that either displays a page using Java's JEditorPane, or launches a
 * browser.
 */
public class HelpViewer {

  // ---------- instance variables ----------

  /** Use browser if available. */
  private Variable<Boolean> useBrowser;

  private JavaHtmlViewer javaViewer;

  private BrowserHtmlViewer browserViewer;

  private String errorPrefix;

  // ---------- Help ----------

  /**
   * Creates help.
   * 
   * @param parent
   *          parent window
   * @param title
   *          window title
   * @param contents
   *          contents page name (without ".html" suffix)
   * @param useBrowser
   *          use browser
   */
  public HelpViewer(WWindow parent, String title, String contents,
      Variable<Boolean> useBrowser) {
    this.useBrowser = useBrowser;
    errorPrefix = "";
    ClassLoader loader = HelpViewer.class.getClassLoader();
    try {
      // The method is looked up on the loader's runtime class. Any failure, including a missing
      // method or a non-File result, leaves browserViewer null, so view always uses the Java
      // viewer.
      Method method = loader.getClass().getMethod("getTempDir");
      File tempDir = (File) method.invoke(loader);
      browserViewer = new BrowserHtmlViewer(tempDir);
    } catch (Exception e) {
      // The class loader does not provide a temporary directory, so the
      // browser can't be used.
      browserViewer = null;
    }
    // The contents path is built the same way as in view: "doc/" + name + ".html".
    javaViewer = new JavaHtmlViewer(parent, title, "doc/" +
        contents + ".html");
  }

  /**
   * Views a page.
   * 
   * @param page
   *          page name, without ".html" suffix
   */
  public void view(String page) {
    Event.checkIsEventDispatchThread();
    String content, anchor;
    int index;
    HtmlViewer viewer;

    index = page.indexOf('#');
    // Uses > 0 rather than >= 0, so a page that starts with '#' is taken whole as the page name.
    // "intro#setup" gives doc/intro.html with anchor "setup".
    if (index > 0) {
      content = page.substring(0, index);
      anchor = page.substring(index + 1);
    } else {
      content = page;
      anchor = null;
    }
    viewer = javaViewer;
    // The browser is used only when the setting is on and a temporary directory was found.
    if (useBrowser.getValue() && browserViewer != null)
      viewer = browserViewer;
    viewer.show("doc/" + content + ".html", anchor);
  }

  /**
   * Displays the page for a given error.
   * 
   * @param topic
   *          topic
   */
  public void viewError(String topic) {
    Event.checkIsEventDispatchThread();
    // The prefix is prepended to the topic to form the page name, and may carry its own '#' anchor
    // split.
    view(errorPrefix + topic);
  }

  /**
   * Returns an action that handles an help page.
   * 
   * @param topic
   *          topic of help page
   * @return help action
   */
  public Action getAction(final String topic) {
    return new AbstractAction("Help") {
      public void actionPerformed(ActionEvent event) {
        Event.checkIsEventDispatchThread();
        view(topic);
      }
    };
  }

  /**
   * Sets the prefix for errors codes when looking up help pages. Defaults to an
   * empty string.
   * 
   * @param prefix
   *          prefix for errors
   */
  public void setErrorPrefix(String prefix) {
    this.errorPrefix = prefix;
  }

}
