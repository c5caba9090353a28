/*
 * Shows one work order, looked up by the "OrderID" intent extra, and moves it forward through
 * server calls: states "0"/"01" are accepted to "1", "1" is marked arrived as "2", and "2" is
 * finished as "9", while a cancel sets the order's cancel state. Photos from the camera or a
 * gallery picker are size-checked, recompressed to JPEG when large, and posted with the order ID.
 * Every request goes through the shared HTTP client and comes back through the receiver callbacks,
 * told apart by the keys "Order_Cancel", "Order_Update" and "Upload_File". mNextState and
 * mRetryCount carry a request's context from the call to its callback. mbChanged makes closing the
 * screen return RESULT_OK.
 */
package aldaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import aldaza.com.util.GNAsyncHttpClient;
import aldaza.com.util.GNAsyncHttpResponseHandler;
import aldaza.com.util.GNBinaryAsyncHttpResponseHandler;
import aldaza.com.util.GNBinaryAsyncHttpResponseReceiver;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNConfigHelper;
import aldaza.com.util.GNFileLog;
import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.GNSupportInfo;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 工单详情 Activity
 */
public class GNOrderDetailActivity extends Activity implements View.OnClickListener,GNBinaryAsyncHttpResponseReceiver
{
	/**
	 * Config key under which the folder of the last image picked through the request code 10000
	 * path is saved.
	 */
	private static final String FILEMANAGER_LAST_PATH= "GNFILE_LAST_PATH";
	
	private GNApplication mApp;
	/**
	 * Container whose only child is replaced by RefreshView each time the order state changes.
	 */
	private ViewGroup mOrderRoot;	
	/**
	 * Group with the photo and file buttons; RefreshView shows it in state "2" and hides it for
	 * cancelled orders and states past "2".
	 */
	private ViewGroup mUploadView;
	/**
	 * Group with the OK and cancel buttons; hidden for cancelled orders and for states other than
	 * "0", "01", "1" and "2".
	 */
	private ViewGroup mOperateView;
	private Button mOKButton;
	private Button mCancelButton;
	private Button mPhotoButton;
	private Button mFileButton;
	private Dialog mCancelDlg;
	private EditText mCancelReason;

	private View mOrderContent;
	/**
	 * Order from GNOrderManager; replaced by the finish view's edited copy when the order is
	 * finished.
	 */
	private GNOrderInfo mOrderInfo;
	private GNFileLog mWebLog;
	private GNOrderManager mOrderManager;
	/**
	 * State the pending request moves the order to; set in UpdateOrder and applied in
	 * onWebSuccess. For a cancel it is "1" and is stored as the cancel state.
	 */
	private String mNextState;
	/**
	 * Only built for state "2"; UpdateOrder reads the user's finishing details from it.
	 */
	private GNOrderDetailFinishView mFinishView;
	
	//等待进度
	private ProgressDialog mWaitProgress;
	/**
	 * One message dialog reused for every notice by changing its text; InitView creates it only
	 * when the order state is not "finish".
	 */
	private AlertDialog mMsgDlg;
	private GNAsyncHttpClient mHttpClient;
	/**
	 * Path of the image being uploaded; kept so a key-error retry can resend the same file.
	 */
	private String mCapturePath;
	/**
	 * Created on the first upload and reused afterwards.
	 */
	private ProgressDialog mUpLoadProgress;
	/**
	 * Attempts made for the current request; see onWebKeyError.
	 */
	private int mRetryCount;
	
	/**
	 * True between onResume and onPause; failure dialogs are only shown while it is true.
	 */
	private boolean mbActive;
	
	//指示是否有工单变更
	private boolean mbChanged;
	
	/**
	 * Request codes let onActivityResult tell which screen returned and how to resolve its result.
	 */
	private static final int REQUEST_PHOTO_CODE = 1000; //拍照采集图片
	private static final int REQUEST_PICTURE_CODE = 1001;//从相册采集图片(Android 4.4以下)
	private static final int REQUEST_PICTURE_CODE_AFTER19= 1002;//从相册采集图片(Android 4.4及以上)	
	/**
	 * Opens GNCreateOrderActivity for this order; on return the view is rebuilt.
	 */
	private static final int REQUEST_TURN_DISPATCH = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        //检测进程是否重启
        if (null!=savedInstanceState)
        {
        	GNUtilFunction.ReLogin(this);
        	return;
        }
        
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.order_detail);
        
        // The ID is parsed with Integer.parseInt below, so it must be decimal text or onCreate
        // throws NumberFormatException.
        String orderID = getIntent().getStringExtra("OrderID");
        
        mApp = (GNApplication)this.getApplication();
        mWebLog = mApp.getWebLog();
        
        mOrderManager = GNOrderManager.getInstance(mApp);
        mOrderInfo = mOrderManager.getOrder(orderID);
        
        // The support's real name falls back to its login name and its mobile to its phone; with
        // no matching support the order keeps its own values.
        GNSupportInfo support = mApp.getSupportList().getSupportByID(mOrderInfo.getSupportID());
    
        if (null!=support)
        {
        	String name =support.getRealName();
        	
        	if (null==name||name.isEmpty())
        	{
        		name = support.getLoginName();	
			}
        	
        	mOrderInfo.setSupportName(name);
        	
        	String phone = support.getMobile();
        	
        	if (null==phone ||phone.isEmpty())
        	{
        		phone = support.getPhone();
        	}
        	
        	mOrderInfo.setSupportPhone(phone);
		}
        
        // InitView must run first because RefreshView uses the buttons and groups it looks up.
        InitView();
        RefreshView();
        
        // The numeric order ID is used as the ID of both notifications being cleared.
        int id =Integer.parseInt(orderID);
        //取消工单的消息通知
        mApp.cancelMsgNotification(id);
        //取消工单的通知消息
        mApp.cancelOrderNotification(id);
        
        mHttpClient = mApp.getHttpClient();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Only RESULT_OK results are handled; a cancelled camera or picker leaves everything
		// unchanged.
		if(Activity.RESULT_OK ==resultCode)
		{
            // The camera wrote to mCapturePath, chosen in onClick before it was launched.
            if(REQUEST_PHOTO_CODE==requestCode)
			{
				File capture = new File(mCapturePath);
				
				if (!capture.exists())
				{
					// 提示拍照失败
					mMsgDlg.setMessage(getString(R.string.order_photo_fail));
					mMsgDlg.show();
				}
				
				try
				{
					// UploadFileToWeb repeats the existence check and returns with a toast for a
					// missing or empty file.
					UploadFileToWeb(mCapturePath);
				} catch (Exception e)
				{
					
				}
				
			} else if (REQUEST_PICTURE_CODE == requestCode)
			{
				Uri dataUri = data.getData();

				// Before Android 4.4 the content URI is resolved with getImagePathFromUri; the
				// branch below uses the helper for 4.4 and later.
				mCapturePath = GNUtilFunction.getImagePathFromUri(this,dataUri, null, null);

				UploadFileToWeb(mCapturePath);

			} else if (REQUEST_PICTURE_CODE_AFTER19 ==requestCode)
			{// 4.4选择照片

				Uri dataUri = data.getData();
				mCapturePath = GNUtilFunction.getImagePathFromUriAfter19(this, dataUri);

				UploadFileToWeb(mCapturePath);

			} else if (10000 ==requestCode) 
			{// 图片选择页返回
				// The picker returns its paths in a bundle; only the first one is uploaded.
				Bundle bundle = data.getBundleExtra("PATHBUNDLE");
				ArrayList<String> paths = bundle.getStringArrayList("PATHARRAY");

				if (paths.size() > 0)
				{
					mCapturePath = paths.get(0);

					UploadFileToWeb(mCapturePath);

					// 记录图片目录
					int idx =mCapturePath.lastIndexOf('/');
					String path =mCapturePath.substring(0, idx);

					GNConfigHelper.getInstance(this).save(FILEMANAGER_LAST_PATH,path);
				}

			}else if(REQUEST_TURN_DISPATCH ==requestCode)
			{
				RefreshView();
			}
		}
		
		// Called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v)
	{
		//点了back
		if (v.getId()== R.id.left_button)
		{
			// Title back button: report RESULT_OK only if the order was acted on here.
			if (mbChanged)
			{
				setResult(RESULT_OK);
			}

			finish();
			
		} else if (v.getId()== R.id.order_detail_cancel)
		{//点了取消
			// The dialog is shown first and sized afterwards; its width is 90% of the display,
			// e.g. 972 px on a 1080 px display.
			mCancelDlg.show();
	         
			Display display = getWindowManager().getDefaultDisplay();  
			  //设置Dialog显示的窗体的大小  
			WindowManager.LayoutParams winLP= mCancelDlg.getWindow().getAttributes();
			winLP.width = (int)(display.getWidth() * 0.9);
			winLP.y = 200;
			
			// The vertical offset is 200 px on displays taller than 1280 px and 100 px otherwise.
			if (display.getHeight()>1280)
			{
				winLP.y = 200;
			}else
			{
				winLP.y = 100;
			}
			
			mCancelDlg.getWindow().setAttributes(winLP);
			// Set as soon as the cancel dialog opens.
			mbChanged = true;
		}else if (v.getId()== R.id.order_detail_ok)
		{
			// What OK does depends on the current state; see UpdateOrder.
			UpdateOrder(false);
			mbChanged = true;
		} else if (v.getId()==R.id.order_detail_photo)
		{//点了拍照
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 照片的命名，目标文件夹下，以当前时间数字串为名称，即可确保每张照片名称不相同。
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());

			// Name is the client's unique ID, a dash and the local time to the second in
			// yyyyMMddHHmmss form, with a .jpg suffix.
			String photo = mApp.getClient().getUniqueID()+"-"+timeStamp + ".jpg";

			// App-specific external pictures folder, created if missing.
			mCapturePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			GNUtilFunction.CreateDirectorys(mCapturePath);

			mCapturePath = mCapturePath + "/" + photo;

			File out = new File(mCapturePath);

			Uri uri = Uri.fromFile(out);
			try
			{
				// The empty target file is created up front, and its file URI is passed as
				// EXTRA_OUTPUT so the camera writes the photo there.
				out.createNewFile();
			} catch (Exception e)
			{

			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, REQUEST_PHOTO_CODE);
			
		} else if (v.getId()==R.id.order_detail_file)
		{//点了文件按钮
			int sdkVersion = Build.VERSION.SDK_INT;  

			// The picker helper and request code are chosen together so onActivityResult uses the
			// matching path resolver.
			if (sdkVersion>=Build.VERSION_CODES.KITKAT)
			{
				GNUtilFunction.selectImageUriAfterAndroid19(this, REQUEST_PICTURE_CODE_AFTER19);
			} else
			{
				GNUtilFunction.selectImageUri(this, REQUEST_PICTURE_CODE);
			}

		} else if (v.getId()==R.id.right_button)
		{
			// The right title button opens GNCreateOrderActivity with this order's ID.
			Intent intent = new Intent(this,GNCreateOrderActivity.class);
			intent.putExtra("OrderID",mOrderInfo.getOrderID());
			startActivityForResult(intent,REQUEST_TURN_DISPATCH);
		}
		
	}

	/**
	 * Checks the file, recompresses it if large, then posts orderID and the file as filePic to
	 * uploadServiceSingle.php; the result arrives in the callbacks under "Upload_File" and
	 * progress in onProgress.
	 */
	private void UploadFileToWeb(String filePath)
	{
		try
		{
			if (null == filePath || filePath.isEmpty())
			{
				Toast.makeText(this, R.string.chat_send_file_invalid,Toast.LENGTH_LONG).show();
				return;
			}

			// 检测文件是否存在和有效
			File f = new File(filePath);
			// Size is read once and drives the compression thresholds below.
			long fLen = f.length();

			// A path that is missing, a directory or zero bytes long is rejected with a toast.
			boolean bRet = (f.exists() && f.isFile() && f.length() > 0);

			if (!bRet)
			{
				Toast.makeText(this,R.string.chat_send_file_invalid,Toast.LENGTH_LONG).show();
				return;
			}
			
			// 生成文件路径
			String name = filePath.substring(filePath.lastIndexOf('/') + 1);

			//先压缩图片（5M以上不传）
			int quality =100;
			
			// Thresholds: over 5 MiB is refused; over 2.5 MiB gives quality 50, over 1.5 MiB 60,
			// over 1 MiB 70 and over 512 KiB 80; anything smaller is sent unchanged. E.g.
			// 2,000,000 bytes is not above 2,621,440 but is above 1,572,864, so quality 60.
			if (fLen>5*1024*1024)
			{
            //提示不能传
				mMsgDlg.setMessage(getString(R.string.order_big_file));
				mMsgDlg.show();
				return;
			} else if (fLen>5*512*1024)
			{
				quality = 50;//2.5M
			} else if (fLen>3*512*1024)
			{
           quality = 60;//1.5M
           
			} else if (fLen>1024*1024)
			{
				quality =70;//1M
			}else if (fLen>512*1024)
			{
				quality =80;//0.5
			}
			
			if (quality<100)
			{
				// Decoded as RGB_565; a null bitmap means the image could not be loaded, so
				// nothing is sent.
				Bitmap bmp = GNUtilFunction.loadBitmap(filePath,Bitmap.Config.RGB_565);
				if (null==bmp)
				{
					//提示压缩图片失败
					mMsgDlg.setMessage(getString(R.string.order_comp_fail));
					mMsgDlg.show();
					return;
				}
				
				// The compressed copy keeps the original file name in the external cache folder
				// and replaces filePath for the upload.
				String compressPath = getExternalCacheDir() + "/" +name;
			    FileOutputStream fOut = new FileOutputStream(compressPath);
			    bmp.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
			    fOut.close();
			    filePath =compressPath;
			}
			
			
			// Request参数
			File file = new File(filePath);
			RequestParams params = new RequestParams();

			params.put("orderID",mOrderInfo.getOrderID());
			params.put("filePic",file);
			
            if (null==mUpLoadProgress)
            {
            	mUpLoadProgress = new ProgressDialog(this);
            	
            	mUpLoadProgress.setTitle(R.string.info_tip);
            	mUpLoadProgress.setIcon(R.drawable.icon_log);
                mUpLoadProgress.setMessage(getString(R.string.order_upload));
                mUpLoadProgress.setIndeterminate(false);
                //设置水平进度条
                mUpLoadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mUpLoadProgress.setCancelable(false);
                mUpLoadProgress.setCanceledOnTouchOutside(false);
			}
            
            // The bar is reset for each upload; onProgress later sets the real maximum.
            mUpLoadProgress.setMax(100);
            mUpLoadProgress.setProgress(0);
            mUpLoadProgress.show();
			
			// Counts this attempt for the one-retry rule in onWebKeyError.
			mRetryCount ++;
			
			mHttpClient.post("/gnapi/uploadServiceSingle.php",params, new GNBinaryAsyncHttpResponseHandler(this,
							"Upload_File"));

		} catch (Exception e)
		{
			// For example the compressed copy could not be written: nothing is uploaded.
			mMsgDlg.setMessage(getString(R.string.order_comp_fail));
			mMsgDlg.show();
		}

	}

	@Override
	protected void onResume()
	{
		// Marks the screen visible so callbacks may show dialogs.
		mbActive = true;
		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		mbActive = false;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Hardware back reports RESULT_OK the same way as the title back button, then the default
		// handling closes the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (mbChanged)
			{
				setResult(RESULT_OK);
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	//刷新View
	private void RefreshView()
	{
		// Picks the OK label and content view from the state: "0"/"01" accept, "1" arrive, "2"
		// finish with upload buttons; any other state hides both button groups. A cancel state of
		// "1" hides them whatever the state.
		String state = mOrderInfo.getState();
		
		if (state.equals("01") || state.equals("0"))
		{
			//显示接受按钮
			if(state.equals("0"))
			{
				// State "0" is promoted to "01" and saved through UpdateOrderState before display;
				// both show the same accept label.
				mOrderInfo.setState("01");
				mOrderManager.UpdateOrderState(mOrderInfo);
			}
			
			mOKButton.setText(R.string.order_accept);
			mOrderContent = new GNOrderDetailContentView(this, R.layout.order_detail_content,mOrderInfo);
		} else if (state.equals("1"))
		{
			//显示到达按钮
			mOKButton.setText(R.string.order_arrive);
			mOrderContent = new GNOrderDetailContentView(this,R.layout.order_detail_content, mOrderInfo);
		} else if (state.equals("2"))
		{
			//显示结单按钮
			mUploadView.setVisibility(View.VISIBLE);
			mOKButton.setText(R.string.order_finish);
			GNApplication app =(GNApplication)getApplication();
			// Kept in mFinishView so UpdateOrder can read the details entered for finishing.
			mFinishView = new GNOrderDetailFinishView(this,R.layout.order_detail_content_finish,mOrderInfo, app.getClient());
			mOrderContent = mFinishView;
		} else
		{
			mOperateView.setVisibility(View.GONE);
			mUploadView.setVisibility(View.GONE);
			mOrderContent = new GNOrderDetailContentView(this, R.layout.order_detail_content,mOrderInfo);
		}
		
		if (mOrderInfo.getCancelState().equals("1"))
		{//已经取消隐藏下面的按钮
			mOperateView.setVisibility(View.GONE);
			mUploadView.setVisibility(View.GONE);
		}
		
		// The old content view is removed before the new one is added.
		mOrderRoot.removeAllViews();
		mOrderRoot.addView(mOrderContent);
	}
	
	//初始化View
	private void InitView()
	{
		// Looks up and wires the views; for orders whose state is not "finish" it also builds the
		// button backgrounds, the cancel dialog and the message dialog; the wait dialog is always
		// built.
		mOrderRoot = findViewById(R.id.order_content);
		
		mOperateView = findViewById(R.id.order_detail_operate);
		mOKButton = findViewById(R.id.order_detail_ok);
		mOKButton.setOnClickListener(this);
		mCancelButton = findViewById(R.id.order_detail_cancel);
		mCancelButton.setOnClickListener(this);
		
		mUploadView = findViewById(R.id.order_detail_upload);
		
		mPhotoButton = findViewById(R.id.order_detail_photo);
		mPhotoButton.setOnClickListener(this);
		
		mFileButton= findViewById(R.id.order_detail_file);
		mFileButton.setOnClickListener(this);
		
		ImageButton btn = findViewById(R.id.left_button);
		btn.setOnClickListener(this);
		
		btn = findViewById(R.id.right_button);
		btn.setOnClickListener(this);
		
		TextView title = findViewById(R.id.titleText);
		String titleText =mOrderInfo.getOrderID()+ "  " + getString(R.string.order_detail);
		title.setText(titleText);
		
		if (!mOrderInfo.getState().equals("finish"))
		{
			// The pressed state is added before the empty state set because a StateListDrawable
			// uses the first match and the empty set matches every state.
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[]{android.R.attr.state_pressed}, getResources()
			                .getDrawable(R.drawable.order_action_button_p));
			bg.addState( new int[]{},getResources().getDrawable(R.drawable.order_action_button));

			mOKButton.setBackgroundDrawable(bg);
			
			View view = LayoutInflater.from(this).inflate(R.layout.order_cancel, null);
			
			TextView textView = view.findViewById(R.id.order_creator);
			
			String user =getString(R.string.order_creator) + ":" +
					      mOrderInfo.getSupportName();
			textView.setText(user);
			
			mCancelReason = view.findViewById(R.id.cancel_reason);
			// Transparent-style dialog that can only be closed with its own buttons.
			mCancelDlg = new Dialog(this, R.style.transparent_dialog);
			mCancelDlg.setContentView(R.layout.order_cancel);
			mCancelDlg.setCancelable(false);
			mCancelDlg.setCanceledOnTouchOutside(false);
			
			// The reason field is taken from the dialog's own content, the one the user types
			// into.
			mCancelReason = mCancelDlg.findViewById(R.id.cancel_reason);
			TextView textView1 = mCancelDlg.findViewById(R.id.order_id);
			textView1.setText(mOrderInfo.getOrderID());
			
			textView1 = mCancelDlg.findViewById(R.id.order_creator);
			textView1.setText(mOrderInfo.getSupportName());
			
			Button cancelBtn = mCancelDlg.findViewById(R.id.cancel_button);
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCancelDlg.dismiss();
				}
				
			});
			
			bg = new StateListDrawable();
			bg.addState(new int[]{android.R.attr.state_pressed}, getResources()
			                .getDrawable(R.drawable.order_action_button_p));
			bg.addState( new int[]{},getResources().getDrawable(R.drawable.order_action_button));
			Button okBtn = mCancelDlg.findViewById(R.id.ok_button);
			okBtn.setBackground(bg);
			
			//设置确定按钮
			okBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog closes first; an empty reason only shows a toast and sends
					// nothing, so the user must reopen the dialog.
					mCancelDlg.dismiss();
					
					String reason = mCancelReason.getText().toString();
					
					if (reason.isEmpty())
					{
						Toast.makeText(GNOrderDetailActivity.this, R.string.empty_reason, Toast.LENGTH_LONG).show();
					} else
					{
						mOrderInfo.setCancelReason(reason);
						UpdateOrder(true);
					}
				}});
			
			mMsgDlg = new AlertDialog.Builder(this).create();
		    mMsgDlg.setTitle(R.string.info_tip);
		    mMsgDlg.setIcon(R.drawable.icon_log);
			mMsgDlg.setButton(Dialog.BUTTON_NEGATIVE,
					getString(R.string.cancel_button), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
		}
		
		mWaitProgress = new ProgressDialog(this);
		mWaitProgress.setTitle(R.string.info_tip);
		mWaitProgress.setIcon(R.drawable.icon_log);
		mWaitProgress.setMessage(getString(R.string.wait_progress));
		mWaitProgress.setIndeterminate(true);
		mWaitProgress.setCancelable(false);
		mWaitProgress.setCanceledOnTouchOutside(false);
		// Cancels the HTTP requests started with this activity as context, then closes the dialog.
		mWaitProgress.setButton(Dialog.BUTTON_NEGATIVE,
				getString(R.string.cancel_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mHttpClient.cancelRequest(GNOrderDetailActivity.this);
						dialog.dismiss();
					}
				});
	}
	
	//更新工单状态
	private void UpdateOrder(boolean bCancel)
	{
		String url ="/gnapi/updateVisitState.php?serviceID=" + mOrderInfo.getOrderID();
		String orgState = mOrderInfo.getState();
		String key;
		
		if (bCancel)
		{//取消工单，需要传原因
			// A cancel calls updateVisitState with taskState=1 and the reason.
			key = "Order_Cancel";
			mNextState = "1";
			
			try
			{
				url +="&taskState="+ mNextState+"&CancelReason=" +
                     URLEncoder.encode(mCancelReason.getText().toString(),getString(R.string.char_set));
			} catch (Exception e)
			{
				
			}		
		}else
		{
			key = "Order_Update";
			// Accept moves "0"/"01" to "1" and arrive moves "1" to "2", both through serviceState.
			if (orgState.equals("0")||orgState.equals("01"))
			{//接受工单
				mNextState = "1";
				url +="&serviceState=" + mNextState;
			}else if(orgState.equals("1"))
			{//到达
				mNextState = "2";
				url +="&serviceState=" + mNextState;
			} else if (orgState.equals("2"))
			{//结单
				// Finishing takes the edited order from the finish view, saves it locally first,
				// then calls updateServiceSingle with seven encoded detail fields.
				mNextState = "9";
				mOrderInfo = mFinishView.getOrderInfo();
				//先保存到本地
				mOrderManager.UpdateOrderState(mOrderInfo);
				//调用详情结单接口
				url ="/gnapi/updateServiceSingle.php?serviceID=" + mOrderInfo.getOrderID();
				
				//添加结单参数
				try
				{
					url +="&contactperson=" +
                            URLEncoder.encode(mOrderInfo.getLinkman(), getString(R.string.char_set));
					url +="&contactphone=" +
                            URLEncoder.encode(mOrderInfo.getContactWay(), getString(R.string.char_set));
					url +="&problemtype=" +
                            URLEncoder.encode(mOrderInfo.getType(), getString(R.string.char_set));
					url +="&secondtype=" +
                            URLEncoder.encode(mOrderInfo.getSecondType(), getString(R.string.char_set));
					url +="&problem=" +
                            URLEncoder.encode(mOrderInfo.getDetail(), getString(R.string.char_set));
					url +="&solution=" +
                            URLEncoder.encode(mOrderInfo.getSolution(), getString(R.string.char_set));
					url +="&note=" +
                            URLEncoder.encode(mOrderInfo.getNote(), getString(R.string.char_set));
				} catch (Exception e)
				{
					
				}
				
			} else
			{
				// Any other state logs and returns before the wait dialog or a request.
				Log.e("OrderDetail","Invalid order state");
				return;
			}		
		}
		
		// Dismissed again by the success, key-error or failure callbacks.
		mWaitProgress.show();
		
		// Counts this attempt for the one-retry rule in onWebKeyError.
		mRetryCount ++;
		
		mHttpClient.get(this,url, new GNAsyncHttpResponseHandler(this,key));
	}

	//当网站访问成功时回调
	@Override
	public void onWebSuccess(String key,String msg)
	{
		// A success ends the current request's retry sequence.
		mRetryCount=0;
		mWebLog.Log("Request web Success:Key="+key);
		
		//如果为取消工单申请成功，否则按操作工单申请成功处理
		if (key.equals("Order_Cancel"))
		{
			// mNextState is "1" here, so RefreshView then hides both button groups.
			mOrderInfo.setCancelState(mNextState);
			RefreshView();
			String json ="header:order\0";
			json +="id:"+ mOrderInfo.getOrderID()+"\0";
			json +="action:cancel\0";
			json +="reason:"+   mCancelReason.getText().toString();
			GNClient.getUniqueID(mOrderInfo.getSupportID());
			if (mWaitProgress.isShowing())
			{
				mWaitProgress.dismiss();
			}
			
		}else if (key.equals("Order_Update"))
		{
			mOrderInfo.setState(mNextState);
			
			// A finished order is moved to the finished table before the view is rebuilt; state
			// "9" then takes RefreshView's last branch.
			if (mNextState.equals("9"))
			{
				//工单成功完成，将工单放入结单表
				mOrderManager.FinishOrder(mOrderInfo);
			}
			
			RefreshView();
			String json ="header:order\0";
			json +="id:"+ mOrderInfo.getOrderID()+"\0";
			
			if (mNextState.equals("1"))
			{
				json +="action:accept";
			}else if (mNextState.equals("2"))
			{
				json +="action:arrive";
			}else if (mNextState.equals("9"))
			{
				json +="action:finish";
			}else
			{
				Log.e("OrderDetail","Invalid order state");
				return;
			}
			
			GNClient.getUniqueID(mOrderInfo.getSupportID());
			
			if (mWaitProgress.isShowing())
			{
				mWaitProgress.dismiss();
			}

		} else if (key.equals("Upload_File"))
		{
			// Upload success only needs the progress bar closed.
			if (null!=mUpLoadProgress &&mUpLoadProgress.isShowing())
			{
				mUpLoadProgress.dismiss();
			}
		}

	}

	//当在线登录密码验证错误时，重新发起请求
	@Override
	public void onWebKeyError(String key)
	{
		// UpdateOrder and UploadFileToWeb bump mRetryCount on every request and success or failure
		// resets it, so a request gets one retry on a key error. The first call makes the count 1,
		// so the retry runs; the retry makes it 2, so a second key error gives up.
		if (mRetryCount>1)
		{
			// The count is reset so the next request starts a fresh retry sequence.
			mWebLog.Log("Request " + key+ " PassWord Error:RetryCount="+mRetryCount);
			mRetryCount =0;
			//隐藏等待框
			if (mWaitProgress.isShowing())
			{
				mWaitProgress.dismiss();
			}else if (null!= mUpLoadProgress&& mUpLoadProgress.isShowing())
			{
				mUpLoadProgress.dismiss();
			}
			
			if (mbActive)
			{
				mMsgDlg.setMessage(getString(R.string.task_fail));
				mMsgDlg.show();
			}
			
		} else if (key.equals("Order_Cancel"))
		{
			// The retry rebuilds the request from the current state and cancel reason.
			UpdateOrder(true);
			return;
		} else if (key.equals("Order_Update"))
		{
			//原来的状态
			UpdateOrder(false);
			return;
		} else if (key.equals("Upload_File"))
		{
			// mCapturePath is the original file, so the retry reruns the checks and compression.
			UploadFileToWeb(mCapturePath);
			return;
		}
		
	}

	//当网站访问失败时回调
	@Override
	public void onWebFail(String key, String msg)
	{
		// A failure ends the retry sequence, closes whichever progress dialog is open and, while
		// visible, shows the server message under the generic failure text.
		mRetryCount =0;
		mWebLog.Log("Request web Fail:Key="+key+";Msg="+msg);
		if (mWaitProgress.isShowing())
		{
			mWaitProgress.dismiss();
		}else if (null!= mUpLoadProgress&& mUpLoadProgress.isShowing())
		{
			mUpLoadProgress.dismiss();
		}
		
		if (mbActive)
		{
			String err =getString(R.string.task_fail);
			err +="\n" +msg;
			mMsgDlg.setMessage(err);
			mMsgDlg.show();
		}
	}

	//当进度变化时回调
	@Override
	public void onProgress(long curLen, long countLen)
	{
		// The maximum is set to the total on every call, so the bar shows bytes sent out of the
		// total.
		mUpLoadProgress.setMax((int)countLen);
		
		mUpLoadProgress.setProgress((int)curLen);
	}

	@Override
	public Context getContext()
	{
		// Returns the activity itself as the context the response handlers use.
		return this;
	}
	
	
}
