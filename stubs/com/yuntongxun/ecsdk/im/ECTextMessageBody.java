/* Stand-in for the IM SDK's ECTextMessageBody: a text and the members it mentions. */
package com.yuntongxun.ecsdk.im;

/**
 * A text body. A received copy tells with isAt whether it mentions its receiver.
 */
public class ECTextMessageBody extends ECMessageBody {

    private String message;
    private String[] atMembers;
    private boolean isAt;

    public ECTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** The mentioned members: user ids, or "appKey#userId". */
    public String[] getAtMembers() {
        return atMembers;
    }

    public void setAtMembers(String[] atMembers) {
        this.atMembers = atMembers;
    }

    /** True when this received text mentions its receiver. */
    public boolean isAt() {
        return isAt;
    }

    public void setIsAt(boolean isAt) {
        this.isAt = isAt;
    }
}
