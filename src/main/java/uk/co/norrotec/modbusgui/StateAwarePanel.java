package uk.co.norrotec.modbusgui;

import uk.co.norrotec.ui.FormItem;

/**
 * A panel that can be enabled or disabled, and that knows how to
 * display itself using a FormItem. Subclasses provide the fields.
 */
public abstract class StateAwarePanel {

  protected boolean enabled = true;
  /**
   * Last state given to setState, kept so that setEnabled can apply it again.
   */
  private boolean running = true;
  private boolean selectable = false;
  
  protected 
  StateAwarePanel()
  {
  }
  
  /**
   * Enable or disable this panel.
   */
  public final void
  setEnabled(boolean enabled)
  {
    this.enabled = enabled;

    // Cause the fields to respond to the new state
    setState(this.running, this.selectable);
  }
  
  /**
   * Overriding classes call super so that setEnabled later reapplies the current running and
   * selectable state.
   */
  public void
  setState(boolean running, boolean selectable)
  {
    this.running = running;
    this.selectable = selectable;
  }
  
  /**
   * Get the descriptor used to display the data.
   */
  abstract FormItem
  getDescriptor();
}
