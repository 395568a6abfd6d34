/* Stand-in for the IM SDK's OnChatReceiveListener: how the connected user receives messages and notices. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

/**
 * Receives what is sent to the connected user. This stand-in calls OnReceivedMessage,
 * onReceiveOfflineMessage and OnReceiveGroupNoticeMessage; the other methods are never called.
 */
public interface OnChatReceiveListener {

    /** A message arrived while the user is connected. */
    void OnReceivedMessage(ECMessage message);

    void onReceiveMessageNotify(ECMessageNotify notify);

    /** A group notice, at once or at login. */
    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

    void onOfflineMessageCount(int count);

    int onGetOfflineMessage();

    /** The messages that waited for the user, handed over at login. */
    void onReceiveOfflineMessage(List<ECMessage> messages);

    void onReceiveOfflineMessageCompletion();

    void onServicePersonVersion(int version);

    void onReceiveDeskMessage(ECMessage message);

    void onSoftVersion(String version, int mode);
}
