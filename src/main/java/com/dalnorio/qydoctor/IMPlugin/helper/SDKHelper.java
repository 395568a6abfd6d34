/*
 * Drives the IM SDK's lifecycle for a Cordova plugin. params stores the user id and callback. init
 * registers the proximity sensor and headset receiver, then either initializes the SDK or goes
 * straight to onInitialized, which reads keys from resources and logs in. The connection state
 * lives in mConnect on the shared instance; the connect listener updates it and reports it through
 * the callback and IMPlus. The class also holds the local message database handle and switches
 * audio between speaker and earpiece on sensor and headset events, and logout and release undo
 * what init set up.
 */
package com.dalnorio.qydoctor.IMPlugin.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.IMPlus;
import com.dalnorio.qydoctor.R;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: SDK应用助手类
 * --------获取ECDevice单例
 *
 */
public class SDKHelper extends BroadcastReceiver implements ECDevice.InitListener, ECDevice.OnECDeviceConnectListener, ECDevice.OnLogoutListener, SensorEventListener {
    /**
     * These key fields are empty until onInitialized fills them from string resources, which it
     * does again on every login.
     */
    public static String APP_KEY = "";
    public static String APP_PATIENT_KEY = "";
    public static String APP_TOKEN = "";
    public static String CONNECT_STATE = "";

    /**
     * While true, onSensorChanged leaves audio routing alone. init and a headset plug-in set it
     * true, an unplug sets it false, and changeAudioPlayStatus sets the inverse of its argument.
     */
    private static boolean isCategoryFixed;
    private static String userId;
    /**
     * The connect listener and onError report to this callback, so params with a callback has to
     * come before init.
     */
    private static CallbackContext callbackContext;
    public static DatabaseHelper databaseHelper;
    public static SQLiteDatabase sqliteDb;

    private static SDKHelper sInstance;

    public static SDKHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SDKHelper();
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Marked volatile so a listener callback's write is visible to any thread reading
     * getConnectState. It starts as CONNECT_FAILED, so a logout before any login only reports
     * success.
     */
    private volatile ECDevice.ECConnectState mConnect = ECDevice.ECConnectState.CONNECT_FAILED;

    public static final String TAG = "SDKHelper";

    public static void params(String userid, CallbackContext callbackContext) {
        SDKHelper.userId = userid;
        SDKHelper.callbackContext = callbackContext;
    }

    /**
     * This overload keeps whatever callback was stored before.
     */
    public static void params(String userid) {
        SDKHelper.userId = userid;
    }

    public static String getUserId() {
        return userId;
    }


    /**
     * 初始化本地消息数据库
     */
    public static void initDataBaseHelperInstance(Context context) {
        databaseHelper = new DatabaseHelper(context);
        if (sqliteDb != null) {
            // Clearing the cached handle makes the next getSqliteDb open a database from the new
            // helper.
            sqliteDb = null;
        }
        // Opens, creating or upgrading as needed, the database now; the returned handle is not
        // kept.
        databaseHelper.getReadableDatabase();
    }

    public static SQLiteDatabase getSqliteDb() {
        // Requires initDataBaseHelperInstance to have run, since the handle is opened from
        // databaseHelper on first use.
        if (sqliteDb == null) {
            sqliteDb = databaseHelper.getWritableDatabase();
        }
        return sqliteDb;
    }

    /**
     * 关闭数据库连接
     */
    public static void closeDb() {
        if (sqliteDb != null) {
            sqliteDb.close();
            // Nulled after closing so the next getSqliteDb opens a fresh handle.
            sqliteDb = null;
        }
    }


    /**
     * 用户初始化SDK
     *
     */
    public void init(Context ctx) {
        init(ctx, ECInitParams.LoginMode.AUTO);
    }

    /**
     * 用户初始化SDK
     *
     */
    public void init(Context ctx, ECInitParams.LoginMode loginMode) {
        // Audio routing starts pinned until a headset unplug or changeAudioPlayStatus frees it.
        isCategoryFixed = true;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // 得到传感器管理器
        SensorManager mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // 得到距离传感器
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // 注册距离传感器
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ECDevice初始化
        SDKHelper.getInstance().mContext = ctx;
        // Registers this object for headset plug events; each init call registers it again.
        ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // On first init, the state becomes CONNECTING and the SDK reports back through
        // onInitialized or onError on the shared instance. Later inits go straight to login.
        if (!ECDevice.isInitialized()) {
            SDKHelper.getInstance().mConnect = ECDevice.ECConnectState.CONNECTING;
            ECDevice.initial(ctx, SDKHelper.getInstance());
        } else {
            SDKHelper.getInstance().onInitialized();
        }
    }

    @Override
    public void onInitialized() {
        // Login uses the stored userId, the resource keys, normal auth and forced login.
        ECInitParams initParams = ECInitParams.createParams();
        initParams.setUserid(userId);
        APP_KEY = mContext.getResources().getString(R.string.app_key);
        APP_PATIENT_KEY = mContext.getResources().getString(R.string.app_patient_key);
        APP_TOKEN = mContext.getResources().getString(R.string.app_token);
        initParams.setAppKey(APP_KEY);
        initParams.setToken(APP_TOKEN);
        initParams.setAuthType(ECInitParams.LoginAuthType.NORMAL_AUTH);
        initParams.setMode(ECInitParams.LoginMode.FORCE_LOGIN);
        // This anonymous listener, not this class's own empty connect methods, receives connection
        // events.
        ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
            @Override
            public void onConnect() {
                SDKHelper.getInstance().mConnect = ECDevice.ECConnectState.CONNECT_SUCCESS;
            }

            @Override
            public void onDisconnect(final ECError ecError) {
                SDKHelper.getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
            }

            @Override
            public void onConnectState(final ECDevice.ECConnectState ecConnectState, final ECError ecError) {
                SDKHelper.getInstance().mConnect = ecConnectState;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("connectState", SDKHelper.getInstance().mConnect.name());
                    jsonObject.put("errorCode", ecError.errorCode);
                    jsonObject.put("errorMsg", ecError.errorMsg);
                    Log.e("connectState",SDKHelper.getInstance().mConnect.name() + ecError.errorCode);
                    // Every state change is reported to IMPlus before the branches below run.
                    IMPlus.connectStateResult(jsonObject, true, true);
                    // 175004: 账号在其他设备登录
                    if (ecConnectState == ECDevice.ECConnectState.CONNECT_FAILED
                            && ecError.errorCode == 175004) {
                        callbackContext.error(SDKHelper.getInstance().mConnect.name());
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Success resolves the callback, reports again and loads the user's groups.
                // CONNECTING leaves the callback pending, and any other state rejects it with the
                // state name. For example, CONNECT_FAILED with an error code other than 175004
                // lands in the error branch.
                if (ecConnectState == ECDevice.ECConnectState.CONNECT_SUCCESS) {
                    callbackContext.success(SDKHelper.getInstance().mConnect.name());
                    IMPlus.connectStateResult(jsonObject, true, true);
                    GroupHelper.getOwnGroup();
                } else if (ecConnectState != ECDevice.ECConnectState.CONNECTING) {
                    callbackContext.error(SDKHelper.getInstance().mConnect.name());
                    IMPlus.connectStateResult(jsonObject, false, true);
                }
            }
        });
        // 设置消息接收监听器
        initParams.setOnChatReceiveListener(IMChattingHelper.getInstance());
        // Login is attempted only when the params validate; otherwise nothing reports back.
        if (initParams.validate()) {
            // 登陆接口
            ECDevice.login(initParams);
        }
    }

    public static ECDevice.ECConnectState getConnectState() {
        return SDKHelper.getInstance().mConnect;
    }

    @Override
    public void onError(Exception exception) {
        // 初始化过程出现异常
        Log.e("err", exception.getMessage());
        // An init failure marks the state failed and rejects the callback with "CONNECT_FAILED".
        mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
        callbackContext.error(mConnect.name());
    }

    /**
     * 客户端具有接收消息能力
     */
    @Override
    public void onConnect() {

    }

    @Override
    public void onDisconnect(final ECError ecError) {
    }

    @Override
    public void onConnectState(final ECDevice.ECConnectState ecConnectState, final ECError ecError) {

    }

    /**
     * 设备注销
     */
    @Override
    public void onLogout() {
        // Marking the state failed makes a later logout skip the SDK call.
        SDKHelper.getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
        IMPlus.sendLogoutResult("logoutSuccess");
    }

    public static ECChatManager getECChatManager() {
        ECChatManager manager = ECDevice.getECChatManager();
        Log.d(TAG, "ecChatManager :" + manager);
        return manager;
    }

    public static void logout() {
        // When the state is already failed, success is reported directly without the SDK. Either
        // way, release runs at once without waiting for onLogout.
        if (!ECDevice.ECConnectState.CONNECT_FAILED.equals(SDKHelper.getInstance().mConnect)) {
            ECDevice.logout(SDKHelper.getInstance());
        } else {
            IMPlus.sendLogoutResult("logoutSuccess");
        }
        release();
    }

    public static void release() {
        // The proximity listener that init registered; the next init registers it again.
        if (getInstance().mContext != null) {
            ((SensorManager) getInstance().mContext.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(getInstance());
        }
        // Also closes the database handle and destroys the chat helper's state.
        closeDb();
        IMChattingHelper.getInstance().destroy();
    }

    public static void changeAudioPlayStatus(boolean fixed) {
        // The argument is inverted: true frees sensor-based switching, and false pins audio
        // routing.
        isCategoryFixed = !fixed;
    }

    private Context mContext;
    private PowerManager powerManager;
    // 电源管理的设置管理器
    private PowerManager.WakeLock wakeLock;
    /**
     * Both are set by init and read by onSensorChanged.
     */
    private static Sensor mSensor;
    private static AudioManager audioManager;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 当靠近传感器，就跟随系统设置走。true扬声器.false听筒
        float sensorRange = event.values[0];
        if (!isCategoryFixed) {
            // Only a reading exactly equal to the maximum range counts as far. With a maximum of
            // 5.0, a reading of 5.0 turns on the speaker and the screen; 0.0 turns the screen off
            // and switches to the earpiece.
            if (sensorRange == mSensor.getMaximumRange()) {// 当值等于它的最大值，表示没有靠近手机
                audioManager.setSpeakerphoneOn(true);
                setScreenOn();
            } else {// 靠近 关闭屏幕
                setScreenOff();
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }

    public void setScreenOn() {
        if (wakeLock != null) {
            // With reference counting off, one release undoes every acquire from setScreenOff.
            // Dropping the lock makes the next setScreenOff create a new one.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void setScreenOff() {
        if (wakeLock == null) {
            // The proximity lock is created once and reused, and each call acquires it again.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SDKHelper");
        }
        wakeLock.acquire();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // A state of 0 (unplugged) turns on the speaker and frees sensor switching; 1 (plugged in)
        // uses the earpiece and pins routing. Any other value, or a missing extra, changes
        // nothing.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                isCategoryFixed = false;
                audioManager.setSpeakerphoneOn(true);
            } else if (intent.getIntExtra("state", 0) == 1) {
                isCategoryFixed = true;
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }
}
