/*
 * A fragment that shows the signed-in user's name, company and portrait, opens the order, message,
 * settings and create-order screens, and keeps badge counts for unfinished orders and order
 * messages. onCreateView fills the profile from the application's client and wires every entry
 * view to onClick, which launches the matching activity. An order manager is handed in through
 * setOrderManager; while mbActive is true the fragment is registered as its listener.
 * OnOrderChange turns change events into messages on mUIHandler, whose handleMessage redraws a
 * badge only while the fragment is active. Returns from launched activities also redraw badges,
 * and a -1 result from settings exits the support list and finishes the host activity.
 */
package aldaza.com;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import aldaza.com.util.GNClient;
import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderManager;
import aldaza.osp.android.R;

import java.io.File;
import java.util.Map;

public class GNMainSelfView extends Fragment implements View.OnClickListener ,GNOrderManager.GNOrderChangeListener
{
	/**
	 * Request codes tell onActivityResult which launched screen returned; the finished-order and
	 * remote-order screens are opened with startActivity, so they have none.
	 */
	private static final int SET_VIEW_RETURN_CODE = 10000;
	
	private static final int UNFINISHED_ORDER_RETURN_CODE = 10001;
	private static final int SYSTEM_MESSAGE_RETURN_CODE = 10002;
	private static final int CREATE_ORDER_RETURN_CODE = 10003;
	
	protected View mView;
	
	protected GNClient mGNClient;
	
	protected ImageView mUserIcon;
	protected TextView mUserName;
	protected TextView mUserCompany;
	
	protected View mUnfinishedOrder;
	protected TextView mUnFinishedIcon;
	
	protected View mFinishedOrder;
	
	protected View mCreateOrder;
	protected View mRemoteOrder;
	
	protected View mSystemMsg;
	protected TextView mSystemMsgIcon;
	
	protected View mSetting;
	
	protected GNOrderManager mOrderManager;
	
	//设置是否更新界面
	protected volatile boolean mbActive;
	/**
	 * MSG_Order_Change redraws the unfinished-order badge and MSG_Order_Action redraws the message
	 * badge; both are sent by OnOrderChange and setOrderManager.
	 */
	private static final int MSG_Order_Change = 1000;
	private static final int MSG_Order_Action = 1001;
	protected Handler mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// mbActive is read when the message is handled, not when it was sent, so a message
			// still queued at onPause does not touch the views.
			if (MSG_Order_Change == msg.what)
			{
				if(mbActive)
				{
					RefreshUnFinishedIcon();
				}
			}
			else if(MSG_Order_Action == msg.what)
			{
				if(mbActive)
				{
					RefreshMessageIcon();
				}
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.main_self, container, false);
		
		mUserIcon = mView.findViewById(R.id.self_icon);
		mUserName = mView.findViewById(R.id.self_name);
		mUserCompany = mView.findViewById(R.id.self_company);
		
		// Requires the host activity's application to be a GNApplication, or this cast throws.
		mGNClient = ((GNApplication)getActivity().getApplication()).getClient();
		mUserName.setText(mGNClient.getUserName());
		mUserCompany.setText(mGNClient.getCompanyName());
		
		mUnfinishedOrder = mView.findViewById(R.id.self_unfinished_order);
		mUnfinishedOrder.setOnClickListener(this);
		mUnFinishedIcon = mView.findViewById(R.id.self_new_order_tip);
		
		mFinishedOrder = mView.findViewById(R.id.self_finished_order);
		mFinishedOrder.setOnClickListener(this);
		
		mCreateOrder = mView.findViewById(R.id.self_create_order);
		mCreateOrder.setOnClickListener(this);
		
		mRemoteOrder = mView.findViewById(R.id.self_remote_order);
		mRemoteOrder.setOnClickListener(this);
		
		mSystemMsg = mView.findViewById(R.id.self_order_msg);
		mSystemMsg.setOnClickListener(this);
		mSystemMsgIcon = mView.findViewById(R.id.self_order_msg_tip);
		
		mSetting = mView.findViewById(R.id.self_set);
		mSetting.setOnClickListener(this);
		
		// Load the user's portrait from the per-user external files directory, if present
		File Dir = getActivity().getExternalFilesDir(mGNClient.getUserName());
		// getExternalFilesDir returns null when external storage is unavailable, in which case the
		// default icon stays.
		if (Dir != null && Dir.exists())
		{
			String filePath = Dir.getAbsolutePath() + "/portrait";
			File file = new File(filePath);
			if (file.exists() && file.isFile() && file.canRead()) 
			{
				// decodeFile returns null for a file it cannot decode, which leaves the image view
				// empty.
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				mUserIcon.setImageBitmap(bitmap);
			}
		}
		
		return mView;
	}

	@Override
	public void onResume()
	{
		// The manager may not be set yet; setOrderManager registers later. Refreshing here picks
		// up changes missed while paused, because the listener was removed.
		if(mOrderManager != null)
		{
			mOrderManager.addOnOrderChangeListener(this);
			
			RefreshUnFinishedIcon();
			
			RefreshMessageIcon();
		}
		
		mbActive = true;
		
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// The flag is cleared before unregistering so that any badge message already queued is
		// ignored.
		mbActive = false;
		
		if(mOrderManager != null)
		{
			mOrderManager.removeOnOrderChangeListener(this);
		}
		
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// -1 is the value of Activity.RESULT_OK.
		if(SET_VIEW_RETURN_CODE == requestCode )
		{
			//结果代码为true，退出单点服务
			if(-1 == resultCode)
			{
				//获取并当前的支持列表对象进行退出
				((GNApplication)getActivity().getApplication()).getSupportList().OnExit();
				
				//退出单点帮单
				getActivity().finish();
			}
		}
		else if(UNFINISHED_ORDER_RETURN_CODE == requestCode)
		{
			RefreshUnFinishedIcon();
		}
		else if(SYSTEM_MESSAGE_RETURN_CODE == requestCode)
		{
			RefreshMessageIcon();
		}
		else if(CREATE_ORDER_RETURN_CODE == requestCode)
		{
			// Returning from order creation refreshes only the message badge.
			RefreshMessageIcon();
		}
		else if(CREATE_ORDER_RETURN_CODE == requestCode)
		{
			RefreshMessageIcon();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// One Intent is filled per clicked view id; a view id with no matching branch launches
		// nothing.
		Intent intent = new Intent();
		
		int id = v.getId();
		if(id == R.id.self_unfinished_order)
		{
			intent.setComponent(new ComponentName(getActivity(), GNOrderListActivity.class));
			intent.putExtra("Title", getResources().getString(R.string.unfinished_order));
			intent.putExtra("Type", "UnFinished");
			startActivityForResult(intent, UNFINISHED_ORDER_RETURN_CODE);
		}
		else if(id == R.id.self_finished_order)
		{
			intent.setComponent(new ComponentName(getActivity(), GNOrderListActivity.class));
			intent.putExtra("Title", getResources().getString(R.string.finished_order));
			intent.putExtra("Type", "Finished");
			startActivity(intent);
		}
		else if(id == R.id.self_order_msg)
		{
			intent.setComponent(new ComponentName(getActivity(), GNOrderMsgActivity.class));
			startActivityForResult(intent, SYSTEM_MESSAGE_RETURN_CODE);
		}
		else if(id == R.id.self_set)
		{
			intent.setComponent(new ComponentName(getActivity(), GNSetActivity.class));
			startActivityForResult(intent, SET_VIEW_RETURN_CODE);
		}
		else if(id == R.id.self_create_order)
		{
			intent.setComponent(new ComponentName(getActivity(), GNCreateOrderActivity.class));
			startActivityForResult(intent, CREATE_ORDER_RETURN_CODE);
		}
		else if(id == R.id.self_remote_order)
		{
			intent.setComponent(new ComponentName(getActivity(), GNRemoteOrderActivity.class));
			startActivity(intent);
		}
	}
	
	@Override
	public void OnOrderChange(int changeType)
	{
		// Bits 1 and 2 affect the unfinished order list; 1024 signals a new order message
		if ((changeType & 1) != 0 
				|| (changeType & 2) != 0 )
		{
			// Bit tests run first, so a mixed value such as 1025 sends only MSG_Order_Change. The
			// message badge is refreshed only when changeType equals exactly 1024.
			mUIHandler.sendEmptyMessage(MSG_Order_Change);
		}
		else if(1024 == changeType)
		{
			mUIHandler.sendEmptyMessage(MSG_Order_Action);
		}
	}

	public void setOrderManager(GNOrderManager OrderManager)
	{
		mOrderManager = OrderManager;
		
		// When inactive, onResume registers and refreshes both badges once the manager is set.
		if(mbActive)
		{
			mOrderManager.addOnOrderChangeListener(this);
			// Sent through the handler rather than called directly, so both badges are drawn by
			// handleMessage under the same mbActive check.
			mUIHandler.sendEmptyMessage(MSG_Order_Change);
			mUIHandler.sendEmptyMessage(MSG_Order_Action);
		}
	}
	
	private void RefreshUnFinishedIcon()
	{
		Map<String, GNOrderInfo> UnFinishedOrders = mOrderManager.getUnFinishedOrders();
		int OrderCount = 0;
		// Only orders whose state is the string "0" are counted. Example: three unfinished orders
		// with one in state "0" show "1"; three orders none in state "0" show an empty visible
		// badge; an empty map hides the badge.
		for (Map.Entry<String, GNOrderInfo> entry : UnFinishedOrders.entrySet()) 
		{
			if(entry.getValue().getState().equals("0"))
			{
				OrderCount++;
			}
		}
		
		if(OrderCount > 0)
		{
			mUnFinishedIcon.setVisibility(View.VISIBLE);
			// Counts of two digits or more use the wider background, so 12 shows "12" on
			// number_tip_big, while 9 uses number_tip.
			if(OrderCount > 9)
			{
				mUnFinishedIcon.setBackgroundResource(R.drawable.number_tip_big);
			}
			else
			{
				mUnFinishedIcon.setBackgroundResource(R.drawable.number_tip);
			}
			mUnFinishedIcon.setText(""+OrderCount);
		}
		else if(UnFinishedOrders.size() > 0)
		{
			mUnFinishedIcon.setVisibility(View.VISIBLE);
			mUnFinishedIcon.setBackgroundResource(R.drawable.number_tip);
			mUnFinishedIcon.setText("");
		}
		else
		{
			mUnFinishedIcon.setVisibility(View.GONE);
		}
	}
	
	private void RefreshMessageIcon()
	{
		// Same badge rule as the unfinished badge, except that a count of zero always hides the
		// badge.
		int OrderMsgCount = mOrderManager.getOrdersMessges().size();
		if(OrderMsgCount > 0)
		{
			mSystemMsgIcon.setVisibility(View.VISIBLE);
			if(OrderMsgCount > 9)
			{
				mSystemMsgIcon.setBackgroundResource(R.drawable.number_tip_big);
			}
			else
			{
				mSystemMsgIcon.setBackgroundResource(R.drawable.number_tip);
			}
			mSystemMsgIcon.setText(""+OrderMsgCount);
		}
		else
		{
			mSystemMsgIcon.setVisibility(View.GONE);
		}
	}
	
}
