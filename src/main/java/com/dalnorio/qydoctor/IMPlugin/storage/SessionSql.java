package com.dalnorio.qydoctor.IMPlugin.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.storage.domain.Session;
import com.dalnorio.qydoctor.IMPlugin.util.CursorTransformToObject;
import com.yuntongxun.ecsdk.ECMessage;

import java.util.List;

/**
 * Reads and writes the im_thread table, one row per conversation, keyed by sessionId (the code
 * returned by getRealCode).
 */
public class SessionSql {

    public static final String TAG = SessionSql.class.getName();
    private static final String TABLE = "im_thread";
    // Newest first; dateTime holds the message time in milliseconds as text.
    private static final String ORDER_NEWEST = "CAST(dateTime AS INTEGER) DESC, id DESC";

    /**
     * Strips the "appKey#" prefix IMPlus adds to ids, keeping the part after the last '#'.
     * "APP_KEY#doctorLi" gives "doctorLi"; an id without '#' is returned as is, null as null.
     */
    public static String getRealCode(String code) {
        if (code == null) {
            return null;
        }
        return code.substring(code.lastIndexOf('#') + 1);
    }

    /**
     * Data is the session with this id, or null when there is none.
     */
    public static Response<Session> getSessionById(SQLiteDatabase db, String sessionId) {
        Response<Session> response = new Response<>(ResponseStatus.SUCCESS, "查询成功");
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, "sessionId = ?", new String[]{sessionId}, null, null, "id");
            List<Session> list = CursorTransformToObject.transform(cursor, Session.class);
            if (list.size() > 0) {
                response.setData(list.get(0));
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("查询失败:" + e.getMessage());
            Log.e(TAG, "getSessionById:error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }

    /**
     * Writes the session's preview text, time, unread count, atMe and role to the row with its
     * sessionId, and inserts that row when there is none. Update and insert run in one
     * transaction, so two threads cannot both insert the same session.
     *
     * @param unused no caller gives it a meaning (IMessageSql passes false), so it changes nothing
     */
    public static Response<String> updateSession(SQLiteDatabase db, Session session, boolean unused) {
        Response<String> response = new Response<>(ResponseStatus.SUCCESS, "更新成功");
        ContentValues values = new ContentValues();
        try {
            values.put("text", session.getText());
            values.put("dateTime", session.getDateTime());
            values.put("unreadCount", session.getUnreadCount());
            values.put("atMe", session.getAtMe());
            values.put("role", session.getRole());
            db.beginTransaction();
            try {
                int rows = db.update(TABLE, values, "sessionId = ?", new String[]{session.getSessionId()});
                if (rows == 0) {
                    values.put("sessionId", session.getSessionId());
                    db.insertOrThrow(TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            Log.e(TAG, "updateSession:error:" + e);
        } finally {
            values.clear();
        }
        return response;
    }

    /**
     * Data is the row id of the message's session, after inserting a row holding only the
     * sessionId when there is none yet; 0 on failure.
     */
    public static Response<Long> createNewSession(SQLiteDatabase db, ECMessage msg) {
        Response<Long> response = new Response<>(ResponseStatus.SUCCESS, "插入成功");
        long rowId = 0;
        try {
            String sessionId = getRealCode(msg.getSessionId());
            db.beginTransaction();
            try {
                rowId = findRowId(db, sessionId);
                if (rowId <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("sessionId", sessionId);
                    rowId = db.insertOrThrow(TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            rowId = 0;
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("插入失败:" + e.getMessage());
            Log.e(TAG, "createNewSession:error:" + e);
        }
        response.setData(rowId);
        return response;
    }

    /**
     * All sessions, newest first.
     */
    public static Response<List<Session>> getAllSessions(SQLiteDatabase db) {
        return querySessions(db, null, null, "getAllSessions");
    }

    /**
     * Sessions with this role, newest first.
     */
    public static Response<List<Session>> getSessionByRole(SQLiteDatabase db, String role) {
        return querySessions(db, "role = ?", new String[]{role}, "getSessionByRole");
    }

    /**
     * Deletes the session row; its messages stay in im_message.
     */
    public static Response<String> delSession(SQLiteDatabase db, String sessionId) {
        Response<String> response = new Response<>(ResponseStatus.SUCCESS, "删除成功");
        try {
            db.delete(TABLE, "sessionId = ?", new String[]{sessionId});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("删除失败:" + e.getMessage());
            Log.e(TAG, "delSession:error:" + e);
        }
        return response;
    }

    /**
     * Data is the sum of unreadCount over the sessions with this role, or over all sessions when
     * role is null; 0 when there are none.
     */
    public static Response<Integer> queryAllSessionUnreadCount(SQLiteDatabase db, String role) {
        Response<Integer> response = new Response<>(ResponseStatus.SUCCESS, "查询成功", 0);
        Cursor cursor = null;
        try {
            if (role == null) {
                cursor = db.rawQuery("select sum(unreadCount) from " + TABLE, null);
            } else {
                cursor = db.rawQuery("select sum(unreadCount) from " + TABLE + " where role = ?", new String[]{role});
            }
            if (cursor.moveToFirst()) {
                response.setData(cursor.getInt(0));
            }
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("查询失败:" + e.getMessage());
            Log.e(TAG, "queryAllSessionUnreadCount:error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }

    /**
     * Sets the session's unread count.
     */
    public static Response<String> updateSessionReadNum(SQLiteDatabase db, String sessionId, int unreadCount) {
        Response<String> response = new Response<>(ResponseStatus.SUCCESS, "更新成功");
        ContentValues values = new ContentValues();
        try {
            values.put("unreadCount", unreadCount);
            db.update(TABLE, values, "sessionId = ?", new String[]{sessionId});
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败:" + e.getMessage());
            Log.e(TAG, "updateSessionReadNum:error:" + e);
        } finally {
            values.clear();
        }
        return response;
    }

    /**
     * Returns the row id of the session, 0 when there is none and -1 when the query fails.
     */
    public static long querySessionIdForBySessionId(SQLiteDatabase db, String sessionId) {
        try {
            return findRowId(db, sessionId);
        } catch (Exception e) {
            Log.e(TAG, "querySessionIdForBySessionId:error:" + e);
            return -1;
        }
    }

    // Row id of the session, 0 when there is none; query errors are thrown to the caller.
    private static long findRowId(SQLiteDatabase db, String sessionId) {
        Cursor cursor = db.query(TABLE, new String[]{"id"}, "sessionId = ?", new String[]{sessionId}, null, null, "id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // Sessions matching the selection, newest first; method names the caller in the log.
    private static Response<List<Session>> querySessions(SQLiteDatabase db, String selection, String[] args, String method) {
        Response<List<Session>> response = new Response<>(ResponseStatus.SUCCESS, "查询成功");
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, selection, args, null, null, ORDER_NEWEST);
            response.setData(CursorTransformToObject.transform(cursor, Session.class));
        } catch (Exception e) {
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("查询失败:" + e.getMessage());
            Log.e(TAG, method + ":error:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return response;
    }
}
