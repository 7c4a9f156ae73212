package uk.co.norrotec.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;

/* Display a field of text, check value when exiting focus, pass to listeners if 
   changed
*/

public class TextEditor {
  private JTextComponent field;
  private String value;
  private Verifier verifier;
  /**
   * Set while the text differs from value, and cleared again when the edit is accepted or set
   * back.
   */
  private boolean isChanging;               /* set if value changes by editing */
  private boolean settingValue;             /* if changing value by program */
  private ValueEventSource listeners;


  public TextEditor(JTextComponent field, String initialValue, 
		    ValueEventSource listeners) {
    Event.checkIsEventDispatchThread();

    this.field = field;
    value = initialValue;
    this.listeners = listeners;
    field.setText(value);
    field.setCaretPosition(0);
    verifier = null;
    isChanging = false;
    settingValue = false;

    field.setInputVerifier(new InputVerifier() {
      public boolean shouldYieldFocus(JComponent component) {
	// Leaving the field commits the edited text through checkValue; returning false keeps focus in
	// the field until the text is accepted.
	return checkValue();
      }


      public boolean verify(JComponent component) {
        if (verifier == null)
          return true;

        String string = field.getText();
        // A null result from the verifier means the full text is rejected.
        return verifier.verify(string, false) != null;
      }
    });

    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
    	documentUpdate();
      }

      public void removeUpdate(DocumentEvent e) {
    	documentUpdate();
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });
  }


  /* on change, call verifier if present, with partial flag set */
  private void documentUpdate() {
    String string;

    // setValue changes the text itself; without this guard its setText would be taken for an edit
    // and fire listeners.
    if (settingValue)
      return;

    string = field.getText();
    boolean wasChanging = isChanging;
    isChanging = !string.equals(value);

    /* fire value changed if event changes isChanging state */
    if (isChanging != wasChanging && listeners != null)
      listeners.fireValueChanged(this, isChanging);

    if (verifier != null)
      verifier.verify(string, true);
  }


  /** check value after edit
  @return false to prevent focus moving away
  */
  public boolean checkValue() {
    Event.checkIsEventDispatchThread();

    /* not changing if not edited or change cancelled */
    if (!isChanging)
      return true;

    String string = field.getText();

    /* use verifier if specified, return false if text rejected */
    if (verifier != null) {
      // The verifier may return a reworked string, which becomes the new value and replaces the
      // text.
      string = verifier.verify(string, false);
      if (string == null)
        return false;
    }

    // value is updated before setText, so the document events it raises compare the text against
    // the new value.
    isChanging = false;
    value = string;
    field.setText(string);
    field.setCaretPosition(0);
    if (listeners != null)
      listeners.fireValueChanged(this, false);
    return true;
  }


  public void setVerifier(Verifier verifier) {
    this.verifier = verifier;
  }


  public String getValue() {
    return value;
  }


  public void setValue(String value) {
    Event.checkIsEventDispatchThread();

    this.value = value;
    settingValue = true;
    field.setText(value);
    field.setCaretPosition(0);
    settingValue = false;
    isChanging = false;
  }


  public boolean hasValueChanged(String testValue) {
    String enteredValue;
    boolean hasChanged;

    enteredValue = field.getText();
    hasChanged = !enteredValue.equals(testValue);
    field.setBackground(hasChanged ? Gui.COLOUR_BACKGROUND_UNAPPLIED
        : Gui.COLOUR_BACKGROUND_NORMAL);
    return hasChanged;
  }

}
