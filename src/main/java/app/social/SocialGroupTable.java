/*
 * Keeps one SQLite row per social group and turns each row into an ArticleBundle, which pairs a
 * FriendListData (membership and settings) with a GroupInfo (statistics, charts and ranking
 * lists). Four save paths each write their own set of columns, keyed by grpId. Each path checks
 * isGroupExists first: it runs an UPDATE when the row is present and a REPLACE when it is not, so
 * each set of columns can be refreshed without wiping the others. On read, readGroup parses the
 * JSON text columns back into objects. The list and lookup methods return null, not an empty
 * result, when nothing matches or the database is unavailable.
 */
package app.social;

import cling.db.BaseDao;
import cling.db.DatabaseHelper;
import app.json.JsonUtil;
import app.model.ArticleBundle;
import app.model.FriendListData;
import app.model.GroupInfo;
import app.model2.ColumnDef;
import app.model2.UserProfile;
import app.util.DisplayUtils;
import app.util.LogUtil;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton DAO on top of BaseDao. Callers go through getInstance, and the only constructor is
 * protected.
 */
public class SocialGroupTable extends BaseDao
{
    // column type codes: 0 integer, 1 long, 4 text
    private final static ColumnDef[] columns = new ColumnDef[] {
            new ColumnDef("grpId", 0, true, false, "0"),
            new ColumnDef("grpName", 4),
            new ColumnDef("grpAvatar", 4),
            new ColumnDef("nickName", 4),
            new ColumnDef("grpNotice", 4),
            new ColumnDef("membersId", 4),
            new ColumnDef("admin", 0),
            new ColumnDef("createrId", 0),
            new ColumnDef("createrName", 4),
            new ColumnDef("createrAvatar", 4),
            new ColumnDef("lastUserId", 0),
            new ColumnDef("lastUsrAvatar", 4),
            new ColumnDef("lastUserName", 4),
            new ColumnDef("lastSyncTime", 1),

            new ColumnDef("grpLevel", 0),
            new ColumnDef("joinCount", 0),
            new ColumnDef("girlCount", 0),
            new ColumnDef("boyCount", 0),

            new ColumnDef("userid", 0),
            new ColumnDef("step", 0),
            new ColumnDef("sleep", 0),
            new ColumnDef("cal", 0),
            new ColumnDef("healthIndex", 0),
            new ColumnDef("stepIndex", 0),
            new ColumnDef("sleepIndex", 0),
            new ColumnDef("calIndex", 0),
            new ColumnDef("healthRank", 0),
            new ColumnDef("stepRank", 0),
            new ColumnDef("sleepRank", 0),
            new ColumnDef("calRank", 0),
            new ColumnDef("articleState", 0),
            new ColumnDef("articleUserId", 0),
            new ColumnDef("articleUserAvatar", 4),
            new ColumnDef("articleId", 0),
            new ColumnDef("totalSyncCount", 0),
            new ColumnDef("syncedUserInfo", 4),
            new ColumnDef("deviceInfo", 4),
            new ColumnDef("manInfo", 4),
            new ColumnDef("womanInfo", 4),
            new ColumnDef("stepHistory", 4),
            new ColumnDef("sleepHistory", 4),
            new ColumnDef("calHistory", 4),
            new ColumnDef("alwaysOnTop", 0, "0"),
            new ColumnDef("stepGoal", 0),
            new ColumnDef("goalAlarmTime", 4),
            new ColumnDef("stepGoalOn", 0),

            new ColumnDef("steplistbrief", 4),
            new ColumnDef("stepdaybestlistbrief", 4),
            new ColumnDef("stepweekbestlistbrief", 4),
            new ColumnDef("stepmonthbestlistbrief", 4),
            new ColumnDef("sleeplistbrief", 4),
            new ColumnDef("callistbrief", 4),
            new ColumnDef("articlelistBrief", 4),
            new ColumnDef("syncedUserInfoBrief", 4)
    };

    /**
     * Every statement string below is static and is assigned only inside initSql. Each one is null
     * until initSql has run, and the save methods pass them straight to execSQL.
     */
    private static String insertSql;
    /**
     * Each pair has the same shape: the Replace form lists grpId as the last column, and the
     * Update form ends with "where grpId=?". One argument array with grpId last therefore binds
     * correctly to either statement.
     */
    private static String replaceBasicSql;
    private static String updateBasicSql;

    /**
     * The statistics pair writes counts, scores, ranks, the latest article fields and the JSON
     * blobs for synced users, device, gender breakdown and history charts.
     */
    private static String replaceStatsSql;
    private static String updateStatsSql;

    /**
     * The info pair writes group settings and membership: creator, level, notice, nickname, admin
     * flag, step-goal settings and the members JSON.
     */
    private static String replaceInfoSql;
    private static String updateInfoSql;

    /**
     * The brief pair writes the eight JSON ranking and record lists that readGroup parses with
     * fillRankUsers, fillRecordList and fillSyncDeviceUsers.
     */
    private static String replaceBriefSql;
    private static String updateBriefSql;

    /**
     * Log tag equal to the simple class name, "SocialGroupTable". The constructor enables it.
     */
    private final String tag = SocialGroupTable.class.getSimpleName();

    /**
     * Enables logging for this class's tag before initTable runs, so any logging done during table
     * setup uses an enabled tag.
     */
    protected SocialGroupTable()
    {
        LogUtil.enableTag(tag);
        initTable();
    }

    /**
     * Returns the one shared instance. The holder class creates it on the first call.
     */
    public static SocialGroupTable getInstance()
    {
        return InstanceHolder.instance;
    }

    @Override
    protected String getTableName()
    {
        return "ClingSocialGroupTable";
    }

    @Override
    protected void addColumns(ArrayList<ColumnDef> columnDefs)
    {
        // Copies every entry of the static columns array into the given list, keeping the declared
        // order, with grpId first and syncedUserInfoBrief last.
        for (ColumnDef columnDef : columns)
        {
            columnDefs.add(columnDef);
        }
    }

    @Override
    protected void initSql(String columnStr, String valueStr)
    {
        // Full-row statement built from the column list and placeholder list that initSql
        // receives. Because it is a REPLACE, a row with the same key is overwritten as a whole.
        insertSql = "REPLACE INTO " + tableName + " (" + columnStr + ") VALUES(" + valueStr + ");";

        // Basic set: the name, avatar and last-sync details shown in a group list. Its six set
        // columns plus grpId match the seven placeholders.
        String basic = "(\"grpName\", \"grpAvatar\", lastUserId, \"lastUsrAvatar\", \"lastUserName\", lastSyncTime, grpId)";
        String values = " VALUES(?,?,?,?,?,?,?)";
        String valUpdate = "set \"grpName\"=?, \"grpAvatar\"=?, lastUserId=?, \"lastUsrAvatar\"=?, \"lastUserName\"=?, lastSyncTime=? ";

        // When the row exists, the Update changes only these six columns and leaves the stats,
        // info and brief columns alone. When the row does not exist, the Replace inserts a new row
        // in which every other column takes its default or NULL.
        replaceBasicSql = "Replace into " + tableName + " " + basic + values;
        updateBasicSql = "Update " + tableName + " " + valUpdate + " where grpId=?";

        // Stats set: 27 value columns followed by grpId. The argument array in saveGroupDetail
        // must follow exactly this order.
        String stats = "(joinCount,girlCount,boyCount,userid,step,sleep,cal,healthIndex,stepIndex,sleepIndex,calIndex,healthRank,stepRank,sleepRank,calRank,articleState,articleUserId,\"articleUserAvatar\",articleId,totalSyncCount,\"syncedUserInfo\",\"deviceInfo\",\"manInfo\",\"womanInfo\",\"stepHistory\",\"sleepHistory\",\"calHistory\",grpId)";
        String valStats = " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String vals = "set joinCount=?,girlCount=?,boyCount=?,userid=?,step=?,sleep=?,cal=?,healthIndex=?,stepIndex=?,sleepIndex=?,calIndex=?,healthRank=?,stepRank=?,sleepRank=?,calRank=?,articleState=?,articleUserId=?,\"articleUserAvatar\"=?,articleId=?,totalSyncCount=?,\"syncedUserInfo\"=?,\"deviceInfo\"=?,\"manInfo\"=?,\"womanInfo\"=?,\"stepHistory\"=?,\"sleepHistory\"=?,\"calHistory\"=? ";

        replaceStatsSql = "Replace into " + tableName + " " + stats + valStats;
        updateStatsSql = "Update " + tableName + " " + vals + " where grpId=?";

        // joinCount, grpName and grpAvatar also appear in the stats or basic sets. Whichever save
        // method runs last decides the stored value. The local strings are reused for the next
        // block.
        String info = "(" + "joinCount" + ", \"grpName\", \"grpAvatar\",  createrId, \"createrName\", \"createrAvatar\", grpLevel, \"grpNotice\", \"nickName\", userid, admin, stepGoalOn, stepGoal, \"goalAlarmTime\", \"membersId\", grpId) ";
        valStats = " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        vals = "set joinCount=?, \"grpName\"=?, \"grpAvatar\"=?,  createrId=?, \"createrName\"=?, \"createrAvatar\"=?, grpLevel=?, \"grpNotice\"=?, \"nickName\"=?, userid=?, admin=?, stepGoalOn=?, stepGoal=?, \"goalAlarmTime\"=?, \"membersId\"=? ";

        replaceInfoSql = "Replace into " + tableName + " " + info + valStats;
        updateInfoSql = "Update " + tableName + " " + vals + " where grpId=?";

        // Brief set: eight JSON list columns plus grpId, bound in this order by saveGroupBriefs.
        info = "(\"steplistbrief\",\"stepdaybestlistbrief\", \"stepweekbestlistbrief\",\"stepmonthbestlistbrief\",\"sleeplistbrief\", \"callistbrief\", \"articlelistBrief\", \"syncedUserInfoBrief\",  grpId) ";
        valStats = " VALUES(?,?,?,?,?,?,?,?,?)";
        vals = "set \"steplistbrief\"=?,\"stepdaybestlistbrief\"=?, \"stepweekbestlistbrief\"=?,\"stepmonthbestlistbrief\"=?,\"sleeplistbrief\"=?, \"callistbrief\"=?,  \"articlelistBrief\"=?, \"syncedUserInfoBrief\"=? ";

        replaceBriefSql = "Replace into " + tableName + " " + info + valStats;
        updateBriefSql = "Update " + tableName + " " + vals + " where grpId=?";
    }

    public ArrayList<ArticleBundle> getAllGroups()
    {
        ArrayList<ArticleBundle> groups = null;

        if (isAvailable())
        {
            try
            {
                // Pinned groups (alwaysOnTop 1) come first, then more recent lastSyncTime, then
                // higher grpId. For example, rows (pinned 0, time 50, id 3), (1, 10, 7) and (0,
                // 50, 9) come out as ids 7, 9, 3.
                String sql = "Select * from " + tableName + " order by alwaysOnTop DESC, lastSyncTime DESC, grpId DESC";
                SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
                if (database != null)
                {
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null)
                    {
                        // An empty table makes moveToFirst return false, so no list is created and
                        // the method returns null.
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                // Each row becomes a new ArticleBundle. The list is created lazily
                                // on the first row, so a non-null result always holds at least one
                                // group.
                                ArticleBundle groupDetail = readGroup(cursor);

                                if (groups == null)
                                {
                                    groups = new ArrayList<ArticleBundle>();
                                }

                                groups.add(groupDetail);

                            } while (cursor.moveToNext());
                        }

                        // The cursor is closed after the loop, once every row has been copied into
                        // objects.
                        cursor.close();
                    }
                }
            } catch (SQLException e)
            {
                // SQL failures are printed and swallowed. Whatever groups were collected before
                // the failure are still returned, or null if there were none.
                e.printStackTrace();
            }
        }

        return groups;
    }

    public ArrayList<ArticleBundle> getStepGoalOnGroups()
    {
        ArrayList<ArticleBundle> groups = null;

        if (isAvailable())
        {
            try
            {
                // Any non-zero stepGoalOn counts as enabled, which matches readGroup's
                // isStepGoalOn test. The rows come back in no particular order.
                String sql = "Select * from " + tableName + " where stepGoalOn <> 0";
                SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
                if (database != null)
                {
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            do
                            {
                                ArticleBundle groupDetail = readGroup(cursor);

                                if (groups == null)
                                {
                                    groups = new ArrayList<ArticleBundle>();
                                }

                                groups.add(groupDetail);

                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                    }
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        return groups;
    }

    public ArrayList<FriendListData> getGroupIds()
    {
        // Built on getAllGroups, so the result has the same pinned-first ordering.
        ArrayList<ArticleBundle> groupDetails = getAllGroups();
        ArrayList<FriendListData> groupIds = null;

        if (groupDetails != null && groupDetails.size() > 0)
        {
            groupIds = new ArrayList<FriendListData>();
            for (ArticleBundle gd : groupDetails)
            {
                // Only the FriendListData half of each bundle is kept, so this list lines up one
                // to one with getAllGroups.
                groupIds.add(gd.user);
            }
        }

        return groupIds;
    }

    public ArticleBundle getGroupById(int groupId)
    {
        ArticleBundle groupDetail = null;

        // Ids of zero or below return null without touching the database. The id is an int, so it
        // is concatenated into the SQL as digits.
        if (groupId > 0 && isAvailable())
        {
            String sql = "Select * from " + tableName + " where grpId = " + groupId;
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
            if (database != null)
            {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        // Only the first matching row is read. The cursor is still closed when no
                        // row matches, and the result is then null.
                        groupDetail = readGroup(cursor);
                    }

                    cursor.close();
                }
            }
        }

        return groupDetail;
    }

    @SuppressWarnings("unchecked")
    public ArticleBundle readGroup(Cursor cursor)
    {
        // The bundle is created before any parsing. If a JSON column fails to parse, the partly
        // filled bundle is still returned: fields read before the failure are set, and the rest
        // keep their defaults.
        ArticleBundle groupDetail = null;

        if (cursor != null)
        {
            try
            {
                groupDetail = new ArticleBundle();

                groupDetail.user = new FriendListData();

                // Every column is looked up by name with getColumnIndex. This works for "Select *"
                // cursors but not for narrower projections such as getGroupName's.
                groupDetail.user.groupId = cursor.getInt(cursor.getColumnIndex("grpId"));
                groupDetail.user.groupName = cursor.getString(cursor.getColumnIndex("grpName"));
                groupDetail.user.groupAvatar = cursor.getString(cursor.getColumnIndex("grpAvatar"));
                groupDetail.user.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
                groupDetail.user.level = cursor.getInt(cursor.getColumnIndex("grpLevel"));
                groupDetail.user.notice = cursor.getString(cursor.getColumnIndex("grpNotice"));
                groupDetail.user.membersId = cursor.getString(cursor.getColumnIndex("membersId"));

                // membersId holds a JSON array of objects. Each element is turned into a map and
                // wrapped in a UserProfile. A NULL or empty column leaves members null.
                if (groupDetail.user.membersId != null && groupDetail.user.membersId.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.user.membersId);
                    ArrayList<Object> members = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, members, null);
                    if (members.size() > 0)
                    {
                        for (Object obj : members)
                        {
                            if (groupDetail.user.members == null)
                            {
                                groupDetail.user.members = new ArrayList<UserProfile>();
                            }
                            Map<String, Object> map = (Map<String, Object>) DisplayUtils.asMap(obj);
                            groupDetail.user.members.add(new UserProfile(map));
                        }
                    }
                }

                groupDetail.user.admin = cursor.getInt(cursor.getColumnIndex("admin"));
                // admin is stored as an int, and any non-zero value makes the user an admin of the
                // group.
                groupDetail.user.isAdmin = (groupDetail.user.admin != 0);
                groupDetail.user.userId = cursor.getInt(cursor.getColumnIndex("userid"));
                groupDetail.user.joinCount = cursor.getInt(cursor.getColumnIndex("joinCount"));

                groupDetail.user.createrId = cursor.getInt(cursor.getColumnIndex("createrId"));
                groupDetail.user.createrName = cursor.getString(cursor.getColumnIndex("createrName"));
                groupDetail.user.createrAvatar = cursor.getString(cursor.getColumnIndex("createrAvatar"));

                groupDetail.user.lastUserId = cursor.getInt(cursor.getColumnIndex("lastUserId"));
                groupDetail.user.lastUserAvatar = cursor.getString(cursor.getColumnIndex("lastUsrAvatar"));
                groupDetail.user.lastUserName = cursor.getString(cursor.getColumnIndex("lastUserName"));
                // lastSyncTime is read with getLong because its column type code is long. The sort
                // in getAllGroups relies on this value.
                groupDetail.user.lastSyncTime = cursor.getLong(cursor.getColumnIndex("lastSyncTime"));

                groupDetail.user.stepGoal = cursor.getInt(cursor.getColumnIndex("stepGoal"));
                groupDetail.user.goalAlarmTime = cursor.getString(cursor.getColumnIndex("goalAlarmTime"));
                groupDetail.user.stepGoalOn = cursor.getInt(cursor.getColumnIndex("stepGoalOn"));
                // The raw stepGoalOn int is kept alongside the boolean, because saveGroupInfo
                // writes the int back.
                groupDetail.user.isStepGoalOn = (groupDetail.user.stepGoalOn != 0);

                // alwaysOnTop is stored only as a boolean here. setAlwaysOnTop writes it as 1 or
                // 0.
                groupDetail.user.alwaysOnTop = (cursor.getInt(cursor.getColumnIndex("alwaysOnTop")) != 0);

                // The GroupInfo half repeats the group id and uses the group name as its title.
                // level, joinCount and userid are read into both halves.
                groupDetail.article = new GroupInfo();
                groupDetail.article.groupId = groupDetail.user.groupId;
                groupDetail.article.title = groupDetail.user.groupName;
                groupDetail.article.level = cursor.getInt(cursor.getColumnIndex("grpLevel"));
                groupDetail.article.joinCount = cursor.getInt(cursor.getColumnIndex("joinCount"));
                groupDetail.article.girlCount = cursor.getInt(cursor.getColumnIndex("girlCount"));
                groupDetail.article.boyCount = cursor.getInt(cursor.getColumnIndex("boyCount"));

                groupDetail.article.userId = cursor.getInt(cursor.getColumnIndex("userid"));
                groupDetail.article.step = cursor.getInt(cursor.getColumnIndex("step"));
                groupDetail.article.sleep = cursor.getInt(cursor.getColumnIndex("sleep"));
                groupDetail.article.cal = cursor.getInt(cursor.getColumnIndex("cal"));
                groupDetail.article.index = cursor.getInt(cursor.getColumnIndex("healthIndex"));
                groupDetail.article.indexStep = cursor.getInt(cursor.getColumnIndex("stepIndex"));
                groupDetail.article.indexSleep = cursor.getInt(cursor.getColumnIndex("sleepIndex"));
                groupDetail.article.indexCal = cursor.getInt(cursor.getColumnIndex("calIndex"));
                groupDetail.article.rankIndex = cursor.getInt(cursor.getColumnIndex("healthRank"));
                groupDetail.article.rankStep = cursor.getInt(cursor.getColumnIndex("stepRank"));
                groupDetail.article.rankSleep = cursor.getInt(cursor.getColumnIndex("sleepRank"));
                groupDetail.article.rankCal = cursor.getInt(cursor.getColumnIndex("calRank"));
                groupDetail.article.articleState = cursor.getInt(cursor.getColumnIndex("articleState"));
                groupDetail.article.articleUserId = cursor.getInt(cursor.getColumnIndex("articleUserId"));
                groupDetail.article.articleAvatar = cursor.getString(cursor.getColumnIndex("articleUserAvatar"));
                groupDetail.article.articleId = cursor.getLong(cursor.getColumnIndex("articleId"));
                groupDetail.article.totalCount = cursor.getInt(cursor.getColumnIndex("totalSyncCount"));

                // syncedUserInfo is expected to be a JSON object whose "data" entry is a list of
                // maps. Each map becomes a SyncUser, and the list stays null when "data" is
                // absent.
                groupDetail.article.syncJson = cursor.getString(cursor.getColumnIndex("syncedUserInfo"));
                if (groupDetail.article.syncJson != null && groupDetail.article.syncJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.syncJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        ArrayList<Map<String, Object>> list = DisplayUtils.getList(map, "data");
                        if (list != null)
                        {
                            for (Map<String, Object> obj : list)
                            {
                                GroupInfo.SyncUser syncUser = new GroupInfo.SyncUser(obj);
                                if (groupDetail.article.syncUsers == null)
                                {
                                    groupDetail.article.syncUsers = new ArrayList<GroupInfo.SyncUser>();
                                }

                                groupDetail.article.syncUsers.add(syncUser);
                            }
                        }
                    }
                }

                // The device JSON is kept as raw text and also parsed into a DeviceInfo. Parsing
                // is skipped for the empty string that saveGroupDetail stores in place of null.
                groupDetail.article.deviceJson = cursor.getString(cursor.getColumnIndex("deviceInfo"));
                if (groupDetail.article.deviceJson != null && groupDetail.article.deviceJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.deviceJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        groupDetail.article.device = new GroupInfo.DeviceInfo(map);
                    }
                }

                // The man and woman columns are parsed separately into the boy and girl AgeStats
                // objects.
                groupDetail.article.boyJson = cursor.getString(cursor.getColumnIndex("manInfo"));
                if (groupDetail.article.boyJson != null && groupDetail.article.boyJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.boyJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        groupDetail.article.boy = new GroupInfo.AgeStats(map);
                    }
                }

                groupDetail.article.girlJson = cursor.getString(cursor.getColumnIndex("womanInfo"));
                if (groupDetail.article.girlJson != null && groupDetail.article.girlJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.girlJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        groupDetail.article.girl = new GroupInfo.AgeStats(map);
                    }
                }

                // The chart list is created only when it is still null. fillChartPoints then adds
                // the points from the parsed map into it.
                groupDetail.article.stepChartJson = cursor.getString(cursor.getColumnIndex("stepHistory"));
                if (groupDetail.article.stepChartJson != null && groupDetail.article.stepChartJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.stepChartJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        if (groupDetail.article.stepChart == null)
                        {
                            groupDetail.article.stepChart = new ArrayList<GroupInfo.ChartPoints>();
                        }

                        GroupInfo.fillChartPoints(map, groupDetail.article.stepChart);
                    }
                }

                // Sleep history follows the same steps as the step chart, into sleepChart.
                groupDetail.article.sleepChartJson = cursor.getString(cursor.getColumnIndex("sleepHistory"));
                if (groupDetail.article.sleepChartJson != null && groupDetail.article.sleepChartJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.sleepChartJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        if (groupDetail.article.sleepChart == null)
                        {
                            groupDetail.article.sleepChart = new ArrayList<GroupInfo.ChartPoints>();
                        }

                        GroupInfo.fillChartPoints(map, groupDetail.article.sleepChart);
                    }
                }

                // Calorie history follows the same steps again, into calChart.
                groupDetail.article.calChartJson = cursor.getString(cursor.getColumnIndex("calHistory"));
                if (groupDetail.article.calChartJson != null && groupDetail.article.calChartJson.length() > 0)
                {
                    JSONObject jsonObject = new JSONObject(groupDetail.article.calChartJson);
                    Map<String, Object> map = JsonUtil.toMap(jsonObject, null);
                    if (map != null)
                    {
                        if (groupDetail.article.calChart == null)
                        {
                            groupDetail.article.calChart = new ArrayList<GroupInfo.ChartPoints>();
                        }

                        GroupInfo.fillChartPoints(map, groupDetail.article.calChart);
                    }
                }

                // Each brief column is a JSON array. It is flattened into a plain list and handed
                // to fillRankUsers together with the matching records list on the GroupInfo, so
                // the records go into a list the GroupInfo already holds.
                groupDetail.article.stepJson = cursor.getString(cursor.getColumnIndex("steplistbrief"));
                if (groupDetail.article.stepJson != null && groupDetail.article.stepJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.stepJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.stepRecords, rankList);
                }

                // Daily best step ranking, parsed the same way into stepDayRecords.
                groupDetail.article.stepDayJson = cursor.getString(cursor.getColumnIndex("stepdaybestlistbrief"));
                if (groupDetail.article.stepDayJson != null && groupDetail.article.stepDayJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.stepDayJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.stepDayRecords, rankList);
                }

                // Weekly best step ranking, into stepWeekRecords.
                groupDetail.article.stepWeekJson = cursor.getString(cursor.getColumnIndex("stepweekbestlistbrief"));
                if (groupDetail.article.stepWeekJson != null && groupDetail.article.stepWeekJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.stepWeekJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.stepWeekRecords, rankList);
                }

                // Monthly best step ranking, into stepMonthRecords.
                groupDetail.article.stepMonthJson = cursor.getString(cursor.getColumnIndex("stepmonthbestlistbrief"));
                if (groupDetail.article.stepMonthJson != null && groupDetail.article.stepMonthJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.stepMonthJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.stepMonthRecords, rankList);
                }

                // Sleep ranking, into sleepRecords.
                groupDetail.article.sleepJson = cursor.getString(cursor.getColumnIndex("sleeplistbrief"));
                if (groupDetail.article.sleepJson != null && groupDetail.article.sleepJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.sleepJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.sleepRecords, rankList);
                }

                // Calorie ranking, into calorieRecords.
                groupDetail.article.calorieJson = cursor.getString(cursor.getColumnIndex("callistbrief"));
                if (groupDetail.article.calorieJson != null && groupDetail.article.calorieJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.calorieJson);
                    ArrayList<Object> rankList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, rankList, null);

                    GroupInfo.fillRankUsers(groupDetail.article.calorieRecords, rankList);
                }

                // The article list uses fillRecordList instead of fillRankUsers, because these
                // entries are article records rather than ranked users.
                groupDetail.article.articleJson = cursor.getString(cursor.getColumnIndex("articlelistBrief"));
                if (groupDetail.article.articleJson != null && groupDetail.article.articleJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.articleJson);
                    ArrayList<Object> articleList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, articleList, null);

                    GroupInfo.fillRecordList(groupDetail.article.articleRecords, articleList);
                }

                // The synced-user brief array goes through fillSyncDeviceUsers into syncRecords.
                groupDetail.article.syncArrayJson = cursor.getString(cursor.getColumnIndex("syncedUserInfoBrief"));
                if (groupDetail.article.syncArrayJson != null && groupDetail.article.syncArrayJson.length() > 0)
                {
                    JSONArray jsonArray = new JSONArray(groupDetail.article.syncArrayJson);
                    ArrayList<Object> jsonList = new ArrayList<Object>();
                    JsonUtil.fillList(jsonArray, jsonList, null);

                    GroupInfo.fillSyncDeviceUsers(groupDetail.article.syncRecords, jsonList);
                }
            } catch (JSONException e)
            {
                // Malformed JSON stops parsing at that column. Later columns are left unread, but
                // the bundle built so far is still returned.
                e.printStackTrace();
            }
        }

        // Null only when the cursor argument is null.
        return groupDetail;
    }

    public String getGroupName(int groupId)
    {
        String name = null;

        if (groupId > 0 && isAvailable())
        {
            // Reads only the grpName column, which is the cheapest way to get a title for one
            // group. Returns null when the id is not positive or no row exists.
            String sql = "Select grpName from " + tableName + " where grpId = " + groupId;
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
            if (database != null)
            {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        name = cursor.getString(cursor.getColumnIndex("grpName"));
                    }

                    cursor.close();
                }
            }
        }

        return name;
    }

    public void setAlwaysOnTop(int groupId, boolean alwaysOnTop)
    {
        if (groupId > 0 && isAvailable())
        {
            try
            {
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null)
                {
                    // Locale.US keeps %d output as plain ASCII digits. For example, groupId 12
                    // with true produces "UPDATE ClingSocialGroupTable set alwaysOnTop = 1 where
                    // (grpId = 12);", assuming tableName holds that name. A missing group is left
                    // unchanged because the UPDATE matches no row.
                    String sql = String.format(Locale.US, "UPDATE %s set alwaysOnTop = %d where (grpId = %d);", tableName, (alwaysOnTop ? 1 : 0), groupId);
                    database.execSQL(sql);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public ArticleBundle getStepGoalOnGroup(int groupId)
    {
        ArticleBundle groups = null;

        if (isAvailable())
        {
            try
            {
                // Returns the group only if it exists and its step goal is enabled; otherwise the
                // result is null. There is no positive-id guard, so any id is put into the query.
                String sql = "Select * from " + tableName + " where stepGoalOn <> 0 AND grpId = " + groupId;
                SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
                if (database != null)
                {
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            groups = readGroup(cursor);
                        }

                        cursor.close();
                    }
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        return groups;
    }

    public boolean isGroupExists(int groupId)
    {
        boolean isExisted = false;

        if (groupId > 0 && isAvailable())
        {
            // COUNT(*) with no GROUP BY yields exactly one row, so a missing group gives a count
            // of 0, not an empty cursor.
            String sql = "Select COUNT(*) from " + tableName + " where grpId = " + groupId;
            SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
            if (database != null)
            {
                try
                {
                    Cursor cursor = database.rawQuery(sql, null);
                    if (cursor != null)
                    {
                        // moveToNext on a fresh cursor moves to the first row, so this reads the
                        // single count value.
                        if (cursor.moveToNext())
                        {
                            int count = cursor.getInt(0);
                            if (count > 0)
                            {
                                isExisted = true;
                            }
                        }

                        cursor.close();
                    }
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return isExisted;
    }

    public void deleteGroup(int groupId)
    {
        if (groupId > 0 && isAvailable())
        {
            try
            {
                // Removes the row with every column set. A missing id matches nothing and is not
                // an error.
                String sql = "DELETE FROM " + tableName + " WHERE grpId = " + groupId;
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null)
                {
                    database.execSQL(sql);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void saveGroupDetail(GroupInfo groupInfo)
    {
        if (groupInfo != null && groupInfo.groupId > 0 && isAvailable())
        {
            try
            {
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null)
                {
                    // Picking UPDATE for an existing row keeps the basic, info and brief columns
                    // written by the other save methods.
                    String replace = (isGroupExists(groupInfo.groupId) ? updateStatsSql : replaceStatsSql);

                    // The values follow replaceStatsSql's column order exactly, with groupId last.
                    // Null strings become "", which readGroup's length check then treats as
                    // absent.
                    database.execSQL(replace, new Object[] { groupInfo.joinCount, groupInfo.girlCount, groupInfo.boyCount,
                            groupInfo.userId, groupInfo.step, groupInfo.sleep, groupInfo.cal, groupInfo.index,
                            groupInfo.indexStep, groupInfo.indexSleep, groupInfo.indexCal,
                            groupInfo.rankIndex, groupInfo.rankStep, groupInfo.rankSleep, groupInfo.rankCal,
                            groupInfo.articleState, groupInfo.articleUserId, groupInfo.articleAvatar == null ? "" : groupInfo.articleAvatar,
                            groupInfo.articleId, groupInfo.totalCount,

                            groupInfo.syncJson == null ? "" : groupInfo.syncJson,
                            groupInfo.deviceJson == null ? "" : groupInfo.deviceJson,
                            groupInfo.boyJson == null ? "" : groupInfo.boyJson,
                            groupInfo.girlJson == null ? "" : groupInfo.girlJson,
                            groupInfo.stepChartJson == null ? "" : groupInfo.stepChartJson,
                            groupInfo.sleepChartJson == null ? "" : groupInfo.sleepChartJson,
                            groupInfo.calChartJson == null ? "" : groupInfo.calChartJson,

                            groupInfo.groupId });
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void saveGroupBriefs(GroupInfo groupInfo)
    {
        if (groupInfo != null && groupInfo.groupId > 0 && isAvailable())
        {
            try
            {
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null)
                {
                    // Same existence check as saveGroupDetail, so refreshing the ranking briefs
                    // does not reset the statistics.
                    String replace = (isGroupExists(groupInfo.groupId) ? updateBriefSql : replaceBriefSql);

                    // Eight brief strings in updateBriefSql's order, then groupId. Each null
                    // becomes "".
                    database.execSQL(replace, new Object[] {
                            groupInfo.stepJson == null ? "" : groupInfo.stepJson,
                            groupInfo.stepDayJson == null ? "" : groupInfo.stepDayJson,
                            groupInfo.stepWeekJson == null ? "" : groupInfo.stepWeekJson,
                            groupInfo.stepMonthJson == null ? "" : groupInfo.stepMonthJson,
                            groupInfo.sleepJson == null ? "" : groupInfo.sleepJson,
                            groupInfo.calorieJson == null ? "" : groupInfo.calorieJson,
                            groupInfo.articleJson == null ? "" : groupInfo.articleJson,
                            groupInfo.syncArrayJson == null ? "" : groupInfo.syncArrayJson,
                            groupInfo.groupId });
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void saveGroupInfo(FriendListData groupDetail)
    {
        if (groupDetail != null && groupDetail.groupId > 0 && isAvailable())
        {
            try
            {
                SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null)
                {
                    // The existence check lets member and settings updates keep the stats and
                    // brief columns of a group that is already stored.
                    String replace = (isGroupExists(groupDetail.groupId) ? updateInfoSql : replaceInfoSql);

                    // Only createrName and createrAvatar are replaced with "" when null. The other
                    // strings, such as groupName, notice and membersId, are passed as they are.
                    database.execSQL(replace, new Object[] {
                            groupDetail.joinCount,
                            groupDetail.groupName, groupDetail.groupAvatar,
                            groupDetail.createrId, groupDetail.createrName == null ? "" : groupDetail.createrName,
                            groupDetail.createrAvatar == null ? "" : groupDetail.createrAvatar,
                            groupDetail.level,
                            groupDetail.notice, groupDetail.nickName,
                            groupDetail.userId, groupDetail.admin, groupDetail.stepGoalOn, groupDetail.stepGoal, groupDetail.goalAlarmTime,
                            groupDetail.membersId,
                            groupDetail.groupId });
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void updateGroupBasic(SQLiteDatabase database, FriendListData groupDetail)
    {
        if (groupDetail != null && groupDetail.groupId > 0 && isAvailable() && database != null)
        {
            try
            {
                // The caller supplies the database, so saveGroupBasicList can run many of these
                // calls inside its own transaction. The existence check still goes through
                // isGroupExists.
                boolean isExisted = isGroupExists(groupDetail.groupId);
                String replace = isExisted ? updateBasicSql : replaceBasicSql;

                // Six basic values followed by groupId, bound to the chosen basic statement.
                database.execSQL(replace, new Object[] {
                        groupDetail.groupName, groupDetail.groupAvatar,
                        groupDetail.lastUserId, groupDetail.lastUserAvatar, groupDetail.lastUserName, groupDetail.lastSyncTime,
                        groupDetail.groupId });
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void saveGroupBasicList(ArrayList<FriendListData> basicGroups)
    {
        if (basicGroups != null && basicGroups.size() > 0)
        {
            // One writable database is used for the whole batch so that every row goes into the
            // same transaction.
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            try
            {
                // The transaction is opened before the loop so that all rows are committed
                // together when it ends.
                database.beginTransaction();

                for (FriendListData g : basicGroups)
                {
                    // updateGroupBasic catches its own SQLException, so one failing row does not
                    // stop the loop, and the rows that succeeded still commit.
                    updateGroupBasic(database, g);
                }

                // The transaction is marked successful only after every group has been processed.
                // An exception thrown out of the loop skips this line.
                database.setTransactionSuccessful();
            } catch (SQLException e)
            {
                e.printStackTrace();
            } finally
            {
                // endTransaction commits if the transaction was marked successful and rolls back
                // otherwise. It runs in finally so the transaction is always closed.
                database.endTransaction();
            }
        }
    }

    /**
     * Holder class for lazy initialization: the JVM creates the instance once, on the first access
     * from getInstance, and class initialization makes that creation thread-safe.
     */
    private static abstract class InstanceHolder
    {
        public static SocialGroupTable instance = new SocialGroupTable();
    }
}
