/*
 * Parses a points summary into the total and a history of PointRecord entries, each with a time, a
 * description and a point value.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.util.DisplayUtils;

public class PointsHistory {
    public long totalPoint;
    public ArrayList points;

    public PointsHistory(Map map){
        parse(map);
    }

    public void parse(Map map){
        if(map != null){
            totalPoint = DisplayUtils.getLong(map, "totalpoint");

            Object obj = map.get("points");
            if(obj != null){
                ArrayList arrayList = (ArrayList)obj;
                // Old entries are cleared before refilling, but only when the "points" key is
                // present; otherwise the previous list stays.
                if(points != null)
                    points.clear();
                for(Map v : (ArrayList<Map>)arrayList){
                    // Null entries are skipped, and points is created only on the first non-null
                    // one, so on a new object a list of nulls leaves it null.
                    if(v != null){
                        PointRecord p = new PointRecord(v);
                        if(points == null)
                            points = new ArrayList();
                        points.add(p);
                    }
                }
            }
        }
    }

    public class PointRecord{
        public long time;
        public String desc;
        public int point;

        public PointRecord(Map map){
            parse(map);
        }

        public void parse(Map map){
            if(map != null){
                time = DisplayUtils.getLong(map, "time");
                desc = DisplayUtils.getString(map, "desc");
                point = DisplayUtils.getInt(map, "point");
            }
        }
    }
}
