/*
 * Robolectric tests for the group actions of IMPlus, run through CordovaHost by logging in as one
 * user, acting, logging out and logging in as another to see what the service delivers. Helpers
 * put contacts straight into the store, read groups and stored members from GroupSql and
 * GroupMemberSql, and unpack pushed messages and their tips. Because members and notices are
 * stored or pushed after an action has answered, the checks poll with waitFor or use idleService,
 * which waits for an answer the service sends in order. The notification tests list an app task or
 * a launcher activity, switch the plugin into the background with onPause, and read the posted
 * notifications from the NotificationManager shadow.
 */
package com.dalnorio.qydoctor.IMPlugin;

import static com.dalnorio.qydoctor.IMPlugin.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.ContactSql;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupMemberSql;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupSql;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;
import com.dalnorio.qydoctor.IMPlugin.util.DBUtils;
import com.google.gson.Gson;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Own groups, group info and silence, create/quit/invite/modify, group messages, notices and notifications. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends ImTestBase {

    /** Puts a contact in the logged-in user's store (no action writes contacts). */
    private static void contact(String id, String name) {
        // The contact is parsed from JSON into the store's Contact type and written into the store
        // opened by the current login.
        Contact c = new Gson().fromJson("{\"contactId\":\"" + id + "\",\"contactName\":\"" + name + "\",\"sex\":\"1\"}", Contact.class);
        ContactSql.createNewContact(SDKHelper.getSqliteDb(), c);
    }

    /**
     * Both roles are "2"; the sender name and userName are what the notification tests expect in
     * the title and text.
     */
    private static String userData(String senderName, String userName) {
        return "{\"sender\":{\"role\":\"2\",\"name\":\"" + senderName + "\"},\"receiver\":{\"role\":\"2\",\"name\":\"x\"},"
                + "\"userName\":\"" + userName + "\"}";
    }

    private String createGroup(String members) throws Exception {
        // The answer is awaited by its groupId key, checked to be OK, and the new id is read from
        // its JSON.
        PluginResult created = host.exec("createGroup", members).await("groupId");
        assertTrue(ok(created));
        return new JSONObject(created.getMessage()).getString("groupId");
    }

    private JSONObject group(String groupId) throws Exception {
        // The message is parsed as an object, so this helper fits known groups only; an unknown id
        // answers "null" and is read directly instead.
        return new JSONObject(host.exec("getGroup", groupId).await(r -> true, "getGroup").getStrMessage());
    }

    /** Waits until the stored members of the group are exactly these. */
    private static void awaitMembers(String groupId, String... expected) {
        // Sets are compared, so member order and repeats do not matter, and a null list counts as
        // no members; polling lasts up to 5 s because members are stored after the action answers.
        Set<String> want = new HashSet<>(Arrays.asList(expected));
        CordovaHost.waitFor(() -> {
            List<ECGroupMember> rows = GroupMemberSql.getGroupMembers(SDKHelper.getSqliteDb(), groupId);
            Set<String> have = new HashSet<>();
            if (rows != null) {
                rows.forEach(m -> have.add(m.getVoipAccount()));
            }
            return have.equals(want);
        }, 5000, "members " + want);
    }

    private static JSONObject ecMessage(PluginResult pushed) throws Exception {
        // A pushed message carries its ecMessage as a JSON string inside the outer JSON, so it is
        // parsed twice.
        return new JSONObject(new JSONObject(pushed.getMessage()).getString("ecMessage"));
    }

    /** The userData of the pushed "tips" messages, waiting until there are count of them. */
    private static List<JSONObject> tips(CordovaHost.Callback received, int count) throws Exception {
        List<JSONObject> tips = new ArrayList<>();
        CordovaHost.waitFor(() -> {
            // The list is rebuilt from a fresh snapshot on each poll, so no tip is counted twice;
            // at least count tips are returned, possibly more.
            tips.clear();
            for (PluginResult r : received.snapshot()) {
                try {
                    JSONObject userData = new JSONObject(ecMessage(r).getString("userData"));
                    if ("tips".equals(userData.optString("type"))) {
                        tips.add(userData);
                    }
                } catch (Exception notAMessage) {
                    // the "initSuccess" answer
                }
            }
            return tips.size() >= count;
        }, 15000, count + " tips");
        return tips;
    }

    private JSONArray stored(String sessionId) throws Exception {
        // Up to 20 messages back from the newest, oldest first.
        return new JSONArray(host.exec("queryMessage", sessionId, 20, "0").await(r -> true, "queryMessage").getStrMessage());
    }

    /** Waits until the service's worker has run what was handed to it before (its answers are in order). */
    private void idleService(String userId) {
        // The getUserState answer comes after everything handed to the service before it, so
        // receiving it means earlier work has run.
        host.exec("getUserState", userId).await("isOnline");
    }

    /** Gives the activity manager the app's first task (the host's part), whose base intent is answered. */
    private Intent appTask() {
        Intent base = new Intent(host.activity, host.activity.getClass()).setAction(Intent.ACTION_MAIN);
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = base;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        // The task is made the only app task, and its base intent is returned to compare with the
        // notification's tap intent.
        shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
        return base;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n, String key) {
        // String.valueOf makes a missing extra read "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void ownGroupsAreStoredAndPushedAtLoginThenTheWaitingMessagesArrive() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        String gid = createGroup(li + "," + wang);
        sendText(gid, "ward round at nine", "").await("ward round");
        logout();

        // Both callbacks are registered before wang logs in, because the own groups and the
        // waiting messages are pushed during that login.
        CordovaHost.Callback own = host.exec("onGetOwnGroups");
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);

        // The groups list arrives as a JSON string inside the pushed object.
        JSONArray groups = new JSONArray(new JSONObject(own.await(gid).getMessage()).getString("groups"));
        assertEquals(1, groups.length());
        assertEquals(gid, groups.getJSONObject(0).getString("groupId"));
        // The pushed group is also stored, so getGroup finds it after the login.
        assertEquals(gid, group(gid).getString("groupId"));
        assertEquals(gid, ecMessage(received.await("ward round")).getString("sessionId"));
    }

    @Test
    public void getGroupAnswersTheStoredGroupAndNullForAnUnknownId() throws Exception {
        String li = uid("li");
        login(li);
        String gid = createGroup(li + "," + uid("wang"));

        JSONObject g = group(gid);
        assertEquals(gid, g.getString("groupId"));
        assertEquals(li, g.getString("owner"));
        // A newly created group has notices on, is a discussion, and is marked joined in the
        // store.
        assertTrue(g.getBoolean("isNotice"));
        assertTrue(g.getBoolean("isDiscussion"));
        assertTrue(GroupSql.getGroup(SDKHelper.getSqliteDb(), gid).getJoined());
        // a group joined by approval, stored as the service gives it
        ECGroup byApproval = new ECGroup();
        byApproval.setGroupId(uid("gg"));
        byApproval.setPermission(ECGroup.Permission.NEED_AUTH);
        // The group is written straight to the store from the service's group type; afterwards
        // getGroup reports its permission and the stored row reads as official.
        GroupSql.insertGroup(SDKHelper.getSqliteDb(), DBUtils.ecGroupToGroup(byApproval), true, false, false, true);
        assertEquals("NEED_AUTH", group(byApproval.getGroupId()).getString("permission"));
        assertTrue(GroupSql.getGroup(SDKHelper.getSqliteDb(), byApproval.getGroupId()).getIsOfficial());
        // An unknown id is not an error: it answers OK with the message "null".
        PluginResult unknown = host.exec("getGroup", "gg404").await(r -> true, "getGroup");
        assertTrue(ok(unknown));
        assertEquals("null", unknown.getStrMessage());
    }

    @Test
    public void setGroupSilenceReachesTheServiceAndTheStoredGroupAndAnswersOnItsCallback() throws Exception {
        String li = uid("li");
        login(li);
        String gid = createGroup(li + "," + uid("wang"));

        // With false the group's notices are turned off; the answer is JSON with result SUCCESS
        // and an errorCode, which the await matches on.
        PluginResult silenced = host.exec("setGroupSilence", gid, false).await("errorCode");
        assertTrue(ok(silenced));
        assertEquals("SUCCESS", new JSONObject(silenced.getMessage()).getString("result"));
        assertFalse(group(gid).getBoolean("isNotice"));
        logout();
        CordovaHost.Callback own = host.exec("onGetOwnGroups");
        login(li);
        // After a new login the pushed own groups still have isNotice false, so the setting was
        // kept by the service and not only in the local store.
        JSONArray groups = new JSONArray(new JSONObject(own.await(gid).getMessage()).getString("groups"));
        assertFalse(groups.getJSONObject(0).getBoolean("isNotice"));
    }

    @Test
    public void createInviteModifyAndQuitAnswerAndKeepTheStoreInStep() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        String zhang = uid("zhang");
        login(li);
        contact(wang, "Wang");
        contact(zhang, "Zhang");

        String gid = createGroup(li + "," + wang);
        // Created group ids start with "gg", the same form as the unknown id gg404 used elsewhere.
        assertTrue(gid.startsWith("gg"));
        // With no name given, a group of li and wang is named after wang's contact name, Wang.
        assertEquals("Wang", group(gid).getString("name"));
        awaitMembers(gid, li, wang);

        assertTrue(ok(host.exec("inviteMembers", gid, zhang).await("SUCCESS")));
        awaitMembers(gid, li, wang, zhang);

        assertTrue(ok(host.exec("modifyGroup", gid, "Ward 3").await("SUCCESS")));
        JSONObject modified = group(gid);
        assertEquals("Ward 3", modified.getString("name"));
        assertEquals(li, modified.getString("owner"));

        assertTrue(ok(host.exec("quitGroup", gid).await("SUCCESS")));
        // Quitting removes only the logged-in user, li, from the stored members.
        awaitMembers(gid, wang, zhang);

        String zhao = uid("zhao");
        String unnamed = createGroup(zhao);
        // A group whose member is no contact gets a fixed default name.
        assertEquals("\u65b0\u5efa\u8ba8\u8bba\u7ec4", group(unnamed).getString("name"));
        // a member who is no contact has no avatar, not the one of the member stored before
        awaitMembers(unnamed, zhao);
        try (Cursor c = SDKHelper.getSqliteDb().rawQuery("select avatarUrl from group_members where voipAccount = ?", new String[]{zhao})) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
        }
        // an empty entry first in the list still leaves the members after it stored
        awaitMembers(createGroup("," + zhang), zhang);
    }

    @Test
    public void groupTextReachesTheOtherMembersAndNoticesBecomeTipsInTheGroupSession() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        String zhang = uid("zhang");
        login(li);
        String gid = createGroup(li + "," + wang);
        host.exec("modifyGroup", gid, "Ward 3").await("SUCCESS");
        sendText(gid, "ward round at nine", "").await("ward round");
        logout();

        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);
        // The group text reaches wang with li as sender and the group id as its session.
        JSONObject text = ecMessage(received.await("ward round"));
        assertEquals(li, text.getString("from"));
        assertEquals(gid, text.getString("sessionId"));
        // The notices for the invite and the rename reach wang as tips, the invite first, naming
        // wang as the member.
        List<JSONObject> invitedAndModified = tips(received, 2);
        assertEquals("groupInvite", invitedAndModified.get(0).getString("noticeType"));
        assertEquals(wang, invitedAndModified.get(0).getString("member"));
        host.exec("inviteMembers", gid, zhang).await("SUCCESS");
        host.exec("quitGroup", gid).await("SUCCESS");
        // After the invite and quit, wang's store has three messages in the group session.
        assertEquals(3, stored(gid).length());
        logout();

        received = host.exec("receiveMessage");
        login(li);
        // When li logs in, zhang's answer to the invite arrives as a replyInvite tip naming zhang,
        // with the quit as the second tip.
        List<JSONObject> joinedAndQuit = tips(received, 2);
        assertEquals("replyInvite", joinedAndQuit.get(0).getString("noticeType"));
        assertEquals(zhang, joinedAndQuit.get(0).getString("member"));
        JSONArray history = stored(gid);
        assertEquals(3, history.length());
        // The text is the oldest of li's three stored group messages, and even the newest is filed
        // under the group's session.
        assertEquals("ward round at nine", history.getJSONObject(0).getString("body"));
        assertEquals(gid, history.getJSONObject(2).getString("sessionId"));
    }

    @Test
    public void inTheBackgroundAReceivedTextNotifiesWithTheSenderFromUserDataAndInTheForegroundNot() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        sendText(wang, "lab results ready", userData("Li", "")).await("lab results");
        logout();

        Intent base = appTask();
        // onPause puts the plugin in the background, where a received message is also posted as a
        // notification.
        host.plugin.onPause(false);
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);
        received.await("lab results");
        CordovaHost.waitFor(() -> !notifications().isEmpty(), 5000, "a notification");
        Notification shown = notifications().get(0);
        // The title is the sender name from userData, the ticker a fixed label and the text the
        // message body; tapping opens the listed task's base intent.
        assertEquals("Li", text(shown, Notification.EXTRA_TITLE));
        assertEquals("[\u6d88\u606f]", String.valueOf(shown.tickerText));
        assertEquals("lab results ready", text(shown, Notification.EXTRA_TEXT));
        assertTrue(base.filterEquals(shadowOf(shown.contentIntent).getSavedIntent()));
        logout();

        login(li);
        sendText(wang, "all normal", userData("Li", "")).await("all normal");
        logout();
        // Back in the foreground the message is still pushed, but idleService shows that no second
        // notification was posted.
        host.plugin.onResume(false);
        login(wang);
        received.await("all normal");
        idleService(wang);
        assertEquals(1, notifications().size());
        logout();

        // no task listed: the tap opens the app's launch activity; a body that is not text shows the app name
        login(li);
        // A VIDEO message with an empty body; the action's answer is not awaited, so idleService
        // waits for it to be handled.
        host.exec("sendMessage", wang, "", "VIDEO", "", "", userData("Li", ""));
        idleService(li);
        logout();
        shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With no task listed, the activity is registered with a MAIN and LAUNCHER filter so the
        // notification can find the launch activity.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(base.getComponent());
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(base.getComponent(), launcher);
        host.plugin.onPause(false);
        login(wang);
        CordovaHost.waitFor(() -> notifications().size() == 2, 5000, "a second notification");
        Notification video = notifications().get(1);
        assertEquals("IMPlus", text(video, Notification.EXTRA_TEXT));
        assertEquals(base.getComponent(), shadowOf(video.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void aMutedGroupNotifiesOnlyWhenTheUserIsMentioned() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        String gid = createGroup(li + "," + wang);
        logout();
        login(wang);
        // wang turns notices off for the group, so only a message that mentions wang should
        // notify.
        host.exec("setGroupSilence", gid, false).await("SUCCESS");
        logout();
        login(li);
        sendText(gid, "plain news", userData("Li", "Ward 3")).await("plain news");
        // The trailing argument names wang as the user mentioned.
        host.exec("sendMessage", gid, "please check bed 4", "TXT", "", "", userData("Li", "Ward 3"), "", wang)
                .await("bed 4");
        logout();

        appTask();
        host.plugin.onPause(false);
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);
        received.await("plain news");
        received.await("bed 4");
        idleService(wang);
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        // One notification for the two messages; its title is the userName with a fixed suffix and
        // its text the sender name with a fixed mention marker.
        assertEquals("Ward 3\u7fa4", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Li[\u6709\u4eba@\u6211]", text(shown, Notification.EXTRA_TEXT));
    }

    @Test
    public void groupCallsTheServiceRefusesAnswerTheirFailureOnTheirCallbacks() throws Exception {
        String li = uid("li");
        login(li);

        // Each group action on the unknown gg404 is refused by the service; the failure comes back
        // as an error answer.
        for (Object[] call : new Object[][]{{"setGroupSilence", "gg404", true}, {"quitGroup", "gg404"},
                {"inviteMembers", "gg404", uid("wang")}, {"modifyGroup", "gg404", "Ward 3"}}) {
            Object[] args = Arrays.copyOfRange(call, 1, call.length);
            PluginResult failed = host.exec((String) call[0], args).await("errorCode");
            assertFalse(call[0] + " answered success", ok(failed));
            // The answer is JSON whose errorCode is 404 for each of the four actions.
            assertEquals(404, new JSONObject(failed.getMessage()).getInt("errorCode"));
        }
    }
}
