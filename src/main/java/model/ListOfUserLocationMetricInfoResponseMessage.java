package model;

public class ListOfUserLocationMetricInfoResponseMessage {
}
