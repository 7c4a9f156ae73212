/*
 * Builds the main window: a menu bar and toolbar filled mostly with actions fetched from the
 * master, and a scrolling table over the master's register model. The Run checkbox item and the
 * register table are made here and handed back to the master with setRunMenuItem and
 * setRegisterTable, so other code such as ConnectionStateListener reaches them through the master.
 * The tracing flag gets two listeners, one per trace control, so the Settings checkbox and the
 * toolbar toggle both follow it. The static getters let the Help actions reach the master and the
 * Register action.
 */
package uk.co.norrotec.modmaster;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.ui.RecordTable;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.MnemonicAction;

/**
 * The main frame.
 * 
 * <p>
 * ModMaster
 */
final class ModMasterFrame extends JFrame {

	/**
	 * The only Help action kept in a field, so RegisterAction can disable it through
	 * getRegisterAction once batch mode is set.
	 */
	private MnemonicAction registerAction;

	private final ModMaster master;

	ModMasterFrame (ModMaster master) {
		super ();
		this.master = master;
		
		setTitle ("ModMaster - Modbus Diagnostic Master - Example Corp");
		setIconImage (new ImageIcon (ModMaster.class.getClassLoader ().getResource (
			"image/icon.png")).getImage ());

		Container c = getContentPane ();
		JToolBar bar;
		{
			// frame is just another name for this, so frame.master and master below refer to the
			// same object.
			ModMasterFrame frame = this;
			JMenuBar mb;
			JMenu menu;
			JMenuItem item;
			JCheckBoxMenuItem item2;
	
			mb = new JMenuBar ();
			frame.setJMenuBar (mb);
	
			menu = new JMenu ("File");
			menu.setMnemonic (KeyEvent.VK_F);
	
			// Adding an Action makes a menu item bound to it, so enabling or disabling the shared
			// action elsewhere also enables or greys out the item.
			menu.add (ModMaster.getLoadAction (frame.master));
			menu.add (ModMaster.getSaveAction (frame.master));
			menu.add (ModMaster.getSaveTraceAction (frame.master));
	
			// The Run menu item is stored on the master before it is read below.
			// ConnectionStateListener also sets its selection when the connection state changes.
			ModMaster.setRunMenuItem (frame.master, new JCheckBoxMenuItem (
					ModMaster.getRunAction (frame.master)));
			ModMaster.getRunMenuItem (frame.master).setMnemonic (KeyEvent.VK_R);
			ModMaster.getRunMenuItem (frame.master).setAccelerator (
					KeyStroke.getKeyStroke (KeyEvent.VK_R, ActionEvent.CTRL_MASK));
			menu.add (ModMaster.getRunMenuItem (frame.master));
	
			menu.add (ModMaster.getExitAction (frame.master));
	
			mb.add (menu);
	
			menu = new JMenu ("Edit");
			menu.setMnemonic (KeyEvent.VK_E);
	
			menu.add (ModMaster.getAddRegisterAction (frame.master));
			menu.add (ModMaster.getDeleteRegistersAction (frame.master));
			menu.add (ModMaster.getDeleteAllAction (frame.master));

			mb.add (menu);
	
			menu = new JMenu ("View");
			menu.setMnemonic (KeyEvent.VK_V);
	
			item = new JMenuItem (ModMaster.getTraceWindowAction (frame.master));
			item.setMnemonic (KeyEvent.VK_T);
			menu.add (item);
	
			// The item starts selected because Swing tooltips are enabled by default, so the
			// checkbox and ToolTipManager agree until the user first toggles it.
			item2 = new JCheckBoxMenuItem (ModMaster.getToolTipsAction (frame.master));
			item2.setSelected (true);
			item2.setMnemonic (KeyEvent.VK_L);
			item2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F1,
					ActionEvent.SHIFT_MASK));
			menu.add (item2);
	
			mb.add (menu);
	
			menu = new JMenu ("Settings");
			menu.setMnemonic (KeyEvent.VK_S);
	
			// This checkbox and the toolbar toggle share the trace-enable action; each gets its
			// own listener on the tracing data so its tick follows the flag, and the cast needs
			// that data to implement ListenerRegistry.
			item2 = new JCheckBoxMenuItem (ModMaster.getTraceEnableAction (frame.master));
			((ListenerRegistry)ModMaster.getTracing (frame.master)).addListener (
					new MenuStateListener (frame, item2));
			item2.setMnemonic (KeyEvent.VK_T);
			item2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_T,
					ActionEvent.CTRL_MASK));
			menu.add (item2);
	
			menu.add (ModMaster.getGeneralAction (frame.master));
			menu.add (ModMaster.getInterfaceAction (frame.master));
			menu.add (ModMaster.getAddressAction (frame.master));
			menu.add (ModMaster.getBit32Action (frame.master));
			menu.add (ModMaster.getPollingAction (frame.master));
	
			mb.add (menu);
	
			menu = new JMenu ("Command");
			menu.setMnemonic (KeyEvent.VK_C);
	
			// Plain labels act as unselectable section headings within the menu.
			menu.add (new JLabel ("High-level Modbus Commands"));
			menu.add (ModMaster.getReadAction (frame.master));
			menu.add (ModMaster.getWriteAction (frame.master));
			// The poll action also backs a toolbar button, so ConnectionStateListener's enable
			// rule, active with a poller present, applies to both.
			item = new JMenuItem (ModMaster.getPollAction (frame.master));
			item.setMnemonic (KeyEvent.VK_P);
			menu.add (item);
			menu.addSeparator ();

			menu.add (new JLabel ("Low-level Modbus Commands"));
			menu.add (ModMaster.getReadCoilsAction (frame.master));
			menu.add (ModMaster.getReadDiscreteAction (frame.master));
			menu.add (ModMaster.getReadHoldingAction (frame.master));
			menu.add (ModMaster.getReadInputAction (frame.master));
			menu.add (ModMaster.getWriteCoilAction (frame.master));
			menu.add (ModMaster.getWriteHoldingAction (frame.master));
			menu.add (ModMaster.getExceptionStatusAction (frame.master));
			menu.add (ModMaster.getDiagnosticsAction (frame.master));
			menu.add (ModMaster.getCommEventAction (frame.master));
			menu.add (ModMaster.getWriteMultipleCoilsAction (frame.master));
			menu.add (ModMaster.getWriteMultipleHoldingAction (frame.master));
			menu.add (ModMaster.getReportSlaveIdAction (frame.master));
			menu.add (ModMaster.getMaskWriteAction (frame.master));
			menu.add (ModMaster.getReadWriteAction (frame.master));
	
			mb.add (menu);
	
			menu = new JMenu ("Help");
			menu.setMnemonic (KeyEvent.VK_H);
	
			{
				MnemonicAction maction;
				
				// F1 alone opens the manual, while Shift+F1 belongs to the tooltip checkbox.
				maction = new ModMasterManualAction (frame, "Manual", null);
				maction.setMnemonic (KeyEvent.VK_M);
				maction.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0));
				menu.add (maction);

				maction = new HowtosAction (frame, "HOWTOs", null);
				maction.setMnemonic (KeyEvent.VK_H);
				menu.add (maction);

				maction = new FaqAction (frame, "Troubleshooting", null);
				maction.setMnemonic (KeyEvent.VK_T);
				menu.add (maction);
				
				// Register starts disabled in batch mode or when isRestricted() is true.
				// RegisterAction disables it later through getRegisterAction.
				frame.registerAction = new RegisterAction (frame, "Register...", null);
				if (ModMaster.isBatchMode () || frame.master.isRestricted ()) {
					frame.registerAction.setEnabled (false);
				}
				frame.registerAction.setMnemonic (KeyEvent.VK_R);
				menu.add (frame.registerAction);

				maction = new AboutAction (frame, "About", null); 
				maction.setMnemonic (KeyEvent.VK_A);
				menu.add (maction);
			}
			mb.add (menu);
			
			bar = new JToolBar ();
	
			// Toolbar buttons are not focusable, so clicking one leaves keyboard focus where it
			// was, for example in the register table.
			ModMaster.getRunButton (frame.master).setFocusable (false);
			bar.add (ModMaster.getRunButton (frame.master));
	
			{
				JToggleButton b;

				b = new JToggleButton (ModMaster.getTraceEnableAction (frame.master));
				b.setFocusable (false);
				((ListenerRegistry)ModMaster.getTracing (frame.master)).
						addListener (new ButtonStateListener (frame, b));
				bar.add (b);
			}
	
			bar.addSeparator ();
	
			JButton b;
	
			b = new JButton (ModMaster.getPollAction (frame.master));
			b.setFocusable (false);
			bar.add (b);
		}
		c.add (bar, BorderLayout.NORTH);

		// The table is built over the register model's descriptor and array value, cast to
		// FieldForm and ArrayData, and stored on the master, where ConnectionStateListener reads
		// it to cancel edits.
		ModMaster.setRegisterTable (master, new RecordTable ((FieldForm)ModMaster.getRegisterModel (master).getDescriptor (), 
			(ArrayData)ModMaster.getRegisterModel (master).getValue ()));
		c.add (new JScrollPane (ModMaster.getRegisterTable (master)), BorderLayout.CENTER);

		// Closing the window goes through WindowCloseHandler, which calls exitApplication with
		// status 0 on the master.
		addWindowListener (new WindowCloseHandler (this));

		setSize (550, 400);

		// Centre the frame on the screen.
		Dimension ss = Toolkit.getDefaultToolkit ().getScreenSize ();
		// getWidth and getHeight already give 550 and 400 here; on a 1920 by 1080 screen this
		// places the frame at ((1920 - 550) / 2, (1080 - 400) / 2) = (685, 340).
		setLocation ((ss.width - getWidth ()) / 2, (ss.height - getHeight ()) / 2);
	}

	/**
	 * Lets the frame's actions and listeners, which hold only the frame, reach the owning master.
	 */
	static ModMaster getMaster (ModMasterFrame frame) {
		return frame.master;
	}

	static MnemonicAction getRegisterAction (ModMasterFrame frame) {
		return frame.registerAction;
	}
}
