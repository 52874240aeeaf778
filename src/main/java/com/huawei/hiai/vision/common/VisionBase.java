/*
 * Connects vision engines to a system service and runs requests on them, through either a plugin
 * service or an older vision manager; the static init chooses the route once for all instances and
 * records it in sPluginServiceFlag. On the plugin route, prepare loads the engine out of process
 * as a binder (mEngine) or in process as a reflected instance (mReflect), chosen by the subclass's
 * configuration, and keeps the engine's capability Bundle in mAbility. On the older route, prepare
 * and release start and stop the engine through the bound IHwVisionService. prepare must come
 * before getResult, and release is its pair; getTargetBitmap uses mAbility to fit input images to
 * the engine's size limits. Synchronous requests block on a lock and condition supplied in
 * VisionParam until a signal arrives or the time limit passes.
 */
package com.huawei.hiai.vision.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hiai.common.AIRuntimeException;
import com.huawei.hiai.pdk.pluginservice.IPluginService;
import com.huawei.hiai.pdk.pluginservice.PluginRequest;
import com.huawei.hiai.pdk.utils.BitmapUtil;
import com.huawei.hiai.pdk.utils.HiAILog;
import com.huawei.hiai.pdk.utils.Reflect;
import com.huawei.hiai.vision.internal.HwVisionManager;
import com.huawei.hiai.vision.internal.HwVisionManagerPlugin;
import com.huawei.hiai.vision.visionkit.IHwVisionService;
import com.huawei.hiai.vision.visionkit.common.EngineInfo;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;
import com.huawei.hiai.vision.visionkit.common.VisionParam;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Subclasses give the engine type for the older route and override getConfiguration, getAPIID and
 * getPluginRequest for the plugin route. The defaults here return null, 0 and an empty list, and a
 * null configuration makes prepareNew and releaseNew return -1.
 */
public abstract class VisionBase {
    /**
     * Set by init and used by the compatible callback to forward disconnects, so it is null until
     * init has run.
     */
    protected static ConnectionCallback sConnectionCallback;

    /**
     * True selects the plugin route. init sets it to false only when plugin init fails and the
     * older manager then succeeds. Being static, it decides the route for every instance.
     */
    protected static boolean sPluginServiceFlag = true;
    protected static Gson mGson = new Gson();
    /**
     * Reset to 0 at the start of each synchronous run and read right after the run is dispatched,
     * so a nonzero value means an error was stored during that call.
     */
    protected int syncResultCode;
    /**
     * Capability Bundle returned by the engine during plugin-route prepare; engine_version,
     * fix_height, fix_width, max_height and max_width are read from it.
     */
    protected Bundle mAbility;
    /**
     * Binder to the engine when the configuration's process mode is 1 (out of process); used by
     * run and release in that mode.
     */
    protected IHiAIVisionEngine mEngine;
    protected boolean mIsPrepared;
    /**
     * Reflected engine instance for the in-process mode; its init, prepare, getAbility, run and
     * release are called by name.
     */
    protected Reflect mReflect;
    /**
     * When true, prepare and release take the older service route even though sPluginServiceFlag
     * selects the plugin route.
     */
    protected boolean mPrivatePluginServiceFlag = false;

    protected IHwVisionService service = null;
    protected EngineInfo mEngineInfo = null;
    /**
     * Scale factors applied by the last getTargetBitmap call; both are reset to 1 when the image
     * is passed through unscaled.
     */
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private Context mContext;
    private static HwVisionManager sHwVisionManager;
    private static HwVisionManagerPlugin sHwVisionManagerPlugin;
    /**
     * Lock and condition that the connect callback signals; the lock is final so every signal uses
     * the same monitor.
     */
    private final Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Connection listener for this instance: a connect wakes waiters on mCondition, and a
     * disconnect is passed on to the callback given to init.
     */
    private ConnectionCallback mCompatibleCallback = new ConnectionCallback() {
        @Override
        public void onServiceConnect() {
            HiAILog.d("VisionBase", "vision service connected");
            // Signals on a new thread so that the connect callback returns without waiting to
            // acquire mLock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    signal(mLock, mCondition);
                }
            }).start();
        }

        @Override
        public void onServiceDisconnect() {
            HiAILog.d("VisionBase", "vision service disconnected");
            sConnectionCallback.onServiceDisconnect();
        }
    };


    protected VisionBase(Context context) {
        mContext = context;
    }

    /**
     * 初始化与服务层的通信接口
     *
     * @param context    上下文
     * @param connection 链接回调
     * @return true创建成功，false创建失败
     */
    public static boolean init(Context context, ConnectionCallback connection) {
        // A null context is rejected with code 200 before either manager is touched.
        if (context == null) {
            throw new AIRuntimeException(200);
        }
        // The plugin manager is tried first; the older manager is only initialised when this
        // attempt fails.
        sHwVisionManagerPlugin = HwVisionManagerPlugin.getInstance();
        boolean isSuccess = sHwVisionManagerPlugin.init(context, connection);
        sConnectionCallback = connection;
        if (!isSuccess) {
            sPluginServiceFlag = false;
            sHwVisionManager = HwVisionManager.getInstance();
            isSuccess = sHwVisionManager.init(context, connection);
            // If both managers fail, the flag goes back to true, so destroy and later calls
            // address the plugin manager again.
            if (!isSuccess) {
                sPluginServiceFlag = true;
            }
        }
        return isSuccess;
    }

    public static void destroy() {
        // Only the manager that the flag currently selects is destroyed; the other one, if it was
        // initialised, is left alone.
        if (sPluginServiceFlag) {
            if (sHwVisionManagerPlugin != null) {
                sHwVisionManagerPlugin.destroy();
            }
        } else {
            if (sHwVisionManager != null) {
                sHwVisionManager.destroy();
            }
        }
    }

    public Context getContext() {
        return mContext;
    }


    protected abstract int getEngineType();


    public Gson getGson() {
        return mGson;
    }

    /**
     * 引擎初始化和加载数据，使引擎处于准备就绪状态，此方法需要和release接口配对使用。
     *
     * @return 结果码。
     * 0 本接口成功。
     */
    public int prepare() {
        // Repeated calls return 0 without contacting the engine until release clears mIsPrepared.
        if (mIsPrepared) {
            return 0;
        }
        // The plugin route is used unless this instance has opted out through
        // mPrivatePluginServiceFlag.
        if (sPluginServiceFlag && !mPrivatePluginServiceFlag) {
            return prepareNew();
        }
        int engineType = getEngineType();
        HiAILog.d("VisionBase", "prepare() engine type: " + engineType + ", thread: " + android.os.Process.myTid());

        // 521 means that no older manager exists, because init chose the plugin route or failed,
        // or that no service is bound yet. This check also guarantees sHwVisionManager is non-null
        // for the API-level query below.
        int resCode = prepareService();
        if (resCode == 521) {
            return 521;
        }

        boolean startSucc = false;
        // Servers at API level 2 or higher return a result code from loadEngine; older servers
        // return only a boolean from startEngine.
        boolean isNewApi = 2 <= sHwVisionManager.getCurrentServerAPILevel();
        try {
            if (isNewApi) {
                //2代新API
                resCode = service.loadEngine(engineType);
            } else {
                //1代旧API
                startSucc = service.startEngine(engineType);
            }
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "Start engine error: " + e.getLocalizedMessage());
            return -1;
        }
        // The codes 0, 601, -2, 101, 602 and -4 are passed through as they are, and only 0 marks
        // the engine prepared; any other code, for example 7, becomes -1.
        if (isNewApi) {
            if (resCode == 0) {
                mIsPrepared = true;
                return 0;
            } else if (resCode == 601) {
                return 601;
            } else if (resCode == -2) {
                return -2;
            } else if (resCode == 101) {
                return 101;
            } else if (resCode == 602) {
                return 602;
            } else if (resCode == -4) {
                return -4;
            } else {
                return -1;
            }
        } else {
            // On an older server, the boolean is mapped to 0 or -1 and also sets the prepared
            // state.
            mIsPrepared = startSucc;
            return startSucc ? 0 : -1;
        }
    }

    /**
     * Fetches the bound service from the older manager and stores it in service, which release and
     * getEngineInfo use later; returns 521 if either the manager or the service is missing.
     */
    public int prepareService() {
        if (sHwVisionManager == null) {
            HiAILog.e("VisionBase", "Bind service Failed.");
            return 521;
        }
        service = sHwVisionManager.getHwVisionService();
        if (service == null) {
            HiAILog.e("VisionBase", "Bind service Failed.");
            return 521;
        }
        return 0;
    }

    /**
     * 释放引擎所占用的内存资源，此方法需要和prepare接口配对使用。
     * 调用者可以在需要时调用此接口，以优化内存使用。
     *
     * @return 结果码。
     * 0 本接口成功。
     */
    public int release() {
        // The routing matches prepare, so an engine is released by the same route that prepared it
        // as long as the flags have not changed in between.
        if (sPluginServiceFlag && !mPrivatePluginServiceFlag) {
            return releaseNew();
        }
        int engineType = getEngineType();
        HiAILog.d("VisionBase", "release() engine type:" + engineType + "thread" + android.os.Process.myTid());
        boolean engineRet;
        try {
            // A missing service or a RemoteException returns 521 and leaves mIsPrepared unchanged.
            if (service == null) {
                HiAILog.e("VisionBase", "Service disconnected : this.service is null ");
                return 521;
            }
            engineRet = service.stopEngine(engineType);
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "Stop engine error " + e.getLocalizedMessage());
            return 521;
        }
        // The prepared state is cleared whether stopEngine reports success or failure.
        mIsPrepared = false;
        return engineRet ? 0 : -1;
    }

    /**
     * Wraps a code as {"resultCode": n}; if the put fails, an empty object is returned.
     */
    public JSONObject assemblerResultCode(int resultCode) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("resultCode", resultCode);
        } catch (JSONException e) {
            HiAILog.e("VisionBase", "assembler Result Code error");
        }
        return resultObj;
    }

    /**
     * Returns -1 when the object is null, lacks "resultCode" or holds a value that cannot be read
     * as an int, so these cases look the same as an engine code of -1.
     */
    public int getResultCode(JSONObject jsonObject) {
        if (jsonObject == null) {
            HiAILog.e("VisionBase", "getResultCode object is null ");
            return -1;
        }
        if (!jsonObject.has("resultCode")) {
            HiAILog.e("VisionBase", "getResultCode no result code ");
            return -1;
        }
        try {
            return jsonObject.getInt("resultCode");
        } catch (JSONException e) {
            HiAILog.e("VisionBase", "getResultCode json error");
            return -1;
        }
    }

    /**
     * Returns 200 when the frame is null, or when it has no file path and no usable bitmap.
     * Otherwise it returns 211 if the frame asks for a resize and 210 if not. A frame with only a
     * file path and no bitmap therefore passes.
     */
    protected int checkFrame(Frame frame) {
        if (frame == null || (TextUtils.isEmpty(frame.getFilePath()) && (frame.getBitmap() == null || frame.getBitmap().isRecycled()))) {
            HiAILog.e("VisionBase", "Input frame or bitmap is null");
            return 200;
        }
        if (frame.isNeedResize()) {
            return 211;
        }
        return 210;
    }

    /**
     * Returns 210 when the image is ready in ARGB_8888 and 200 otherwise. Other bitmap formats are
     * accepted only if isAutoConvertByBackGround is true and convertBitmapConfig returns 0.
     */
    protected int checkVisionImage(VisionImage image, boolean isAutoConvertByBackGround) {
        if (isImageEmpty(image)) {
            HiAILog.e("VisionBase", "Input image or bitmap is null");
            return 200;
        }
        if (image.getBitmap().getConfig() == Bitmap.Config.ARGB_8888) {
            return 210;
        }
        if (!isAutoConvertByBackGround) {
            HiAILog.e("VisionBase", "Input image or bitmap is not ARGB_8888");
            return 200;
        }
        // The conversion works on the image itself, so on success the caller's VisionImage now
        // holds an ARGB_8888 bitmap.
        int convertRet = image.convertBitmapConfig(Bitmap.Config.ARGB_8888);
        if (convertRet == 0) {
            return 210;
        }
        HiAILog.e("VisionBase", "Input bitmap is null");
        return 200;
    }

    /**
     * A recycled bitmap counts as empty because its pixels can no longer be read.
     */
    private static boolean isImageEmpty(VisionImage image) {
        return image == null || image.getBitmap() == null || image.getBitmap().isRecycled();
    }

    /**
     * Runs a full prepare, read and release cycle. release is called even when prepare failed. If
     * the read fails or is skipped, the method returns whatever mEngineInfo held before, which is
     * null on the first call.
     */
    protected EngineInfo getEngineInfo() {
        int resCode = prepare();
        if (resCode == 0) {
            // On the plugin route, only the version is filled in, taken from the capability Bundle
            // returned during prepare.
            if (sPluginServiceFlag) {
                if (mAbility != null) {
                    int version = mAbility.getInt("engine_version");
                    mEngineInfo = new EngineInfo();
                    mEngineInfo.setVersion(version);
                } else {
                    HiAILog.e("VisionBase", "get engine info error, Ability is null");
                }
            } else {
                try {
                    mEngineInfo = service.getEngineInfo(getEngineType());
                } catch (RemoteException e) {
                    HiAILog.e("VisionBase", "get engine info, RemoteException: " + e.getLocalizedMessage());
                }
            }
        }
        // Releasing here undoes the prepare above, so an engine that was already prepared before
        // this call is left released afterwards.
        release();
        return mEngineInfo;
    }

    /**
     * 获取引擎版本相关信息等
     *
     * @return EngineInfo 引擎信息
     */
    protected EngineInfo getEngineInfoNew() {
        // Reads engine info from state that an earlier prepare left behind. If that state is
        // missing, it falls back to getEngineInfo, which prepares and releases the engine itself.
        if (sPluginServiceFlag) {
            if (mAbility != null) {
                int version = mAbility.getInt("engine_version");
                mEngineInfo = new EngineInfo();
                mEngineInfo.setVersion(version);
            } else {
                HiAILog.e("VisionBase", "getEngineInfoNew mEngine == null");
                return getEngineInfo();
            }
        } else {
            if (service == null) {
                HiAILog.e("VisionBase", "getEngineInfoNew service == null");
                return getEngineInfo();
            }
            try {
                mEngineInfo = service.getEngineInfo(getEngineType());
            } catch (RemoteException e) {
                HiAILog.e("VisionBase", "getEngineInfoNew, service RemoteException: " + e.getLocalizedMessage());
            }
        }
        return mEngineInfo;
    }

    /**
     * Recycles inputBitmap only when the frame needed a resize; otherwise the bitmap is left
     * untouched. The frame must be non-null.
     */
    protected void recyclerBitmap(Frame frame, Bitmap inputBitmap) {
        if (frame.isNeedResize()) {
            if (null != inputBitmap && !inputBitmap.isRecycled()) {
                inputBitmap.recycle();
            }
        }
    }

    protected ClassLoader getRemoteClassLoader(int apiId) {
        return HwVisionManagerPlugin.getInstance().getRemoteClassLoader(apiId);
    }

    /**
     * On the plugin route, returns 521 if there is no plugin service and -1 if the open check
     * throws. It returns -2 when the plugin is not open and, on API 23 or later, the
     * start-component permission has not been granted. Otherwise it returns the service's verdict
     * on the requests from getPluginRequest.
     */
    public int getAvailability() {
        if (sPluginServiceFlag) {
            IPluginService pluginService = getPluginService();
            if (pluginService == null) {
                HiAILog.e("VisionBase", "getAvailability, pluginService is null");
                return 521;
            }
            boolean isOpen = false;
            try {
                isOpen = pluginService.isOpen(getAPIID());
            } catch (RemoteException e) {
                HiAILog.e("VisionBase", "getAvailability, RemoteException: " + e.getLocalizedMessage());
                return -1;
            }

            // Runtime permissions exist only from API 23, so earlier devices skip this check.
            if (!isOpen && Build.VERSION.SDK_INT >= 23) {
                int permissionCheck = mContext.checkSelfPermission("com.huawei.hiai.permission.HIAIENGINE_START_COMPONENT");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return -2;
                }
            }

            // Stays -1 if checkPluginInstalled throws.
            int resultCode = -1;
            try {
                List<PluginRequest> pluginRequestList = getPluginRequest();
                resultCode = pluginService.checkPluginInstalled(pluginRequestList);
            } catch (RemoteException e) {
                HiAILog.e("VisionBase", "check pluginInstalled RemoteException: " + e.getLocalizedMessage());
            }

            return resultCode;
        } else {
            // On the older route, availability is tested by actually preparing the engine, which
            // leaves it prepared if this succeeds.
            return prepare();
        }
    }

    /**
     * Returns an empty list by default; subclasses add the plugins their engine needs.
     */
    protected List<PluginRequest> getPluginRequest() {
        List<PluginRequest> pluginRequestList = new ArrayList<>();
        return pluginRequestList;
    }

    protected IPluginService getPluginService() {
        return HwVisionManagerPlugin.getInstance().getPluginService();
    }

    protected IBinder getHealthService() {
        return HwVisionManagerPlugin.getInstance().getHealthService();
    }

    /**
     * Builds a context for the plugin's split APK, named by the plugin service for apiId, on top
     * of the remote context. Returns null when any step fails. createContextForSplit requires API
     * 26.
     */
    protected Context getRemoteContext(int apiId) {
        Context splitContext = null;
        try {
            Context remoteContext = HwVisionManagerPlugin.getInstance().getRemoteContext();
            if (remoteContext == null) {
                HiAILog.e("VisionBase", "remoteContext is null");
                return splitContext;
            }
            IPluginService pluginService = getPluginService();
            if (pluginService == null) {
                HiAILog.e("VisionBase", "getRemoteContext, pluginService is null");
                return splitContext;
            }
            String apkName = pluginService.getPluginName(apiId);
            splitContext = remoteContext.createContextForSplit(apkName);
        } catch (PackageManager.NameNotFoundException e) {
            HiAILog.e("VisionBase", "get split context error" + e.toString());
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "get split context error" + e.toString());
        }
        return splitContext;
    }

    /**
     * Fits the image to the engine's limits from mAbility and returns either the original bitmap
     * or a resized one. Returns null for a missing bitmap or one with a zero size.
     */
    protected Bitmap getTargetBitmap(VisionImage visionImge) {
        if (visionImge == null || visionImge.getBitmap() == null) {
            HiAILog.e("VisionBase", "VisionImage or bitmap is null");
            return null;
        }
        //没有能力信息就不这么处理
        if (mAbility == null) {
            return visionImge.getBitmap();
        }
        int fixedHeight;
        int fixedWidth;
        int maxHeight;
        int maxWidth;
        // The scale factors are reset at the start so that a pass-through result leaves them at 1.
        mScaleX = 1.0f;
        mScaleY = 1.0f;
        Bitmap bitmap = visionImge.getBitmap();
        int srcHeight = bitmap.getHeight();
        int srcWidth = bitmap.getWidth();
        if (srcHeight <= 0 || srcWidth <= 0) {
            HiAILog.e("VisionBase", "get bitmap from VisionImage is invalid");
            return null;
        }
        fixedHeight = mAbility.getInt("fix_height", 0);
        fixedWidth = mAbility.getInt("fix_width", 0);
        // Fixed dimensions take priority and the aspect ratio is ignored. For example, a 1000x500
        // source with fix 200x100 gives scale factors of 0.2 and 0.2 and a 200x100 result.
        if (fixedHeight > 0 && fixedWidth > 0) {
            mScaleX = (float) fixedWidth / srcWidth;
            mScaleY = (float) fixedHeight / srcHeight;
            // 如果存在固定的宽高定义，强制resize以适应输入要求
            int dstHeight = fixedHeight;
            int dstWidth = fixedWidth;

            return BitmapUtil.resizeBitmap(bitmap, dstWidth, dstHeight);
        } else {
            maxHeight = mAbility.getInt("max_height", 0);
            maxWidth = mAbility.getInt("max_width", 0);
            // With no fixed size, the max_ limits apply; if neither is set, or the source already
            // fits within both, the bitmap is returned unchanged.
            if (maxHeight <= 0 && maxWidth <= 0) {
                // 即不存在固定的分辨率也没有允许的最大分辨率
                return bitmap;
            } else if (srcHeight <= maxHeight && srcWidth <= maxWidth) {
                // 存在最大分辨率限制，但原始图像并未超出, 则无需进行调整
                return bitmap;
            } else {
                // 存在最大分辨率限制, 则按比例缩小图片，以不超过最大分辨率为度
                mScaleX = (float) maxWidth / srcWidth;
                mScaleY = (float) maxHeight / srcHeight;
                // The smaller factor is used for both axes to keep the aspect ratio. For example,
                // a 4000x3000 source with a 1920x1080 limit gives factors 0.48 and 0.36, so 0.36
                // is used and the result is 1440x1080.
                if (mScaleX > mScaleY) {
                    mScaleX = mScaleY;
                } else {
                    mScaleY = mScaleX;
                }
                int dstWidth = (int) (bitmap.getWidth() * mScaleX);
                // Each side is clamped to at least 1 pixel, so a very small scale cannot truncate
                // a side to zero.
                dstWidth = dstWidth > 0 ? dstWidth : 1;
                int dstHeight = (int) (bitmap.getHeight() * mScaleY);
                dstHeight = dstHeight > 0 ? dstHeight : 1;

                return BitmapUtil.resizeBitmap(bitmap, dstWidth, dstHeight);
            }
        }
    }


    /**
     * Plugin-route prepare: process mode 1 loads the engine out of process and any other mode
     * loads it in process. Only a result of 0 marks the instance prepared.
     */
    private int prepareNew() {
        int resCode = -1;
        VisionConfiguration visionConfiguration = getConfiguration();
        if (visionConfiguration == null) {
            HiAILog.e("VisionBase", "get visionConfiguration is null");
            return -1;
        }

        if (visionConfiguration.getProcessMode() == 1) {
            resCode = prepareNewOutMode();
        } else {
            resCode = prepareNewInMode();
        }

        if (resCode == 0) {
            mIsPrepared = true;
        }
        return resCode;
    }

    /**
     * Asks the plugin service for the engine binder of this API id. Returns 521 with no plugin
     * service, 601 if there is no binder, 500 if it cannot be wrapped and -1 on a RemoteException.
     * It then registers the client with clientBinder, calls the engine's prepare and stores its
     * abilities.
     */
    private int prepareNewOutMode() {
        HiAILog.d("VisionBase", "out mode prepareNewOutMode");
        int resCode = -1;
        try {
            IPluginService pluginService = getPluginService();
            if (pluginService == null) {
                HiAILog.e("VisionBase", "prepareNewOutMode, pluginService is null");
                return 521;
            }
            IBinder engine = pluginService.getSplitBinder(getAPIID());
            if (engine == null) {
                HiAILog.e("VisionBase", "get engine iBinder is null");
                return 601;
            }
            mEngine = IHiAIVisionEngine.Stub.asInterface(engine);
            if (mEngine == null) {
                HiAILog.e("VisionBase", "get engine asInterface is null");
                return 500;
            }
            PackageUtil.clientBinder(mContext, mEngine, pluginService.getPluginName(getAPIID()));
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "out-built init and prepare error:" + e.getLocalizedMessage());
            return -1;
        }

        // If prepare succeeds but getAbility throws, prepare's code is still returned and mAbility
        // keeps its previous value.
        try {
            resCode = mEngine.prepare();
            mAbility = mEngine.getAbility();
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "out-built prepare error:" + e.getLocalizedMessage());
        }
        return resCode;
    }

    /**
     * Loads the engine class, named by the plugin service, through the plugin's class loader and
     * creates an instance of it with Reflect. Returns 521 with no plugin service, 601 if there is
     * no class loader or reflection fails, and -1 on a RemoteException or a null instance.
     */
    private int prepareNewInMode() {
        HiAILog.d("VisionBase", "in mode prepareNewInMode");
        int resCode = -1;
        int apiId = getAPIID();
        try {
            IPluginService pluginService = getPluginService();
            if (pluginService == null) {
                HiAILog.e("VisionBase", "pluginService is null");
                return 521;
            }
            HiAILog.d("VisionBase", "getRemoteClassLoader");
            ClassLoader classLoader = getRemoteClassLoader(apiId);
            if (classLoader == null) {
                HiAILog.e("VisionBase", "get engine model is null");
                return 601;
            }
            String binderName = pluginService.getSplitBinderName(apiId);
            HiAILog.d("VisionBase", "getRemoteInstance");
            mReflect = Reflect.Builder.on(binderName, classLoader).create();
            if (mReflect == null) {
                HiAILog.e("VisionBase", "prepareNewInMode: Reflect is null");
                return -1;
            }
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "RemoteException mix-built create error: " + e.getLocalizedMessage());
            return -1;
        } catch (ReflectiveOperationException e) {
            HiAILog.e("VisionBase", "mix-built create error: " + e.getLocalizedMessage());
            return 601;
        }
        // After the instance exists, the initialisation steps run in the overload below.
        resCode = prepareNewInMode(apiId);
        return resCode;
    }

    /**
     * Calls init, initAppContext, prepare and getAbility on the reflected engine, in that order. A
     * nonzero init code is returned as it is. A missing remote context or health service returns
     * 200.
     */
    private int prepareNewInMode(int apiId) {
        HiAILog.d("VisionBase", "do in mode init");
        try {
            Context remoteContext = getRemoteContext(apiId);
            IBinder healthService = getHealthService();
            if (remoteContext == null || healthService == null) {
                HiAILog.e("VisionBase", "remote context or health service is null");
                return 200;
            }
            int resCode = (Integer) mReflect.call("init", IBinder.class, Context.class).invoke(healthService, remoteContext);
            if (resCode != 0) {
                return resCode;
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            HiAILog.e("VisionBase", "mix-built init error: " + e.getLocalizedMessage());
            return -1;
        }

        int resCode = -1;
        try {
            Context appContext = mContext.getApplicationContext();
            HiAILog.d("VisionBase", "initAppContext packageName is  " + appContext.getPackageName());
            // A failure here is only logged; its result code is overwritten by prepare below and
            // never decides the outcome.
            resCode = (Integer) mReflect.call("initAppContext", Context.class).invoke(appContext);
            HiAILog.i("VisionBase", "initAppContext success ");
        } catch (ReflectiveOperationException | IllegalArgumentException | NullPointerException e) {
            HiAILog.e("VisionBase", "initAppContext error: " + e.getLocalizedMessage());
        }

        try {
            // prepare's code, zero or not, becomes the return value, but only if getAbility below
            // also succeeds.
            resCode = (Integer) mReflect.call("prepare").invoke();
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            HiAILog.e("VisionBase", "mix-built prepare error: " + e.getLocalizedMessage());
            return -1;
        }

        try {
            Object abilityObj = mReflect.call("getAbility").invoke();
            // Anything other than a Bundle, including null, fails with -1 so that mAbility only
            // ever holds a Bundle from this path.
            if (abilityObj instanceof Bundle) {
                mAbility = (Bundle) abilityObj;
            } else {
                HiAILog.e("VisionBase", "getAbility callback error: ClassCastException");
                return -1;
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            HiAILog.e("VisionBase", "Failed to get ability in MODE_IN mode, error: " + e.getLocalizedMessage());
            return -1;
        }


        return resCode;
    }

    /**
     * Releases by the mode from getConfiguration: any nonzero mode uses the binder, and mode 0
     * uses the reflected instance. Returns -1 if the configuration or the matching engine
     * reference is missing, without changing mIsPrepared.
     */
    private int releaseNew() {
        int resCode = -1;
        VisionConfiguration visionConfiguration = getConfiguration();
        if (visionConfiguration == null) {
            HiAILog.e("VisionBase", "get visionConfiguration is null");
            return -1;
        }

        if (visionConfiguration.getProcessMode() != 0) {
            if (mEngine == null) {
                HiAILog.e("VisionBase", "mEngine is null when release");
                return -1;
            }
            try {
                resCode = mEngine.release();
            } catch (RemoteException e) {
                HiAILog.e("VisionBase", "out-built release error: " + e.getLocalizedMessage());
                // The prepared state is cleared even when release throws, so a later prepare will
                // try again.
                mIsPrepared = false;
                return -1;
            }
        } else {
            if (mReflect == null) {
                HiAILog.e("VisionBase", "mReflect is null when release");
                return -1;
            }
            try {
                resCode = (Integer) mReflect.call("release").invoke();
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                HiAILog.e("VisionBase", "mix-built release error: " + e.getLocalizedMessage());
                mIsPrepared = false;
                return -1;
            }
        }
        // Otherwise the engine's own release code is returned, and the instance counts as
        // unprepared whatever that code is.
        mIsPrepared = false;

        return resCode;
    }

    /**
     * Chooses among four paths: async or sync, each split by process mode 1 (binder) versus any
     * other mode (reflected instance).
     */
    protected int getResult(boolean mIsAsync, Bundle inputBundle, int processMode, IHiAIVisionCallback callback, VisionParam visionParam) {
        int resCode;
        if (mIsAsync) {
            resCode = getAsyncResult(inputBundle, processMode, callback);
        } else {
            if (processMode == 1) {
                resCode = getSyncOutModeResult(inputBundle, callback, visionParam);
            } else {
                resCode = getSyncInModeResult(inputBundle, callback, visionParam);
            }
        }
        return resCode;
    }

    /**
     * Async requests always return 700 at once; failures are reported only through
     * callback.onError(-1).
     */
    protected int getAsyncResult(Bundle inputBundle, int processMode, IHiAIVisionCallback callback) {
        HiAILog.i("VisionBase", "getAsyncResult: will return 700");
        if (processMode == 1) {
            return getAsyncOutResult(inputBundle, callback);
        } else {
            return getAsyncInResult(inputBundle, callback);
        }
    }

    /**
     * When mReflect is missing, the error goes to the callback first and 700 is still returned.
     */
    private int getAsyncInResult(Bundle inputBundle, IHiAIVisionCallback callback) {
        HiAILog.i("VisionBase", "getAsyncResult: in mode detect");
        try {
            if (mReflect == null) {
                HiAILog.e("VisionBase", "getAsyncResult: Reflect is null");
                try {
                    callback.onError(-1);
                } catch (RemoteException exception) {
                    HiAILog.e("VisionBase", "getAsyncResult: RemoteException error 1, e = " + exception.getLocalizedMessage());

                }
                return 700;
            }
            mReflect.call("run", Bundle.class, Object.class).invoke(inputBundle, callback);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            HiAILog.e("VisionBase", "mix-built run error");
            try {
                callback.onError(-1);
            } catch (RemoteException err) {
                HiAILog.e("VisionBase", "getAsyncResult: RemoteException error 2, ex = " + err.getLocalizedMessage());
            }
        }
        return 700;
    }

    /**
     * Same contract as the in-process path, using the binder engine instead of reflection.
     */
    private int getAsyncOutResult(Bundle inputBundle, IHiAIVisionCallback callback) {
        HiAILog.i("VisionBase", "getAsyncResult: out mode detect");
        try {
            if (mEngine == null) {
                HiAILog.e("VisionBase", "IHiAIVisionEngine is null");
                try {
                    callback.onError(-1);
                } catch (RemoteException exception) {
                    HiAILog.e("VisionBase", "MODE_OUT：RemoteException error 1, e = " + exception.getLocalizedMessage());
                }
                return 700;
            }
            mEngine.run(inputBundle, callback);
        } catch (RemoteException e) {
            HiAILog.e("VisionBase", "out-built run error");
            try {
                callback.onError(-1);
            } catch (RemoteException err) {
                HiAILog.e("VisionBase", "MODE_OUT：RemoteException error 2, e = " + err.getLocalizedMessage());
            }
        }
        return 700;
    }

    /**
     * Blocks until the request's condition is signalled or VisionParam's time limit passes.
     * Returns -1 with no engine, the stored error code if one appears right after run, 102 on
     * timeout and 101 on interrupt or RemoteException.
     */
    protected int getSyncOutModeResult(Bundle inputBundle, IHiAIVisionCallback callback, VisionParam visionParam) {
        syncResultCode = 0;
        int asyncRet;
        HiAILog.i("VisionBase", "getSyncOutModeResult: out mode detect");
        if (mEngine == null) {
            HiAILog.e("VisionBase", "getSyncOutModeResult: Engine is null");
            try {
                callback.onError(-1);
            } catch (RemoteException exception) {
                HiAILog.e("VisionBase", "getSyncOutModeResult: mEngine is null, RemoteException error: " + exception.getLocalizedMessage());
            }
            return -1;
        }
        // The lock is taken before run. A signaller using the same lock, as signal() does,
        // therefore cannot signal before await starts waiting, which would lose the wake-up.
        visionParam.getLock().lock();
        try {
            mEngine.run(inputBundle, callback);
            // A nonzero value here was stored during run, so the method returns at once without
            // waiting.
            asyncRet = syncResultCode;
            if (asyncRet != 0) {
                HiAILog.e("VisionBase", "onError, resultcode is " + syncResultCode);
                return asyncRet;
            }
            // await releases the lock while it waits; false means the time limit passed without a
            // signal.
            if (!visionParam.getCondition().await(visionParam.getMaxTime(), visionParam.getTimeUnit())) {
                asyncRet = 102;
                HiAILog.e("VisionBase", "getSyncOutModeResult: time out for running");
                return asyncRet;
            }
            return asyncRet;
        } catch (InterruptedException | RemoteException e) {
            HiAILog.e("VisionBase", "getSyncOutModeResult: thread interrupted");
            try {
                callback.onError(101);
                return 101;
            } catch (RemoteException ex) {
                HiAILog.e("VisionBase", "getSyncOutModeResult: RemoteException error: " + e.getLocalizedMessage());
                return 101;
            }
        } finally {
            visionParam.getLock().unlock();
        }
    }

    /**
     * In-process version of the synchronous path with the same codes: -1 with no instance, 102 on
     * timeout and 101 on any reflection or interrupt failure.
     */
    protected int getSyncInModeResult(Bundle inputBundle, IHiAIVisionCallback callback, VisionParam visionParam) {
        syncResultCode = 0;
        int asyncRet;
        HiAILog.i("VisionBase", "getSyncInModeResult: in mode detect");
        if (mReflect == null) {
            HiAILog.e("VisionBase", "getSyncInModeResult: Reflect is null");
            try {
                callback.onError(-1);
            } catch (RemoteException exception) {
                HiAILog.e("VisionBase", "getSyncInModeResult: RemoteException error 2, e = " + exception.getLocalizedMessage());
            }
            return -1;
        }
        visionParam.getLock().lock();
        try {
            // run receives the callback typed as Object, matching the signature that the reflected
            // engine is called with.
            mReflect.call("run", Bundle.class, Object.class).invoke(inputBundle, callback);
            asyncRet = syncResultCode;
            if (asyncRet != 0) {
                HiAILog.e("VisionBase", "onError, resultcode is " + syncResultCode);
                return asyncRet;
            }
            if (!visionParam.getCondition().await(visionParam.getMaxTime(), visionParam.getTimeUnit())) {
                asyncRet = 102;
                HiAILog.e("VisionBase", "getSyncInModeResult: time out for running");
                return asyncRet;
            }
            return asyncRet;
        } catch (InterruptedException | ReflectiveOperationException | IllegalArgumentException e) {
            HiAILog.e("VisionBase", "getSyncInModeResult: thread interrupted");
            try {
                callback.onError(101);
                return 101;
            } catch (RemoteException ex) {
                HiAILog.e("VisionBase", "getSyncInModeResult: RemoteException error 2, e = " + e.getLocalizedMessage());
                return 101;
            }
        } finally {
            visionParam.getLock().unlock();
        }
    }

    /**
     * Returns null by default, which makes the plugin-route prepare and release return -1 until a
     * subclass supplies a configuration.
     */
    protected VisionConfiguration getConfiguration(){
        VisionConfiguration visionConfiguration = null;
        HiAILog.d("VisionBase", "getConfiguration-"+visionConfiguration);
        return visionConfiguration;
    }

    /**
     * API id 0 is the default; subclasses return the id that selects their plugin.
     */
    protected int getAPIID() {
        return 0;
    }

    /**
     * Takes the lock before signalAll, because a Condition can only be signalled by a thread that
     * holds its lock; all waiters are woken.
     */
    protected void signal(final Lock lock, final Condition condition) {

        lock.lock();
        try {
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
