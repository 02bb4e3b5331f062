/*
 * Organisation kept by id and name for selection lists. toString returns the name, so adapters
 * that render items as text show it.
 */
package organisation;

public class Organisation {

    private final String id, name;

    public Organisation(String id, String name, String address, String contactPerson) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
