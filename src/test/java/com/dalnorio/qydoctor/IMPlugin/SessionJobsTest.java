/*
 * Robolectric tests that drive the IM plugin's actions by name through a CordovaHost and check the
 * JSON each one answers. Each exec returns a callback whose await is given text expected in an
 * answer. The tests use login, logout, sendText and uid from ImTestBase. Messages pass from one
 * user to the other by logging the sender out and the receiver in.
 */
package com.dalnorio.qydoctor.IMPlugin;

import static com.dalnorio.qydoctor.IMPlugin.CordovaHost.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, sending and receiving a text, and the session and message queries. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends ImTestBase {

    @Test
    public void loginAnswersConnectSuccessOnItsCallbackAndOnConnectState() throws Exception {
        // The state callback is opened before login, so every state the login reports reaches it.
        CordovaHost.Callback state = host.exec("connectState");
        CordovaHost.Callback login = host.exec("login", uid("li"));

        assertEquals("CONNECT_SUCCESS", login.await("CONNECT_SUCCESS").getStrMessage());
        JSONObject success = new JSONObject(state.await("CONNECT_SUCCESS").getMessage());
        assertEquals(200, success.getInt("errorCode"));
        // The second state answer must be CONNECTING and keep its callback open, so that
        // CONNECT_SUCCESS can still arrive on the same callback.
        assertTrue(state.results.get(1).getMessage().contains("CONNECTING"));
        assertTrue(state.results.get(1).getKeepCallback());
    }

    @Test
    public void sentTextIsStoredAndAnswered() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);

        PluginResult sent = sendText(wang, "results are in", "").await("results are in");

        assertTrue(ok(sent));
        JSONObject msg = new JSONObject(sent.getStrMessage());
        assertEquals("SUCCESS", msg.getString("msgStatus"));
        assertEquals(wang, msg.getString("to"));
        // The query takes the peer's id, a page size of 10 and "0". The test expects the sent text
        // to come back as the only stored message, with the same msgId and status.
        JSONArray stored = new JSONArray(host.exec("queryMessage", wang, 10, "0").await("results").getStrMessage());
        assertEquals(1, stored.length());
        assertEquals(msg.getString("msgId"), stored.getJSONObject(0).getString("msgId"));
        assertEquals("SUCCESS", stored.getJSONObject(0).getString("msgStatus"));
    }

    @Test
    public void theOtherUserReceivesTheTextStoredAndPushed() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        sendText(wang, "see you at ten", "").await("see you");
        logout();

        // receiveMessage is registered before wang logs in, because the text that waited for wang
        // is handed over during that login.
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);

        // The answer wraps the message as a JSON string under ecMessage, so it is parsed twice.
        JSONObject pushed = new JSONObject(new JSONObject(received.await("see you").getMessage()).getString("ecMessage"));
        assertEquals(li, pushed.getString("from"));
        // For a one-to-one message the receiver's session is named after the sender.
        assertEquals(li, pushed.getString("sessionId"));
        assertEquals("RECEIVE", pushed.getString("direction"));
        assertEquals("see you at ten", pushed.getString("body"));
        assertEquals(li + " nick", pushed.getString("nickName"));
        JSONArray stored = new JSONArray(host.exec("queryMessage", li, 10, "0").await("see you").getStrMessage());
        assertEquals("RECEIVE", stored.getJSONObject(0).getString("direction"));
    }

    @Test
    public void querySessionAndQueryMessageShowTheConversationOldestFirst() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(wang);
        logout();
        login(li);
        sendText(wang, "first", "").await("first");
        sendText(wang, "second", "").await("second");
        logout();
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);
        // Waiting for "second" means both texts have arrived before the session and messages are
        // queried.
        received.await("second");

        JSONArray sessions = new JSONArray(host.exec("querySession").await(li).getStrMessage());
        assertEquals(1, sessions.length());
        JSONObject session = sessions.getJSONObject(0);
        assertEquals(li, session.getString("sessionId"));
        // Both received texts count as unread, because none was read before the query.
        assertEquals(2, session.getInt("unreadCount"));
        assertTrue(session.getString("text").contains("second"));
        JSONArray page = new JSONArray(host.exec("queryMessage", li, 10, "0").await("second").getStrMessage());
        assertEquals(2, page.length());
        // Messages come back oldest first, so "first" is at index 0.
        assertEquals("first", page.getJSONObject(0).getString("body"));
        assertEquals("second", page.getJSONObject(1).getString("body"));
    }
}
