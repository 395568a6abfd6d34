/* Stand-in for the IM SDK's ECVideoMessageBody: a video file. */
package com.yuntongxun.ecsdk.im;

/**
 * A video body; a file body with nothing more here.
 */
public class ECVideoMessageBody extends ECFileMessageBody {
}
