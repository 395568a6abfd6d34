/*
 * Maps Group objects to rows of the SQLite "groups" table, keyed by groupId, with static methods
 * that each take an already-open database. insertGroup is an upsert: it first calls isGroupExists,
 * then updates or inserts. updateGroup overwrites every column of an existing row, and delGroup
 * broadcasts the deletion before removing the row. getGroup reads a row back and turns the "1"/"0"
 * flag columns into booleans, so writers and readers must agree on those flag values.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.core.CCPAppManager;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.yuntongxun.ecsdk.im.ECGroup;

public class GroupSql {
    private static GroupSql sInstance = null;
    
    
    Object mLock = new Object();
    
    private static final String TAG = GroupSql.class.getName();
    
    /**
     * Flag values written to text columns; getGroup treats a flag as true only when the stored
     * value reads back as exactly "1".
     */
    public  static final String IS = "1";
    public  static final String ISNOT = "0";
    private GroupSql() {
        
    }
    
    private static GroupSql getInstance() {
        if (null == sInstance) {
            sInstance = new GroupSql();
        }
        
        return sInstance;
    }
    
    /**
     * 插入或更新群组信息
     * @param group
     * @param replace
     * @return
     */
    public static long insertGroup(SQLiteDatabase db, Group group, boolean replace, boolean ignorejoin, boolean isDiscussion, boolean isOfficial) {
        // Returns -1 for a missing group or empty id, or when an exception is caught. Otherwise it
        // returns the affected-row count from an update, or the new row id from an insert.
        long rowID = -1;
        if (group == null || TextUtils.isEmpty(group.getGroupId())) {
            return rowID;
        }
        
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            cv.put("groupId", group.getGroupId());
            cv.put("name", group.getName());
            cv.put("permission", group.getPermission());
            cv.put("isNotice", group.getIsNotice() ? IS : ISNOT );
            cv.put("type", group.getType());
            if (isOfficial) {
                cv.put("isOfficial", IS);
            } else {
                cv.put("isOfficial", ISNOT);
            }
            
            // When isDiscussion is false the column is left out, so an update keeps the stored
            // value instead of clearing it.
            if (isDiscussion) {
                cv.put("isDiscussion", IS);
            }


            // Owner and declare are written only together and only for a non-empty owner, so a
            // sparse Group does not blank out an owner already stored.
            if (!TextUtils.isEmpty(group.getOwner())) {
                cv.put("owner", group.getOwner());
                cv.put("declare", group.getDeclare());
            }
            cv.put("createDate", group.getCreateDate());
            cv.put("count", group.getCount());
            // With ignorejoin the joined column is untouched; otherwise the replace argument, not
            // the Group's own joined value, is stored.
            if (!ignorejoin) {
                cv.put("joined", replace);
            }

            cv.put("scope", group.getScope());
            cv.put("province", group.getProvince());
            cv.put("city", group.getCity());
            cv.put("isDismiss", group.getIsDismiss());
            cv.put("groupDomain", group.getGroupDomain());
            cv.put("isAnonymity",group.getIsAnonymity());
            
            
            // The existence check and the write are two separate statements, so the choice between
            // update and insert rests on the row seen at check time.
            if (isGroupExists(db, group.getGroupId())) {
            	rowID = db.update("groups", cv, "groupId = ?", new String[] {group.getGroupId()});
            } else {
            	rowID = db.insert("groups", null, cv);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "insertGroup:error:" + e);
        }
        finally {
            if (cv != null) {
                cv.clear();
                cv = null;
            }
        }
        return rowID;
    }
    
    /**
     * 查询群组是否已经存在
     * @param groupId
     * @return
     */
    public static boolean isGroupExists(SQLiteDatabase db, String groupId) {
        // Returns true only if at least one row matches; a failed query is logged and reported as
        // false, the same as no row.
        String sqlQuery = "select groupId from groups where groupId = ?";
        Cursor  cursor = null;
        try
        {
            // 获取游标
            cursor = db.rawQuery(sqlQuery,  new String[] {groupId});
            if (cursor != null && cursor.getCount() > 0) {
            	return true;
            }
            	
        }
        catch (Exception e) {
            Log.e(TAG, "isGroupExists:error:" + e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    
    /**
     * 更新群组信息
     * @param group
     * @return
     */
    public static long updateGroup(SQLiteDatabase db, Group group) {
        // Unlike insertGroup, every column is written even when the Group's value is null, and
        // nothing is inserted when no row matches. The result is the number of rows updated, so 0
        // means no such group, and -1 means an empty id or a caught exception.
        long rowID = -1;
        if (group == null || TextUtils.isEmpty(group.getGroupId())) {
            return rowID;
        }
        
        ContentValues cv = null;
        try
        {
            cv = new ContentValues();
            cv.put("groupId", group.getGroupId());
            cv.put("name", group.getName());
            cv.put("owner", group.getOwner());
            cv.put("declare", group.getDeclare());
            cv.put("type", group.getType());
            cv.put("permission", group.getPermission());
            cv.put("count", group.getCount());
            cv.put("joined", group.getJoined());
            cv.put("createDate", group.getCreateDate());
            cv.put("isNotice", group.getIsNotice());
            cv.put("isDiscussion", group.getIsDiscussion());
            cv.put("isOfficial", group.getIsOfficial());
            
            cv.put("scope", group.getScope());
            cv.put("province", group.getProvince());
            cv.put("city", group.getCity());
            cv.put("isDismiss", group.getIsDismiss());
            cv.put("groupDomain", group.getGroupDomain());
            cv.put("isAnonymity",group.getIsAnonymity());
            
            rowID = db.update("groups", cv, "groupId = ?", new String[] {group.getGroupId()});
            
        }
        catch(Exception e) {
            Log.e(TAG, "updateGroup:error:" + e);
        }
        finally {
            if (cv != null) {
                cv.clear();
                cv = null;
            }
        }   
        
        
        return rowID;
    }
    
    /**
     * 删除某条群组信息
     * @param groupId
     * @return
     */
    public static int delGroup(SQLiteDatabase db, String groupId) {
        int result = -1;
        try
        {
            // The broadcast goes out before the delete, so listeners are told even if the delete
            // then fails or matches no row.
            Intent intent = new Intent("ACTION_GROUP_DEL");
            intent.putExtra("group_id", groupId);
            CCPAppManager.getContext().sendBroadcast(intent);
            // SQLite column names are case-insensitive, so "groupid" matches the groupId column.
            // The result is the number of rows removed, or -1 after an exception.
            result = db.delete("groups", "groupid = ?", new String[] {groupId});
        }
        catch (Exception e) {
            Log.e(TAG, "delGroup:error:" + e);
        }
        
        return result;
    }
    
    /**
     * 获取某个群组的详细信息
     * @param groupId
     * @return
     */
    public static Group getGroup(SQLiteDatabase db, String groupId) {
        // Cursor indexes below follow the order of this select list, so a column added here must
        // shift every later index. Scope, province, city and the other extra columns are not read.
        String sqlQuery = "select name, type, count ,permission ,joined ,declare ,owner , isNotice ,createDate ,isDiscussion ,isOfficial  from groups where groupId = ?";
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(sqlQuery, new String[] {groupId});
            // Only the first matching row is used; no row, or any exception, returns null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Group group = new Group();
                group.setGroupId(groupId);
                group.setName(cursor.getString(0));
                group.setType(cursor.getInt(1));
                
                group.setCount(cursor.getInt(2));
                
                // insertGroup and updateGroup store the ECGroup.Permission name, which is read as
                // it is. Any other stored permission is used as an index into
                // ECGroup.Permission.values(). An out-of-range value throws, and the method then
                // returns null.
                group.setPermission(cursor.getType(3) == Cursor.FIELD_TYPE_STRING ? cursor.getString(3) : ECGroup.Permission.values()[cursor.getInt(3)].name());  //权限
                group.setJoined(IS.equals(cursor.getString(4)));
                group.setDeclare(cursor.getString(5));
                group.setOwner(cursor.getString(6));
                
                group.setIsNotice(IS.equals(cursor.getString(7))); //接收群消息（不接收）
                group.setCreateDate(cursor.getString(8));
                group.setIsDiscussion(IS.equals(cursor.getString(9))); //群类型（群聊）
                group.setIsOfficial(IS.equals(cursor.getString(10)));
                // Scope is always set to TEMP here, whatever the row holds.
                group.setScope(ECGroup.Scope.TEMP.name());      //群类型（临时群）
                return group;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "getGroup:error:" + e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return null;
    }
}
