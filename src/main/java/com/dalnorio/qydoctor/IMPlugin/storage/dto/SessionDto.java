/*
 * Carries every Session field except id, plus isNotice, to JS. It has setters and no getters, so
 * its values are read only through reflection over the private fields, as a JSON serializer does.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.dto;

import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;

/**
 * A session as sent to JS: the im_thread row plus isNotice (1 when the group's messages are
 * notified, 0 otherwise and for one-to-one sessions).
 */
public class SessionDto {
    private String sessionId;
    private String contactId;
    /**
     * Session.getContact is null for rows read from im_thread, so this stays null unless a Contact
     * found elsewhere is set.
     */
    private Contact contact;
    private int unreadCount;
    private String text;
    /**
     * Millisecond time kept as text, the way im_thread stores it; nothing here converts it.
     */
    private String dateTime;
    private int boxType;
    private int sendStatus;
    private int type;
    private int sumCount;
    private String role;
    private int atMe;
    private int isNotice;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSumCount(int sumCount) {
        this.sumCount = sumCount;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setAtMe(int atMe) {
        this.atMe = atMe;
    }

    /**
     * Takes any int without a check; the class comment expects 1 or 0.
     */
    public void setIsNotice(int isNotice) {
        this.isNotice = isNotice;
    }
}
