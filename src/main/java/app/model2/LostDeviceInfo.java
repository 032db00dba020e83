/*
 * Builds a lost-device record from an attribute map, filling fields inherited from
 * AbstractPillRecord plus a phone string and found-device entries. The map constructor just runs
 * load, and the empty one leaves all fields at their defaults. load reads the scalar keys first,
 * because code is derived from the label read just before it.
 */
package app.model2;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LostDeviceInfo extends AbstractPillRecord
{
    private static final String TAG = "LostDeviceInfo";
    
    public String extra;
    public String userName;
    public ArrayList foundDevices;
    
    public LostDeviceInfo()
    {
    
    }
    
    public LostDeviceInfo(Map attributes)
    {
        this.load(attributes);
    }
    
    public void load(Map attributes)
    {
        this.label = DisplayUtils.getString(attributes, "clingid");
        this.lastTime = DisplayUtils.getLong(attributes, "losttime");
        this.lostId = DisplayUtils.getLong(attributes, "lostid");
        this.text = DisplayUtils.getString(attributes, "mac");
        this.userId = DisplayUtils.getInteger(attributes, "userid");
        this.count = DisplayUtils.getInteger(attributes, "status");
    
        // the device name is derived from the cling id
        this.code = DisplayUtils.getDeviceName(this.label);
        LogUtil.logInfo(TAG, "mstrDeviceName is " + this.code);
        
        this.extra = DisplayUtils.getString(attributes, "phone");
    
        ArrayList foundsItem = DisplayUtils.getArrayList(attributes, "founds");
        // An absent or empty founds list leaves foundDevices as it was, which is null on a fresh
        // object. A second load appends to any existing list instead of replacing it.
        if(foundsItem != null && foundsItem.size() > 0)
        {
            if(this.foundDevices == null)
            {
                this.foundDevices = new ArrayList();
            }
    
            Iterator iterator = foundsItem.iterator();
            while(iterator.hasNext())
            {
                // Each list element must be a Map, otherwise this cast throws ClassCastException.
                Map founded = (Map) iterator.next();
    
                LostItem lostItem = new LostItem(founded);
                this.foundDevices.add(lostItem);
            }
        }
    }
    
    @Override
    public String toString()
    {
        String str = "{clingid:" + this.label;
        str += (", losttime:" + this.lastTime);
        str += (", lostid:" + this.lostId);
        str += (", mac:" + this.text);
        str += (", userid:" + this.userId);
        str += "}";
        
        return str;
    }
}
