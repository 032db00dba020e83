/*
 * Plain mutable location sample holding a timestamp, coordinates, distance, pace, speed, heart
 * rate and tracking flags as public fields that callers read and write directly. TimeComparator
 * orders samples by timeStamp, and toString prints most fields for logging.
 */
package app.model2;

import java.util.Comparator;

public class AddressModel {
    public boolean connected;
    public long duration;
    public long deltaPace;

    public double deltaSpeed;
    public long durationServer;

    public long timeStamp = 0;
    public double lng = 0;
    public double lat = 0;
    public float distance = 0;
    public boolean tracking;
    public int totalDistance = 0;
    public int altitude = 0;
    public int steps = 0;
    // geographic address
    public String address = null;
    /**
     * Starts at 2400 until a caller assigns another pace.
     */
    public long pace = 2400;
    public boolean uploaded = false;
    public int gpsType = 0;
    public float distanceFromStart = 0;
    public int milestoneNum = 0;
    public int heartRate = 0;
    public int secondIndex = 0;
    public int coordType = 0;
    /**
     * Starts true, and nothing in this class clears it.
     */
    public boolean valid = true;
    public String description;

    /**
     * Raw Comparator that casts both arguments to AddressModel, so passing any other type throws
     * ClassCastException.
     */
    public static class TimeComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTime((AddressModel) object1, (AddressModel) object2);
        }

        public int compareTime(AddressModel address1, AddressModel address2) {
            // Ascending by timeStamp: a sample at 1000 against one at 1500 gives 1000 - 1500 =
            // -500, so the earlier sample sorts first.
            return (int)(address1.timeStamp - address2.timeStamp);
        }
    }

    @Override
    public String toString() {
        // Leaves out valid, coordType and description.
        return "ClingAddressModel{" + "mlTimeStamp=" + this.timeStamp + ", mdLng=" + this.lng + ", mdLat=" + this.lat +
                ", mfDis=" + this.distance + ", mstrAddress='" + this.address + '\'' + ", mbConnected=" + this.connected + ", mlDuration=" + this.duration
                + ", mlDurationServer=" + this.durationServer + ", mPace=" + this.pace + ", mDeltaPace=" + this.deltaPace + ", mDeltaSpeed=" + this.deltaSpeed + ", mbUploaded=" + this.uploaded +
                ", mbIsTracking=" + this.tracking + ", mnGpsType=" + this.gpsType + ", mfDisFromStart=" + this.distanceFromStart +
                ", mnMilestoneNum=" + this.milestoneNum + ", mnHeartRate=" + this.heartRate + ", mnSecondIndex=" + this.secondIndex +
                ", mnTotalDis=" + this.totalDistance + ", mnAltitude=" + this.altitude + ", mnSteps=" + this.steps + '}';
    }
}
