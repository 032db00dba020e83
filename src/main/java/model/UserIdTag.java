package model;

public class UserIdTag {
}
