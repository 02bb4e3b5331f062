/*
 * Holds one call's strings, set once in the constructor and read by CallLogAdapter.
 */
package app.customer;

/**
 * One call-log entry. type is OUTGOING, INCOMING, MISSED or REJECTED; name is UNKNOWN when the
 * number has no cached name.
 */
public class CallLogItem {
    /**
     * Package-visible so CallLogAdapter reads them directly; duration is displayed with an " s"
     * suffix.
     */
    String number, name, type, dateTime, time, duration;

    public CallLogItem(String number, String name, String type, String dateTime, String time, String duration) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.dateTime = dateTime;
        this.time = time;
        this.duration = duration;
    }
}
