package com.dalnorio.qydoctor.IMPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: Cordova's part played by CordovaHost, which prints every answer that would go back
 * to the web side. One user sends a text to another, logs out, and the other logs in and gets it.
 * Run it with: mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void run() {
        CordovaHost host = new CordovaHost(true);
        host.exec("connectState");
        CordovaHost.Callback loggedOut = host.exec("onLogoutSuccess");
        CordovaHost.Callback received = host.exec("receiveMessage");

        host.exec("login", "doctorLi", "Dr. Li").await("CONNECT_SUCCESS");
        host.exec("sendMessage", "doctorWang", "Good morning, the results are in.", "TXT", "", "")
                .await("doctorWang");
        host.exec("logout");
        loggedOut.await("logoutSuccess");

        host.exec("login", "doctorWang", "Dr. Wang").await("CONNECT_SUCCESS");
        received.await("results are in");
        host.exec("querySession");
        host.exec("queryMessage", "doctorLi", 20, "0");
        host.exec("logout");
    }
}
