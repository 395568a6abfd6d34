/*
 * Stores chat messages from the ECMessage SDK in the SQLite table im_message, and keeps each
 * message's session row current through SessionSql. insertIMessage is the main write path. It
 * builds a session preview from the message type and userData, raises the unread count for
 * received messages, and creates the session when none exists. It then inserts the message row or
 * updates an existing one. The read paths select rows by msgId, by row id or by session, and
 * rebuild ECMessage objects in packageMessage, which maps the stored enum ordinals back to SDK
 * enums. Because msgType, state and boxType hold ordinals, the stored values depend on the SDK's
 * enum order.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.helper.IMChattingHelper;
import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Session;
import com.dalnorio.qydoctor.IMPlugin.util.JsonUtils;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVideoMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IMessageSql {

    public static final String TAG = IMessageSql.class.getName();
    public static final String CHAT_IMG_DIR = "chatImg";

    /**
     * These are compared with obj.getDirection().ordinal() in insertIMessage, so they are read as
     * direction ordinals that are also stored in the boxType column.
     */
    public final static int IMESSENGER_BOX_TYPE_OUTBOX = 0;
    public final static int IMESSENGER_BOX_TYPE_INBOX = 1;
    public final static int IMESSENGER_BOX_TYPE_DRAFT = 2;

    /**
     * The isRead column holds these as strings, not integers.
     */
    public final static String IMESSENGER_TYPE_READ = "1";
    public final static String IMESSENGER_TYPE_UNREAD = "0";
    public final static String ACTION_SESSION_DEL = "ACTION_SESSION_DEL";
    public final static String ACTION_GROUP_DEL = "ACTION_GROUP_DEL";
    /**
     * This control character is stripped from text bodies before they reach the message row or the
     * session preview.
     */
    private static final String AT_ME_MARK = "\u0014";

    /**
     * Returns the row outcome in data. After an insert, data is the new row id from insertOrThrow.
     * After an update, it is the number of rows changed. It stays 0 when the session id is empty
     * or no session id above 0 could be found or created. A non-empty messageId selects the row to
     * update. jsonString replaces the image local path, or becomes the text of a voice message.
     */
    public static Response<Long> insertIMessage(SQLiteDatabase db, ECMessage obj, String messageId, String jsonString) {
        Response<Long> response = new Response<Long>();
        long row = 0;
        long ownThreadId = 0;
        int unreadCount = 0;
        // Values come back as Gson's default types, so an integer 3 in userData becomes 3.0 when
        // the map is written back into the session preview. Blank user data gives an empty map.
        Map<String, Object> map = isBlank(obj) ? new HashMap<String, Object>() : new Gson().fromJson(obj.getUserData(), Map.class);
        // Group-send messages are rejected before any session or message write. Both a Boolean
        // true and the string "true" match, because the value goes through toString and
        // parseBoolean.
        if (map.get("isGroupSend") != null && Boolean.parseBoolean(map.get("isGroupSend").toString())) {
            response.setMessage("插入失败");
            response.setStatus(ResponseStatus.FAIL);
            Log.e(TAG, "insertIMessage:error:isGroupSend");
            return response;
        }
        try {
            // An empty session id skips every write, and the response returns with data 0 and no
            // status set in this method.
            if (!TextUtils.isEmpty(obj.getSessionId())) {
                // The normalised code is the key for both the session lookup and the sessionId
                // column of the message row.
                String sessionId = SessionSql.getRealCode(obj.getSessionId());
                Response<Session> oldSession = SessionSql.getSessionById(db, sessionId);
                // An existing session supplies the thread id and the current unread count. With no
                // row, both stay 0, and the code further down creates the session.
                if (oldSession.getData() != null) {
                    ownThreadId = oldSession.getData().getId();
                    unreadCount = oldSession.getData().getUnreadCount();
                }

                Session session = new Session();
                session.setSessionId(sessionId);
                // For text with userData, the cleaned text is merged into the userData map under
                // "text" and serialised. For example, userData {"k":"v"} with text "hi" becomes
                // {"k":"v","text":"hi"}. Without userData, the plain text is the preview.
                if (ECMessage.Type.TXT.equals(obj.getType())) {
                    if (!isBlank(obj)) {
                        map.put("text", ((ECTextMessageBody) obj.getBody()).getMessage().replace(AT_ME_MARK, ""));
                        session.setText(new Gson().toJson(map));
                    } else {
                        session.setText(((ECTextMessageBody) obj.getBody()).getMessage());
                    }
                } else if (ECMessage.Type.IMAGE.equals(obj.getType())) {
                    // Image, file and voice previews use a fixed label merged into userData the
                    // same way. Blank userData yields just {"text":label}.
                    map.put("text", "[图片]");
                    session.setText(new Gson().toJson(map));
                } else if (ECMessage.Type.FILE.equals(obj.getType())) {
                    map.put("text", "[文件]");
                    session.setText(new Gson().toJson(map));
                } else if (ECMessage.Type.VOICE.equals(obj.getType())) {
                    map.put("text", "[语音]");
                    session.setText(new Gson().toJson(map));
                } else {
                    // Any other type, such as video, uses the raw userData as its preview, which
                    // may be null.
                    session.setText(obj.getUserData());
                }
                // Only received messages raise the count, from the stored value plus one. Other
                // directions leave the unread count unset on this Session object.
                if (obj.getDirection().equals(ECMessage.Direction.RECEIVE)) {
                    session.setUnreadCount(unreadCount + 1);
                }
                session.setDateTime(String.valueOf(obj.getMsgTime()));
                session.setAtMe(IMChattingHelper.atUser(obj) ? 1 : 0);
                System.out.println("insert IMessage: " + new Gson().toJson(obj));
                String userData = obj.getUserData();
                session.setRole(JsonUtils.getRole(userData));
                SessionSql.updateSession(db, session, false);
                // A zero id means no session row was found. The id returned by createNewSession
                // becomes the thread id. If that call throws, the failure is only logged, the id
                // stays 0, and no message row is written.
                if (ownThreadId == 0) {
                    try {
                        ownThreadId = SessionSql.createNewSession(db, obj).getData();
                    } catch (Exception e) {
                        Log.e(TAG, "insertIMessage:error:" + e);
                    }

                }

                if (ownThreadId > 0) {
                    // boxType stores the direction ordinal as is. getMessageDirect later maps it
                    // back.
                    int type = obj.getDirection().ordinal();
                    String isRead;
                    // Ordinals equal to OUTBOX, DRAFT or SEND are stored as read. Every other
                    // direction is stored as unread, "0".
                    if (type == IMESSENGER_BOX_TYPE_OUTBOX || type == IMESSENGER_BOX_TYPE_DRAFT || type == ECMessage.Direction.SEND.ordinal()) {
                        isRead = IMESSENGER_TYPE_READ;
                    } else {
                        isRead = IMESSENGER_TYPE_UNREAD;
                    }
                    ContentValues values = new ContentValues();
                    // The draft path casts the body to ECTextMessageBody, so a draft must carry a
                    // text body. A ClassCastException here is not an SQLException, so the outer
                    // catch turns it into a FAIL response.
                    if (type == IMESSENGER_BOX_TYPE_DRAFT) {
                        try {
                            values.put("sessionId", sessionId);
                            values.put("sender", obj.getForm());
                            values.put("msgId", obj.getMsgId());
                            values.put("msgType", obj.getType().ordinal());
                            values.put("state", obj.getMsgStatus().ordinal());
                            values.put("isRead", isRead);
                            values.put("boxType", type);
                            values.put("text", ((ECTextMessageBody) obj.getBody()).getMessage().replace(AT_ME_MARK, ""));
                            values.put("userData", obj.getUserData());
                            values.put("createdTime", System.currentTimeMillis());
                            // serverTime is written only when no messageId is given. An update
                            // addressed by messageId therefore keeps the row's existing
                            // serverTime.
                            if (messageId == null || messageId.trim().isEmpty()) {
                                values.put("serverTime", obj.getMsgTime());
                            }
                            // The existence check reads through SDKHelper's database, while the
                            // write below goes through the db argument.
                            ECMessage stored = getMsgByMsgId(SDKHelper.getSqliteDb(), obj.getMsgId());

                            // A non-empty messageId, or a row that already has this message's
                            // msgId, turns the write into an update of the row whose msgId equals
                            // messageId, or the message's own msgId when no messageId is given.
                            // Otherwise a new row is inserted, and insertOrThrow raises
                            // SQLException on failure.
                            if ((messageId != null && !messageId.trim().isEmpty()) || stored != null) {
                                row = db.update("im_message", values, "msgId = ?", new String[]{(messageId != null && !messageId.trim().isEmpty()) ? messageId : obj.getMsgId()});
                            } else {
                                row = db.insertOrThrow("im_message", null, values);
                            }
                            response.setMessage("插入成功");
                            response.setStatus(ResponseStatus.SUCCESS);
                        } catch (SQLException e) {
                            response.setMessage("插入失败");
                            response.setStatus(ResponseStatus.FAIL);
                            Log.e(TAG, "insertIMessage:error:" + e);
                        } finally {
                            values.clear();
                        }
                    } else {
                        try {
                            // Non-draft rows store the sender in normalised form through
                            // getRealCode, whereas the draft path stores obj.getForm() unchanged.
                            values.put("sessionId", sessionId);
                            values.put("msgId", obj.getMsgId());
                            values.put("state", obj.getMsgStatus().ordinal());
                            values.put("isRead", isRead);
                            values.put("boxType", type);
                            values.put("userData", obj.getUserData());
                            values.put("createdTime", System.currentTimeMillis());
                            if (messageId == null || messageId.trim().isEmpty()) {
                                values.put("serverTime", obj.getMsgTime());
                            }
                            values.put("sender", SessionSql.getRealCode(obj.getForm()));
                            values.put("msgType", obj.getType().ordinal());
                            // For images, a non-empty jsonString takes precedence over the SDK
                            // body's local URL as the stored localPath. The remote URL is stored
                            // either way.
                            if (obj.getType() == ECMessage.Type.IMAGE) {
                                if (jsonString != null && !jsonString.equals("")) {
                                    values.put("localPath", jsonString);
                                } else {
                                    values.put("localPath", ((ECImageMessageBody) obj.getBody()).getLocalUrl());
                                }
                                values.put("url", ((ECImageMessageBody) obj.getBody()).getRemoteUrl());
                            }
                            if (obj.getType() == ECMessage.Type.TXT) {
                                values.put("text", ((ECTextMessageBody) obj.getBody()).getMessage().replace(AT_ME_MARK, ""));
                            } else if (obj.getType() == ECMessage.Type.VOICE) {
                                ECVoiceMessageBody voiceMessageBody = (ECVoiceMessageBody) obj.getBody();
                                values.put("text", jsonString);
                                values.put("localPath", voiceMessageBody.getLocalUrl());
                                values.put("url", voiceMessageBody.getRemoteUrl());
                                values.put("duration", voiceMessageBody.getDuration());
                            }

                            ECMessage stored = getMsgByMsgId(SDKHelper.getSqliteDb(), obj.getMsgId());
                            // Same update-or-insert rule as the draft path: a given messageId, or
                            // an existing row with this msgId, leads to an update. Otherwise a new
                            // row is inserted.
                            if ((messageId != null && !messageId.trim().isEmpty()) || stored != null) {
                                row = db.update("im_message", values, "msgId = ?", new String[]{(messageId != null && !messageId.trim().isEmpty()) ? messageId : obj.getMsgId()});
                            } else {
                                row = db.insertOrThrow("im_message", null, values);
                            }

                            response.setMessage("插入成功");
                            response.setStatus(ResponseStatus.SUCCESS);
                            Log.e(TAG, "insertIMessage:row" + row);
                        } catch (SQLException e) {
                            response.setMessage("插入失败");
                            response.setStatus(ResponseStatus.FAIL);
                            Log.e(TAG, "insertIMessage:error:" + e);
                        } finally {
                            values.clear();
                        }
                    }
                }

            }
        } catch (Exception e) {
            response.setMessage("插入失败:" + e.getMessage());
            response.setStatus(ResponseStatus.FAIL);
            Log.e(TAG, "insertIMessage:error:" + e);
        }
        // Data is set on every return path after the group-send check, so a failure still reports
        // 0, or whatever row value was reached.
        response.setData(row);
        return response;
    }


    /**
     * Reports SUCCESS even when no row matched. An exception from delete is not caught and reaches
     * the caller.
     */
    public static Response<Long> delIMessage(SQLiteDatabase db, String msgId) {
        db.delete("im_message", "msgId = ?", new String[]{String.valueOf(msgId)});
        Response<Long> response = new Response<Long>(ResponseStatus.SUCCESS, "删除成功");
        return response;
    }

    /**
     * The id is concatenated into the where clause. A null id produces "id = null", which matches
     * no row.
     */
    public static Response<Long> delIMessageById(SQLiteDatabase db, Long id) {
        String sql = "id = " + id + " ";
        db.delete("im_message", sql, null);
        Response<Long> response = new Response<Long>(ResponseStatus.SUCCESS, "删除成功");
        return response;
    }

    private static void putValues(ECMessage msg, ContentValues values) {
        if (msg.getType() == ECMessage.Type.TXT) {
            values.put("text", ((ECTextMessageBody) msg.getBody()).getMessage().replace(AT_ME_MARK, ""));
        } else {
            values.put("url", ((ECFileMessageBody) msg.getBody()).getRemoteUrl());
            if (msg.getType() == ECMessage.Type.VOICE) {
                values.put("duration", ((ECVoiceMessageBody) msg.getBody()).getDuration());
            }
        }
    }

    /**
     * Finds the row by its local id, which lets the msgId column itself be replaced along with the
     * state ordinal. A null status throws inside the try and is reported as FAIL.
     */
    public static Response<String> updateMsgById(SQLiteDatabase db, Long id, String msgId, ECMessage.MessageStatus msgStatus) {
        Response<String> response = new Response<String>(ResponseStatus.SUCCESS, "更新成功");
        try {
            ContentValues values = new ContentValues();
            values.put("msgId", msgId);
            values.put("state", msgStatus.ordinal());
            db.update("im_message", values, "id = ?", new String[]{id.toString()});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            e.printStackTrace();
        } finally {
            Log.e(TAG, "根据消息id更新消息的msgId和msgStatus");
        }
        return response;
    }

    /**
     * Stores the opposite of the isRead argument: "1" writes "0", and any other value, null
     * included, writes "1".
     */
    public static Response<String> updateMsgReadStatus(SQLiteDatabase db, String msgId, String isRead) {
        Response<String> response = new Response<String>(ResponseStatus.SUCCESS, "更新成功");
        try {

            ContentValues values = new ContentValues();
            values.put("isRead", ("1".equals(isRead)) ? "0" : "1");
            db.update("im_message", values, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            Log.e(TAG, "updateMsgReadStatus:error:" + e);
        } finally {
            Log.e(TAG, "刷新ui");
        }
        return response;
    }

    /**
     * Changes only localPath. A msgId with no row updates nothing and still reports SUCCESS.
     */
    public static Response<String> updateMsgFileLocalUrl(SQLiteDatabase db, String msgId, String localPath) {
        Response<String> response = new Response<>(ResponseStatus.SUCCESS, "更新成功");
        try {
            ContentValues values = new ContentValues();
            values.put("localPath", localPath);
            db.update("im_message", values, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            Log.e(TAG, "updateMsgFileLocalUrl:error:" + e);
        } finally {
            Log.e(TAG, "刷新ui");
        }
        return response;
    }


    /**
     * Rewrites only the state column, from the current status ordinal of msg, for the row with
     * msg's msgId.
     */
    public static Response<String> updateMsgSendStatus(SQLiteDatabase db, ECMessage msg, int boxType) {

        Response<String> response = new Response<String>(ResponseStatus.SUCCESS,"更新成功");
        try {
            String msgId = msg.getMsgId();
            ContentValues values = new ContentValues();
            values.put("state", msg.getMsgStatus().ordinal());
            db.update("im_message", values, "msgId = ?", new String[]{msgId});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            e.printStackTrace();
        } finally {
            Log.e(TAG, "刷新ui");
        }
        return response;
    }

    /**
     * Returns the url column, which holds the remote URL. When no row exists it returns "0", and a
     * row with a null url returns null.
     */
    public static String getMsgFileUrl(SQLiteDatabase db, String msgId) {
        String sql = "select * from im_message where msgId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(msgId)});
        String localUrl = "0";
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            localUrl = cursor.getString(cursor.getColumnIndex("url"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return localUrl;
    }

    /**
     * If several rows share the msgId, the last row read wins. Returns null when there is no row
     * or when packageMessage rejects the last row's type.
     */
    public static ECMessage getMsgByMsgId(SQLiteDatabase db, String msgId) {
        String sql = "select * from im_message where msgId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(msgId)});
        ECMessage msg = null;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    msg = packageMessage(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Same as getMsgByMsgId, but keyed by the local row id, which is concatenated into the SQL.
     */
    public static ECMessage getMsgById(SQLiteDatabase db, long id) {
        String sql = "select * from im_message where id = " + id;
        Cursor cursor = db.rawQuery(sql, null);
        ECMessage msg = null;
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    msg = packageMessage(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Returns one page of a session's non-draft messages, oldest first. The query takes the newest
     * rows by createdTime, up to limit, and inserting each at index 0 reverses them. For example,
     * limit 20 yields the 20 newest rows before beforeTime in ascending order. A limit of 0 means
     * no limit. Rows of unsupported types are skipped.
     */
    public static Response<ArrayList<ECMessage>> queryIMessageList(SQLiteDatabase db, String threadID, int limit, String beforeTime) {
        Response<ArrayList<ECMessage>> response = new Response<ArrayList<ECMessage>>(ResponseStatus.SUCCESS, "查询成功");
        ArrayList<ECMessage> list = new ArrayList<ECMessage>();
        response.setData(list);
        Cursor cursor = null;
        StringBuffer sql = new StringBuffer();
        ArrayList<String> args = new ArrayList<String>();
        // beforeTime is an exclusive serverTime bound for loading older pages. Null, empty or "0"
        // starts from the newest message.
        if (beforeTime != null && !beforeTime.equals("") && !beforeTime.equals("0")) {
            sql.append("serverTime < ?");
            args.add(beforeTime);
        } else {
            sql.append("1=1");
        }
        sql.append(" and sessionId = ?");
        args.add(String.valueOf(threadID));
        // Drafts are excluded by comparing boxType with the DRAFT direction ordinal, which is the
        // same value insertIMessage stores for drafts.
        sql.append(" and  boxType != " + ECMessage.Direction.DRAFT.ordinal());
        try {
            cursor = db.query(false, "im_message", null, sql.toString(), args.toArray(new String[0]), null, null, "createdTime desc", limit == 0 ? null : String.valueOf(limit));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ECMessage msg = packageMessage(cursor);
                    if (msg != null) {
                        list.add(0, msg);
                    }
                }
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("查询失败:" + e.getMessage());
            Log.e(TAG, e.toString());
            Log.e(TAG, "queryIMessageList:error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }

    /**
     * Reads the row the cursor is positioned on. getColumnIndexOrThrow throws if the row lacks an
     * expected im_message column. Returns null for types other than text, voice, image, video and
     * file.
     */
    public static ECMessage packageMessage(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        String sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
        String msgId = cursor.getString(cursor.getColumnIndexOrThrow("msgId"));
        // serverTime, not createdTime, becomes the message time.
        long createDate = cursor.getLong(cursor.getColumnIndexOrThrow("serverTime"));
        cursor.getInt(cursor.getColumnIndexOrThrow("version"));
        String userData = cursor.getString(cursor.getColumnIndexOrThrow("userData"));
        cursor.getInt(cursor.getColumnIndexOrThrow("isRead"));
        int boxType = cursor.getInt(cursor.getColumnIndexOrThrow("boxType"));

        int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msgType"));
        int sendType = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
        String sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionId"));
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.NONE);
        if (msgType == ECMessage.Type.TXT.ordinal()) {
            String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            message.setType(ECMessage.Type.TXT);
            ECTextMessageBody body = new ECTextMessageBody(text);
            message.setBody(body);
        } else {
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            String path = cursor.getString(cursor.getColumnIndexOrThrow("localPath"));

            if (msgType == ECMessage.Type.VOICE.ordinal()) {
                message.setType(ECMessage.Type.VOICE);
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                // The voice body is built from the stored local path with length 0. The duration
                // and remote URL are then set from their columns.
                ECVoiceMessageBody body = new ECVoiceMessageBody(new File(path), 0);
                body.setRemoteUrl(url);
                message.setBody(body);
                body.setDuration(duration);
            } else if (msgType == ECMessage.Type.IMAGE.ordinal() || msgType == ECMessage.Type.VIDEO.ordinal() || msgType == ECMessage.Type.FILE.ordinal()) {
                // A plain file body is the default. Image and video replace it with their own body
                // types before the shared URLs are set.
                ECFileMessageBody body = new ECFileMessageBody();
                if (msgType == ECMessage.Type.FILE.ordinal()) {
                    message.setType(ECMessage.Type.FILE);
                } else if (msgType == ECMessage.Type.IMAGE.ordinal()) {
                    body = new ECImageMessageBody();
                    message.setType(ECMessage.Type.IMAGE);
                } else {
                    body = new ECVideoMessageBody();
                    message.setType(ECMessage.Type.VIDEO);
                }
                body.setLocalUrl(path);
                body.setRemoteUrl(url);
                message.setBody(body);
            } else {
                return null;
            }
        }
        message.setId(id);
        message.setForm(sender);
        message.setMsgId(msgId);
        message.setMsgTime(createDate);
        message.setUserData(userData);
        message.setSessionId(sessionId);
        // A READ status is read back as RECEIVE. Any other ordinal leaves the status
        // createECMessage gave the message.
        if (sendType == ECMessage.MessageStatus.SENDING.ordinal()) {
            message.setMsgStatus(ECMessage.MessageStatus.SENDING);
        } else if (sendType == ECMessage.MessageStatus.RECEIVE.ordinal() || sendType == ECMessage.MessageStatus.READ.ordinal()) {
            message.setMsgStatus(ECMessage.MessageStatus.RECEIVE);
        } else if (sendType == ECMessage.MessageStatus.SUCCESS.ordinal()) {
            message.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
        } else if (sendType == ECMessage.MessageStatus.FAILED.ordinal()) {
            message.setMsgStatus(ECMessage.MessageStatus.FAILED);
        }
        // boxType goes back into a direction, so values other than SEND or RECEIVE come back as
        // DRAFT.
        message.setDirection(getMessageDirect(boxType));
        return message;
    }

    /**
     * Every value other than the SEND and RECEIVE ordinals maps to DRAFT, unknown values included.
     */
    public static ECMessage.Direction getMessageDirect(int type) {
        if (type == ECMessage.Direction.SEND.ordinal()) {
            return ECMessage.Direction.SEND;
        } else if (type == ECMessage.Direction.RECEIVE.ordinal()) {
            return ECMessage.Direction.RECEIVE;

        } else {
            return ECMessage.Direction.DRAFT;
        }
    }


    /**
     * Deletes the messages stored under this session code, once SessionSql has a session row for
     * it. Returns the number of rows removed, or -1 when no id above 0 is found.
     */
    public static long deleteAllBySession(String mTargetId) {

        long sessionThreadId = SessionSql.querySessionIdForBySessionId(SDKHelper.getSqliteDb(), mTargetId);
        if (sessionThreadId > 0) {
            // The given code is matched against the sessionId column as passed, without the
            // getRealCode step that insertIMessage applies.
            return SDKHelper.getSqliteDb().delete("im_message", "sessionId = ?", new String[]{mTargetId});
        }
        return -1;
    }


    /**
     * Treats null, the empty string, and the literal strings "null" and "(null)" as having no user
     * data. msg itself must be non-null.
     */
    public static boolean isBlank(ECMessage msg) {
        String userData = msg.getUserData();
        return userData == null || "".equals(userData) || "null".equals(userData) || "(null)".equals(userData);
    }

}
