/*
 * Supplies a Tracer for a given Reporter and takes it back through deleteTracer.
 */
package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Reporter;

public interface TracerFactory {
    Tracer createTracer(Reporter reporter);

    void deleteTracer(Tracer tracer);
}
