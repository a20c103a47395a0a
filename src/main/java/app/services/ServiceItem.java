package app.services;

/**
 * One entry of an appointment's service list ("id:qty[:price]"). A price of -1 means the
 * service's stored price applies.
 */
public class ServiceItem {
    private long id;
    private int qty;
    private double price;

    public ServiceItem(long id, int qty, double price) {
        this.id = id;
        this.qty = qty;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    /**
     * -1 means the stored price applies. Callers must check for it before using this as an amount.
     */
    public double getPrice() {
        return price;
    }
}
