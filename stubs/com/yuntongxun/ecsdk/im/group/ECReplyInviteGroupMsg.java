/* Stand-in for the IM SDK's ECReplyInviteGroupMsg: the notice that an invited user answered. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells that an invited user answered the invitation (never sent by this stand-in).
 */
public class ECReplyInviteGroupMsg extends ECGroupNoticeMessage {

    private String member;
    private String nickName;

    public ECReplyInviteGroupMsg() {
        super(ECGroupMessageType.REPLY_INVITE);
    }

    /** The member who answered. */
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
}
