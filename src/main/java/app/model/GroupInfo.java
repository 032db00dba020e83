/*
 * Parses a group summary map into counts, per-metric values and ranks, ranking lists, sync users,
 * device counts, age stats by sex, chart points and articles. Several keys change shape: "step"
 * and "sleep" are either a number or a list of ranked users, and "sync" is either a map or a list,
 * and the shape decides which fields are filled. Next to each parsed sub-structure, the raw part
 * is kept as a JSON string from DisplayUtils.toJson. The static fill helpers clear a target list
 * and refill it with typed entries.
 */
package app.model;

import java.util.ArrayList;
import java.util.Map;

import app.util.DisplayUtils;
import app.util.LogUtil;

public class GroupInfo {
    private static final String TAG = "GroupInfo";
    public int groupId = 0;
    public String title = null;
    public int level = 0;
    public int joinCount = 0;
    public int girlCount = 0;
    public int boyCount = 0;
    public int userId = 0;
    public int step = 0;
    public int sleep = 0;
    public int cal = 0;
    public int index = 0;
    public int indexStep = 0;
    public int indexSleep = 0;
    public int indexCal = 0;
    public int rankIndex = 0;
    public int rankStep = 0;
    public int rankSleep = 0;
    public int rankCal = 0;
    public int articleState = 0;
    public int articleUserId = 0;
    public String articleAvatar = null;
    public long articleId = 0;
    public int totalCount = 0;
    public String syncJson = null;
    /**
     * Gains one SyncUser per entry when "sync" is a map; parse appends without clearing, so a
     * second parse adds the same users again.
     */
    public ArrayList syncUsers = new ArrayList();
    public String deviceJson = null;
    public DeviceInfo device = null;
    public String boyJson = null;
    public String girlJson = null;
    public AgeStats boy = null;
    public AgeStats girl = null;
    public String stepChartJson = null;
    public String sleepChartJson = null;
    public String calChartJson = null;
    /**
     * After parse these hold four ChartPoints each, for day, week, month and year at indexes 0 to
     * 3; before any parse they are null.
     */
    public ArrayList stepChart = null;
    public ArrayList sleepChart = null;
    public ArrayList calChart = null;

    public String stepJson = null; //Arrays
    public String stepDayJson = null;//Arrays
    public String stepWeekJson = null;//Arrays
    public String stepMonthJson = null;//Arrays
    public String sleepJson = null;
    public String calorieJson  = null;  //Arrays
    public String articleJson = null;//Arrays
    public String syncArrayJson = null;//Arrays


    /**
     * These are filled only from list-shaped values, so a scalar "step" leaves stepRecords and the
     * three period lists empty.
     */
    public ArrayList stepRecords = new ArrayList();//Arrays
    public ArrayList stepDayRecords = new ArrayList();//Arrays
    public ArrayList stepWeekRecords = new ArrayList();//Arrays
    public ArrayList stepMonthRecords = new ArrayList();
    public ArrayList sleepRecords = new ArrayList();//Arrays
    public ArrayList calorieRecords = new ArrayList();
    public ArrayList articleRecords = new ArrayList();
    /**
     * Filled only when "sync" is a list; a map-shaped "sync" fills syncUsers instead.
     */
    public ArrayList syncRecords = new ArrayList(); // SyncDeviceUser


    /**
     * Builds one Article per map and replaces the list's contents; a null input leaves the list as
     * it was.
     */
    public static void fillRecordList(ArrayList recordList2, Object jsonArray)
    {
        if(jsonArray != null) {
            ArrayList data = DisplayUtils.castList(jsonArray);
            recordList2.clear();
            for (Map val : (ArrayList<Map>) data) {
                Article record2 = new Article(val);
                recordList2.add(record2);
            }
        }
    }

    public static void fillRankUsers(ArrayList rankList, Object jsonArray)
    {
        // Any value that is not an ArrayList, null included, leaves rankList and its old entries
        // untouched.
        if(jsonArray != null && jsonArray instanceof ArrayList) {
            rankList.clear();
            ArrayList data = DisplayUtils.castList(jsonArray);
            for (Map val : (ArrayList<Map>) data)
            {
                RankUser rank = new RankUser(val);
                rankList.add(rank);
            }
        }
    }
    /**
     * rankList here receives SyncDeviceUser objects; a null input leaves it untouched.
     */
    public static void fillSyncDeviceUsers(ArrayList rankList, Object jsonArray)
    {
        if(jsonArray != null) {
            ArrayList data = DisplayUtils.castList(jsonArray);
            rankList.clear();
            for (Map val : (ArrayList<Map>) data) {
                SyncDeviceUser rank = new SyncDeviceUser(val);
                rankList.add(rank);
            }
        }
    }

    public static void fillChartPoints(Map map, ArrayList chartList) {

        if(map != null && chartList != null){
            Map map1 = (Map)map.get("day");
            // A missing period map still yields a ChartPoints of zeros, because its constructor
            // accepts null.
            ChartPoints chart = new ChartPoints(map1);
            // Adding at fixed indexes puts the four new entries at the front: a list that already
            // holds [a, b, c, d] becomes [day, week, month, year, a, b, c, d].
            chartList.add(0, chart);

            map1 = (Map)map.get("week");
            chart = new ChartPoints(map1);
            chartList.add(1, chart);

            map1 = (Map)map.get("month");
            chart = new ChartPoints(map1);
            chartList.add(2, chart);

            map1 = (Map)map.get("year");
            chart = new ChartPoints(map1);
            chartList.add(3, chart);
        }
    }

    /**
     * Five values read from keys "line0" to "line4"; a null map keeps all of them at 0.
     */
    public static class ChartPoints {
        public int point0 = 0;
        public int point1 = 0;
        public int point2 = 0;
        public int point3 = 0;
        public int point4 = 0;

        public ChartPoints(Map map) {
            if (map != null) {
                point0 = DisplayUtils.getInt(map, "line0");
                point1 = DisplayUtils.getInt(map, "line1");
                point2 = DisplayUtils.getInt(map, "line2");
                point3 = DisplayUtils.getInt(map, "line3");
                point4 = DisplayUtils.getInt(map, "line4");
            }
        }
    }

    /**
     * One ranked user in a step, sleep or calorie list.
     */
    public static class RankUser {
        public int rank = 0;
        public int userId = 0;
        public String nickname = null;
        public String avatar = null;
        public int param = 0;
        public RankUser(Map map)
        {
            parse(map);
        }
        private void parse(Map map) {
            rank = DisplayUtils.getInt(map, "rank");
            userId = DisplayUtils.getInt(map, "userid");
            nickname = DisplayUtils.getString(map, "nickname");
            avatar = DisplayUtils.getString(map, "avatar");
            param = DisplayUtils.getInt(map, "param");
        }
    }

    /**
     * One entry of a list-shaped "sync", with a device string that SyncUser lacks.
     */
    public static class SyncDeviceUser{
        public int userId = 0;
        public String avatar = null;
        public String nickname = null;
        public long syncTime = 0;
        public String device = null;
        public SyncDeviceUser(Map map) {parse(map);}
        private void parse(Map map)
        {
            userId = DisplayUtils.getInt(map, "userid");
            avatar = DisplayUtils.getString(map, "avatar");
            nickname = DisplayUtils.getString(map, "nickname");
            syncTime = DisplayUtils.getLong(map, "synctime");
            device = DisplayUtils.getString(map, "device");
        }
    }


    /**
     * One entry of the "data" list inside a map-shaped "sync"; a null map keeps the defaults.
     */
    public static class SyncUser{
        public int userId = 0;
        public String avatar = null;
        public String nickname = null;
        public long syncTime = 0;
        public SyncUser(Map map) {parse(map);}
        public void parse(Map map) {
            if (map != null) {
                userId = DisplayUtils.getInt(map, "userid");
                avatar = DisplayUtils.getString(map, "avatar");
                nickname = DisplayUtils.getString(map, "nickname");
                syncTime = DisplayUtils.getLong(map, "synctime");
            }
        }
    }
    public static class DeviceInfo {
        public int cling = 0;
        public int clingBand = 0;
        public int nBand = 0;
        public int vBand = 0;
        public int rBand = 0;
        public int finance = 0;
        public int trink = 0;
        public int pace = 0;
        public int leap = 0;
        public int aura = 0;
        public int thermo = 0;
        public int eteth07Band = 0;
        public int extraBand = 0;
        public int hrstrapBand = 0;
        public int otherBand = 0;

        public DeviceInfo(Map map)
        {
            parse(map);
        }

        /**
         * Most keys are the lowercase field name, but eteth07Band, hrstrapBand and otherBand are
         * read from "eteth07", "hrstrap" and "other".
         */
        public void parse(Map map) {
            if (map != null) {
                cling = DisplayUtils.getInt(map, "cling");
                clingBand = DisplayUtils.getInt(map, "clingband");
                nBand = DisplayUtils.getInt(map, "nband");
                vBand = DisplayUtils.getInt(map, "vband");
                rBand = DisplayUtils.getInt(map, "rband");
                finance = DisplayUtils.getInt(map, "finance");
                trink = DisplayUtils.getInt(map, "trink");
                pace = DisplayUtils.getInt(map, "pace");
                leap = DisplayUtils.getInt(map, "leap");
                aura = DisplayUtils.getInt(map, "aura");
                thermo = DisplayUtils.getInt(map, "thermo");
                eteth07Band = DisplayUtils.getInt(map, "eteth07");
                hrstrapBand = DisplayUtils.getInt(map, "hrstrap");
                otherBand = DisplayUtils.getInt(map, "other");
            }
        }

    }

    /**
     * Five bucket counts from keys "age20", "age20_30", "age30_40", "age40_50" and "age50"; the
     * girl and boy halves of "human" each get one.
     */
    public static class AgeStats{
        public int age20 = 0;
        public int age20To30 = 0;
        public int age30To40 = 0;
        public int age40To50 = 0;
        public int age50 = 0;

        public AgeStats(Map map)
        {
            parse(map);
        }

        public void parse(Map map)
        {
            if (map != null) {
                age20 = DisplayUtils.getInt(map, "age20");
                age20To30 = DisplayUtils.getInt(map, "age20_30");
                age30To40 = DisplayUtils.getInt(map, "age30_40");
                age40To50 = DisplayUtils.getInt(map, "age40_50");
                age50 = DisplayUtils.getInt(map, "age50");
            }
        }
    }

    public void parse(Map map){
        // A null map leaves every field at its current value.
        if(map != null){
            Object obj;
            groupId = DisplayUtils.getInt(map, "groupid");
            title = DisplayUtils.getString(map, "title");

            // Logs the title under the tag that the Map constructor enables.
            LogUtil.logInfo(TAG, "mstrGroupTitle is " + title);

            level = DisplayUtils.getInt(map, "level");
            joinCount = DisplayUtils.getInt(map, "joincount");
            girlCount = DisplayUtils.getInt(map, "girlcount");
            boyCount = DisplayUtils.getInt(map, "boycount");
            userId = DisplayUtils.getInt(map, "userid");
            LogUtil.logInfo(TAG, "ww ");

            // An Integer becomes the scalar step, and an ArrayList is stored both as JSON and as
            // RankUser objects; any other type, or no key, changes neither.
            obj = map.get("step");
            if(obj instanceof Integer) {
                step = DisplayUtils.getInt(map, "step");
            }
            else if(obj instanceof ArrayList){
                ArrayList stepList = DisplayUtils.castList(obj);
                // Keeps the raw list as JSON next to the RankUser objects built from it.
                stepJson = DisplayUtils.toJson(stepList);
                fillRankUsers(stepRecords, stepList);
            }
            LogUtil.logInfo(TAG, "step");

            // the day/week/month ranks are only read when "step" itself is a list
            Object stepDay = map.get("step_day");
            // Each period list is handled like "step" itself: the JSON copy first, then RankUser
            // objects in a cleared list.
            if(obj instanceof ArrayList) {
                ArrayList stepList = DisplayUtils.castList(stepDay);
                stepDayJson = DisplayUtils.toJson(stepList);
                fillRankUsers(stepDayRecords, stepList);
            }

            Object stepWeek = map.get("step_week");
            if(obj instanceof ArrayList) {
                ArrayList stepList = DisplayUtils.castList(stepWeek);
                stepWeekJson = DisplayUtils.toJson(stepList);
                fillRankUsers(stepWeekRecords, stepList);
            }

            Object stepMonth = map.get("step_month");
            if(obj instanceof ArrayList) {
                ArrayList stepList = DisplayUtils.castList(stepMonth);
                stepMonthJson = DisplayUtils.toJson(stepList);
                fillRankUsers(stepMonthRecords, stepList);
            }
            // Takes the same shapes as "step", but a list here has no day, week or month
            // companions.
            obj = map.get("sleep");
            if(obj instanceof Integer)
                sleep = DisplayUtils.getInt(map, "sleep");
            else if(obj instanceof ArrayList){
                ArrayList sleepList = DisplayUtils.castList(obj);
                sleepJson = DisplayUtils.toJson(sleepList);
                fillRankUsers(sleepRecords, sleepList);
            }

            LogUtil.logInfo(TAG, "sleep");
            // "cal" is always read as a number; the calorie ranking comes from the separate
            // "calorie" key further down.
            cal = DisplayUtils.getInt(map, "cal");

            index = DisplayUtils.getInt(map, "index");
            indexStep = DisplayUtils.getInt(map, "index_step");
            indexSleep = DisplayUtils.getInt(map, "index_sleep");
            indexCal = DisplayUtils.getInt(map, "index_cal");
            // index_* and rank_* keys are read for each of step, sleep and calorie, alongside the
            // overall index and rank.
            rankIndex = DisplayUtils.getInt(map, "rank_index");
            rankStep = DisplayUtils.getInt(map, "rank_step");
            rankSleep = DisplayUtils.getInt(map, "rank_sleep");
            rankCal = DisplayUtils.getInt(map, "rank_cal");

            articleState = DisplayUtils.getInt(map, "article_state");
            articleUserId = DisplayUtils.getInt(map, "article_userid");
            articleAvatar = DisplayUtils.getString(map, "article_avatar");
            // articleId is a long but is read through getInt, so it holds only int-range values.
            articleId = DisplayUtils.getInt(map, "articleid");

            // A Map fills syncJson, totalCount and syncUsers from its "totalcount" and "data"
            // entries, and an ArrayList fills syncArrayJson and syncRecords; any other shape
            // leaves all of them unchanged.
            obj = map.get("sync");
            if(obj instanceof Map){
                Map mapSync = (Map)obj;
                LogUtil.logInfo(TAG, "dd ");
                if(mapSync != null) {
                    syncJson = DisplayUtils.toJson(mapSync);
                    // totalCount comes only from a map-shaped "sync"; with a list it keeps its old
                    // value.
                    totalCount = DisplayUtils.getInt(mapSync, "totalcount");
                    ArrayList syncList = (ArrayList) mapSync.get("data");
                    if (syncList != null) {
                        for (Map msync : (ArrayList<Map>) syncList) {
                            SyncUser user = new SyncUser(msync);
                            // Recreates the list if it was set to null from outside, since it
                            // starts non-null.
                            if (syncUsers == null)
                                syncUsers = new ArrayList();
                            syncUsers.add(user);
                        }
                    }
                }
            }else if(obj instanceof  ArrayList){
                    // Fetches the same value again as obj; it is known to be an ArrayList here.
                    ArrayList syncarray = (ArrayList) map.get("sync");
                    syncArrayJson = DisplayUtils.toJson(syncarray);
                    fillSyncDeviceUsers(syncRecords, syncarray);
            }
            LogUtil.logInfo(TAG, "aa");
            // Without a "device" map, both deviceJson and device keep their previous values.
            Map device = (Map) map.get("device");
            if(device != null) {
                LogUtil.logInfo(TAG, "device list is " + device.toString());
                deviceJson = DisplayUtils.toJson(device);
                this.device = new DeviceInfo(device);
            }

            // A missing "girl" or "boy" map leaves that side's JSON and AgeStats unchanged.
            Map obj1 = (Map) map.get("human");
            if(obj1 != null) {
                Map girlmap = (Map) obj1.get("girl");
                if (girlmap != null) {
                    girlJson = DisplayUtils.toJson(girlmap);
                    girl = new AgeStats(girlmap);
                }
                Map boymap = (Map) obj1.get("boy");
                if (boymap != null) {
                    boyJson = DisplayUtils.toJson(boymap);
                    this.boy = new AgeStats(boymap);
                }
            }

            // The three chart lists are created even without chart data, so after parse of a
            // non-null map they are never null, though they may be empty.
            if(this.stepChart == null)
                this.stepChart = new ArrayList();
            Map mapChart = (Map)map.get("step_chart");
            if(mapChart != null){
                stepChartJson = DisplayUtils.toJson(mapChart);
                LogUtil.logInfo(TAG, "mapStepChart is" + mapChart.toString());
                fillChartPoints(mapChart, stepChart);
            }

            if(this.sleepChart == null)
                this.sleepChart = new ArrayList();
            mapChart = (Map)map.get("sleep_chart");
            if(mapChart != null) {
                sleepChartJson = DisplayUtils.toJson(mapChart);
                fillChartPoints(mapChart, sleepChart);
            }

            if(this.calChart == null)
                this.calChart = new ArrayList();
            mapChart = (Map)map.get("cal_chart");
            if(mapChart != null) {
                calChartJson = DisplayUtils.toJson(mapChart);
                fillChartPoints(mapChart, calChart);
            }

            // Read without a presence check; fillRankUsers ignores anything that is not a list, so
            // calorieRecords keeps its entries when the key is missing.
            ArrayList calorieList = (ArrayList)map.get("calorie");
            calorieJson = DisplayUtils.toJson(calorieList);
            fillRankUsers(this.calorieRecords, calorieList);

            // Each article map becomes an Article through fillRecordList.
            ArrayList articleList = (ArrayList)map.get("article");
            articleJson = DisplayUtils.toJson(articleList);
            fillRecordList(this.articleRecords, articleList);
        }
    }
    public GroupInfo(Map map) {
        // The tag is enabled before parse, so it is on when parse's logInfo calls run.
        LogUtil.enableTag(TAG);
        parse(map);
    }

    /**
     * Leaves the chart lists null and every other field at its default until parse is called.
     */
    public GroupInfo(){

    }
}
