/* Stand-in for the IM SDK's ECRemoveMemberMsg: the notice that a member was removed from a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells that a member was removed from a group (never sent by this stand-in).
 */
public class ECRemoveMemberMsg extends ECGroupNoticeMessage {

    public ECRemoveMemberMsg() {
        super(ECGroupMessageType.REMOVE_MEMBER);
    }
}
