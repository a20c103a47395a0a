/*
 * Holds one task summary as five values set once in the constructor, whose argument order (label,
 * detail, amount, timestamp, count) differs from the field order; each getter returns its field,
 * and no method changes one.
 */
package app.backup;

public class TaskSummary {
    private double amount;
    private int count;
    private long timestamp;

    private String detail, label;

    public TaskSummary(String label, String detail, double amount, long timestamp, int count) {
        this.label = label;
        this.detail = detail;
        this.amount = amount;
        this.timestamp = timestamp;
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDetail() {
        return detail;
    }

    public String getLabel() {
        return label;
    }
}
