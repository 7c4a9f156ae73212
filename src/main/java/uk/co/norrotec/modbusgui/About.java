package uk.co.norrotec.modbusgui;

import java.awt.Font;
import java.net.URL;
import java.util.Calendar;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.gui.DialogCloseAction;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.gui.WWindow;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.registration.Registration;

public class About {
	public static SimpleDialog createDialog(Frontend amb) {
		final Product product = amb.getProduct();
		DialogCloseAction action = new DialogCloseAction() {
			public void dialogClosing(WWindow dialog) {
				dialog.dispose();
			}
		};

		SimpleDialog dialog = SimpleDialog.createModal(amb.getMainFrame());
		dialog.setCloseAction(action);

		dialog.setTitle(product.getName() + " - About");
		dialog.addCloseButton();

		JPanel panel = new JPanel();
		dialog.setContent(panel);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		final Font heading = new Font("SansSerif", Font.BOLD, 24);
		final Font normal = new Font("SansSerif", Font.PLAIN, 12);
		
		// The logo is looked up on the classpath through the class loader of the product's class.
		URL img = product.getClass().getClassLoader().getResource("image/norrotec.png");
		JLabel label;
		label = new JLabel(new ImageIcon(img));
		// 0.5f centres each component horizontally in the vertical BoxLayout.
		label.setAlignmentX(0.5f);
		panel.add(label);

		label = new JLabel(product.getName() + " " + product.getVersion());
		label.setFont(heading);
		label.setAlignmentX(0.5f);
		panel.add(label);
		
		int year = Calendar.getInstance().get(Calendar.YEAR);

		label = new JLabel("Copyright (C) Example Corp 2002-" + year);
		label.setAlignmentX(0.5f);
		panel.add(label);

		label = new JLabel("All Rights Reserved");
		label.setAlignmentX(0.5f);
		panel.add(label);

		StringBuilder text = new StringBuilder();
		
		text.append("<html><br>");

		text.append("Registration details:<ul>");
		String[] details = Registration.description(product.getCode(),
				product.getMajorVersion());
		// Starts at 1, so details[0] is left out of the list.
		for (int i = 1; i < details.length; i++)
			text.append("<li>" + details[i] + "</li>");
		text.append("</ul>");

		text.append("Environment:<ul>");
		// If neither bit-width property is set, the bit suffix is omitted.
		String arch = System.getProperty("sun.arch.data.model");
		if (arch == null)
			arch = System.getProperty("com.ibm.vm.bitmode");
		String osarch = arch == null ? "" : (" " + arch + "-bit");
		text.append("<li>" + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + "</li>");
		text.append("<li>" + System.getProperty("java.vendor") + " "
				+ System.getProperty("java.version") + osarch + "</li>");
		text.append("<li>" + System.getProperty("java.home") + "</li>");
		text.append("<li>Serial comms library is "
				+ (SerialConnection.isAvailable() ? "" : "not ") + "loaded</li>");
		text.append("</ul>");
		
		text.append("Web site: http://www.vendor.example<br>");
		text.append("Email: support@vendor.example<br>");

		text.append("<br>");

		JEditorPane text2 = new JEditorPane();
		// Makes the HTML pane use the font and background set below, with the font taken from a
		// fresh JLabel so the text matches the labels above.
		text2.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
		text2.setBackground(panel.getBackground());
		text2.setFont(new JLabel().getFont());
		text2.setEditable(false);
		text2.setContentType("text/html");
		text2.setText(text.toString());
		text2.setAlignmentX(0.5f);
		panel.add(text2);

		dialog.setMinimumSize(500, 400);
		return dialog;
	}
}
