package uk.co.norrotec.ui;

/**
 * Holds information about how a true or false value should appear in a user
 * interface.
 */
public final class BooleanItem extends FormItem {

}
