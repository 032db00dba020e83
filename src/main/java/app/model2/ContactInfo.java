/*
 * Holds one contact entry and converts it to and from a loosely typed map keyed by id, number,
 * avatar, related, name, comment and on_off, with valid ids limited to 1 through 4.
 */
package app.model2;

import java.util.HashMap;
import java.util.Map;

import app.util.DisplayUtils;

/**
 * number(号码)
 * avatar（头像地址）
 * related(关联)
 * name(名字)
 * comment(备注)
 * on_off(开关)
 */
public class ContactInfo {
    private final String TAG = ContactInfo.class.getSimpleName();

    /**
     * 注意：id 为 1,2,3,4
     */
    public int id=0;

    public String number;
    public String comment;
    public String avatar;
    public String related;
    public String name;
    public boolean onOff;

    /**
     * Accepts exactly 1, 2, 3 or 4, so the default id of 0 counts as invalid.
     */
    public boolean isIdValid() {
        return id>0 && id<=4;
    }

    public void loadFromMap(Map map) {
        id = DisplayUtils.getInt(map, "id");
        avatar = DisplayUtils.getString(map, "avatar");
        number = DisplayUtils.getString(map, "number");
        related = DisplayUtils.getString(map, "related");
        name = DisplayUtils.getString(map, "name");
        comment = DisplayUtils.getString(map, "comment");
        // Any nonzero on_off value becomes true.
        onOff = DisplayUtils.getInt(map, "on_off") != 0;
    }

    public Map toMap() {
        // Returns null when number is null or empty, so an entry without a number never becomes a
        // map; otherwise id and on_off are always written and the other fields only when non-null.
        if (number != null && number.length() > 0) {

            Map map = new HashMap();
            map.put("id", id);
            if (number != null) map.put("number", number);
            if (comment != null) map.put("comment", comment);
            if (avatar != null) map.put("avatar", avatar);
            if (related != null) map.put("related", related);
            if (name != null) map.put("name", name);
            map.put("on_off", onOff ? 1 : 0);
            return map;
        } else {
            return null;
        }

    }

    public ContactInfo() {

    }

    public ContactInfo(Map map) {
        loadFromMap(map);
    }

}
