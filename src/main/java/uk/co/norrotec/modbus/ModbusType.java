package uk.co.norrotec.modbus;

/**
 * A Modbus register type: Holding, Input, Coil, Discrete
 */
public enum ModbusType {
    /**
     * Each constant carries the display name that getName returns.
     */
    Holding("Holding Register"), 
    Input("Input Register"), 
    Coil("Coil"), 
    Discrete("Discrete Input");
    private String name;
    
    private ModbusType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
