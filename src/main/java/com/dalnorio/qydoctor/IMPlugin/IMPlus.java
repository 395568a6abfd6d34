/*
 * Bridges JavaScript calls from a Cordova web view to the ECDevice chat SDK and to local SQLite
 * tables for sessions, messages and groups. execute dispatches on an action string. Listener
 * actions store their CallbackContext in a static field and answer with a kept-alive "initSuccess"
 * result, so the public static send and result methods can push later events from other classes
 * through those contexts. The msg field links the recording actions to sending:
 * startAudioRecording fills it, stopAudioRecording adds the duration, and sendMessage of type
 * VOICE with no file path sends it. rHandler receives FileDownloadService results, stores the
 * downloaded path in the message table and reports through the upload-file listener.
 */
package com.dalnorio.qydoctor.IMPlugin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dalnorio.qydoctor.IMPlugin.helper.GroupHelper;
import com.dalnorio.qydoctor.IMPlugin.helper.IMChattingHelper;
import com.dalnorio.qydoctor.IMPlugin.helper.NotificationHelper;
import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.FileDownloadService;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupSql;
import com.dalnorio.qydoctor.IMPlugin.storage.IMessageSql;
import com.dalnorio.qydoctor.IMPlugin.storage.Response;
import com.dalnorio.qydoctor.IMPlugin.storage.ResponseStatus;
import com.dalnorio.qydoctor.IMPlugin.storage.SessionSql;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Contact;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Session;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.GroupDto;
import com.dalnorio.qydoctor.IMPlugin.util.CursorTransformToObject;
import com.dalnorio.qydoctor.IMPlugin.util.FileUtils;
import com.dalnorio.qydoctor.IMPlugin.util.JsonUtils;
import com.dalnorio.qydoctor.IMPlugin.util.MediaPlayTools;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECUserState;
import com.yuntongxun.ecsdk.PersonInfo;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMPlus extends CordovaPlugin {

    private static final String TAG = "IMPLUS";
    /**
     * Speaker setting chosen by changeLoudSpeaker, true until first set; it is reapplied when
     * voice playback completes, after playback may have changed the audio route.
     */
    private boolean isSpeakerphoneOn = true;

    /**
     * Holds the context of the most recent execute call and is overwritten on every call. The
     * anonymous listeners inside execute capture the method parameter, not this field.
     */
    private CallbackContext callbackContext;
    private Gson gson;

    private IMChattingHelper mChatHelper;

    private GroupHelper mGroupHelper;

    /**
     * These contexts are static so the static send and result methods below can be called from
     * helper classes without a plugin instance. Each holds only the most recently registered
     * context, and a new registration replaces the old one. Every sender checks for null, except
     * sendGetUserStateResult and sendLogoutResult, so an event that arrives before registration is
     * dropped.
     */
    private static CallbackContext messageStatusCallbackContext;
    private static CallbackContext receiveCallbackContext;
    private static CallbackContext uploadFileCallbackContext;
    private static CallbackContext connectStateCallbackContext;
    private static CallbackContext groupCallBackContext;
    private static CallbackContext quitGroupCallBackContext;
    private static CallbackContext groupSilenceCallBackContext;
    private static CallbackContext ownGroupsCallBackContext;
    private static CallbackContext userStateCallbackContext;
    private static CallbackContext inviteMembersCallBackContext;
    private static CallbackContext modifyGroupCallBackContext;
    private static CallbackContext audioRecordingTimeOutCallBackContext;
    private static CallbackContext audioRecordingAmplitudeCallBackContext;
    private static CallbackContext takePictureCallbackContext;

    /**
     * Single-shot: sendSendResult clears it after the first result. A second sendMessage made
     * before the first result arrives replaces it, so the earlier caller gets no reply.
     */
    private static CallbackContext sendCallbackContext;
    private static CallbackContext logoutCallbackContext;
    private static CallbackContext uploadOriginPathCallBackContext;

    /**
     * Foreground flag driven only by onResume and onPause. It is false until the first resume.
     */
    private static boolean isAppForeGround = false;
    /**
     * Fetched lazily on the first execute call and used for voice recording.
     */
    ECChatManager manager;

    /**
     * Message shared across calls. startAudioRecording sets it, the recording listener may replace
     * or clear it, stopAudioRecording sets its duration, and sendMessage reuses it when the types
     * match and then clears it.
     */
    private ECMessage msg;

    /**
     * Duration in the units returned by FileUtils.calculateVoiceTime, computed from the recorded
     * file when recording stops.
     */
    private int msgDuration;

    /**
     * 下载文件后更新数据库的Handler
     */
    private Handler rHandler = new Handler() {
        // Expects msg.obj to be a Bundle with thumbnailUrl, msgId, localUrl and a JSON "response"
        // holding a Response<String>. A FAIL status is reported as an error with the response
        // message. On success the data is the downloaded file's absolute path. If that file
        // exists, its path is saved for the message and localUrl is reported. If the file does not
        // exist, no result is sent at all.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            /**
             * 根据FileDownloadService返回的信息获取文件保存地址,更新到数据库后回调js.
             */
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            Bundle bundle = (Bundle) msg.obj;

            String thumbnailUrl = bundle.getString("thumbnailUrl");
            String msgId = bundle.getString("msgId");
            String localUrl = bundle.getString("localUrl");
            String responseJson = bundle.getString("response");

            // The anonymous TypeToken keeps the generic argument, so getData() comes back as a
            // String. A raw Response.class would lose it.
            Response<String> downloadResponse = gsonBuilder.create().fromJson(responseJson, new TypeToken<Response<String>>() {}.getType());

            if (downloadResponse.getStatus() == ResponseStatus.FAIL) {
                uploadFileResult(downloadResponse.getMessage(), msgId, false);
                return;
            }
            String absolutePath = downloadResponse.getData();
            Log.d("uri     ", absolutePath);
            Log.d("localUrl", localUrl);
            File downloadedFile = new File(absolutePath);
            if (downloadedFile.exists()) {
                // Values are concatenated into the JSON text as they are. For example,
                // thumbnailUrl "t.jpg" and path "/d/o.jpg" give
                // {"thumbnailPath":"t.jpg","originPath":"/d/o.jpg"}. This string replaces the
                // message's stored local URL.
                String originFilePath = "{" +
                        "\"thumbnailPath\":\"" + thumbnailUrl + "\"," +
                        "\"originPath\":\"" + downloadedFile.getAbsolutePath() + "\"" +
                        "}";
                Response<String> updateResponse = IMessageSql.updateMsgFileLocalUrl(SDKHelper.getSqliteDb(), msgId, originFilePath);
                if (ResponseStatus.SUCCESS.equals(updateResponse.getStatus())) {
                    // Success reports the localUrl passed in the Bundle, not the downloaded path.
                    // The new path is only reachable through the database.
                    uploadFileResult(localUrl, msgId, true);
                } else {
                    Log.d("", downloadResponse.toString());
                    uploadFileResult("updateSqliteFailed", msgId, false);
                }
            }
        }
    };

    /**
     * 由js调用
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        // Helpers, Gson and the chat manager are created on the first execute call of any action
        // and reused afterwards.
        if (mChatHelper == null) {
            mChatHelper = IMChattingHelper.getInstance();
        }
        if (mGroupHelper == null) {
            mGroupHelper = GroupHelper.getInstance();
        }
        if (null == gson) {
            gson = new Gson();
        }
        if (manager == null) {
            manager = ECDevice.getECChatManager();
        }
        // Arguments are userId and an optional nickname, which defaults to userId. Login only
        // proceeds while the SDK state is CONNECT_FAILED. In any other state it logs out and
        // answers with an error, so the caller must retry later. The later login result is
        // delivered through the context passed to SDKHelper.params.
        if (IMActions.LOGIN.equals(action)) {
            String userId = data.get(0).toString();
            String nickName = userId;
            if(data.length() ==2){
                nickName = data.get(1).toString();
            }
            if (ECDevice.ECConnectState.CONNECT_FAILED.equals(SDKHelper.getConnectState())) {
                // An empty userId skips SDK and database initialisation, but the notification
                // helper and the person-info wait below still run.
                if (userId != null && !"".equals(userId)) {
                    SDKHelper.params(userId, callbackContext);
                    SDKHelper.getInstance().init(cordova.getActivity());
                    SDKHelper.initDataBaseHelperInstance(cordova.getActivity());
                }
                // 统一初始化通知栏工具类
                NotificationHelper.init(cordova.getActivity());
                /*
                 * 每次登录时设置一次个人信息
                 */
                PersonInfo info = new PersonInfo();
                info.setNickName(nickName);
                // Deadline is now plus 5 seconds. The loop polls the connect state continuously
                // without sleeping, holding the calling thread for up to 5 seconds. Person info is
                // set once, on the first poll that sees CONNECT_SUCCESS. If that state never
                // appears in time, the nickname is not set on this login.
                Calendar deadline = Calendar.getInstance();
                deadline.setTime(new Date());
                deadline.add(Calendar.SECOND, 5);
                // 最多等待5秒,连接成功后再设置个人信息
                while (new Date().before(deadline.getTime())) {
                    if (SDKHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS) {
                        ECDevice.setPersonInfo(info, new ECDevice.OnSetPersonInfoListener() {
                            @Override
                            public void onSetPersonInfoComplete(ECError ecError, int version) {
                                // Called on both success and failure; the error code is only
                                // logged.
                                Log.i(TAG, "onSetPersonInfoComplete: on error" + ecError.errorCode + "\nversion == " + version);
                            }
                        });
                        break;
                    }
                }
            } else {
                SDKHelper.logout();
                callbackContext.error("登录状态错误，请稍后再试.");
            }
        }
        else if (IMActions.CONNECT_STATE.equals(action)) {
            // setKeepCallback(true) keeps the JS callback open, so connectStateResult can deliver
            // any number of later state changes through it.
            connectStateCallbackContext = callbackContext;
            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult resultCb = new PluginResult(PluginResult.Status.OK, obj);
            resultCb.setKeepCallback(true);
            callbackContext.sendPluginResult(resultCb);
        } else if (IMActions.LOGOUT.equals(action)) {

            // No direct reply. The outcome is pushed through sendLogoutResult to the context
            // registered by onLogoutSuccess.
            SDKHelper.logout();
        } else if (IMActions.LOGOUT_SUCCESS.equals(action)) {

            logoutCallbackContext = callbackContext;

            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.SEND_MESSAGE.equals(action)) {
            // Arguments: 0 sessionId, 1 text, 2 an ECMessage.Type name, 3 file path, 4 required
            // but not used further (getString throws JSONException if it is absent), then optional
            // 5 userData JSON, 6 message id and 7 comma-separated at-member ids.
            sendCallbackContext = callbackContext;

            String sessionId = data.get(0).toString();
            String text = data.get(1).toString();
            String messageType = data.getString(2);
            String filePath = data.getString(3);
            data.getString(4);
            String userData = "";
            String messageId = "";
            String[] atMembers = new String[0];
            // 以下为可选参数
            if (data.length() > 5) {
                userData = data.getString(5);
            }
            if (data.length() > 6) {
                messageId = data.getString(6);
            }
            if (data.length() > 7) {
                String atMembersString = data.getString(7);
                if (!atMembersString.equals("")) {
                    atMembers = atMembersString.split(",");
                    for (int i = 0; i < atMembers.length; i++) {
                        String atId = atMembers[i];
                        // Prefixes are mapped to app keys. For example "1#u9" becomes
                        // APP_PATIENT_KEY + "#u9", "2#u9" becomes APP_KEY + "#u9", and any other
                        // id is kept as it is.
                        if (atId.startsWith("1#")) {
                            atId = atId.replace("1#", SDKHelper.APP_PATIENT_KEY + "#");
                        } else if (atId.startsWith("2#")) {
                            atId = atId.replace("2#", SDKHelper.APP_KEY + "#");
                        }
                        atMembers[i] = atId;
                    }
                }
            }

            // The File is built even for an empty path, but it is only read for IMAGE and VOICE
            // messages.
            File file = new File(filePath);

            // An empty sessionId or messageType sends no reply, and the stored send context stays
            // pending.
            if (sessionId != null && !"".equals(sessionId)) {

                if (messageType != null && !"".equals(messageType)) {

                    // valueOf throws IllegalArgumentException for a name that is not an
                    // ECMessage.Type constant. The exception propagates out of execute.
                    ECMessage.Type type = ECMessage.Type.valueOf(messageType);
                    // A message left in msg by START_AUDIO_RECORDING is reused for a send of its
                    // own type, so a recorded voice message reaches the send path when filePath is
                    // empty. Any other type gets a new message.
                    if (msg == null || msg.getType() != type) {
                        msg = ECMessage.createECMessage(type);
                    }
                    // Role defaults to "2" when no userData is given. Otherwise it is read from
                    // the userData JSON, and an empty role is treated like "2" below.
                    String role = "2";
                    if (null != userData && !userData.equals("")) {
                        msg.setUserData(userData);
                        role = JsonUtils.getRole(userData);
                    } else {
                        msg.setUserData("{}");
                    }
                    // Ids starting with "gg" are used unchanged. Other ids get an app-key prefix
                    // by role. For example, role "1" with session "u7" gives APP_PATIENT_KEY#u7,
                    // and role "2" gives APP_KEY#u7.
                    if (sessionId.startsWith("gg")) {

                        msg.setSessionId(sessionId);
                    } else {
                        if (role.equals("") || role.equals("2")) {
                            msg.setSessionId(SDKHelper.APP_KEY + "#" + sessionId);
                        } else {
                            msg.setSessionId(SDKHelper.APP_PATIENT_KEY + "#" + sessionId);
                        }
                    }
                    // Empty when argument 6 is absent.
                    msg.setMsgId(messageId);

                    if (ECMessage.Type.IMAGE.equals(type)) {

                        Log.e("imagePath", file.getAbsolutePath());
                        ECImageMessageBody imgBody = new ECImageMessageBody();
                        imgBody.setLocalUrl(file.getAbsolutePath());
                        String fileName = file.getName();
                        imgBody.setFileName(fileName);
                        String fileExt = FileUtils.getExtensionName(file.getName());
                        imgBody.setFileExt(fileExt);

                        msg.setBody(imgBody);
                    } else if (ECMessage.Type.VOICE.equals(type)) {

                        // A given file path replaces any recorded body, with duration 0. Without a
                        // path, the body left by the recording flow is used.
                        if (!TextUtils.isEmpty(filePath)) {
                            Log.e("voicePath", file.getAbsolutePath());
                            msg.setBody(new ECVoiceMessageBody(file, 0));
                        }
                        ECVoiceMessageBody msgBody = (ECVoiceMessageBody) msg.getBody();
                        // Applies to both a missing body and a body whose file is gone. msg is
                        // cleared so a stale recording is not resent.
                        if (msgBody == null || new File(msgBody.getLocalUrl()).exists() == false) {
                            msg = null;
                            callbackContext.error("emptyAudio");
                            return true;
                        }
                    } else if (ECMessage.Type.TXT.equals(type)) {

                        // The raw argument 7 string is also added to the userData JSON under
                        // "atMembers". With fewer than eight arguments getString(7) throws, the
                        // catch logs it, and userData stays as it was set above.
                        ECTextMessageBody msgBody = new ECTextMessageBody(text);
                        msgBody.setAtMembers(atMembers);
                        msg.setBody(msgBody);
                        try {
                            HashMap<String, Object> map = gson.fromJson(msg.getUserData(),
                                    HashMap.class);
                            map.put("atMembers", data.getString(7));
                            msg.setUserData(gson.toJson(map));
                        } catch (Exception e) {
                            Log.e("IMPLUS.sendMessage", "add atMembers failed");
                        }
                    }
                    msg.setFrom(SDKHelper.getUserId());
                    // Unlike the session id, the recipient for role "" or "2" is the bare id. For
                    // example, session "u7" with role "2" gives session APP_KEY#u7 but recipient
                    // "u7". Other roles get the patient-key prefix on both.
                    if (sessionId.startsWith("gg")) {
                        msg.setTo(sessionId);
                    } else {
                        if (role.equals("") || role.equals("2")) {
                            msg.setTo(sessionId);
                        } else {
                            msg.setTo(SDKHelper.APP_PATIENT_KEY + "#" + sessionId);
                        }
                    }
                    System.out.println(msg.getTo());
                    msg.setDirection(ECMessage.Direction.SEND);
                    Log.d("send msg:", gson.toJson(msg));
                    // The send result arrives later through sendSendResult.
                    mChatHelper.sendECMessage(msg, this.cordova);
                    // Clearing msg after the hand-off makes the next send or recording start from
                    // a new message. The early "emptyAudio" return above clears it too.
                    msg = null;
                }
            }
        }
        else if (IMActions.MESSAGE_STATUS.equals(action)) {

            // Registers the keep-alive context that sendMessageStatusResult writes to.
            messageStatusCallbackContext = callbackContext;

            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.RECEIVE_MESSAGE.equals(action)) {
            receiveCallbackContext = callbackContext;

            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.UPLOAD_FILE_COMPLETE.equals(action)) {
            uploadFileCallbackContext = callbackContext;

            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.SET_GROUP_SILENCE.equals(action)) {
            // Arguments are the group id and a boolean. The outcome arrives through
            // sendGroupSilence.
            groupSilenceCallBackContext = callbackContext;
            String groupId = data.getString(0);
            boolean isNotice = data.getBoolean(1);
            mChatHelper.setGroupSilence(groupId, isNotice);
        } else if (IMActions.ON_GET_OWN_GROUPS.equals(action)) {
            ownGroupsCallBackContext = callbackContext;
            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else if (IMActions.CREATE_GROUP.equals(action)) {
            // Members are one comma-separated string, as sendMessage's at-members.
            groupCallBackContext = callbackContext;
            // An empty string splits into a single empty member id. The outcome arrives through
            // sendGroupMessage.
            GroupHelper.doCreateGroup(data.getString(0).split(","));
        } else if (IMActions.QUIT_GROUP.equals(action)) {
            quitGroupCallBackContext = callbackContext;
            GroupHelper.quitGroup(data.getString(0));
        } else if (IMActions.INVITE_MEMBERS.equals(action)) {
            inviteMembersCallBackContext = callbackContext;
            // Arguments are the group id and comma-separated member ids. Members are added with
            // FORCE_PULL and an empty declared reason, and the result comes back through
            // sendInviteGroupMessage.
            GroupHelper.inviteMembers(data.getString(0), "", ECGroupManager.InvitationMode.FORCE_PULL, data.getString(1).split(","));
        } else if (IMActions.MODIFY_GROUP.equals(action)) {
            modifyGroupCallBackContext = callbackContext;
            // The ECGroup carries only the id and the new name. The result arrives through
            // sendModifyGroupMessage.
            ECGroup ecGroup = new ECGroup();
            ecGroup.setGroupId(data.getString(0));
            ecGroup.setName(data.getString(1));
            GroupHelper.modifyGroup(ecGroup);
        } else if (IMActions.GET_USER_STATE.equals(action)) {

            String userId = data.getString(0);
            // An empty userId gets no reply at all. Otherwise the result goes through
            // userStateCallbackContext, which is set first, before the SDK can answer.
            userStateCallbackContext = callbackContext;
            if (userId != null && !"".equals(userId)) {
                if (!ECDevice.isInitialized()) {
                    Log.d(IMActions.GET_USER_STATE, "is not Initialized");
                    callbackContext.error("is not Initialized");
                } else {
                    getUserState(userId);
                }
            }

        } else if (IMActions.GET_CONNECT_STATE.equals(action)) {
            // Only CONNECT_SUCCESS (success) and CONNECT_FAILED (error) get a reply. Any other
            // state leaves the callback unanswered.
            if (ECDevice.ECConnectState.CONNECT_SUCCESS.equals(SDKHelper.getConnectState())) {
                callbackContext.success(SDKHelper.getConnectState().name());
            } else if (ECDevice.ECConnectState.CONNECT_FAILED.equals(SDKHelper.getConnectState())) {
                callbackContext.error(SDKHelper.getConnectState().name());
            }
        } else if (IMActions.START_AUDIO_RECORDING.equals(action)) {
            // This local msg shadows the field. Each recording goes to a new UUID-named .amr file
            // in the voice directory, which is created if missing.
            final ECMessage msg = ECMessage.createECMessage(ECMessage.Type.VOICE);
            File voiceDir = new File(FileUtils.IMESSAGE_VOICE);
            if(!voiceDir.exists()) voiceDir.mkdirs();
            ECVoiceMessageBody messageBody = new ECVoiceMessageBody(new File(FileUtils.IMESSAGE_VOICE + "/" + UUID.randomUUID() + ".amr"), 0);
            msg.setBody(messageBody);// 设置消息为音频消息
            try {
                manager.startVoiceRecording(messageBody, new ECChatManager.OnRealTimeMessageListener() {
                    @Override
                    public void onSendRealTimeMessageComplete(ECError error, ECMessage ecMessage) {
                        // Error code 200 counts as success, and the SDK's message then replaces
                        // the stored one. Any other code clears it, so a later stop or send
                        // reports "emptyAudio".
                        if (error.errorCode == 200) {
                            IMPlus.this.msg = ecMessage;
                        } else {
                            IMPlus.this.msg = null;
                        }
                    }

                    @Override
                    public void onRecordingTimeOut(long ms) {
                        // Timeout and amplitude events go to the keep-alive contexts registered by
                        // audioRecordingTimeOut and audioRecordingAmplitude. Both are dropped if
                        // those were never registered.
                        JSONObject result = new JSONObject();
                        try {
                            result.put("timeout", ms);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        audioRecordingTimeOutResult(result, true, true);
                    }

                    @Override
                    public void onRecordingAmplitude(double amplitude) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("amplitude", amplitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        audioRecordingAmplitudeResult(result, true, true);
                    }
                });
                // Stored as soon as recording starts, so stopAudioRecording can find it even
                // before the SDK completion callback runs.
                IMPlus.this.msg = msg;
                callbackContext.success();
            }  catch (Exception e) {
                // Exception messages are matched by exact text. For example "start voice recording
                // error , isRecording now" gives "402", and any unmatched text gives "default".
                String msgError = e.getMessage();
                if(msgError.equals("start voice recording error , isRecording now")) {
                    callbackContext.error("402");
                } else if(msgError.equals("start voice recording error")) {
                    callbackContext.error("401");
                } else if(msgError.equals("start voice recording error ,filePath null")) {
                    callbackContext.error("403");
                } else {
                    callbackContext.error("default");
                }
            }
        } else if (IMActions.STOP_AUDIO_RECORDING.equals(action)) {
            manager.stopVoiceRecording(new ECChatManager.OnStopVoiceRecordingListener() {
                @Override
                public void onRecordingComplete() {
                    // This relies on msg still holding the voice message from
                    // START_AUDIO_RECORDING. The duration is computed from the file on disk once
                    // recording has stopped. Without a recorded message it answers "emptyAudio".
                    if (IMPlus.this.msg == null) {
                        callbackContext.error("emptyAudio");
                        return;
                    }
                    ECVoiceMessageBody msgBody = (ECVoiceMessageBody) IMPlus.this.msg
                            .getBody();
                    // Duration is measured from the file on disk after recording has stopped.
                    msgDuration = FileUtils.calculateVoiceTime(msgBody.getLocalUrl());
                    msgBody.setDuration(msgDuration);

                    IMPlus.this.msg.setBody(msgBody);
                    callbackContext.success();
                }
            });

        } else if (IMActions.AUDIO_RECORDING_TIME_OUT.equals(action)) {
            // Registers the context used by audioRecordingTimeOutResult.
            audioRecordingTimeOutCallBackContext = callbackContext;
            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.AUDIO_RECORDING_AMPLITUDE.equals(action)) {
            // Registers the context used by audioRecordingAmplitudeResult.
            audioRecordingAmplitudeCallBackContext = callbackContext;
            JSONObject obj = new JSONObject();
            obj.put("result", "initSuccess");
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (IMActions.CHANGE_AUDIO_PLAY_STATUS.equals(action)) {
            // No reply is sent for this action.
            boolean isPlaying = data.getBoolean(0);
            SDKHelper.changeAudioPlayStatus(isPlaying);
        } else if (SQLActions.OPEN_DATABASE.equals(action)) {
            // Sets the user id and opens that user's database without initialising the SDK, so
            // local queries work before or without login.
            String userId = data.getString(0);
            SDKHelper.params(userId);
            SDKHelper.initDataBaseHelperInstance(cordova.getActivity());
            callbackContext.success();

        } else if (SQLActions.QUERY_SESSION.equals(action) || SQLActions.QUERY_SESSION_BY_ROLE.equals(action)) {

            // Both action names share this branch. A role argument filters the sessions, and no
            // argument returns all of them. A successful empty result answers "[]", while a FAIL
            // is answered inside isResponseSuccess.
            Response<List<Session>> sessionsResponse = null;
            if (data.length() > 0) {
                String role = data.getString(0);
                System.out.println(role);
                sessionsResponse = SessionSql.getSessionByRole(SDKHelper.getSqliteDb(), role);
            } else {
                sessionsResponse = SessionSql.getAllSessions(SDKHelper.getSqliteDb());
            }
            Log.e("IMPLUS", "response:" + gson.toJson(sessionsResponse));

            if (isResponseSuccess(sessionsResponse, callbackContext)) {
                String json = "[]";
                List<Session> list = sessionsResponse.getData();
                if (null != list && list.size() > 0) {
                    json = JsonUtils.getSessionDtoJson(list);
                }
                callbackContext.success(json);
            }

        } else if (SQLActions.QUERY_MESSAGE.equals(action)) {
            // Arguments are sessionId, row limit and a start time string, all passed through to
            // IMessageSql.queryIMessageList.
            String sessionId = data.get(0).toString();
            int limit = data.getInt(1);
            String startTime = data.getString(2);

            Response<ArrayList<ECMessage>> messageResponse = IMessageSql.queryIMessageList(SDKHelper.getSqliteDb(), sessionId, limit, startTime);
            if(isResponseSuccess(messageResponse, callbackContext)){
                // The JSON array is built by concatenation, and the trailing comma is cut only
                // when items exist. For example, two messages give "[a,b]" and none give "[]".
                String response = "[";
                List<ECMessage> list = messageResponse.getData();
                if(null != list && list.size() > 0){
                    for (ECMessage m : list){
                        response += JsonUtils.toJSONString(m)+",";
                    }
                    response = response.substring(0, response.length()-1);
                }
                response += "]";
                callbackContext.success(response);
            }else{
                callbackContext.error(messageResponse.getMessage());
            }
        }else if (SQLActions.DEL_MESSAGE.equals(action)) {
            String sessionId = data.get(0).toString();
            // Replies with the response message text, not the deleted count.
            Response<Long> delResponse = IMessageSql.delIMessage(SDKHelper.getSqliteDb(),sessionId);
            if (isResponseSuccess(delResponse, callbackContext)) {
                callbackContext.success(delResponse.getMessage());
            }
        }else if (SQLActions.DEL_SESSION.equals(action)) {
            String sessionId = data.get(0).toString();
            Response<String> delResponse = SessionSql.delSession(SDKHelper.getSqliteDb(),sessionId);
            if (isResponseSuccess(delResponse, callbackContext)) {
                callbackContext.success(delResponse.getMessage());
            }
        }else if (SQLActions.QUERY_ALL_SESSION_UNREAD_COUNT.equals(action)) {
            // With no role argument, null is passed so the count covers all sessions.
            Response<Integer> unreadCountResponse = null;
            if (data.length() > 0) {
                String role = data.getString(0);
                unreadCountResponse = SessionSql.queryAllSessionUnreadCount(SDKHelper.getSqliteDb(),role);
            }else {
                unreadCountResponse = SessionSql.queryAllSessionUnreadCount(SDKHelper.getSqliteDb(),null);
            }
            if (isResponseSuccess(unreadCountResponse, callbackContext)) {
                int unreadCount = unreadCountResponse.getData();
                callbackContext.success(unreadCount);
            }
        }
        else if (SQLActions.UPDATE_MESSAGE_READ_BY_MESSAGE_ID.equals(action)) {
            String id = data.getString(0);
            String isRead =data.getString(1);
            // An empty id or read flag gets no reply.
            if (id != null && !"".equals(id) && isRead != null && !"".equals(isRead)) {
                Response<String> updateResponse = IMessageSql.updateMsgReadStatus(SDKHelper.getSqliteDb(), id, isRead);
                if (isResponseSuccess(updateResponse, callbackContext)) {
                    callbackContext.success(updateResponse.getMessage());
                }
            }

        } else if (SQLActions.UPDATE_NOTICE_BY_SESSION_ID.equals(action)) {
            String sessionId = data.getString(0);
            String isRead = data.getString(1);
            // Only "1" marks the session read, giving an unread count of 0. Any other value, such
            // as "0", sets the count to 1.
            int unreadCount = 1;
            if (isRead.equals("1")) {
                unreadCount = 0;
            }
            if (sessionId != null && !"".equals(sessionId)) {
                Response<String> updateResponse = SessionSql.updateSessionReadNum(SDKHelper.getSqliteDb(), sessionId, unreadCount);
                if (isResponseSuccess(updateResponse, callbackContext)) {
                    callbackContext.success(updateResponse.getMessage());
                }
            }

        } else if (SQLActions.UPLOAD_ORIGIN_IMAGE.equals(action)) {
            // Starts FileDownloadService with a Messenger wrapping rHandler, plus the message id
            // and its file body's local and remote URLs. The final result reaches JS through
            // uploadFileResult on the uploadFileComplete listener, not through this call.
            uploadOriginPathCallBackContext = callbackContext;
            String msgId = data.getString(0);
            Intent extraIntent = new Intent();
            Context context = cordova.getActivity();
            extraIntent.setClass(context, FileDownloadService.class);
            Messenger messenger = new Messenger(rHandler);
            extraIntent.putExtra("extraMessenger", messenger);
            extraIntent.putExtra("msgId", msgId);
            if (null == msgId || "".equals(msgId)) {
                uploadFileResult("msgId get failed", "", false);
            } else {
                ECMessage m = IMessageSql.getMsgByMsgId(SDKHelper.getSqliteDb(), msgId);
                // The stored message must have a file body, because the cast fails otherwise.
                ECFileMessageBody body = (ECFileMessageBody) m.getBody();
                extraIntent.putExtra("localUrl", body.getLocalUrl());
                extraIntent.putExtra("remoteUrl", body.getRemoteUrl());
                context.startService(extraIntent);
            }
            // Acknowledges only that the request was handled. It is sent even when the msgId was
            // empty and an error already went out through the upload listener.
            uploadOriginPathCallBackContext.success();

        } else if (SQLActions.GET_GROUP.equals(action)) {
            String groupId = data.getString(0);
            // The group row is converted to a GroupDto and returned as Gson JSON.
            Group g = GroupSql.getGroup(SDKHelper.getSqliteDb(), groupId);
            GroupDto groupDto = GroupDto.buildGroupDto(g);
            String json = gson.toJson(groupDto);
            callbackContext.success(json);
        } else if (IMActions.CHANGE_MUTE_STATUS.equals(action)) {
            AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // Toggles the microphone mute: each call flips whatever the current system setting is.
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            } else {
                audioManager.setMicrophoneMute(true);
            }
            callbackContext.success();
        } else if (IMActions.CHANGE_LOUD_SPEAKER.equals(action)) {
            AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            boolean speakerOn = data.getBoolean(0);
            // 记录扬声器状态,语音播放结束后恢复
            isSpeakerphoneOn = speakerOn;
            audioManager.setSpeakerphoneOn(speakerOn);
            callbackContext.success();
        } else if (IMActions.BEGIN_PLAY_VOICE_MESSAGE.equals(action)) {
            String path = data.getString(0);
            // The completion listener is attached only after playVoice reports that playback
            // started. On completion it marks audio as not playing, calls setScreenOn, restores
            // the remembered speaker setting and answers this call.
            if (MediaPlayTools.getInstance().playVoice(path, true)) {
                MediaPlayTools.getInstance().setOnVoicePlayCompletionListener(new MediaPlayTools.OnVoicePlayCompletionListener() {
                    @Override
                    public void OnVoicePlayCompletion() {
                        SDKHelper.changeAudioPlayStatus(false);
                        SDKHelper.getInstance().setScreenOn();
                        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
                        callbackContext.success();
                    }
                });
            } else {
                callbackContext.error("fail play voice message");
            }
        } else if (IMActions.END_PLAY_VOICE_MESSAGE.equals(action)) {
            // Replies according to whether MediaPlayTools reports that playback was stopped.
            if (MediaPlayTools.getInstance().stop()) {
                callbackContext.success();
            } else {
                callbackContext.error("fail end voice message");
            }
        }
        // Every action, including an unknown one, returns true, so Cordova never reports an
        // invalid action. An unknown action simply gets no reply.
        return true;
    }

    /**
     * Answers once through the context stored by the last getUserState action.
     */
    public static void sendGetUserStateResult(String msg) {
        userStateCallbackContext.success(msg);
    }

    /**
     * Kept alive, so one onLogoutSuccess registration can receive several logout results.
     */
    public static void sendLogoutResult(String result) {
        PluginResult resultCb = new PluginResult(PluginResult.Status.OK, result);
        resultCb.setKeepCallback(true);
        logoutCallbackContext.sendPluginResult(resultCb);
    }

    /**
     * The first result after a send goes to its caller, and the context is then cleared. Later
     * calls do nothing until the next sendMessage.
     */
    public static void sendSendResult(String result, boolean type) {
        if (sendCallbackContext != null) {
            if (type) {//true success
                sendCallbackContext.success(result);
            } else {
                sendCallbackContext.error(result);
            }
            sendCallbackContext = null;
        }
    }

    /**
     * Each status update is kept alive on the messageStatus context, with OK or ERROR chosen by
     * success.
     */
    public static void sendMessageStatusResult(JSONObject result, boolean success) {
        if (messageStatusCallbackContext != null) {
            PluginResult resultCb = null;
            if (success) {
                resultCb = new PluginResult(PluginResult.Status.OK, result);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, result);
            }
            resultCb.setKeepCallback(true);
            messageStatusCallbackContext.sendPluginResult(resultCb);
        }
    }

    /**
     * Incoming messages are pushed to the receiveMessage listener as kept-alive results.
     */
    public static void sendReceiveMessage(JSONObject cmd, boolean result) {
        if (receiveCallbackContext != null) {
            PluginResult resultCb = null;
            if (result) {
                resultCb = new PluginResult(PluginResult.Status.OK, cmd);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, cmd);
            }
            resultCb.setKeepCallback(true);
            receiveCallbackContext.sendPluginResult(resultCb);
        }

    }

    /**
     * 查询指定userid的在线状态
     */
    public void getUserState(final String userId) {
        // The error argument is not inspected. The result carries the state's device type, network
        // type and online flag as JSON, and a JSONException is only logged, so the caller gets no
        // reply in that case.
        ECDevice.getUserState(userId, new ECDevice.OnGetUserStateListener() {
            @Override
            public void onGetUserState(ECError error, ECUserState state) {
                JSONObject jso = new JSONObject();
                try {
                    jso.put("DeviceType", state.getDeviceType().name());
                    jso.put("NetworkType", state.getNetworkType().name());
                    jso.put("isOnline", state.isOnline());
                    sendGetUserStateResult(jso.toString());
                } catch (JSONException e) {
                    Log.v(TAG, "getUserState:error:" + e);
                    Log.e("jso", e.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only for ResponseStatus.SUCCESS. Callers send their success reply only in that
     * case; a FAIL response is answered here with its message as the error.
     */
    private boolean isResponseSuccess(Response response, CallbackContext cb) {
        boolean result = false;
        if (ResponseStatus.SUCCESS.equals(response.getStatus())) {
            result = true;
        } else {
            // Any status other than SUCCESS or FAIL returns false without replying.
            if (ResponseStatus.FAIL.equals(response.getStatus())) {
                cb.error(response.getMessage());
            }
        }

        return result;
    }

    /**
     * Serves both download completion and failures. With no uploadFileComplete registration the
     * event is dropped.
     */
    public static void uploadFileResult(String originPath,String msgId, boolean success) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("localUrl", originPath);
            obj.put("msgId", msgId);
        } catch (Exception e) {
            Log.e(TAG, "uploadFileResult:error:" + e);
        }
        if (uploadFileCallbackContext != null) {
            PluginResult result = null;
            if (success) {
                result = new PluginResult(PluginResult.Status.OK, obj);
            } else {
                result = new PluginResult(PluginResult.Status.ERROR, obj);
            }
            result.setKeepCallback(true);
            uploadFileCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * The caller decides keepCallback. Passing false closes the JS callback, so later state
     * changes are dropped by the JS side.
     */
    public static void connectStateResult(JSONObject result,boolean status ,boolean keepCallback) {
        if (connectStateCallbackContext != null) {
            PluginResult resultCb = null;
            if (status) {
                resultCb = new PluginResult(PluginResult.Status.OK, result);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, result);
            }
            resultCb.setKeepCallback(keepCallback);
            connectStateCallbackContext.sendPluginResult(resultCb);
        }
    }

    /**
     * Called only from the recording listener's timeout event.
     */
    private void audioRecordingTimeOutResult(JSONObject result, boolean status, boolean keepCallback) {
        if (audioRecordingTimeOutCallBackContext != null) {
            PluginResult resultCb = null;
            if (status) {
                resultCb = new PluginResult(PluginResult.Status.OK, result);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, result);
            }
            resultCb.setKeepCallback(keepCallback);
            audioRecordingTimeOutCallBackContext.sendPluginResult(resultCb);
        }

    }


    /**
     * Called only from the recording listener for each amplitude sample.
     */
    private void audioRecordingAmplitudeResult(JSONObject result, boolean status, boolean keepCallback){
        if(audioRecordingAmplitudeCallBackContext != null) {
            PluginResult resultCb = null;
            if (status) {
                resultCb = new PluginResult(PluginResult.Status.OK, result);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, result);
            }
            resultCb.setKeepCallback(keepCallback);
            audioRecordingAmplitudeCallBackContext.sendPluginResult(resultCb);
        }
    }

    /**
     * Reads at most one row only to obtain the result's column names, which are present even for
     * an empty table. tableName is concatenated into the SQL, so it must be a plain table
     * identifier. The Contact transform result is discarded.
     */
    public boolean isColumnExistsInTable(String tableName, String columnName) {
        boolean exists = false;
        SQLiteDatabase db = SDKHelper.getSqliteDb();
        Cursor cursor = db.rawQuery("select * from " + tableName + " limit 1", null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                CursorTransformToObject.transform(cursor, Contact.class);
            } catch (Exception e) {
                Log.v(TAG, "isColumnExistsInTable:error:" + e);
            }
        }
        String[] names = cursor.getColumnNames();
        for (String name : names) {
            Log.e("check", name);
            if (name.equals(columnName)) {
                exists = true;
                break;
            }
        }
        cursor.close();
        return exists;
    }

    public void addColumnToTable(String tableName, String columnName, String columnType) {
        SQLiteDatabase db = SDKHelper.getSqliteDb();
        // SQLite raises an error when the column already exists, so isColumnExistsInTable is the
        // check to run first.
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + ";");
        Log.e("addColumn", "success");
    }

    public void dropTableByTableName(String tableName) {
        SQLiteDatabase db = SDKHelper.getSqliteDb();
        // IF EXISTS makes dropping a missing table a no-op rather than an error.
        db.execSQL("DROP TABLE IF EXISTS '" + tableName + "'");
    }

    /**
     * Action names for local storage calls. They must match the strings the JavaScript side passes
     * to execute.
     */
    private static class SQLActions {
        private static final String OPEN_DATABASE = "openDatabase";
        private static final String QUERY_SESSION = "querySession";
        private static final String QUERY_SESSION_BY_ROLE = "querySessionByRole";
        private static final String QUERY_MESSAGE = "queryMessage";
        private static final String DEL_MESSAGE = "delMessage";
        private static final String DEL_SESSION = "delSession";
        private static final String QUERY_ALL_SESSION_UNREAD_COUNT = "queryAllSessionUnreadCount";
        private static final String UPDATE_MESSAGE_READ_BY_MESSAGE_ID = "updateMessageReadByMsgId";
        private static final String UPDATE_NOTICE_BY_SESSION_ID = "updateNoticeBySessionId";
        private static final String UPLOAD_ORIGIN_IMAGE = "uploadOriginImage";
        private static final String GET_GROUP = "getGroup";
    }

    /**
     * Action names for SDK, recording and audio calls, matched exactly in execute.
     */
    private static class IMActions {
        private static final String LOGIN = "login";
        private static final String CONNECT_STATE = "connectState";
        private static final String LOGOUT = "logout";
        private static final String LOGOUT_SUCCESS = "onLogoutSuccess";
        private static final String SEND_MESSAGE = "sendMessage";
        private static final String MESSAGE_STATUS = "messageStatus";
        private static final String RECEIVE_MESSAGE = "receiveMessage";
        private static final String UPLOAD_FILE_COMPLETE = "uploadFileComplete";
        private static final String SET_GROUP_SILENCE = "setGroupSilence";
        private static final String ON_GET_OWN_GROUPS = "onGetOwnGroups";
        private static final String CREATE_GROUP = "createGroup";
        private static final String QUIT_GROUP = "quitGroup";
        private static final String INVITE_MEMBERS = "inviteMembers";
        private static final String MODIFY_GROUP = "modifyGroup";
        private static final String GET_USER_STATE = "getUserState";
        private static final String GET_CONNECT_STATE = "getConnectState";
        private static final String START_AUDIO_RECORDING = "startAudioRecording";
        private static final String STOP_AUDIO_RECORDING = "stopAudioRecording";
        private static final String AUDIO_RECORDING_TIME_OUT = "audioRecordingTimeOut";
        private static final String AUDIO_RECORDING_AMPLITUDE = "audioRecordingAmplitude";
        private static final String CHANGE_AUDIO_PLAY_STATUS = "changeAudioPlayStatus";
        private static final String CHANGE_MUTE_STATUS = "changeMuteStatus";//静音
        private static final String CHANGE_LOUD_SPEAKER = "changeLoudSpeaker";//扬声器
        private static final String BEGIN_PLAY_VOICE_MESSAGE = "beginPlayVoiceMessage";//播放语音
        private static final String END_PLAY_VOICE_MESSAGE = "endPlayVoiceMessage";//停止播放语音

    }

    /**
     * Answers createGroup once, since no keepCallback is set, so only the first result per
     * registration reaches JS.
     */
    public static void sendGroupMessage(JSONObject obj, boolean success) {
        if (groupCallBackContext != null) {
            if (success) {
                groupCallBackContext.success(obj);
            } else {
                groupCallBackContext.error(obj);
            }
        }
    }

    /**
     * Single reply to setGroupSilence, with no keepCallback.
     */
    public static void sendGroupSilence(JSONObject obj, boolean success) {
        if (groupSilenceCallBackContext != null) {
            if (success) {
                groupSilenceCallBackContext.success(obj);
            } else {
                groupSilenceCallBackContext.error(obj);
            }
        }
    }

    /**
     * Kept alive, so repeated group-list updates reach the onGetOwnGroups listener.
     */
    public static void sendGetOwnGroups(JSONObject cmd, boolean result) {
        if (ownGroupsCallBackContext != null) {
            PluginResult resultCb = null;
            if (result) {
                resultCb = new PluginResult(PluginResult.Status.OK, cmd);
            } else {
                resultCb = new PluginResult(PluginResult.Status.ERROR, cmd);
            }
            resultCb.setKeepCallback(true);
            ownGroupsCallBackContext.sendPluginResult(resultCb);
        }

    }

    /**
     * Single reply to quitGroup.
     */
    public static void sendQuitGroupMessage(JSONObject obj, boolean success) {
        if (quitGroupCallBackContext != null) {
            if (success) {
                quitGroupCallBackContext.success(obj);
            } else {
                quitGroupCallBackContext.error(obj);
            }
        }
    }

    /**
     * Single reply to inviteMembers.
     */
    public static void sendInviteGroupMessage(JSONObject obj, boolean success) {
        if (inviteMembersCallBackContext != null) {
            if (success) {
                inviteMembersCallBackContext.success(obj);
            } else {
                inviteMembersCallBackContext.error(obj);
            }
        }
    }

    /**
     * Single reply to modifyGroup.
     */
    public static void sendModifyGroupMessage(JSONObject obj, boolean success) {
        if (modifyGroupCallBackContext != null) {
            if (success) {
                modifyGroupCallBackContext.success(obj);
            } else {
                modifyGroupCallBackContext.error(obj);
            }
        }
    }

    /**
     * 是否前台运行
     */
    public static boolean getAppForeGround() {
        return isAppForeGround;
    }

    @Override
    public void onResume(boolean multitasking) {
        // Cordova calls this when the activity resumes, marking the app as in the foreground.
        isAppForeGround = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        // Cordova calls this when the activity pauses, marking the app as in the background.
        isAppForeGround = false;
    }

}
