package uk.co.norrotec.ui;

import java.awt.CardLayout;

import uk.co.norrotec.data.RecordData;

/**
 * Implements a card layout of FormItems. Components are arranged so that only
 * one is displayed at a time. The form is not limited to presenting primitive
 * values (eg <code>String</code>), it could include other forms (eg
 * ValuePanel).
 */
public final class CardPanel extends FormPanel implements Page, StateListener {

    /**
     * Components of this form.
     */
    private Page[] cards;

    /**
     * Names of the components.
     */
    private String[] keys;

    /**
     * Values to present on components.
     */
    private Object[] values;

    /**
     * The description of the data group being presented.
     */
    private GroupForm model;

    /** 
     * The multiple "cards"
     */
    private CardLayout layout;
    
    /**
     * Creates a new CardPanel displaying the given object using the given
     * <code>GroupForm</code>.
     * 
     * @param data the data to display
     * @param model the definition of how to display it
     */
    public CardPanel(RecordData data, GroupForm model) {
        // Builds one card per key, named by that key. Each item must be a FieldForm or a
        // GroupForm, and its data value must be a RecordData.
        this.model = model;

        keys = model.getTags();
        layout = new CardLayout();
        // Cards are added with their key as the layout name, which replaces the grid layout set by
        // FormPanel.
        setLayout(layout);
        cards = new Page[keys.length];
        values = new Object[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            values[i] = data.getField(keys[i]);
            FormItem item = model.getItem(keys[i]);
            if (item instanceof FieldForm) {
                ValuePanel panel = new ValuePanel((RecordData) values[i],
                        (FieldForm) item);
                cards[i] = panel;
                add(panel, keys[i]);
            } else if (item instanceof GroupForm) {
                CardPanel panel = new CardPanel((RecordData) values[i],
                        (GroupForm) item);
                cards[i] = panel;
                add(panel, keys[i]);
            } else {
                throw new IllegalArgumentException(
                        "Don't know how to build CardPanel for this type");
            }
            // The deck listens to every item, so any enabled-state change chooses the visible card
            // again.
            item.addListener(this);
        }
    }

    /**
     * @see uk.co.norrotec.ui.StateListener#refresh()
     */
    public final void refresh() {
        // Shows the first enabled card in key order. If no card is enabled, the current card stays
        // shown.
        for (int i = 0; i < keys.length; ++i) {
            FormItem item = model.getItem(keys[i]);
            if (item.isEnabled()) {
                layout.show(this, keys[i]);
                return;
            }
        }
    }

    /**
     * Descends through the first enabled card of each nested deck.
     * 
     * @see uk.co.norrotec.ui.Page#focusFirst()
     */
    public final boolean focusFirst() {
        // Loops instead of recursing: an enabled GroupForm card becomes the current deck, and the
        // search starts again there. No enabled card gives false, and so does an enabled card of
        // any other kind.
        CardPanel card = this;

        outer:
        while (true) {
            int i;
            for (i = 0; i < card.keys.length; ++i) {
                FormItem item = card.model.getItem(card.keys[i]);
                if (!item.isEnabled())
                    continue;
                if (item instanceof FieldForm) {
                    ValuePanel value = (ValuePanel) card.cards[i];
                    return value.focusFirst();
                }
                if (item instanceof GroupForm) {
                    CardPanel subCard = (CardPanel) card.cards[i];
                    card = subCard;
                    continue outer;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * @see uk.co.norrotec.ui.Page#apply()
     */
    public final void apply() {
        // Applies every card, including hidden and disabled ones.
        for (int i = 0; i < keys.length; ++i)
            cards[i].apply();
    }

    /**
     * @see uk.co.norrotec.ui.Page#validateInput()
     */
    public final boolean validateInput() {
        // Stops at the first invalid card; later cards are not validated.
        for (int i = 0; i < keys.length; ++i) {
            boolean result = cards[i].validateInput();
            if (!result)
                return false;
        }
        return true;
    }

    /**
     * Asks all cards in the deck to reset their controls.
     * 
     * @see uk.co.norrotec.ui.Page#reset()
     */
    public final void reset() {
        for (int i = 0; i < keys.length; ++i)
            cards[i].reset();
    }

}
