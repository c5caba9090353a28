package aldaza.com.util;

/**
 * 上传文件的web请求结果接收者，带上传进度
 */
public interface GNBinaryAsyncHttpResponseReceiver extends GNAsyncHttpResponseReceiver {
    void onProgress(long bytesWritten, long totalSize);
}
