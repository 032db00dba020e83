/*
 * Parses a mission ranking into a type, an author flag, the Mission, the caller's own UserProfile
 * and the ranked users. mission and self are rebuilt from their sub-maps on each parse, while
 * ranks is replaced only by a non-empty list.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.model2.UserProfile;
import app.util.DisplayUtils;
import app.util.LogUtil;

public class MissionRanking {
    private static final String TAG = "MissionRanking";
    public int type = 0;
    public int isAuthor = 0;
    public Mission mission = null;
    public UserProfile self = null;
    public ArrayList ranks = null;

    public void parse(Map map){
        if(map != null){
            // Logs the whole input map under the tag that the constructor enables.
            LogUtil.logInfo(TAG, "map is " + map.toString());
            type = DisplayUtils.getInt(map, "type");
            isAuthor = DisplayUtils.getInt(map, "isauthor");

            Map m = DisplayUtils.getMap(map, "mission");
            mission = new Mission(m);

            m = DisplayUtils.getMap(map, "self");
            self = new UserProfile(m);

            ArrayList arrayList = DisplayUtils.getList(map, "ranks");
            if(arrayList != null && arrayList.size() > 0){
                ranks = new ArrayList();
                for(Map data : (ArrayList<Map>)arrayList){
                    UserProfile profile = new UserProfile(data);
                    ranks.add(profile);
                }
            }
        }
    }

    public MissionRanking(Map map){
        LogUtil.enableTag(TAG);
        parse(map);
    }
}
