/*
 * Data holder for one medication entry: dosage and supply amounts, identifying fields, refill
 * details and prescriber, pharmacy and pharmacist names, each private with a getter and setter.
 * equals and hashCode depend on just four fields, name, times, totalNumber and pillId, so two
 * entries that differ only in fields such as remainNumber or advice are equal and hash alike.
 * toString prints every field for logging.
 */
package app.model2;

import java.util.Objects;

public class PillInfo{
    private int pillId;
    /**
     * times, totalNumber and remainNumber are floats, so fractional amounts such as 0.5 can be
     * held.
     */
    private float times;
    private float totalNumber;
    private float remainNumber;
    private String url;
    private String name;
    /**
     * These setters assign fields declared further down the class, which Java allows because field
     * order does not affect method bodies.
     */
    public void setMedNo(String medNo) {
        this.medNo = medNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPharmacistName(String pharmacistName) {
        this.pharmacistName = pharmacistName;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }

    public void setPhid(int phid) {
        this.phid = phid;
    }

    public void setPhsid(int phsid) {
        this.phsid = phsid;
    }

    public void setPillId(int pillId) {
        this.pillId = pillId;
    }

    public void setPrescription(String prescription) {
        this.prescription = prescription;
    }

    public void setRefillCount(int refillCount) {
        this.refillCount = refillCount;
    }

    public void setRefillDate(String refillDate) {
        this.refillDate = refillDate;
    }

    public void setRemainNumber(float remainNumber) {
        this.remainNumber = remainNumber;
    }

    public void setTakeDays(float takeDays) {
        this.takeDays = takeDays;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTimes(float times) {
        this.times = times;
    }

    public void setTotalNumber(float totalNumber) {
        this.totalNumber = totalNumber;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Each field declared from here on also has a getter and setter elsewhere in the class.
     */
    private String prescription;
    private String medNo;
    private String medBrand;
    private float takeDays;
    private int refillCount;
    private float approveCount;
    private  String  refillDate;
    private String advice;
    /**
     * phid, phsid and doctorId start at -1 rather than 0 and change only through their setters.
     */
    private int phid = -1;
    private int phsid = -1;
    private int doctorId = -1;
    private String pharmacyName;
    private String pharmacistName;
    private String doctorName;
    /**
     * Starts at 14 until setThreshold assigns another value.
     */
    private int threshold = 14;

    public String getAdvice() {
        return advice;
    }

    public float getApproveCount() {
        return approveCount;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public int getDoctorId() {
        return doctorId;
    }

    public String getMedBrand() {
        return medBrand;
    }

    public String getMedNo() {
        return medNo;
    }

    public String getName() {
        return name;
    }

    public String getPharmacistName() {
        return pharmacistName;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public int getPhid() {
        return phid;
    }

    public int getPhsid() {
        return phsid;
    }

    public int getPillId() {
        return pillId;
    }

    public String getPrescription() {
        return prescription;
    }

    public int getRefillCount() {
        return refillCount;
    }

    public String getRefillDate() {
        return refillDate;
    }

    public float getRemainNumber() {
        return remainNumber;
    }

    public float getTakeDays() {
        return takeDays;
    }

    public int getThreshold() {
        return threshold;
    }

    public float getTimes() {
        return times;
    }

    public float getTotalNumber() {
        return totalNumber;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or any object that is not a PillInfo, because instanceof fails
        // for both.
        if(obj instanceof PillInfo) {
            PillInfo pillInfo = (PillInfo) obj;
            // getName() is dereferenced before anything else, so comparing a PillInfo whose name
            // is null against another PillInfo throws NullPointerException; the float fields are
            // compared with ==, so 2.0 and 2.0 match exactly.
            if (getName().equals(pillInfo.getName()) && getTimes() == pillInfo.getTimes() && getTotalNumber() == pillInfo.getTotalNumber()
                    && getPillId() == pillInfo.getPillId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal entries give equal hashes;
        // Objects.hash boxes the floats and accepts a null name.
        return Objects.hash(pillId, times, totalNumber, name);
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public void setApproveCount(float approveCount) {
        this.approveCount = approveCount;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setDoctorId(int doctorId) {
        this.doctorId = doctorId;
    }

    public void setMedBrand(String medBrand) {
        this.medBrand = medBrand;
    }



    @Override
    public String toString() {
        // Prints every field, including those outside equals; string fields are wrapped in single
        // quotes and print as null when unset.
        return "PillinfoStructureModel{" +
                "pillID=" + pillId +
                ", times=" + times +
                ", totalNumber=" + totalNumber +
                ", remainNumber=" + remainNumber +
                ", url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", prescription='" + prescription + '\'' +
                ", med_no='" + medNo + '\'' +
                ", med_brand='" + medBrand + '\'' +
                ", take_days=" + takeDays +
                ", refill_count=" + refillCount +
                ", approve_count=" + approveCount +
                ", refill_date='" + refillDate + '\'' +
                ", advice='" + advice + '\'' +
                ", phid=" + phid +
                ", phsid=" + phsid +
                ", doctorid=" + doctorId +
                ", pharmacyName='" + pharmacyName + '\'' +
                ", pharmacistName='" + pharmacistName + '\'' +
                ", doctorName='" + doctorName + '\'' +
                ", threshold=" + threshold +
                '}';
    }
}
