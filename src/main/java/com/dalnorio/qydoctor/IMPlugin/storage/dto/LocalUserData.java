/*
 * Gson target for the JSON user data carried on chat messages; JsonUtils.getRole reads its sender
 * and receiver roles. Gson binds JSON keys to these field names, so renaming a field changes which
 * key it reads. All other members are plain accessors.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.dto;

public class LocalUserData {
    /**
     * Either party is null when its key is absent from the JSON, and getRole then falls back to
     * role 2.
     */
    StandardUserDto sender;
    StandardUserDto receiver;
    String userName;
    String createTime;
    String showTimeFlag;
    String scMsgType;
    String qyMsgId;
    /**
     * Here atMembers is a single string, unlike the string array on LocalECMessage.
     */
    String atMembers;


    public StandardUserDto getSender() {
        return sender;
    }

    public void setSender(StandardUserDto sender) {
        this.sender = sender;
    }

    public StandardUserDto getReceiver() {
        return receiver;
    }

    public void setReceiver(StandardUserDto receiver) {
        this.receiver = receiver;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getShowTimeFlag() {
        return showTimeFlag;
    }

    public void setShowTimeFlag(String showTimeFlag) {
        this.showTimeFlag = showTimeFlag;
    }

    public String getScMsgType() {
        return scMsgType;
    }

    public void setScMsgType(String scMsgType) {
        this.scMsgType = scMsgType;
    }

    public String getQyMsgId() {
        return qyMsgId;
    }

    public void setQyMsgId(String qyMsgId) {
        this.qyMsgId = qyMsgId;
    }

    public String getAtMembers() {
        return atMembers;
    }

    public void setAtMembers(String atMembers) {
        this.atMembers = atMembers;
    }
}
