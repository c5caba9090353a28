/*
 * Receiver for upload requests that also gets byte progress as current and total lengths.
 */
package aldaza.com.util;

/**
 * 上传文件的请求结果接收者，另外接收上传进度。
 */
public interface GNBinaryAsyncHttpResponseReceiver extends GNAsyncHttpResponseReceiver {
    void onProgress(long curLen, long countLen);
}
