package app.health.model;

public class DayStat {
}
