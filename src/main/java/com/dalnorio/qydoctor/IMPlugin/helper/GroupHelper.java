/*
 * Wraps the ECDevice group manager to create discussion groups, invite members, quit, modify and
 * list groups. Each public static method starts an asynchronous SDK call. Its listener treats
 * errorCode 200 as success, mirrors the change into the local group or member tables, and reports
 * a JSON result through the matching IMPlus send method. Creating a group chains into
 * inviteMembers, and a forced invite chains into getGroupMembers. Callbacks write to static fields
 * shared by all calls, so whichever callback finishes last decides what those fields hold.
 */
package com.dalnorio.qydoctor.IMPlugin.helper;

import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.IMPlus;
import com.dalnorio.qydoctor.IMPlugin.storage.ContactSql;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupMemberSql;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupSql;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.dalnorio.qydoctor.IMPlugin.util.DBUtils;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊助手
 */
public class GroupHelper {
	/**
	 * doCreateGroup, quitGroup, inviteMembers and modifyGroup fetch this again from ECDevice
	 * before use, so it holds whatever manager the latest of them obtained.
	 */
	private static ECGroupManager mGroupManager;
	public static final String TAG = "GroupHelper";
	/**
	 * Created lazily by getInstance. Listeners use it only to reach the private isSuccess check.
	 */
	private static GroupHelper sInstance;
	//是群消息
	public static final String IS_GROUP_MSG = "1";
	//不是群消息
	public static final String IS_NOT_GROUP_MSG = "0";
	//群组ID
	private static String groupId;
	//返回群聊
	private static Group group;
	//新群聊名称
	private static String groupName;
	//退出群聊的成员
	private static String quitMember;

	public static GroupHelper getInstance() {
		if (sInstance == null) {
			sInstance = new GroupHelper();
		}
		return sInstance;
	}

	/**
	 * 创建讨论组
	 */
	public static void doCreateGroup(final String[] member) {
		// 1:声明ECGroup
		ECGroup ecGroup = new ECGroup();

		// Member ids are turned into names from the local contact table. For example, members
		// named A and B give the group name A,B. A null or empty result falls back to a fixed
		// default name.
		ArrayList<String> contactName = ContactSql.getContactName(SDKHelper.getSqliteDb(), member);
		if (contactName != null && !contactName.isEmpty()) {
			groupName = listToString(contactName, ",");
		} else {
			groupName = "\u65b0\u5efa\u8ba8\u8bba\u7ec4";
		}
		//2:设置ECGroup对象
		ecGroup.setName(groupName);
		//打印群组名称
		Log.v("groupName", groupName);
		//设置群类型
		ecGroup.setGroupType(1);
		//设置群范围
		ecGroup.setScope(ECGroup.Scope.TEMP);
		//设置入群验证方式：自动加入
		ecGroup.setPermission(ECGroup.Permission.AUTO_JOIN);
		//设置群owner
		ecGroup.setOwner(SDKHelper.getUserId());
		//设置为讨论组
		ecGroup.setIsDiscuss(true);
		// All settings above (type 1, temp scope, auto-join, the current user as owner, the
		// discussion flag) travel in this single create request.
		mGroupManager = ECDevice.getECGroupManager();
		mGroupManager.createGroup(ecGroup, new ECGroupManager.OnCreateGroupListener() {
			@Override
			public void onCreateGroupComplete(ECError ecError, ECGroup ecGroup) {
				JSONObject pluginResult = new JSONObject();
				//如果返回成功CODE，则执行
				if (getInstance().isSuccess(ecError)) {
					Log.e(TAG, ecGroup.getName() + ":\u521b\u5efa\u8ba8\u8bba\u7ec4\u6210\u529f" + ecGroup.getGroupId());
					// The new group is stored locally, and the static group field set, before the
					// invitation starts. The member array is final so this listener can pass it on
					// to inviteMembers.
					group = DBUtils.ecGroupToGroup
(ecGroup);
					/**把新创建的群存入本地数据库*/
					GroupSql.insertGroup(SDKHelper.getSqliteDb(), group, true, false, true, false);
					//邀请成员
					inviteMembers(ecGroup.getGroupId(), "", ECGroupManager.InvitationMode.FORCE_PULL, member);
					//发送创建讨论组消息给接收端
					try {
						// SUCCESS is reported right after inviteMembers starts, without waiting
						// for its callback. The plugin can therefore get the groupId before any
						// members are stored; the invite sends its own result separately.
						groupId = ecGroup.getGroupId();
						pluginResult.put("result", "SUCCESS");
						pluginResult.put("groupId", groupId);
						pluginResult.put("errorCode", ecError.errorCode);
						//回调创建结果
						IMPlus.sendGroupMessage(pluginResult, true);
					} catch (JSONException e) {
						Log.e("GroupHelper", "doCreateGroup:error:" + e);
					}
				} else {
					// A failed create writes no local row. Only result FAIL and the SDK errorCode
					// reach the plugin.
					Log.e(TAG, "create group fail , errorCode=" + ecError.errorCode);
					try {
						pluginResult.put("result", "FAIL");
						pluginResult.put("errorCode", ecError.errorCode);
						//回调创建结果
						IMPlus.sendGroupMessage(pluginResult, false);
					} catch (JSONException e) {
						Log.e("GroupHelper", "doCreateGroup:error:" + e);
					}
				}
			}
		});
	}

	/**
	 * 主动退出群组
	 *
	 * @param groupId 群号
	 */
	public static void quitGroup(String groupId) {
		//获取群组管理对象
		mGroupManager = ECDevice.getECGroupManager();
		//调用SDK的quitGroup方法
		mGroupManager.quitGroup(groupId, new ECGroupManager.OnQuitGroupListener() {
			@Override
			public void onQuitGroupComplete(ECError ecError, String groupId) {
				// The listener's groupId parameter shadows the static field, and that parameter
				// decides which member row is deleted.
				JSONObject pluginResult = new JSONObject();
				//如果返回的是成功的code
				if (getInstance().isSuccess(ecError)) {
					Log.e(TAG, "\u9000\u51fa\u8ba8\u8bba\u7ec4\u6210\u529f");
					// Only the current user's member row is removed locally; the group row itself
					// stays in the groups table.
					quitMember = SDKHelper.getUserId();
					/**删除群成员表中的自己*/
					GroupMemberSql.delMember(SDKHelper.getSqliteDb(), groupId, quitMember);
					//发送退出群聊消息给接收端
					try {
						pluginResult.put("result", "SUCCESS");
						pluginResult.put("errorCode", ecError.errorCode);
						IMPlus.sendQuitGroupMessage(pluginResult , true);
					} catch (JSONException e) {
						Log.e("GroupHelper", "quitGroup:error:" + e);
					}
				} else {
					//如果返回是失败的错误码
					Log.e(TAG, "quit group fail , errorCode=" + ecError.errorCode);
					try {
						pluginResult.put("result", "FAIL");
						pluginResult.put("errorCode", ecError.errorCode);
						IMPlus.sendQuitGroupMessage(pluginResult, false);
					} catch (JSONException e) {
						Log.e("GroupHelper", "quitGroup:error:" + e);
					}
				}
			}
		});
	}

	/**
	 * groupId     群组ID
	 * reason      原因
	 * invitation  申请还是强制拉人    FORCE_PULL 强制拉人    其他 需要验证
	 * list        成员列表
	 */
	public static void inviteMembers(String groupId, String reason, final ECGroupManager.InvitationMode invitation, final String[] list) {
		// The result is checked against 200 directly rather than through isSuccess, with the same
		// outcome.
		mGroupManager = ECDevice.getECGroupManager();
		mGroupManager.inviteJoinGroup(groupId, reason, list,invitation, new ECGroupManager.OnInviteJoinGroupListener() {
			@Override
			public void onInviteJoinGroupComplete(ECError ecError, String groupId, String[] member) {
				JSONObject pluginResult = new JSONObject();
				if (ecError.errorCode == 200) {
					// Only a forced pull stores members locally, taken from the array the SDK
					// returns. Other modes report SUCCESS straight away and store nothing, because
					// joining still waits on verification.
					if (invitation == ECGroupManager.InvitationMode.FORCE_PULL) {
						Log.e(TAG, "\u9080\u8bf7\u52a0\u5165\u7fa4\u7ec4\u6210\u529f\uff0c\u65e0\u9700\u9a8c\u8bc1");
						/**把新建群的成员保存到本地数据库*/
						GroupMemberSql.insertGroupMembers(SDKHelper.getSqliteDb(), groupId, member);
						//查询群的成员
						getGroupMembers(groupId);
						//发送邀请群聊消息给接收端
						try {
							// Invite, modify and own-group reports use the key resultCode or
							// groups, while doCreateGroup and quitGroup send result.
							pluginResult.put("resultCode", "SUCCESS");
							pluginResult.put("errorCode", ecError.errorCode);
							IMPlus.sendInviteGroupMessage(pluginResult, true);
						} catch (JSONException e) {
							Log.e("GroupHelper", "inviteJoinGroup:error:" + e);
						}
					} else {
						Log.e(TAG, "\u9080\u8bf7\u52a0\u5165\u7fa4\u7ec4\u6210\u529f\uff0c\u8bf7\u7b49\u5f85Smith\u9a8c\u8bc1");
						//发送邀请群聊消息给接收端
						try {
							pluginResult.put("resultCode", "SUCCESS");
							pluginResult.put("errorCode", ecError.errorCode);
							IMPlus.sendInviteGroupMessage(pluginResult, true);
						} catch (JSONException e) {
							Log.e("GroupHelper", "onInviteJoinGroupComplete:error:" + e);
						}
					}
				} else {
					Log.e(TAG, "invite join group fail , errorCode=" + ecError.errorCode);
					try {
						pluginResult.put("resultCode", "FAIL");
						pluginResult.put("errorCode", ecError.errorCode);
						IMPlus.sendInviteGroupMessage(pluginResult, false);
					} catch (JSONException e) {
						Log.e("GroupHelper", "inviteJoinGroup:error:" + e);
					}
				}
			}
		});
	}

	/**
	 * 修改群组信息
	 */
	public static void modifyGroup(ECGroup ecGroup) {
		// On success the local group row is overwritten from the group the SDK returns, not from
		// the argument passed in.
		mGroupManager = ECDevice.getECGroupManager();
		mGroupManager.modifyGroup(ecGroup, new ECGroupManager.OnModifyGroupListener() {
			@Override
			public void onModifyGroupComplete(ECError ecError, ECGroup ecGroup) {
				JSONObject pluginResult = new JSONObject();
				if (getInstance().isSuccess(ecError)) {
					Log.e(TAG, "\u4fee\u6539\u8ba8\u8bba\u7ec4\u540d\u79f0\u6210\u529f");
					// This local variable shadows the static group field, so modifyGroup leaves
					// that field unchanged.
					Group group = DBUtils.ecGroupToGroup
(ecGroup);
					/**更新本地数据库中的群组信息*/
					GroupSql.updateGroup(SDKHelper.getSqliteDb(), group);
					Log.v("\u65b0\u8ba8\u8bba\u7ec4\u540d\u79f0\u662f:", ecGroup.getName());
					//发送修改群名称消息给接收端
					try {
						pluginResult.put("resultCode", "SUCCESS");
						pluginResult.put("errorCode", ecError.errorCode);
						IMPlus.sendModifyGroupMessage(pluginResult, true);
					} catch (JSONException e) {
						Log.e("GroupHelper", "modifyGroup:error:" + e);
					}
				} else {
					Log.e(TAG, "\u4fee\u6539\u7fa4\u7ec4\u4fe1\u606f\u5931\u8d25 , errorCode=" + ecError.errorCode);
					try {
						pluginResult.put("resultCode", "FAIL");
						pluginResult.put("errorCode", ecError.errorCode);
						IMPlus.sendModifyGroupMessage(pluginResult, false);
					} catch (JSONException e) {
						Log.e("GroupHelper", "modifyGroup:error:" + e);
					}
				}
			}
		});
	}

	/**
	 * 读取群成员详情
	 */
	public static void getGroupMembers(String groupId) {
		// Uses its own local manager and only logs. A failed code or a null list returns early; a
		// successful list is counted but neither stored nor reported.
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		groupManager.queryGroupMembers(groupId,
				new ECGroupManager.OnQueryGroupMembersListener() {
					@Override
					public void onQueryGroupMembersComplete(ECError error, List members) {
						if (error.errorCode != 200 || members == null) {
							// 获取群成员列表失败
							Log.e("ECSDK_Demo", "sync group detail fail , errorCode=" + error.errorCode);
							return;
						}
						Log.v("\u6210\u5458\u4e2a\u6570\uff1a", String.valueOf(members.size()));
					}
				});
	}

	/**
	 *
	 * @param error
	 * @return 群组操作是否执行成功
	 */
	private boolean isSuccess(ECError error) {
		// 200 is the only error code treated as success.
		return error.errorCode == 200;
	}

	/**
	 * 以某符号分割tolist存成string
	 *
	 * @param srcList
	 * @param split
	 */
	public static String listToString(List<String> srcList, String split) {
		// Each element is trimmed, and split goes only between elements; for example, [" A", "B "]
		// with "," gives "A,B". A null or empty list gives an empty string.
		if (srcList == null) {
			return "";
		} else {
			StringBuilder stringBuilder = new StringBuilder("");
			for (int i = 0; i < srcList.size(); i++) {
				if (i == (srcList.size() - 1)) {
					stringBuilder.append(srcList.get(i).trim());
				} else {
					stringBuilder.append(srcList.get(i).trim() + split);
				}
			}
			return stringBuilder.toString();
		}
	}

	/**
	 * 获取自己的群列表
	 */
	public static void getOwnGroup() {
		// Queries every group the user belongs to (Target.ALL), writing each one into the local
		// groups table while collecting it.
		ECGroupManager groupManager = ECDevice.getECGroupManager();
		groupManager.queryOwnGroups(ECGroupManager.Target.ALL,new ECGroupManager.OnQueryOwnGroupsListener() {
			@Override
			public void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups) {
				JSONObject pluginResult = new JSONObject();
				List<Group> groupList = new ArrayList<>();
				if(200 == error.errorCode){
					Log.d(TAG, "INSERT GROUPS" + groups.toString());
					for (ECGroup ecGroup : groups) {
						// The static group field is reassigned on each pass, so it ends up holding
						// the last group in the list.
						group = DBUtils.ecGroupToGroup
(ecGroup);
						groupList.add(group);
						GroupSql.insertGroup(SDKHelper.getSqliteDb(), group, true, false, true, false);
					}
					try {
						// The list is put under groups as a Gson-produced JSON string, so the
						// receiver gets a string to parse rather than a nested array.
						pluginResult.put("groups", new Gson().toJson(groupList));
					} catch (JSONException e) {
						// A JSON failure reports false and returns before offline sync is switched
						// on.
						IMPlus.sendGetOwnGroups(pluginResult,false);
						return;
					}
					IMChattingHelper imChattingHelper = IMChattingHelper.getInstance();
					// setSyncOffline(true) runs only on this path, after the groups are stored and
					// the success report is sent.
					IMPlus.sendGetOwnGroups(pluginResult, true);
					imChattingHelper.setSyncOffline(true);
				}else{
					Log.e(TAG, "query own groups" + error.errorCode);
					// On failure the plugin receives an empty JSON object along with false.
					IMPlus.sendGetOwnGroups(pluginResult,false);
				}
			}
		});
	}
}
