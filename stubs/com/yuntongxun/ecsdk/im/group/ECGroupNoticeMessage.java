/* Stand-in for the IM SDK's ECGroupNoticeMessage: a notice about a group's change. */
package com.yuntongxun.ecsdk.im.group;

/**
 * A group notice. Its type tells which subclass it is (JOIN: ECJoinGroupMsg, QUIT:
 * ECQuitGroupMsg, INVITE: ECInviterMsg, REMOVE_MEMBER: ECRemoveMemberMsg, REPLY_INVITE:
 * ECReplyInviteGroupMsg); MODIFY_GROUP notices are of this class.
 */
public class ECGroupNoticeMessage {

    /** The kinds of group notices. */
    public enum ECGroupMessageType {
        PROPOSE, INVITE, REMOVE_MEMBER, DISMISS, QUIT, JOIN, REPLY_INVITE, REPLY_JOIN, CHANGE_ADMIN, MODIFY_GROUP
    }

    private final ECGroupMessageType type;
    private String groupId;
    private String groupName;
    private long dateCreated;
    private String member;
    private String nickName;

    public ECGroupNoticeMessage(ECGroupMessageType type) {
        this.type = type;
    }

    public ECGroupMessageType getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** The server time of the notice, in ms. */
    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    /** The member the notice is about. */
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
