/*
 * Holds one organisation's letterhead, bank, rate and term fields, each kept as the string passed
 * in. Nothing is parsed or checked: percentages stay text for callers to convert, and a null
 * argument comes back unchanged from its getter. The fields are package-visible and not final, so
 * code in this package can change them after construction; everything else reads them through the
 * getters.
 */
package organization;

/**
 * One organisation from organization_details.php: letterhead, bank details, tax, packing and
 * insurance rates, and the quotation terms.
 */
public class OrgInfo {
    /**
     * Letterhead and identity fields: name, gst, two address lines, two phones. billId is stored
     * beside them as plain text.
     */
    String orgName, gst, address, address2, phone, phone2;
    /**
     * taxPercent and packingPercent, like insurancePercent below, are rates kept as strings. A
     * caller that computes with them must parse them and handle empty or non-numeric text itself.
     */
    String email, website, contactPerson, billId, taxPercent, packingPercent;
    /**
     * Bank details for the letterhead: account holder, account number, bank, ifscCode, micrCode
     * and branch.
     */
    String accountName, accountNo, bankName, ifscCode, micrCode, branch;
    /**
     * The quotation terms: three top lines and ten bottom lines, each its own field. Adding
     * another term line needs a new field, a constructor parameter and a getter.
     */
    String topTerm1, topTerm2, topTerm3, bottomTerm1, bottomTerm2, bottomTerm3;
    String bottomTerm4, bottomTerm5, bottomTerm6, bottomTerm7, bottomTerm8, bottomTerm9;
    String bottomTerm10, insurancePercent;

    /**
     * Takes 32 strings by position, all of the same type, so swapped arguments still compile.
     * Every call site must follow this exact parameter order.
     */
    public OrgInfo(String orgName, String gst, String address, String address2, String phone,
            String phone2, String email, String website, String contactPerson, String billId,
            String taxPercent, String packingPercent, String accountName, String accountNo,
            String bankName, String ifscCode, String micrCode, String branch, String topTerm1,
            String topTerm2, String topTerm3, String bottomTerm1, String bottomTerm2,
            String bottomTerm3, String bottomTerm4, String bottomTerm5, String bottomTerm6,
            String bottomTerm7, String bottomTerm8, String bottomTerm9, String bottomTerm10,
            String insurancePercent) {
        this.orgName = orgName;
        this.gst = gst;
        this.address = address;
        this.address2 = address2;
        this.phone = phone;
        this.phone2 = phone2;
        this.email = email;
        this.website = website;
        this.contactPerson = contactPerson;
        this.billId = billId;
        this.taxPercent = taxPercent;
        this.packingPercent = packingPercent;
        this.accountName = accountName;
        this.accountNo = accountNo;
        this.bankName = bankName;
        this.ifscCode = ifscCode;
        this.micrCode = micrCode;
        this.branch = branch;
        this.topTerm1 = topTerm1;
        this.topTerm2 = topTerm2;
        this.topTerm3 = topTerm3;
        this.bottomTerm1 = bottomTerm1;
        this.bottomTerm2 = bottomTerm2;
        this.bottomTerm3 = bottomTerm3;
        this.bottomTerm4 = bottomTerm4;
        this.bottomTerm5 = bottomTerm5;
        this.bottomTerm6 = bottomTerm6;
        this.bottomTerm7 = bottomTerm7;
        this.bottomTerm8 = bottomTerm8;
        this.bottomTerm9 = bottomTerm9;
        this.bottomTerm10 = bottomTerm10;
        this.insurancePercent = insurancePercent;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getGst() {
        return gst;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getBillId() {
        return billId;
    }

    public String getTaxPercent() {
        return taxPercent;
    }

    public String getPackingPercent() {
        return packingPercent;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getBankName() {
        return bankName;
    }

    public String getIfscCode() {
        return ifscCode;
    }

    public String getMicrCode() {
        return micrCode;
    }

    public String getBranch() {
        return branch;
    }

    public String getTopTerm1() {
        return topTerm1;
    }

    public String getTopTerm2() {
        return topTerm2;
    }

    public String getTopTerm3() {
        return topTerm3;
    }

    public String getBottomTerm1() {
        return bottomTerm1;
    }

    public String getBottomTerm2() {
        return bottomTerm2;
    }

    public String getBottomTerm3() {
        return bottomTerm3;
    }

    public String getBottomTerm4() {
        return bottomTerm4;
    }

    public String getBottomTerm5() {
        return bottomTerm5;
    }

    public String getBottomTerm6() {
        return bottomTerm6;
    }

    public String getBottomTerm7() {
        return bottomTerm7;
    }

    public String getBottomTerm8() {
        return bottomTerm8;
    }

    public String getBottomTerm9() {
        return bottomTerm9;
    }

    public String getBottomTerm10() {
        return bottomTerm10;
    }

    public String getInsurancePercent() {
        return insurancePercent;
    }
}
