/* Stand-in for the IM SDK's ECRemoveMemberMsg: the notice that a member was removed from a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells that a member was removed from a group (never sent by this stand-in).
 */
public class ECRemoveMemberMsg extends ECGroupNoticeMessage {

    private String member;
    private String nickName;

    public ECRemoveMemberMsg() {
        super(ECGroupMessageType.REMOVE_MEMBER);
    }

    /** The member who was removed. */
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
