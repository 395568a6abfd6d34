/* Stand-in for the IM SDK's ECInviterMsg: the notice inviting a user into a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells a user that it was added to a group, and by whom (the admin).
 */
public class ECInviterMsg extends ECGroupNoticeMessage {

    private String admin;

    public ECInviterMsg() {
        super(ECGroupMessageType.INVITE);
    }

    /** The member who invited. */
    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }
}
