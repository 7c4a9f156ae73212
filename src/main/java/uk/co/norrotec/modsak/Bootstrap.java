package uk.co.norrotec.modsak;

import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.JarLoader;

class Bootstrap {
	
	public static void main(String[] args) {
		List<String> jarPaths = new ArrayList<String>();

		jarPaths.add("xresource/lib/jserial");
		jarPaths.add("doc");

		/*
		 * Load the required Jar files, then run the main class
		 * through the resulting loader.
		 */
		Installer.runMain(JarLoader.create(jarPaths),
							"uk.co.norrotec.modsak.Modsak", args);
	}
}
