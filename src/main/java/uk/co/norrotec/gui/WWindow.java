package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowListener;

import javax.swing.JRootPane;

/**
 * Public interface to a top-level window, either a {@link WFrame} or a {@link WDialog}, so that
 * code such as {@link SimpleDialog} can manage either kind in the same way.
 * <p>
 * The methods are those of JFrame and JDialog, and have the same meaning.
 */
public interface WWindow {

	public Container getContentPane();

	public JRootPane getRootPane();

	public void setTitle(String title);

	public void setDefaultCloseOperation(int operation);

	public void addWindowListener(WindowListener listener);

	/**
	 * Set the state of the window, using the values defined in java.awt.Frame. A dialog is never
	 * iconified or maximised, so it ignores the state.
	 * 
	 * @param state
	 *            new state, for example Frame.NORMAL
	 */
	public void setExtendedState(int state);

	public void setResizable(boolean resizable);

	public void setCursor(Cursor cursor);

	public void pack();

	public int getWidth();

	public int getHeight();

	public Dimension getSize();

	public void setSize(int width, int height);

	public Point getLocationOnScreen();

	public boolean isLocationByPlatform();

	public void setLocation(int x, int y);

	public void setLocationRelativeTo(Component component);

	public void setVisible(boolean visible);

	public void dispose();
}
