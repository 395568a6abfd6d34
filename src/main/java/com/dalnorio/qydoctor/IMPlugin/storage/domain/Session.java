package com.dalnorio.qydoctor.IMPlugin.storage.domain;

/**
 * One row of im_thread. Fields are named as the columns, so CursorTransformToObject fills them.
 */
public class Session {
    private long id;
    // 会话ID
    private String sessionId;
    // 会话联系人ID
    private String contactId;
    // 未读数
    private int unreadCount;
    // 会话摘要
    private String text;
    // 会话时间
    private String dateTime;
    private int boxType;
    private int sendStatus;
    private int type;
    private int sumCount;
    // 角色
    private String role;
    // @我
    private int atMe;
    // Not a column, so it stays null when the session is read from the table.
    private Contact contact;

    public long getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getContactId() {
        return contactId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getBoxType() {
        return boxType;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public int getType() {
        return type;
    }

    public int getSumCount() {
        return sumCount;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getAtMe() {
        return atMe;
    }

    public void setAtMe(int atMe) {
        this.atMe = atMe;
    }

    public Contact getContact() {
        return contact;
    }
}
