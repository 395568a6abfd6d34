/*
 * Static helpers keep the group_members table, one row per pair of groupId and voipAccount, in
 * step with ECGroupMember objects. insertGroupMembers builds members from bare account ids, fills
 * name, phone and sex from the contact table through ContactSql, and passes each one to
 * insertGroupMember. insertGroupMember also looks up an avatar, then inserts or updates the row
 * depending on isGroupMemberExists. getGroupMembers maps rows back to members, and delMember
 * removes one row. Contact lookups use SDKHelper's database, while group rows use the database
 * passed in.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;
import com.dalnorio.qydoctor.IMPlugin.util.DBUtils;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.ArrayList;

public class GroupMemberSql {
    /**
     * Role values kept as text; insertGroupMembers parses them, giving 1 to the signed-in user and
     * 0 to everyone else.
     */
    public static final String ISNOT = "0";
    public static final String IS = "1";

    private static final String TAG = "GroupMemberSql";
    Object mLock=new Object();
    private static GroupMemberSql sInstance;
    private GroupMemberSql() {
    }

    private static GroupMemberSql getInstance() {
        if(sInstance == null) {
            sInstance = new GroupMemberSql();
        }

        return sInstance;
    }

    public static ArrayList<ECGroupMember> getGroupMembers(SQLiteDatabase mSqliteDb,String groupId){
        String query = "select * from "+ "group_members" + " where groupId = ?";
        ArrayList<ECGroupMember> list=null;
        Cursor cursor = null;
        try{
            cursor = mSqliteDb.rawQuery(query, new String[]{String.valueOf(groupId)});
            // No matching rows leaves list null rather than empty.
            if(cursor !=null&&cursor.getCount()>0){
                list=new ArrayList<>();
               while (cursor.moveToNext()){
                  ECGroupMember groupMember=new ECGroupMember();
                  groupMember.setBelong(cursor.getString(cursor.getColumnIndex("groupId")));
                  groupMember.setEmail(cursor.getString(cursor.getColumnIndex("mail")));
                  groupMember.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                  groupMember.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                  // isBan is stored as 1 or 0, so only 1 reads as banned.
                  groupMember.setBan(cursor.getInt(cursor.getColumnIndex("isBan")) == 1);
                  groupMember.setVoipAccount(cursor.getString(cursor.getColumnIndex("voipAccount")));
                  groupMember.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
                  // role and gender are read as text and parsed; a null or non-numeric value
                  // throws, the loop stops, and the members read so far are returned.
                  groupMember.setRole(Integer.parseInt(cursor.getString(cursor.getColumnIndex("role"))));
                   groupMember.setSex(Integer.parseInt(cursor.getString(cursor.getColumnIndex("gender"))));
                  list.add(groupMember);
               }
            }
        }catch (Exception e){
            Log.e(TAG,"getGroupMembers:error:"+e);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
    public static long insertGroupMember(SQLiteDatabase mSqliteDb,ECGroupMember member) {
               long insertNum=-1;
                // groupId and voipAccount form the row key, so a member missing either returns -1
                // without touching the table.
                if(null == member || TextUtils.isEmpty(member.getBelong()) || TextUtils.isEmpty(member.getVoipAccount())) return insertNum;
                ContentValues values= null;
                try {
                    values = new ContentValues();
                    values.put("groupId",member.getBelong());
                    values.put("voipAccount", member.getVoipAccount());
                    values.put("tel", member.getTel());
                    values.put("mail", member.getEmail());
                    values.put("remark", member.getDisplayName());
                    values.put("isBan", member.isBan() ? 1 : 0);
                    values.put("role", member.getRole());
                    values.put("gender", member.getSex());
                    values.put("name", member.getDisplayName());
                    // remark was put above with the display name; this later put replaces it, so
                    // the stored remark is getRemark().
                    values.put("remark", member.getRemark());
                    String avatarUrl = null;
 //头像获取路径，先从数据库中查找
                    Response<Contact> contact=ContactSql.getContactById(SDKHelper.getSqliteDb(),member.getVoipAccount());
                    // An existing contact with no head icon gets a default image chosen by sex:
                    // "1" picks the man image, and any other value, including null, picks the girl
                    // image.
                    if(DBUtils.isResponseSuccess(contact) && contact.getData() != null){
                        avatarUrl = contact.getData().getHeadIconUrl();
                        if(avatarUrl==null||"".equals(avatarUrl)){
                            if("1".equals(contact.getData().getSex())){
                                avatarUrl="doctordefault_man.png";
                            }else{
                                avatarUrl="doctordefault_girl.png";
                            }
                        }
                    }else {
                        // A member with no contact is stored without an avatar.
                        Log.v("DBUtils","此人不存在");
                    }
                    values.put("avatarUrl", avatarUrl);
                // insert returns the new row id or -1, and update returns the count of rows
                // matching both keys, e.g. 1.
                if(!isGroupMemberExists(mSqliteDb, member.getBelong(), member.getVoipAccount())) {
                insertNum=mSqliteDb.insert("group_members", null, values);
                return insertNum;
                } else {
                   insertNum= mSqliteDb.update("group_members", values, "groupId = ? and voipAccount = ?", new String[]{member.getBelong(), member.getVoipAccount()});
                    return insertNum;
                }
                } catch(Exception e) {
                    // Any exception, such as one from the contact lookup, is logged and -1 is
                    // returned.
                    Log.e(TAG,"insertGroupMember:error:"+e);
                    return insertNum;
                } finally {
                    if(values != null) {
                        values.clear();
                    }
                }

    }

    public static boolean isGroupMemberExists(SQLiteDatabase mSqliteDb,String groupId, String member) {
        String query = "select voipAccount from "+ "group_members" + " where groupId = ? and voipAccount = ?";
        Cursor cursor = null;
        try {
            cursor = mSqliteDb.rawQuery(query, new String[]{String.valueOf(groupId), String.valueOf(member)});
            if(cursor != null && cursor.getCount() > 0) {
                return true;
            }
        }catch (Exception e){
            // Any exception is logged and treated as not existing, which sends insertGroupMember
            // down the insert path.
            Log.e(TAG,"isGroupMemberExists:error:"+e);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    public static void insertGroupMembers(SQLiteDatabase mSqliteDb,String groupId, String[] members) {
        // An empty groupId, or a null or empty member array, does nothing.
        if(!TextUtils.isEmpty(groupId) && members != null && members.length > 0) {
            for (String member : members) {
                ECGroupMember groupMember = new ECGroupMember();
                groupMember.setBelong(groupId );
                groupMember.setVoipAccount(member);
                // The signed-in user id must be non-null here, since equals is called on it.
                if(SDKHelper.getUserId().equals(member)){
                    groupMember.setRole(Integer.parseInt(IS));
                }else{
                    groupMember.setRole(Integer.parseInt(ISNOT));
                }
                //成员信息先从数据库中查找
                Response<Contact> contact=ContactSql.getContactById(SDKHelper.getSqliteDb(),groupMember.getVoipAccount());
                if(DBUtils.isResponseSuccess(contact) && contact.getData() != null){
                    groupMember.setDisplayName(contact.getData().getContactName());
                    groupMember.setTel(contact.getData().getPhoneNumber());
                    groupMember.setBan(false);
                    // The contact's sex must be numeric text; a parse failure here is not caught
                    // and stops the remaining members.
                    groupMember.setSex(Integer.parseInt(contact.getData().getSex()));
                }else {
                    // A member with no contact keeps only its group, account and role.
                    Log.v("DBUtils","此人不存在");
                }
                insertGroupMember(mSqliteDb,groupMember);
                // The whole group is reread after every member only to log its size, so n members
                // cause n full reads.
                ArrayList<ECGroupMember> stored = getGroupMembers(mSqliteDb,groupId);
                Log.v("更新群组成员时size:", String.valueOf(stored == null ? 0 : stored.size()));
            }
        }
    }

    public static void delMember(SQLiteDatabase mSqliteDb,String groupId, String member) {
        String sqlWhere =  "groupId = ? and voipAccount = ?";
                // Deleting an absent row is not an error; exceptions are logged and not passed to
                // the caller.
                try {
                    mSqliteDb.delete("group_members", sqlWhere, new String[]{String.valueOf(groupId), String.valueOf(member)});
                } catch(Exception e) {
                   Log.e(TAG,"delMember:error:"+e);
                }

    }
}
