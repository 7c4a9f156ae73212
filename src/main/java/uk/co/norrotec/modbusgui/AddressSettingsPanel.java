/*
 * Edits the address map held by addressSettings: a base and a size for each of four ranges
 * (holding registers, input registers, coils, discrete inputs), two register-address fields and
 * two bit-order checkboxes. The constructor seeds the widgets from the stored map, lays them out
 * and wires the listeners. Any edit clears a status message and enables Apply and Reset only while
 * some widget differs from the stored map. Apply checks every widget, builds a new AddressMap, has
 * registers check it and only then stores it. A change event from addressSettings reloads all
 * widgets, backend state changes allow editing only while stopped, and card status listeners are
 * told whenever button state is recomputed or the status bar changes.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.util.ValueException;

/**
 * Panel for editing address model parameters.
 */

public class AddressSettingsPanel implements TreeCard 
{
  /**
   * Bounds passed as minimum and maximum to each range's base field; size fields get MIN_SIZE and
   * MAX_SIZE the same way.
   */
  private static final int MIN_BASE = 0;
  private static final int MAX_BASE = Integer.MAX_VALUE;
  private static final int MIN_SIZE = 0;
  private static final int MAX_SIZE = 65536;

  /**
   * Used only to check a candidate map before it is stored, and as an event source that clears the
   * "ad1" status message.
   */
  private final Registers registers;
  private final Frontend frontend;
  private final AddressSettings addressSettings;
  /**
   * Holds the listeners added through addStatusListener; fireStatusChanged notifies them with this
   * card as source.
   */
  private final ValueEventSource statusListeners;
  private final WComponent<Boolean> byteSwapCheckBox;
  private final WComponent<Boolean> bitReverseCheckBox;
  private final JButton applyButton;
  private final JButton resetButton;
  private final WComponent<Integer> coilBaseField;
  private final WComponent<Integer> coilSizeField;
  private final WComponent<Integer> discreteBaseField;
  private final WComponent<Integer> discreteSizeField;
  private final WComponent<Integer> holdingBaseField;
  private final WComponent<Integer> holdingSizeField;
  private final WComponent<Integer> inputBaseField;
  private final WComponent<Integer> inputSizeField;
  private final WComponent<Integer> exceptionStatusField;
  private final WComponent<Integer> diagnosticField;
  private final JLabel baseLabel;
  private final JLabel sizeLabel;
  private final JLabel holdingLabel;
  private final JLabel inputLabel;
  private final JLabel coilLabel;
  private final JLabel discreteLabel;
  private final JPanel outerPanel;
  private final StatusBar statusBar;

  public AddressSettingsPanel (Frontend frontend, AddressSettings addressSettings, Registers registers)
  {
    this.frontend = frontend;
    this.addressSettings = addressSettings;
    this.registers = registers;
    statusListeners = new ValueEventSource ();

    statusBar = new StatusBar ("addrmap", frontend.getHelpViewer ());
    // Forwards the status bar's own status changes to card listeners, so hasError, which reads the
    // status bar, can be re-polled when an error appears or clears.
    statusBar.addStatusListener (new ValueListener ()
    {
      public void valueChanged (ValueEvent e)
      {
        fireStatusChanged ();
      }
    });
    
    outerPanel = new JPanel ();
    outerPanel.setLayout (new BorderLayout ());
    
    JLabel hdr = Gui.createDialogHeading ("Address Mapping");
    outerPanel.add (hdr, BorderLayout.NORTH);

    outerPanel.add (statusBar, BorderLayout.SOUTH);
    JPanel mainPanel = new JPanel ();
    outerPanel.add (mainPanel, BorderLayout.CENTER);
    mainPanel.setLayout (new BorderLayout ());

    ButtonPanel buttonPanel = new ButtonPanel ();
    mainPanel.add (buttonPanel, BorderLayout.SOUTH);

    // Shared by all twelve editable widgets. Buttons are recomputed from a comparison with the
    // stored map rather than just switched on, so editing a base from 0 to 10 and back to 0 turns
    // Apply and Reset off again.
    ValueListener changeListener = new ValueListener ()
    {
      public void valueChanged (ValueEvent e)
      {
        statusBar.clear ("ad3");
        setButtonsEnabled (hasUnappliedChanges ());
      }
    };
    
    // Only seeds the initial field values; the getValuesFromModel call at the end of the
    // constructor sets every widget from the model anyway.
    AddressMap m = addressSettings.getAddressMap ();

    coilBaseField = buildBaseField (statusBar, 
                                    m.getCoilMap ().getBase (),
                                    "Coil",
                                    changeListener);
    coilSizeField = buildSizeField (statusBar, 
                                    m.getCoilMap ().getSize (),
                                    "Coil",
                                    changeListener);

    discreteBaseField = buildBaseField (statusBar, 
                                        m.getDiscreteInputMap ().getBase (),
                                        "Discrete Input",
                                        changeListener);
    discreteSizeField = buildSizeField (statusBar, 
                                        m.getDiscreteInputMap ().getSize (),
                                        "Discrete Input",
                                        changeListener);

    holdingBaseField = buildBaseField (statusBar, 
                                       m.getHoldingRegisterMap ().getBase (),
                                       "Holding Register",
                                       changeListener);
    holdingSizeField = buildSizeField (statusBar, 
                                       m.getHoldingRegisterMap ().getSize (),
                                       "Holding Register",
                                       changeListener);

    inputBaseField = buildBaseField (statusBar, 
                                     m.getInputRegisterMap ().getBase (),
                                     "Input Register",
                                     changeListener);
    inputSizeField = buildSizeField (statusBar, 
                                     m.getInputRegisterMap ().getSize (),
                                     "Input Register",
                                     changeListener);

    // Each row label targets that row's base field, so its mnemonic moves focus to the base
    // address.
    coilLabel = new JLabel ("Coil:");
    coilLabel.setDisplayedMnemonic ('C');
    coilLabel.setLabelFor (coilBaseField.getComponent ());

    discreteLabel = new JLabel ("Discrete Input:");
    discreteLabel.setDisplayedMnemonic ('D');
    discreteLabel.setLabelFor (discreteBaseField.getComponent ());

    holdingLabel = new JLabel ("Holding Register:");
    holdingLabel.setDisplayedMnemonic ('O');
    holdingLabel.setLabelFor (holdingBaseField.getComponent ());

    inputLabel = new JLabel ("Input Register:");
    inputLabel.setDisplayedMnemonic ('I');
    inputLabel.setLabelFor (inputBaseField.getComponent ());

    // The leading html tag makes JLabel render the br as a line break, giving a two-line column
    // heading.
    baseLabel = new JLabel ("<html>Base<br>Address");
    baseLabel.setToolTipText ("Base address of range");
    
    sizeLabel = new JLabel ("<html>Number of<br>Addresses");
    sizeLabel.setToolTipText ("Number of addresses in range");
    
    // The initial true and the later false are placeholders until getValuesFromModel loads the
    // stored flags.
    byteSwapCheckBox = new WCheckBox ("Swap Bytes for Coils/Discrete Inputs", true);
    byteSwapCheckBox.setToolTipText ("<html>Whether to swap bytes within " +
                                    "each 16-bit word<br>for Coils/Discrete Inputs");
    byteSwapCheckBox.setMnemonic ('S');
    byteSwapCheckBox.addValueListener (changeListener);

    bitReverseCheckBox = new WCheckBox ("Reverse Bits for Coils/Discrete Inputs", false);
    bitReverseCheckBox.setToolTipText ("<html>Whether to reverse bits within " +
                                       "each byte<br>for Coils/Discrete Inputs");
    bitReverseCheckBox.setMnemonic ('B');
    bitReverseCheckBox.addValueListener (changeListener);

    // Unlike the base fields, the lower bound here is -1; the initial 0 is replaced by the model
    // value at the end of the constructor.
    exceptionStatusField = new WIntegerField (statusBar,
                                             "Exception Status Register",
                                             -1,
                                             Integer.MAX_VALUE,
                                             0);
    exceptionStatusField.setWidthChars (8);
    exceptionStatusField.setAlignment (SwingConstants.RIGHT);
    exceptionStatusField.setToolTipText ("Model address of exception status register");
    exceptionStatusField.setMnemonic ('E');
    exceptionStatusField.addValueListener (changeListener);

    diagnosticField = new WIntegerField (statusBar,
                                        "Diagnostic Register",
                                        -1,
                                        Integer.MAX_VALUE,
                                        0);
    diagnosticField.setWidthChars (8);
    diagnosticField.setAlignment (SwingConstants.RIGHT);
    diagnosticField.setToolTipText ("Model address of diagnostic register");
    diagnosticField.setMnemonic ('G');
    diagnosticField.addValueListener (changeListener);

    /*
     * Main panel layout:
     *
     *                         base         size
     *
     * Holding Register:       [        ]   [        ]
     * Input Register:         [        ]   [        ]
     * Coil:                   [        ]   [        ]
     * Discrete Input:         [        ]   [        ]
     *
     * Exception Status Register:   [        ]
     * Diagnostic Register:         [        ]
     *
     * Swap Bytes                              [ ]
     * Reverse Bits                            [ ]
     */

    GridBagPanel pnl = new GridBagPanel ();
    mainPanel.add (pnl, BorderLayout.CENTER);

    GridBagConstraints cons = pnl.createConstraints ();

    // The header row leaves column 0 empty so the two headings sit above the base column (1) and
    // the size column (2) of the four rows below.
    cons.gridx = 1;
    pnl.add (baseLabel, cons);
    cons.gridx = 2;
    pnl.add (sizeLabel, cons);

    cons = pnl.createConstraints ();
    pnl.add (holdingLabel, cons);
    cons.gridx = 1;
    pnl.add (holdingBaseField.getComponent (), cons);
    cons.gridx = 2;
    pnl.add (holdingSizeField.getComponent (), cons);

    cons = pnl.createConstraints ();
    pnl.add (inputLabel, cons);
    cons.gridx = 1;
    pnl.add (inputBaseField.getComponent (), cons);
    cons.gridx = 2;
    pnl.add (inputSizeField.getComponent (), cons);
        
    cons = pnl.createConstraints ();
    pnl.add (coilLabel, cons);
    cons.gridx = 1;
    pnl.add (coilBaseField.getComponent (), cons);
    cons.gridx = 2;
    pnl.add (coilSizeField.getComponent (), cons);

    cons = pnl.createConstraints ();
    pnl.add (discreteLabel, cons);
    cons.gridx = 1;
    pnl.add (discreteBaseField.getComponent (), cons);
    cons.gridx = 2;
    pnl.add (discreteSizeField.getComponent (), cons);

    // These two fields are laid out only when the product has a slave mode, but they are still
    // checked, compared and copied into the applied map in every case, so the stored values carry
    // through unchanged.
    if (frontend.getProduct ().hasSlaveMode ())
    {
      pnl.addComponent (exceptionStatusField);
      pnl.addComponent (diagnosticField);
    }

    cons = pnl.createConstraints ();
    // Spanning three columns lets the long checkbox text run across the label and both field
    // columns.
    cons.gridwidth = 3;
    pnl.add (byteSwapCheckBox.getComponent (), cons);

    cons = pnl.createConstraints ();
    cons.gridwidth = 3;
    pnl.add (bitReverseCheckBox.getComponent (), cons);

    // The order matters: checkValues runs first so the later getValue calls read validated values,
    // and checkAddressMap can throw ValueException before setAddressMap, leaving the stored map
    // unchanged and the error shown on the status bar.
    applyButton = buttonPanel.addButton ("Apply", null, new ActionListener () 
    {
      public void actionPerformed (ActionEvent e)
      {
        if (!checkValues ())
          return;
        try
        {
          AddressMap m = buildAddressMap ();
          registers.checkAddressMap (m);
          addressSettings.setAddressMap (m);
          statusBar.clear ("ad4");
          setButtonsEnabled (false);
        }
        catch (ValueException ex)
        {
          statusBar.showException (ex);
        }
      }
    });

    resetButton = buttonPanel.addButton ("Reset", null, new ActionListener () 
    {
      public void actionPerformed (ActionEvent e)
      {
        reset ();
      }
    });
    resetButton.setMnemonic ('R');

    buttonPanel.addButton (getHelpAction ());

    // Keeps all widgets read-only while the backend is not stopped; changeListener does not look
    // at the state, so this is what stops edits while running.
    frontend.addBackendStateListener (new BackendState.Listener ()
    {
      public void stateChanged (BackendState state)
      {
        // The two HTML header labels are greyed by setting a foreground colour from UIManager,
        // unlike the row labels, which use setEnabled.
        setLabelEnabled (baseLabel, state.isStopped);
        setLabelEnabled (sizeLabel, state.isStopped);
        holdingLabel.setEnabled (state.isStopped);
        inputLabel.setEnabled (state.isStopped);
        coilLabel.setEnabled (state.isStopped);
        discreteLabel.setEnabled (state.isStopped);
        coilBaseField.setEnabled (state.isStopped);
        coilSizeField.setEnabled (state.isStopped);
        discreteBaseField.setEnabled (state.isStopped);
        discreteSizeField.setEnabled (state.isStopped);
        holdingBaseField.setEnabled (state.isStopped);
        holdingSizeField.setEnabled (state.isStopped);
        inputBaseField.setEnabled (state.isStopped);
        inputSizeField.setEnabled (state.isStopped);
        byteSwapCheckBox.setEnabled (state.isStopped);
        bitReverseCheckBox.setEnabled (state.isStopped);

        // These two fields are editable only when stopped in a slave configuration that is not
        // also a master.
        exceptionStatusField.setEnabled (state.isStopped && 
                                          state.isSlave && 
                                          !state.isMaster);
        diagnosticField.setEnabled (state.isStopped && 
                                     state.isSlave && 
                                     !state.isMaster);
        // Apply and Reset need both a stopped backend and at least one difference from the stored
        // map.
        setButtonsEnabled (state.isStopped && hasUnappliedChanges ());
      }
    });

    // Any model change, including the one caused by Apply, reloads every widget and discards edits
    // not yet applied.
    addressSettings.addValueListener (new ValueListener ()
    {
      public void valueChanged (ValueEvent e)
      {
        getValuesFromModel ();
      }
    });
    
    // A change to the registers clears any status message shown under the "ad1" key.
    registers.addValueListener (statusBar.getClearListener ("ad1")); 

    // Final sync so the widgets match the current model and both buttons start disabled.
    getValuesFromModel ();
  }
  
  /**
   * Creates an unlabelled integer field limited to MIN_BASE through MAX_BASE, starting at base;
   * name is used only in the tooltip.
   */
  private WComponent<Integer> buildBaseField (StatusBar statusBar, 
                                              int base,
                                              String name,
                                              ValueListener changeListener)
  {
    WComponent<Integer> field = new WIntegerField (statusBar,
                                                   null,
                                                   MIN_BASE,
                                                   MAX_BASE,
                                                   base);
    field.setWidthChars (8);
    field.setAlignment (SwingConstants.RIGHT);
    field.setToolTipText ("Base address of " + name + " address range");
    field.addValueListener (changeListener);
    return field;
  }
  
  /**
   * Same as buildBaseField but limited to MIN_SIZE through MAX_SIZE, starting at rangeSize.
   */
  private WComponent<Integer> buildSizeField (StatusBar statusBar,
                                              int rangeSize,
                                              String name,
                                              ValueListener changeListener)
  {
    WComponent<Integer> field = new WIntegerField (statusBar,
                                                   null,
                                                   MIN_SIZE,
                                                   MAX_SIZE,
                                                   rangeSize);
    field.setWidthChars (8);
    field.setAlignment (SwingConstants.RIGHT);
    field.setToolTipText ("Number of addresses in " + name + " address range");
    field.addValueListener (changeListener);
    return field;
  }
  
  private void setLabelEnabled (JLabel label, boolean enabled)
  {
    // Reads the look-and-feel's normal or disabled label colour, so the greyed header matches the
    // other disabled labels.
    label.setForeground ((Color)UIManager.getDefaults ().get 
      (enabled ? "Label.foreground" : "Label.disabledForeground"));
  }
  
  // TreeCard ========================================================================

  public JPanel getPanel ()
  {
    return outerPanel;
  }
  
  public String getTag ()
  {
    // Same key that getHelpAction passes to the frontend's help lookup.
    return "address_mapping";
  }

  public String getName ()
  {
    return "Address Mapping";
  }

  public Action getHelpAction ()
  {
    return frontend.getHelpAction ("address_mapping");
  }

  public JButton getDefaultButton ()
  {
    return applyButton;
  }

  public String getToolTipText ()
  {
    // A null tooltip means the card supplies no tooltip text.
    return null;
  }

  /**
   * Selecting this card needs no extra work; the widgets are kept in sync by the listeners.
   */
  public void selected ()
  {
  }

  public void reset ()
  {
    // Discards edits by reloading every widget from the stored map, which also disables both
    // buttons.
    getValuesFromModel ();
  }

  public boolean hasUnappliedChanges ()
  {
    // Compares each of the twelve widgets with the map stored now, not a snapshot, so a model
    // change also changes the answer. Every check runs; result only moves from false to true, so
    // one changed widget is enough.
    boolean result = false;
    AddressMap m = addressSettings.getAddressMap ();
    if (byteSwapCheckBox.hasValueChanged (m.getByteSwap ()))
      result = true;
    if (bitReverseCheckBox.hasValueChanged (m.getBitReverse ()))
      result = true;
    if (exceptionStatusField.hasValueChanged (m.getExceptionStatusRegister ()))
      result = true;
    if (diagnosticField.hasValueChanged (m.getDiagnosticRegister ()))
      result = true;
    if (coilBaseField.hasValueChanged (m.getCoilMap ().getBase ()))
      result = true;
    if (coilSizeField.hasValueChanged (m.getCoilMap ().getSize ()))
      result = true;
    if (discreteBaseField.hasValueChanged (m.getDiscreteInputMap ().getBase ()))
      result = true;
    if (discreteSizeField.hasValueChanged (m.getDiscreteInputMap ().getSize ()))
      result = true;
    if (holdingBaseField.hasValueChanged (m.getHoldingRegisterMap ().getBase ()))
      result = true;
    if (holdingSizeField.hasValueChanged (m.getHoldingRegisterMap ().getSize ()))
      result = true;
    if (inputBaseField.hasValueChanged (m.getInputRegisterMap ().getBase ()))
      result = true;
    if (inputSizeField.hasValueChanged (m.getInputRegisterMap ().getSize ()))
      result = true;
    return result;
  }

  public boolean hasError ()
  {
    // The error state belongs to the status bar, which every field reports its validation problems
    // to.
    return statusBar.hasError ();
  }

  /*
   * Private methods
   */
  
  private boolean checkValues ()
  {
    // Returns false at the first widget whose checkValue fails and leaves the remaining widgets
    // unchecked.
    if (!coilBaseField.checkValue ())
      return false;
    if (!coilSizeField.checkValue ())
      return false;
    if (!discreteBaseField.checkValue ())
      return false;
    if (!discreteSizeField.checkValue ())
      return false;
    if (!holdingBaseField.checkValue ())
      return false;
    if (!holdingSizeField.checkValue ())
      return false;
    if (!inputBaseField.checkValue ())
      return false;
    if (!inputSizeField.checkValue ())
      return false;
    if (!exceptionStatusField.checkValue ())
      return false;
    if (!diagnosticField.checkValue())
      return false;
    if (!byteSwapCheckBox.checkValue ())
      return false;
    if (!bitReverseCheckBox.checkValue ())
      return false;
    return true;
  }
  
  /**
   * Both buttons always move together, and every call notifies card status listeners, even when
   * nothing changes.
   */
  private void setButtonsEnabled (boolean enabled)
  {
    Gui.setEnabled (applyButton, enabled);
    Gui.setEnabled (resetButton, enabled);
    fireStatusChanged ();
  }

  private void getValuesFromModel ()
  {
    // Clears the "ad2" message before loading, so a reload removes the message shown under that
    // key.
    statusBar.clear ("ad2");
    AddressMap m = addressSettings.getAddressMap ();
    coilBaseField.setValue (m.getCoilMap ().getBase ());
    coilSizeField.setValue (m.getCoilMap ().getSize ());
    discreteBaseField.setValue (m.getDiscreteInputMap ().getBase ());
    discreteSizeField.setValue (m.getDiscreteInputMap ().getSize ());
    holdingBaseField.setValue (m.getHoldingRegisterMap ().getBase ());
    holdingSizeField.setValue (m.getHoldingRegisterMap ().getSize ());
    inputBaseField.setValue (m.getInputRegisterMap ().getBase ());
    inputSizeField.setValue (m.getInputRegisterMap ().getSize ());
    byteSwapCheckBox.setValue (m.getByteSwap ());
    bitReverseCheckBox.setValue (m.getBitReverse ());
    exceptionStatusField.setValue (m.getExceptionStatusRegister ());
    diagnosticField.setValue (m.getDiagnosticRegister ());
    // Explicitly disables the buttons after loading, because every widget now matches the stored
    // map.
    setButtonsEnabled (false);
  }

  private AddressMap buildAddressMap ()
  {
    // Built fresh from the widget values, so the stored map is untouched until setAddressMap is
    // called; callers run checkValues first.
    AddressMap m = new AddressMap ();
    m.getCoilMap ().setBase (coilBaseField.getValue ());
    m.getCoilMap ().setSize (coilSizeField.getValue ());
    m.getDiscreteInputMap ().setBase (discreteBaseField.getValue ());
    m.getDiscreteInputMap ().setSize (discreteSizeField.getValue ());
    m.getHoldingRegisterMap ().setBase (holdingBaseField.getValue ());
    m.getHoldingRegisterMap ().setSize (holdingSizeField.getValue ());
    m.getInputRegisterMap ().setBase (inputBaseField.getValue ());
    m.getInputRegisterMap ().setSize (inputSizeField.getValue ());
    m.setExceptionStatusRegister (exceptionStatusField.getValue ());
    m.setDiagnosticRegister (diagnosticField.getValue ());
    m.setByteSwap (byteSwapCheckBox.getValue ());
    m.setBitReverse (bitReverseCheckBox.getValue ());
    return m;
  }

  private void fireStatusChanged ()
  {
    // Sends this card as the event source, so a container listening to several cards can tell them
    // apart.
    statusListeners.fireValueChanged (this);
  }

  // TreeCard status listeners ================================================

  public void addStatusListener (ValueListener listener)
  {
    // Listeners are notified through fireStatusChanged when buttons are recomputed or the status
    // bar reports a change.
    statusListeners.addListener (listener);
  }

  public void removeStatusListener (ValueListener listener)
  {
    // Stops notifications to a listener previously added with addStatusListener.
    statusListeners.removeListener (listener);
  }
}
