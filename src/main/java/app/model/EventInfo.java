package app.model;

public class EventInfo {
}
