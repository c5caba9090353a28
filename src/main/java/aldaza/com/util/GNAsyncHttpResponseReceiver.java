package aldaza.com.util;

import android.content.Context;

/**
 * 网站请求结果的接收者。key 是发起请求时给处理器的标记。
 */
public interface GNAsyncHttpResponseReceiver {
    Context getContext();

    //请求成功(HTTP 200)，body 为回复正文
    void onWebSuccess(String key, String body);

    //网站密钥错误(HTTP 401)
    void onWebKeyError(String key);

    //其他状态或网络错误
    void onWebFail(String key, String msg);
}
