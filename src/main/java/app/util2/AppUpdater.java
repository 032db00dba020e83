/*
 * Checks the server for a newer app build and downloads its APK. checkForUpdate sends the version
 * request with responseCallback. The callback turns the response's data map into versionInfo,
 * parses the remote code and compares it with the installed package's versionCode. Depending on
 * that result and on whether the APK is already in the storage apk directory, it starts a
 * download, reports the build ready to install, or reports failure, and it updates the
 * shared-preference new-version flag each time. Outcomes reach the UI only through the
 * UpdateListener set beforehand.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import app.health.model.VersionInfo;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/*
 * 新版本检查更新+下载
 *
 */
public class AppUpdater {
    private static final String TAG = "AppUpdater";
    /**
     * 服务器数据
     */
    VersionInfo versionInfo = null;          // 服务器版本数据
    /**
     * Stays 0 when the server sends no version, so the remote-greater-than-local test fails for
     * any non-negative local code.
     */
    private int remoteVersionCode = 0;              // 远程服务器上的versionCode
    private int localVersionCode = 0;               // 本地包对应的versionCode
    private int downloadProgress = 0;               // APK下载的进度值
    private UpdateListener listener = null;          // 版本更新的处理者
    private ClingNetWorkService networkService = null;           // 网络服务
    private String fileName;
    private String apkDir;

    //上下文引用，用于查询本地包信息
    private Context context;

    private ServerRequest request = null;
    //监听服务器的Http返回
    private ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest req, Object data) {
            if (listener != null) {
                listener.onFailed(true);
            }
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap map) {
            // Only the app version response is handled here; responses for any other URL return
            // true untouched.
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/app")) {
                LogUtil.logInfo(TAG, "response map is " + map.toString());
                // Without a "data" map nothing is parsed and no listener method is called.
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    versionInfo = new VersionInfo(dataMap);
                    // Must run before isUpdateAvailable, which compares the remoteVersionCode set
                    // here.
                    parseRemoteVersionCode();
                    //缓存url和timeText
                    ImageCache.getInstance().url = getApkFileName();
                    ImageCache.getInstance().timeText = getVersionName();
                    //记录文件名及存储路径，若文件已存在，则不进行重复下载
                    String fileName = getApkFileName();
                    // Same directory that prepareDownloadDir creates, so the existence check and
                    // the download target agree.
                    apkDir = DisplayUtils.getStoragePath() + File.separator + "apk" + File.separator;
                    File file = new File(apkDir, fileName);
                    // Download only when the build is newer, not yet saved and storage is usable.
                    if (isUpdateAvailable() && !file.exists() && DisplayUtils.isStorageAvailable()) {
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(true);
                        // A fresh download clears the stored no-prompt flag.
                        ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                        if (listener != null) {
                            listener.onUpdateAvailable(isUpdateAvailable());
                        }
                        prepareDownloadDir();
                    } else if (isUpdateAvailable() && file.exists()) {
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(true);
                        //如果升级包已经存在，通知UI升级已经准备好了，待安装。
                        if (listener != null) {
                            listener.onReadyToInstall();
                        }
                    } else {
                        // Reached when there is no newer build, and also when a newer build is
                        // missing but storage is unavailable.
                        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(false);
                        if (listener != null) {
                            listener.onFailed(true);
                        }
                    }
                }
                return true;
            }
            return true;
        }

        @Override
        public void onResponse(ServerRequest req, String res) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse res) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object res) {

        }
    };


    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public AppUpdater(Context context, ClingNetWorkService networkService) {
        LogUtil.enableTag(TAG);
        this.context = context;
        this.networkService = networkService;
    }

    private void prepareDownloadDir() {
        apkDir = DisplayUtils.getStoragePath() + File.separator + "apk" + File.separator;
        File dirFile = new File(apkDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // Exceptions thrown while starting the download are printed and not passed to the
        // listener.
        try {
            startDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownload() {
        String url = getApkUrl();
        downloadProgress = 0;
        int size = (int) getApkSize();
        fileName = getApkFileName();
        // Download progress is only logged; the listener hears only onDownloadComplete when the
        // download finishes.
        networkService.startDownloadApk(url, size, apkDir + File.separator + fileName, new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onFailed(true);
                }
            }

            @Override
            public void onProgress(long progress) {
                LogUtil.logInfo(TAG, "UpdateVersionUtil progress is " + progress);
            }

            @Override
            public void onComplete(byte[] res) {
                //下载完成
                if (listener != null) {
                    listener.onDownloadComplete(true);
                }
            }
        });
    }

    /**
     * 获取本地app的版本号码
     */
    private int loadLocalVersionCode() {
        // 获取packagemanager的实例
        PackageManager pm = context.getPackageManager();
        PackageInfo appPkgInfo;
        try {
            // Flags 0 requests no extra package data; only versionName and versionCode are read.
            appPkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String localVersionName = appPkgInfo.versionName;
            localVersionCode = appPkgInfo.versionCode;
            LogUtil.logInfo(TAG, "appVersionCode is " + localVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, the previously stored value is returned, which is 0 before
        // any successful lookup.
        return localVersionCode;
    }

    /**
     * 解析服务器上的版本号码.
     */
    private void parseRemoteVersionCode() {
        if (versionInfo.version != null) {
            // The last "_"-separated segment must be a decimal integer, for example "v_1_42" gives
            // 42; otherwise Integer.valueOf throws NumberFormatException.
            String[] ve = versionInfo.version.split("_");
            String vCode = ve[ve.length - 1];
            remoteVersionCode = Integer.valueOf(vCode);

            String url = versionInfo.url;
            String description = versionInfo.description;
            long size = versionInfo.size;
        } else {
            remoteVersionCode = 0;
        }
    }

    /**
     * 检查升级版本存在.
     */
    private boolean isUpdateAvailable() {
        // Re-reads the installed versionCode on every call instead of caching it.
        int versionCode = loadLocalVersionCode();
        return (remoteVersionCode > versionCode);
    }

    /**
     * This getter and the ones below dereference versionInfo, which is null until a response with
     * a data map arrives.
     */
    public String getVersionName() {
        return versionInfo.description;
    }

    public String getApkFileName() {
        // Takes the text after the last "/", for example "a/b/c.apk" gives "c.apk"; this name is
        // both the cache key and the saved file name.
        String[] ve = versionInfo.url.split("/");
        String name = ve[ve.length - 1];
        return name;
    }

    public long getApkSize() {
        return versionInfo.size;
    }

    public String getApkUrl() {
        return versionInfo.url;
    }

    /**
     * 检查升级
     */
    public void checkForUpdate() {
        if (networkService != null) {
            // The result arrives asynchronously through responseCallback, not as a return value.
            ClingApi api = new ClingApi(networkService);
            api.requestAppVersion(responseCallback);
        }
    }

    /**
     * Set this before checkForUpdate; with a null listener every notification is skipped.
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * 升级状态回调函数集合
     */
    public interface UpdateListener {
        /**
         * Every shown call site passes true to onUpdateAvailable's caller path, onFailed and
         * onDownloadComplete.
         */
        void onUpdateAvailable(boolean isUpdateAvailable);

        void onFailed(boolean isRMSRunning);

        void onDownloadComplete(boolean progress);

        void onReadyToInstall();
    }

}
