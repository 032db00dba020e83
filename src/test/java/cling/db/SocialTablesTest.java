/*
 * Checks the social screens' tables: a chat partner saved from a contact is listed unless its id
 * is in the given set, and a saved club is read back with its goal flag and its parsed member
 * list.
 */
package cling.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;

import app.model.ArticleBundle;
import app.model.ChatSession;
import app.model.FriendListData;
import app.model2.UserProfile;
import app.social.SocialGroupTable;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util2.MsgHistoryDao;

/**
 * The BaseDao tables of the social screens: chat partners and health clubs.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTablesTest {
    private static int nextUserId = 300;

    @Before
    public void setUp() {
        DisplayUtils.setContext(RuntimeEnvironment.getApplication());
        ClingSharedPreferenceUtil.getInstance().setCurrentUserId(nextUserId++);
        // Each test uses a new user id, so the tables start empty.
        DatabaseHelper.getInstance().resetInstance();
    }

    @Test
    public void chatPartnersAreListedUnlessAlreadyFriends() {
        UserProfile friend = new UserProfile();
        // status is the value filterUsers matches against the known set, so 7 stands for this
        // partner.
        friend.status = 7;
        friend.nickname = "Bo";
        MsgHistoryDao.getInstance().addFromContact(friend);

        ArrayList all = MsgHistoryDao.getInstance().filterUsers(null);
        assertEquals("Bo", ((ChatSession) all.get(0)).nickname);
        HashSet known = new HashSet();
        known.add(7);
        // When every partner is excluded the result is null, not an empty list.
        assertNull(MsgHistoryDao.getInstance().filterUsers(known));
    }

    @Test
    public void aSavedClubIsReadBackWithItsMembers() {
        FriendListData club = new FriendListData();
        club.groupId = 11;
        club.groupName = "Runners";
        club.createrId = 3;
        club.stepGoal = 9000;
        club.stepGoalOn = 1;
        // Members are stored as JSON text and are parsed back into member objects on read.
        club.membersId = "[{\"userid\":3,\"nickname\":\"Cy\"}]";
        SocialGroupTable.getInstance().saveGroupInfo(club);

        ArticleBundle read = SocialGroupTable.getInstance().getGroupById(11);
        assertEquals("Runners", read.user.groupName);
        // The group name is read back twice, as the club's name and as the article title.
        assertEquals("Runners", read.article.title);
        assertEquals(9000, read.user.stepGoal);
        // A stored 1 reads back as true.
        assertEquals(true, read.user.isStepGoalOn);
        assertEquals("Cy", read.user.members.get(0).nickname);
        assertEquals(1, SocialGroupTable.getInstance().getStepGoalOnGroups().size());
    }
}
