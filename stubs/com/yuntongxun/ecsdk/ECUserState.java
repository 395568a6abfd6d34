/* Stand-in for the IM SDK's ECUserState: whether a user is online, and on what. */
package com.yuntongxun.ecsdk;

/**
 * A user's presence, answered by ECDevice.getUserState.
 */
public class ECUserState {

    /** The device a user is connected with. */
    public enum DeviceType {
        UNKNOWN, ANDROID_PHONE
    }

    /** The network a user is connected through. */
    public enum NetworkType {
        NONE, WIFI
    }

    private final boolean online;
    private final DeviceType deviceType;
    private final NetworkType networkType;

    ECUserState(boolean online, DeviceType deviceType, NetworkType networkType) {
        this.online = online;
        this.deviceType = deviceType;
        this.networkType = networkType;
    }

    public boolean isOnline() {
        return online;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }
}
