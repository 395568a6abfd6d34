/*
 * Static helpers read and write the im_contact table and mostly return a Response holding a
 * status, a message and data. Writes first check by contactId through isContactExists, then either
 * build a full row for insertOrThrow or hand the contact to updateContact, which rewrites every
 * column except contactId. Reads run a query, let CursorTransformToObject map the whole cursor to
 * Contact objects, and close the cursor afterwards, so mapping must finish before the close. Every
 * method takes an open database from its caller and neither opens nor closes it.
 */
package com.dalnorio.qydoctor.IMPlugin.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;
import com.dalnorio.qydoctor.IMPlugin.util.CursorTransformToObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 局部功能描述：
 * 联系人数据库操作语句 拼接
 */
public class ContactSql {
    /**
     * The fully qualified class name is the log tag for every error logged here.
     */
    public static final String TAG=ContactSql.class.getName();
    /**
     * 功能描述：  新建联系人信息
     * @param contact 联系人信息封装的实体对象.
     */
     public static  Response<Long> createNewContact(SQLiteDatabase mSqliteDb,Contact contact){
         // A null contact is rejected before any query. A null contactId is not checked and is
         // bound by isContactExists as the text "null".
         if(contact==null){
             throw new IllegalArgumentException("insert contact table im_contacterror , that Argument contact:"+contact);
         }
         // Starts as success; only a final insertNum of -1 turns it into FAIL.
         Response<Long> response=new Response<>(ResponseStatus.SUCCESS, "更新成功");
         // -1 marks failure: it stays -1 when insertOrThrow throws, and updateContact also returns
         // -1 on error.
         long insertNum = -1;
         //如果不存在该联系人,则insert  否则更新
             if(!isContactExists(mSqliteDb,contact.getContactId())){

                 ContentValues values = new ContentValues();
                 try {
                     values.put("contactId", contact.getContactId());
                     values.put("contactName", contact.getContactName());
                     values.put("headIconUrl", contact.getHeadIconUrl());
                     values.put("hospitalId", contact.getHospitalId());
                     values.put("hospitalName", contact.getHospitalName());
                     values.put("departmentId", contact.getDepartmentId());
                     values.put("departmentName", contact.getDepartmentName());
                     values.put("doctorStaff", contact.getDoctorStaff());
                     values.put("phoneNumber", contact.getPhoneNumber());
                     values.put("doctorCode", contact.getDoctorCode());
                     values.put("sex", contact.getSex());
                     values.put("localHeadPath",contact.getLocalHeadPath());
                     // insertOrThrow raises SQLException instead of returning -1, so the catch is
                     // where a failed insert shows up, leaving insertNum at -1; on success it
                     // holds the new row id.
                     insertNum = mSqliteDb.insertOrThrow("im_contact", null, values);
                 } catch (SQLException e) {
                     Log.e(TAG,"createNewContact:error:"+e);
                 } finally {
                     if (values != null) {
                         values.clear();
                     }
                 }
             }else{//已存在则更新
                 // On this path the data is a count of updated rows, not a row id, e.g. 1 for one
                 // existing contact; 0 still counts as success.
                 insertNum=   updateContact(mSqliteDb,contact);
             }
         response.setData(insertNum);
         if(insertNum==-1){
             response.setStatus(ResponseStatus.FAIL);
             response.setMessage("更新失败");
         }
      return response;
     }
    /**
     * 功能描述：新建多个联系人
     */
    public static  Response<String> createNewContacts(SQLiteDatabase mSqliteDb,List<Contact> contacts) {
        // A null or empty list throws instead of returning a FAIL response.
        if(contacts==null||contacts.size()<=0){
            throw new IllegalArgumentException("insert contact table im_contacterror , that Argument contact:"+contacts);
        }
        Response<String> response=new Response<>();
        // Declared outside the loop, so it carries the previous contact's result into the next
        // pass until it is reassigned.
        long insertNum = -1;
        boolean failed = false;

            // Each contact takes the same exists-then-insert-or-update path as createNewContact,
            // one statement at a time, with no transaction around the loop.
            for (Contact contact : contacts) {
                if(!isContactExists(mSqliteDb,contact.getContactId())) {
                //如果不存在该联系人,则insert  否则更新
                    ContentValues values = new ContentValues();
                    try {
                        values.put("contactId", contact.getContactId());
                        values.put("contactName", contact.getContactName());
                        values.put("headIconUrl", contact.getHeadIconUrl());
                        values.put("hospitalId", contact.getHospitalId());
                        values.put("hospitalName", contact.getHospitalName());
                        values.put("departmentId", contact.getDepartmentId());
                        values.put("departmentName", contact.getDepartmentName());
                        values.put("doctorStaff", contact.getDoctorStaff());
                        values.put("phoneNumber", contact.getPhoneNumber());
                        values.put("doctorCode", contact.getDoctorCode());
                        values.put("sex", contact.getSex());
                        values.put("localHeadPath",contact.getLocalHeadPath());
                        insertNum = mSqliteDb.insertOrThrow("im_contact", null, values);
                    } catch (SQLException e) {
                        Log.e(TAG,"createNewContacts:error:"+e);
                    } finally {
                        if (values != null) {
                            values.clear();
                        }
                    }
                }else{//已存在则更新
                   insertNum=  updateContact(mSqliteDb,contact);
                }
                // Once any pass leaves insertNum at -1, failed stays true; e.g. results 5, -1, 1
                // give FAIL even though the last one succeeded.
                failed |= insertNum == -1;
            }
        // The data is the last insert id or update count as text, "-1" when the last one failed.
        // The status is FAIL when any contact failed.
        response.setData(String.valueOf(insertNum));
        if(!failed){
            response.setStatus(ResponseStatus.SUCCESS);
            response.setMessage("更新成功");
        }else{
            response.setStatus(ResponseStatus.FAIL);
            response.setMessage("更新失败");
        }
        return response;
    }

    /**
     * 功能描述： 更新联系人信息
     * @param contact 联系人信息封装的实体对象.
     */
    public static  long updateContact(SQLiteDatabase mSqliteDb,Contact contact){
        // Returns -1 on exception; otherwise the number of rows whose contactId matched, so 0 when
        // the contact is absent.
        long updateResult=-1;
        ContentValues values = new ContentValues();
        try {
            // contactId is the match key and is left out of values, so the id itself is never
            // changed.
            String condition = "contactId = ?";
            String[] conditionArgs = new String[]{String.valueOf(contact.getContactId())};
            values.put("contactName", contact.getContactName());
            values.put("headIconUrl", contact.getHeadIconUrl());
            values.put("hospitalId", contact.getHospitalId());
            values.put("hospitalName", contact.getHospitalName());
            values.put("departmentId", contact.getDepartmentId());
            values.put("departmentName", contact.getDepartmentName());
            values.put("doctorStaff", contact.getDoctorStaff());
            values.put("sex", contact.getSex());
            values.put("phoneNumber", contact.getPhoneNumber());
            values.put("doctorCode", contact.getDoctorCode());
            values.put("localHeadPath",contact.getLocalHeadPath());
            updateResult = mSqliteDb.update("im_contact", values, condition, conditionArgs);
        } catch (Exception e) {
            Log.e(TAG,"updateContact:error:"+e);
        } finally {
            if (values != null) {
                values.clear();
            }
        }
        return  updateResult;
    }
    /**
     * 功能描述：判断目标联系人是否已经存在
     *
     * @param contactId
     * @return boolean
     */
    public static  boolean isContactExists(SQLiteDatabase mSqliteDb,String contactId) {
        String queryStr = "contactId = ?";
        // All columns are fetched though only the row count is used, and any match counts, so
        // duplicate ids still give true.
        Cursor mCursor = mSqliteDb.query("im_contact", null, queryStr, new String[]{String.valueOf(contactId)}, null, null, null);
        // A null cursor counts as not existing.
        boolean exists = mCursor != null && mCursor.getCount() > 0;
        if (mCursor != null) {
            mCursor.close();
        }
        return exists;
    }
    /**
     * 功能描述：删除联系人信息。
     * <p>参数：
     *
     * @param contactId 联系人ID.
     */
   public static Response delContact(SQLiteDatabase mSqliteDb,String contactId) {

       // Success is fixed up front: the number of deleted rows is ignored, so deleting an absent
       // id still reports success, and an exception from delete reaches the caller.
       Response<String> response=new Response<>(ResponseStatus.SUCCESS, "删除成功");
            String strWhere = "contactId = ?";
            mSqliteDb.delete("im_contact", strWhere, new String[]{String.valueOf(contactId)});
       return response;
    }
    /**
     * 功能描述：得到所有联系人。
     */
   public static  Response<List<Contact>> getAllContacts(SQLiteDatabase mSqliteDb){
       String strWhere = null;
       // No selection and no ordering are given, so every row in im_contact is read in whatever
       // order SQLite returns.
       Cursor cursor = mSqliteDb.query("im_contact", null, strWhere, null, null, null, null, null);
       List<Contact> mList=null;
       Response<List<Contact>> response=new Response<>(ResponseStatus.SUCCESS, "查询成功");
        // An empty table skips mapping and leaves the data null with a success status, so callers
        // get null rather than an empty list.
        if(cursor!=null&&cursor.getCount()>0){
           try {
             mList= CursorTransformToObject.transform(cursor,Contact.class);

           }catch (Exception e){
               // After a mapping failure the data stays null; the cursor is still closed below.
               response.setStatus(ResponseStatus.FAIL);
               response.setMessage("查询失败:"+e.getMessage());
               Log.e(TAG,"getAllContacts:error:"+e);
           }

        }
       if(cursor!=null){
           cursor.close();
       }
       response.setData(mList);
       return response;
   }

    /**
     * 功能描述：通过联系人id获取数据信息
     * @param contactId
     */
    public static  Response<Contact> getContactById(SQLiteDatabase mSqliteDb,String contactId){
        String  strWhere = "contactId = ?";
        Cursor cursor = mSqliteDb.query("im_contact", null, strWhere, new String[]{String.valueOf(contactId)}, null, null, null, null);
        List<Contact> mList=null;
        Response<Contact> response=new Response<>(ResponseStatus.SUCCESS, "查询成功");
        if(cursor!=null&&cursor.getCount()>0){
            try {
                mList= CursorTransformToObject.transform(cursor,Contact.class);

            }catch (Exception e){
                response.setStatus(ResponseStatus.FAIL);
                response.setMessage("查询失败:"+e.getMessage());
                Log.e(TAG,"getContactById:error:"+e);
            }

        }
        if(cursor!=null){
            cursor.close();
        }
        // Only the first mapped row is returned; when nothing matches the status stays success and
        // the data stays null.
        if(mList!=null&&mList.size()>0){
            response.setData(mList.get(0));
        }
        return response;
    }

    /**
     * 功能描述：通过联系人手机号码获取数据信息
     * @param phoneNum
     */
    public static  Response<Contact> getContactByPhoneNum(SQLiteDatabase mSqliteDb,String phoneNum){
        String  strWhere = "phoneNumber = ?";
        // phoneNumber is not the key the writers check, so several rows can share one number; the
        // first row the cursor returns is used.
        Cursor cursor = mSqliteDb.query("im_contact", null, strWhere, new String[]{String.valueOf(phoneNum)}, null, null, null, null);
        List<Contact> mList=null;
        Response<Contact> response=new Response<>(ResponseStatus.SUCCESS, "查询成功");
        if(cursor!=null&&cursor.getCount()>0){
            try {
                mList= CursorTransformToObject.transform(cursor,Contact.class);

            }catch (Exception e){
                response.setStatus(ResponseStatus.FAIL);
                response.setMessage("查询失败:"+e.getMessage());
                Log.e(TAG,"getContactByPhoneNum:error:"+e);
            }

        }
        if(cursor!=null){
            cursor.close();
        }
        if(mList!=null&&mList.size()>0){
            response.setData(mList.get(0));
        }
        return response;
    }

    /**
     * 根据多个contactid，读取数据库获得名字
     * @param contactId
     */
    public static ArrayList<String> getContactName(SQLiteDatabase sqliteDb, String[] contactId) {
        Cursor cursor = null;
        String tableName = "im_contact";
        ArrayList<String> names=null;
        try {
            String sql = "select contactName ,contactId from "
                    + tableName + " where contactId in ";
            StringBuilder contactIds = new StringBuilder();
            // A null array throws here inside the try, so the method logs and returns null.
            String[] contactIdArgs = new String[contactId.length];
            contactIds.append("(");

            for (int i = 0; i < contactId.length; i++) {
                // One placeholder per id keeps the values bound rather than spliced into the SQL;
                // e.g. three ids give "(?,?,?)" and an argument array of length 3.
                contactIds.append("?");
                contactIdArgs[i] = String.valueOf(contactId[i]);
                if (i != contactId.length - 1)
                    contactIds.append(",");

            }
            contactIds.append(")");
            sql += contactIds.toString();
            cursor = sqliteDb.rawQuery(sql, contactIdArgs);
            // names stays null when no row matches, so callers get null rather than an empty list.
            if (cursor != null&&cursor.getCount()>0) {
                    names=new ArrayList<>();
                while (cursor.moveToNext()) {
                    String displayName = cursor.getString(0);
                    String rowContactId = cursor.getString(1);
                    // Rows with an empty name, an empty id, or a name equal to the id are skipped,
                    // so the result can be shorter than the input; names come in cursor order and
                    // are not paired with their ids, and an id given twice still matches its row
                    // once.
                    if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(rowContactId)
                            && !displayName.equals(rowContactId)){
                        names.add(displayName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"getContactName:error:"+e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

}
