/*
 * Holds the display fields of one saved certificate and renders them two ways: toString as a
 * button label and getDescription as an HTML tooltip. Identity rests on path alone, so two entries
 * for the same file count as duplicates in sets and lists even when their names or dates differ.
 */
package kz.obmerex.signservice.items;

import java.math.BigInteger;

/**
 * A saved certificate entry, as certlocation.clf keeps it and SelectCertificateDialog shows it.
 * Two entries are equal when their paths are.
 */
public class ShowCertificate {

    private String path;
    private String userName;
    private String iin;
    private String bin;
    private String dateFrom;
    private String dateTo;
    private String orgName;
    private String email;
    /**
     * BigInteger because certificate serial numbers can exceed the range of long.
     */
    private BigInteger serialNumber;
    private String type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Tooltip of the entry's button.
     */
    public String getDescription() {
        // Fields are concatenated as they are, so a null field shows as the text null; the <html>
        // wrapper makes Swing render the <br/> breaks.
        return "<html>IIN: " + iin + "<br/>BIN: " + bin + "<br/>" + orgName + "<br/>" + email + "<br/>" + type
                + "<br/>" + path + "</html>";
    }

    /**
     * Text of the entry's button: the user name and the validity dates.
     */
    @Override
    public String toString() {
        // E.g. userName U, dateFrom A and dateTo B give "U (A - B)".
        return userName + " (" + dateFrom + " - " + dateTo + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShowCertificate)) {
            return false;
        }
        // Two different objects that both have a null path are never equal.
        return path != null && path.equals(((ShowCertificate) o).path);
    }

    @Override
    public int hashCode() {
        // Zero for a null path keeps hashCode consistent with equals.
        return path == null ? 0 : path.hashCode();
    }
}
