/*
 * Robolectric tests that drive IMPlus through CordovaHost.exec, one action name plus JSON
 * arguments per call, and read what comes back from each Callback. The inherited login, logout,
 * sendText and loggedOut set up who is connected, so tests that read the store log in or call
 * openDatabase first. They check how login and logout change the connect state, and how the
 * per-user SQLite store is opened, queried, written and repaired by the schema helpers. The last
 * tests check microphone mute and speaker routing on the AudioManager, including routing driven by
 * the proximity sensor and headset broadcasts.
 */
package com.dalnorio.qydoctor.IMPlugin;

import static com.dalnorio.qydoctor.IMPlugin.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.IMessageSql;
import com.dalnorio.qydoctor.IMPlugin.storage.ResponseStatus;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/** Account jobs, the local store's actions and schema helpers, and audio routing. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreJobsTest extends ImTestBase {

    /** userData of a conversation with a patient: the receiver's role decides the session's role. */
    private static final String WITH_PATIENT = "{\"sender\":{\"role\":\"2\"},\"receiver\":{\"role\":\"1\"}}";

    /**
     * The predicate matches any result, so this returns the first answer of whatever status, or
     * fails once waitFor's 15 s run out.
     */
    private PluginResult answer(CordovaHost.Callback cb) {
        return cb.await(r -> true, "an answer");
    }

    /**
     * The query actions answer a JSON array serialised as a string, which is parsed back here.
     */
    private JSONArray array(CordovaHost.Callback cb) throws Exception {
        return new JSONArray(answer(cb).getStrMessage());
    }

    @Test
    public void logoutAnswersLogoutSuccessAndClosesTheStore() {
        login(uid("li"));
        // The handle is taken while logged in so that its closing can be checked after logout.
        SQLiteDatabase db = SDKHelper.getSqliteDb();

        logout();

        // The logout notice arrives on the callback kept by the test base, and its message is
        // exactly logoutSuccess.
        assertEquals("logoutSuccess", loggedOut.await("logoutSuccess").getStrMessage());
        assertFalse(db.isOpen());
        // After logout the state reads CONNECT_FAILED, the same value getConnectState reports
        // before any login.
        assertEquals(ECDevice.ECConnectState.CONNECT_FAILED, SDKHelper.getConnectState());
    }

    @Test
    public void secondLoginWhileConnectedLogsOutAndAnswersTheStateError() {
        login(uid("li"));

        // A login while another user is connected is refused with an error, and the plugin also
        // logs the first user out, which is why logoutSuccess is awaited afterwards.
        PluginResult second = answer(host.exec("login", uid("wang")));

        assertFalse(ok(second));
        // The exact message text is compared, so changing the plugin's wording breaks this test.
        assertEquals("登录状态错误，请稍后再试.", second.getStrMessage());
        loggedOut.await("logoutSuccess");
    }

    @Test
    public void getConnectStateAnswersSuccessOnlyWhileConnected() {
        // Only a connected state answers OK; otherwise the state name comes back as an error.
        assertFalse(ok(host.exec("getConnectState").await("CONNECT_FAILED")));
        login(uid("li"));
        assertTrue(ok(host.exec("getConnectState").await("CONNECT_SUCCESS")));
    }

    @Test
    public void getUserStateTellsTheConnectedUserOnlineAndNeedsTheSdk() throws Exception {
        // the host's part: an IM SDK not yet initialised in this process
        Field initialized = Class.forName("com.yuntongxun.ecsdk.ECService").getDeclaredField("initialized");
        // The static field is written with a null target, so the flag is reset for the whole
        // process.
        initialized.setAccessible(true);
        initialized.set(null, false);
        // With the SDK marked uninitialised, getUserState answers an error naming that state
        // instead of asking the service.
        PluginResult early = host.exec("getUserState", "anyone").await("is not Initialized");
        assertFalse(ok(early));

        String li = uid("li");
        login(li);
        // The answer is a JSON object whose isOnline is true only for the user who is currently
        // logged in.
        JSONObject online = new JSONObject(host.exec("getUserState", li).await("isOnline").getStrMessage());
        JSONObject offline = new JSONObject(host.exec("getUserState", uid("wang")).await("isOnline").getStrMessage());

        assertTrue(online.getBoolean("isOnline"));
        assertFalse(offline.getBoolean("isOnline"));
    }

    @Test
    public void openDatabaseCreatesTheUsersFile() {
        String li = uid("li");
        assertTrue(ok(answer(host.exec("openDatabase", li))));
        // The store file is named after the user id followed by _net_hospital_doctor.db in the
        // app's database directory.
        assertTrue(host.activity.getDatabasePath(li + "_net_hospital_doctor.db").exists());
    }

    @Test
    public void querySessionFiltersByRoleAndAnswersEmptyArrayWhenNone() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        String patient = uid("patient");
        host.exec("openDatabase", li);
        // An open but empty store answers the literal "[]", not an error.
        assertEquals("[]", answer(host.exec("querySession")).getStrMessage());
        login(li);
        sendText(wang, "to a doctor", "").await("to a doctor");
        sendText(patient, "to a patient", WITH_PATIENT).await("to a patient");

        JSONArray all = array(host.exec("querySession"));
        // The argument selects the session role: "1" keeps the session with patient, whose
        // receiver role is 1, while "2" keeps wang's session, which was sent with empty userData,
        // so a session without role data counts as role 2.
        JSONArray patients = array(host.exec("querySession", "1"));
        JSONArray doctors = array(host.exec("querySessionByRole", "2"));

        assertEquals(2, all.length());
        assertEquals(1, patients.length());
        assertEquals(patient, patients.getJSONObject(0).getString("sessionId"));
        assertEquals(1, doctors.length());
        assertEquals(wang, doctors.getJSONObject(0).getString("sessionId"));
    }

    @Test
    public void queryMessagePagesBackFromStartTimeOldestFirst() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        for (String text : new String[]{"one", "two", "three"}) {
            sendText(wang, text, "").await(text);
        }

        // Start time "0" means from the newest message: of one, two and three the last two are
        // taken and answered oldest first.
        JSONArray newest = array(host.exec("queryMessage", wang, 2, "0"));
        // Passing the oldest returned msgTime pages further back and excludes that message itself,
        // so only "one" is left.
        JSONArray older = array(host.exec("queryMessage", wang, 2, newest.getJSONObject(0).getString("msgTime")));

        assertEquals(2, newest.length());
        assertEquals("two", newest.getJSONObject(0).getString("body"));
        assertEquals("three", newest.getJSONObject(1).getString("body"));
        assertEquals(1, older.length());
        assertEquals("one", older.getJSONObject(0).getString("body"));
    }

    @Test
    public void delMessageAndDelSessionRemoveTheirRows() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        sendText(wang, "keep", "").await("keep");
        // The sendText answer is JSON carrying the new message's msgId, used here to delete just
        // that row.
        String drop = new JSONObject(sendText(wang, "drop", "").await("drop").getStrMessage()).getString("msgId");

        assertTrue(ok(answer(host.exec("delMessage", drop))));
        JSONArray left = array(host.exec("queryMessage", wang, 10, "0"));
        assertEquals(1, left.length());
        assertEquals("keep", left.getJSONObject(0).getString("body"));
        // deleteAllBySession returns the number of rows it removed, 1 here because delMessage
        // already took the other one.
        assertEquals(1, IMessageSql.deleteAllBySession(wang));
        assertEquals(0, array(host.exec("queryMessage", wang, 10, "0")).length());

        // delSession also removes the session row, so querySession is back to the empty-array
        // answer.
        assertTrue(ok(answer(host.exec("delSession", wang))));
        assertEquals("[]", answer(host.exec("querySession")).getStrMessage());
    }

    @Test
    public void aMessageWithoutUserDataIsStoredAndStoringItsMsgIdAgainUpdatesItsRow() throws Exception {
        String wang = uid("wang");
        login(uid("li"));
        SQLiteDatabase db = SDKHelper.getSqliteDb();
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
        msg.setBody(new ECTextMessageBody("sent"));
        msg.setSessionId(wang);
        msg.setMsgId(uid("m"));
        // The message is stored with null and an empty string as the last two arguments, that is
        // without user data.
        assertEquals(ResponseStatus.SUCCESS, IMessageSql.insertIMessage(db, msg, null, "").getStatus());
        // stored again without a messageId: the row of its msgId takes the new state
        msg.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
        // A second store of the same msgId updates its row instead of adding a row, so the query
        // finds one message with the new status.
        assertEquals(ResponseStatus.SUCCESS, IMessageSql.insertIMessage(db, msg, null, "").getStatus());
        JSONArray stored = array(host.exec("queryMessage", wang, 10, "0"));
        assertEquals(1, stored.length());
        assertEquals("SUCCESS", stored.getJSONObject(0).getString("msgStatus"));

        // so does a draft
        msg.setDirection(ECMessage.Direction.DRAFT);
        msg.setMsgId(uid("d"));
        // The draft is stored once, then stored again with a changed body; the text column must
        // show the later body.
        IMessageSql.insertIMessage(db, msg, null, "");
        msg.setBody(new ECTextMessageBody("draft"));
        assertEquals(ResponseStatus.SUCCESS, IMessageSql.insertIMessage(db, msg, null, "").getStatus());
        try (Cursor c = db.rawQuery("select text from im_message where msgId = ?", new String[]{msg.getMsgId()})) {
            assertTrue(c.moveToFirst());
            assertEquals("draft", c.getString(0));
        }
    }

    @Test
    public void unreadCountsFollowRolesNoticesAndReadMarks() throws Exception {
        // a patient-role conversation is addressed to the patient app's account of the user
        String bare = uid("zhao");
        login(uid("li"));
        String zhao = SDKHelper.APP_PATIENT_KEY + "#" + bare;
        String fromDoctor = new JSONObject(sendText(zhao, "from a doctor", "").await("from a doctor").getStrMessage())
                .getString("msgId");
        logout();
        String wang = uid("wang");
        login(wang);
        sendText(bare, "about the patient", WITH_PATIENT).await("about the patient");
        logout();
        // receiveMessage is registered before zhao logs in so the messages waiting for that
        // account are pushed to it.
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(zhao);
        received.await("from a doctor");
        received.await("about the patient");

        // zhao's store holds one message per role: li's, with empty userData, counts as role 2 and
        // wang's, with WITH_PATIENT, as role 1, so each role counts 1 and no argument counts 2.
        assertEquals("1", answer(host.exec("queryAllSessionUnreadCount", "1")).getMessage());
        assertEquals("1", answer(host.exec("queryAllSessionUnreadCount", "2")).getMessage());
        assertEquals("2", answer(host.exec("queryAllSessionUnreadCount")).getMessage());

        // After this call on wang's session that session's unread message drops out of the total,
        // taking it from 2 to 1.
        assertTrue(ok(answer(host.exec("updateNoticeBySessionId", wang, "1"))));
        assertEquals("1", answer(host.exec("queryAllSessionUnreadCount")).getMessage());

        // An empty session id or msgId gets no answer at all; exec has already waited for execute
        // to return, so nothing was sent during it.
        assertTrue(host.exec("updateNoticeBySessionId", "", "1").snapshot().isEmpty());
        assertTrue(host.exec("updateMessageReadByMsgId", "", "0").snapshot().isEmpty());
        // After this call with "0" as the second argument, the row's isRead column reads "1".
        assertTrue(ok(answer(host.exec("updateMessageReadByMsgId", fromDoctor, "0"))));
        try (Cursor c = SDKHelper.getSqliteDb().rawQuery("select isRead from im_message where msgId = ?", new String[]{fromDoctor})) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(0));
        }
    }

    @Test
    public void schemaHelpersChangeTheStoreAndAFailingQueryAnswersAnError() {
        host.exec("openDatabase", uid("li"));
        // The store created by openDatabase has atMe in im_thread but no remark column yet.
        assertTrue(host.plugin.isColumnExistsInTable("im_thread", "atMe"));
        assertFalse(host.plugin.isColumnExistsInTable("im_thread", "remark"));

        host.plugin.addColumnToTable("im_thread", "remark", "TEXT");
        // Selecting the new column would throw if addColumnToTable had not added it; the cursor is
        // closed at once.
        SDKHelper.getSqliteDb().rawQuery("select remark from im_thread", null).close();

        host.plugin.dropTableByTableName("im_thread");
        // With im_thread dropped, querySession answers an error whose message starts with the
        // plugin's fixed failure prefix.
        PluginResult failed = answer(host.exec("querySession"));
        assertFalse(ok(failed));
        assertTrue(failed.getStrMessage().startsWith("查询失败"));
    }

    @Test
    public void muteFlipsAndLoudSpeakerFollowsTheArgument() {
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // changeMuteStatus takes no argument and flips the microphone mute on each call, so two
        // calls bring it back.
        host.exec("changeMuteStatus");
        assertTrue(audio.isMicrophoneMute());
        host.exec("changeMuteStatus");
        assertFalse(audio.isMicrophoneMute());

        // changeLoudSpeaker sets the speakerphone to its boolean argument rather than flipping it.
        host.exec("changeLoudSpeaker", true);
        assertTrue(audio.isSpeakerphoneOn());
        host.exec("changeLoudSpeaker", false);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void proximityAndHeadsetRouteTheAudioOncePlaybackAllowsIt() {
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        // The shadow sensor manager gets a proximity sensor with maximum range 5: a reading of 0
        // is treated as near and a reading of 5 as far.
        shadowOf(sensors).addSensor(proximity);
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        login(uid("li"));
        // The speaker is turned on first, so a near reading that leaves it on shows the sensor is
        // ignored before changeAudioPlayStatus(true).
        audio.setSpeakerphoneOn(true);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertTrue("routing stays fixed until playback allows it", audio.isSpeakerphoneOn());

        host.exec("changeAudioPlayStatus", true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertFalse("near: earpiece", audio.isSpeakerphoneOn());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue("far: speaker", audio.isSpeakerphoneOn());

        // The headset broadcast is handled asynchronously, so waitFor runs the main looper until
        // the speaker goes off.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        CordovaHost.waitFor(() -> !audio.isSpeakerphoneOn(), 5000, "headset plugged in");
        // While the headset is plugged in, even a far reading leaves the speaker off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertFalse("a headset fixes the routing", audio.isSpeakerphoneOn());
        // Unplugging, state 0, turns the speaker back on without any sensor event.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        CordovaHost.waitFor(audio::isSpeakerphoneOn, 5000, "headset unplugged");
    }
}
