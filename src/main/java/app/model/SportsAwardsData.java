package app.model;

public class SportsAwardsData {
}
