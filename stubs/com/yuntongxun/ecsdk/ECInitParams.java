/* Stand-in for the IM SDK's ECInitParams: the parameters of ECDevice.login. */
package com.yuntongxun.ecsdk;

/**
 * Login parameters: the user, the application's key and token, and the chat receive listener.
 */
public class ECInitParams {

    /** How the user is authenticated. */
    public enum LoginAuthType {
        NORMAL_AUTH
    }

    /** How a login treats another session of the same user. */
    public enum LoginMode {
        AUTO, FORCE_LOGIN
    }

    private String userid;
    private String appKey;
    private String token;
    private LoginAuthType authType = LoginAuthType.NORMAL_AUTH;
    private LoginMode mode = LoginMode.AUTO;
    private OnChatReceiveListener onChatReceiveListener;

    private ECInitParams() {
    }

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public void setOnChatReceiveListener(OnChatReceiveListener listener) {
        this.onChatReceiveListener = listener;
    }

    /** True when the user id, app key and token are all given. */
    public boolean validate() {
        return !ECService.isEmpty(userid) && !ECService.isEmpty(appKey) && !ECService.isEmpty(token);
    }

    String getUserid() {
        return userid;
    }

    OnChatReceiveListener getOnChatReceiveListener() {
        return onChatReceiveListener;
    }
}
