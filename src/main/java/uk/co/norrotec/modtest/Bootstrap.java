/*
 * Builds a jar loader over two relative paths and starts ModTest's main through the installer,
 * passing the command-line arguments on unchanged.
 */
package uk.co.norrotec.modtest;

import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.JarLoader;

class Bootstrap {
    @SuppressWarnings({ "unchecked" })
    public static void main(String[] args) {
        List p = new ArrayList();

        p.add("xresource/lib/jserial");
        p.add("doc");

        JarLoader l;

        l = JarLoader.create(p);

        Installer.runMain(l, "uk.co.norrotec.modtest.ModTest", args);
    }
}
