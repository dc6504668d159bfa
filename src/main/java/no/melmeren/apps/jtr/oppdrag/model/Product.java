package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A product that can be put on a work log order line.
 */
public class Product {
    public String no;
    public String name;
    public String unit;
    public double price;
    /**
     * Percent, e.g. "25".
     */
    public String tax_rate;
}
