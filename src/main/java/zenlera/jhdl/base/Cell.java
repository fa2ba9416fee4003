package zenlera.jhdl.base;

/**
 * A cell of the circuit. Readback code uses it only as a type and as a hash key, so it holds
 * nothing of its own; the platform's circuit extends it.
 */
public class Cell {
}
