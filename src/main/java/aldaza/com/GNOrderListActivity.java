/*
 * Activity that shows either finished or unfinished orders, chosen by the "Type" intent extra, in
 * a list sorted by descending order ID. It registers with the shared GNOrderManager as a change
 * listener. The refresh button shows a progress dialog, records the request time and asks the
 * manager for the order list. The manager's callback posts a message to mUIHandler, which rebuilds
 * the list or shows a failure dialog. Results that arrive within 1.5 seconds of the request are
 * delayed, so the progress dialog stays visible for at least that long.
 */
package aldaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderListAdapter;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GNOrderListActivity extends Activity implements View.OnClickListener, GNOrderManager.GNOrderChangeListener
{
	//订单信息
	private String mListType;  //记录显示的订单类型(Finished/UnFinished)
	private List<GNOrderInfo> mOrderList;  //记录需要显示的订单列表
	private GNOrderListAdapter mOrderListAdapter; //显示订单列表的适配器
	private GNOrderManager mOrderManager;  //订单管理对象
	
	//UI元素
	private ListView mListView;   //显示订单列表的列表
	private ProgressDialog mProgress;
	
	//消息处理
	private static final int MSG_Order_Change = 1000;
	private static final int MSG_Order_Fail = 1001;
	/**
	 * Elapsed-realtime timestamp of the last refresh tap. It stays zero until the first tap, so
	 * any callback before then is sent at once.
	 */
	private long mRequestRefresh;
	/**
	 * The handler is created during activity construction on the main thread. handleMessage
	 * therefore runs on that thread and may touch views even when OnOrderChange is called from
	 * elsewhere.
	 */
	private Handler mUIHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
    		if (MSG_Order_Change == msg.what) {
    			if (mProgress != null && mProgress.isShowing()) 
        		{
        			mProgress.dismiss();
        		}
    			InitListView(); //更新订单列表
    		} else if (MSG_Order_Fail == msg.what && mProgress != null && mProgress.isShowing()) {
        		mProgress.dismiss();
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(GNOrderListActivity.this);
    			builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
    			builder.setMessage(R.string.task_fail);
    			builder.setCancelable(false);
    			builder.setNegativeButton(
    					R.string.cancel_button,
    					new android.content.DialogInterface.OnClickListener()
    					{
    						public void onClick(DialogInterface dialog, int which) 
    						{
    							dialog.dismiss();
    						}
    					});
    			builder.show();
    		}
			super.handleMessage(msg);
		}
    	
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// On restore from saved state this hands off to ReLogin and returns before any setup,
		// leaving mOrderManager null, which is why onDestroy checks it.
		if (savedInstanceState != null) 
		{//非正常恢复情况，关闭界面，重新登录
			GNUtilFunction.ReLogin(this);
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_list);
		
		Intent orderIntent = getIntent();
		// Any Type value other than "Finished" is handled as the unfinished list below, and only
		// "UnFinished" also clears the order notification.
		mListType = orderIntent.getStringExtra("Type");
		String title = orderIntent.getStringExtra("Title");
		//界面初始化
		((TextView)findViewById(R.id.titleText)).setText(title);
		findViewById(R.id.left_button).setOnClickListener(this);
		ImageButton refreshButton = findViewById(R.id.right_button);
		refreshButton.setOnClickListener(this);
		mListView = findViewById(R.id.order_list);
		//初始化其它对象
		mOrderManager = GNOrderManager.getInstance((GNApplication)getApplication());
		mOrderManager.addOnOrderChangeListener(this);
		// Only the unfinished list gets a refresh button.
		if(mListType.equals("Finished")) {
			refreshButton.setVisibility(View.GONE);
		}
		
		//初始化订单列表
		this.InitListView();
		if(mListType.equals("UnFinished")) ((GNApplication)getApplication()).cancelOrderNotification();
	}
	
	@Override
	protected void onDestroy() 
	{
		if(mOrderManager != null)
		{
			mOrderManager.removeOnOrderChangeListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Bits 1, 2 and 8 are handled as a list change and bit 0x10 as a failure, and a change wins
	 * when both kinds are set. Example: a tap at 10000 ms and a callback at 10600 ms give time
	 * 600, so the message is delayed 900 ms and handled 1.5 s after the tap.
	 */
	public void OnOrderChange(int changeFlags) {
		//通知管理订单操作的执行结果时，收到的消息
		if (((changeFlags&1) != 0)
				|| ((changeFlags&2) != 0)
				|| ((changeFlags&8) != 0))
		{
			Message msg = mUIHandler.obtainMessage(MSG_Order_Change);
			msg.arg1 = changeFlags;
    		long time = SystemClock.elapsedRealtime()-mRequestRefresh;
			if (time > 1500)
			{
				mUIHandler.sendMessage(msg);
			}
			else
			{
				mUIHandler.sendMessageDelayed(msg, 1500-time);
			}
		}
		else if ((changeFlags&0x10) != 0)
		{
    		long time = SystemClock.elapsedRealtime()-mRequestRefresh;
			if (time > 1500)
			{
				mUIHandler.sendEmptyMessage(MSG_Order_Fail);
			}
			else
			{
				mUIHandler.sendEmptyMessageDelayed(MSG_Order_Fail, 1500-time);
			}
		}
	}

	public void onClick(View v) 
	{
		if (R.id.left_button == v.getId()) 
		{//返回主界面
			finish();
		} 
		else if (R.id.right_button == v.getId())
		{
			// The dialog is built once and reused on later taps. Its cancel button only dismisses
			// it and does not stop the manager's request, so a later change still rebuilds the
			// list.
			if (mProgress == null)
			{//刷新按钮
				mProgress = new ProgressDialog(this);
				mProgress.setIcon(R.drawable.icon_log);
				mProgress.setTitle(R.string.info_tip);
				mProgress.setIndeterminate(true);
				mProgress.setMessage(getString(R.string.wait_progress));
				mProgress.setCancelable(false);
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, 
		    			getString(R.string.cancel_button), 
		    			new DialogInterface.OnClickListener()
		    			{
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    					mProgress.dismiss();
		    				}
		    			});
			}
			mProgress.show();
    		mRequestRefresh = SystemClock.elapsedRealtime();
			mOrderManager.getOrderList();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A result for request code 10000 rebuilds the list whatever the resultCode.
		if (10000 == requestCode) {
			this.InitListView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The list and adapter are created on the first call only. Later calls clear and refill the
	 * same list object that was handed to the adapter, then notify it.
	 */
	private void InitListView() {
		if(mOrderList == null) {
			mOrderList = new ArrayList<GNOrderInfo>();
			mOrderListAdapter = new GNOrderListAdapter(GNOrderListActivity.this, mOrderList);
			mListView.setAdapter(mOrderListAdapter);
		}
		
		Map<String, GNOrderInfo> orderInfoMap;
		if (mListType.equals("Finished")) {
			orderInfoMap = mOrderManager.getFinishedOrders();
		} else {
			orderInfoMap = mOrderManager.getUnFinishedOrders();
		}
		
		mOrderList.clear();
		for (java.util.Map.Entry<String, GNOrderInfo> entrySet : orderInfoMap.entrySet()) {
			mOrderList.add(entrySet.getValue());
		}
		//按订单号进行排序：降序（新订单排在最前面）
		Collections.sort(mOrderList, new Comparator<GNOrderInfo>(){
			public int compare(GNOrderInfo first, GNOrderInfo second) {
				// Order IDs must parse as ints. Example: with first "12" and second "30", the
				// result is 30 - 12 = 18, which is positive, so 30 sorts ahead of 12.
				return Integer.parseInt(second.getOrderID()) - Integer.parseInt(first.getOrderID());
			}
		});
		mOrderListAdapter.notifyDataSetChanged();
	}
}
