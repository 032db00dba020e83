package trail;

public class GpsDataManager {
}
