package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field in which the value of a {@link MirroredField} can be
 * edited while this field is set to mirror it.
 */
public class MirrorField {

    private final JPanel panel;
    private final JTextField field;
    private final JLabel label;
    private MirroredField mirrored;
    private boolean hasFocus;

    public MirrorField() {
        mirrored = null;
        hasFocus = false;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        label = new JLabel("");
        label.setForeground(Color.BLUE);
        panel.add(label);
        field = new JTextField(40);
        panel.add(field);
        field.setEnabled(false);  // disabled until set to mirror
        field.setFocusTraversalKeysEnabled(false);
        // map Escape to cancel, and Tab, Enter and F2 to ok
        InputMap inputMap = field.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "ok");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "ok");
        // limit height of panel to height of field
        int width = panel.getMaximumSize().width;
        int height = field.getMinimumSize().height;
        panel.setMaximumSize(new Dimension(width, height));
        // add an InputVerifier to the field
        field.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent comp) {
                return MirrorField.this.verify(field.getText()) != null;
            }
        });
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                // not used
            }
            public void insertUpdate(DocumentEvent e) {
                documentUpdate();
            }
            public void removeUpdate(DocumentEvent e) {
                documentUpdate();
            }
        });
        field.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (e.isTemporary() || hasFocus) {
                    return;
                }
                field.selectAll();
                hasFocus = true;
            }
            public void focusLost(FocusEvent e) {
                if (e.isTemporary() || ! hasFocus) {
                    return;
                }
                hasFocus = false;
                if (mirrored != null) {
                    // commit the text
                    String s = verify(field.getText());
                    assert s != null;
                    mirrored.saveValue(s);
                    setMirrored(null);
                }
            }
        });
        ActionMap actionMap = field.getActionMap();
        actionMap.put("ok", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (mirrored != null) {
                    String s = verify(field.getText());
                    if (s != null) {
                        mirrored.saveValue(s);
                        mirrored.restoreFocus();
                        setMirrored(null);
                    }
                }
                
            }
        });
        actionMap.put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (mirrored != null) {
                    field.setText(mirrored.resetValue());
                    mirrored.restoreFocus();
                    setMirrored(null);
                }
            }
        });
    }

    // Apply any verifier set in the mirrored object.
    // Return the input value if accepted, and null if rejected.

    private String verify(String value) {
        if (mirrored == null) {
            return value;
        }
        Verifier verifier = mirrored.getVerifier();
        if (verifier == null) {
            return value;
        }
        return verifier.verify(value, false);
    }

    public JComponent getComponent() {
        return panel;
    }

    public void setMirrored(MirroredField mirrored) {
        this.mirrored = mirrored;
        if (mirrored == null) {
            field.setEnabled(false);  // disable field
            field.setText("");        // clear field
            label.setText("");        // clear label
        } else {
            field.setEnabled(true);   // enable field
            String mirrorLabel = mirrored.getMirrorLabel();
            if (mirrorLabel == null || mirrorLabel.equals("")) {
                label.setText("");
            } else {
                label.setText(mirrorLabel + ": ");
            }
        }
    }
    
    public boolean isMirrored(MirroredField subject) {
        return mirrored == subject;
    }

    private void documentUpdate() {
        // if mirroring then apply any verifier set in the mirrored object
        if (hasFocus && mirrored != null) {
            String value = field.getText();
            Verifier verifier = mirrored.getVerifier();
            if (verifier != null) {
                verifier.verify(value, true);
            }
        }
    }

    /**
     * Display a value in the MirrorField.
     * @param s String value to display.
     * @throws IllegalStateException if hasFocus is true.
     */    
    public void displayValue(String s) {
        if (hasFocus) {
            throw new IllegalStateException(
                "displayValue called when hasFocus");
        }
        // Quietly accept no change in value
        if (! s.equals(field.getText())) {
            field.setText(s);
        }
    }

    public boolean isFocusTarget(Component comp) {
        return comp == field;
    }

    public void requestFocus() {
        field.requestFocusInWindow();
    }

}
