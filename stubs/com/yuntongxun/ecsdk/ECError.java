/* Stand-in for the IM SDK's ECError: the result code and text of an answer. */
package com.yuntongxun.ecsdk;

/**
 * The result of a request: errorCode 200 means success.
 */
public class ECError {

    public int errorCode;
    public String errorMsg;

    public ECError() {
    }

    public ECError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
