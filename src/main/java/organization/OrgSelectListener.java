/*
 * Single-method callback through which OrgAdapter hands over the tapped row's OrgInfo.
 */
package organization;

/**
 * Told when the user picks an organisation from the list.
 */
public interface OrgSelectListener {
    void applyOrganization(OrgInfo org);
}
