/*
 * ClientListAdapter calls onClientAction with type "selected"; the type string tells the host
 * which case applies.
 */
package app.customer;

/**
 * Host of the customer popups: told when they close, and given the client that was selected,
 * added or updated.
 */
public interface CustomerFormListener {
    void dismissPopups();

    void onClientAction(String id, String name, String city, String address, String email, String mobile, String type);
}
