package aldaza.com.util;

import android.content.Context;

import com.loopj.android.http.RequestParams;

// SKELETON: replaced by the web work (issue 3)
public class GNAsyncHttpClient {
    public GNAsyncHttpClient(Context context) { }
    public void setClientInfo(String vendorID, String userID) { }
    public void get(Context context, String path, GNAsyncHttpResponseHandler handler) { }
    public void post(String path, RequestParams params, GNBinaryAsyncHttpResponseHandler handler) { }
    public void clearWebKey() { }
    public void cancelRequest(Context context) { }
}
