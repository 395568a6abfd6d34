/* Stand-in for the IM SDK's PersonInfo: the connected user's profile (its nickname). */
package com.yuntongxun.ecsdk;

/**
 * The connected user's profile, set with ECDevice.setPersonInfo.
 */
public class PersonInfo {

    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
