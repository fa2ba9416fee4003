package zenlera.jhdl.base;

/**
 * Marks a circuit cell whose value is updated from outside the circuit, such as by readback.
 * ReadBackManager.getEUValues takes these and expects each one to be a Cell.
 */
public interface ExternallyUpdateable {
}
