/* Stand-in for the IM SDK's ECMessage: a chat message and its body. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageBody;

/**
 * A chat message. It holds only plain fields (strings, numbers, enums and the body), so Gson can
 * serialize it.
 */
public class ECMessage {

    /** The kind of body a message carries. The store keeps the ordinal. */
    public enum Type {
        NONE, TXT, VIDEO, IMAGE, FILE, VOICE
    }

    /** Whether a message was sent, received or is a draft. The store keeps the ordinal. */
    public enum Direction {
        SEND, RECEIVE, DRAFT
    }

    /** The delivery state of a message. The store keeps the ordinal. */
    public enum MessageStatus {
        SENDING, SUCCESS, FAILED, RECEIVE, READ
    }

    private Type type;
    private ECMessageBody body;
    private String userData;
    private String sessionId;
    private String msgId;
    private String from;
    private String to;
    private Direction direction = Direction.SEND;
    private MessageStatus msgStatus = MessageStatus.SENDING;
    private long msgTime;
    private long id;
    private String nickName;
    private boolean isRead;

    private ECMessage() {
    }

    /** A new, empty message of the type, to send. */
    public static ECMessage createECMessage(Type type) {
        ECMessage message = new ECMessage();
        message.type = type;
        return message;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    /** The conversation: the other user, or the group. */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** The sender (spelled as the SDK's callers spell it). */
    public String getForm() {
        return from;
    }

    public void setForm(String from) {
        this.from = from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The receiver: a user, or a group (an id starting with "g"). */
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    /** The server time of the message, in ms. */
    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /** The local row id. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The sender's nickname. */
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isRead() {
        return isRead;
    }
}
