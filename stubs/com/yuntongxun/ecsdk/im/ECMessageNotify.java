/* Stand-in for the IM SDK's ECMessageNotify: a message notification (never sent by this stand-in). */
package com.yuntongxun.ecsdk.im;

/**
 * A notification about a message, for OnChatReceiveListener.onReceiveMessageNotify. This
 * stand-in never sends one.
 */
public class ECMessageNotify {
}
