/*
 * Runs the program from an applet: init builds a ModMaster, shows its main window, and fills the
 * applet only with a label directing the user to that separate window.
 */
package uk.co.norrotec.modmaster;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * Applet to run the ModMaster program.
 */
public class ModMasterApplet extends JApplet {
	
	@Override
	public void init() {
		ModMaster master = new ModMaster (true);
		JLabel label;
		Container contentPane;

		master.setMainVisible (true);
		
		label = new JLabel ("<html>The ModMaster demonstration should<br>now be running in a separate window", JLabel.CENTER);
		contentPane = getContentPane ();
		contentPane.add (label);
	}

}
