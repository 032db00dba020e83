/*
 * Holds one int switch per notification category, filled from a map by load either at construction
 * or later; clone gives a field-by-field copy. Only incomingCall, missedCall and social are
 * public. The other eight categories are private and are set only through load.
 */
package app.model2;

import app.util.DisplayUtils;
import java.util.Map;

public class NotificationConfig implements Cloneable{
    public int incomingCall;
    public int missedCall;
    private int voicemail;
    public int social;
    private int schedule;
    private int devicePushEmail;
    private int news;
    private int fitnessHealth;
    private int businessFinance;
    private int devicePushLocation;
    private int entertainment;

    public NotificationConfig(Map items) {
        load(items);
    }

    @Override
    public NotificationConfig clone() throws CloneNotSupportedException {
        return (NotificationConfig)super.clone();
    }

    /**
     * A null map keeps the current values; otherwise all eleven fields are overwritten. Keys must
     * match exactly as written, for example "businessfinace" for businessFinance.
     */
    public void load(Map items) {
        if (items == null) {
            return;
        }

        incomingCall = DisplayUtils.getInt(items, "incomingcall");
        missedCall = DisplayUtils.getInt(items, "missedcall");
        voicemail = DisplayUtils.getInt(items, "voicemail");
        social = DisplayUtils.getInt(items, "social");
        schedule = DisplayUtils.getInt(items, "schedule");
        devicePushEmail = DisplayUtils.getInt(items, "devicepushemail");
        news = DisplayUtils.getInt(items, "news");
        fitnessHealth = DisplayUtils.getInt(items, "fitnesshealth");
        businessFinance = DisplayUtils.getInt(items, "businessfinace");
        devicePushLocation = DisplayUtils.getInt(items, "devicepushlocation");
        entertainment = DisplayUtils.getInt(items, "entertainment");
    }

    /**
     * Leaves every category at 0 until load is called.
     */
    public NotificationConfig() {
    }
}
