/*
 * Mutable holder of one sale's strings, filled through setters, with an ordering on date so a list
 * of them can be sorted.
 */
package app.productsearch;

/**
 * One past sale of a product. Sorted newest first by date.
 */
public class HistoryItem implements Comparable<HistoryItem> {
    String qty, date, clientName, orderBy, piNumber, type;

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getPiNumber() {
        return piNumber;
    }

    public void setPiNumber(String piNumber) {
        this.piNumber = piNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(HistoryItem other) {
        // The operands are reversed: the other date is compared with this one, so the order is
        // descending by string and a later-sorting date string comes first. Both dates must be
        // set, because a null date throws here.
        return other.date.compareTo(date);
    }
}
