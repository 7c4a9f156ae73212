package uk.co.norrotec.modmaster;

import uk.co.norrotec.util.CommLoader;

/**
 * Bootstrapping class which loads the main application class via another
 * class.
 */

class Bootstrap {

	/**
	 * Bootstrap the main class
	 * @param args The command line arguments
	 */
	
	public static void main(String[] args) {
		// The main class is named only as a string, so CommLoader loads it at run time.
		CommLoader.runMain(
			Bootstrap.class,
			"uk.co.norrotec.modmaster.ModMaster",
			args);
	}

}
