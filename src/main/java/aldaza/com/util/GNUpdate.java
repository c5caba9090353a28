/*
 * Checks the server for a newer app version and downloads the installer. getInstance creates one
 * instance per application object, and creating it starts the version query. The reply fills the
 * version, the installer length and the feature text, which hasNewVersion, VerifyDownloadApk and
 * the getters read later. StartDownloadApk writes the installer to the app's external files
 * directory and clears the downloading flag when it finishes.
 */
package aldaza.com.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import aldaza.com.GNApplication;
import aldaza.osp.android.R;

import java.io.File;

import org.apache.http.Header;

/**
 * 版本更新: 第一次取得实例时向网站查询最新版本(GetVersion.php，回复 "版本;安装包长度;新功能")，
 * 有新版本时把安装包下载到应用的外部文件目录。
 */
public class GNUpdate implements GNAsyncHttpResponseReceiver {
    private static final String APK_PATH = "/download/aldaza_osp.apk";
    private static GNUpdate sInstance;

    private GNApplication mApp;
    private String mVersion = "";
    private long mFileLen;
    private String mFeature = "";
    private volatile boolean mbDownloading;
    private int mRetryCount;

    // 实例随应用对象: 应用重建(新进程)时重新查询
    public static synchronized GNUpdate getInstance(Context context) {
        // The instance is replaced whenever the application object differs, so a new process
        // always queries again.
        if (sInstance == null || sInstance.mApp != context.getApplicationContext()) {
            sInstance = new GNUpdate((GNApplication) context.getApplicationContext());
            sInstance.CheckVersion();
        }
        return sInstance;
    }

    private GNUpdate(GNApplication app) {
        mApp = app;
    }

    private void CheckVersion() {
        // The counter is 1 after the first query, which onWebKeyError relies on.
        mRetryCount++;
        mApp.getHttpClient().get(mApp, "/gnapi/GetVersion.php", new GNAsyncHttpResponseHandler(this, "Version"));
    }

    /** 服务器版本比本应用的版本新 */
    public boolean hasNewVersion() {
        // The versions are compared part by part, and missing local parts count as 0. Server
        // "1.2.10" against local "1.2.9" gives true, since 10 > 9. Server "1.2" against local
        // "1.2.1" gives false, because only the server's parts are compared. A part that is not a
        // number also gives false.
        String[] s = mVersion.split("\\.");
        String[] l = mApp.getString(R.string.version).split("\\.");
        try {
            for (int i = 0; i < s.length; i++) {
                int local = i < l.length ? Integer.parseInt(l[i]) : 0;
                if (Integer.parseInt(s[i]) != local) {
                    return Integer.parseInt(s[i]) > local;
                }
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    public String getNewFeature() {
        return mFeature;
    }

    public long getUpgradeFileLen() {
        return mFileLen;
    }

    public String getDownloadApk() {
        return mApp.getExternalFilesDir(null) + "/aldaza_osp.apk";
    }

    /** 安装包已下载完整(长度与服务器所说的一致) */
    public boolean VerifyDownloadApk() {
        File file = new File(getDownloadApk());
        // The length must be positive, so this stays false until a version reply has supplied one.
        return mFileLen > 0 && file.length() == mFileLen;
    }

    public boolean isApkDownloading() {
        return mbDownloading;
    }

    /** 在后台把安装包下载到 getDownloadApk()，边下载边写入文件 */
    public void StartDownloadApk() {
        // The flag is volatile because the handler clears it on the download thread, not the
        // caller's thread.
        mbDownloading = true;
        FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(new File(getDownloadApk())) {
            @Override
            public void onSuccess(int status, Header[] headers, File file) {
                mbDownloading = false;
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, File file) {
                mbDownloading = false;
                mApp.getWebLog().Log("Download apk fail:" + error);
            }
        };
        // 调用者可能在没有 Looper 的线程上，回调在下载线程执行
        handler.setUsePoolThread(true);
        new AsyncHttpClient().get(mApp.getString(R.string.web_server) + APK_PATH, handler);
    }

    @Override
    public Context getContext() {
        return mApp;
    }

    @Override
    public void onWebSuccess(String key, String body) {
        mRetryCount = 0;
        // 新功能部分自身含 ';'，只分成三段
        String[] s = body.split(";", 3);
        // A reply without three parts keeps the previous values, but is still logged below.
        if (s.length == 3) {
            mVersion = s[0];
            mFileLen = Long.parseLong(s[1].trim());
            mFeature = s[2];
        }
        mApp.getWebLog().Log("Get version success:" + mVersion);
    }

    @Override
    public void onWebKeyError(String key) {
        // 与其他请求一样只重试一次
        if (mRetryCount > 1) {
            mApp.getWebLog().Log("Get version PassWord Error:RetryCount=" + mRetryCount);
            mRetryCount = 0;
        } else {
            mApp.getHttpClient().clearWebKey();
            CheckVersion();
        }
    }

    @Override
    public void onWebFail(String key, String msg) {
        mRetryCount = 0;
        mApp.getWebLog().Log("Get version fail:" + msg);
    }
}
