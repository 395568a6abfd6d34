/* Stand-in for the IM SDK's ECJoinGroupMsg: the notice that a member joined a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells the members already in a group that a member joined.
 */
public class ECJoinGroupMsg extends ECGroupNoticeMessage {

    private String member;
    private String nickName;

    public ECJoinGroupMsg() {
        super(ECGroupMessageType.JOIN);
    }

    /** The member who joined. */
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
