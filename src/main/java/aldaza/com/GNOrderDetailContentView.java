/*
 * Read-only detail panel for one order. It inflates the given layout into itself and copies each
 * field of the GNOrderInfo into a TextView once, at construction. It also wires two image buttons
 * that open the phone dialer. The support number is saved as a string when the view is built. The
 * client number is read from the shown contact text at click time, so whatever that TextView holds
 * then is what gets dialed.
 */
package aldaza.com;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aldaza.com.util.GNOrderInfo;
import aldaza.osp.android.R;

public class GNOrderDetailContentView extends LinearLayout
{
	private View mRoot;
	private TextView mOrderCreater;
	private TextView mCompanyName;
	private TextView mLinkMan;
	private TextView mContactWay;
	private TextView mAddress;
	private TextView mVisitTime;
	private TextView mType;
	private TextView mDetail;
	private TextView mNote;
	private ImageView mCallSupport;
	private ImageView mCallClient;
	private String mSupportPhone;
	/**
	 * The layout id must contain every view id looked up in InitView, because a missing one makes
	 * findViewById return null and the next setText throws. orderInfo is only read here and is not
	 * kept as a field.
	 */
	public GNOrderDetailContentView(Context context, int id, GNOrderInfo orderInfo) 
	{
		super(context);
		InitView(id,orderInfo);
	}
	private void InitView(int id, GNOrderInfo orderInfo)
	{
		// With attachToRoot true, the inflated layout becomes a child of this LinearLayout and
		// inflate returns this view, so the lookups below search the inflated children.
		this.mRoot = LayoutInflater.from(getContext()).inflate(id, this,true);
		
		mOrderCreater = mRoot.findViewById(R.id.order_creator);
		mOrderCreater.setText(orderInfo.getSupportName());
		mSupportPhone = orderInfo.getSupportPhone();
		mCompanyName = mRoot.findViewById(R.id.company_name);
		mCompanyName.setText(orderInfo.getCompanyName());
		mLinkMan = mRoot.findViewById(R.id.linkman);
		mLinkMan.setText(orderInfo.getLinkman());
		mContactWay = mRoot.findViewById(R.id.contact_way);
		mContactWay.setText(orderInfo.getContactWay());
		mAddress = mRoot.findViewById(R.id.address);
		mAddress.setText(orderInfo.getAddress());
		mVisitTime = mRoot.findViewById(R.id.visit_time);
		mVisitTime.setText(orderInfo.getVisitTime());
		mType = mRoot.findViewById(R.id.problem_type);
		mType.setText(orderInfo.getType());
		mDetail = mRoot.findViewById(R.id.problem_detail);
		mDetail.setText(orderInfo.getDetail());
		mNote = mRoot.findViewById(R.id.note);
		mNote.setText(orderInfo.getNote());
		mCallSupport = mRoot.findViewById(R.id.order_call_support);
		mCallSupport.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// DIAL only fills in the number in the dialer and the user still places the
					// call. NEW_TASK is set because getContext() may not be an Activity, and
					// starting an activity from such a context requires the flag.
					Intent myIntentDial = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + mSupportPhone));
					myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        getContext().startActivity(myIntentDial); 	
				}
			});
		mCallClient = mRoot.findViewById(R.id.order_call_client);
		mCallClient.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				{//启动拨打电话界面
					String phoneNumber = mContactWay.getText().toString();
					Intent myIntentDial = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + phoneNumber));
					myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        getContext().startActivity(myIntentDial);
				}
			}
		});
	}
}
