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
    /** The onLogoutSuccess listener every test registers. */
    protected CordovaHost.Callback loggedOut;

    @Before
    public void startHost() {
        host = new CordovaHost(false);
        loggedOut = host.exec("onLogoutSuccess");
    }

    @After
    public void endLoggedOut() {
        if (SDKHelper.getConnectState() != ECDevice.ECConnectState.CONNECT_FAILED) {
            logout();
        }
    }

    protected static String uid(String name) {
        return name + (++seq) + "x" + (System.nanoTime() % 100000);
    }

    protected void login(String userId) {
        host.exec("login", userId, userId + " nick").await("CONNECT_SUCCESS");
    }

    /** Logs out and waits for the SDK's answer, which a following login needs. */
    protected void logout() {
        host.exec("logout");
        CordovaHost.waitFor(() -> SDKHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_FAILED, 5000, "logged out");
    }

    /** sendMessage with the arguments the web side passes: session, text, type, file, (unused), userData. */
    protected CordovaHost.Callback sendText(String to, String text, String userData) {
        return host.exec("sendMessage", to, text, "TXT", "", "", userData);
    }
}
