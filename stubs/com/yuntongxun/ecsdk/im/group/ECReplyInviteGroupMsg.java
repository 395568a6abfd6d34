/* Stand-in for the IM SDK's ECReplyInviteGroupMsg: the notice that an invited user answered. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells that an invited user answered the invitation (never sent by this stand-in).
 */
public class ECReplyInviteGroupMsg extends ECGroupNoticeMessage {

    public ECReplyInviteGroupMsg() {
        super(ECGroupMessageType.REPLY_INVITE);
    }
}
