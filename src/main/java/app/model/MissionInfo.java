package app.model;

public class MissionInfo {
}
