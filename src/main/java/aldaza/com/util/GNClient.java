/*
 * Keeps the current user's profile fields and the problem-type catalogue for the app. InitByWeb
 * resets the profile fields to fixed defaults and then resolves a device ID: it uses the one saved
 * in the "UserInfo" preferences, or registers the device on a background thread. It then hands the
 * vendor and user IDs to the application's HTTP client and requests the type list. The reply comes
 * back through the GNAsyncHttpResponseReceiver callbacks: onWebSuccess fills mTypeList and
 * mSecondTypeMap, onWebKeyError clears the web key and asks once more, and onWebFail stops.
 * mRetryCount is shared by RefreshTypeList and these callbacks to bound the retries, and Logoff
 * clears the identity fields.
 */
package aldaza.com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import aldaza.com.GNApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class GNClient implements GNAsyncHttpResponseReceiver {
    private GNApplication mApp;

    private Context context;
    private String sVendorID;
    private String sCompanyAccount;
    private String sUserID;
    private String sLoginName;
    private String sPassword;
    private String sUniqueID;
    private String sCompanyName;
    private String sNumber;
    private String sRealName;
    private String sPhone;
    private String sMobile;
    private String sGood;
    private String sMiddle;
    private String sBad;
    private String sPortraitUrl;
    private String sPortraitTime;
    private String sVersion;
    /**
     * Set true at the end of InitByWeb whether or not the steps before it succeeded, and set false
     * by Logoff.
     */
    private boolean mbLogined;
    /**
     * Counts type-list requests since the last success, failure or given-up key error;
     * RefreshTypeList adds one per request.
     */
    private int mRetryCount;

    /**
     * Top-level problem types, those whose parent ID in the server reply is empty or "0".
     */
    private List<GNProblemTypeInfo> mTypeList;
    /**
     * Child problem types grouped under their parent type ID as written in the server reply.
     */
    private Map<String, List<GNProblemTypeInfo>> mSecondTypeMap;



    /**
     * 根据用户信息初始化客户端
     * @param userInfo  用户信息数据
     * @param context   上下文
     */
    public void InitByWeb(String userInfo, Context context) {
        this.context = context;

        //用户信息数据分解，存入HashMap中
        Map<String, String> mapUserInfo = new LinkedHashMap<String, String>();
        try {
            // Each JSON value is stored as its toString text; a malformed string throws here
            // before any key is read, so it is only printed and the map stays empty.
            JSONObject jsonObject = new JSONObject(userInfo);

            Iterator iterator = jsonObject.keys();
            String key = null;

            while(iterator.hasNext()) {
                key = (String) iterator.next();

                mapUserInfo.put(key, jsonObject.get(key).toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any exception thrown in this block is swallowed, so the client info, the type-list
        // request and the logged-in flag below are still set.
        try {
            //所属代理商ID
            sVendorID = "";

            //代理商账号
            sCompanyAccount = "";

            //用户ID
            sUserID = "";
            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

            // An empty stored ID means the device has not been registered yet.
            String devId = sharedPreferences.getString("device_id", "");
            if(devId.equals("")) {

                final String deviceString = GET9ID.getPhoneSign(context);
                // sUniqueID gets the locally computed ID at once, so getUniqueID has a value
                // before the server answers; the thread below later replaces it with the server's
                // ID.
                sUniqueID = GET9ID.calcUniqueID(GET9ID.md5(deviceString));
                // Copied to a final local so the anonymous Runnable can read it.
                final String uniqueID = sUniqueID;
                // 向服务器登记设备，并保存服务器返回的设备ID
                Thread feedBackTrd = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Map<String, String> body = new HashMap<String, String>();
                        body.put("device_id", uniqueID);
                        body.put("device_string", deviceString);
                        body.put("device_type",  "Android");

                        Gson gson = new Gson();
                        String request =  gson.toJson(body);
                        // post returns the reply body directly, so it blocks this worker thread
                        // and not the caller of InitByWeb, which does not wait for it.
                        String result = RequsetManagerApp.getInstance().post("https://device.example/api/v1/device/id", request);

                        try {
                            JSONObject object1 = new JSONObject(result);
                            // The reply is read as an object whose "data" member holds
                            // "device_id"; the member is re-parsed from its text.
                            JSONObject jsonBody =new JSONObject(object1.get("data").toString());

                            sUniqueID = jsonBody.getString("device_id");

                            SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Saving the server's ID makes later calls to InitByWeb take the else
                            // branch and skip registration.
                            editor.putString("device_id", GNClient.this.sUniqueID);
                            editor.commit();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                feedBackTrd.start();
            }
            else {
                // A stored ID serves as both user ID and unique ID; on the registration path
                // sUserID stays empty for this run.
                sUserID = devId;
                // 已登记的设备ID也是登录中转用的ID
                sUniqueID = devId;
            }

            //公司名称
            sCompanyName = "";
            //员工编号
            sNumber = "";
            //真实姓名
            sRealName = "Android设备";
            //固话号码
            sPhone = "";
            //手机号码
            sMobile = "";
            //好评率
            sGood = "";
            sMiddle = "";
            sBad = "";
            //头像日期和头像信息
            sPortraitTime = "";
            sPortraitUrl = "";
            //版本信息
            sVersion = "";

            //下载头像图片
            File portraitPath=mApp.getExternalFilesDir(sLoginName);
            boolean bUpdate = false;
            if (portraitPath != null && !sPortraitUrl.isEmpty()) {
                String sDirName = portraitPath.getAbsoluteFile() + "/portrait";
                if (!sPortraitTime.isEmpty()) {
                    if (!portraitPath.exists()) {
                        portraitPath.mkdir();
                    }

                    long lDate = 0;
                    File file = new File(sDirName);
                    if (file.exists()) {
                        lDate = file.lastModified();
                    }

                    Date dtFile;
                    dtFile = new Date(lDate);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String sLocalTime = format.format(dtFile);
                    if (sLocalTime.compareToIgnoreCase(sPortraitTime) < 0) {
                        bUpdate = true;
                    }
                } else {
                    bUpdate = true;
                }

                if (bUpdate) {
                    GNUpdatePortrait upThread = new GNUpdatePortrait(sPortraitUrl, sDirName);
                    upThread.start();
                }
            }

		} catch (Exception e) {
		}

        // The vendor ID is always empty here, and the user ID is empty on a run that had to
        // register the device.
        mApp.getHttpClient().setClientInfo(sVendorID, sUserID);
        RefreshTypeList();

        mbLogined = true;
    }

    /**
     * Clears only the identity fields; the profile fields and the cached type lists keep their
     * values.
     */
    public void Logoff() {
        mbLogined = false;
        sVendorID = "";
        sUserID = "";
        sUniqueID = "";
        sLoginName = "";
        sCompanyAccount = "";
    }

    /**
     * Each call adds to mRetryCount before sending, so the first request leaves it at 1 and one
     * retry leaves it at 2; onWebKeyError uses that count to stop.
     */
    private void RefreshTypeList() {
        mRetryCount++;
        mApp.getHttpClient().get(mApp.getApplicationContext(),
            "/gnapi/GetProblemTypeInfo_v3_5.php", new GNAsyncHttpResponseHandler(this, "ProblemType"));
    }

    public boolean isLogined() {
        return mbLogined;
    }

    public String getVendorID() {
        return sVendorID;
    }

    public String getCompanyAccount() {
        return sCompanyAccount;
    }

    public String getUserID() {
        return sUserID;
    }

    public String getCompanyName() {
        return sCompanyName;
    }

    public String getNumber() {
        return sNumber;
    }

    public String getRealName() {
        return sRealName;
    }

    public void setsRealName(String sRealName){
        this.sRealName=sRealName;
    }

    public String getPhone() {
        return sPhone;
    }

    public String getMobile() {
        return sMobile;
    }

    public String getGood() {
        return sGood;
    }

    public String getMiddle() {
        return sMiddle;
    }

    public String getBad() {
        return sBad;
    }

    public String getPortraitTime() {
        return sPortraitTime;
    }

    public String getPortraitUrl() {
        return sPortraitUrl;
    }

    public String getVersion() {
        return sVersion;
    }

    public String getUserName() {
        return sLoginName;
    }

    public void setUserName(String sUserName) {
        this.sLoginName = sUserName;
    }

    public String getPassword() {
        return sPassword;
    }

    public void setPassword(String sPassword) {
        this.sPassword = sPassword;
    }

    public static String getUniqueID(String sCNCode) {
        return "123456123";
    }

    /**
     * Never returns null: a missing ID is turned into an empty string and kept.
     */
    public String getUniqueID() {
        if (sUniqueID == null) {
            sUniqueID = "";
        }

        return sUniqueID;
    }

    /**
     * One problem type: the server's type ID and its decoded description. toString returns the
     * description, so anything that shows the object through toString shows that text.
     */
    public class GNProblemTypeInfo {
        public String mTypeID;
        public String mTypeDetail;

        @Override
        public String toString() {
            return mTypeDetail;
        }
    }

    /**
     * Returns the live list, which onWebSuccess clears and refills in place.
     */
    public List<GNProblemTypeInfo> getProblemTypeList() {
        return mTypeList;
    }

    public Map<String, List<GNProblemTypeInfo>> getProblemSecondTypeMap() {
        return mSecondTypeMap;
    }

    /**
     * The type containers are created empty here, so the two getters return non-null collections
     * before any reply arrives.
     */
    public GNClient(GNApplication app) {
        mApp = app;
        mbLogined = false;
        mTypeList = new ArrayList<GNProblemTypeInfo>();
        mSecondTypeMap = new HashMap<String, List<GNProblemTypeInfo>>();
    }


    /**
     * Downloads one URL into one file on its own thread; the file is written only when the server
     * answers 200, and any error is swallowed.
     */
    public class GNUpdatePortrait extends Thread {
        private String mUrl;
        private String mFile;

        public GNUpdatePortrait(String url, String filename) {
            mUrl = url;
            mFile = filename;
        }

        @Override
        public void run() {
            try{
                HttpGet request = new HttpGet(mUrl);

                DefaultHttpClient client = new DefaultHttpClient();
                // Connection timeout is 6000 ms; no read timeout is set here.
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
                HttpResponse response = client.execute(request);
                if (200 == response.getStatusLine().getStatusCode()) {
                    try (InputStream is = response.getEntity().getContent();
                         OutputStream os = new FileOutputStream(mFile)) {
                        // Copies in 1024-byte chunks until read returns -1; try-with-resources
                        // closes both streams even if a write fails.
                        byte[] buf = new byte[1024];
                        int res = is.read(buf);
                        while (res > -1) {
                            os.write(buf, 0, res);
                            res = is.read(buf);
                        }
                    }
                }
            }catch ( Exception exp){
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the context passed to InitByWeb.
        return mApp.getApplicationContext();
    }

    @Override
    public void onWebSuccess(String key, String body) {
        mApp.getWebLog().Log("Get Problem type success");
        // Only the "ProblemType" request is parsed; the log line above is written for any key.
        if (key.equals("ProblemType")) {
            mRetryCount = 0;
            try {
                // Both containers are cleared before parsing, so if an entry throws, they keep
                // only the entries parsed before it.
                mTypeList.clear();
                mSecondTypeMap.clear();
                // The body is a ';'-separated list of entries, each "typeID:Base64 text:parentID".
                // For example "12:<b64>:0;13:<b64>:12" puts type 12 in mTypeList and type 13 in
                // the list under key "12"; entries with fewer than three fields are skipped.
                String[] sTypeAll = body.split(";");
                for (int i = 0; i<sTypeAll.length; i++) {
                    String[] sTypeDetail = sTypeAll[i].split(":");
                    if (sTypeDetail.length >= 3) {
                        String typeID = sTypeDetail[0];
                        byte[] bInfo = Base64.decode(sTypeDetail[1], 0);
                        // The Base64 field decodes to GB2312-encoded bytes, so the String is built
                        // with that charset.
                        String typeDetail = new String(bInfo, "GB2312");
                        String secondID = sTypeDetail[2];

                        GNProblemTypeInfo info = new GNProblemTypeInfo();
                        info.mTypeID = typeID;
                        info.mTypeDetail = typeDetail;
                        if ((secondID==null) || (secondID.isEmpty()) ||
                            (secondID.equalsIgnoreCase("0"))) {
                            mTypeList.add(info);
                        } else {
                            // A parent seen for the first time gets a new list; for an existing
                            // list, put just stores the same list again.
                            List<GNProblemTypeInfo> infoList=mSecondTypeMap.get(secondID);
                            if (infoList==null) {
                                infoList = new ArrayList<GNProblemTypeInfo>();
                            }
                            infoList.add(info);
                            mSecondTypeMap.put(secondID, infoList);
                        }

                        mApp.getWebLog().Log("TypeID="+sTypeDetail[0]+";SecondID="+sTypeDetail[2]+";Info="+typeDetail);
                    }
                }
            } catch (Exception exp) {
                mApp.getWebLog().Log(exp);
            }
        }
    }

    @Override
    public void onWebKeyError(String key) {
        // With the counting in RefreshTypeList, the first key error sees 1 and retries once after
        // clearing the key; a second sees 2, logs and resets the count, so one retry is the most.
        if (mRetryCount > 1) {
            mApp.getWebLog().Log("Problem type PassWord Error:RetryCount="+mRetryCount);
            mRetryCount = 0;
        } else {
            mApp.getHttpClient().clearWebKey();
            RefreshTypeList();
        }
    }

    @Override
    public void onWebFail(String key, String msg) {
        // A plain failure is not retried; resetting the count lets the next RefreshTypeList start
        // again from 1.
        mRetryCount = 0;
        mApp.getWebLog().Log("get Problem type fail:"+msg);
    }
}
