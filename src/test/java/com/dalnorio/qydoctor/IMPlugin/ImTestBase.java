package com.dalnorio.qydoctor.IMPlugin;

import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.After;
import org.junit.Before;

/**
 * A fresh host for each test. The IM service and the plugin's helpers keep static state for the
 * whole process, so every test uses its own user ids and ends logged out.
 */
public abstract class ImTestBase {
    private static int seq;
    protected CordovaHost host;

    @Before
    public void startHost() {
        host = new CordovaHost(false);
        host.exec("onLogoutSuccess");
    }

    @After
    public void endLoggedOut() {
        if (SDKHelper.getConnectState() != ECDevice.ECConnectState.CONNECT_FAILED) {
            host.exec("logout");
        }
    }

    protected static String uid(String name) {
        return name + (++seq) + "x" + (System.nanoTime() % 100000);
    }

    protected void login(String userId) {
        host.exec("login", userId, userId + " nick").await("CONNECT_SUCCESS");
    }

    protected void logout() {
        host.exec("logout");
    }

    /** sendMessage with the arguments the web side passes: session, text, type, file, (unused), userData. */
    protected CordovaHost.Callback sendText(String to, String text, String userData) {
        return host.exec("sendMessage", to, text, "TXT", "", "", userData);
    }
}
