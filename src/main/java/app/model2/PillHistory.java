/*
 * One medication-taking entry: a list of pills, two timestamps, a reminder id and a finished flag,
 * each reached through a getter and setter. toString flattens the pill list into a braced,
 * comma-separated string built from each PillInfo's own toString.
 */
package app.model2;

import java.util.ArrayList;

public class PillHistory{
    /**
     * Raw list; toString casts every element to PillInfo, so any other element type throws
     * ClassCastException there.
     */
    private ArrayList pills;
    private long timeStamp;
    private long pillTimeStamp;
    private int reminderId;
    private boolean finished;

    public ArrayList getPills(){
        return pills;
    }
    public long getTimeStamp(){
        return timeStamp;
    }

    public boolean isFinished(){
        return finished;
    }
    public void setPills(ArrayList strPills){
        pills = strPills;
    }
    public void setTimeStamp(long time){
        timeStamp = time;
    }
    public void setFinished(boolean finished){
        this.finished = finished;
    }
    public long getPillTimeStamp() {
        return pillTimeStamp;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setPillTimeStamp(long pillTimeStamp) {
        this.pillTimeStamp = pillTimeStamp;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }



    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null or empty list leaves the pill section blank, so the output ends with
        // arrPillsDetail=}.
        if(pills != null && pills.size() > 0) {
            sb.append("{ ");
            for (int i = 0; i < pills.size(); i++) {
                PillInfo b = (PillInfo) pills.get(i);
                sb.append(b.toString());
                // Commas go only between entries, so two pills A and B give { A,B }.
                if (i != pills.size() - 1)
                    sb.append(",");
            }
            sb.append(" }");
        }
        // timeStamp is not printed here, only pillTimeStamp.
        return "PillHistoryStructureModel{" +
                "pillTimeStamp=" + pillTimeStamp +
                ", reminderID=" + reminderId + ", isFinished=" + finished +
                ", arrPillsDetail=" + sb.toString() +
                '}';
    }


}
