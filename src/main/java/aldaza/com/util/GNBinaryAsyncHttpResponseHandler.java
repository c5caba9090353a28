package aldaza.com.util;

// SKELETON: replaced by the web work (issue 3)
public class GNBinaryAsyncHttpResponseHandler {
    public GNBinaryAsyncHttpResponseHandler(GNBinaryAsyncHttpResponseReceiver receiver, String key) { }
}
