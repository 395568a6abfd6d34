/*
 * Lets storage and file calls report failure without throwing: SessionSql starts each answer as
 * SUCCESS and its catch blocks switch it to FAIL with the exception text, so check getStatus
 * before getData.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

/**
 * Result of a storage call: a status, a message for the caller and the data, if any.
 */
public class Response<T> {
    private ResponseStatus status;
    private String message;
    private T data;

    public Response() {
    }

    public Response(ResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * getFileURI passes the target Uri even on FAIL, so having data set does not by itself mean
     * success.
     */
    public Response(ResponseStatus status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
