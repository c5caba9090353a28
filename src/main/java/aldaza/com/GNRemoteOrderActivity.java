/*
 * Fetches the current user's remote-assistance sessions from the web site once, when the screen
 * opens, and lists them. Each reply record becomes a row with a title (session code and client ID)
 * and an info line (decoded time and open or closed status) in a two-line list. A 401 clears the
 * web key and refetches once; other failures are logged and shown as a toast.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import aldaza.com.util.GNAsyncHttpResponseHandler;
import aldaza.com.util.GNAsyncHttpResponseReceiver;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程工单: 网站记录的本用户的远程协助会话(GetSessionList.php，新的在前)，每行会话码、客户ID、时间、状态
 */
public class GNRemoteOrderActivity extends Activity implements GNAsyncHttpResponseReceiver
{
	private static final String LIST_URL = "/gnapi/GetSessionList.php";
	private GNApplication mApp;
	private int mRetryCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When state is restored, the user goes through ReLogin without building the screen or
		// fetching.
		if (null != savedInstanceState)
		{
			GNUtilFunction.ReLogin(this);
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_order);
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mApp = (GNApplication) getApplication();
		// The list URL also serves as the handler key.
		mApp.getHttpClient().get(this, LIST_URL, new GNAsyncHttpResponseHandler(this, LIST_URL));
	}

	//记录 "会话码:客户ID:Base64(时间):状态"，以 ; 分隔
	@Override
	public void onWebSuccess(String key, String msg)
	{
		mRetryCount = 0;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try
		{
			for (String record : msg.split(";"))
			{
				String[] f = record.trim().split(":");
				// Records with fewer than four colon-separated parts are skipped.
				if (f.length >= 4)
				{
					Map<String, String> row = new HashMap<String, String>();
					// f[0] and f[1] go into the title. f[2] is Base64 text decoded as GB2312, and
					// f[3] equal to "closed" selects the closed label, anything else the open one.
					row.put("title", getString(R.string.remote_order_title, f[0], f[1]));
					row.put("info", getString(R.string.remote_order_info,
						new String(Base64.decode(f[2], Base64.DEFAULT), "GB2312"),
						getString(f[3].equals("closed") ? R.string.remote_closed : R.string.remote_open)));
					rows.add(row);
				}
			}
		} catch (Exception e)
		{
			// A decoding error ends parsing, and the rows built so far are still shown.
			mApp.getWebLog().Log(e);
		}
		((ListView) findViewById(R.id.remote_order_list)).setAdapter(new SimpleAdapter(this, rows,
			android.R.layout.simple_list_item_2, new String[] {"title", "info"},
			new int[] {android.R.id.text1, android.R.id.text2}));
	}

	//密钥错误时换新密钥重试一次
	@Override
	public void onWebKeyError(String key)
	{
		// The first 401 (count 0) retries with a new key; the second falls through to onWebFail,
		// which resets the count.
		if (mRetryCount++ < 1)
		{
			mApp.getHttpClient().clearWebKey();
			mApp.getHttpClient().get(this, LIST_URL, new GNAsyncHttpResponseHandler(this, LIST_URL));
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
		mApp.getWebLog().Log("Get session list fail:" + msg);
		Toast.makeText(this, R.string.task_fail, Toast.LENGTH_LONG).show();
	}

	@Override
	public Context getContext()
	{
		return this;
	}
}
