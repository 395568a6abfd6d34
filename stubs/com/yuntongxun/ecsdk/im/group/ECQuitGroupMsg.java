/* Stand-in for the IM SDK's ECQuitGroupMsg: the notice that a member left a group. */
package com.yuntongxun.ecsdk.im.group;

/**
 * Tells the remaining members that a member quit the group.
 */
public class ECQuitGroupMsg extends ECGroupNoticeMessage {

    public ECQuitGroupMsg() {
        super(ECGroupMessageType.QUIT);
    }
}
