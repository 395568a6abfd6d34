/* Stand-in for the IM SDK's ECInviterMsg: the notice inviting a user into a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells a user that it was added to a group, and by whom (the admin).
 */
public class ECInviterMsg extends ECGroupNoticeMessage {

    private String member;
    private String nickName;
    private String admin;

    public ECInviterMsg() {
        super(ECGroupMessageType.INVITE);
    }

    /** The member invited (the receiver). */
    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    /** That member's nickname. */
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /** The member who invited. */
    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }
}
