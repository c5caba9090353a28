package aldaza.com.util;

import android.content.Context;

// SKELETON: replaced by the web work (issue 3)
public class GNUpdate {
    public static GNUpdate getInstance(Context context) { return new GNUpdate(); }
    public boolean hasNewVersion() { return false; }
    public String getNewFeature() { return ""; }
    public long getUpgradeFileLen() { return 0; }
    public String getDownloadApk() { return ""; }
    public boolean VerifyDownloadApk() { return false; }
    public boolean isApkDownloading() { return false; }
    public void StartDownloadApk() { }
}
