package com.dalnorio.qydoctor.IMPlugin.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	//设置sql打印log的TAG
	public static final String TAG = DatabaseHelper.class.getName();
	//指示降序
	public static final String DESC = "DESC";
	//指示升序
	public static final String ASC = "ASC";
	//定义数据库名称
	private static final String DB_NAME = "net_hospital_doctor.db";
	//定义数据库版本
	private static final int version = 2;
	//IMThread表
	public static final String TABLES_NAME_IM_SESSION = "im_thread";
	//IMContact表
	public static final String TABLES_NAME_CONTACT = "im_contact";
	//IMMessage表
	public static final String TABLES_NAME_IM_MESSAGE = "im_message";
	//IMGroup表
	public static final String TABLES_NAME_GROUPS = "groups";
	//IMGroupMembers表
	public static final String TABLES_NAME_GROUP_MEMBERS = "group_members";

	/**
	 * The user id is read once here, so this helper stays bound to that user's file; for example,
	 * id 1001 opens 1001_net_hospital_doctor.db. A null id would give a file name starting with
	 * null_. Passing version 2 is what lets SQLiteOpenHelper choose between onCreate and
	 * onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		// 按用户创建数据库
		super(context, SDKHelper.getUserId() + "_" + DB_NAME, null, version);
		// The log shows only the shared base name, not the per-user file name actually opened.
		Log.v(TAG, "create " + DB_NAME);
	}

	/**
	 * 第一次创建数据库时执行，建库建表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only when the per-user file has no schema yet. The contact table is already
		// created with localHeadPath, so a fresh database at version 2 never needs
		// updateTableContactForContact. addColumnForSession must stay after
		// createTableForISession, because it alters the im_thread table that call creates.
		Log.v(TAG, "create tables");
		// im会话表
		createTableForISession(db);
		// im消息表
		createTableForIMessage(db);
		// im联系人表
		createTableForContact(db);
		//im组表
		createTableForIMGroups(db);
		//im组成员表
		createTableGroupMembers(db);
        //执行添加列操作
        addColumnForSession(db);
	}

	/**
	 * 根据参数newVersion判断出来，执行指定的版本更新操作
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a move to version 2 does anything; for example, 1 to 2 adds the contact column,
		// while a pair such as 2 to 3 changes nothing. SQLiteOpenHelper sends lower new versions
		// to onDowngrade, so they never reach this method.
		if (newVersion > oldVersion && 2 == newVersion) {
			updateTableContactForContact(db);
			Log.v(TAG, "upgrade sql success, version = " + newVersion);
		}
	}

	/**
	 * 创建群组成员表
	 * @param db 数据库实例
	 */
	void createTableGroupMembers(SQLiteDatabase db) {
		// The group-member table has no UNIQUE constraint, so nothing in the schema stops one
		// voipAccount appearing twice for the same groupId. When an insert leaves them out, gender
		// and isBan default to 0 and role defaults to 1.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS " );
		sb.append(TABLES_NAME_GROUP_MEMBERS);
		sb.append(" (");
		sb.append(GroupMembersColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(GroupMembersColumn.GROUP_ID + " TEXT, ");
		sb.append(GroupMembersColumn.GENDER + " INTEGER DEFAULT 0, ");
		sb.append(GroupMembersColumn.NAME + " TEXT, ");
		sb.append(GroupMembersColumn.AVATARURL + " TEXT, ");
		sb.append(GroupMembersColumn.VOIPACCOUNT + " TEXT, ");
		sb.append(GroupMembersColumn.TEL + " TEXT, ");
		sb.append(GroupMembersColumn.MAIL + " TEXT, ");
		sb.append(GroupMembersColumn.REMARK + " TEXT, ");
		sb.append(GroupMembersColumn.ISBAN + "  INTEGER DEFAULT 0, ");
		sb.append(GroupMembersColumn.ROLE + "  INTEGER DEFAULT 1");
		sb.append(")");
		String sql = sb.toString();
		Log.v(TAG, sql);
		// IF NOT EXISTS makes a rerun harmless, but it also leaves an existing table's columns
		// untouched. Columns added later therefore need an ALTER TABLE, as addColumnForSession
		// does.
		db.execSQL(sql);
	}

	/**
	 * 创建群组表
	 * @param db 数据库实例
	 */
	void createTableForIMGroups(SQLiteDatabase db) {
		// groupId is UNIQUE ON CONFLICT ABORT, so a second insert with an existing groupId fails
		// and the stored row stays as it was, unless the insert names its own conflict algorithm.
		// isNotice defaults to 1, and the other flag columns default to 0.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(TABLES_NAME_GROUPS);
		sb.append(" (");
		sb.append(GroupColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(GroupColumn.GROUP_ID + " TEXT UNIQUE ON CONFLICT ABORT, ");
		sb.append(GroupColumn.GROUP_NAME + " TEXT, ");
		sb.append(GroupColumn.GROUP_OWNER + " TEXT, ");
		sb.append(GroupColumn.GROUP_DECLARE + "  TEXT, ");
		sb.append(GroupColumn.GROUP_TYPE + " INTEGER DEFAULT 0, ");
		sb.append(GroupColumn.GROUP_PERMISSION + " INTEGER DEFAULT 0, ");
		sb.append(GroupColumn.GROUP_MEMBER_COUNTS + " INTEGER DEFAULT 0, ");
		sb.append(GroupColumn.GROUP_JOINED + " INTEGER DEFAULT 0, ");
		sb.append(GroupColumn.GROUP_ISNOTICE + " INTEGER DEFAULT 1, ");
		sb.append(GroupColumn.GROUP_DATE_CREATED + "  TEXT, ");
		sb.append(GroupColumn.GROUP_DISCUSSION + "  INTEGER DEFAULT 0," );
		sb.append(GroupColumn.GROUP_ISOFFICIAL + "  INTEGER DEFAULT 0,");
		sb.append(GroupColumn.SCOPE + " TEXT, ");
		sb.append(GroupColumn.PROVINCE + " TEXT, ");
		sb.append(GroupColumn.CITY + " TEXT, ");
		sb.append(GroupColumn.ISDISMISS + " INTEGER DEFAULT 0, ");
		sb.append(GroupColumn.GROUPDOMAIN + " TEXT, ");
		sb.append(GroupColumn.ISANONYMITY + " INTEGER DEFAULT 0)");
		String sql = sb.toString();
		Log.v(TAG, sql);
		db.execSQL(sql);
	}

	/**
	 * 创建会话列表
	 * @param db 数据库实例
	 */
	void createTableForISession(SQLiteDatabase db) {
		// Unlike the message, contact and group keys, sessionId here has no UNIQUE constraint. The
		// role and atMe columns are not declared here; addColumnForSession appends them
		// afterwards.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(TABLES_NAME_IM_SESSION);
		sb.append(" (");
		sb.append(IThreadColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(IThreadColumn.THREAD_ID + " TEXT, ");
		sb.append(IThreadColumn.CONTACT_ID + " TEXT , ");
		sb.append(IThreadColumn.UNREAD_COUNT + " INTEGER DEFAULT 0, ");
		sb.append(IThreadColumn.SNIPPET + "  TEXT, ");
		sb.append(IThreadColumn.DATE + "  TEXT, ");
		sb.append(IThreadColumn.BOX_TYPE + " INTEGER DEFAULT 0, ");
		sb.append(IThreadColumn.SEND_STATUS + " INTEGER DEFAULT 0, ");
		sb.append(IThreadColumn.MESSAGE_TYPE + " INTEGER DEFAULT 0, ");
		sb.append(IThreadColumn.MESSAGE_COUNT + " INTEGER DEFAULT 0)");
		String sql = sb.toString();
		Log.v(TAG, sql);
		db.execSQL(sql);
	}

	/**
	 * 创建消息列表
	 * @param db 数据库实例
	 */
	void createTableForIMessage(SQLiteDatabase db) {
		// msgId is UNIQUE ON CONFLICT ABORT, so storing the same message twice fails the second
		// statement. The sessionId column has the same name as the session table's key, which is
		// how a message is tied to its session.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(TABLES_NAME_IM_MESSAGE);
		sb.append(" (");
		sb.append(IMessageColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(IMessageColumn.MESSAGE_ID + " TEXT UNIQUE ON CONFLICT ABORT, ");
		sb.append(IMessageColumn.OWN_THREAD_ID + " TEXT, ");
		sb.append(IMessageColumn.CREATE_DATE + " TEXT, ");
		sb.append(IMessageColumn.RECEIVE_DATE + " TEXT, ");
		sb.append(IMessageColumn.sender + " TEXT, ");
		sb.append(IMessageColumn.BODY + " TEXT, ");
		sb.append(IMessageColumn.USER_DATA + " TEXT, ");
		sb.append(IMessageColumn.FILE_URL + " TEXT, ");
		sb.append(IMessageColumn.FILE_PATH + " TEXT, ");
		sb.append(IMessageColumn.BOX_TYPE + " INTEGER DEFAULT 0, ");
		sb.append(IMessageColumn.SEND_STATUS + " INTEGER DEFAULT 0, ");
		sb.append(IMessageColumn.MESSAGE_TYPE + " INTEGER DEFAULT 0, ");
		sb.append(IMessageColumn.READ_STATUS + "  INTEGER DEFAULT 0, ");
		sb.append(IMessageColumn.VERSION + "  INTEGER DEFAULT 0, ");
		sb.append(IMessageColumn.DURATION + "  INTEGER DEFAULT 0)");
		String sql = sb.toString();
		Log.v(TAG, sql);
		db.execSQL(sql);
	}

	/**
	 * 创建联系人列表
	 * @param db 数据库实例
	 */
	void createTableForContact(SQLiteDatabase db) {
		// contactId is unique with ABORT on conflict. localHeadPath is part of the fresh schema,
		// and for version-1 databases the upgrade adds it.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(TABLES_NAME_CONTACT);
		sb.append(" (");
		sb.append(ContactColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(ContactColumn.CONTACT_ID + " TEXT UNIQUE ON CONFLICT ABORT, ");
		sb.append(ContactColumn.CONTACT_NAME + " TEXT, ");
		sb.append(ContactColumn.HEAD_ICON_URL + " TEXT, ");
		sb.append(ContactColumn.HOSPITAL_ID + " TEXT, ");
		sb.append(ContactColumn.HOSPITAL_NAME + " TEXT, ");
		sb.append(ContactColumn.DEPARTMENT_ID + " TEXT, ");
		sb.append(ContactColumn.DEPARTMENT_NAME + " TEXT, ");
		sb.append(ContactColumn.DOCTOR_STAFF + " TEXT, ");
		sb.append(ContactColumn.PHONE_NUMBER + " TEXT, ");
		sb.append(ContactColumn.DOCTOR_CODE + " TEXT, ");
		sb.append(ContactColumn.SEX + " TEXT, ");
		sb.append(ContactColumn.LOCAL_HEAD_PATH + " TEXT");
		sb.append(" )");
		String sql = sb.toString();
		Log.v(TAG, sql);
		db.execSQL(sql);
	}

	/**
	 * 为联系人表添加头像本地路径列
	 *
	 * @param db
	 */
	void updateTableContactForContact(SQLiteDatabase db) {
		// Unlike addColumnForSession, this ALTER has no isFieldExist guard, so the column must be
		// absent when it runs. SQLite rejects ADD COLUMN for a name already in the table, and
		// execSQL then throws SQLException.
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(TABLES_NAME_CONTACT);
		sb.append(" ADD COLUMN ");
		sb.append(ContactColumn.LOCAL_HEAD_PATH);
		sb.append(" TEXT");
		String sql = sb.toString();
		Log.v(TAG, sql);
		db.execSQL(sql);
	}

    /**
     * 给会话列表添加角色和@我列
     * @param db
     */
    void addColumnForSession (SQLiteDatabase db) {
        // Checking before altering lets this run against a table that already has the column.
        // After the ALTER, existing session rows read role as 2, because SQLite fills added
        // columns with their default.
        if (!isFieldExist(db,TABLES_NAME_IM_SESSION,IThreadColumn.ROLE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(TABLES_NAME_IM_SESSION);
            sb.append(" ADD COLUMN ");
            sb.append(IThreadColumn.ROLE);
            sb.append(" INTEGER DEFAULT 2");
            String sql = sb.toString();
            Log.v(TAG, sql);
            db.execSQL(sql);
        }
        // atMe is checked on its own, so a table that already has role but lacks atMe gets only
        // the missing column. Existing rows read atMe as 0.
        if (!isFieldExist(db,TABLES_NAME_IM_SESSION,IThreadColumn.AT_ME)) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(TABLES_NAME_IM_SESSION);
            sb.append(" ADD COLUMN ");
            sb.append(IThreadColumn.AT_ME);
            sb.append(" INTEGER DEFAULT 0");
            String sql = sb.toString();
            Log.v(TAG, sql);
            db.execSQL(sql);
        }
    }

    /**
     * 根据表名判断字段是否存在
     *
     * @param db
     * @param tableName
     * @param fieldName
     * @return
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        // Each row of table_info describes one column, named in its "name" field.
        while (res.moveToNext()) {
            if (fieldName.equals(res.getString(res.getColumnIndex("name")))) {
                isExist = true;
            }
        }
        res.close();
        return isExist;
    }

	/**
	 * Supplies id and unreadCount to each column class. These and all other constants in the
	 * nested classes are compile-time string constants, so they can be read without an instance of
	 * the inner class.
	 */
	class BaseColumn {
		// ID自增长
		public static final String ID = "id";
		// 未读总数
		public static final String UNREAD_NUM = "unreadCount";
	}

	/**
	 * UNREAD_COUNT repeats the inherited UNREAD_NUM value unreadCount, so both names point at the
	 * same session column.
	 */
	public class IThreadColumn extends BaseColumn {
		// 会话ID
		public static final String THREAD_ID = "sessionId";
		// 会话联系人ID
		public static final String CONTACT_ID = "contactId";
		// 会话摘要
		public static final String SNIPPET = "text";
		// 会话时间
		public static final String DATE = "dateTime";
		// 会话发件箱状态
		public static final String SEND_STATUS = "sendStatus";
		// 收件箱类型
		public static final String BOX_TYPE = "boxType";
		// 会话类型
		public static final String MESSAGE_TYPE = "type";
        //角色
        public static final String ROLE = "role";
		// 未读会话数
		public static final String UNREAD_COUNT = "unreadCount";
		// 消息数量
		public static final String MESSAGE_COUNT = "sumCount";
		// @我
		public static final String AT_ME = "atMe";
	}

	/**
	 * CONTACT_ID uses the same string, contactId, as IThreadColumn.CONTACT_ID, so the same column
	 * name appears in both tables.
	 */
	public class ContactColumn extends BaseColumn {
		// 联系人ID
		public static final String CONTACT_ID = "contactId";
		// 联系人姓名
		public static final String CONTACT_NAME = "contactName";
		// 联系人头像地址
		public static final String HEAD_ICON_URL = "headIconUrl";
		// 联系人所属医院ID
		public static final String HOSPITAL_ID = "hospitalId";
		// 联系人所属医院姓名
		public static final String HOSPITAL_NAME = "hospitalName";
		// 联系人所属部门ID
		public static final String DEPARTMENT_ID = "departmentId";
		// 联系人所属部门姓名
		public static final String DEPARTMENT_NAME = "departmentName";
		// 联系人员工号
		public static final String DOCTOR_STAFF = "doctorStaff";
		//联系人联系方式
		public static final String PHONE_NUMBER = "phoneNumber";
		//联系人证号
		public static final String DOCTOR_CODE = "doctorCode";
		//联系人性别
		public static final String SEX = "sex";
		//联系人头像存储路径
		public static final String LOCAL_HEAD_PATH = "localHeadPath";
	}

	/**
	 * BODY shares the name text with the session SNIPPET column, and OWN_THREAD_ID shares
	 * sessionId with THREAD_ID. Each pair sits in a different table.
	 */
	public class IMessageColumn extends BaseColumn {
		// 通信记录ID
		public static final String MESSAGE_ID = "msgId";
		// 通信所属会话ID
		public static final String OWN_THREAD_ID = "sessionId";
		//创建时间
		public static final String CREATE_DATE = "serverTime";
		// 接收时间
		public static final String RECEIVE_DATE = "createdTime";
		//消息发送者
		public static final String sender = "sender";
		// 消息体
		public static final String BODY = "text";
		// 用户自定义消息体
		public static final String USER_DATA = "userData";
		// 文件URL
		public static final String FILE_URL = "url";
		// 文件本地路径
		public static final String FILE_PATH = "localPath";
		// 信箱类型
		public static final String BOX_TYPE = "boxType";
		// 发送状态
		public static final String SEND_STATUS = "state";
		// 消息类型
		public static final String MESSAGE_TYPE = "msgType";
		// 已读状态
		public static final String READ_STATUS = "isRead";
		// 时间版本号
		public static final String VERSION = "version";

		/**
		 * Stored in the message table as INTEGER with default 0.
		 */
		public static final String DURATION = "duration";

		// 备注
		public static final String REMARK = "remark";
	}

	/**
	 * GROUP_NAME is name and GROUP_TYPE is type, the same strings that GroupMembersColumn.NAME and
	 * IThreadColumn.MESSAGE_TYPE use in their own tables. A query that joins these tables has to
	 * qualify those names.
	 */
	public class GroupColumn extends BaseColumn {

		// 群组Id
		public static final String GROUP_ID = "groupId";
		// 群组名称
		public static final String GROUP_NAME = "name";
		// 群组创建者
		public static final String GROUP_OWNER = "owner";
		// 群组公告
		public static final String GROUP_DECLARE = "declare";
		// 群组成员数量
		public static final String GROUP_MEMBER_COUNTS = "count";
		// 群组类型
		public static final String GROUP_TYPE = "type";
		// 群组权限
		public static final String GROUP_PERMISSION = "permission";
		// 群组入群状态
		public static final String GROUP_JOINED = "joined";
		// 接受消息
		public static final String GROUP_ISNOTICE = "isNotice";
		// 创建日期
		public static final String GROUP_DATE_CREATED = "createDate";
		// 是否是讨论组
		public static final String GROUP_DISCUSSION = "isDiscussion";
		// 是否官方群
		public static final String GROUP_ISOFFICIAL = "isOfficial";
		//从属范围
		public static final String SCOPE = "scope";
		//群组所属省份
		public static final String PROVINCE = "province";
		//群组所属城市
		public static final String CITY = "city";
        //是否已解散
		public static final String ISDISMISS = "isDismiss";
		//群组二级域名
        public static final String GROUPDOMAIN = "groupDomain";
		public static final String ISANONYMITY = "isAnonymity";
	}

	/**
	 * Redeclares ID with the inherited value id, which hides BaseColumn.ID without changing it.
	 * ROLE here defaults to 1 in the member table, while the session role column defaults to 2.
	 */
	public class GroupMembersColumn extends BaseColumn
	{
		// 群组Id
		public static final String GROUP_ID = "groupId";
		// 联系人号码
		public static final String VOIPACCOUNT = "voipAccount";
		// 性别
		public static final String GENDER = "gender";
		// 成员名称
		public static final String NAME = "name";
		// 邮箱
		public static final String MAIL = "mail";
		// 手机
		public static final String TEL = "tel";
		// 头像
		public static final String AVATARURL = "avatarUrl";
		// 备注
		public static final String REMARK = "remark";

		public static final String ID = "id";

		public static final String ISBAN = "isBan";

		public static final String ROLE = "role";
	}
}
