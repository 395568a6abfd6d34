/*
 * Turns one SDK chat message into a flat record of strings that Gson can write out as JSON.
 * fromECMessage fills this instance in order: first the body and mention data, which depend on the
 * message type, then the user data with the mention flag merged in, then the addressing and status
 * fields, where sender, session and receiver pass through SessionSql.getRealCode. It returns the
 * same instance, and fields a call does not set keep their earlier values, so each conversion
 * should start from a fresh object. The other members are plain accessors.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.dto;

import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.storage.SessionSql;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.util.HashMap;

public class LocalECMessage {
    private String body;
    private String from;
    private String direction;
    private String id;
    private String msgId;
    private String msgStatus;
    private String msgTime;
    private String sessionId;
    private String to;
    private String type;
    private String nickName;
    private String userData;
    /**
     * Set only for text messages; on a fresh instance it stays null for every other type.
     */
    private String[] atMembers;
    /**
     * 1 when a text message is flagged as mentioning the current user, otherwise 0; this value is
     * also merged into userData.
     */
    private int atMe;
    private boolean readStatus;

    /**
     * Returns this instance once it is filled, or null with nothing changed when ecMessage is
     * null; both JsonUtils message methods serialise that result.
     */
    public LocalECMessage fromECMessage(ECMessage ecMessage,boolean isLocalUrl) {
        Gson gson = new Gson();
        if (ecMessage != null) {
            // 准备第一部分完整性
            if (ecMessage.getType() == ECMessage.Type.TXT) {
                this.body = ((ECTextMessageBody) ecMessage.getBody()).getMessage();
                this.atMembers = ((ECTextMessageBody) ecMessage.getBody()).getAtMembers();
                this.atMe = ((ECTextMessageBody) ecMessage.getBody()).isAt() ? 1 : 0;
            } else if (ecMessage.getType() == ECMessage.Type.IMAGE) {
                ECImageMessageBody body = (ECImageMessageBody) ecMessage.getBody();
                // isLocalUrl picks the local path, otherwise the remote address.
                this.body = isLocalUrl ? body.getLocalUrl() : body.getRemoteUrl();
            } else if (ecMessage.getType() == ECMessage.Type.VOICE) {
                ECVoiceMessageBody voiceMessageBody = (ECVoiceMessageBody) ecMessage.getBody();
                // A voice body becomes a JSON object string with both values quoted, for example
                // path /a/b.amr and duration 12 give {"audioFilePath":"/a/b.amr","duration":"12"};
                // types other than text, image and voice leave body unset.
                this.body = "{"
                        + "\"audioFilePath\":\"" + voiceMessageBody.getLocalUrl() + "\","
                        + "\"duration\":\"" + voiceMessageBody.getDuration() + "\""
                        + "}";
            }
            // 拼接@信息
            try {
                // Gson reads the user data into a raw map, so numbers come back as Double and an
                // integer 3 is written out as 3.0, while atMe is added as an int and written as 1
                // or 0. Null user data parses to null and the put throws, as does text that is not
                // a JSON object; the catch then keeps the user data string exactly as received.
                HashMap<String, Object> userDataMap = gson.fromJson(ecMessage.getUserData(), HashMap.class);
                userDataMap.put("atMe", atMe);
                this.userData = gson.toJson(userDataMap);
            } catch (Exception e) {
                Log.e("LocalECMessage", "add atMe failed");
                this.userData = ecMessage.getUserData();
            }
            // 拼装第二部分
            this.from = SessionSql.getRealCode(ecMessage.getForm());
            // Direction, status, type, id and time are stored as the text from toString or
            // String.valueOf, so readers must parse them back; id is the SDK's numeric id and is
            // distinct from the string msgId.
            this.direction = ecMessage.getDirection().toString();
            this.id = String.valueOf(ecMessage.getId());
            this.msgId = ecMessage.getMsgId();
            this.msgStatus = ecMessage.getMsgStatus().toString();
            this.msgTime = String.valueOf(ecMessage.getMsgTime());
            this.sessionId = SessionSql.getRealCode(ecMessage.getSessionId());
            this.to = SessionSql.getRealCode(ecMessage.getTo());
            this.type = ecMessage.getType().toString();
            this.nickName = ecMessage.getNickName();
            this.readStatus = ecMessage.isRead();
            return this;
        }
        return null;
    }
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String[] getAtMembers() {
        return atMembers;
    }

    public void setAtMembers(String[] atMembers) {
        this.atMembers = atMembers;
    }

    public int getAtMe() {
        return atMe;
    }

    public void setAtMe(int atMe) {
        this.atMe = atMe;
    }

    public boolean getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }
}
