/*
 * Editable completion form for an order. Fields are filled from the GNOrderInfo at construction,
 * the user edits them and picks a problem type and a second-level type from two linked spinners,
 * and getOrderInfo writes the edited values back into the same GNOrderInfo and returns it. The
 * first spinner lists the client's problem types. Each time its selection changes, the second
 * spinner gets the list mapped to that type's ID. The type list and second-type map are fetched
 * once in the constructor before InitView, which reads them.
 */
package aldaza.com;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import aldaza.com.util.GNClient;
import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNTypeSpinnerAdapter;
import aldaza.osp.android.R;

import java.util.List;
import java.util.Map;

public class GNOrderDetailFinishView extends LinearLayout 
{
	private View mRoot;
	private TextView mOrderCreater;
	private TextView mCompanyName;
	private EditText mLinkMan;
	private EditText mContactWay;
	private TextView mAddress;
	private TextView mServiceTime;
	private EditText mDetail;
	private EditText mSolution;
	private EditText mNote;
	private ImageView mCallSupport;
	private GNOrderInfo mOrderInfo;
	
	private Spinner mType;
	private List<GNClient.GNProblemTypeInfo> mTypeList;
	private GNTypeSpinnerAdapter mTypeListAdapter;
	private Map<String, List<GNClient.GNProblemTypeInfo>> mSecondTypeMap;
	private Spinner mSecondType;
	private List<GNClient.GNProblemTypeInfo> mSecondTypeList;
	private GNTypeSpinnerAdapter mSecondTypeListAdapter;
	
	/**
	 * The order object is kept rather than copied, so the values written by getOrderInfo also
	 * change the caller's object.
	 */
	public GNOrderDetailFinishView(Context context, int id, GNOrderInfo orderInfo, GNClient client) 
	{
		super(context);
		mOrderInfo = orderInfo;
		mTypeList = client.getProblemTypeList();
		mSecondTypeMap = client.getProblemSecondTypeMap();
		InitView(id);
	}
	
	private void InitView(int id)
	{
		mRoot = LayoutInflater.from(getContext()).inflate(id, this,true);
		mOrderCreater = mRoot.findViewById(R.id.order_creator);
		mOrderCreater.setText(mOrderInfo.getSupportName());
		mCompanyName = mRoot.findViewById(R.id.company_name);
		mCompanyName.setText(mOrderInfo.getCompanyName());
		mLinkMan = mRoot.findViewById(R.id.linkman);
		mLinkMan.setText(mOrderInfo.getLinkman());
		mContactWay = mRoot.findViewById(R.id.contact_way);
		mContactWay.setText(mOrderInfo.getContactWay());
		mAddress = mRoot.findViewById(R.id.address);
		mAddress.setText(mOrderInfo.getAddress());
		mServiceTime = mRoot.findViewById(R.id.service_time);
		mServiceTime.setText(mOrderInfo.getVisitTime());
		mDetail = mRoot.findViewById(R.id.problem_detail);
		mDetail.setText(mOrderInfo.getDetail());
		mSolution = mRoot.findViewById(R.id.solution);
		mNote = mRoot.findViewById(R.id.note);
		mNote.setText(mOrderInfo.getNote());
		mCallSupport = mRoot.findViewById(R.id.order_call_support);
		mCallSupport.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent myIntentDial = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + mOrderInfo.getSupportPhone()));
					myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        getContext().startActivity(myIntentDial); 	
				}
			});
		
		mType = mRoot.findViewById(R.id.problem_type);
		mTypeListAdapter = new GNTypeSpinnerAdapter(getContext(), mTypeList);
		mType.setAdapter(mTypeListAdapter);
		// Preselects the first entry whose detail text equals the order's stored type and records
		// that entry's ID in the order. If nothing matches, the spinner keeps its default position
		// and the type ID is left as it was. getType() must not return null here.
		for (int i = 0; i < mTypeList.size(); i++)
		{
			if (mOrderInfo.getType().equals(mTypeList.get(i).mTypeDetail))
			{
				mType.setSelection(i);
				mOrderInfo.setTypeID(mTypeList.get(i).mTypeID);
				break;
			}
		}
		
		// mSecondType is assigned further down in this same InitView call, and it must be set
		// before the first selection callback arrives, because the callback uses it.
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Each type change replaces both the list and its adapter, so getOrderInfo always
				// reads the second-type list that belongs to the current type. The second spinner
				// is reset to its first entry.
				mSecondTypeList = mSecondTypeMap.get(mTypeList.get(position).mTypeID);
				mSecondTypeListAdapter = new GNTypeSpinnerAdapter(getContext(), mSecondTypeList);
				mSecondType.setAdapter(mSecondTypeListAdapter);
				mSecondType.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				mType.setSelection(0);
			}
			
		});
		
		
		mSecondType = mRoot.findViewById(R.id.secont_type);
		// Built from the ID at index 0, so mTypeList must not be empty. The listener above
		// replaces this list with the one for whichever type the spinner reports as selected.
		mSecondTypeList = mSecondTypeMap.get(mTypeList.get(0).mTypeID);
		mSecondTypeListAdapter = new GNTypeSpinnerAdapter(getContext(), mSecondTypeList);
		mSecondType.setAdapter(mSecondTypeListAdapter);
		mSecondType.setSelection(0);
	}
	
	/**
	 * Call this once the user has finished editing. The shown service time is stored as the end
	 * service time, and the solution comes only from the form because it is never prefilled.
	 */
	public GNOrderInfo getOrderInfo()
	{
		mOrderInfo.setLinkman(mLinkMan.getText().toString());
		mOrderInfo.setContactWay(mContactWay.getText().toString());
		mOrderInfo.setAddress(mAddress.getText().toString());
		mOrderInfo.setEndServicTime(mServiceTime.getText().toString());
		mOrderInfo.setDetail(mDetail.getText().toString());
		mOrderInfo.setSolution(mSolution.getText().toString());
		mOrderInfo.setNote(mNote.getText().toString());
		int pos = mType.getSelectedItemPosition();
		// The chosen type's detail text and ID are written back together.
		mOrderInfo.setType(mTypeList.get(pos).mTypeDetail);
		mOrderInfo.setTypeID(mTypeList.get(pos).mTypeID);
		pos = mSecondType.getSelectedItemPosition();
		// The second type is bounds-checked against the current list. With three entries, a
		// position of 3, or -1 when nothing is selected, stores an empty string instead of a type.
		if ((pos >= 0) && (pos < mSecondTypeList.size()))
		{
			mOrderInfo.setSecondType(mSecondTypeList.get(pos).mTypeDetail);
		}
		else
		{
			mOrderInfo.setSecondType("");
		}
		return mOrderInfo;
	}
}
