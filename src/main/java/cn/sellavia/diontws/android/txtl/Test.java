/*
 * Exposes device, app and Bluetooth helpers to the uni-app JavaScript layer, plus a live
 * microphone stream, through bridge-annotated methods that return values or answer through
 * callbacks. getFittingData brings both ears' threshold arrays to six points before passing them
 * to TctlCmd. The audio stream needs this order: startAudioStream first tears down any earlier
 * session, checks the record permission, then startRecording opens an AudioRecord and runs a
 * single-thread reader that Base64-encodes 40 ms chunks and posts them to the main thread. The
 * reader loop, posted chunks and stopRecording share recordingSessionId, isRecording, audioRecord,
 * recordExecutor and mainHandler. Bumping the session id is what silences stale readers and queued
 * chunks.
 */
package cn.sellavia.diontws.android.txtl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import cn.sellavia.diontws.android.txtl.lib.AppGlobalUtil;
import cn.sellavia.diontws.android.txtl.lib.TctlCmd;
import cn.sellavia.diontws.android.txtl.lib.Utility;
import cn.sellavia.diontws.android.txtl.utils.SDcardNotepadUtil;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Test extends UniModule {
    // 常量定义
    private static boolean appDebugSwitch = true;
    /**
     * Shared by writeAppLog, which hands it to SDcardNotepadUtil, and checkAppLog, which looks for
     * it under the app's external "log" directory.
     */
    private static final String LOG_FILE_NAME = "log.txt";

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 16000 Hz / 1000 gives 16 samples per millisecond, times 2 bytes per 16-bit mono sample gives
     * 32 bytes per millisecond.
     */
    private static final int BYTES_PER_MS = (SAMPLE_RATE / 1000) * 2;
    private static final int CHUNK_MS = 40;
    /**
     * 32 bytes/ms × 40 ms = 1280 bytes, or 640 samples per read.
     */
    private static final int CHUNK_SIZE = BYTES_PER_MS * CHUNK_MS;
    /**
     * Holds a single entry, so the grant counter in requestAudioStreamPermission reaches its
     * target on the first grant.
     */
    private static final String[] AUDIO_PERMISSIONS = { Manifest.permission.RECORD_AUDIO };



    /**
     * Created anew for each recording session in startRecording. stopRecording shuts it down and
     * sets it to null.
     */
    private ExecutorService recordExecutor;
    /**
     * Recreated on each startAudioStream. stopRecording clears its queued chunk posts.
     */
    private Handler mainHandler;
    /**
     * Incremented by both startRecording and stopRecording. Each reader loop and posted chunk
     * captures the id current at start and stops or drops itself once it differs. It is volatile
     * so the reader thread sees the change.
     */
    private volatile int recordingSessionId = 0;
    @UniJSMethod(uiThread = false)
    public String getPackageName(){
        UniLogUtils.i("--ZT--","获取包名");
        String packageName = AppGlobalUtil.getApplication().getPackageName();
        UniLogUtils.i("--ZT--",packageName);
        return packageName;
    }
    @UniJSMethod(uiThread = false)
    public boolean checkLocationEnabled() {
        LocationManager locationManager= (LocationManager) AppGlobalUtil.getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean result=false;
        // On API 28+ the single location master switch decides. Below that, either the GPS or the
        // network provider being enabled counts as on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){//判断开关是否打开
            result= locationManager.isLocationEnabled();
        }else{
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!isGpsProviderEnabled && !isNetProviderEnabled)
                result=false;
            else
                result=true;
        }
        UniLogUtils.i("--ZT--","GPS开关是否打开:" + result);
        return result;
    }
    @UniJSMethod(uiThread = false)
    public boolean checkNearByEnabled() {
        boolean nearByEnabled= false;
        // Below Android 12 the result stays false, since only the S+ branch can set it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){//判断开关是否打开
            boolean nearByScan= (AppGlobalUtil.getApplication().getPackageManager().checkPermission("android.permission.BLUETOOTH_SCAN",
                    AppGlobalUtil.getApplication().getPackageName())== PackageManager.PERMISSION_GRANTED);//作用是查询app扫描附近设备权限
            boolean nearByConnect=(AppGlobalUtil.getApplication().getPackageManager().checkPermission("android.permission.BLUETOOTH_CONNECT",
                    AppGlobalUtil.getApplication().getPackageName())== PackageManager.PERMISSION_GRANTED);//作用是查询app连接附近设备权限
            // Both the scan and the connect permission must be granted for true.
            if (nearByScan&&nearByConnect)
                nearByEnabled=true;
            else
                nearByEnabled=false;
        }
        UniLogUtils.i("--ZT--","app附近设备权限是否打开:" + nearByEnabled);
        return nearByEnabled;
    }
    //获取App渠道名
    @UniJSMethod(uiThread = false)
    public String getFlavor(){
        // Fixed channel string, independent of build or device.
        return "diontws";
    }

    //系统字体大小
    @UniJSMethod(uiThread = false)
    public Integer systemFontSize(){
        // Scales a 17-unit base by the user's font scale and truncates. For example, fontScale
        // 1.15 gives 19.55, returned as 19.
        float fontsize=AppGlobalUtil.getApplication().getApplicationContext().getResources().getConfiguration().fontScale*17.0f;
        return (int)fontsize;
    }


    //获取拟合数据
    @UniJSMethod(uiThread = false)
    public JSONObject getFittingData(float[] leftParam,float[] rightParam,int fittingFormula,int isBinaural,int forceSendFlag){

        // Both ears are normalised to six points. A 5-point array fills slots 1–5, and slot 0 is
        // derived. Any other length copies the first six values, so it must hold at least six or
        // System.arraycopy throws. Values past the sixth are ignored.
        float[] leftArgs=new float[6];
        float[] rightArgs=new float[6];
        if (leftParam.length==5){//补全左耳5差点
            System.arraycopy(leftParam,0,leftArgs,1,5);
            float p2f=leftArgs[1];//p2f
            float p2b=leftArgs[2];//p2b
            // Derived first point: with p2f = 40 and p2b = 60 it is 40×0.75 + 60×0.25 = 30 + 15 =
            // 45.
            float p1f=p2f*0.75f+p2b*0.25f;//p1f
            leftArgs[0]=p1f;
        }else{//左耳6差点
            System.arraycopy(leftParam,0,leftArgs,0,6);
        }

        if (rightParam.length==5){//补全右耳5差点
            System.arraycopy(rightParam,0,rightArgs,1,5);
            float p2f=rightArgs[1];//p2f
            float p2b=rightArgs[2];//p2b
            float p1f=p2f*0.75f+p2b*0.25f;//p1f
            rightArgs[0]=p1f;
        }else{//右耳6差点
            System.arraycopy(rightParam,0,rightArgs,0,6);
        }

        //计算拟合数据
        Map res=TctlCmd.getInstance().open(rightArgs,leftArgs,fittingFormula,isBinaural,forceSendFlag);
        // The result is whatever map TctlCmd returned for the right/left arrays, wrapped under
        // "res". Note that the right ear is passed first.
        JSONObject json=new JSONObject();
        json.put("res",res);
        UniLogUtils.i("--ZT--","数据:"+json.toString());
        return json;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBatteryInfo(){
        BatteryManager manager;
        manager=(BatteryManager) AppGlobalUtil.getApplication().getSystemService(Context.BATTERY_SERVICE);
        //通过粘性广播获取电量
        Intent batteryIntent=AppGlobalUtil.getApplication().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Stays -1 when the sticky ACTION_BATTERY_CHANGED intent carries no status extra.
        // Otherwise it reads the capacity percentage from BatteryManager.
        int currentBattery=-1;
        if (-1==batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,-1))
            UniLogUtils.i("--ZT--","无电量权限");
        else
            currentBattery=manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        UniLogUtils.i("--ZT--","电量:"+currentBattery);
        // The caller receives {"res":{"battery":n}}, where n is -1 or the percentage.
        Map map=new HashMap<>();
        map.put("battery",currentBattery);
        JSONObject resJSONObject=new JSONObject();
        resJSONObject.put("res",map);
        return resJSONObject;
    }

    @UniJSMethod(uiThread = false)
    public Integer removeBondedBleDevice(String devAddress){
        BluetoothManager bluetoothManager=(BluetoothManager) AppGlobalUtil.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter=bluetoothManager.getAdapter();
        // Counts devices for which removal was attempted. A device is counted even when removeBond
        // returns false.
        Integer removeCount=0;
        UniLogUtils.i("--ZT--","连接失败的设备：" + devAddress);
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) { //绑定的设备列表
            String showTxt = String.format(Locale.getDefault(), "地址:%s 名称:%s 设备类型:%d isBle:%s",device.getAddress(), device.getName(), device.getType(), device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
            UniLogUtils.i("--ZT--", "已配对的设备:" + showTxt);
            String devName=TextUtils.isEmpty(device.getName())? "": device.getName();
            // Only bonded LE devices whose upper-cased name starts with one of the two prefixes
            // are unbonded. A null or empty name becomes "" and never matches.
            if (device.getType()== BluetoothDevice.DEVICE_TYPE_LE && (devName.toUpperCase().startsWith("DION TWS") || devName.toUpperCase().startsWith("SARA"))){//DEVICE_TYPE_LE为蓝牙低功耗
                UniLogUtils.w("--ZT--","移除了已配对的设备:" + showTxt);
                removeBond(device);
                removeCount++;
            }
        }
        return removeCount;//移除的设备数量
    }
    /**
     * BluetoothDevice has no public removeBond, so it is called reflectively. Any reflection
     * failure prints the trace and yields false.
     */
    private boolean removeBond(BluetoothDevice bluetoothDevice){
        Method m= null;
        try {
            m = bluetoothDevice.getClass().getMethod("removeBond");
            return (boolean)m.invoke(bluetoothDevice);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Runs on the UI thread. It turns A2DP routing on and stops any SCO link, and returns true
     * whatever the audio manager did.
     */
    @UniJSMethod(uiThread = true)
    public boolean releaseBluetoothSco(){
        UniLogUtils.i("--ZT--", "releaseBluetoothSco--Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        AudioManager audioManager = (AudioManager) AppGlobalUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setBluetoothA2dpOn(true);
        audioManager.stopBluetoothSco();
        return true;
    }

    //写内部日志
    @UniJSMethod(uiThread = false)
    public void writeAppLog(String content){
        if (appDebugSwitch){
            SDcardNotepadUtil.write(LOG_FILE_NAME,content);
        }
    }

    @UniJSMethod(uiThread = false)
    public void checkAppLog(int MBSize){
        // Expected location of the log file: the app's external files "log" directory plus
        // LOG_FILE_NAME.
        String notepadPath = AppGlobalUtil.getApplication().getExternalFilesDir("log").getAbsolutePath() + File.separator + LOG_FILE_NAME;
        File notepadFile = new File(notepadPath);
        if (!notepadFile.exists() || !notepadFile.isFile()){
            UniLogUtils.i("--ZT--","可能不存在日志文件");
            return;
        }
        // Sizes are for logging only. For example, 3,670,016 bytes logs as 3584.00 KB and 3.50 MB.
        Long fileLength=notepadFile.length();
        Float floatLength=fileLength.floatValue();
        Float kb=floatLength/1024;
        Float mb=kb/1024;
        UniLogUtils.i("--ZT--",Utility.myFormat("日志文件大小:%d byte %.2f KB %.2f MB",fileLength,kb,mb));
        // With MBSize 5 the limit is 5,242,880 bytes. A file strictly larger is deleted whole, not
        // trimmed, and the delete result is logged.
        if (fileLength.longValue()>MBSize*1024*1024L){
            UniLogUtils.i("--ZT--","删除日志文件:"+notepadFile.delete());
        }
    }

    /**
     * Compares the upper-cased device brand, so the brand's letter case doesn't matter.
     */
    private boolean isHuaWeiPhone(){
        return TextUtils.equals("HUAWEI",android.os.Build.BRAND.toUpperCase());
    }

    //获取已连接的A2DP WF设备mac地址
    @UniJSMethod(uiThread = false)
    public void getConnectedA2DPDeviceMac(UniJSCallback callback){
        // Assumes the bridge instance's context is an Activity, since the permission request needs
        // one.
        Activity currentActivity=(Activity) mUniSDKInstance.getContext();
        // On Android 12+ scan and connect permissions are requested, and Huawei-branded phones
        // also get coarse location. Older versions ask for both location permissions instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){//蓝牙必须权限已授权
            String[] bleP = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT
            };
            String[] bleHuaWeiP = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_COARSE_LOCATION
            };
            String[] requestPermission;
            if (isHuaWeiPhone()){
                requestPermission=bleHuaWeiP;
            }else {
                requestPermission=bleP;
            }
            PermissionUtil.useSystemPermissions(currentActivity, requestPermission, new PermissionUtil.Request() {
                // Counts grants from this request. Success, with the filtered device list, is
                // reported only once every requested permission has been granted. A denial reports
                // errCode 5 at once.
                int time=0;
                @Override
                public void onGranted(String permission) {
                    time++;
                    if (time == requestPermission.length) {
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("errCode",0);
                        jsonObject.put("errMsg","Success");
                        jsonObject.put("A2DPList",getConnectedA2DPDeviceMac());
                        callback.invoke(jsonObject);
                    }
                }
                @Override
                public void onDenied(String permission) {
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("errCode",5);
                    jsonObject.put("errMsg","Permission--Denied");
                    callback.invoke(jsonObject);
                }
            });
        }else{//蓝牙必须定位和蓝牙权限已授权
            String[] bleP = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
            };
            PermissionUtil.useSystemPermissions(currentActivity, bleP, new PermissionUtil.Request() {
                int time=0;
                @Override
                public void onGranted(String permission) {
                    time++;
                    if (time == bleP.length) {
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("errCode",0);
                        jsonObject.put("errMsg","Success");
                        jsonObject.put("A2DPList",getConnectedA2DPDeviceMac());
                        callback.invoke(jsonObject);
                    }
                }
                @Override
                public void onDenied(String permission) {
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("errCode",5);
                    jsonObject.put("errMsg","Permission--Denied");
                    callback.invoke(jsonObject);
                }
            });
        }
    }
    /**
     * Lists bonded devices whose upper-cased name starts with one of the listed prefixes, is not
     * LE, and reports connected. Each is returned as {name, address}.
     */
    @UniJSMethod(uiThread = false)
    private JSONObject[] getConnectedA2DPDeviceMac(){
        BluetoothManager bluetoothManager=(BluetoothManager) AppGlobalUtil.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter=bluetoothManager.getAdapter();
        // The array order follows this set's iteration order, not the bond list order.
        Set<JSONObject> a2dpDevices=new HashSet<>();//精简列表
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) { //绑定的设备列表
            String showTxt = String.format(Locale.getDefault(), "地址:%s 名称:%s 设备类型:%d isBle:%s 连接了:%s",device.getAddress(), device.getName(), device.getType(), device.getType() == BluetoothDevice.DEVICE_TYPE_LE,isBluetoothConnected(device));//连接的A2DP为传统蓝牙，不是低功耗
            UniLogUtils.i("--ZT--", "已配对的设备:" + showTxt);
            String devName=TextUtils.isEmpty(device.getName())? "": device.getName();
            if ((devName.toUpperCase().startsWith("ZTRIC") || devName.toUpperCase().startsWith("挚听RIC") || devName.toUpperCase().startsWith("挚听小月牙") || devName.toUpperCase().startsWith("AURALINK"))){
                // LE devices and those not connected are skipped, so every other device type
                // passes once it is connected.
                if (device.getType()==BluetoothDevice.DEVICE_TYPE_LE || !isBluetoothConnected(device)){//低功耗或未连接的设备不计入
                    //无
                }else {
                    //过滤出A2DP列表
                    UniLogUtils.w("--ZT--","已配对的--连接的--A2DP设备:" + showTxt);
                    JSONObject deviceJson=new JSONObject();
                    deviceJson.put("name",devName);
                    deviceJson.put("address",device.getAddress());
                    a2dpDevices.add(deviceJson);
                }
            }
        }
        JSONObject[] result = new JSONObject[a2dpDevices.size()];
        result = a2dpDevices.toArray(result);
        return result;
    }
    /**
     * Calls the device's isConnected reflectively. Any reflection failure is treated as not
     * connected.
     */
    private boolean isBluetoothConnected(BluetoothDevice device){
        try {
            Method m = device.getClass().getMethod("isConnected");
            return (boolean)(m.invoke(device));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }


    //跳转蓝牙系统设置界面
    @UniJSMethod(uiThread = false)
    public void jump2BluetoothSettings(){
        // Tries Bluetooth settings, then Bluetooth settings again, then general settings. Each
        // attempt adds NEW_TASK when the context is not an Activity, because starting an activity
        // from a non-Activity context needs it. Failures are swallowed after printing.
        Context objectContext = mUniSDKInstance.getContext();
        try {
            // 方式1: 先尝试通用蓝牙设置
            Intent intent = new Intent();
            // On Android 12+ the first attempt always adds NEW_TASK, even from an Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ 使用通用蓝牙设置
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // 老版本使用标准蓝牙设置
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            }

            if (!(objectContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            objectContext.startActivity(intent);

            } catch (Exception e) {
            e.printStackTrace();

            // 方式2: 备用方案
            try {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                if (!(objectContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                objectContext.startActivity(intent);
            } catch (Exception e2) {
                // 方式3: 最后备用方案  打开系统设置
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    if (!(objectContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    objectContext.startActivity(intent);
                } catch (Exception e3) {
                    // 所有方式都失败
                    e3.printStackTrace();
                }
            }
        }
    }

    // 获取应用版本号
    @UniJSMethod(uiThread = false)
    public JSONObject getVersionInfo() {
        Context context = AppGlobalUtil.getApplication();
        // These defaults are returned if the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        long versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // API 28+ exposes the full long version code. Older versions only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("versionName",versionName);
        jsonObject.put("versionCode",versionCode);
        jsonObject.put("pkgName",context.getPackageName());
        return jsonObject;
    }

    @UniJSMethod(uiThread = true)
    public void requestAudioStreamPermission(String url, UniJSCallback callback) {
        // If the permission is already held, success is reported without showing any dialog.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (hasAudioRecordPermission(activity)) {
            invokeAudioPermissionGranted(callback);
            return;
        }

        PermissionUtil.useSystemPermissions(activity, AUDIO_PERMISSIONS, new PermissionUtil.Request() {
            int time = 0;

            @Override
            public void onGranted(String permission) {
                time++;
                // With the single audio permission, the first grant reports errCode 0.
                if (time == AUDIO_PERMISSIONS.length) {
                    invokeAudioPermissionGranted(callback);
                }
            }

            @Override
            public void onDenied(String permission) {
                invokeAudioPermissionDenied(callback);
            }
        });
    }

    /**
     * Any running session is stopped first, so at most one AudioRecord and reader thread exist at
     * a time. The handler is then rebuilt, and a missing permission reports errCode 253 before
     * anything is opened.
     */
    @UniJSMethod(uiThread = true)
    public void startAudioStream(String url, UniJSCallback callback) {
        stopRecording();
        mainHandler = new Handler(Looper.getMainLooper());

        if (!hasAudioRecordPermission((Activity) mUniSDKInstance.getContext())) {
            invokeAudioPermissionDenied(callback);
            return;
        }

        startRecording(callback);
    }

    private boolean hasAudioRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void invokeAudioPermissionGranted(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("errMsg", "Audio record permission granted");
        callback.invoke(result);
    }

    private void invokeAudioPermissionDenied(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        // Error codes used here: 0 success, 5 Bluetooth permission denied, 252 recorder setup
        // failed, 253 audio permission denied.
        result.put("errCode", 253);
        result.put("errMsg", "Audio record permission denied");
        callback.invoke(result);
    }

    private void startRecording(UniJSCallback callback) {
        // The recorder buffer is twice the platform minimum, giving slack between the reader's
        // 1280-byte reads.
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // Pre-increment gives this session a fresh id, which the reader loop and its posts
        // capture. Any later stopRecording or start makes it stale.
        int sessionId = ++recordingSessionId;

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    minBufferSize * 2
            );

            // An uninitialised recorder reports 252 and is released and cleared before returning,
            // so no reader thread starts.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("errCode", 252);
                errorResult.put("errMsg", "AudioRecord init failed");
                callback.invoke(errorResult);
                audioRecord.release();
                audioRecord = null;
                return;
            }

            audioRecord.startRecording();
            // Set after startRecording so the reader loop's condition holds from its first check.
            isRecording = true;

            // One buffer is reused for every read. Each chunk is Base64-encoded on the reader
            // thread before posting, so later reads cannot change data already queued.
            byte[] buffer = new byte[CHUNK_SIZE];
            recordExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "AudioRecord");
                    // Named thread at maximum Java priority. The task below also raises the OS
                    // thread priority to urgent audio.
                    thread.setPriority(Thread.MAX_PRIORITY);
                    return thread;
                }
            });

            recordExecutor.execute(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                // Ends when stopRecording clears the flag or the session id moves on, whichever
                // the reader sees first.
                while (isRecording && sessionId == recordingSessionId) {
                    int size = audioRecord.read(buffer, 0, buffer.length);
                    // Only these two read errors end the loop. Zero and other negative results are
                    // skipped and the loop reads again.
                    if (size == AudioRecord.ERROR_INVALID_OPERATION || size == AudioRecord.ERROR_DEAD_OBJECT) {
                        break;
                    }

                    if (size > 0) {
                        // A full 1280-byte chunk encodes to 1708 characters (427 groups of 4).
                        // NO_WRAP keeps it on one line.
                        String encoded = Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP);
                        mainHandler.post(() -> {
                            // Checked again on the main thread because stopRecording or a new
                            // session may run between posting and delivery.
                            if (sessionId != recordingSessionId) {
                                return;
                            }
                            JSONObject audioResult = new JSONObject();
                            audioResult.put("data", encoded);
                            // Keep-alive lets the same JS callback receive every chunk of the
                            // session.
                            callback.invokeAndKeepAlive(audioResult);
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Any exception during setup reports errCode 252 with the exception message.
            JSONObject errorResult = new JSONObject();
            errorResult.put("errCode", 252);
            errorResult.put("errMsg", "AudioRecord init failed: " + e.getMessage());
            callback.invoke(errorResult);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopAudioStream(String url, UniJSCallback callback) {
        stopRecording();
        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("errMsg", "Audio stream stopped");
        callback.invoke(result);
    }

    private void stopRecording() {
        // The id is bumped first, so the reader loop and queued posts see themselves as stale
        // before the recorder is stopped and released.
        recordingSessionId++;

        if (audioRecord != null) {
            try {
                // stop is only called while recording. Errors are logged and teardown continues.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
                UniLogUtils.i("--LP--", "Stop recording error: " + e.getMessage());
            }
        }

        isRecording = false;

        if (recordExecutor != null) {
            recordExecutor.shutdown();
            try {
                // Waits up to 500 ms for the reader to leave its loop, and interrupts it with
                // shutdownNow if it has not. This blocks the calling thread for that time.
                if (!recordExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    recordExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                recordExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            recordExecutor = null;
        }

        if (mainHandler != null) {
            // Drops chunk posts that are queued but not yet delivered.
            mainHandler.removeCallbacksAndMessages(null);
        }

        // Released only after the executor has been shut down and awaited, then cleared so the
        // next start builds a fresh recorder.
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
                UniLogUtils.i("--LP--", "Release recording error: " + e.getMessage());
            }
            audioRecord = null;
        }
    }

    /**
     * Recorder owned by the current session: created in startRecording, read by the reader thread,
     * and released and nulled in stopRecording.
     */
    private AudioRecord audioRecord;
    /**
     * Run flag for the reader loop. It is volatile because stopRecording clears it from another
     * thread.
     */
    private volatile boolean isRecording = false;

}
