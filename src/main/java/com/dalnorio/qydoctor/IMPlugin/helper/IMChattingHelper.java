/*
 * Connects the chat SDK to the Cordova plugin layer. Incoming chat messages, offline batches and
 * group notices all pass through postMessage. It parks them in a static list until setSyncOffline
 * turns syncing on, downloads image thumbnails and voice files first, then stores each message in
 * SQLite, forwards it to IMPlus and may raise a notification while the app is in the background.
 * Outgoing messages start in sendECMessage; images are scaled, thumbnailed and saved on a worker
 * thread, then sent and stored through the handler. ChatManagerListener records each send result
 * and its upload progress, sharing the messageId and oldPercent fields with the send path.
 */
package com.dalnorio.qydoctor.IMPlugin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalnorio.qydoctor.IMPlugin.IMPlus;
import com.dalnorio.qydoctor.IMPlugin.storage.GroupSql;
import com.dalnorio.qydoctor.IMPlugin.storage.IMessageSql;
import com.dalnorio.qydoctor.IMPlugin.storage.Response;
import com.dalnorio.qydoctor.IMPlugin.storage.ResponseStatus;
import com.dalnorio.qydoctor.IMPlugin.storage.SessionSql;
import com.dalnorio.qydoctor.IMPlugin.storage.domain.Group;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.LocalECMessage;
import com.dalnorio.qydoctor.IMPlugin.util.FileUtils;
import com.dalnorio.qydoctor.IMPlugin.util.JsonUtils;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECGroupOption;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;
import com.yuntongxun.ecsdk.im.group.ECInviterMsg;
import com.yuntongxun.ecsdk.im.group.ECJoinGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECQuitGroupMsg;
import com.yuntongxun.ecsdk.im.group.ECRemoveMemberMsg;
import com.yuntongxun.ecsdk.im.group.ECReplyInviteGroupMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the SDK's receive callbacks and its download callback; postMessage passes this
 * instance as the download listener, so finished thumbnail and voice downloads come back through
 * onDownloadMessageComplete.
 */
public class IMChattingHelper implements OnChatReceiveListener, ECChatManager.OnDownloadMessageListener {

    private static final String TAG = "IMChattingHelper";

    //图片原图的最大大小
    private static final int MAX_PHOTO_SIZE = 10000000;
    /**
     * Created on first use by getInstance and cleared by destroy, so the next getInstance after
     * destroy builds a fresh helper.
     */
    private static IMChattingHelper sInstance;
    //保存发送前的聊天信息
    private static List<ECMessage> messages = new ArrayList<>();
    /**
     * Target box for outgoing images; getScaledBitmap fits each image inside it using
     * calculateSampleSize and calculateAspectRatio.
     */
    private static final int DEFAULT_TARGET_WIDTH = 480;
    private static final int DEFAULT_TARGET_HEIGHT = 800;
    /**
     * Taken from SDKHelper at construction and cleared by destroy.
     */
    private ECChatManager mChatManager;
    /**
     * Send callback passed with each send made here; checkListener recreates it after destroy has
     * cleared it.
     */
    private ChatManagerListener mListener;
    private int mHistoryMsgCount;
    /**
     * Gate for postMessage: while false, each non-null message is parked in the static messages
     * list; setSyncOffline(true) opens the gate and replays the list.
     */
    private boolean isSyncOffline = false;
    /**
     * Id of the latest send, written by sendECMessage and again by the insert step of
     * preSendImage; ChatManagerListener uses it as the row id for non-image messages.
     */
    private String messageId = "";
    /**
     * Last upload percentage reported, shared by all uploads, so a progress event is forwarded
     * only when its percent differs from the previous event of any message.
     */
    private int oldPercent = 0;
    private boolean isFirstSync = false;

    /**
     * Runs the sends queued by preSendImage: what 0 carries the prepared ECMessage in obj and
     * sends it with the shared listener; what 1 is posted when no bitmap could be produced, and it
     * is only logged.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                //发送图片
                ECChatManager mECChatManager = ECDevice.getECChatManager();
                final ECMessage message = (ECMessage) msg.obj;
                // Covers a listener cleared by destroy between queueing the send and running it.
                checkListener();
                Log.d(TAG, "image userdata:" + message.getUserData());
                mECChatManager.sendMessage(message, mListener);
            } else if (1 == msg.what) {
                Log.d(TAG, "handleMessage: image error");
            }
        }
    };

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private IMChattingHelper() {
        mChatManager = SDKHelper.getECChatManager();
        mListener = new ChatManagerListener();
    }

    /**
     * Returns the shared helper, creating it on the first call or after destroy.
     */
    public static IMChattingHelper getInstance() {
        if (sInstance == null) {
            sInstance = new IMChattingHelper();
        }
        return sInstance;
    }

    /**
     * Logs the incoming message as JSON with HTML escaping turned off, so characters such as < and
     * = appear literally. It then passes the message to postMessage as not yet downloaded, which
     * starts a download first for images and voice.
     */
    @Override
    public void OnReceivedMessage(ECMessage msg) {
        System.out.println("receiveMessage");
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Log.d("ReceivedMessage",  gsonBuilder.create().toJson(msg, ECMessage.class));
        System.out.println(gsonBuilder.create().toJson(msg, ECMessage.class));
        postMessage(msg, false);
    }

    @Override
    public void onReceiveMessageNotify(ECMessageNotify ecMessageNotify) {
    }

    /**
     * Turns a group notice into a synthetic received text message with an empty body. The notice
     * details go into userData as a tips JSON with noticeType, nickName and member, and the
     * message then takes the same path through postMessage as any chat message.
     */
    @Override
    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage ecGroupNoticeMessage) {
        if (ecGroupNoticeMessage != null) {
            ECGroupNoticeMessage.ECGroupMessageType type = ecGroupNoticeMessage.getType();
            ECMessage ecMessage = ECMessage.createECMessage(ECMessage.Type.TXT);
            ECTextMessageBody ecMessageBody = new ECTextMessageBody("");
            //会话id，在这我设置group_id(根据message#getForm()反不同的会话id)
            String groupId = ecGroupNoticeMessage.getGroupId();
            // Types without a branch that fills them (QUIT, PROPOSE, REPLY_JOIN, CHANGE_ADMIN,
            // MODIFY_GROUP) leave all three empty; DISMISS sets only noticeType.
            String noticeType = "";
            String nickName = "";
            String member = "";
            if (type == ECGroupNoticeMessage.ECGroupMessageType.JOIN) {
                ECJoinGroupMsg joinGroupMsg = (ECJoinGroupMsg) ecGroupNoticeMessage;
                // A JOIN is reported with the same noticeType as REPLY_INVITE, so the plugin
                // cannot tell the two apart.
                noticeType = "replyInvite";
                nickName = joinGroupMsg.getNickName();
                member = joinGroupMsg.getMember();
                Log.v("OnReceive", joinGroupMsg.getNickName() + ":加入了组群：" + joinGroupMsg.getGroupName());
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.QUIT) {
                ECQuitGroupMsg quitGroupMsg = (ECQuitGroupMsg) ecGroupNoticeMessage;
                Log.v("OnReceive", quitGroupMsg.getNickName() + ":退出组群了" + quitGroupMsg.getGroupName());
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.INVITE) {
                ECInviterMsg inviterMsg = (ECInviterMsg) ecGroupNoticeMessage;
                noticeType = "groupInvite";
                nickName = inviterMsg.getNickName();
                member = inviterMsg.getMember();
                Log.v("OnReceive", inviterMsg.getAdmin() + "：邀请你加入组群" + inviterMsg.getGroupName());
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.PROPOSE) {

            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.REPLY_JOIN) {

            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.REMOVE_MEMBER) {
                ECRemoveMemberMsg removeMemberMsg = (ECRemoveMemberMsg) ecGroupNoticeMessage;
                noticeType = "removeMember";
                nickName = removeMemberMsg.getNickName();
                member = removeMemberMsg.getMember();
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.DISMISS) {
                noticeType = "groupDissmiss";
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.REPLY_INVITE) {
                ECReplyInviteGroupMsg replyInviteMsg = (ECReplyInviteGroupMsg) ecGroupNoticeMessage;
                noticeType = "replyInvite";
                nickName = replyInviteMsg.getNickName();
                member = replyInviteMsg.getMember();
                Log.v("OnReceive", replyInviteMsg.getNickName() + ":加入了组群：" + replyInviteMsg.getGroupName());
            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.CHANGE_ADMIN) {

            } else if (type == ECGroupNoticeMessage.ECGroupMessageType.MODIFY_GROUP) {

            }
            // nickName and member go through JSONObject.quote, so quotes or backslashes in them
            // cannot break the JSON; noticeType needs no quoting because it is always one of the
            // fixed literals above.
            String userData = "{\"type\":\"tips\",\"noticeType\":\"" + noticeType + "\",\"nickName\":"
                    + JSONObject.quote(nickName) + ",\"member\":" + JSONObject.quote(member) + "}";
            ecMessage.setBody(ecMessageBody);
            ecMessage.setUserData(userData);
            //消息来源为群组
            ecMessage.setFrom(groupId);
            //接收者为当前用户
            ecMessage.setTo(SDKHelper.getUserId());
            //接收消息，这里只可能是RECEIVE
            ecMessage.setDirection(ECMessage.Direction.RECEIVE);
            //设置消息状态为已接收
            ecMessage.setMsgStatus(ECMessage.MessageStatus.RECEIVE);
            //设置消息接收时间
            ecMessage.setMsgTime(ecGroupNoticeMessage.getDateCreated());
            //设置回话id
            ecMessage.setSessionId(groupId);
            // The id is the group id followed by the creation time, e.g. group G1 created at 1700
            // gives G11700, so two notices of one group with the same creation time share an id.
            ecMessage.setMsgId(groupId + ecGroupNoticeMessage.getDateCreated());
            postMessage(ecMessage, false);
        }
    }

    @Override
    public void onOfflineMessageCount(int count) {
        //离线消息数量
        this.mHistoryMsgCount = count;
    }

    @Override
    public int onGetOfflineMessage() {
        return -1;
    }

    /**
     * Each offline message goes through postMessage, so while isSyncOffline is false they are
     * parked in messages in arrival order.
     */
    @Override
    public void onReceiveOfflineMessage(List<ECMessage> list) {
        for (ECMessage msg : list) {
            postMessage(msg, false);
        }
    }

    @Override
    public void onReceiveOfflineMessageCompletion() {

    }

    @Override
    public void onServicePersonVersion(int version) {

    }

    @Override
    public void onReceiveDeskMessage(ECMessage ecMessage) {

    }

    @Override
    public void onSoftVersion(String version, int mode) {

    }

    /**
     * Handles both the thumbnail and voice downloads started in postMessage. An image whose
     * thumbnailFileUrl is null is treated as an original-image download: its local path is written
     * to its SQLite row and reported through uploadFileResult. Any other image gets a
     * thumbnailPath JSON in place of its localUrl and is reposted with isDownloaded true, so
     * postMessage stores it instead of downloading it again.
     */
    @Override
    public void onDownloadMessageComplete(ECError ecError, ECMessage ecMessage) {
        Gson gson = new Gson();
        Log.d("Type", ecMessage.getType().toString());
        Log.d("Total", gson.toJson(ecMessage, ECMessage.class));
        if (ECMessage.Type.IMAGE.equals(ecMessage.getType())) {
            ECImageMessageBody imageBody = (ECImageMessageBody) ecMessage.getBody();
            if (imageBody.getThumbnailFileUrl() == null) {
                // A failed original-image download is reported as uploadFailed with an empty
                // message id.
                if (ecError.errorCode != 200) {
                    //下载失败
                    IMPlus.uploadFileResult("uploadFailed", "", false);
                } else {
                    //原图下载成功
                    //---------------更新sqLite消息本地路径----------------
                    ECFileMessageBody messageBody = (ECFileMessageBody) ecMessage.getBody();
                    String localPath = messageBody.getLocalUrl();
                    //获取文件名
                    String fileName = localPath.split("/")[localPath.split("/").length - 1];
                    String thumbnailLocalUrl = FileUtils.IMESSAGE_IMAGE_THUMBNAILS + "/" + fileName;

                    //更新信息
                    String updateJsonString = "{\"thumbnailPath\":\"" + thumbnailLocalUrl
                            + "\",\"originPath\":\"" + imageBody.getLocalUrl() + "\"}";

                    Log.d(TAG+"@163",updateJsonString);
                    // Rewrites the stored paths of the row with this msgId; on success the
                    // original's local path is reported, on failure the fixed string
                    // updateSqliteFailed.
                    Response<String> updateImgMsgResponse = IMessageSql.updateMsgFileLocalUrl(SDKHelper.getSqliteDb(), ecMessage.getMsgId(), updateJsonString);
                    if (ResponseStatus.SUCCESS.equals(updateImgMsgResponse.getStatus())) {
                        //发送成功状态给插件
                        //原消息保留路径状态
                        IMPlus.uploadFileResult(localPath, ecMessage.getMsgId(), true);
                    } else {
                        IMPlus.uploadFileResult("updateSqliteFailed", ecMessage.getMsgId(), false);
                    }
                }
            } else {
                //缩略图下载
                //设置缩减图路径以及补齐后缀
                String localUrl = "{\"thumbnailPath\":\"" + imageBody.getLocalUrl() + "\"}";
                // From here the body's localUrl holds JSON rather than a path, and
                // getMessageBodyJsonString later stores it unchanged for images.
                imageBody.setLocalUrl(localUrl);
                //发送
                // A failed download is posted as no message, which postMessage reports as an error.
                postMessage(ecError.errorCode == 200 ? ecMessage : null, true);
            }
        } else if (ECMessage.Type.VOICE.equals(ecMessage.getType())) {
            // A voice download is reposted as downloaded so postMessage stores it. Its localUrl is
            // still the plain path set before the download, and getMessageBodyJsonString wraps it
            // with the duration.
            postMessage(ecError.errorCode == 200 ? ecMessage : null, true);
        }
    }

    //监听文件传输进度
    @Override
    public void onProgress(String msgId, int total, int progress) {
    }

    /**
     * Marks the message SENDING and records its id in messageId before dispatch. Images go to
     * preSendImage, which works on a background thread, so true only means the work was started.
     * Other types are sent directly, and their outcome arrives in ChatManagerListener. False is
     * returned only when starting throws.
     */
    public boolean sendECMessage(ECMessage message, CordovaInterface cordova) {
        try {
            message.setMsgStatus(ECMessage.MessageStatus.SENDING);
            // Must be set before preSendImage is called, because preSendImage captures this value
            // as the id its insert uses.
            messageId = message.getMsgId();
            if (message.getType().equals(ECMessage.Type.IMAGE)) {
                preSendImage(message, cordova);
            } else {
                // Non-image messages are sent at once on the calling thread, with the shared
                // listener.
                ECChatManager mECChatManager = ECDevice.getECChatManager();
                checkListener();
                mECChatManager.sendMessage(message, mListener);
                Log.e("ECSDK_Demo", "send message fail , e=");
            }
            return true;
        } catch (Exception e) {
            Log.e("ECSDK_Demo", "send message fail , e=" + e.getMessage());
            Log.e(TAG, "sendECMessage:error:" + e);
        }
        return false;
    }

    /**
     * On a new thread, scales the original, builds a compressed thumbnail and saves it under a
     * random UUID name in the thumbnail folder, recording that path on the body. It then hands the
     * send and the SQLite insert to the handler, in that order.
     */
    public void preSendImage(final ECMessage message, final CordovaInterface cordova) throws IOException {
        // The id this send began with, kept for the insert below: a later send changes messageId.
        final String sendMessageId = messageId;
        new Thread() {
            @Override
            public void run() {
                super.run();
                long startTime = System.currentTimeMillis();
                message.setMsgStatus(ECMessage.MessageStatus.SENDING);
                Gson gson = new Gson();
                ECImageMessageBody imageBody = (ECImageMessageBody) message.getBody();
                String originLocalPath = imageBody.getLocalUrl();
                // Null here means the file was too large, could not be measured or could not be
                // decoded; the handler then gets what 1, and nothing is sent or stored.
                Bitmap bitmap = getScaledBitmap(originLocalPath, cordova);
                if (bitmap == null) {
                    handler.sendEmptyMessage(1);
                } else {
                    Bitmap bitmapThumbnail = compressImageBySize(bitmap);
                    //获取唯一 thumbnail 文件名
                    String imageID = UUID.randomUUID().toString();
                    Log.d(TAG, "set uuid");
                    // The .jpg suffix matches the JPEG data that saveBitmapLocal writes, and the
                    // random UUID keeps thumbnails from overwriting one another.
                    String thumbnailLocalUrl = FileUtils.IMESSAGE_IMAGE_THUMBNAILS + "/" + imageID + ".jpg";
                    saveBitmapLocal(bitmapThumbnail, thumbnailLocalUrl);
                    Log.d(TAG, "saveBitmapLocal");
                    // The thumbnailFileUrl set here is what onSendMessageComplete later puts into
                    // the thumbnailPath/originPath JSON for this image.
                    imageBody.setThumbnailFileUrl(thumbnailLocalUrl);
                    long endTime = System.currentTimeMillis();
                    Log.d(TAG, "endTime::" + (endTime - startTime));
                    // The send is queued first, and the SQLite insert below is queued after it on the
                    // same handler, so the row is stored with the id the SDK gave the message. The
                    // send callback can still arrive before the row exists.
                    Message msg = handler.obtainMessage(0, message);
                    handler.sendMessage(msg);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //存入 sqliteDB
                            String jsonString = "{\"thumbnailPath\":\"" + thumbnailLocalUrl
                                    + "\",\"originPath\":\"" + originLocalPath + "\"}";
                            Log.d(TAG, jsonString);
                            // The insert is passed the message id the send began with, and only then is
                            // messageId updated to the id the SDK gave.
                            Response<Long> messageResponse = IMessageSql.insertIMessage(SDKHelper.getSqliteDb(), message, sendMessageId, jsonString);
                            messageId = message.getMsgId();
                            if (ResponseStatus.SUCCESS.equals(messageResponse.getStatus())) {
                                // The new row id is put on the message before conversion, so the
                                // plugin receives the database id with the message.
                                message.setId(messageResponse.getData());
                                Log.d(TAG, "preSendImage");
                                //转译成LocalECMessage 并打包发给插件
                                LocalECMessage localECMessage = new LocalECMessage()
                                        .fromECMessage(message, false);
                                //替换原消息中的localurl
                                localECMessage.setBody(jsonString);
                                // The body sent to the plugin is the paths JSON rather than the
                                // SDK's localUrl.
                                IMPlus.sendSendResult(gson.toJson(localECMessage), true);
                            } else {
                                //发送失败状态给插件
                                Log.d(TAG, gson.toJson(messageResponse));
                                IMPlus.sendSendResult("insert Error", false);
                            }
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * Recreates the send listener if destroy has cleared it; it is called before each send made
     * here.
     */
    private void checkListener() {
        if (mListener == null)
            mListener = new ChatManagerListener();
    }

    /**
     * 获取信息中 图片路径已经语音路径
     *
     * @param message ECMessage
     * @return json 字符串形式
     */
    private String getMessageBodyJsonString(ECMessage message) {

        // Text and other types give an empty string. For an image, the body's localUrl is returned
        // unchanged, and callers set it to a paths JSON before calling. For voice a JSON is built,
        // e.g. {"audioFilePath":"/v/x.amr","duration":"3"}, with the duration quoted as a string.
        String jsonString = "";
        if (message.getType().equals(ECMessage.Type.IMAGE)) {
            Log.d(TAG, "message id:" + message.getId());
            ECImageMessageBody imageBody = (ECImageMessageBody) message.getBody();
            jsonString = imageBody.getLocalUrl();
        }
        if (message.getType().equals(ECMessage.Type.VOICE)) {
            ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) message.getBody();
            jsonString = "{\"audioFilePath\":\"" + voiceBody.getLocalUrl() + "\",\"duration\":\""
                    + voiceBody.getDuration() + "\"}";
        }
        return jsonString;
    }

    /**
     * Drops the listener and chat manager, discards any parked messages without delivering them
     * and closes the sync gate, then clears sInstance so the next getInstance starts over.
     */
    public void destroy() {
        this.mListener = null;
        this.mChatManager = null;
        this.isFirstSync = false;
        sInstance = null;
        messages.clear();
        this.isSyncOffline = false;
    }

    /**
     * Replays parked messages in arrival order and then empties the list; it depends on
     * isSyncOffline being true, so that postMessage processes each one instead of parking it
     * again.
     */
    public void postSavedMessage() {
        for (ECMessage message : messages) {
            postMessage(message, false);
        }
        messages.clear();
    }

    /**
     * The single path for incoming messages. A null message is reported to the plugin as
     * messageIsNull, and before sync is on a message is parked. An image or voice not yet
     * downloaded gets a random local file name and a download, which comes back here with
     * isDownloaded true. Any other message is stored in SQLite and forwarded to the plugin, and in
     * the background it may raise a notification.
     */
    private void postMessage(ECMessage message, boolean isDownloaded){
        try {
            JSONObject jsonObject = new JSONObject();
            if (message == null) {
                jsonObject.put("errorMessage", "messageIsNull");
                IMPlus.sendReceiveMessage(jsonObject, false);
            } else if (!isSyncOffline) {
                //离线拉去完成之前的消息保留在数组中
                messages.add(message);
            } else {
                Gson gson = new Gson();
                Log.w("PostMessage", gson.toJson(message));
                if (!isDownloaded && message.getType().equals(ECMessage.Type.IMAGE)) {
                    ECImageMessageBody imageMessageBody = (ECImageMessageBody) message.getBody();
                    String suffix = imageMessageBody.getFileExt();
                    String uuID = UUID.randomUUID().toString();
                    // E.g. an image with extension png gets the thumbnail folder plus a UUID and
                    // .png, so two downloads never share a file name.
                    imageMessageBody.setLocalUrl(FileUtils.IMESSAGE_IMAGE_THUMBNAILS + "/" + uuID + "." + suffix);
                    ECChatManager eChatManager = SDKHelper.getECChatManager();
                    //下载缩减图
                    eChatManager.downloadThumbnailMessage(message, this);
                }else if (!isDownloaded && message.getType().equals(ECMessage.Type.VOICE)) {
                    ECVoiceMessageBody voiceMessageBody = (ECVoiceMessageBody) message.getBody();
                    String suffix = voiceMessageBody.getFileExt();
                    String uuID = UUID.randomUUID().toString();
                    voiceMessageBody.setLocalUrl(FileUtils.IMESSAGE_VOICE + "/" + uuID + "." + suffix);
                    ECChatManager eChatManager = SDKHelper.getECChatManager();
                    //下载语音
                    eChatManager.downloadMediaMessage(message, this);
                } else {
                    Response<Long> messageResponse;
                    // The full message JSON goes to the plugin whether or not the insert succeeds;
                    // only the success flag and errorMessage differ.
                    String jsonMsg = JsonUtils.toJSONString(message);
                    //生成 json
                    jsonObject.put("ecMessage", jsonMsg);
                    //存入 sqliteDB
                    String jsonString = getMessageBodyJsonString(message);
                    // A received message is stored under its own msgId, never the id of a send.
                    messageResponse = IMessageSql.insertIMessage(SDKHelper.getSqliteDb(), message, "", jsonString);
                    if (ResponseStatus.SUCCESS.equals(messageResponse.getStatus())) {
                        IMPlus.sendReceiveMessage(jsonObject, true);
                    } else {
                        jsonObject.put("errorMessage", "insertIMessageFail");
                        IMPlus.sendReceiveMessage(jsonObject, false);
                    }
                    // Notifications are considered only when the app is not in the foreground.
                    if (!IMPlus.getAppForeGround()) {
                        boolean shouldNotice = true;
                        //判断消息来源
                        String sessionCode = SessionSql.getRealCode(message.getTo());
                        //如果对方是群
                        if (sessionCode.startsWith("g")) {
                            //群聊开启免打扰时，仅在 @ 当前用户时通知
                            Group group = GroupSql.getGroup(SDKHelper.getSqliteDb(), message.getTo());
                            // A group with no local row counts as not silenced, so it still
                            // notifies.
                            if (group != null && !group.getIsNotice())
                                shouldNotice = atUser(message);
                        }
                        if (shouldNotice) {
                            NotificationHelper.getInstance().showCustomNewMessageNotification(message);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception on this path is only logged, and the caller sees no failure.
            Log.e(TAG, "postMessage:error:" + e);
        }
    }

    /**
     * Reads the image twice. The first pass uses inJustDecodeBounds to get its size without
     * allocating pixels, and it rejects the image as imageTooLarge when available() exceeds
     * MAX_PHOTO_SIZE bytes, or as sizeNotFit when no dimensions were found. The second pass
     * decodes with a sample size, and the result is scaled exactly to the box from
     * calculateAspectRatio.
     */
    private Bitmap getScaledBitmap(String originLocalPath, CordovaInterface cordova) {
        //第一次读取bitmap边界尺寸信息
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream is = null;
        Bitmap bitmap = null;
        //检查文件大小是否合格
        try {
            is = FileUtils.getInputStreamFromUriString(originLocalPath, cordova);
            // The size is read before the decode consumes the stream.
            int size = is.available();
            BitmapFactory.decodeStream(is, null, opt);
            if (size > MAX_PHOTO_SIZE) {
                IMPlus.sendSendResult("imageTooLarge", false);
                return bitmap;
            }
        } catch (IOException e) {
            Log.e(TAG, "getScaledBitmap:error:" + e);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "getScaledBitmap:error:" + e);
                }
        }
        //检查图片边界参数（处理出错图片）
        if (opt.outWidth == 0 || opt.outHeight == 0) {
            // An unreadable stream leaves outWidth and outHeight at 0, so an IOException in the
            // first pass also ends here.
            IMPlus.sendSendResult("sizeNotFit", false);
            return bitmap;
        }
        //按比例计算目标 Bitmap 参数
        int[] realSize = calculateAspectRatio(opt.outWidth, opt.outHeight);
        //第二次读文件，生成目标尺寸图片
        opt.inJustDecodeBounds = false;
        // Computed from the first pass's bounds before the second decode runs. E.g. 2000x1000
        // against 480x800 has a wider ratio (2.0 > 0.6), so the sample size is 2000/480 = 4 and
        // the decode gives 500x250.
        opt.inSampleSize = calculateSampleSize(opt.outWidth, opt.outHeight,
                DEFAULT_TARGET_WIDTH, DEFAULT_TARGET_HEIGHT);
        try {
            is = FileUtils.getInputStreamFromUriString(originLocalPath, cordova);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
            Log.e(TAG, "getScaledBitmap:error:" + e);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "getScaledBitmap:error:" + e);
                }
        }
        if (bitmap == null)
            return bitmap;
        // The sampled bitmap is only roughly sized, so it is scaled to realSize, e.g. 500x250
        // becomes 480x240 for a 2000x1000 original.
        return Bitmap.createScaledBitmap(bitmap, realSize[0], realSize[1], true);
    }

    /**
     * Returns a truncated integer divisor taken along the relatively longer side. A source with a
     * wider ratio than the target is divided by width, otherwise by height; e.g. 1000x3000 against
     * 480x800 gives 3000/800 = 3. A source smaller than the target gives 0, which BitmapFactory
     * treats as 1.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight,
                                          int dstWidth, int dstHeight) {
        final float srcRatio = (float) srcWidth / srcHeight;
        final float dstRatio = (float) dstWidth / dstHeight;
        if (srcRatio > dstRatio) {
            return srcWidth / dstWidth;
        } else {
            return srcHeight / dstHeight;
        }
    }

    /**
     * Fits the image inside the 480x800 box while keeping its ratio. With both constants positive
     * only the last branch runs: e.g. 600x2000 (ratio 0.3 < 0.6) keeps height 800 and gets width
     * 800*600/2000 = 240, while an exact 0.6 ratio returns 480x800. Small images are scaled up as
     * well.
     */
    public int[] calculateAspectRatio(int origWidth, int origHeight) {
        int newHeight = DEFAULT_TARGET_HEIGHT;
        int newWidth = DEFAULT_TARGET_WIDTH;
        // If no new width or height were specified return the original bitmap
        if (newWidth <= 0 && newHeight <= 0) {
            newWidth = origWidth;
            newHeight = origHeight;
        }
        // Only the width was specified
        else if (newWidth > 0 && newHeight <= 0) {
            newHeight = (newWidth * origHeight) / origWidth;
        }
        // only the height was specified
        else if (newWidth <= 0 && newHeight > 0) {
            newWidth = (newHeight * origWidth) / origHeight;
        }
        // Both a positive width and a positive height: keep the image's aspect ratio.
        else {
            double newRatio = newWidth / (double) newHeight;
            double origRatio = origWidth / (double) origHeight;
            // The image is wider than the target: keep the width and scale the height.
            if (origRatio > newRatio) {
                newHeight = (newWidth * origHeight) / origWidth;
            }
            // The image is taller than the target: keep the height and scale the width.
            else if (origRatio < newRatio) {
                newWidth = (newHeight * origWidth) / origHeight;
            }
        }
        return new int[]{newWidth, newHeight};
    }

    /**
     * Builds the thumbnail bitmap. If the JPEG at quality 100 is larger than 1024 KB, the image
     * first passes through compressImageByQuality. The encoded bytes are then decoded again with a
     * sample size that brings a landscape image near 170 px wide, or a portrait one near
     * maxHeight.
     */
    private Bitmap compressImageBySize(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        if (baos.toByteArray().length / 1024 > 1024) {
            baos.reset();
            long quantityCompressStartTime = System.currentTimeMillis();
            image = compressImageByQuality(image);
            Log.d(TAG,"quantityCompressTime:" + (System.currentTimeMillis() - quantityCompressStartTime) );
            // baos is refilled from the reduced image, so the bounds read and the final decode
            // below both work on the smaller version.
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;
        // Bounds-only decode: no pixels are produced; it just fills outWidth and outHeight from
        // the encoded bytes.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        int width = 170;
        // The height ratio is integer division, so a landscape image gives 0 and a 266x800 image
        // gives 3 (maxHeight = 510).
        float maxHeight = width * (image.getHeight() / image.getWidth());// 设置高度
        float maxWidth = width;
        int be = 1;
        // E.g. 480x270: w > h and 480 > 170, so be = (int)(480/170) = 2 and the decode gives
        // 240x135; a square image matches neither branch and keeps be = 1.
        if (w > h && w > maxWidth) {
            be = (int) (newOpts.outWidth / maxWidth);
        } else if (w < h && h > maxHeight) {
            be = (int) (newOpts.outHeight / maxHeight);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;// 设置采样率

        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        return bitmap;
    }

    /**
     * Re-encodes at falling JPEG quality until the bytes are at most 1024 KB or the quality runs
     * out, then decodes the last bytes back into a bitmap. The first pass at 100 only measures;
     * after that quality goes 50, 45, 40, 36, 32 and so on, each divided by 1.1 and truncated, and
     * the lowest tried is 1.
     */
    public static Bitmap compressImageByQuality(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 50;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.toByteArray().length / 1024 > 1024 && options > 0) {// 循环判断如果压缩后图片是否大于1M,大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options = (int) (options / 1.1);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
    }

    /**
     * Writes the bitmap as JPEG at quality 50 to a file created through FileUtils;
     * try-with-resources closes the stream even when compress or flush fails, and an IOException
     * is only logged.
     */
    public void saveBitmapLocal(Bitmap bitmap, String url){
        File thumbnail = FileUtils.createFile(url);
        try (FileOutputStream fileOutputStream = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapLocal:error:" + e);
        }
    }

    /**
     * Receives the outcome and upload progress of each message sent with mListener; as an inner
     * class it reads and writes the outer messageId and oldPercent.
     */
    private class ChatManagerListener implements ECChatManager.OnSendMessageListener {
        ChatManagerListener() {
        }

        //发送消息状态回调通知
        @Override
        public void onSendMessageComplete(ECError error, ECMessage message) {
            try {
                if (message == null) {
                    IMPlus.sendSendResult("SendMessageCompleteFail", false);
                } else {
                    // userData must parse as a JSON object: it is read into a map, given errorCode
                    // and errorDescription keys, and written back, so the plugin sees the SDK
                    // result inside userData.
                    Gson gson = new Gson();
                    //拿取未改变的userData
                    Map<String,Object> userDataMap = gson.fromJson(message.getUserData(), Map.class);
                    //填入状态码以及描述
                    userDataMap.put("errorCode", error.errorCode);
                    userDataMap.put("errorDescription", error.errorMsg);
                    //然后装载进入当前的ECmessage
                    message.setUserData(gson.toJson(userDataMap));
                    //改变图片的本地路径
                    if (message.getType().equals(ECMessage.Type.IMAGE)) {
                        ECImageMessageBody imageMessageBody = (ECImageMessageBody) message.getBody();
                        //更新信息
                        String localUrlJson = "{\"thumbnailPath\":\"" + imageMessageBody.getThumbnailFileUrl()
                                + "\",\"originPath\":\"" + imageMessageBody.getLocalUrl() + "\"}";
                        // The image's localUrl is replaced by a JSON of thumbnail and original
                        // paths, which getMessageBodyJsonString then returns unchanged.
                        imageMessageBody.setLocalUrl(localUrlJson);
                    }
                    //获取LocalUrl地址
                    String jsonString = getMessageBodyJsonString(message);
                    //判断消息发送结果
                    if (error.errorCode == 200) {
                        // 200 is the only code counted as delivered; any other code marks the
                        // message FAILED.
                        message.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
                    } else {
                        message.setMsgStatus(ECMessage.MessageStatus.FAILED);
                    }
                    // An image's row was stored under its own msgId by preSendImage, and a later
                    // send may have changed messageId since.
                    IMessageSql.insertIMessage(SDKHelper.getSqliteDb(), message,
                            message.getType().equals(ECMessage.Type.IMAGE) ? message.getMsgId() : messageId, jsonString);
                    // Images get a status event through sendMessageStatusResult with a success
                    // flag of true even when the send failed, the outcome showing in msgStatus and
                    // the errorCode in userData; other types use sendSendResult with the real
                    // success flag.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("messageType", message.getType());
                    jsonObject.put("ecMessage", JsonUtils.msgToJSONString(message));

                    if (error.errorCode == 200) {
                        if (message.getType().equals(ECMessage.Type.IMAGE)) {
                            IMPlus.sendMessageStatusResult(jsonObject, true);
                        } else {
                            //原消息保留路径状态
                            IMPlus.sendSendResult(JsonUtils.msgToJSONString(message), true);
                        }
                    } else {
                        if (message.getType().equals(ECMessage.Type.IMAGE)) {
                            IMPlus.sendMessageStatusResult(jsonObject, true);
                        } else {
                            //原消息保留路径状态
                            IMPlus.sendSendResult(JsonUtils.msgToJSONString(message), false);
                        }
                    }
                    Log.d(TAG, "SendMessageComplete");
                }
            } catch (Exception e) {
                Log.e(TAG, "onSendMessageComplete:error:" + e);
            }
        }

        //监听文件传输进度
        @Override
        public void onProgress(String msgId, int total, int progress) {
            try {
                // progress * 100L is computed as a long, so large byte counts cannot overflow int
                // before the division, e.g. 30,000,000 of 40,000,000 gives 75.
                int percent = (int) (progress * 100L / total);
                // Forwards only a change of percent, which limits events to one per percent step;
                // oldPercent is shared by all uploads.
                if (percent != oldPercent) {
                    JSONObject uploadObject = new JSONObject();
                    uploadObject.put("messageType", "IMAGE_PROGRESS");
                    // The progress payload is a JSON string nested in the event, e.g.
                    // {"msgId":"m1","percent":"25"}, with percent quoted as a string.
                    uploadObject.put("ecMessage", "{\"msgId\":\"" + msgId + "\",\"percent\":\"" + percent + "\"}");
                    IMPlus.sendMessageStatusResult(uploadObject, true);
                }
                oldPercent = percent;
                Log.d(TAG, "onProgress" + percent);
            } catch (JSONException e) {
                Log.d(TAG, "处理发送文件IM消息的时候进度回调 ERROR");
            }

        }
    }

    /**
     * A rule of true means notifications on (NORMAL), false means SILENCE. Only after the SDK
     * answers 200 is the local group row updated so isNotice matches the rule, and postMessage
     * reads it when deciding on notifications. Any other code leaves the row unchanged and reports
     * FAIL with that code.
     */
    public void setGroupSilence(String groupID, boolean rule) {
        final ECGroupOption option = new ECGroupOption(groupID);
        if (rule) {
            option.setRule(ECGroupOption.Rule.NORMAL);
        } else {
            option.setRule(ECGroupOption.Rule.SILENCE);
        }

        ECGroupManager ecGroupManager = ECDevice.getECGroupManager();
        ecGroupManager.setGroupMessageOption(option,
                new ECGroupManager.OnSetGroupMessageOptionListener() {
                    @Override
                    public void onSetGroupMessageOptionComplete(ECError ecError,
                                                                String groupId) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            if (ecError.errorCode == 200) {
                                jsonObject.put("result", "SUCCESS");
                                jsonObject.put("errorCode", ecError.errorCode);
                                Group group = GroupSql.getGroup(SDKHelper.getSqliteDb(), groupId);
                                group.setIsNotice(option.getRule().equals(ECGroupOption.Rule.NORMAL));
                                GroupSql.insertGroup(SDKHelper.getSqliteDb(), group, true, false, true, false);
                                IMPlus.sendGroupSilence(jsonObject, true);
                            } else {
                                jsonObject.put("result", "FAIL");
                                jsonObject.put("errorCode", ecError.errorCode);
                                IMPlus.sendGroupSilence(jsonObject, false);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

    }

    /**
     * Sets the gate before replaying, so with true the parked messages are processed in order
     * instead of being parked again.
     */
    public void setSyncOffline(boolean syncOffline) {
        this.isSyncOffline = syncOffline;
        postSavedMessage();
    }

    /**
     * True only for a text message whose body has the @ flag set; no other type counts as a
     * mention, so in a silenced group images and voice raise no notification.
     */
    public static boolean atUser(ECMessage message) {
        return message.getType() == ECMessage.Type.TXT && ((ECTextMessageBody) message.getBody()).isAt();
    }
}
