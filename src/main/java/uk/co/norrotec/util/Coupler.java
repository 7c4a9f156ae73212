package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * A Coupler couples the values of two Variables.
 * When the value of either Variable has finished changing, it is
 * copied to the other Variable.
 * 
 *
 * @param <T> The type of the values of the Variables
 */
public class Coupler<T> {

    private final Variable<T> variable1;
    private final Variable<T> variable2;
    private final ValueListener listener1;
    private final ValueListener listener2;

    /**
     * Private; use couple(a, b), which also attaches the listeners.
     */
    private Coupler(Variable<T> variable1, Variable<T> variable2) {
        this.variable1 = variable1;
        this.variable2 = variable2;

        listener1 = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // Intermediate values are ignored, and only the final value is copied across.
                if (!event.isChanging())
                    variable2.setValue(variable1.getValue());
            }
        };

        listener2 = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                if (!event.isChanging())
                    variable1.setValue(variable2.getValue());
            }
        };
    }

    /**
     * Order of parameters is not important.
     * 
     * @param <T>  The type of the variable objects and their values
     * @param a  One of the variables
     * @param b  The other variable
     * 
     * @return The new coupler, initially coupled
     */
    public static <T> Coupler<T> couple(Variable<T> a, Variable<T> b) {
        // Coupling copies neither value, so the two variables may differ until one of them
        // finishes changing.
        final Coupler<T> c = new Coupler<>(a, b);
        c.couple();
        return c;
    }

    public void couple() {
        // Removing first means calling couple() again does not register each listener a second
        // time.
        uncouple();
        variable1.addValueListener(listener1);
        variable2.addValueListener(listener2);
    }

    public void uncouple() {
        variable1.removeValueListener(listener1);
        variable2.removeValueListener(listener2);
    }
}
