/*
 * Creates app-wide shared objects once at process start and holds per-session state that screens
 * reach through getters. onCreate stores the application context in the static m_context and then
 * calls create, which sets up the crash handler, the web log, the socket client, the HTTP client,
 * the support list and the notification bookkeeping. The socket and the company lists are created
 * or set later, on demand. reSet releases the socket, empties and cancels tracked notifications,
 * and drops the company lists, while the objects built in create stay in place.
 */
package aldaza.com;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import aldaza.com.util.GNAsyncHttpClient;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNCrashHandler;
import aldaza.com.util.GNFileLog;
import aldaza.com.util.GNSimpleInfo;
import aldaza.com.util.GNSocket;
import aldaza.com.util.GNSupportList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 当app启动时，就会初始化一些全局的对象
public class GNApplication extends Application {      
    protected GNClient mGNClient;
    protected GNAsyncHttpClient mHttpClient;
    private GNFileLog mWeblog;
    private GNSupportList mSupportList;
    private GNSocket mAldaZaSocket;
    //订单和消息通知
    private List<Integer> mOrderNotifications;
    private List<Integer> mMsgNotifications;
    private NotificationManager mNotificationManager;
    //本人的公司信息
    private ArrayList<GNSimpleInfo> mCompanyInfos;
    private List<GNSimpleInfo> mSuperCompanyInfos;
    /**
     * Static copy of the application context, reachable without an instance; it is set before
     * create runs.
     */
    public static Context m_context;
    private GNCrashHandler mCrashHander;
    @Override
    public void onCreate() {
        m_context = getApplicationContext();
        super.onCreate();
        create();
    }
    
    public void create() {
        mCrashHander = new GNCrashHandler(this);
        mCrashHander.Init();
        //日志控件
    	mWeblog = new GNFileLog("GNWeb.log");
    	//Socket Client
        mGNClient = new GNClient(this);
        //web服务
        mHttpClient = new GNAsyncHttpClient(this);
        mSupportList = new GNSupportList(this);
        //订单、消息通知
        mOrderNotifications = new ArrayList<Integer>(3);
        mMsgNotifications = new ArrayList<Integer>(3);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);    	
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices.
        Log.e("GNApplication", "onTerminate");
        System.out.println("程序被杀死了");
        super.onTerminate();
    }
    
    public void reSet(){
    	// The socket is released before it is dropped, so the next getSocket builds a fresh one.
    	if ( mAldaZaSocket!= null ){
			mAldaZaSocket.release();
			mAldaZaSocket = null;
		}
        if (mOrderNotifications != null) {
            mOrderNotifications.clear();
        }
        if (mMsgNotifications != null) {
            mMsgNotifications.clear();
        }
        if (mNotificationManager != null){
        	 mNotificationManager.cancelAll();
        }
        //本人的公司信息
        if (mCompanyInfos != null) {
        	mCompanyInfos.clear();
        	mCompanyInfos = null;
        }
        if (mSuperCompanyInfos != null) {
        	mSuperCompanyInfos.clear();
        	mSuperCompanyInfos = null;
        }

    }
    public GNClient getClient() {
		return mGNClient;
	}    

    public GNAsyncHttpClient getHttpClient() {
        return mHttpClient;
    }
    
    public GNFileLog getWebLog(){
    	return mWeblog;
    }

    public GNSupportList getSupportList () {
        return mSupportList;
    }
    
    public GNSocket getSocket() {
    	// The socket is created lazily; after reSet or releaseSocket the next call builds a new
    	// one.
    	if ( mAldaZaSocket == null ){
    		mAldaZaSocket = new GNSocket();
    	}
        return mAldaZaSocket;
    }
    
    public void releaseSocket(){
    	// There is no null check here, so a socket must exist before this is called; reSet checks
    	// first.
    	mAldaZaSocket.release();
    	mAldaZaSocket = null;
    }
    
    public void addOrderNotification(int notificationId) {
        mOrderNotifications.add(notificationId);
    }

    public void cancelOrderNotification(int notificationId) {
        mNotificationManager.cancel(notificationId);
        // The cast makes this List.remove(Object), which removes the id by value rather than by
        // index: with ids [101, 7], removing 7 deletes the value 7, not the element at index 7.
        mOrderNotifications.remove((Integer) notificationId);
    }

    public void cancelOrderNotification() {
        // Each tracked id is cancelled through the manager, and the list is emptied only after the
        // loop finishes.
        Iterator<Integer> iterator = mOrderNotifications.iterator();
        while (iterator.hasNext()) {
            mNotificationManager.cancel(iterator.next());
        }

        mOrderNotifications.clear();
    }

    public void addMsgNotification(int notificationId) {
        mMsgNotifications.add(notificationId);
    }

    public void cancelMsgNotification(int notificationId) {
        mNotificationManager.cancel(notificationId);
        mMsgNotifications.remove((Integer) notificationId);
    }

    public void cancelMsgNotification() {
        Iterator<Integer> iterator = mMsgNotifications.iterator();
        while (iterator.hasNext()) {
            mNotificationManager.cancel(iterator.next());
        }

        mMsgNotifications.clear();
    }

    public void setCompanyInfo(ArrayList<GNSimpleInfo> infos) {
        // The list reference itself is stored, so the list a caller passes in is the one reSet
        // later clears.
        mCompanyInfos = infos;
    }

    public ArrayList<GNSimpleInfo> getCompanyInfo() {
        return mCompanyInfos;
    }
    
    public void SetSuperCompanyInfo(List<GNSimpleInfo> infos){
    	mSuperCompanyInfos = infos;
    }
    
    public List<GNSimpleInfo> getSuperCompanyInfo() {
		return mSuperCompanyInfos;
	}
}
