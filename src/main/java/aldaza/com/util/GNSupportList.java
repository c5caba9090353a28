/*
 * Keeps the support-person list fetched from the web API and reports this user's online state to
 * it. Both requests go through the shared HTTP client with their URL as the callback key, so
 * replies come back to the same three callbacks. A list reply replaces the whole list, while a
 * state reply only resets the retry counter. One retry counter is shared by both requests.
 */
package aldaza.com.util;

import android.content.Context;
import android.util.Base64;

import aldaza.com.GNApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持人员列表(网站 GetSupportList.php，记录 "ID:登录名:姓名:电话:手机"，文本为 Base64(GB2312))，
 * 并向网站报告本用户的在线状态(SetOnlineState.php)。
 */
public class GNSupportList implements GNAsyncHttpResponseReceiver {
    private static final String LIST_URL = "/gnapi/GetSupportList.php";
    private GNApplication mApp;
    private List<GNSupportInfo> mSupports = new ArrayList<GNSupportInfo>();
    private boolean mbOnline;
    private int mRetryCount;

    public GNSupportList(GNApplication app) {
        mApp = app;
    }

    /**
     * The list changes only later, when onWebSuccess runs for this URL.
     */
    public void RefreshSupportList() {
        Request(LIST_URL);
    }

    public List<GNSupportInfo> getSupports() {
        return mSupports;
    }

    public GNSupportInfo getSupportByID(String id) {
        for (GNSupportInfo info : mSupports) {
            if (info.getID().equals(id)) {
                return info;
            }
        }
        return null;
    }

    //告诉网站本用户上线或离线
    public void NotifyGroupOnline(boolean online) {
        // The flag is stored before the request, so it reflects the requested state even if the
        // request fails.
        mbOnline = online;
        Request("/gnapi/SetOnlineState.php?State=" + (online ? "1" : "0"));
    }

    public void OnLogoff() {
        mbOnline = false;
    }

    public void OnExit() {
        NotifyGroupOnline(false);
        release();
    }

    public void release() {
        mSupports.clear();
    }

    /**
     * The URL is also the key handed back in the callbacks, which is how onWebSuccess tells list
     * replies from state replies and how a retry resends the same request.
     */
    private void Request(String url) {
        mApp.getHttpClient().get(mApp, url, new GNAsyncHttpResponseHandler(this, url));
    }

    @Override
    public Context getContext() {
        return mApp;
    }

    @Override
    public void onWebSuccess(String key, String body) {
        mRetryCount = 0;
        // Replies to SetOnlineState carry nothing to parse.
        if (!key.equals(LIST_URL)) {
            return;
        }
        mSupports.clear();
        try {
            for (String record : body.split(";")) {
                // A limit of -1 keeps empty trailing fields, so a record with an empty mobile
                // still yields five entries. Records with fewer fields, such as the empty piece
                // after a final ';', are skipped.
                String[] f = record.trim().split(":", -1);
                if (f.length >= 5) {
                    for (int i = 1; i < 5; i++) {
                        // The ID in field 0 stays as plain text, and only the four name and phone
                        // fields are Base64-decoded GB2312.
                        f[i] = new String(Base64.decode(f[i], Base64.DEFAULT), "GB2312");
                    }
                    mSupports.add(new GNSupportInfo(f));
                }
            }
        } catch (Exception e) {
            // Records parsed before the exception stay in the list.
            mApp.getWebLog().Log(e);
        }
    }

    //密钥错误时换新密钥重试一次
    @Override
    public void onWebKeyError(String key) {
        // On the first key error the counter goes from 0 to 1 and the request is sent again with a
        // fresh key. On a second error 1 < 1 fails, so the counter is reset and the request is
        // dropped.
        if (mRetryCount++ < 1) {
            mApp.getHttpClient().clearWebKey();
            Request(key);
        } else {
            mRetryCount = 0;
        }
    }

    @Override
    public void onWebFail(String key, String msg) {
        mRetryCount = 0;
        mApp.getWebLog().Log("Support list request fail:" + key + ";" + msg);
    }
}
