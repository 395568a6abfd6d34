/*
 * Posts system notifications for incoming IM messages and cancels them later. init stores the
 * Context that every show and cancel method reads, so it must run before any of them.
 * showCustomNewMessageNotification sends a broadcast first, then picks a tap target from the app's
 * tasks. It resolves a title from the message's JSON user data and takes the ticker and body from
 * getTickerText and getContentText. Each notification takes the next id from notify_id, and
 * forceCancelNotification later walks that same range to clear them.
 */
package com.dalnorio.qydoctor.IMPlugin.helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.LocalUserData;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.StandardUserDto;
import com.dalnorio.qydoctor.IMPlugin.util.NotificationUtil;
import com.dalnorio.qydoctor.R;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.util.List;

/**
 * Description: 显示通知栏
 */
public class NotificationHelper {
    /**
     * Starts at 1 and grows by one per posted notification, serving as both the notification id
     * and the PendingIntent request code. After three notifications it is 4, and ids 1 to 3 are in
     * use.
     */
    private int notify_id = 1;
    private Context mContext;

    private NotificationHelper() {
    }

    public static final int NOTIFY_ID_PUSHCONTENT = 0x23;
    public static NotificationHelper mInstance;

    /**
     * Lazily creates the single shared instance on first call; every later call returns that same
     * object.
     */
    public static NotificationHelper getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationHelper();
        }
        return mInstance;
    }

    /**
     * Sets the context on the shared instance rather than a new one, so later getInstance()
     * callers see it.
     */
    public static void init(Context ctx) {
        NotificationHelper.getInstance().mContext = ctx;
    }


    /**
     * 显示通知栏
     */
    public final void showCustomNewMessageNotification(ECMessage message) {
        Gson gson = new Gson();

        if (null != message) {
            // This broadcast goes out for every non-null message, before the tap target or any
            // text is worked out.
            Intent intent = new Intent("com.dalnorio.qydoctor.IMPlus.showCustomNewMessageNotification");
            mContext.sendBroadcast(intent);
            Intent localIntent = null;
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The tap intent is the base intent of the app's first task, so tapping returns to
                // that task rather than a fixed activity. With no task listed, the app's launch
                // intent is used.
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                localIntent = tasks.isEmpty()
                        ? mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName())
                        : tasks.get(0).getTaskInfo().baseIntent;
            } else {
                // Before Lollipop, the most recent task's base intent is the tap target instead.
                localIntent = am.getRecentTasks(1, 0).get(0).baseIntent;
            }
            // Each notification's request code is its own id, so FLAG_ONE_SHOT lets each pending
            // intent be sent once.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notify_id, localIntent, PendingIntent.FLAG_ONE_SHOT);
            // The SDK's nickname is the default title; the try block below may replace it.
            String nickname = message.getNickName();


            try {
                // Any exception in this block, including a JSON parse failure, is logged and
                // leaves the nickname as set so far.
                LocalUserData userData = gson.fromJson(message.getUserData(), LocalUserData.class);

                //如果是讨论组
                if (message.getSessionId().startsWith("gg")){
                    // A group title is the user data's user name with 群 appended once: "Ward"
                    // becomes "Ward群", while "Ward群" stays as is. An empty or missing user name
                    // keeps the SDK nickname.
                    if(userData != null&& userData.getUserName()!=null && !userData.getUserName().isEmpty()){
                        nickname = userData.getUserName();
                        if (!nickname.endsWith("群")){
                            nickname = nickname + "群";
                        }
                    }
                }
                else{
                    // In a one-to-one session, the sender's name is tried in this order: visit
                    // name, pet name, plain name. The first non-empty one wins, and getContentText
                    // uses the same order.
                    StandardUserDto userDto = userData.getSender();
                    if (userDto != null) {
                        if (userDto.getVisitName() != null && !userDto.getVisitName().isEmpty()) {
                            nickname = userDto.getVisitName();
                        } else if (userDto.getUserPetname() != null && !userDto.getUserPetname().isEmpty()) {
                            nickname = userDto.getUserPetname();
                        } else if (userDto.getName() != null && !userDto.getName().isEmpty()) {
                            nickname = userDto.getName();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Notification", ex.getMessage());
            }


            // The app icon is used, and the resolved nickname is passed alongside the ticker and
            // body texts.
            Notification notification = NotificationUtil.buildNotification(
                    mContext,
                    R.drawable.icon,
                    getTickerText(mContext, message),
                    nickname,
                    getContentText(mContext, message),
                    pendingIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击自动消失
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Post-increment: this notification uses the current id and the next one gets id+1, so
            // earlier notifications stay visible instead of being replaced.
            notificationManager.notify(notify_id++, notification);
        }

    }

    /**
     * Picks a string resource by message type and formats it with the SDK nickname. TXT, IMAGE,
     * VOICE and FILE each have a resource; any other type shows the app name.
     */
    public final String getTickerText(Context context, ECMessage ecMessage) {
        return ecMessage.getType() == ECMessage.Type.TXT
                ? context.getResources().getString(R.string.text_type, ecMessage.getNickName())
                :
                ecMessage.getType() == ECMessage.Type.IMAGE
                        ? context.getResources().getString(R.string.img_type, ecMessage.getNickName())
                        : ecMessage.getType() == ECMessage.Type.VOICE
                        ? context.getResources().getString(R.string.voice_type, ecMessage.getNickName())
                        : ecMessage.getType() == ECMessage.Type.FILE
                        ? context.getResources().getString(R.string.file_type, ecMessage.getNickName())
                        : context.getResources().getString(R.string.app_name);
    }

    /**
     * Builds the notification body. User data that does not parse counts as absent.
     */
    public final String getContentText(Context context, ECMessage ecMessage) {
        // Every branch below assigns this before the return.
        String contentText;

        if (ecMessage.getType() == ECMessage.Type.TXT) {
            ECTextMessageBody body = (ECTextMessageBody) ecMessage.getBody();
            String nickname = "";
            //如果是讨论组
            if (ecMessage.getSessionId().startsWith("gg")) {

                Gson gson = new Gson();
                LocalUserData userData = null;
                try {
                    userData = gson.fromJson(ecMessage.getUserData(), LocalUserData.class);
                } catch (JsonParseException e) {
                    Log.e("Notification", "getContentText:error:" + e);
                }
                // Empty, absent or unreadable user data leaves userData null, so nickname stays "".
                // The message "hi" then shows as ":hi".
                StandardUserDto userDto = userData != null ? userData.getSender() : null;
                if (userDto != null) {
                    if (userDto.getVisitName() != null && !userDto.getVisitName().isEmpty()) {
                        nickname = userDto.getVisitName();
                    } else if (userDto.getUserPetname() != null && !userDto.getUserPetname().isEmpty()) {
                        nickname = userDto.getUserPetname();
                    } else if (userDto.getName() != null && !userDto.getName().isEmpty()) {
                        nickname = userDto.getName();
                    }
                }
                // For an @-mention, the message text is hidden and only the nickname plus the
                // is_at resource string is shown.
                if(body.isAt()){
                    contentText = nickname + context.getResources().getString(R.string.is_at) ;
                }
                else {
                    contentText = nickname + ":" + body.getMessage();
                }
            } else {
                // A text message outside a group shows its body alone, with no sender prefix.
                contentText = body.getMessage();
            }
        } else if (ecMessage.getType() == ECMessage.Type.FILE) {
            // File, image and voice reuse the ticker's resource strings but pass no nickname
            // argument.
            contentText = context.getResources().getString(R.string.file_type);
        } else if (ecMessage.getType() == ECMessage.Type.IMAGE) {
            contentText = context.getResources().getString(R.string.img_type);
        } else if (ecMessage.getType() == ECMessage.Type.VOICE) {
            contentText = context.getResources().getString(R.string.voice_type);

        } else {
            // Any other type shows its text body, or the app name when it has none.
            contentText = ecMessage.getBody() instanceof ECTextMessageBody
                    ? ((ECTextMessageBody) ecMessage.getBody()).getMessage()
                    : context.getResources().getString(R.string.app_name);
        }
        return contentText;
    }

    /**
     * Filled lazily by checkNotification and read by cancelCCPNotification.
     */
    private static NotificationManager mNotificationManager;


    /**
     * Cancels only id 0, which notify_id never hands out because it starts at 1.
     */
    private void cancel() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            nm.cancel(0);
        }
    }


    /**
     * 强制取消通知栏
     */
    public final void forceCancelNotification() {
        // Cancels ids 0 and NOTIFY_ID_PUSHCONTENT, and every id taken from notify_id.
        cancel();
        NotificationManager ns = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != ns) {
            ns.cancel(NOTIFY_ID_PUSHCONTENT);
            // Covers ids from 1 up to but not including notify_id. The counter is not reset, so a
            // later call repeats this range plus any newer ids.
            for (int id = 1; id < notify_id; id++) {
                ns.cancel(id);
            }
        }
    }

    public final void showKickoffNotification(final Context context, String kickofftext) {

    }

    private void checkNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Cancels any id the caller gives. checkNotification creates the cached manager first, which
     * relies on init having set the context.
     */
    public static void cancelCCPNotification(int nid) {
        NotificationHelper.getInstance().checkNotification();
        mNotificationManager.cancel(nid);
    }
}
