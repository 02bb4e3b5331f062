/*
 * Holds one product row's data as strings: identity and display fields, stock quantities with
 * their dates for the current, next and future periods, a selling price, an image list and several
 * extra text slots. Several values sit in fields with generic names and are reached through
 * differently named accessors, so the accessor, not the field name, tells what a value means.
 * Three constructors fill different subsets and leave the rest null, and the setters cover the
 * remaining fields. It implements Serializable and declares no transient fields.
 */
package app.order;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    /**
     * Only set through setNote; no constructor fills it.
     */
    private String note;
    private String category;
    private String model;
    private String id;
    /**
     * Despite its name, this is the value behind getDescription and setDescription; no constructor
     * sets it.
     */
    private String price;
    /**
     * The adapter treats a null or "N/A" next date (any case) as no date, and otherwise reads it
     * as yyyy-MM-dd, showing it unchanged when it does not parse.
     */
    private String nextDate;
    /**
     * The adapter parses stock strings as integers and shows zero for text that is not a whole
     * number or is negative.
     */
    private String nextStock;
    /**
     * Passed to the details popup, which reads it as dd/MM/yyyy; the row itself shows the
     * adapter's own date instead.
     */
    private String currentDate;
    private String currentStock;
    private String futureDate;
    private String futureStock;
    /**
     * A file name that the adapter appends to its thumbnail path when loading the row icon.
     */
    private String thumbnail;
    /**
     * Set only through setImageBytes; the getter hands back the same array, not a copy.
     */
    private byte[] imageBytes;
    private String name;
    private String color;
    /**
     * The constructors set only extraFiveSub (the specification); the others stay null until their
     * setters are called.
     */
    private String extraOneSub, extraTwoSub, extraThreeSub, extraFourSub, extraFiveSub, extraSixSub, extraSevenSub, extraEightSub, extraNineSub;
    /**
     * The product's image list, reached through getImages and setImages; the adapter shows the
     * pager and allows expanding only when it is non-null and non-empty.
     */
    private List<String> history;
    /**
     * Value behind getAlertFlag and setAlertFlag; only the third constructor sets it.
     */
    private String extraTen;
    /**
     * Value behind getSellingPrice and setSellingPrice; every constructor fills it from its
     * sellingPrice argument.
     */
    private String extraEleven;
    /**
     * Value behind getOriginalStock; only the last two constructors set it, and there is no
     * setter.
     */
    private String extraTen2;
    private String  quantityLabel;
    /**
     * Value behind getOriginalDate; like extraTen2, filled only by the last two constructors and
     * never through a setter.
     */
    private String extraTen3;
    /**
     * Besides row data, the adapter reads this field of each saved item as that product's stored
     * quantity.
     */
    private String stock;
    private String stockTitle;
    private String stockNote;
    private String stockDate;

    /**
     * Leaves every field null, so each value must come from a setter.
     */
    public Product() {
    }

    /**
     * Leaves note, price, imageBytes, extraTen, extraTen2, extraTen3 and the extra fields other
     * than extraFiveSub null.
     */
    public Product(String id, String model, String category, String thumbnail, String name, String specification, String currentStock, String sellingPrice, String stock,
                   String color, String nextStock, String nextDate, String currentDate, String futureStock, String futureDate,
                   String stockNote, String stockDate, String quantityLabel, String stockTitle, List<String> images) {
        this.id = id;
        this.model = model;
        this.category = category;
        this.thumbnail = thumbnail;
        this.name = name;
        // The specification argument is kept in extraFiveSub and read back through
        // getSpecification.
        this.extraFiveSub = specification;
        this.currentStock = currentStock;
        // The selling price is kept in extraEleven and returned by getSellingPrice.
        this.extraEleven = sellingPrice;
        this.stock = stock;
        this.color = color;
        this.nextStock = nextStock;
        this.nextDate = nextDate;
        this.currentDate = currentDate;
        this.futureStock = futureStock;
        this.futureDate = futureDate;
        // The caller's list is stored as is, so later changes to it show through getImages.
        this.history = images;
        this.quantityLabel = quantityLabel;
        this.stockDate = stockDate;
        this.stockNote = stockNote;
        this.stockTitle = stockTitle;
    }

    /**
     * Same as the previous constructor plus extraTen2 (quantity not available) and extraTen3 (its
     * dates); extraTen still stays null.
     */
    public Product(String id, String model, String category, String thumbnail, String name, String specification, String currentStock, String sellingPrice, String stock,
                   String color, String nextStock, String nextDate, String currentDate, String futureStock, String futureDate,
                   String stockNote, String stockDate, String quantityLabel, String stockTitle, List<String> images, String originalStock, String originalDate) {
        this.id = id;
        this.model = model;
        this.category = category;
        this.thumbnail = thumbnail;
        this.name = name;
        this.extraFiveSub = specification;
        this.currentStock = currentStock;
        this.extraEleven = sellingPrice;
        this.stock = stock;
        this.color = color;
        this.nextStock = nextStock;
        this.nextDate = nextDate;
        this.currentDate = currentDate;
        this.futureStock = futureStock;
        this.futureDate = futureDate;
        this.history = images;
        // originalStock and originalDate go into extraTen2 and extraTen3, which only
        // getOriginalStock and getOriginalDate expose.
        this.extraTen2 = originalStock;
        this.extraTen3 = originalDate;
        this.quantityLabel = quantityLabel;
        this.stockDate = stockDate;
        this.stockNote = stockNote;
        this.stockTitle = stockTitle;
    }

    /**
     * Unlike the other two, this one leaves stockTitle, stockNote, stockDate and quantityLabel null
     * and sets extraTen (the "display" flag) instead, so readers of those fields must handle null.
     */
    public Product(String id, String model, String category, String thumbnail, String name, String specification, String currentStock, String sellingPrice, String stock,
                   String color, String nextStock, String nextDate, String currentDate, String futureStock, String futureDate,
                   List<String> images, String originalStock, String originalDate, String alertFlag) {
        this.id = id;
        this.model = model;
        this.category = category;
        this.thumbnail = thumbnail;
        this.name = name;
        this.extraFiveSub = specification;
        this.currentStock = currentStock;
        this.extraEleven = sellingPrice;
        this.stock = stock;
        this.color = color;
        this.nextStock = nextStock;
        this.nextDate = nextDate;
        this.currentDate = currentDate;
        this.futureStock = futureStock;
        this.futureDate = futureDate;
        this.history = images;
        this.extraTen2 = originalStock;
        this.extraTen3 = originalDate;
        this.extraTen = alertFlag;
    }

    public String getStock() {
        return stock;
    }

    /**
     * Description2 through Description5 read extraOneSub through extraFourSub in order; only their
     * setters fill them.
     */
    public String getDescription2() {
        return extraOneSub;
    }

    public String getDescription3() {
        return extraTwoSub;
    }

    public String getDescription4() {
        return extraThreeSub;
    }

    public String getDescription5() {
        return extraFourSub;
    }

    public String getSpecification() {
        return extraFiveSub;
    }

    /**
     * Specification2 through Specification5 read extraSixSub through extraNineSub; no constructor
     * sets them.
     */
    public String getSpecification2() {
        return extraSixSub;
    }

    public String getSpecification3() {
        return extraSevenSub;
    }

    public String getSpecification4() {
        return extraEightSub;
    }

    public String getSpecification5() {
        return extraNineSub;
    }

    public String getSellingPrice() {
        return extraEleven;
    }

    public String getOriginalStock() {
        return extraTen2;
    }

    public void setSpecification2(String extraSixSub) {
        this.extraSixSub = extraSixSub;
    }

    public String getOriginalDate() {
        return extraTen3;
    }

    public String getQuantityLabel() {
        return quantityLabel;
    }

    public void setQuantityLabel(String quantityLabel) {
        this.quantityLabel = quantityLabel;
    }

    public void setStockNote(String stockNote) {
        this.stockNote = stockNote;
    }

    public void setStockTitle(String stockTitle) {
        this.stockTitle = stockTitle;
    }

    public void setStockDate(String stockDate) {
        this.stockDate = stockDate;
    }

    public void setCategory(String category) {this.category = category;}

    public void setColor(String color) {
        this.color = color;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public void setCurrentStock(String currentStock) {
        this.currentStock = currentStock;
    }

    /**
     * Writes the price field, which getDescription returns.
     */
    public void setDescription(String price) {
        this.price = price;
    }

    public void setDescription2(String extraOneSub) {
        this.extraOneSub = extraOneSub;
    }

    public void setDescription3(String extraTwoSub) {
        this.extraTwoSub = extraTwoSub;
    }

    public void setDescription4(String extraThreeSub) {
        this.extraThreeSub = extraThreeSub;
    }

    public void setDescription5(String extraFourSub) {
        this.extraFourSub = extraFourSub;
    }

    public void setFutureDate(String futureDate) {
        this.futureDate = futureDate;
    }

    public void setFutureStock(String futureStock) {
        this.futureStock = futureStock;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public void setImages(List<String> history) {
        this.history = history;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStockNote() {
        return stockNote;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStockTitle() {
        return stockTitle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStockDate() {
        return stockDate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAlertFlag() {
        return extraTen;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }

    public String getCategory() {
        return category;
    }

    public void setNextStock(String nextStock) {this.nextStock = nextStock;}

    public String getColor() {
        return color;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setSellingPrice(String extraEleven) {
        this.extraEleven = extraEleven;
    }

    public String getCurrentStock() {
        return currentStock;
    }

    public void setSpecification(String extraFiveSub) {
        this.extraFiveSub = extraFiveSub;
    }

    public String getDescription() {
        return price;
    }

    public void setSpecification3(String extraSevenSub) {
        this.extraSevenSub = extraSevenSub;
    }

    public void setSpecification4(String extraEightSub) {
        this.extraEightSub = extraEightSub;
    }

    public void setSpecification5(String extraNineSub) {
        this.extraNineSub = extraNineSub;
    }

    public void setAlertFlag(String extraTen) {
        this.extraTen = extraTen;
    }

    public String getFutureDate() {
        return futureDate;
    }

    public String getFutureStock() {
        return futureStock;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array itself, so writes to it change this product.
     */
    public byte[] getImageBytes() {
        return imageBytes;
    }

    /**
     * Returns the stored list itself, which may be null or the very list a caller passed in.
     */
    public List<String> getImages() {
        return history;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getNextDate() {
        return nextDate;
    }

    public String getNextStock() {
        return nextStock;
    }
}
