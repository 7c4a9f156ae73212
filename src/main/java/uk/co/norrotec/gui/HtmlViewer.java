package uk.co.norrotec.gui;

/**
 * A viewer of HTML pages, such as the pages of the help.
 */
public interface HtmlViewer {

    /**
     * Show a page.
     *
     * @param       path    Resource path of the page, such as {@code doc/manual.html}.
     *
     * @param       anchor  Anchor within the page, or {@code null} for the top.
     */
    public void show(String path, String anchor);

}
