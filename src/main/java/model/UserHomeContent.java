package model;

public class UserHomeContent {
}
