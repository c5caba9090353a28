/*
 * Hosts the three-tab main screen and connects the app's socket, client, order and chat managers
 * to it. onCreate copies saved credentials and intent extras into RemoteGlobal, builds the tab
 * fragments, and posts two delayed messages. After 600 ms, InitMain creates the storage folder
 * and, if onResume has already set mbActive, starts the socket. After 1500 ms, the Flutter screen
 * opens. Socket, client and order callbacks are posted as messages to MainActivityHandler, which
 * runs StateChange or RefreshTipDrawable on the main thread. EventBus events tear down or re-init
 * the socket on network changes and forward Flutter commands to the connect view.
 */
package com.aldaza.lianliankan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import aldaza.com.GNApplication;
import aldaza.com.GNMainSelfView;
import aldaza.com.LoginActivity;
import aldaza.com.MainConnectView;
import aldaza.com.MainUserView;
import aldaza.com.util.ActivityCollector;
import aldaza.com.util.FlutterNotificationNative;
import aldaza.com.util.GNChatManager;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNNetworkChangeReceiver;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.GNRequestLocationReceive;
import aldaza.com.util.GNSocket;
import aldaza.com.util.GNSupportList;
import aldaza.com.util.GNUtilFunction;
import aldaza.com.util.NetWorkInfo;
import aldaza.com.util.NetWorkStateReceiver;
import aldaza.com.util.StatusBarUtil;
import aldaza.remote.RemoteGlobal;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity implements View.OnClickListener,
		GNOrderManager.GNOrderChangeListener, GNSocket.GNStunStateListener,
		GNNetworkChangeReceiver.GNNetworkListener {

	/**
	 * what codes handled by MainActivityHandler: MSG_Order_Change refreshes the self-tab badge,
	 * MSG_RELOGIN opens LoginActivity, MAIN_DELAY_INIT runs InitMain and TO_FLUTTER opens
	 * FlutterAppActivity.
	 */
	final public static int OSP_SOCKET_STATE = 1001;
	final public static int MSG_Order_Change = 1002;
	final public static int MSG_RELOGIN = 1003;
	final public static int MAIN_DELAY_INIT = 1000;
	final public static int TO_FLUTTER = 1004;

	// Message "what" values delivered by the socket and client state callbacks
	private static final int GNSOCKET_STATE = 16712194;
	private static final int GNCLIENT_STATE = 16711937;

	/**
	 * Created in onCreate on the main thread, so socket, client and order callbacks that post here
	 * have their UI work done on that thread.
	 */
	protected MainActivityHandler m_uiHandler = null;
	private GNSocket mGNSocket = null;
	private GNApplication mApp = null;
	private GNClient mClient = null;
	private GNSupportList mSupportList = null;
	private GNOrderManager mOrderManager = null;
	private GNChatManager mChatManager = null;
	/**
	 * Created and registered once in onResume, guarded by the null check, and unregistered only in
	 * onDestroy, so it stays registered across pause and resume.
	 */
	private NetWorkStateReceiver networkReceiver;
	private RadioGroup mTabGroup = null;
	private ImageButton mRightBt = null;
	private RadioButton mTabRemote = null;
	private RadioButton mTabContacter = null;
	private RadioButton mTabSelf = null;
	/**
	 * Self-tab icons built by InitTabSelfDrawable: this one is plain, and mTabSelfOrder carries a
	 * red dot; RefreshTipDrawable switches between them.
	 */
	private Drawable mTabSelfNormal = null;
	private Drawable mTabSelfOrder = null;

	private MainConnectView mConnectView = null;
	private MainUserView mUserView = null;
	private GNMainSelfView mSelfView = null;
	/**
	 * False until onResume runs; InitMain starts the socket only when it is true, so the 600 ms
	 * delayed init depends on the activity having resumed by then.
	 */
	private boolean mbActive = false;

	private TextView textView;
	/**
	 * Display names indexed directly by socket state code in StateChange, so a logged code must
	 * lie between 0 and 10.
	 */
	private static final String[] mGNStunState = { "Initialize", "Logining",
			"Logined", "LoginFail", "ServerQuit", "NICError", "KickOut",
			"ContactIndex", "CONNECTED", "DISCONNECTED", "UnKnown" };
	/**
	 * Both start at index 10 (UnKnown), so the first reported state other than 10 counts as a
	 * change and is logged.
	 */
	private int mLastNetState = mGNStunState.length - 1;
	private int mLastGNStunState = mGNStunState.length - 1;
	/**
	 * Set true when a network-lost event tears the socket down. A later network-available event
	 * re-inits only while it is true, so repeated available events do not re-init twice.
	 */
	private boolean isNetWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.transparencyBar(MainActivity.this);
		StatusBarUtil.StatusBarLightMode(MainActivity.this);
		setContentView(R.layout.main);
		ActivityCollector.addActivitymain(this);

		// Missing keys become empty strings in RemoteGlobal.
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		RemoteGlobal.loginUserJid = sp.getString("userName", "");
		RemoteGlobal.passworld = sp.getString("password", "");

		// Registers the two onReceiveMessage subscribers; unregistered in onDestroy.
		EventBus.getDefault().register(this);
		mApp = (GNApplication) this.getApplication();
		mClient = mApp.getClient();

		Intent intent = getIntent();
		String remoteName = intent.getStringExtra("name");
		String remoteId = intent.getStringExtra("id");
		String remoteRemarks = intent.getStringExtra("remarks");
		// Resets the remote-session globals from this launch's extras. A null name becomes an
		// empty string, while id and remarks are stored as given, including null.
		RemoteGlobal.pattern = "0";
		RemoteGlobal.remoteName = (remoteName == null) ? "" : remoteName;
		RemoteGlobal.remoteId = remoteId;
		RemoteGlobal.remarks=remoteRemarks;
		RemoteGlobal.isclick=false;

		mClient.InitByWeb("", this);
		m_uiHandler = new MainActivityHandler(this);
		mGNSocket = mApp.getSocket();
		mSupportList = mApp.getSupportList();
		mTabRemote = findViewById(R.id.tab_remote);
		mTabContacter = findViewById(R.id.tab_contacts);
		mTabSelf = findViewById(R.id.tab_self);
		mTabGroup = findViewById(R.id.main_tab);
		mRightBt = findViewById(R.id.right_button);
		textView = findViewById(R.id.title);
		textView.setOnClickListener(this);

		mTabRemote.setOnClickListener(this);
		mTabContacter.setOnClickListener(this);
		mTabSelf.setOnClickListener(this);
		mRightBt.setOnClickListener(this);

		mConnectView = new MainConnectView();
		mUserView = new MainUserView();
		mSelfView = new GNMainSelfView();
		// Builds the two drawables that RefreshTipDrawable later applies to the self tab.
		InitTabSelfDrawable();
		_switchFragment(R.id.fl, mConnectView);

		// The 600 ms delay normally lets onResume set mbActive before InitMain runs. TO_FLUTTER
		// fires at 1500 ms. onDestroy removes both if they are still pending.
		mbActive = false;
		m_uiHandler.sendEmptyMessageDelayed(MAIN_DELAY_INIT, 600);
		m_uiHandler.sendEmptyMessageDelayed(TO_FLUTTER, 1500);
	}

	/**
	 * Looks up the platform's internal status_bar_height dimension id by reflection and converts
	 * it to pixels. Any exception is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Context context) {

		Class<?> c = null;

		Object obj = null;

		java.lang.reflect.Field field = null;

		int x = 0, statusBarHeight = 0;

		try {

			c = Class.forName("com.android.internal.R$dimen");

			obj = c.newInstance();

			field = c.getField("status_bar_height");

			x = Integer.parseInt(field.get(obj).toString());

			statusBarHeight = context.getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {

			e1.printStackTrace();

		}

		return statusBarHeight;
	}


		/**
		 * Creates the aldaza_osp folder under external storage. A failure is ignored and the path
		 * is still passed to InitSocket. This also runs again when a new intent carries
		 * Action=Login.
		 */
		private void InitMain() {
		String updatePath = Environment.getExternalStorageDirectory()
				.getPath();
		try {
			updatePath += "/aldaza_osp/";
			File sdDir = new File(updatePath);
			if (!sdDir.exists())
				sdDir.mkdir();
		} catch (Exception e) {
		}

		// When not yet active, only the folder is made. When active, mOrderManager is assigned
		// here and nowhere else, and the observers and managers are set up before InitSocket so
		// that state callbacks find them.
		if (mbActive) {
			GNSocket.addTcpDataObserver(mConnectView);
			mSupportList.RefreshSupportList();
			mOrderManager = GNOrderManager.getInstance(mApp);
			mSelfView.setOrderManager(mOrderManager);
			mChatManager = GNChatManager.getInstance(mApp);
			mChatManager.InitChatManager(mClient.getUserName());
			GNSocket.setStateObserver(this);
			// The client's unique ID is passed for both of InitSocket's first two arguments, along
			// with the folder path.
			mGNSocket.InitSocket(mClient.getUniqueID(), mClient.getUniqueID(),
					updatePath);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Client web init runs again for every new intent before its extras are examined.
		mApp.getClient().InitByWeb("", this);

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Action=Login repeats InitMain. Otherwise an ID extra becomes the connect fragment's
			// arguments, and a simulated click on the remote tab swaps that fragment in.
			if (bundle.containsKey("Action") && bundle.getString("Action").equals("Login")) {
				InitMain();
			} else if (bundle.containsKey("ID")) {
				mConnectView.setArguments(bundle);
				mTabRemote.performClick();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity on key-down and still passes the event on to the default
		// handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Listeners are re-attached on every resume; the order manager exists only after InitMain
		// has run while active.
		if (mOrderManager != null) {
			mOrderManager.addOnOrderChangeListener(this);
		}
		if (mGNSocket != null) {
			GNSocket.setStateObserver(this);
		}
		GNNetworkChangeReceiver.addListener(this);
		mbActive = true;
		if(networkReceiver==null){
			networkReceiver = new NetWorkStateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(networkReceiver, intentFilter);
		}
		super.onResume();
	}

	/**
	 * Losing the network marks the connect view disconnected, sets isNetWork and uninitialises the
	 * socket. Only the first available event after that takes the socket from the application
	 * again and re-runs InitSocket with the same folder InitMain uses.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMessage(NetWorkInfo networkInfo) {

		if(networkInfo.isNetwork){
			if(isNetWork){
				System.out.println("有网了");
				isNetWork=false;
				mGNSocket=mApp.getSocket();
				String path = Environment.getExternalStorageDirectory().getPath();
				try {
					path += "/aldaza_osp/";
					File sdDir = new File(path);
					if (!sdDir.exists())
						sdDir.mkdir();
				} catch (Exception e) {
				}
				mGNSocket.InitSocket(mClient.getUniqueID(), mClient.getUniqueID(), path);
			}
		}else{
			mConnectView.setConnect(false);
			System.out.println("没网了");
			isNetWork=true;
			GNSocket.UnInitSocket();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Dispatches by type: 1 starts a remote session with id, 2 cancels it, 3 connects with
	 * password, 4 stores the real name on the client. Any other type is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMessage(FlutterNotificationNative flutterNative) {
		if (flutterNative.type == 1) {
			mConnectView.startRemote(flutterNative.id);
		} else if (flutterNative.type == 2) {
			mConnectView.cancelRemote();
		} else if (flutterNative.type == 3) {
			mConnectView.passwordConnection(flutterNative.password);
		} else if (flutterNative.type == 4) {
			mClient.setsRealName(flutterNative.realname);
		}
	}

	@Override
	protected void onDestroy() {
		// EventBus is unregistered early so no further events reach this activity. The managers
		// are then released, the socket is uninitialised and released from the application, and
		// the client is logged off.
		ActivityCollector.removeActivitymain(this);
		GNSocket.OnCloseSocket();
		EventBus.getDefault().unregister(this);
		mApp.getWebLog().Log("Main Destroy");

		mSupportList.release();
		if (mOrderManager != null) {
			mOrderManager.releaseInstance();
		}
		if (mChatManager != null) {
			mChatManager.ReleaseInstance();
		}
		GNSocket.UnInitSocket();
		mApp.releaseSocket();
		mClient.Logoff();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Rebuilt with the same receiver class and request code 1 as in startLocationService, so
		// cancel matches the repeating alarm set there.
		Intent alarmIntent = new Intent(getApplicationContext(), GNRequestLocationReceive.class);
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(sender);

		unregisterBroadcast();
		// The delayed init and Flutter start do not run after the activity is gone.
		m_uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Removes the receiver registered in onResume.
	 */
	private void unregisterBroadcast(){
			unregisterReceiver(networkReceiver);
	}

		@Override
	public void onClick(View v) {
		// Each tab replaces the fragment in container fl, and the refresh button shows only on the
		// contacts tab. Every click, including unknown ids, then posts MSG_Order_Change so the
		// self-tab badge is re-evaluated.
		switch (v.getId()) {
		case R.id.tab_remote:
			mRightBt.setVisibility(View.GONE);
			_switchFragment(R.id.fl, mConnectView);
			break;
		case R.id.tab_contacts:
			mRightBt.setVisibility(View.VISIBLE);
			_switchFragment(R.id.fl, mUserView);
			break;
		case R.id.tab_self:
			mRightBt.setVisibility(View.GONE);
			_switchFragment(R.id.fl, mSelfView);
			break;
		case R.id.right_button:
			mUserView.Refresh();
			break;
		case R.id.title:
			finish();
			break;
		default:
			break;
		}
		m_uiHandler.sendEmptyMessage(MSG_Order_Change);
	}

	@Override
	public void OnOrderChange(int remark) {
		// Only remarks 1, 2 and 1024 trigger a badge refresh; other codes are ignored.
		if (1 == remark
				|| 2 == remark
				|| 1024 == remark) {
			m_uiHandler.sendEmptyMessage(MSG_Order_Change);
		}
	}

	@Override
	public void OnStateChanged(int type, int state, int remark) {
		// Remarks of zero or less are dropped. Otherwise type becomes the message what, state goes
		// into arg1 and remark into arg2. The handler sends GNSOCKET_STATE and GNCLIENT_STATE
		// messages on to StateChange.
		if (remark <= 0) {
			return;
		}
		Message m = m_uiHandler.obtainMessage(type);
		m.arg1 = state;
		m.arg2 = remark;
		m_uiHandler.sendMessage(m);
	}

	@Override
	public void OnLogin_new(int state, int result_s, String sInfo)
	{
		// Here state becomes the what and result_s becomes the remark, with arg1 fixed at 0.
		// Unlike OnStateChanged, results of zero or less are not filtered.
		Message m = m_uiHandler.obtainMessage(state);
		m.arg1 = 0;
		m.arg2 = result_s;
		m_uiHandler.sendMessage(m);

	}
	/**
	 * For socket states, remark indexes mGNStunState. STATE_LOGINED triggers OnVpnLogin on every
	 * report, repeats included, while logoff handling and the history line run only on a change.
	 * Example: last 10, new 6 logs "MM-dd HH:mm:ss  Old=UnKnown; New=KickOut" and calls
	 * OnVpnLogoff(true), which shows the dialog.
	 */
	private void StateChange(int type, int state, int remark) {
		if (GNSOCKET_STATE == type) {
			if (GNSocket.STATE_LOGINED == remark) {
				OnVpnLogin();
			}
			if (mLastGNStunState != remark) {
				if (6 == remark) {
					// 被踢掉了
					OnVpnLogoff(true);
				} else if (GNSocket.STATE_SERVERQUIT == remark) {
					// 服务器退出
					OnVpnLogoff(false);
				} else if (5 == remark) {
					// 网卡错误
					OnVpnLogoff(false);
				}
				Date d = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss",
						Locale.getDefault());
				String timeStr = sdf.format(d)
						+ "  Old="
						+ mGNStunState[mLastGNStunState]
						+ "; New="
						+ mGNStunState[remark];
				mConnectView.mStateList.add(timeStr);
				mConnectView.mStateAdapter.notifyDataSetChanged();
				mLastGNStunState = remark;
			}
		} else {
			if (mLastNetState != remark && GNSocket.STATE_DISCONNECTED == remark) {
				// 连接断开
				OnVpnLogoff(false);
			}
			mLastNetState = remark;
		}
	}

	/**
	 * Uses mOrderManager without a null check, so it relies on InitMain having assigned it first.
	 * OnOrderChange(2) posts a later badge refresh, and RefreshTipDrawable updates the badge at
	 * once.
	 */
	private void OnVpnLogin() {
		mConnectView.OnVpnLogin();
		mSupportList.NotifyGroupOnline(true);
		mOrderManager.addOnOrderChangeListener(this);
		OnOrderChange(2);
		RefreshTipDrawable();
	}

	/**
	 * isShow is true only for state 6; the dialog's single button finishes the activity.
	 */
	private void OnVpnLogoff(boolean isShow) {
		mConnectView.OnVpnLogoff();
		mSupportList.OnLogoff();
		if (isShow) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setIcon(R.drawable.icon_log);
			ad.setTitle(R.string.info_tip);
			ad.setMessage(R.string.user_kickout);
			ad.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					});
			ad.show();
		}
	}

	/**
	 * Shows the red-dot icon when there is at least one unfinished order or order message. Does
	 * nothing while the order manager is still null.
	 */
	private void RefreshTipDrawable() {
		if (mOrderManager != null) {
			if (mOrderManager.getUnFinishedOrders().size() > 0
					|| mOrderManager.getOrdersMessges().size() > 0) {
				mTabSelf.setCompoundDrawablesWithIntrinsicBounds(null,
						mTabSelfOrder, null, null);
			} else {
				mTabSelf.setCompoundDrawablesWithIntrinsicBounds(null,
						mTabSelfNormal, null, null);
			}
		}
	}

	/**
	 * Replaces whatever fragment the container holds; any exception from the transaction is
	 * printed.
	 */
	protected void _switchFragment(int id, Fragment fragment) {
		try {
			FragmentTransaction trascaction = getFragmentManager()
					.beginTransaction();

			trascaction.replace(id, fragment);
			trascaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			trascaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both drawables are state lists keyed on state_checked, so the pressed bitmap shows while the
	 * self tab is selected. The badge variant passes the red_point bitmap, x and 3 to UnitBitmap,
	 * with x = icon width − dot width − 2. For example, a 60 px icon and a 12 px dot give 46.
	 */
	private void InitTabSelfDrawable() {
		Resources res = getResources();
		Bitmap oRed = BitmapFactory
				.decodeResource(res, R.drawable.red_point);

		Bitmap oNormal = BitmapFactory.decodeResource(res,
				R.drawable.tab_self_normal);
		Bitmap oPresd = BitmapFactory.decodeResource(res,
				R.drawable.tab_self_pressed);

		BitmapDrawable dNormal = new BitmapDrawable(res, oNormal);
		dNormal.setBounds(0, 0, oNormal.getWidth(), oNormal.getWidth());
		BitmapDrawable dPresd = new BitmapDrawable(res, oPresd);
		dPresd.setBounds(0, 0, oPresd.getWidth(), oPresd.getWidth());

		StateListDrawable tabDrawable = new StateListDrawable();
		tabDrawable.addState(new int[] { android.R.attr.state_checked }, dPresd);
		tabDrawable.addState(new int[] {}, dNormal);
		mTabSelfNormal = tabDrawable;

		int x = oNormal.getWidth() - oRed.getWidth() - 2;

		// oNormal and oPresd are reassigned to the combined bitmaps only after the plain drawables
		// were built from the originals.
		oNormal = GNUtilFunction.UnitBitmap(oNormal, oRed, x, 3);
		oPresd = GNUtilFunction.UnitBitmap(oPresd, oRed, x, 3);

		StateListDrawable tabDrawableOrder = new StateListDrawable();
		BitmapDrawable dNormalOrder = new BitmapDrawable(res, oNormal);
		BitmapDrawable dPresdOrder = new BitmapDrawable(res, oPresd);
		tabDrawableOrder.addState(new int[] { android.R.attr.state_checked },
				dPresdOrder);
		tabDrawableOrder.addState(new int[] {}, dNormalOrder);
		mTabSelfOrder = tabDrawableOrder;
	}

	/**
	 * Sets a wake-up alarm for GNRequestLocationReceive that fires first 10 minutes from now and
	 * then every 900000 ms. Request code 1 lets onDestroy cancel it. A new receiver instance is
	 * also registered for ACTION_TIME_TICK.
	 */
	private void startLocationService(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 10);// 10分后提醒

		long time = calendar.getTimeInMillis();
		 AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		 Intent alarmIntent = new Intent(getApplicationContext(), GNRequestLocationReceive.class);
		 PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 15 * 60 * 1000, sender);//每隔15分钟重复一次广播

		IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		GNRequestLocationReceive receiver = new GNRequestLocationReceive();
		MainActivity.this.registerReceiver(receiver , timeTickFilter);

	}

	/**
	 * Holds the activity through a weak reference, so queued delayed messages do not keep it
	 * reachable, and routes each what code to the matching activity method.
	 */
	private static class MainActivityHandler extends Handler {
		private WeakReference<MainActivity> wrActivity = null;

		public MainActivityHandler(MainActivity activity) {
			this.wrActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity that = wrActivity.get();
			switch (msg.what) {
				case GNSOCKET_STATE:
				case GNCLIENT_STATE: {
					that.StateChange(msg.what, msg.arg1, msg.arg2);
				}
				break;
				case MSG_Order_Change: {
					that.RefreshTipDrawable();
				}
				break;
				case MSG_RELOGIN: {
					Intent intent = new Intent(that, LoginActivity.class);
					intent.setAction("AldaZa.OSP.Relogin");
					that.startActivity(intent);
				}
				break;
				case MAIN_DELAY_INIT: {
					that.InitMain();
				}
				break;
				case TO_FLUTTER:{
					FlutterAppActivity.start(that,"");
				}
			}
		}
	}

}
