/*
 * Shows the supporter's groups and their users in an expandable list, loading both over HTTP.
 * Refresh or the first onCreateView asks for the group list, and each accepted group then gets its
 * own user request. mRequestUserNum counts the user requests still open, and the progress dialog
 * closes when it reaches zero. m_arGroupId, m_elistadapter.m_group and the integer keys of
 * m_elistadapter.m_child stay aligned by position, so group i's users sit under key i. Tapping or
 * long-pressing a user stores its row in m_vecChild, which later fills the UserInfoActivity
 * extras. Group edits come back through onActivityResult.
 */
package aldaza.com;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import aldaza.com.util.EListAdapter;
import aldaza.com.util.GNAsyncHttpClient;
import aldaza.com.util.GNAsyncHttpResponseHandler;
import aldaza.com.util.GNAsyncHttpResponseReceiver;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNFileLog;
import aldaza.osp.android.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class MainUserView extends Fragment implements GNAsyncHttpResponseReceiver {
	/**
	 * Menu item IDs. Only item_group_manage and item_child_view are ever added to a menu; the new,
	 * delete, rename and connect cases in onContextItemSelected do nothing.
	 */
	private static final int item_group_new	= 1;
	private static final int item_group_delete	= 2;
	private static final int item_group_rename	= 3;
	private static final int item_group_manage	= 4;
	
	private static final int item_child_connect	= 9;
	private static final int item_child_view	= 10;
	
	protected GNApplication mApp;
	protected GNFileLog	mWebLog;
	protected View m_view = null;
	protected ExpandableListView m_elistview = null;
	protected EListAdapter m_elistadapter = null;
	
	/**
	 * Group IDs in list order; index i matches m_group.get(i) and m_child key i.
	 */
	protected ArrayList<String> m_arGroupId = null;
	/**
	 * Group-user requests not yet answered by a success, key error or failure; the progress dialog
	 * is dismissed when this drops to zero.
	 */
	protected int	mRequestUserNum;
	protected ProgressDialog mProgressDlg;
	/**
	 * Set by the dialog's cancel button. Only a "group" success checks it, returning before the
	 * lists are cleared.
	 */
	protected boolean	mbCanceled;
	/**
	 * Row of the user last tapped or long-pressed, read later by onContextItemSelected and by the
	 * company_info reply.
	 */
	protected Vector<String> m_vecChild = null;
	/**
	 * Group-list attempts since the last success or failure; _getGroup raises it and onWebKeyError
	 * reads it.
	 */
	protected int	mRetryCount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mbCanceled =false;
		
		m_view = inflater.inflate(R.layout.main_user, null);
		m_elistview = m_view.findViewById(R.id.elist);
		m_elistview.setGroupIndicator(null); // 设置图标区域为空，以免展开缩起时出现
		
	// Data, adapter and the first group request are set up only once per fragment instance; a
	// recreated view just rebinds the existing adapter and lists.
	if(mApp == null){
		mApp = (GNApplication)getActivity().getApplication();
		mWebLog = mApp.getWebLog();
		m_arGroupId = new ArrayList<String>();
		
		// m_view is already inflated, so getContext() hands the adapter the application context.
		m_elistadapter = new EListAdapter(this.getContext());
		_getGroup(false);
	}
	
		m_elistview.setAdapter(m_elistadapter);
		registerForContextMenu(m_elistview);
		
		m_elistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int group_position, int child_position, long id) {
				// 获取到当前点击的子项目
				m_vecChild =  (Vector<String>) m_elistadapter.getChild(group_position, child_position);
				// A non-empty last element sends a company_info request, and the detail screen
				// opens only when that reply arrives. An empty one opens the screen at once with
				// the four service fields blank.
				String strCompanyID = m_vecChild.lastElement();
				if(!strCompanyID.isEmpty()){
					_getCompanyInfo(strCompanyID,false);
				}else{
					Intent userintent = new Intent(MainUserView.this.getActivity(),aldaza.com.UserInfoActivity.class);
			    	Bundle	mybundle  = new Bundle();
			    	// Indices follow the row layout built in onWebSuccess.
			    	mybundle.putString("ID", m_vecChild.elementAt(0));
			    	mybundle.putString("computer", m_vecChild.elementAt(1));
			    	mybundle.putString("contacter", m_vecChild.elementAt(3));
			    	mybundle.putString("phone", m_vecChild.elementAt(4));
			    	mybundle.putString("company",m_vecChild.elementAt(2));
			    	mybundle.putString("service_start","");
			    	mybundle.putString("service_end", "");
			    	mybundle.putString("service_fee", "");
			    	mybundle.putString("service_times", "");
			    	userintent.putExtras(mybundle);
			    	MainUserView.this.startActivity(userintent);
				}
				return true;
			}
	    });

		return m_view;
	}
	
	// 分组行提供分组管理，人员行提供查看详情
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only a child row sets m_vecChild for item_child_view; a long-press on a group leaves the
		// previous row in place.
		long pos = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
		if(ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
			menu.add(0, item_group_manage, 0, R.string.group_manage);
		}else{
			m_vecChild = (Vector<String>) m_elistadapter.getChild(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
			menu.add(0, item_child_view, 0, R.string.view_detail);
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item){
    	switch(item.getItemId()){
    	 case item_group_new:{
    	 }
    	 break;
    	 case  item_group_delete:{
    		
    	 }
    	 break;
    	 case  item_group_rename:{
    		
    	 }
    	 break;
    	     case  item_group_manage:{
    	    	 Intent	it = new Intent(MainUserView.this.getActivity(),aldaza.com.GroupManageActivity.class);
    	    	 Bundle  bl  = new Bundle();
    	    	 // Starts at 1, so group 0 is not passed on; keys run name1/id1, name2/id2 and so
    	    	 // on.
    	    	 for(int i=1;i<m_elistadapter.m_group.size();i++){
    	    		 bl.putString("name"+Integer.toString(i), m_elistadapter.m_group.get(i).elementAt(1));
    	    		 bl.putString("id"+Integer.toString(i), m_elistadapter.m_group.get(i).elementAt(0));
    	    	 }
    	    	 it.putExtras(bl);
    	    	 // onActivityResult branches on result code 30, not on this request code.
    	    	 startActivityForResult(it, 30);
    	 }
    	 	 break;
    	 case item_child_connect:
    		 break;
    	 case item_child_view:
    	 {  
    		    Intent userintent = new Intent(this.getActivity(),aldaza.com.UserInfoActivity.class);
    	    	Bundle	mybundle  = new Bundle();
    	    	mybundle.putString("ID", m_vecChild.elementAt(0));
    	    	mybundle.putString("computer", m_vecChild.elementAt(1));
    	    	mybundle.putString("contacter", m_vecChild.elementAt(3));
    	    	mybundle.putString("phone", m_vecChild.elementAt(4));
    	    	mybundle.putString("company",m_vecChild.elementAt(2));
    	    	// Unlike the tap path, this copies all four service fields from the user row.
    	    	mybundle.putString("service_start", m_vecChild.elementAt(5));
    	    	mybundle.putString("service_end", m_vecChild.elementAt(6));
    	    	mybundle.putString("service_fee", m_vecChild.elementAt(7));
    	    	mybundle.putString("service_times", m_vecChild.elementAt(8));
    	    	userintent.putExtras(mybundle);
    	    	startActivityForResult(userintent,0);	    	
    	 }
    	 break;
    	}
    	
    	return true;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 20, the code NewGroupActivity finishes with, is ignored without reading
		// data.
		if(20 == resultCode){
				return;
		}else if(30 == resultCode){
				Bundle nbundle = data.getExtras();
				// The first element of "list" must be a HashMap from group ID to either a new name
				// or "delete"; data must be non-null.
				ArrayList mylist = nbundle.getParcelableArrayList("list");
				HashMap<String,String> mmap = (HashMap<String,String>) mylist.get(0);
				Set<String> sset = mmap.keySet();
				// Matching is by position in m_arGroupId, which is used as the index into m_group
				// and m_child. Every entry of the map is applied.
				entries:
				for(String id: sset){
					String strvalue = mmap.get(id);
					Iterator<String>	it = m_arGroupId.iterator();
					int iCount=0;
					while(it.hasNext()){
						String strid = it.next();
						if(strid.equals(id)){
							//update it.
							if("delete".equals(strvalue)){
								// Example: groups [A,B,C] with B deleted (iCount 1). B's users are
								// appended to A's list at key 0, key 1 is removed, m_group becomes
								// [A,C], and the loop moves key 2 to key 1 so C keeps its users.
								ArrayList<Vector<String>>	del_v = m_elistadapter.m_child.get(Integer.valueOf(iCount).intValue());
								ArrayList<Vector<String>>	new_v = m_elistadapter.m_child.get(Integer.valueOf(0).intValue());
								for(int k=0;k<del_v.size();k++){
									new_v.add(del_v.get(k));
								}
								m_elistadapter.m_child.remove(Integer.valueOf(iCount));
								m_elistadapter.m_group.remove(iCount);
								// 其后各组的人员随分组位置前移，分组 ID 表同步
								for(int k=iCount;k<m_elistadapter.m_group.size();k++) m_elistadapter.m_child.put(k, m_elistadapter.m_child.remove(k+1));
								m_arGroupId.remove(iCount);
							}else{
								// 分组项为 [ID, 名称, ...]，重命名即替换名称
								m_elistadapter.m_group.get(iCount).setElementAt(strvalue, 1);
							}
							m_elistadapter.notifyDataSetChanged();
							continue entries;
						}
						iCount++;
					}
					// An ID with no match is added as a new group row [ID, name], with no users.
					Vector<String> vec = new Vector<String>();
					vec.add(id);
					vec.add(strvalue);
					m_elistadapter.m_group.add(vec);
					m_arGroupId.add(id);
					m_elistadapter.m_child.put(m_arGroupId.size()-1, new ArrayList<Vector<String>>());
					m_elistadapter.notifyDataSetChanged();
				}
		}
	}
	
	/**
	 * Returns the application context, not the activity. Before onCreateView has inflated m_view
	 * (Fragment.onCreate asks for it) it is the fragment's own context.
	 */
	public	Context getContext() {
		if(m_view == null) return super.getContext();
		return  m_view.getContext().getApplicationContext();
	}
	
	public void onWebSuccess(final String strKey,String strResponse) {
		mRetryCount =0;
		mWebLog.Log("Request Web Success:Key="+strKey);
		// The group list replaces everything. IDs, group rows and user lists are cleared before
		// parsing, and a canceled refresh returns before that happens.
		if(strKey == "group"){
			if(mbCanceled)	return;
			mRequestUserNum = 0;
			m_arGroupId.clear();
			m_elistadapter.m_group.clear();
			m_elistadapter.m_child.clear();
			// Records are split on ';' and need exactly three ':' fields, the second being Base64
			// GB2312 text. Limit -1 keeps trailing empty records, which then fail the length
			// check. A third field that is empty or "999" skips the record, and so does a name
			// whose decoding throws.
			String[] strGroup = strResponse.split(";",-1);
			for(int i=0;i<strGroup.length;i++){
				String[]	strItem = strGroup[i].split(":",-1);
				if(strItem.length !=3) continue;
				if(strItem[2].isEmpty() || strItem[2].equals("999"))	continue;
				String strName;
				try {
					byte[] bname = Base64.decode(strItem[1], Base64.DEFAULT);
					strName = new String(bname,"GB2312");
				} catch (UnsupportedEncodingException e1) {
					continue;
				}	
				// The row is [ID, name, third field]. Its empty user list is stored under the new
				// position before the user request goes out, so the reply has a slot.
				m_arGroupId.add(strItem[0]);
				Vector<String> vec = new Vector<String>();
				vec.add(strItem[0]);
				vec.add(strName);
				vec.add(strItem[2]);
				m_elistadapter.m_group.add(vec);
				ArrayList<Vector<String>> vArr = new ArrayList<Vector<String>>();
				m_elistadapter.m_child.put(m_arGroupId.size()-1, vArr);
				// Example: three accepted groups leave the counter at 3. Each user success, key
				// error or failure lowers it, and the third one closes the dialog.
				mRequestUserNum++;
				_getGroupUser(strItem[0],false);
			}
			// With no accepted groups no user reply will come, so the dialog closes here.
			if(mRequestUserNum == 0 && mProgressDlg!=null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
		}else if(strKey.startsWith("user_")){
			// The group ID follows "user_", and its position picks the child list. A reply for a
			// group no longer listed returns before the counter is lowered.
			String strGroupID = strKey.substring(5);
			int  iIndex=0;
			Iterator<String> itr = m_arGroupId.iterator();
			while(itr.hasNext()){
				String  strid = itr.next();
				if(strid.equals(strGroupID)){
					break;
				}
				iIndex++;
			}
			if(iIndex >= m_arGroupId.size()){
				return;
			}
			ArrayList<Vector<String>> vt = m_elistadapter.m_child.get(iIndex);
			String[] strUser = strResponse.split(";",-1);
			for(int i=0;i<strUser.length;i++){
				String[]	strItem = strUser[i].split(":",-1);
				String strName;
				String strComputer;
				String strContaster;
				String strPhone;
				String strCompany;
				String strServiceStart;
				String strServiceEnd;
				String strServiceFee;
				String strServiceTime;
				// Each record needs exactly 15 ':' fields. Only fields 1 to 9 and 14 are decoded,
				// and the end date comes from field 6, or from field 7 when 6 is empty. A record
				// whose decoding throws is skipped.
				if(strItem.length != 15) continue;
				try {
					byte[] bname = Base64.decode(strItem[1], Base64.DEFAULT);
					strName = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[2], Base64.DEFAULT);
					strComputer = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[9], Base64.DEFAULT);
					strCompany = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[8], Base64.DEFAULT);
					strContaster = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[3], Base64.DEFAULT);
					strPhone = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[4], Base64.DEFAULT);
					strServiceStart = new String(bname,"GB2312");
					
					if(!strItem[6].isEmpty()){
						bname = Base64.decode(strItem[6], Base64.DEFAULT);
						strServiceEnd = new String(bname,"GB2312");	
					}else{
						bname = Base64.decode(strItem[7], Base64.DEFAULT);
						strServiceEnd = new String(bname,"GB2312");
					}
				} catch (UnsupportedEncodingException e) {
					continue;
				}
				
				try {
					byte[] bname = Base64.decode(strItem[5], Base64.DEFAULT);
					strServiceFee = new String(bname,"GB2312");
					
					bname = Base64.decode(strItem[14], Base64.DEFAULT);
					strServiceTime = new String(bname,"GB2312");	
				} catch (UnsupportedEncodingException e) {
					continue;
				}
				// This row order is read by index everywhere else: 0 name, 1 computer, 2 company,
				// 3 contacter, 4 phone, 5 start, 6 end, 7 fee, 8 times.
				Vector<String> vec = new Vector<String>();
				vec.add(strName);
				vec.add(strComputer);
				vec.add(strCompany);
				vec.add(strContaster);
				vec.add(strPhone);
				vec.add(strServiceStart);
				vec.add(strServiceEnd);
				vec.add(strServiceFee);
				vec.add(strServiceTime);
				vt.add(vec);
			}
			m_elistadapter.notifyDataSetChanged();
			mRequestUserNum--;
			if(mRequestUserNum == 0 && mProgressDlg!=null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
		}else if(strKey == "company_info"){
	    	String[] outputList = strResponse.split(";",-1);
	    	// Fewer than seven fields opens nothing. The user fields come from m_vecChild as it
	    	// stands when the reply arrives.
	    	if(outputList.length < 7) return;
			Intent userintent = new Intent(getActivity(),aldaza.com.UserInfoActivity.class);
	    	Bundle	mybundle  = new Bundle();
	    	mybundle.putString("ID", m_vecChild.elementAt(0));
	    	mybundle.putString("computer", m_vecChild.elementAt(1));
	    	mybundle.putString("contacter", m_vecChild.elementAt(3));
	    	mybundle.putString("phone", m_vecChild.elementAt(4));
	    	mybundle.putString("company",m_vecChild.elementAt(2));
	    	String strServiceStart,strServiceEnd,strServiceFee,strServiceTime;
	    	try {
	    		byte[] bname = Base64.decode(outputList[1], Base64.DEFAULT);
				strServiceStart = new String(bname,"GB2312");
				
				bname = Base64.decode(outputList[2], Base64.DEFAULT);
		        strServiceEnd = new String(bname,"GB2312");    				//上次支持结束时间
			    
				bname = Base64.decode(outputList[3], Base64.DEFAULT);
		        strServiceFee = new String(bname,"GB2312");     //上次服务费支付金额
		        
		        bname = Base64.decode(outputList[4], Base64.DEFAULT);    //上次支持次数
		        strServiceTime = new String(bname,"GB2312");
			} catch (UnsupportedEncodingException e) {
				return;
			}
	    	
	    	mybundle.putString("service_start", strServiceStart);
	    	mybundle.putString("service_end", strServiceEnd);
	    	mybundle.putString("service_fee", strServiceFee);
	    	mybundle.putString("service_times", strServiceTime);
	    	userintent.putExtras(mybundle);
	    	startActivity(userintent);
		}
	}

	@Override
	public void onWebKeyError(String key) {
		if(key.equals("group")){
			// The first attempt leaves mRetryCount at 1, so one retry runs with bkey true; the
			// second error (count 2) gives up and closes the dialog.
			if(mRetryCount > 1){
				mRetryCount = 0;
				if(mProgressDlg!=null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
				return;
			}else{
				_getGroup(true);
			}
		}else  if(key.startsWith("user_")){
			// A user request that errors still counts as finished for the dialog counter.
			mRetryCount = 0;
			mRequestUserNum--;
			if(mRequestUserNum == 0 && mProgressDlg!=null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
		}
	}
	
	@Override
	public void onWebFail(String strKey,String strMsg) {
		mRetryCount= 0;
		mWebLog.Log("Request web fail:Key="+strKey+";Msg="+strMsg);
		if(strKey.equalsIgnoreCase("group")){
			// No user requests follow, so the dialog closes here.
			if(mProgressDlg!=null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
		}else if(strKey.startsWith("user_")){
			mRequestUserNum--;
			if(mRequestUserNum == 0 && mProgressDlg!=null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
		}
	}
	/*
		获取支持分组列表
		接口	SupporterAccount={SupporterAccount}&
				supportID={UUID}&
				Language=chs
		返回	以;分隔的分组记录，每条为 组ID:组说明:...
	*/
	protected void _getGroup( boolean bkey){
		// Each group request counts as an attempt, so onWebKeyError retries only once.
		mRetryCount++;
		GNClient mClient = mApp.getClient();
		String	path="/gnapi/GetAllGroups.php?";
		path+="SupporterAccount="+mClient.getUserName()+"&";
		path+="supportID="+mClient.getUserID()+"&";
		path+="Language=chs";
		GNAsyncHttpClient httpclt = mApp.getHttpClient();
		if(bkey){
			httpclt.clearWebKey();
		}
		// The handler gets this fragment and the key "group", which the callbacks here branch on.
		httpclt.get(getContext(), path, new GNAsyncHttpResponseHandler(MainUserView.this, "group"));
	}
	/*
	  	获取分组下支持人员列表
	  	接口	SupporterAccount={SupporterAccount}&
	  	      GroupID={GroupID}&	
	  		supportID={UUID}&
	  		Language=chs
		返回	以;分隔的人员记录，每条15个以:分隔的字段
	*/
	protected void _getGroupUser(final String strGroupID,boolean  bkey){
		GNClient mClient = mApp.getClient();
		String	path="/gnapi/GetUsersByGroup_v3_6_2.php?";
		path+="SupporterAccount="+mClient.getUserName()+"&";
		path+="GroupID="+strGroupID+"&";
		path+="supportID="+mClient.getUserID()+"&";
		path+="Language=chs";
		GNAsyncHttpClient httpclt = mApp.getHttpClient();
		if(bkey){
			httpclt.clearWebKey();
		}
		// Each group gets its own key, "user_" plus its ID, so onWebSuccess can find the reply's
		// group by position.
		httpclt.get(getContext(), path, new GNAsyncHttpResponseHandler(MainUserView.this,"user_"+strGroupID));
	}
	/*
		获取人员相关的拓展信息
		接口	companyID={companyID}&
				SupporterAccount={SupporterAccount}
		返回	以;分隔的字段，第2至5项依次为
				上次支持开始时间;
				上次支持结束时间;
				上次服务费支付金额;
				上次支持次数
	*/
	protected	void _getCompanyInfo(String strCompanyId,boolean  bkey){
		String path = "/gnapi/showTimeInfo_v3_6.php?";
		path += "companyID="+strCompanyId+"&";
		path += "SupporterAccount="+mApp.getClient().getUserName();
		GNAsyncHttpClient httpclt = mApp.getHttpClient();
		if(bkey){
			httpclt.clearWebKey();
		}
		// Every company lookup shares the key "company_info", so the reply is paired with whatever
		// m_vecChild holds when it arrives.
		httpclt.get(getContext(), path, new GNAsyncHttpResponseHandler(MainUserView.this,"company_info"));
	}
	/**
	 * Shows the progress dialog, built on the first call and reused after, then requests the group
	 * list. Its cancel button sets mbCanceled so that a later group reply is discarded.
	 */
	public void Refresh() {
		mbCanceled = false;
		if(mProgressDlg == null){
			mProgressDlg = new ProgressDialog(getActivity());
			mProgressDlg.setIcon(R.drawable.icon_log);
			mProgressDlg.setTitle(R.string.info_tip);
			mProgressDlg.setMessage(getString(R.string.wait_progress));
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel_button),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							mbCanceled =true;
							mProgressDlg.dismiss();
						}
					});
		}
		mProgressDlg.show();
		_getGroup(false);
	}
}
