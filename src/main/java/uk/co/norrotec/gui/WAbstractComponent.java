/*
 * Base class for the W input components. A subclass builds its Swing component and passes it, with
 * a label text, to initialize. The shared code then sizes the component, enables or disables it,
 * links its label and tooltips, and marks unapplied changes by background colour. Listeners hear
 * of value changes when a subclass calls fireValueChanged. Most methods use the wrapped component,
 * so initialize must run before them.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * Generic abstract component implementation for use by concrete component
 * classes.
 */
public abstract class WAbstractComponent<T> implements WComponent<T> {
	private JComponent component;
	private JLabel label;
	protected final ValueEventSource listeners = new ValueEventSource();
	/**
	 * Both flags are kept so that either setter can recompute the component's enabled state from
	 * the pair.
	 */
	private boolean enabled = true;
	private boolean editable = true;

	/**
	 * A null label means no JLabel at all. An empty label gives a JLabel with no text. Any other
	 * text gets a colon, so "Name" shows as "Name:". setLabelFor lets the label's mnemonic move
	 * focus to the component.
	 */
	protected void initialize(JComponent component, String label) {
		Event.checkIsEventDispatchThread();
		this.component = component;
		if (label == null) {
			this.label = null;
		} else {
			if (!label.equals("")) {
				label = label + ':';
			}
			this.label = new JLabel(label, SwingConstants.LEFT);
			this.label.setLabelFor(component);
		}
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public JLabel getLabel() {
		return label;
	}

	@Override
	public boolean checkValue() {
		return true;
	}

	@Override
	public boolean hasValueChanged(T v) {
		boolean result;

		// Null-safe comparison of the original value with getValue. The background is set in
		// either case, so a value edited back to the original returns to the normal colour.
		if (v == null) {
			result = (getValue() != null);
		} else {
			result = (!v.equals(getValue()));
		}
		setBackground(result ? Gui.COLOUR_BACKGROUND_UNAPPLIED
				: Gui.COLOUR_BACKGROUND_NORMAL);
		return result;
	}

	@Override
	public void setWidth(int width) {
		// Only widens: the preferred and minimum widths grow to at least width but never shrink,
		// and the maximum is then pinned to the preferred size. For example, a preferred width of
		// 80 with width 120 gives a preferred and maximum width of 120, while width 50 leaves both
		// at 80.
		Dimension size;

		Event.checkIsEventDispatchThread();
		size = component.getPreferredSize();
		if (size.width < width) {
			component.setPreferredSize(new Dimension(width, size.height));
		}
		size = component.getMinimumSize();
		if (size.width < width) {
			component.setMinimumSize(new Dimension(width, size.height));
		}
		size = component.getPreferredSize();
		component.setMaximumSize(size);
	}

	@Override
	public void setWidthChars(int chars) {
		Event.checkIsEventDispatchThread();
		setWidth(Gui.getTextWidth(chars));
	}

	@Override
	public void setAlignment(int value) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		Event.checkIsEventDispatchThread();
		this.enabled = enabled;
		// The component is enabled only when it is both enabled and editable. The label follows
		// the enabled flag alone.
		component.setEnabled(enabled && editable);
		if (label != null) {
			label.setEnabled(enabled);
		}
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		component.setEnabled(enabled && editable);
		// A read-only component is also taken out of focus traversal.
		component.setFocusable(editable);
	}

	public boolean isEditable() {
		return editable;
	}

	@Override
	public void setToolTipText(String text) {
		Event.checkIsEventDispatchThread();
		component.setToolTipText(text);
		if (label != null) {
			label.setToolTipText(text);
		}
	}

	@Override
	public void setToolTipText(String[] text) {
		// Implementation not mandatory
	}

	@Override
	public void setMnemonic(int mnemonic) {
		if (label != null) {
			label.setDisplayedMnemonic(mnemonic);
		}
	}

	@Override
	public void setMnemonic(int mnemonic, int index) {
		Event.checkIsEventDispatchThread();
		if (label != null) {
			label.setDisplayedMnemonic(mnemonic);
			label.setDisplayedMnemonicIndex(index);
		}
	}

	@Override
	public void setMirror(MirrorField mirror) {
		// Implementation not mandatory
	}

	@Override
	public void requestFocusInWindow() {
		Event.checkIsEventDispatchThread();
		component.requestFocusInWindow();
	}

	@Override
	public void setBackground(Color c) {
		component.setBackground(c);
	}

	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	protected void fireValueChanged(boolean isExternal) {
		listeners.fireValueChanged(this, isExternal);
	}
}
