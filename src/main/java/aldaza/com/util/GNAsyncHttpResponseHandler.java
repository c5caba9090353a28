package aldaza.com.util;

// SKELETON: replaced by the web work (issue 3)
public class GNAsyncHttpResponseHandler {
    public GNAsyncHttpResponseHandler(GNAsyncHttpResponseReceiver receiver, String key) { }
}
