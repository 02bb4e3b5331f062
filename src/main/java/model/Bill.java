/*
 * Read-only holder of one bill row's strings, set once by the constructor and exposed through
 * getters.
 */
package model;

/**
 * One row of the bill (PI) history list, as manage_bill.php and trash_bill.php return it.
 */
public class Bill {
    /**
     * No setters exist, so a changed bill means a new Bill.
     */
    String billId, generatedById, deliveryDate, billNumber, customerName, customerMobile, customerAddress,
            customerCity, gymArea, piAmount, version, piItems, generatedBy;

    /**
     * Sixteen positional strings that are easy to swap; each is stored as passed, with no parsing
     * or null check, so amounts and dates keep the form the caller gave them.
     */
    public Bill(String billId, String generatedById, String header, String quoteDate, String deliveryDate,
                String billNumber, String customerName, String customerMobile, String customerAddress,
                String customerCity, String gymArea, String piAmount, String version, String piItems,
                String generatedBy, String favStatus) {
        this.billId = billId;
        this.generatedById = generatedById;
        this.deliveryDate = deliveryDate;
        this.billNumber = billNumber;
        this.customerName = customerName;
        this.customerMobile = customerMobile;
        this.customerAddress = customerAddress;
        this.customerCity = customerCity;
        this.gymArea = gymArea;
        this.piAmount = piAmount;
        this.version = version;
        this.piItems = piItems;
        this.generatedBy = generatedBy;
    }

    public String getBillId() {
        return billId;
    }

    public String getGeneratedById() {
        return generatedById;
    }

    /**
     * Returned exactly as given; no date format is applied.
     */
    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public String getGymArea() {
        return gymArea;
    }

    /**
     * The amount is a String as received; callers parse it when they need a number.
     */
    public String getPiAmount() {
        return piAmount;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The items also stay a single unparsed string.
     */
    public String getPiItems() {
        return piItems;
    }

    public String getGeneratedBy() {
        return generatedBy;
    }
}
