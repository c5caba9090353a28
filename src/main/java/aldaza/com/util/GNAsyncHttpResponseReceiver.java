package aldaza.com.util;

import android.content.Context;

/**
 * web请求结果的接收者
 */
public interface GNAsyncHttpResponseReceiver {
    Context getContext();

    void onWebSuccess(String key, String body);

    void onWebKeyError(String key);

    void onWebFail(String key, String msg);
}
