/*
 * Holds the contact, address and owner data of one entry as a serializable bean, plus a pharmacist
 * list kept alongside a JSON copy of it. The Map constructor reads these fields and a list of
 * pharmacist maps, builds PharmacistInfo objects, and stores both the list and its JSON from
 * pharmacistsToJson. The two static helpers convert between such a list and a JSON object holding
 * one 'pharmacists' array, so a stored pharmacistJson can be turned back into a list with
 * parsePharmacists.
 */
package app.model2;

import app.util.DisplayUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HealthCareModel implements Serializable {
    // 医疗保健中心

    private int type = 0;
    private int id;
    private String name;
    private String imgUrl;
    private String phone;
    private String email;
    private String secondEmail;
    private int emailSwitch;
    private String postCode;
    private String country;
    private String state;
    private String city;
    private String address;
    private String birthDate;
    private int ownerFlag;
    private String fax;
    /**
     * Raw list whose elements must be PharmacistInfo, since pharmacistsToJson and toString cast
     * each one.
     */
    private ArrayList pharmacists;
    /**
     * The Map constructor sets this together with pharmacists; setPharmacists and
     * setPharmacistJson each change only their own field, so the list and its JSON can differ
     * after either is called.
     */
    private String pharmacistJson;


    /**
     * Builds a JSON object whose only key, 'pharmacists', holds one object per PharmacistInfo with
     * the keys id, name and certification. A null or empty list returns null rather than an empty
     * array, and any element that is not a PharmacistInfo throws ClassCastException.
     */
    public static String pharmacistsToJson(ArrayList pharmacists) {
        if (pharmacists != null && pharmacists.size() > 0) {
            ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
            for (Object obj : pharmacists) {
                PharmacistInfo info = (PharmacistInfo) obj;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", info.getPharmacistId());
                map.put("name", info.getName());
                map.put("certification", info.getCertificate());
                dataList.add(map);
            }
            Map object = new HashMap();
            object.put("pharmacists", dataList);
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = builder.create();

            return gson.toJson(object);
        }

        return null;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Reverse of pharmacistsToJson: it reads the same three keys back into PharmacistInfo objects.
     * The target type is a raw HashMap, so Gson yields untyped values and numbers come back as
     * Double, e.g. an id written as 12 reaches DisplayUtils.getInt as 12.0.
     */
    public static ArrayList parsePharmacists(String strPharmacists) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        Type type = new HashMap<>().getClass();
        Map map = gson.fromJson(strPharmacists, type);
        ArrayList<PharmacistInfo> pharmacistlist = new ArrayList<>();
        ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) DisplayUtils.getList(map, "pharmacists");
        // The list is iterated without a null check, so the input is expected to contain a
        // 'pharmacists' array.
        for (Map mapObj : dataList) {
            PharmacistInfo info = new PharmacistInfo();
            info.setName(DisplayUtils.getString(mapObj, "name"));
            info.setCertificate(DisplayUtils.getString(mapObj, "certification"));
            info.setPharmacistId(DisplayUtils.getInt(mapObj, "id"));
            pharmacistlist.add(info);
        }
        return pharmacistlist;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setOwnerFlag(int ownerFlag) {
        this.ownerFlag = ownerFlag;
    }

    public void setSecondEmail(String secondEmail) {
        this.secondEmail = secondEmail;
    }

    public void setPharmacistJson(String pharmacistJson) {
        this.pharmacistJson = pharmacistJson;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailSwitch(int emailSwitch) {
        this.emailSwitch = emailSwitch;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setPharmacists(ArrayList pharmacists) {
        this.pharmacists = pharmacists;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public int getEmailSwitch() {
        return emailSwitch;
    }

    public String getFax() {
        return fax;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    public int getOwnerFlag() {
        return ownerFlag;
    }

    public ArrayList getPharmacists() {
        return pharmacists;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getSecondEmail() {
        return secondEmail;
    }

    public String getState() {
        return state;
    }

    public String getPharmacistJson() {
        return pharmacistJson;
    }

    public HealthCareModel() {

    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /**
     * A null map returns before anything is set, leaving type at 0 and every other field at its
     * default.
     */
    public HealthCareModel(Map map, int type) {
        if (map == null) {
            return;
        }
        this.type = type;
        this.id = DisplayUtils.getInt(map, "id");
        this.imgUrl = DisplayUtils.getString(map, "img");
        this.name = DisplayUtils.getString(map, "name");
        this.phone = DisplayUtils.getString(map, "phone");
        // postCode comes from 'zipcode' and, below, state from 'province', so these keys differ
        // from the field names.
        this.postCode = DisplayUtils.getString(map, "zipcode");
        this.fax = DisplayUtils.getString(map, "fax");
        this.email = DisplayUtils.getString(map, "email");
        this.secondEmail = DisplayUtils.getString(map, "secondemail");
        this.country = DisplayUtils.getString(map, "country");
        this.state = DisplayUtils.getString(map, "province");
        this.city = DisplayUtils.getString(map, "city");
        this.address = DisplayUtils.getString(map, "address");
        this.birthDate = DisplayUtils.getString(map, "birthdate");
        this.ownerFlag = DisplayUtils.getInt(map, "isowner");
        this.emailSwitch = DisplayUtils.getInt(map, "email_switch");
        // This input uses 'pharinacis' for the list and 'no' for the certificate, unlike the
        // 'pharmacists' and 'certification' keys of the JSON helpers.
        ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) DisplayUtils.getList(map, "pharinacis");
        // Both pharmacists and pharmacistJson are set only for a non-empty list, and otherwise
        // stay null; the JSON is built from the same new list, so the two match here.
        if (dataList != null && dataList.size() > 0) {
            ArrayList<PharmacistInfo> pharmacistlist = new ArrayList<>();
            for (Map mapObj : dataList) {
                PharmacistInfo info = new PharmacistInfo();
                info.setPharmacistId(DisplayUtils.getInt(mapObj, "id"));
                info.setName(DisplayUtils.getString(mapObj, "name"));
                info.setCertificate(DisplayUtils.getString(mapObj, "no"));
                pharmacistlist.add(info);
            }
            this.pharmacists = pharmacistlist;
            this.pharmacistJson = pharmacistsToJson(pharmacistlist);
        }
    }

    /**
     * Only the exact value 1 means owner; 0, 2 or -1 all give false.
     */
    public boolean isOwner() {
        return ownerFlag == 1;
    }

    /**
     * Pharmacist entries are joined with no separator, and a null or empty list adds an empty
     * string.
     */
    @Override
    public String toString() {
        String strPharmacistlist = "";
        if (pharmacists != null && pharmacists.size() > 0) {
            for (Object obj : pharmacists) {
                PharmacistInfo info = (PharmacistInfo) obj;
                strPharmacistlist += info.toString();
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("MedHealthCareModel{");
        builder.append("nHealthCareId=" + id);
        builder.append(", nType=" + type);
        builder.append(", strName='" + name + '\'');
        builder.append(", strImgUrl='" + imgUrl + '\'');
        builder.append(", strPhoneNum='" + phone + '\'');
        builder.append(", strEmail='" + email + '\'');
        builder.append(", strSecondEmail='" + secondEmail + '\'');
        builder.append(", nEmailSwitch=" + emailSwitch);
        builder.append(", strPostNum='" + postCode + '\'');
        builder.append(", strCountry='" + country + '\'');
        builder.append(", strState='" + state + '\'');
        builder.append(", strCity='" + city + '\'');
        builder.append(", strDetailAddr='" + address + '\'');
        builder.append(", nOwner=" + ownerFlag);
        builder.append(", strBirthDate='" + birthDate + '\'');
        builder.append(", Pharmacistlist='" + strPharmacistlist);
        builder.append(", strPharmacistJson='" + pharmacistJson + "}");
        return builder.toString();
    }

}
