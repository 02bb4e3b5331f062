/*
 * The two calls that bill rows make to the screen hosting them.
 */
package listener;

/**
 * Row actions of the bill history list that the list's screen carries out.
 */
public interface BillActionListener {
    void onDuplicateBill(String billId);

    void reload();
}
