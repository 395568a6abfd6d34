/* Stand-in for the IM SDK's ECJoinGroupMsg: the notice that a member joined a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells the members already in a group that a member joined.
 */
public class ECJoinGroupMsg extends ECGroupNoticeMessage {

    public ECJoinGroupMsg() {
        super(ECGroupMessageType.JOIN);
    }
}
