/*
 * Lets the user fill in and submit a service order to the web site or, when started with an
 * OrderID extra, reassign that order by choosing only a supporter. Both modes send a GET through
 * the application's shared HTTP client and use the request path itself as the handler key. The
 * receiver callbacks therefore tell the company-list fetch from a submit by comparing the key with
 * COMPANY_URL. The company list is fetched only when the application has none cached, and the
 * picker screen reads that cache and returns the chosen ID.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import aldaza.com.util.GNAsyncHttpResponseHandler;
import aldaza.com.util.GNAsyncHttpResponseReceiver;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.GNSimpleInfo;
import aldaza.com.util.GNSupportInfo;
import aldaza.com.util.GNTypeSpinnerAdapter;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 创建工单(网站 CreateServiceSingle.php)；带 OrderID 时为转派，只选指派人(网站 TurnService.php)
 */
public class GNCreateOrderActivity extends Activity implements View.OnClickListener, GNAsyncHttpResponseReceiver
{
	/**
	 * Request code for the company picker; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int REQUEST_COMPANY = 1;
	private static final String COMPANY_URL = "/gnapi/GetCompanyList.php";
	//表单输入框和对应的网站参数
	private static final int[] FIELD_IDS = {R.id.create_linkman, R.id.create_contact_way, R.id.create_address,
		R.id.create_visit_time, R.id.create_detail, R.id.create_note};
	/**
	 * Parallel to FIELD_IDS: entry i names the query parameter for the input box at index i, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] FIELD_NAMES = {"contactperson", "contactphone", "address", "visittime", "problem", "note"};

	private GNApplication mApp;
	private String mOrderID;	//转派的工单号，创建时为null
	/**
	 * Set only by a result from the company picker; while it is null a new order cannot be
	 * submitted.
	 */
	private String mCompanyID;
	private Button mCompany;
	private Spinner mType;
	private Spinner mSupport;
	/**
	 * Counts 401 retries for the request in flight; it is reset before each submit and after every
	 * success or failure.
	 */
	private int mRetryCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A non-null state means the activity is being recreated, so the screen is not rebuilt and
		// the user goes through ReLogin instead.
		if (null != savedInstanceState)
		{
			GNUtilFunction.ReLogin(this);
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_order);

		mApp = (GNApplication) getApplication();
		mOrderID = getIntent().getStringExtra("OrderID");
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.create_submit).setOnClickListener(this);
		mCompany = findViewById(R.id.create_company);
		mCompany.setOnClickListener(this);
		mType = findViewById(R.id.create_type);
		mType.setAdapter(new GNTypeSpinnerAdapter(this, mApp.getClient().getProblemTypeList()));
		mSupport = findViewById(R.id.create_support);
		mSupport.setAdapter(new ArrayAdapter<GNSupportInfo>(this, android.R.layout.simple_spinner_dropdown_item,
			mApp.getSupportList().getSupports()));

		// Reassign mode puts the order number in the title and hides the whole form, so only the
		// supporter spinner is used.
		if (null != mOrderID)
		{//转派只选指派人
			((TextView) findViewById(R.id.titleText)).setText(getString(R.string.turn_order, mOrderID));
			findViewById(R.id.create_order_fields).setVisibility(View.GONE);
		}
		else
		{
			((EditText) findViewById(R.id.create_visit_time)).setText(
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
			//公司列表只取一次，存在应用中
			if (null == mApp.getCompanyInfo())
			{
				// onWebSuccess caches the result in the application; a failed fetch caches
				// nothing, so the next create screen tries again.
				Request(COMPANY_URL);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.left_button)
		{
			finish();
		}
		else if (v.getId() == R.id.create_company)
		{
			ArrayList<GNSimpleInfo> companies = mApp.getCompanyInfo();
			Intent intent = new Intent(this, GNSearchActivity.class);
			// If the list has not arrived yet, an empty list is passed so the picker still opens.
			intent.putParcelableArrayListExtra("List", null == companies ? new ArrayList<GNSimpleInfo>() : companies);
			startActivityForResult(intent, REQUEST_COMPANY);
		}
		else if (v.getId() == R.id.create_submit)
		{
			GNSupportInfo support = (GNSupportInfo) mSupport.getSelectedItem();
			String url;
			if (null != mOrderID)
			{
				// Reassign mode skips the company check and the form fields, and supportID is
				// appended below as in create mode. For example, order 42 with supporter 7 gives
				// /gnapi/TurnService.php?serviceID=42&supportID=7.
				url = "/gnapi/TurnService.php?serviceID=" + mOrderID;
			}
			else if (null == mCompanyID)
			{
				Toast.makeText(this, R.string.empty_company, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				GNClient.GNProblemTypeInfo type = (GNClient.GNProblemTypeInfo) mType.getSelectedItem();
				// If no type is selected, an empty typeID is sent instead of failing.
				url = "/gnapi/CreateServiceSingle.php?companyID=" + mCompanyID + "&typeID=" + (null == type ? "" : type.mTypeID);
				try
				{
					for (int i = 0; i < FIELD_IDS.length; i++)
					{
						// Each value is URL-encoded in the char_set charset because the HTTP
						// client has URL encoding turned off and sends the path as given.
						url += "&" + FIELD_NAMES[i] + "=" + URLEncoder.encode(
							((EditText) findViewById(FIELD_IDS[i])).getText().toString(), getString(R.string.char_set));
					}
				} catch (Exception e)
				{
				}
			}
			url += "&supportID=" + (null == support ? "" : support.getID());
			// A fresh submit gets its own single retry.
			mRetryCount = 0;
			Request(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (REQUEST_COMPANY == requestCode && RESULT_OK == resultCode)
		{
			// The button shows the matching company name; if no cached entry matches, the ID is
			// still kept and the label stays as it was.
			mCompanyID = data.getStringExtra("ID");
			for (GNSimpleInfo info : mApp.getCompanyInfo())
			{
				if (info.mID.equals(mCompanyID))
				{
					mCompany.setText(info.mName);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void Request(String url)
	{
		// The URL doubles as the handler key, which the callbacks use to recognise the request and
		// to resend it.
		mApp.getHttpClient().get(this, url, new GNAsyncHttpResponseHandler(this, url));
	}

	@Override
	public void onWebSuccess(String key, String msg)
	{
		mRetryCount = 0;
		if (key.equals(COMPANY_URL))
		{//公司列表: "ID:Base64(名称)"，以 ; 分隔
			// Records with fewer than two colon-separated parts are skipped; for example, a reply
			// of two records where the second has no colon yields one company.
			ArrayList<GNSimpleInfo> companies = new ArrayList<GNSimpleInfo>();
			try
			{
				for (String record : msg.split(";"))
				{
					String[] f = record.trim().split(":");
					if (f.length >= 2)
					{
						GNSimpleInfo info = new GNSimpleInfo();
						info.mID = f[0];
						info.mName = new String(Base64.decode(f[1], Base64.DEFAULT), "GB2312");
						companies.add(info);
					}
				}
			} catch (Exception e)
			{
				// A decoding failure stops the loop, but the companies parsed before it are still
				// stored below.
				mApp.getWebLog().Log(e);
			}
			mApp.setCompanyInfo(companies);
		}
		else
		{//提交成功，刷新工单列表
			// Any success whose key is not the company list is a submit; it refreshes the shared
			// order list before closing with RESULT_OK.
			GNOrderManager.getInstance(mApp).getOrderList();
			setResult(RESULT_OK);
			finish();
		}
	}

	//密钥错误时换新密钥重试一次
	@Override
	public void onWebKeyError(String key)
	{
		// This is a post-increment, so the first 401 sees 0 and retries with a fresh key. The
		// second sees 1 and is reported as a failure, and the failure handler resets the count.
		if (mRetryCount++ < 1)
		{
			// Dropping the key makes the client fetch a new one before it resends.
			mApp.getHttpClient().clearWebKey();
			Request(key);
		}
		else
		{
			onWebFail(key, "WebKey error");
		}
	}

	@Override
	public void onWebFail(String key, String msg)
	{
		mRetryCount = 0;
		mApp.getWebLog().Log("Request web Fail:Key=" + key + ";Msg=" + msg);
		// A failed company fetch stays silent; only submit failures are shown to the user.
		if (!key.equals(COMPANY_URL))
		{
			Toast.makeText(this, R.string.task_fail, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public android.content.Context getContext()
	{
		// The response handler uses this context to read the char_set string that it decodes
		// replies with.
		return this;
	}
}
