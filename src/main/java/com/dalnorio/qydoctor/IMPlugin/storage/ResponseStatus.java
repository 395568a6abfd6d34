/*
 * Outcome codes for Response. IMessageSql sets only SUCCESS and FAIL.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

public enum ResponseStatus {
    SUCCESS,
    FAIL,
    ERROR
}
