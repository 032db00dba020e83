/*
 * Static guard against repeated clicks. One last-click time and id are shared by all callers, and
 * the same id within the interval is rejected.
 */
package app.util2;

import app.util.LogUtil;

public abstract class ClickGuard {
    private static long lastClickTime;
    private static long minIntervalMillis = 5000;
    private static int lastClickId = -1;

    public static boolean isDoubleClick() {
        return isRepeatClick(-1, minIntervalMillis);
    }

    // 重复点击时不刷新上次点击的时间和id
    public static boolean isRepeatClick(int clickId, long minIntervalMillis) {
        long curTime = System.currentTimeMillis();
        long lastTime = lastClickTime;
        // lastTime > 0 lets the very first click pass. At 5000 ms: accepted at t, rejected at
        // t+3000 without moving t, accepted at t+6000.
        if (lastClickId == clickId && lastTime > 0 && curTime - lastTime < minIntervalMillis) {
            LogUtil.logInfo("isFastDoubleClick", "短时间内按钮多次触发");
            return true;
        }
        lastClickTime = curTime;
        lastClickId = clickId;
        return false;
    }
}
