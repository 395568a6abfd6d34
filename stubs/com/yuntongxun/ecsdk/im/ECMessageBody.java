/* Stand-in for the IM SDK's ECMessageBody: the base of message bodies. */
package com.yuntongxun.ecsdk.im;

/**
 * The content of a message; see the subclasses.
 */
public abstract class ECMessageBody {
}
