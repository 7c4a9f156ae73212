package uk.co.norrotec.ui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

final class ControlVerifier extends InputVerifier {

    private final TextFieldControl control;
    
    /**
     * Creates a control verifier
     * 
     * @param control the control this object will verify
     */
    ControlVerifier(TextFieldControl control) {
        this.control = control;
    }
    
    /**
     * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
     */
    public final boolean verify(JComponent current) {
        return control.commit();
    }
}
