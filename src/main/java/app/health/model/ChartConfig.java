package app.health.model;

public class ChartConfig {
}
