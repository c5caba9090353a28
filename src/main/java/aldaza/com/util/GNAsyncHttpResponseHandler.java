/*
 * Turns loopj callbacks into the three receiver calls and passes back the key given at
 * construction, so one receiver can tell its requests apart. Success bodies are decoded with the
 * charset named by the receiver's char_set string.
 */
package aldaza.com.util;

import com.loopj.android.http.AsyncHttpResponseHandler;

import aldaza.osp.android.R;

import org.apache.http.Header;

/**
 * 把 loopj 的回调按状态转给接收者: 200 为 onWebSuccess(正文按 char_set 解码)，401 为 onWebKeyError，
 * 其他状态或错误为 onWebFail。
 */
public class GNAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    protected GNAsyncHttpResponseReceiver mReceiver;
    protected String mKey;

    public GNAsyncHttpResponseHandler(GNAsyncHttpResponseReceiver receiver, String key) {
        mReceiver = receiver;
        mKey = key;
    }

    @Override
    public void onSuccess(int status, Header[] headers, byte[] body) {
        if (status != 200) {
            // Success codes other than 200 go through onFailure with no error; for example, a 204
            // reaches onWebFail as "HTTP 204".
            onFailure(status, headers, body, null);
            return;
        }
        // A null body gives an empty string to onWebSuccess.
        String text = "";
        try {
            if (body != null) {
                text = new String(body, mReceiver.getContext().getString(R.string.char_set));
            }
        } catch (Exception e) {
            // The fallback decodes with the platform default charset.
            text = new String(body);
        }
        mReceiver.onWebSuccess(mKey, text);
    }

    @Override
    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
        if (status == 401) {
            mReceiver.onWebKeyError(mKey);
        } else {
            // Without a Throwable, the message is built from the status.
            mReceiver.onWebFail(mKey, error != null ? error.toString() : "HTTP " + status);
        }
    }
}
