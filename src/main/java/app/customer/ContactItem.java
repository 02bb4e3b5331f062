/*
 * Public fields and no constructor; each stays null until its filler sets it.
 */
package app.customer;

/**
 * One phone-book contact: its name, last phone number, email and postal address.
 */
public class ContactItem {
    public String name, mobile, email, address;
}
