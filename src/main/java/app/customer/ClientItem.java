/*
 * Mutable holder for one client's strings, filled through setters. ClientListAdapter reads them to
 * bind rows and to pass a selection on.
 */
package app.customer;

/**
 * One client as listed by manage_customer.php.
 */
public class ClientItem {
    /**
     * Every field stays null until set; markKey returns a null name or mobile unchanged, and
     * setText then shows nothing.
     */
    String id, name, address, city, email, mobile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
