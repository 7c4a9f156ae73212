/*
 * Runs a multi-step product registration dialog: one JFrame whose content pane is a CardLayout of
 * panels, each identified by a tag and switched with show. The shared Details record, plus the key
 * and licence fields, carry input from one card to the next. Name and licence cards fill newUser,
 * newCompany and licence. Key cards parse and check a Key, and then either commit it through
 * saveKey or apply an upgrade directly. Every path that ends without exiting hides the frame and
 * reports to the callback; Cancel, No, Escape and the close button all go through one cancel
 * action.
 */
package uk.co.norrotec.registration;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.norrotec.util.Browser;

/**
 * Card listeners all read and write the same instance fields, so what a card does depends on what
 * earlier cards stored.
 */
class Gui {
    private String productName;
	/**
	 * Shared registration record that every card reads and updates; each commit point writes it
	 * through Registration.saveRegistration.
	 */
	private Details details;
	/**
	 * Holds the key parsed by the last Register click. It is kept here because the date card's
	 * Continue calls saveKey later, and saveKey stores this value.
	 */
	private Key key;
    /**
     * When non-null, upgrade routes replace licence entry. Eval1 hides its licence field, eval2
     * gains an Upgrade button, and full1 and the reminder lead to upgradev. It is also passed to
     * getProductId.
     */
    private Details oldVersion;
	/**
	 * Licence number typed on eval1 or full1. Full2 displays it and sends it with its key request.
	 */
	private String licence;
	/**
	 * Told once when registration ends without exiting, with true for a full registration and
	 * false for an evaluation.
	 */
	private Registration.Callback callback;

    private JFrame dialog;
    private JRootPane rootPane;
    private Container contentPane;
    private CardLayout cardLayout;
    /**
     * Maps each card's tag to the card so show can run the right initialize; the same tag names
     * the panel inside cardLayout.
     */
    private Map<String, Card> cards;
    /**
     * Shared by every Cancel and No button, the Escape key and the window close button.
     */
    private Action cancelAction;

    Gui(String productName, Details details, Details oldVersion,
            Registration.Callback callback) {
        this.productName = productName;
        this.details = details;
        this.oldVersion = oldVersion;
        this.callback = callback;

        key = null;
        licence = "";

        // Any Throwable from creating the frame prints its message and a hint, then ends the
        // process with status 18.
        try {
			dialog = new JFrame();
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			System.err.println("You need to have an X-server running.");
			System.exit(18);
		}
		URL imageUrl = Gui.class.getClassLoader().getResource(
				"image/wingsn32.png");
		dialog.setIconImage(new ImageIcon(imageUrl).getImage());
		dialog.setTitle(productName + " Registration - Norrotec");
		contentPane = dialog.getContentPane();
		cardLayout = new CardLayout();
		contentPane.setLayout(cardLayout);

		// Cancelling keeps the program running only for status 2 or 4. For example, status 4 gives
		// exitCode 1 and fullRegistration true, while any other status exits with 19 before
		// anything is saved. When it continues, pending changes are saved first, then the checker
		// starts, then the callback is told.
		cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				dialog.setVisible(false);
				// Status 2 is an evaluation registration, 4 a full one
				int exitCode = details.status == 2
						|| details.status == 4 ? 1 : 0;
				boolean fullRegistration = details.status == 4;
				if (exitCode == 0)
					System.exit(19);
				if (details.writeRequired)
					Registration.saveRegistration(details);
				Registration.startChecker(details.product, details.majorVersion);
				callback.registered(fullRegistration);
			}
		};

		// The title-bar close goes through cancelAction instead of disposing the frame, so it
		// follows the same exit-or-continue rule. The event is passed as null because the action
		// never reads it.
		dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				cancelAction.actionPerformed(null);
			}
		});
		rootPane = dialog.getRootPane();
		// Escape anywhere inside the frame triggers the cancel action through the root pane's
		// input and action maps.
		rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		rootPane.getActionMap().put("cancel", cancelAction);

		cards = new HashMap<String, Card>();

		// Each card is built once here. Constructors read oldVersion and productName, and
		// RemindCard computes its day count now, so card texts stay fixed for the dialog's
		// lifetime.
		addCard(new Eval1Card());
		addCard(new Eval2Card());
		addCard(new Full1Card());
		addCard(new Full2Card());
		addCard(new RemindCard());
		addCard(new DateCard());
		addCard(new UpgradeVCard());
		addCard(new UpgradeLCard());

		// Packing after all cards are added sizes the frame to the largest card, because
		// CardLayout takes the biggest preferred size.
		dialog.pack();
		dialog.setLocationRelativeTo(null);
	}

	/**
	 * Registers the panel under the card's tag in the layout and the card under the same tag in
	 * the map; a repeated tag replaces the earlier map entry.
	 */
	private void addCard(Card card) {
		contentPane.add(card.getPanel(), card.getTag());
		cards.put(card.getTag(), card);
	}

	/**
	 * Switches to the tagged card, runs its initialize, restores the frame if minimized and makes
	 * it visible. Initialize runs after the switch so it can redirect with another show, as full1
	 * does with an old version; the inner call's card then stays on top. An unknown tag throws
	 * IllegalArgumentException.
	 */
	void show(String tag) {
		Card card = cards.get(tag);
		if (card == null)
			throw new IllegalArgumentException("Bad tag: " + tag);
		cardLayout.show(contentPane, card.getTag());
		card.initialize();
		dialog.setExtendedState(Frame.NORMAL);
		dialog.setVisible(true);
	}

	/**
	 * Opens the given page under the fixed site base with the query appended after '?'. The query
	 * is inserted as is, so callers encode each value with encodeParam first.
	 */
	void browse(String page, String query) {
		try {
			Browser.browse(new URI("https://norrotec.co.uk/" + page + "?"
					+ query));
		} catch (URISyntaxException e) {
			// Cannot happen
		}
	}

	/**
	 * Trims and form-encodes one query value as UTF-8. For example, " My Company & Sons " becomes
	 * "My+Company+%26+Sons".
	 */
	String encodeParam(String s) {
		String param = s.trim();
		try {
			param = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// Cannot happen
		}
		return param;
	}

	/**
	 * A licence needs at least three characters with 'c' second. The first character and the
	 * remainder go to Crypt.decrypt, and a null result rejects it. For "" or "Ac" the length check
	 * fails first, which also keeps charAt from throwing; for "AbXYZ" the 'c' check fails before
	 * any decrypt.
	 */
	public boolean isValidLicence(String licence) {
		return licence.length() > 2 && licence.charAt(1) == 'c'
				&& Crypt.decrypt(licence.substring(2), licence.charAt(0)) != null;
	}

	/**
	 * Commits the pending name, company and the parsed key, saves, then branches on details.status
	 * as it stands after saving. Status 2 or 4 closes the dialog, starts the checker and reports
	 * evaluation or full. Any other status leaves the dialog open, shows an expiry message and
	 * moves to full1, or to upgradev when there is an old version. The key field must already hold
	 * the key from a Register handler.
	 */
	private void saveKey() {
		details.user = details.newUser;
		details.company = details.newCompany;
		details.setKey(key);
		Registration.saveRegistration(details);
		switch (details.status) {
		case 2:
			dialog.setVisible(false);
			Registration.startChecker(details.product, details.majorVersion);
			callback.registered(false);
			break;
		case 4:
			dialog.setVisible(false);
			Registration.startChecker(details.product, details.majorVersion);
			callback.registered(true);
			break;
		default:
			JOptionPane.showMessageDialog(dialog, "Your evaluation period for\n"
					+ productName + " has expired.", "Error",
					JOptionPane.ERROR_MESSAGE);
			show(oldVersion == null ? "full1" : "upgradev");
			break;
		}
	}

	/**
	 * Right-aligned row of buttons. addButton returns the button so a card can enable it or make
	 * it the Enter default.
	 */
	private class ButtonPanel extends JPanel {
		ButtonPanel() {
			setLayout(new FlowLayout(FlowLayout.RIGHT));
		}

		JButton addButton(String title, ActionListener listener) {
			JButton button = new JButton(title);
			// Clicking the button does not pull focus from the text field being edited.
			button.setRequestFocusEnabled(false);
			button.addActionListener(listener);
			add(button);
			return button;
		}
	}

	/**
	 * Starting constraints for one grid cell: no stretching, top-left anchor, 2-pixel vertical and
	 * 5-pixel horizontal padding. Callers then adjust gridx, gridwidth or anchor.
	 */
	private static GridBagConstraints createConstraints(int x, int y) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(2, 5, 2, 5);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		return constraints;
	}

	/**
	 * Puts a label in column 0 and a 30-column text field in column 1 of the row. The card's
	 * fieldChanged then runs after every edit, on Enter, and on permanent focus loss. Read-only
	 * fields are wired too, so setText in initialize also refreshes the card's buttons.
	 */
	private JTextField addField(String label, JPanel panel, int row,
			boolean editable, final FieldListener listener) {
		JLabel prompt = new JLabel(label);
		JTextField field = new JTextField(30);
		field.setEditable(editable);
		prompt.setLabelFor(field);
		GridBagConstraints constraints = createConstraints(0, row);
		panel.add(prompt, constraints);
		// Reusing the constraints object for the field works because GridBagLayout copies the
		// constraints when a component is added.
		constraints.gridx = 1;
		panel.add(field, constraints);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) {
				listener.fieldChanged();
			}

			public void removeUpdate(DocumentEvent event) {
				listener.fieldChanged();
			}

			public void changedUpdate(DocumentEvent event) {
				listener.fieldChanged();
			}
		});
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				listener.fieldChanged();
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
			}

			public void focusLost(FocusEvent event) {
				// Temporary focus loss, such as switching to another window, is ignored; only a
				// real focus move triggers an update.
				if (!event.isTemporary())
					listener.fieldChanged();
			}
		});
		return field;
	}

	/**
	 * Adds a read-only HTML block spanning both columns and styled like a label.
	 * HONOR_DISPLAY_PROPERTIES makes the pane use the font set here, and its background matches
	 * the panel. The text uses <br> for line breaks, and the leading break adds space above it.
	 */
	private void addText(JPanel panel, int row, String text) {
		JEditorPane pane = new JEditorPane();
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES,
				Boolean.TRUE);
		pane.setBackground(panel.getBackground());
		pane.setFont(new JLabel().getFont());
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.setText("<html><br>" + text);
		GridBagConstraints constraints = createConstraints(0, row);
		constraints.gridwidth = 2;
		panel.add(pane, constraints);
	}

	/**
	 * The button row sits in column 1 anchored east, so it lines up with the right edge under the
	 * fields.
	 */
	private ButtonPanel addButtonPanel(JPanel panel, int row) {
		ButtonPanel buttonPanel = new ButtonPanel();
		GridBagConstraints constraints = createConstraints(1, row);
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(buttonPanel, constraints);
		return buttonPanel;
	}

	/**
	 * One dialog step. Its tag names it in both cardLayout and the cards map, and initialize runs
	 * on every show to load current values and pick the default button.
	 */
	private interface Card {
		String getTag();

		JPanel getPanel();

		void initialize();
	}

	/**
	 * Called whenever one of a card's text fields changes, so the card can recompute which buttons
	 * are enabled.
	 */
	private interface FieldListener {
		void fieldChanged();
	}

	/**
	 * First step: collects user and company, plus an optional licence when there is no old
	 * version, then moves to eval2 or full2.
	 */
	private class Eval1Card implements Card, FieldListener {
		private JPanel panel = new JPanel();
		private JButton applyButton;
		private JTextField userField;
		private JTextField companyField;
		private JTextField licenceField;

		Eval1Card() {
			panel.setLayout(new GridBagLayout());
			int row = 0;
			String text = ""
					+ "Before you can use "
					+ productName
					+ " you need to obtain a<br>"
					+ "registration key (evaluation keys are free).<br><br>"
					+ "Please enter your name and company name (enter 'None'<br>"
					+ "for the company name if you are a private individual).<br><br>";
			// Licence entry appears only without an old version; with one, licenceField stays null
			// and Continue always leads to eval2.
			if (oldVersion == null)
				text += "If you have purchased a licence, enter the licence number.<br>"
						+ "<br>If you want an evaluation key, leave the licence field empty.<br><br>";
			text += "Then click the 'Continue' button.<br><br>";
			addText(panel, row++, text);
			userField = addField("User", panel, row++, true, this);
			companyField = addField("Company", panel, row++, true, this);
			if (oldVersion == null)
				licenceField = addField("Licence", panel, row++, true, this);
			else
				licenceField = null;
			ButtonPanel buttonPanel = addButtonPanel(panel, row++);
			applyButton = buttonPanel.addButton("Continue", new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							// Input is trimmed and stored as newUser and newCompany; user and
							// company themselves change only in saveKey.
							details.newUser = userField.getText().trim();
							details.newCompany = companyField.getText().trim();
							if (licenceField == null)
								licence = "";
							else
								licence = licenceField.getText().trim();
							if (details.newUser.equals("")
									|| details.newCompany.equals("")) {
								JOptionPane.showMessageDialog(dialog,
										"You must enter a user name and a company name",
										"Error", JOptionPane.ERROR_MESSAGE);
							} else {
								// Details are saved before moving on. An empty licence and one
								// that fails isValidLicence both lead to eval2; only a valid
								// licence leads to full2.
								Registration.saveRegistration(details);
								if (licence.equals("") || !isValidLicence(licence))
									show("eval2");
								else
									show("full2");
							}
						}
					});
			// Continue starts disabled. fieldChanged enables it once user and company are both
			// non-blank, and the setText calls in initialize trigger that check.
			applyButton.setEnabled(false);
			buttonPanel.addButton("Cancel", cancelAction);
		}

		/**
		 * Reloads the pending name and company. The licence field is not refilled, so it keeps
		 * whatever was typed earlier on this card.
		 */
		public void initialize() {
			userField.setText(details.newUser);
			companyField.setText(details.newCompany);
			userField.requestFocusInWindow();
			rootPane.setDefaultButton(applyButton);
		}

		/**
		 * Whitespace-only text counts as empty because of trim; for example, "   " keeps Continue
		 * disabled.
		 */
		public void fieldChanged() {
			String user = userField.getText().trim();
			String company = companyField.getText().trim();
			applyButton.setEnabled(!user.equals("") && !company.equals(""));
		}

		public JPanel getPanel() {
			return panel;
		}

		public String getTag() {
			return "eval1";
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean hasUnappliedChanges() {
			return false;
		}

		public boolean hasError() {
			return false;
		}
	}

    /**
     * Evaluation key step: shows the pending name, company and product ID read-only, lets the user
     * request a key from the website, and checks a pasted key.
     */
    private class Eval2Card implements Card, FieldListener {
        private JPanel panel = new JPanel();
        private JButton getKeyButton;
        private JButton upgradeButton;
        private JButton applyButton;
        private JTextField userField;
        private JTextField companyField;
        private JTextField idField;
        private JTextField keyField;

        Eval2Card() {
            panel.setLayout(new GridBagLayout());
            int row = 0;
            userField = addField("User", panel, row++, false, this);
            companyField = addField("Company", panel, row++, false, this);
            idField = addField("Product ID", panel, row++, false, this);
            String text;
            if (oldVersion == null)
                text =  "Please click 'Get key' to go to the registration page of the"
                        + "<br>Norrotec web site (https://norrotec.co.uk/eval_register.php)"
                        + "<br>and use the details displayed above to obtain an"
                        + "<br>evaluation registration key.<br>";
            else
                text =  "If you want to evaluate " + productName
                        + ", click 'Get Key' to<br>"
                        + "to go to the registration page of the Norrotec<br>"
                        + "web site (https://norrotec.co.uk/eval_register.php)<br>"
                        + "and use the details displayed above to obtain an<br>"
                        + "evaluation registration key.<br>"
                        + "If you want to upgrade " + productName
                        + ", click 'Upgrade' to<br>"
                        + "to go to the upgrade page of the Norrotec<br>"
                        + "web site (https://norrotec.co.uk/upgradev.php)<br>"
                        + "and use the details displayed above to purchase an<br>"
                        + "upgraded registration key.<br>";
            addText(panel, row++, text);
			ButtonPanel buttonPanel1 = addButtonPanel(panel, row++);
			getKeyButton = buttonPanel1.addButton("Get key",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							// Sends the displayed values, each trimmed and encoded, as user,
							// company and code; for example, user "A B" becomes user=A+B.
							String query = "user="
									+ encodeParam(userField.getText())
									+ "&" + "company="
									+ encodeParam(companyField.getText())
									+ "&" + "code=" + encodeParam(idField.getText());
							browse("eval_register.php", query);
						}
					});
            // The Upgrade button exists only with an old version. It sends the same query to the
            // upgrade page.
            if (oldVersion != null) {
				upgradeButton = buttonPanel1.addButton("Upgrade",
						new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								String query = "user="
										+ encodeParam(userField.getText())
										+ "&" + "company="
										+ encodeParam(companyField.getText())
										+ "&" + "code="
										+ encodeParam(idField.getText());
								browse("upgradev.php", query);
							}
						});
            }
			addText(panel, row++,
					"Enter the registration key below "
							+ "and then click 'Register'.<br>");
			keyField = addField("Key", panel, row++, true, this);
			ButtonPanel buttonPanel2 = addButtonPanel(panel, row++);
			applyButton = buttonPanel2.addButton("Register",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							String regKey = keyField.getText().trim();
							if (regKey.equals("")) {
								JOptionPane.showMessageDialog(dialog,
										"You must enter a registration key",
										"Error", JOptionPane.ERROR_MESSAGE);
							} else {
								// A null from Key.create counts as invalid. The key is checked
								// against newUser and newCompany because the committed names only
								// change in saveKey. A valid key whose date check fails goes to
								// the date card, whose Continue still calls saveKey with this key.
								key = Key.create(regKey);
								if (key == null
										|| !key.isValid(details, details.newUser,
												details.newCompany))
									JOptionPane.showMessageDialog(dialog,
											"Invalid key", "Error",
											JOptionPane.ERROR_MESSAGE);
								else if (key.checkDate())
									saveKey();
								else
									show("date");
							}
						}
					});
            applyButton.setEnabled(false);
            buttonPanel2.addButton("Cancel", cancelAction);
        }

        /**
         * Fills the read-only fields from details; getProductId receives oldVersion even when it
         * is null. Get key is the Enter default until a key is typed.
         */
        public void initialize() {
            userField.setText(details.newUser);
            companyField.setText(details.newCompany);
            idField.setText(details.getProductId(oldVersion));
            keyField.requestFocusInWindow();
            rootPane.setDefaultButton(getKeyButton);
        }

        /**
         * Register becomes enabled and the Enter default once the key field has non-blank text;
         * otherwise Enter goes back to Get key. Changes to the read-only fields land here too, but
         * only the key field decides.
         */
        public void fieldChanged() {
            String regKey = keyField.getText().trim();
            applyButton.setEnabled(!regKey.equals(""));
            rootPane.setDefaultButton(regKey.equals("") ? getKeyButton : applyButton);
        }

        public JPanel getPanel() {
            return panel;
        }

        public String getTag() {
            return "eval2";
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean hasUnappliedChanges() {
            return false;
        }

        public boolean hasError() {
            return false;
        }
    }

    /**
     * Purchase step after evaluation: links to the purchase page and collects name, company and a
     * licence number, then moves to full2 or eval2.
     */
    private class Full1Card implements Card, FieldListener {
        private JPanel panel = new JPanel();
        private JButton purchaseButton;
        private JButton applyButton;
        private JTextField userField;
        private JTextField companyField;
        private JTextField licenceField;

        Full1Card() {
            panel.setLayout(new GridBagLayout());
            int row = 0;
            addText(panel, row++, ""
                    + "To continue using " + productName
                    + " after the evaluation<br>"
                    + "period, you need to purchase a licence.<br>"
                    + "Please click 'Purchase' to go to the purchase page of the<br>"
                    + "Norrotec web site (https://norrotec.co.uk/purchase.php).<br>");
            purchaseButton = addButtonPanel(panel, row++).addButton("Purchase",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            // Product number for the purchase page is (majorVersion - 1) * 50 +
                            // product, so major version 3 with product 7 gives 107.
                            int productType = (details.majorVersion - 1) * 50
                                    + details.product;
                            String query = "product=" + productType;
                            browse("purchase.php", query);
                        }
                    });
            addText(panel, row++, ""
                    + "When you have received your licence number,<br>"
                    + "enter your name, company name (enter 'None' for<br>"
                    + "the company name if you are a private individual)<br>"
                    + "and licence number below, and click the 'Continue'<br>"
                    + "button.<br><br>");
            userField = addField("User", panel, row++, true, this);
            companyField = addField("Company", panel, row++, true, this);
            licenceField = addField("Licence", panel, row++, true, this);
            ButtonPanel buttonPanel = addButtonPanel(panel, row++);
            applyButton = buttonPanel.addButton("Continue",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            details.newUser = userField.getText().trim();
                            details.newCompany = companyField.getText().trim();
                            // Writes the shared licence field, which full2 then displays and
                            // sends.
                            licence = licenceField.getText().trim();
                            if (details.newUser.equals("")
                                    || details.newCompany.equals("")
                                    || licence.equals("")) {
                                JOptionPane
                                        .showMessageDialog(
                                                dialog,
                                                "You must enter a user name, a company name, and the licence number",
                                                "Error", JOptionPane.ERROR_MESSAGE);
                            } else {
                                // All three fields are non-empty by this point, so the choice
                                // rests on isValidLicence alone. A failing licence sends the user
                                // to eval2 rather than back to this card.
                                Registration.saveRegistration(details);
                                if (licence.equals("") || !isValidLicence(licence))
                                    show("eval2");
                                else
                                    show("full2");
                            }
                        }
                    });
            buttonPanel.addButton("Cancel", cancelAction);
        }

        /**
         * With an old version this card immediately redirects to upgradev. Otherwise it refills
         * name, company and licence, which fires fieldChanged. Purchase is then made the default,
         * overriding whatever fieldChanged chose.
         */
        public void initialize() {
            if (oldVersion != null) {
                show("upgradev");
            } else {
                userField.setText(details.newUser);
                companyField.setText(details.newCompany);
                licenceField.setText(licence);
                userField.requestFocusInWindow();
                rootPane.setDefaultButton(purchaseButton);
            }
        }

        /**
         * The local licence shadows the outer field, so this check reads the text box without
         * changing the stored value. Continue is enabled and made the Enter default only when all
         * three trimmed fields are non-empty.
         */
        public void fieldChanged() {
            String user = userField.getText().trim();
            String company = companyField.getText().trim();
            String licence = licenceField.getText().trim();
            boolean enabled = !user.equals("") && !company.equals("")
                    && !licence.equals("");
            applyButton.setEnabled(enabled);
            rootPane.setDefaultButton(enabled ? applyButton : purchaseButton);
        }

        public JPanel getPanel() {
            return panel;
        }

        public String getTag() {
            return "full1";
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean hasUnappliedChanges() {
            return false;
        }

        public boolean hasError() {
            return false;
        }
    }

	/**
	 * Full key step: shows name, company, licence and product ID read-only, requests a full key
	 * from the website with all four, and checks a pasted key.
	 */
	private class Full2Card implements Card, FieldListener {
		private JPanel panel = new JPanel();
		private JButton getKeyButton;
		private JButton applyButton;
		private JTextField userField;
		private JTextField companyField;
		private JTextField licenceField;
		private JTextField idField;
		private JTextField keyField;

		Full2Card() {
			panel.setLayout(new GridBagLayout());
			int row = 0;
			userField = addField("User", panel, row++, false, this);
			companyField = addField("Company", panel, row++, false, this);
			licenceField = addField("Licence", panel, row++, false, this);
			idField = addField("Product ID", panel, row++, false, this);
			addText(panel, row++, ""
					+ "Please click 'Get key' to go to the registration page of the<br>"
					+ "Norrotec web site (https://norrotec.co.uk/full_register.php)<br>"
					+ "and use the details displayed above to obtain a full<br>"
					+ "registration key.<br>");
			getKeyButton = addButtonPanel(panel, row++).addButton("Get key",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							// Unlike eval2, the query also carries the licence number.
							String query = "user="
									+ encodeParam(userField.getText()) + "&"
									+ "company="
									+ encodeParam(companyField.getText())
									+ "&" + "code="
									+ encodeParam(idField.getText()) + "&"
									+ "licence="
									+ encodeParam(licenceField.getText());
							browse("full_register.php", query);
						}
					});
			addText(panel, row++, ""
					+ "Enter the full registration key below "
					+ "and then click 'Register'.<br>");
			keyField = addField("Key", panel, row++, true, this);
			ButtonPanel buttonPanel = addButtonPanel(panel, row++);
			applyButton = buttonPanel.addButton("Register",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							String regKey = keyField.getText().trim();
							if (regKey.equals("")) {
								JOptionPane.showMessageDialog(dialog,
										"You must enter a registration key",
										"Error", JOptionPane.ERROR_MESSAGE);
							} else {
								// Parsing and the name check match eval2; the next branches depend
								// on the kind of key.
								key = Key.create(regKey);
								if (key == null
										|| !key.isValid(details, details.newUser,
												details.newCompany)) {
									JOptionPane.showMessageDialog(dialog,
											"Invalid key", "Error",
											JOptionPane.ERROR_MESSAGE);
								} else if (!key.isFullLicence()
										&& !key.isManual()) {
									if (details.status == 2) {
										if (key.expiry == details.key.expiry) {
											if (key.checkDate())
												saveKey();
											else
												show("date");
										} else {
											dialog.setVisible(false);
											if (details.writeRequired)
												Registration
														.saveRegistration(details);
											Registration.startChecker(
													details.product,
													details.majorVersion);
											callback.registered(false);
										}
									} else
										JOptionPane
												.showMessageDialog(
														dialog,
														"Your evaluation period for\nthis product has expired.",
														"Error",
														JOptionPane.ERROR_MESSAGE);
								} else if (key.checkDate()) {
									saveKey();
								} else {
									show("date");
								}
							}
						}
					});
			buttonPanel.addButton("Cancel", cancelAction);
		}

		/**
		 * Refills every read-only field, including the shared licence, each time the card is
		 * shown; Get key is the Enter default until a key is typed.
		 */
		public void initialize() {
			userField.setText(details.newUser);
			companyField.setText(details.newCompany);
			licenceField.setText(licence);
			idField.setText(details.getProductId(oldVersion));
			keyField.requestFocusInWindow();
			rootPane.setDefaultButton(getKeyButton);
		}

		/**
		 * Enter switches from Get key to Register as soon as the key field has non-blank text.
		 */
		public void fieldChanged() {
			String regKey = keyField.getText().trim();
			boolean enabled = !regKey.equals("");
			applyButton.setEnabled(enabled);
			rootPane.setDefaultButton(enabled ? applyButton : getKeyButton);
		}

		public JPanel getPanel() {
			return panel;
		}

		public String getTag() {
			return "full2";
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean hasUnappliedChanges() {
			return false;
		}

		public boolean hasError() {
			return false;
		}
	}

	/**
	 * Reminder shown during evaluation: gives the days left and offers purchase (full1) or, with
	 * an old version, upgrade (upgradev). No runs the cancel action.
	 */
	private class RemindCard implements Card {
		private JPanel panel = new JPanel();
		private JButton yesButton;

		RemindCard() {
			panel.setLayout(new GridBagLayout());
			int row = 0;
			// daysLeft is read once when the dialog is built, so the message does not change while
			// it stays open. A value of 1 or less, including 0 or a negative number, reads
			// "today."; for example, 5 reads "in 5 days."
			int daysLeft = details.daysLeft();
			String text = ""
					+ "Your evaluation period for " + productName + "<br>"
					+ "will expire "
					+ (daysLeft <= 1 ? "today." : "in " + daysLeft + " days.<br>")
					+ "<br>" + "To continue using " + productName
					+ " after the<br>" + " evaluation period, you need to purchase<br>";
			if (oldVersion == null) {
				text += " a product licence.<br><br>"
						+ "Do you want to purchase a licence now?<br>";
			} else {
				text += " an upgrade.<br><br>"
						+ "Do you want to purchase an upgrade now?<br>";
			}
			addText(panel, row++, text);
			ButtonPanel buttonPanel = addButtonPanel(panel, row++);
			yesButton = buttonPanel.addButton("Yes", new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					show(oldVersion == null ? "full1" : "upgradev");
				}
			});
			buttonPanel.addButton("No", cancelAction);
		}

		public void initialize() {
			rootPane.setDefaultButton(yesButton);
		}

		public JPanel getPanel() {
			return panel;
		}

		public String getTag() {
			return "remind";
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean hasUnappliedChanges() {
			return false;
		}

		public boolean hasError() {
			return false;
		}
	}

	/**
	 * Warning shown when a new key fails its date check. Continue calls saveKey on the key already
	 * held in the key field. Cancel, the Enter default, runs the cancel action, which never calls
	 * setKey, so the new key is not stored in details.
	 */
	private class DateCard implements Card {
		private JPanel panel = new JPanel();
		private JButton continueButton;
		private JButton cancelButton;

		DateCard() {
			panel.setLayout(new GridBagLayout());
			int row = 0;
			addText(panel, row++, ""
					+ "The date on your computer may be set incorrectly.<br><br>"
					+ "If you do not correct the date before continuing,<br>"
					+ "the evaluation period may be affected.<br>");
			ButtonPanel buttonPanel = addButtonPanel(panel, row++);
			continueButton = buttonPanel.addButton("Continue",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							saveKey();
						}
					});
			cancelButton = buttonPanel.addButton("Cancel", cancelAction);
		}

		public void initialize() {
			rootPane.setDefaultButton(cancelButton);
		}

		public JPanel getPanel() {
			return panel;
		}

		public String getTag() {
			return "date";
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean hasUnappliedChanges() {
			return false;
		}

		public boolean hasError() {
			return false;
		}
	}

    /**
     * Version upgrade step: shows the product ID, sends it to the upgrade page, and accepts only a
     * full key.
     */
    private class UpgradeVCard implements Card, FieldListener {
        private JPanel panel = new JPanel();
        private JButton upgradeButton;
        private JButton applyButton;
        private JTextField idField;
        private JTextField keyField;

        UpgradeVCard() {
            panel.setLayout(new GridBagLayout());
            int row = 0;
            idField = addField("Product ID", panel, row++, false, this);
            addText(panel, row++, ""
                    + "Please click 'Upgrade' to go to the upgrade page of the<br>"
                    + "Norrotec web site (https://norrotec.co.uk/upgradev.php)<br>"
                    + "and use the Product ID displayed above to obtain an<br>"
                    + "upgraded registration key.<br>");
            upgradeButton = addButtonPanel(panel, row++).addButton("Upgrade",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            // Only the product ID is sent, since this card has no name fields.
                            String query = "code="
                                    + encodeParam(idField.getText());
                            browse("upgradev.php", query);
                        }
                    });
            addText(panel, row++, ""
                    + "Enter the upgraded registration key below "
                    + "and then click 'Register'.<br>");
            keyField = addField("New key", panel, row++, true, this);
            ButtonPanel buttonPanel = addButtonPanel(panel, row++);
            applyButton = buttonPanel.addButton("Register",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            String regKey = keyField.getText().trim();
                            if (regKey.equals("")) {
                                JOptionPane.showMessageDialog(dialog,
                                        "You must enter a registration key",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            } else {
                                // The key must parse, be a full licence, and match the committed
                                // user and company, since no new names are entered on this path.
                                // On success it is stored and saved, and the dialog closes
                                // reporting a full registration. Unlike saveKey, there is no date
                                // check, no status branch and no checker start.
                                key = Key.create(regKey);
                                if (key == null
                                        || !key.isFullLicence()
                                        || !key.isValid(details, details.user,
                                                details.company)) {
                                    JOptionPane.showMessageDialog(dialog,
                                            "Invalid key", "Error",
                                            JOptionPane.ERROR_MESSAGE);
                                } else {
                                    details.setKey(key);
                                    Registration.saveRegistration(details);
                                    dialog.setVisible(false);
                                    callback.registered(true);
                                }
                            }
                        }
                    });
            buttonPanel.addButton("Cancel", cancelAction);
        }

        /**
         * Upgrade is the Enter default until a key is typed.
         */
        public void initialize() {
            idField.setText(details.getProductId(oldVersion));
            keyField.requestFocusInWindow();
            rootPane.setDefaultButton(upgradeButton);
        }

        public void fieldChanged() {
            String regKey = keyField.getText().trim();
            boolean enabled = !regKey.equals("");
            applyButton.setEnabled(enabled);
            rootPane.setDefaultButton(enabled ? applyButton : upgradeButton);
        }

        public JPanel getPanel() {
            return panel;
        }

        public String getTag() {
            return "upgradev";
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean hasUnappliedChanges() {
            return false;
        }

        public boolean hasError() {
            return false;
        }
    }

    /**
     * Licence upgrade step: shows the current key as text, sends it to a separate upgrade page,
     * and accepts a new full key.
     */
    private class UpgradeLCard implements Card, FieldListener {
        private JPanel panel = new JPanel();
        private JButton upgradeButton;
        private JButton applyButton;
        private JTextField oldKeyField;
        private JTextField newKeyField;

        UpgradeLCard() {
            panel.setLayout(new GridBagLayout());
            int row = 0;
            oldKeyField = addField("Old key", panel, row++, false, this);
            addText(panel, row++,
                    ""
                            + "If you want to upgrade to a later version, please download<br>"
                            + "the later version, run it, and use its registration dialog<br>"
                            + "to upgrade.<br>"
                            + "<br>"
                            + "If you want to upgrade to a less restrictive licence,<br>"
                            + "please click 'Upgrade' to go to the upgrade page of the<br>"
                            + "Norrotec web site (https://norrotec.co.uk/upgradel.php)<br>"
                            + "and use the registration key displayed above to obtain an<br>"
                            + "upgraded registration key.<br>");
            upgradeButton = addButtonPanel(panel, row++).addButton("Upgrade",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            String query = "code="
                                    + encodeParam(oldKeyField.getText());
                            browse("upgradel.php", query);
                        }
                    });
            addText(panel, row++, ""
                    + "Enter the upgraded registration key below "
                    + "and then click 'Register'.<br>");
            newKeyField = addField("New key", panel, row++, true, this);
            ButtonPanel buttonPanel = addButtonPanel(panel, row++);
            applyButton = buttonPanel.addButton("Register",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            String regKey = newKeyField.getText().trim();
                            if (regKey.equals("")) {
                                JOptionPane.showMessageDialog(dialog,
                                        "You must enter a registration key",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                            } else {
                                // Uses the same checks and commit as upgradev: a full licence
                                // matching the committed names, then save and close without a date
                                // check.
                                key = Key.create(regKey);
                                if (key == null
                                        || !key.isFullLicence()
                                        || !key.isValid(details, details.user,
                                                details.company)) {
                                    JOptionPane.showMessageDialog(dialog,
                                            "Invalid key", "Error",
                                            JOptionPane.ERROR_MESSAGE);
                                } else {
                                    details.setKey(key);
                                    Registration.saveRegistration(details);
                                    dialog.setVisible(false);
                                    callback.registered(true);
                                }
                            }
                        }
                    });
            buttonPanel.addButton("Cancel", cancelAction);
        }

        /**
         * Reads details.key, so this card needs an existing key whenever it is shown.
         */
        public void initialize() {
            oldKeyField.setText(details.key.encodeStr());
            newKeyField.requestFocusInWindow();
            rootPane.setDefaultButton(upgradeButton);
        }

        /**
         * As in the other key cards, non-blank text enables Register and makes it the Enter
         * default.
         */
        public void fieldChanged() {
            String regKey = newKeyField.getText().trim();
            boolean enabled = !regKey.equals("");
            applyButton.setEnabled(enabled);
            rootPane.setDefaultButton(enabled ? applyButton : upgradeButton);
        }

        public JPanel getPanel() {
            return panel;
        }

        public String getTag() {
            return "upgradel";
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean hasUnappliedChanges() {
            return false;
        }

        public boolean hasError() {
            return false;
        }
    }
}
