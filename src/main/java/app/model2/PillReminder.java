/*
 * Bean for one pill reminder holding two ids, reminderId and localId, the hour, minute and weekday
 * it is set for, and the pills it covers as a single string, with getters, setters and a log
 * string.
 */
package app.model2;

public class PillReminder {
    private int reminderId;
    private int localId;
    private int hour;
    private int minute;
    private int weekday;
    /**
     * Kept as one string rather than a list, so callers build and split the id sequence
     * themselves; toString prints it inside single quotes.
     */
    private String pillIds;


    public int getHour() {
        return hour;
    }

    public int getLocalId() {
        return localId;
    }

    public int getMinute() {
        return minute;
    }

    public String getPillIds() {
        return pillIds;
    }

    public int getReminderId() {
        return reminderId;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setPillIds(String pillIDS) {
        this.pillIds = pillIDS;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    @Override
    public String toString() {
        // Prints every field; the numeric ids and time parts print as 0 until their setters run.
        return "PillReminderInforModel{" +
                "reminderID=" + reminderId +
                ", localID=" + localId + ", hour=" + hour +
                ", minute=" + minute + ", weekday=" + weekday +
                ", pillIDS='" + pillIds + '\'' +
                '}';
    }
}
