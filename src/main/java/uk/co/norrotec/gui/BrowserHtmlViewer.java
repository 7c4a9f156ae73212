/*
 * Opens help pages in the external browser: the page path is resolved under baseDir into a file
 * URI with the fragment as its anchor, and a URISyntaxException prints its stack trace with
 * nothing shown.
 */
package uk.co.norrotec.gui;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import uk.co.norrotec.util.Browser;

public class BrowserHtmlViewer implements HtmlViewer {

    private File baseDir;

    public BrowserHtmlViewer(File baseDir) {
        this.baseDir = baseDir;
    }
    

    @Override
    public void show(String path, String fragment) {
        
        try {
            File pageFile = new File(baseDir, path);
            URI uri = new URI("file", pageFile.toString(), fragment);
            Browser.browse(uri);
            
        } catch (URISyntaxException e) {
            
            e.printStackTrace();
        }
    }
}
