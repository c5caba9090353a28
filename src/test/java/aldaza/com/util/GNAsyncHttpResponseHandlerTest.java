/*
 * Calls GNBinaryAsyncHttpResponseHandler's callbacks directly with key "k" and records each
 * receiver call as one line, so a single list comparison checks both the order and the text that
 * the handler forwards.
 */
package aldaza.com.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 处理器按状态分派: 200 成功(按 char_set 解码)，401 密钥错误，其他失败；上传进度转给接收者
@RunWith(RobolectricTestRunner.class)
public class GNAsyncHttpResponseHandlerTest {
    /**
     * Lines are appended in call order.
     */
    private final List<String> mCalls = new ArrayList<>();

    private final GNBinaryAsyncHttpResponseReceiver mReceiver = new GNBinaryAsyncHttpResponseReceiver() {
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void onWebSuccess(String key, String body) { mCalls.add("success " + key + " " + body); }
        public void onWebKeyError(String key) { mCalls.add("key " + key); }
        public void onWebFail(String key, String msg) { mCalls.add("fail " + key + " " + msg); }
        public void onProgress(long cur, long all) { mCalls.add("progress " + cur + "/" + all); }
    };

    @Test
    public void routesByStatus() throws Exception {
        GNBinaryAsyncHttpResponseHandler handler = new GNBinaryAsyncHttpResponseHandler(mReceiver, "k");
        // The body bytes are GB2312, so the expected text comes back only if the handler decodes
        // with a charset that reads them.
        handler.onSuccess(200, null, "1:中文".getBytes("GB2312"));
        handler.onFailure(401, null, null, new HttpResponseException(401, "Unauthorized"));
        // A 500 with no exception is reported as "HTTP 500", while status 0 with an exception is
        // reported as that exception's text.
        handler.onFailure(500, null, null, null);
        handler.onFailure(0, null, null, new java.net.ConnectException("refused"));
        handler.onProgress(5, 10);
        assertEquals(List.of("success k 1:中文", "key k",
            "fail k HTTP 500", "fail k java.net.ConnectException: refused",
            "progress 5/10"), mCalls);
    }
}
