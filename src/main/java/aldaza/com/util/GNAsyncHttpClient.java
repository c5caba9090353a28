/*
 * Wraps one loopj client that sends GET and POST requests to the base address from the web_server
 * string and adds vendor ID, user ID and web key to each. The key is fetched lazily. When none is
 * held, a request first asks GetWebKey.php using vendor and user ID, stores the trimmed reply,
 * then re-enters get or post, which now finds a key. A failed key fetch is reported to the
 * caller's handler, and a 401 on a real request lets the receiver clear the key and resend.
 */
package aldaza.com.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import aldaza.osp.android.R;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 访问公司网站的客户端(基于 loopj AsyncHttpClient)。每个请求都带上 VendorID、UserID 和 WebKey；
 * 没有密钥时先向 GetWebKey.php 取得密钥，再发出请求。回调在发起请求的线程的 Looper 上执行。
 */
public class GNAsyncHttpClient {
    private AsyncHttpClient mClient;
    private String mBaseUrl;
    private String mVendorID = "";
    private String mUserID = "";
    private String mWebKey;

    public GNAsyncHttpClient(Context context) {
        mBaseUrl = context.getString(R.string.web_server);
        mClient = new AsyncHttpClient() {
            // loopj 让全部请求共用一个 HttpContext，同时进行的请求会互相改写其中的连接(另一请求已释放的连接使本请求失败)：
            // 每个请求用自己的子上下文
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                    HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                // A BasicHttpContext built on the shared context gives each request its own
                // attribute map, which still falls back to the shared one for attributes it has
                // not set.
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
            }
        };
        // 路径中的参数已由调用者按 char_set 编码，不再重新编码
        mClient.setURLEncodingEnabled(false);
    }

    /** 设置客户信息；已有的密钥若属于原来的客户，网站回 401，调用者清除密钥后重试 */
    public void setClientInfo(String vendorID, String userID) {
        mVendorID = vendorID;
        mUserID = userID;
    }

    /** 丢弃密钥，下一个请求会重新取得 */
    public void clearWebKey() {
        mWebKey = null;
    }

    /** 取消以 context 发起的全部请求 */
    public void cancelRequest(Context context) {
        mClient.cancelRequests(context, true);
    }

    public void get(final Context context, final String path, final GNAsyncHttpResponseHandler handler) {
        // Calls made while no key is held each fetch a key, and the reply that arrives last is the
        // one kept.
        if (mWebKey == null) {
            // Once the key arrives, get is called again with the same arguments.
            GetWebKey(context, handler, new Runnable() {
                @Override
                public void run() {
                    get(context, path, handler);
                }
            });
            return;
        }
        // For GET, loopj appends the parameters to the URL as a query string.
        mClient.get(context, mBaseUrl + path, AddKey(new RequestParams()), handler);
    }

    public void post(final String path, final RequestParams params, final GNBinaryAsyncHttpResponseHandler handler) {
        if (mWebKey == null) {
            // Posts pass a null context, so they are not tied to any context that cancelRequest
            // could match.
            GetWebKey(null, handler, new Runnable() {
                @Override
                public void run() {
                    post(path, params, handler);
                }
            });
            return;
        }
        mClient.post(mBaseUrl + path, AddKey(params), handler);
    }

    private RequestParams AddKey(RequestParams params) {
        params.put("VendorID", mVendorID);
        params.put("UserID", mUserID);
        // Replaces any parameters of the same names already in params.
        params.put("WebKey", mWebKey);
        return params;
    }

    // 取得密钥后执行 next；取密钥失败时交给请求的处理器，如同请求本身失败
    private void GetWebKey(Context context, final AsyncHttpResponseHandler handler, final Runnable next) {
        RequestParams params = new RequestParams();
        params.put("VendorID", mVendorID);
        params.put("UserID", mUserID);
        mClient.get(context, mBaseUrl + "/gnapi/GetWebKey.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                // new String(body) uses the platform default charset, and trimming strips
                // surrounding whitespace such as a trailing newline.
                mWebKey = new String(body).trim();
                next.run();
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                // The caller's handler gets the key fetch's own status, so a 401 here also reaches
                // onWebKeyError.
                handler.onFailure(status, headers, body, error);
            }
        });
    }
}
