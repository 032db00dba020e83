/*
 * Serializable bean holding a pharmacist's id, name and certificate, reached through getters and
 * setters, with a toString for logging.
 */
package app.model2;

import java.io.Serializable;

public class PharmacistInfo implements Serializable {
    private int pharmacistId;
    private String name;
    private String certificate;


    public String getCertificate() {
        return this.certificate;
    }

    public String getName() {
        return this.name;
    }

    public int getPharmacistId() {
        return this.pharmacistId;
    }

    public void setCertificate(String str) {
        this.certificate = str;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setPharmacistId(int i) {
        this.pharmacistId = i;
    }

    /**
     * Fields print as they are, so an unset name shows as strName=null.
     */
    public String toString() {
        return "{nPharmacistId=" + this.pharmacistId + ", strName=" + this.name + ", strCertificate=" + this.certificate + "}";
    }
}
