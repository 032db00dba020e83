/*
 * Loads one week of sports data for a chart and reports through SportsDataListener. Callers set
 * the api, data type, reference start time and week offset, then call loadData. Types 13 and 16
 * send a single request. Other types enter a chain that checks cached goals, then stored day
 * summaries, and sends a request whenever data is short. The shared responseListener routes each
 * response or failure by URL prefix, either back into this chain or to onDataReady.
 */
package app.util2;

import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.gps.db.WeightRecordDao;
import app.model2.WeightData;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DailyGoalCache;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import cling.db.DatabaseHelper;

public class SportsDataLoader {
    private final String tag = SportsDataLoader.class.getSimpleName();
    private int dataType = 0;
    private SportsDataListener callback = null;

    /**
     * Reference time, treated as seconds by the 86400-per-day arithmetic below; it stays 0 until
     * setStartTime is called.
     */
    private long startTime = 0;
    private ClingApi api = null;

    private int weekOffset = 0;

    public SportsDataLoader() {
            LogUtil.enableTag(tag);
    }

    /**
     * 查地方周
     */
    private void checkLocalWeek() {
        int days = daysToFetch(weekOffset);
        long start = weekStartTime(weekOffset);
        // Inclusive end of the range. With weekOffset 2, days is 7 and the range spans 604800
        // seconds, ending at start + 604799.
        long end = start + days * 86400 - 1;

        int cached = DailyGoalCache.getInstance().countBetween(start, end);

        // Enough cached goals move on to the day-summary check; too few trigger a goal request
        // instead.
        if (cached >= days) {
            checkRemoteWeek();
        } else {
            requestNextWeek();
        }

    }

    /**
     *检测远程周
     */
    private void checkRemoteWeek() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        int days = daysToFetch(weekOffset);
        long start = weekStartTime(weekOffset);
        // This end has no -1, unlike the other range computations in this class.
        long end = start + days * 86400 ;
        int recordedSteps = db.countDaySummaries(start, end);
        // Force refresh re-requests the summary even when enough day summaries are already stored.
        if (DisplayUtils.isForceRefresh()) {
            requestWeekSummary();
        } else if (recordedSteps >= days) {
            if (callback != null) {
                callback.onDataReady();
            }
        } else {
            requestWeekSummary();
        }
    }

    /**
     * 请求获取
     */
    private void requestNextWeek() {
        if (api != null) {
            // Requests from the start of the following week (weekStartTime plus 604800 seconds),
            // with count 1.
            long nextWeekStart = weekStartTime(weekOffset) + 86400 * 7;
            api.requestGoal(nextWeekStart, 1, responseListener);
        }
    }

    /**
     * 请求周期求和
     */
    private void requestWeekSummary() {
        if (api != null) {
            int days = daysToFetch(weekOffset);
            long start = weekStartTime(weekOffset);
            long end = start + days * 86400 - 1;

            api.requestDayTotalData(start, end, 0, responseListener);
        }
    }

    /**
     * 周时间
     */
    private long weekStartTime(int weekOffset) {
        // Each week back subtracts 604800 seconds from the value DateUtils.getSundayStartSeconds
        // derives from startTime.
        return DateUtils.getSundayStartSeconds(this.startTime) - weekOffset * 86400 * 7;
    }

    /**
     * 每周获取天
     */
    private int daysToFetch(int weekOffset) {
        // Offset 0 covers the number of days DateUtils.getDayOfWeek reports for startTime; every
        // earlier week spans 7 days.
        if (weekOffset == 0) {
            return DateUtils.getDayOfWeek(this.startTime);
        }

        return 7;
    }

    /**
     * 每周体重
     */
    private void requestWeekWeight() {
        if (api != null) {
            int days = daysToFetch(weekOffset);
            long start = weekStartTime(weekOffset);
            long end = start + days * 86400 - 1;
            LogUtil.logInfo(tag, "SportsDataUtil getWeekWeight starttime %s, endtime %s ", DateUtils.formatDateTimeSeconds(start), DateUtils.formatDateTimeSeconds(end));
            api.requestWeightData(start, end, responseListener);
        }
    }

    /**
     * 每周分钟数
     */
    private void requestWeekMinutes() {
        if (api != null) {
            int days = daysToFetch(weekOffset);
            long start = weekStartTime(weekOffset);
            long end = start + days * 86400 - 1;

            api.requestAlarmConnectionStatus(start, end, responseListener);

        }
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Any other value, including the default 0, runs the cache-checking chain.
        if (dataType == 13) {
            requestWeekMinutes();
        } else if (dataType == 16) {
            requestWeekWeight();
        } else {
            checkLocalWeek();
        }
    }

    public void setCallback (SportsDataListener callback) {
        this.callback = callback;
    }

    public void setApi(ClingApi api) {
        this.api = api;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setWeekOffset(int weekOffset) {
        this.weekOffset = weekOffset;
    }

    /**
     * Shared by every request this loader sends, and also passed to api.checkMinuteData.
     */
    protected ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(ServerRequest request, String body) {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object thumb) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap body) {
            // Matching is by prefix on the full URL and accepts both spellings. This response
            // restarts the chain at checkLocalWeek.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")
                    || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2?")
                    ) {
                checkLocalWeek();
                return true;
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal?")) {
                checkRemoteWeek();
                return true;
            }  else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")) {
                // Chart and status responses report ready directly; with no callback they are only
                // consumed.
                if (callback == null)
                    return true;
                callback.onDataReady();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount?")) {
                // checkMinuteData decides from the body whether the chain resumes. When it returns
                // false, nothing more happens here.
                if (api.checkMinuteData(startTime, body, this)) {
                    checkLocalWeek();
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "trink/status?")) {
                if (callback == null)
                    return true;
                callback.onDataReady();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
                LogUtil.logInfo(tag, "sportdatautil onResponse data/getweight map is " + body.toString());
                // Each entry under data.weight becomes a WeightData saved through WeightRecordDao
                // before the callback fires.
                ArrayList arrMapWeights = DisplayUtils.getList(DisplayUtils.getMap(body, "data"), "weight");
                LogUtil.logInfo(tag, "sportdatautil arrMapWeights.size is " + arrMapWeights.size());
                if (arrMapWeights.size() > 0) {
                    for (Map map : (ArrayList<Map>) arrMapWeights) {
                        WeightData wpm = new WeightData(map, 1);
                        LogUtil.logInfo(tag, "wpm.timestamp is " + DateUtils.formatDateTimeSeconds(wpm.getTimestamp()));
                        WeightRecordDao.getInstance().saveRecord(wpm);
                    }
                }

                if (callback == null)
                    return true;
                callback.onDataReady();
            }
            // Every URL, matched or not, is reported as handled.
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object o) {
            // The failure is reported first, then the same routing as a success runs, so the chain
            // still advances without the missing data. A weight failure reaches only
            // onRequestFailed.
            if (callback != null)
                callback.onRequestFailed(request, o);
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")
                    || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activitystats2")) {
                checkLocalWeek();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal")) {
                checkRemoteWeek();
            }  else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                if (callback == null)
                    return;
                callback.onDataReady();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")) {
                checkLocalWeek();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "trink/status")) {
                if (callback == null)
                    return;
                callback.onDataReady();
            }
        }


    };

    /**
     * One load can call onRequestFailed and then onDataReady, because failures continue the chain.
     */
    public interface SportsDataListener {
        void onRequestFailed(ServerRequest request, Object o);

        void onDataReady();
    }
}
