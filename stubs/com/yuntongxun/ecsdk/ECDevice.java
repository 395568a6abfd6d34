/* Stand-in for the IM SDK's ECDevice: initialisation, login/logout, profile and presence. */
package com.yuntongxun.ecsdk;

import android.content.Context;

import java.util.List;

/**
 * The entry point of the in-process IM service. One user is connected at a time; a login
 * replaces any other. Every listener is answered asynchronously on the service's worker thread.
 */
public final class ECDevice {

    /** Simulated network delay of a login. */
    private static final long LOGIN_DELAY_MS = 300;

    private static final ECChatManager CHAT_MANAGER = new ECChatManager();
    private static final ECGroupManager GROUP_MANAGER = new ECGroupManager();

    /** The connection's state, as reported to OnECDeviceConnectListener. */
    public enum ECConnectState {
        CONNECT_FAILED, CONNECTING, CONNECT_SUCCESS
    }

    /** Told when initial() is done. */
    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    /** Told how a login goes: CONNECTING, then CONNECT_SUCCESS (or CONNECT_FAILED). */
    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    /** Told when logout() is done. */
    public interface OnLogoutListener {
        void onLogout();
    }

    /** Told the result of setPersonInfo and the profile's version. */
    public interface OnSetPersonInfoListener {
        void onSetPersonInfoComplete(ECError error, int version);
    }

    /** Told a user's presence. */
    public interface OnGetUserStateListener {
        void onGetUserState(ECError error, ECUserState state);
    }

    private static int personInfoVersion;

    private ECDevice() {
    }

    /** Marks the service initialised and calls onInitialized. */
    public static void initial(Context context, final InitListener listener) {
        ECService.setInitialized();
        if (listener != null) {
            ECService.post(listener::onInitialized);
        }
    }

    public static boolean isInitialized() {
        return ECService.isInitialized();
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        ECService.setConnectListener(listener);
    }

    /**
     * Connects the params' user after a short delay, reports CONNECTING then CONNECT_SUCCESS, and
     * hands over what waited for the user: the messages through onReceiveOfflineMessage, then the
     * group notices one by one. Invalid params get CONNECT_FAILED (400).
     */
    public static void login(final ECInitParams params) {
        if (params == null || !params.validate()) {
            ECService.post(() -> report(ECConnectState.CONNECT_FAILED,
                    ECService.error(ECService.BAD_REQUEST, "user id, app key and token are needed")));
            return;
        }
        final String userId = params.getUserid();
        final OnChatReceiveListener chatListener = params.getOnChatReceiveListener();
        ECService.post(() -> {
            report(ECConnectState.CONNECTING, ECService.error(ECService.OK, "connecting"));
            ECService.sleep(LOGIN_DELAY_MS);
            ECService.Backlog backlog = ECService.connect(userId, chatListener);
            report(ECConnectState.CONNECT_SUCCESS, ECService.ok());
            final List<ECMessage> messages = backlog.messages;
            if (!messages.isEmpty()) {
                ECService.safely(() -> chatListener.onReceiveOfflineMessage(messages));
            }
            backlog.notices.forEach(notice -> ECService.safely(() -> chatListener.OnReceiveGroupNoticeMessage(notice)));
        });
    }

    private static void report(ECConnectState state, ECError error) {
        final OnECDeviceConnectListener listener = ECService.connectListener();
        if (listener != null) {
            ECService.safely(() -> listener.onConnectState(state, error));
        }
    }

    /** Disconnects the connected user and calls onLogout. */
    public static void logout(final OnLogoutListener listener) {
        ECService.post(() -> {
            ECService.disconnect();
            if (listener != null) {
                listener.onLogout();
            }
        });
    }

    /**
     * Keeps the connected user's nickname, which the user's messages then carry; answers 200, or
     * 401 when nobody is connected.
     */
    public static void setPersonInfo(final PersonInfo info, final OnSetPersonInfoListener listener) {
        ECService.post(() -> {
            ECError error;
            int version;
            if (info == null) {
                error = ECService.error(ECService.BAD_REQUEST, "no person info");
            } else if (ECService.setNickName(info.getNickName()) == null) {
                error = ECService.error(ECService.NOT_LOGGED_IN, "not logged in");
            } else {
                error = ECService.ok();
            }
            synchronized (ECDevice.class) {
                version = error.errorCode == ECService.OK ? ++personInfoVersion : personInfoVersion;
            }
            if (listener != null) {
                listener.onSetPersonInfoComplete(error, version);
            }
        });
    }

    /** Answers whether the user is the connected one. */
    public static void getUserState(final String userId, final OnGetUserStateListener listener) {
        ECService.post(() -> {
            boolean online = userId != null && userId.equals(ECService.connectedUser());
            ECUserState state = online
                    ? new ECUserState(true, ECUserState.DeviceType.ANDROID_PHONE, ECUserState.NetworkType.WIFI)
                    : new ECUserState(false, ECUserState.DeviceType.UNKNOWN, ECUserState.NetworkType.NONE);
            if (listener != null) {
                listener.onGetUserState(ECService.ok(), state);
            }
        });
    }

    public static ECChatManager getECChatManager() {
        return CHAT_MANAGER;
    }

    public static ECGroupManager getECGroupManager() {
        return GROUP_MANAGER;
    }
}
