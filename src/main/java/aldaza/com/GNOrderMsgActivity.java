/*
 * Activity that lists the order messages held by the shared GNOrderManager, showing each entry's
 * note text. Tapping an item, or choosing the first long-press menu item, opens
 * GNOrderDetailActivity for that order ID. Tapping and both menu items pass the order to
 * DisposeOrderMsg and then refresh the adapter. The adapter reads mOrderList, the list object
 * returned once by getOrdersMessges. Order change callbacks are received only between onResume and
 * onPause.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.util.List;

public class GNOrderMsgActivity extends Activity implements GNOrderManager.GNOrderChangeListener 
{
	private ImageButton mGoBack;
	private ListView mListView;
	private GNMsgListAdapter mAdapter;
	private List<GNOrderInfo> mOrderList;
	private GNOrderManager mOrderManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// On restore from saved state this hands off to ReLogin and skips all of the setup below.
		if (savedInstanceState != null) 
		{//非正常恢复情况，关闭界面，重新登录
			GNUtilFunction.ReLogin(this);
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_message);
		mGoBack = findViewById(R.id.left_button);
		mListView = findViewById(R.id.msg_list);
		mGoBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				GNOrderMsgActivity.this.finish();
			}
		});
		
		mOrderManager = GNOrderManager.getInstance((GNApplication)getApplication());
		mOrderList = mOrderManager.getOrdersMessges();
		mAdapter = new GNMsgListAdapter();
		mListView.setAdapter(mAdapter);
		
		registerForContextMenu(mListView);//注册上下文菜单
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (pos >= 0 && pos < mOrderList.size()) 
				{//选中项查看详细信息
					GNOrderInfo order = mOrderList.get(pos);
					String orderID = order.getOrderID();
					Intent intent = new Intent(GNOrderMsgActivity.this, GNOrderDetailActivity.class);
					intent.putExtra("OrderID", orderID);
					GNOrderMsgActivity.this.startActivity(intent);
					// The message is disposed after the detail screen is started. The adapter
					// refresh then lets the rows reflect whatever DisposeOrderMsg changed in the
					// list.
					mOrderManager.DisposeOrderMsg(order);
					mAdapter.notifyDataSetChanged();
				}
			}
			
		});
		
		//清除通知状态栏的未读消息通知
		((GNApplication)getApplication()).cancelMsgNotification();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The two item IDs added here, 1 and 2, are the values onContextItemSelected checks for.
		if (v.getId() == mListView.getId()) 
		{//上下文菜单的创建(长按后出现的框)
            menu.clearHeader();//清除默认标题
            menu.add(0, 1, 0, R.string.view_detail);//新增菜单项
            menu.add(0, 2, 0, R.string.delete);//新增菜单项
        } 
        else 
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Both items dispose the message first, and only item 1 then opens the detail screen, so
		// item 2 just disposes it. The position is checked against the current list size before
		// use.
		if(itemId == 1 || itemId == 2)
		{
        	AdapterView.AdapterContextMenuInfo info = 
            	(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        //menuInfo 包括 ListView中的item项的内容
	        if (info.position >= 0 && info.position < mOrderList.size()) 
	        {
	        	GNOrderInfo orderInfo = mOrderList.get(info.position);
	        	mOrderManager.DisposeOrderMsg(orderInfo);
	        	mAdapter.notifyDataSetChanged();
				if (1 == itemId)
				{//查看详细信息
		        	String orderID = orderInfo.getOrderID();
		        	Intent intent = new Intent(this, GNOrderDetailActivity.class);
		    		intent.putExtra("OrderID", orderID);
		    		startActivity(intent);
				}
			}
		}
	    return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() 
	{
		mListView.postInvalidate();
		// Registering here and removing in onPause means no change callbacks arrive while the
		// activity is paused.
		mOrderManager.addOnOrderChangeListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		mOrderManager.removeOnOrderChangeListener(this);
		super.onPause();
	}

	class GNMsgListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public GNMsgListAdapter() 
		{
			mInflater = LayoutInflater.from(GNOrderMsgActivity.this);
		}

		@Override
		public int getCount() 
		{
			return mOrderList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The row position doubles as its ID, so IDs shift when entries are removed.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A fresh row is inflated on every call and convertView is ignored. The button is
			// disabled and made non-focusable so that taps on the row reach the ListView's item
			// click listener instead of stopping at the button.
			convertView = mInflater.inflate(R.layout.order_message_item, null);
			TextView text = convertView.findViewById(R.id.message_text);
			text.setText(mOrderList.get(position).getNote());
			ImageButton btn = convertView.findViewById(R.id.view_detail);
			btn.setEnabled(false);
			btn.setFocusable(false);
			btn.setFocusableInTouchMode(false);
			return convertView;
		}

		@Override
		public boolean isEmpty() 
		{
			return mOrderList.size() == 0;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			return true;
		}
	}

	public void OnOrderChange(int changeFlags) 
	{
		// Only an exact value of 1024 refreshes the list. For example, 1025, which is 1024 with
		// bit 1 also set, is ignored.
		if (1024 == changeFlags)
		{
			mAdapter.notifyDataSetChanged();
			mListView.postInvalidate();
		}
	}
}
