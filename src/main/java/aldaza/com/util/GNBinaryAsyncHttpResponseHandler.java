/*
 * Upload response handler that reports results like its parent and also forwards loopj progress to
 * the receiver.
 */
package aldaza.com.util;

/**
 * 上传文件用的处理器: 结果同 GNAsyncHttpResponseHandler，另把上传进度转给接收者。
 */
public class GNBinaryAsyncHttpResponseHandler extends GNAsyncHttpResponseHandler {
    /**
     * Accepting only the binary receiver type here keeps the cast in onProgress valid.
     */
    public GNBinaryAsyncHttpResponseHandler(GNBinaryAsyncHttpResponseReceiver receiver, String key) {
        super(receiver, key);
    }

    @Override
    public void onProgress(long curLen, long countLen) {
        ((GNBinaryAsyncHttpResponseReceiver) mReceiver).onProgress(curLen, countLen);
    }
}
