/* Stand-in for the IM SDK's ECQuitGroupMsg: the notice that a member left a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells the remaining members that a member quit the group.
 */
public class ECQuitGroupMsg extends ECGroupNoticeMessage {

    private String member;
    private String nickName;

    public ECQuitGroupMsg() {
        super(ECGroupMessageType.QUIT);
    }

    /** The member who quit. */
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
