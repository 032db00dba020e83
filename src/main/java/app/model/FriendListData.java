package app.model;

public class FriendListData {
}
