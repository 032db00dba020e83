package app.util2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.model.ArticleBundle;
import app.social.SocialGroupTable;
import app.util.DateUtils;

public abstract class AlarmScheduler {
    // cancel the alarm schedule based on the input group id
    public static void cancelAlarm(Context context, Class cls, int groupId) {
        // Cancelling matches only an intent with the same class and the same group name in its
        // action. If the group name no longer resolves, the fallback action is built instead, and
        // an alarm set under the real name stays.
        PendingIntent pendingIntent = buildPendingIntent(context, cls, groupId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    // schedule the alarm based on the input information
    public static void scheduleAlarm(Context context, Class cls, int groupId) {
        PendingIntent pendingIntent = buildPendingIntent(context, cls, groupId);
        ArticleBundle article = SocialGroupTable.getInstance().getStepGoalOnGroup(groupId);
        if (article != null) {
            // The time must look like "H:mm". Fewer than two parts or non-numeric text throws.
            String[] splitTime = article.user.goalAlarmTime.split(":");
            int hour  = Integer.valueOf(splitTime[0]);
            int min = Integer.valueOf(splitTime[1]);
            //Set the alarm to specific time
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 10);
            calendar.set(Calendar.MILLISECOND, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A time already past today rolls over to tomorrow. The alarm
            // repeats every 86,400,000 ms.
            if (calendar.getTimeInMillis() < DateUtils.getNowMillis())
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                (long) 24 * 60 * 60 * 1000, pendingIntent);
        }
    }

    public static PendingIntent buildPendingIntent(Context context, Class cls, int groupId) {
        Intent myIntent = new Intent(context, cls);
        //the action carries the group name, so each group gets its own PendingIntent
        String groupName = null;
        SocialGroupTable socialGroupInsatance = SocialGroupTable.getInstance();
        if (socialGroupInsatance != null) {
            groupName = socialGroupInsatance.getGroupName(groupId);
        }
        if (groupName == null) groupName = "Cling";
        myIntent.setAction("com.tortavia.cling.util.ClingGroupAlarmNotifyUtil.Cling Group Alarm_" + groupName);
        // Request code 10 is shared by every group, so only the distinct actions keep their
        // PendingIntents apart.
        return PendingIntent.getBroadcast(context, 10, myIntent, 0);
    }
}
