/*
 * Implements a chat panel for one remote client, keyed by mClientID and mChatIndex. It sends text,
 * shake, image and file messages through static GNSocket calls, builds the message list shown by
 * GNChatInfoAdapter, and swaps its input controls between the keyboard and a tool box. InitChat
 * must run after construction and before any click, incoming data or detach, because it creates
 * mChatManager, mTransFile and mChatAdapter and registers the view as the client's chat listener.
 * Socket callbacks (OnRecvData, OnRecvChat) post to ChatViewHandler, which changes mChatDataList
 * on the handler's thread. Outgoing payloads are "key:value" fields joined by NUL characters.
 * Picker results come in through onActivityResult_2, and keyboard changes through onKeyboardShow
 * and onKeyboardDismiss.
 */
package aldaza.com;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import aldaza.com.util.GNChatInfo;
import aldaza.com.util.GNChatInfoAdapter;
import aldaza.com.util.GNChatManager;
import aldaza.com.util.GNSocket;
import aldaza.com.util.GNTransFile;
import aldaza.com.util.GNUtilFunction;
import aldaza.com.util.GNVNCSocketListener;
import aldaza.com.util.OnlyView;
import aldaza.osp.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class GNChatView extends RelativeLayout implements GNChatManager.GNChatListener,View.OnClickListener{
	public static final String TAG = GNChatView.class.getSimpleName();

	private View mRootView;
	protected LinearLayout buttonView;
	private OnlyView sendOrMoreFuntion,RecordOrEdit;
	protected OnlyView boxView;
	public Button keyBoardChangeByMoreFuntion;
	private EditText editText;
	private TextView sendBtn;
	public Button moreFuntion;
	private ConstraintLayout chatToolFunction;
	private ImageView tool_vnc_image;
	private LinearLayout chat_back;
	private Button  emoji_button;


    private EditText mInpuText;
	private Button mSendMsg,mConnect,mClean,mShake;
	private ImageView mSendImg,mSendFile;
	private ListView mChatList;
	private Activity mActivity;
	/**
	 * Matches one UTF-16 surrogate pair whose high unit is D83C or D83D and whose low unit is in
	 * DC00–DFFF, or one BMP character in U+2600–U+27FF. The case flags change nothing for these
	 * ranges.
	 */
	private Pattern mEmojiReg = Pattern.compile( "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	private GNVNCSocketListener  mVNCListener;
	/**
	 * High byte of the service port built in ConnectToRemote. OnRemoteAccept cycles it through
	 * 1..255.
	 */
	private int mVncSocketIndex = 1;
	public String  mClientID;
	public int mChatIndex;
	public String  mUserName;
    private GNChatManager mChatManager;
    private GNTransFile mTransFile;
	public static final int  CHAT_MSG_TYPE_CHAT = 10000;
	public static final int  CHAT_MSG_TYPE_ACCEPT = 10001;
	public static final int  CHAT_MSG_TYPE_SHAKE = 10002;
	public static final int  CHAT_MSG_TYPE_ASK_IMAGE = 10003;
	public static final int  CHAT_MSG_TYPE_REPLY_IMAGE = 10004;
	public static final int  CHAT_MSG_TYPE_DISCONNECT = 10005;
	public static final int  CHAT_MSG_TYPE_VNC_CLOSE = 10006;
	
	/**
	 * Posted with a GNChatType in obj; the handler then calls RefreshList, which scrolls to the
	 * last item and vibrates for an incoming shake.
	 */
	public static final int  CHAT_MSG_TYPE_REFRESH = 9999;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	
	private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",  "android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * The same list object is handed to the adapter, so every add or remove must be followed by
	 * notifyDataSetChanged. ReleaseChat sets it to null, and the handler checks for that.
	 */
	private List<GNChatInfo> mChatDataList;
	private String  mLastOpenPath;
	/**
	 * The last image offered to the peer. GNReplyImageRunnable reads both fields later, on its own
	 * thread, when the peer asks for the image.
	 */
	private String mSendImagePath,mSendImageName;
	private ChatViewHandler mMsgHandler;
	public static final int CHAT_REQUSET_TYPE_FILE = 1000;
	public static final int CHAT_REQUSET_TYPE_IMAGE = 1001;
	public static final int CHAT_REQUSET_TYPE_IMAGE_AFTER19 = 1002;
	public static final int CHAT_REQUSET_TYPE_IMAGE_AFTER30  = 1003;
	public static final int USER_ACCEPT_TIMEOUT_INTERVAL = 12000;
	public static final int CHAT_USER_ACCEPT_TIMEOUT = 100;
	private GNChatInfoAdapter mChatAdapter;
	/**
	 * Created once in OnRemoteDisconnect and reused for later disconnects.
	 */
	private AlertDialog mDlg;
	/**
	 * Each constructor casts the context to Activity, so the view can only be inflated from an
	 * Activity context; any other context throws ClassCastException.
	 */
	public GNChatView(Context context) {
		super(context);
		mActivity = (Activity)context;
		initView();
	}

	public GNChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (Activity)context;
		initView();
	}

	public GNChatView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mActivity = (Activity)context;
		initView();
	}

	private void initView() {
		// Passing this as the root attaches the inflated layout directly under this
		// RelativeLayout.
		mRootView = LayoutInflater.from(mActivity).inflate(R.layout.chat_view, this);
		chat_back = mRootView.findViewById(R.id.chat_back);
		chat_back.setOnClickListener(this);

		chatToolFunction = mRootView.findViewById(R.id.chat_tool_function);

		mConnect = mRootView.findViewById(R.id.chat_connect_bt);
		// Stays disabled until OnRemoteDisconnect enables it for a reconnect.
		mConnect.setEnabled(false);
		mClean = mRootView.findViewById(R.id.chat_clean_bt);
		mChatList = mRootView.findViewById(R.id.chat_listView);
		mInpuText = mRootView.findViewById(R.id.chat_input_msg);
		mSendMsg = mRootView.findViewById(R.id.chat_send_bt);
		mSendImg = mRootView.findViewById(R.id.tool_picture_image);
		mSendFile = mRootView.findViewById(R.id.tool_camera_image);
		tool_vnc_image = mRootView.findViewById(R.id.tool_vnc_image);
		tool_vnc_image.setOnClickListener(this);
		mShake = mRootView.findViewById(R.id.chat_shake_bt);
		editText = mRootView.findViewById(R.id.id_edit);

		sendOrMoreFuntion = mRootView.findViewById(R.id.button_3);
		RecordOrEdit = mRootView.findViewById(R.id.voice_view);
		boxView = mRootView.findViewById(R.id.box_view);
		moreFuntion =  mRootView.findViewById(R.id.send2tool_button);
		keyBoardChangeByMoreFuntion =  mRootView.findViewById(R.id.send2toolOn_button);
		buttonView =  mRootView.findViewById(R.id.chat_button);
		sendBtn =  mRootView.findViewById(R.id.send_button);

		emoji_button = mRootView.findViewById(R.id.emoji_button);
		emoji_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setList();

			}
		});

		sendBtn.setOnClickListener(this);
		// The handler is bound to the looper of the thread building the view, so the socket
		// callbacks that post here get their work done on that thread.
		mMsgHandler = new ChatViewHandler(this);
        // onTextChanged stores where the last edit inserted text and how many chars it added;
        // afterTextChanged checks only that slice. Example: "ab" plus a pasted "X" and a two-unit
        // emoji gives nStart=2, nCount=3. The slice matches, so the whole pasted chunk is cut and
        // "ab" is set back. That setText runs the watcher again over the whole text, which no
        // longer matches, so it stops.
        mInpuText.addTextChangedListener(new TextWatcher(){
            private int nStart = 0;
            private int nCount = 0;
            public void onTextChanged(CharSequence s, int start, int before, int count){
            	nStart = start;
            	nCount = count;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void afterTextChanged(Editable s) {
                // drop freshly typed text that contains emoji
                if (nCount > 0){
                	String  text = s.toString();
                	String  text2 = text.substring(nStart, nCount + nStart);
                	if (mEmojiReg.matcher(text2).find()){
                		String text3 = text.substring(0, nStart) + text.substring(nStart + nCount);
                		mInpuText.setText(text3);
                	}
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// An empty box shows the more-functions button; otherwise the send button is
				// animated in, and only if it is not already visible.
				if (TextUtils.isEmpty(editable.toString())) {
					sendOrMoreFuntion.setChildViewWithAnimal(moreFuntion);
				} else {
					if (sendBtn.getVisibility()!=VISIBLE)
					  sendOrMoreFuntion.setChildViewWithAnimal(sendBtn);
				}
				buttonView.postInvalidate();
			}
		});
		moreFuntion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the keyboard up, the dismissal that follows would hide the box; clearing
				// hideBoxToo makes onKeyboardDismiss keep it open this one time.
				if (keyBoardShow)
					hideBoxToo = false;
				// The box is shown at once, because the keyboard hide itself is delayed by 100 ms.
				hideSoftInput(new Runnable() {
					public void run() {
						showBoxView();
					}
				});
				seto();
				sendOrMoreFuntion.setChildView(keyBoardChangeByMoreFuntion);
				RecordOrEdit.setChildView(editText);
				boxView.setChildView(chatToolFunction);
			}
		});
		keyBoardChangeByMoreFuntion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputKeyboard();
				RecordOrEdit.setChildView(editText);
				editText.requestFocus();
			}
		});
	}

	Runnable runOnKeyboardDismiss;
	/**
	 * Runs the runnable synchronously, right after the keyboard hide is scheduled and not after
	 * the keyboard is gone. runOnKeyboardDismiss holds it only while this call runs. The return
	 * value is always false.
	 */
	private boolean hideSoftInput(Runnable runnable) {
		runOnKeyboardDismiss = runnable;
		hideSoftKeyboard();
		if(runnable != null){
			runnable.run();
		}
		runOnKeyboardDismiss = null;
		return false;
	}

	private void hideSoftKeyboard() {
		if (mRootView != null) {
			final InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The 100 ms delay hands the hide request to the input method after the current click
			// has been handled.
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mgr.hideSoftInputFromWindow(mRootView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 100);

		}
	}

	protected void hideInputKeyboard(View v) {
		InputMethodManager inputMethodManager=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	protected void showInputKeyboard() {
		InputMethodManager inputMethodManager=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
		inputMethodManager.toggleSoftInput(0,0);
	}

	private void showBoxView() {
		if (boxView == null) {
			return;
		}
		if (isBoxViewShow()) {
			return;
		}
		// The cast needs boxView's parent to be a LinearLayout; any other parent type throws
		// ClassCastException.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) boxView.getLayoutParams();
		layoutParams.height = getBoxViewHeight();
		boxView.setLayoutParams(layoutParams);
		boxView.setVisibility(View.VISIBLE);
	}

	private boolean isBoxViewShow() {
		if (boxView == null) {
			return false;
		}
		return boxView.getVisibility() == View.VISIBLE;
	}
	private int boxViewHeight;
	/**
	 * Height comes first from the cached field, then from the value onKeyboardShow saved in
	 * preferences, then from a 170 dp default. Example at density 2.0: 170*2+0.5 = 340.5,
	 * truncated to 340 px.
	 */
	private int getBoxViewHeight() {
		if (boxViewHeight==0) {
			boxViewHeight = mActivity.getSharedPreferences("sys_variable",Context.MODE_PRIVATE).getInt("virtual_keyboard_height_aldaza",0);
			if (boxViewHeight == 0) {
				if(mActivity!=null)boxViewHeight = dip2px(mActivity, 170);
				else
			    	boxViewHeight = 340;
			}
		}
		return boxViewHeight;
	}
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. Example: 20 dp at density 3.0
	 * gives 60.5, so 60 px.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * The stored records are copied with ArrayList.clone, a shallow copy: the view's list can grow
	 * or be cleaned without changing the manager's list, but both share the GNChatInfo objects.
	 * When history exists, a LocalRecord marker is appended without being persisted, and a refresh
	 * is posted after 1 s. The listener is registered last, once the adapter exists.
	 */
	public void InitChat(GNVNCSocketListener listener,String  userName,String  clientID,int chatIndex){
		  mVNCListener = listener;
		  mClientID = clientID;
		  mUserName = userName;
		  mChatIndex = chatIndex;
		  mSendMsg.setOnClickListener(this);
		  mConnect.setOnClickListener(this);
		  mClean.setOnClickListener(this);
          mSendImg.setOnClickListener(this);
          mSendFile.setOnClickListener(this);
          mShake.setOnClickListener(this);

		  mChatManager = GNChatManager.getInstance(mActivity.getApplication());
		  String  recvFile = mChatManager.getRecvPath();
		  mTransFile = new GNTransFile(this,mMsgHandler,recvFile);
		  ArrayList<GNChatInfo>   arrayList = mChatManager.getChatRecords(mClientID);
		  if (arrayList == null){
			  mChatDataList = new ArrayList<GNChatInfo>();
		  }else{
			  mChatDataList = (ArrayList<GNChatInfo>) arrayList.clone();
			  if (mChatDataList.size() > 0){
				  AddChatToList(GNChatInfo.GNChatType.LocalRecord,"");
				  Message  msg = mMsgHandler.obtainMessage(CHAT_MSG_TYPE_REFRESH);
				  msg.obj = GNChatInfo.GNChatType.LocalRecord;
                  mMsgHandler.sendMessageDelayed(msg, 1000);
			  }

		  }

		 mChatAdapter = new GNChatInfoAdapter(mActivity,mChatDataList,mClientID,mUserName,mTransFile);
		 mChatList.setAdapter(mChatAdapter);
		  mChatManager.addChatListener(mClientID, this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.send_button) {
				// The message is shown and persisted before it is sent, so it is listed even if
				// sending fails.
				String  sendText = editText.getText().toString();
				if (sendText.length()>0) {
					editText.setText("");
					RecordChat(GNChatInfo.GNChatType.OutputMsg,sendText);
					RefreshList(GNChatInfo.GNChatType.OutputMsg);
					String msgToSend = "header:chat_message\0time:" + GNUtilFunction.FormatDateToWindowDoubleString() + "\0text:" + sendText;
					GNSocket.SendMsgByStun(mClientID, mChatIndex, msgToSend, msgToSend.length());
				}
		} else if (id == R.id.tool_camera_image) {
				// The permission request is asynchronous; the picker opens at once without waiting
				// for the user's answer.
				verifyStoragePermissions(mActivity);
				Intent  intent_send_file = new Intent(Intent.ACTION_GET_CONTENT);
				intent_send_file.setType("*/*");
				intent_send_file.addCategory(Intent.CATEGORY_OPENABLE);
				mActivity.startActivityForResult(intent_send_file,CHAT_REQUSET_TYPE_FILE);
		} else if (id == R.id.tool_picture_image) {
				verifyStoragePermissions(mActivity);
				// API 19 and later use a different picker and request code; onActivityResult_2
				// maps each code to the matching path helper.
				if (Build.VERSION.SDK_INT >= 19) {
					GNUtilFunction.selectImageUriAfterAndroid19(mActivity,CHAT_REQUSET_TYPE_IMAGE_AFTER19);
				} else {
					GNUtilFunction.selectImageUri(mActivity,CHAT_REQUSET_TYPE_IMAGE);
				}

		} else if (id == R.id.tool_vnc_image) {
				// The VNC tool only hides this whole chat view; no connection is started here.
				setVisibility(GONE);
		} else if (id == R.id.chat_connect_bt) {
				ConnectToRemote();
		} else if (id == R.id.chat_back) {
				mActivity.finish();
		} else if (id == R.id.chat_shake_bt) {
				// The shake message is sent first and then recorded as OutputShake; only an
				// InputShake makes RefreshList vibrate.
				String  shakeMsg = "header:chat_shake";
				GNSocket.SendMsgByStun(mClientID, mChatIndex, shakeMsg, shakeMsg.length());
				RecordChat(GNChatInfo.GNChatType.OutputShake,"");
				RefreshList(GNChatInfo.GNChatType.OutputShake);
		} else if (id == R.id.chat_clean_bt) {
				// keep file transfers that are still pending or running
				for (int i = mChatDataList.size() - 1; i >= 0;i--){
					GNChatInfo  chatInfo = mChatDataList.get(i);
					if (GNChatInfo.GNChatType.InputFile == chatInfo.getType() || GNChatInfo.GNChatType.OutputFile == chatInfo.getType()){
						GNChatInfo.GNTransState  transState = chatInfo.getState();
						if (GNChatInfo.GNTransState.Send_Wait_Accept != transState && GNChatInfo.GNTransState.Send_Running != transState &&
							GNChatInfo.GNTransState.Recv_Wait_Accept != transState && GNChatInfo.GNTransState.Recv_Running != transState )
						  mChatDataList.remove(i);	
					}else
					  mChatDataList.remove(i);
				}
				mChatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested together.
	 * Any exception is printed and swallowed, so callers go on either way.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		try {
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						activity,
						PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE
				);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		mChatManager.removeChatListener(mClientID);
		super.onDetachedFromWindow();
	}
	/**
	 * After this the view must not be used again: the list and activity are null. Handler messages
	 * still queued are then ignored, and OnRemoteDisconnect returns at once because mActivity is
	 * null.
	 */
	public void ReleaseChat(){
        mChatManager.removeChatListener(mClientID);
        System.out.println("sdsdfsdf==="+mClientID+"=="+mChatIndex);
    	
		String msgToSend = "header:disconnect";
		GNSocket.SendMsgByStun(mClientID, mChatIndex, msgToSend, msgToSend.length());
		mActivity = null;
		mDlg = null;
		mChatDataList = null;

	}

	/**
	 * Example: mVncSocketIndex 1 and chat index 3 give port (1<<8)+3 = 259. CHAT_MSG_TYPE_ACCEPT
	 * is posted after 1.5 s whatever the peer answers, because OnRecvData does nothing for
	 * accept_free_service.
	 */
	public void ConnectToRemote(){
		// high byte: VNC socket index, low byte: chat index
		int    servicePort = (mVncSocketIndex << 8) + (mChatIndex & 0xff);
		GNSocket.connectedRemote(mClientID, servicePort);
		String  msg = "header:free_service?\0id:4\0name:免费服务\0type:1";
		GNSocket.SendMsgByStun(mClientID, mChatIndex, msg, msg.length());
		mMsgHandler.sendEmptyMessageDelayed(CHAT_MSG_TYPE_ACCEPT, 1500);
	}
	/**
	 * Computes the same port as ConnectToRemote, then moves to the next index. After index 255 it
	 * wraps to 1, so the high byte is never 0. The listener gets the port built with the old
	 * index.
	 */
	public void OnRemoteAccept(){
		int    servicePort = (mChatIndex & 0xff) + (mVncSocketIndex << 8);
		mVncSocketIndex++;
		if (mVncSocketIndex>0xff){
			mVncSocketIndex = 1;
		}
		mVNCListener.OnVNCConnect(servicePort);
	}
	
	/**
	 * Runs on the handler's thread after a disconnect or vnc_socket_close message. It re-enables
	 * connect and tells the listener at once; the OK button on the dialog later triggers
	 * OnVNCClose. Any exception from the UI calls is printed and dropped.
	 */
	public void  OnRemoteDisconnect(){
        if(mActivity!=null){
        	try {
	        	mConnect.setEnabled(true);
	        	mVNCListener.OnVNCDisconnect();
				if (mDlg == null){
					AlertDialog.Builder  builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.info_tip).setIcon(R.drawable.icon_log);
					builder.setMessage(R.string.vnc_disconnect);
					builder.setCancelable(false);
					
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDlg.dismiss();
					        mVNCListener.OnVNCClose();
						}
					});
					
					mDlg = builder.show();
				}
				// The dialog built above is already showing from builder.show(); this handles a
				// reused dialog that was dismissed before.
				if (!mDlg.isShowing())	
				  mDlg.show();
        	}catch (Exception e){
        		e.printStackTrace();
        	}

        }
	}

	/**
	 * Scrolls smoothly toward the end of the list, using the list size as the target position.
	 */
	public void seto(){
		mChatList.smoothScrollToPosition(mChatDataList.size());
	}

    /**
     * Stamps the entry with local HH:mm:ss time, adds it to the displayed list and persists it in
     * the manager under mClientID. The caller still has to call RefreshList.
     */
    public GNChatInfo RecordChat(GNChatInfo.GNChatType chatType,String  data){
    	 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
         Date  date = new Date();
         String time = formatter.format(date);
         GNChatInfo  chatInfo = new GNChatInfo(chatType,time,data);
         mChatDataList.add(chatInfo);
         mChatManager.addChatRecord(mClientID, chatInfo);
         return  chatInfo;
    }
    /**
     * Same as RecordChat but without persisting; used for the LocalRecord marker, which should not
     * be saved as history.
     */
    private GNChatInfo AddChatToList(GNChatInfo.GNChatType chatType,String  data){
    	 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
         Date  date = new Date();
         String time = formatter.format(date);
         GNChatInfo  chatInfo = new GNChatInfo(chatType,time,data);
         mChatDataList.add(chatInfo);
         return  chatInfo;
    }
	/**
	 * Selects the last row, so an empty list gives setSelection(-1). Only an incoming shake
	 * vibrates, for 3000 ms, and only on devices that have a vibrator.
	 */
	public void RefreshList(GNChatInfo.GNChatType chatType){
		mChatAdapter.notifyDataSetChanged();
		mChatList.setSelection(mChatDataList.size()-1);
		if (GNChatInfo.GNChatType.InputShake == chatType){
			Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	        if (vibrator.hasVibrator()) {
	            vibrator.vibrate(3000);
	        }
		}
	}
	@Override
	public boolean  OnRecvData(String  clientid,int chatIndex,String  action,HashMap<String,String>   params,byte[] byteData){
		Message  msg = mMsgHandler.obtainMessage();
		System.out.println("OnRecvData=="+params.toString());
		if (action.equals("ask_chat_image")){
			String  image_type = params.get("image_type");
			// An image_type of "1" is ignored; any other value asks for the image last offered by
			// CheckAndSendImage.
			if (!image_type.equals("1")){
				String  image_name = params.get("image");
				String  image_pos = params.get("image_pos");
				String  image_type_0 = params.get("image_type");
				GNReplyImageRunnable  replyRunnable = new GNReplyImageRunnable(image_name, image_pos, image_type_0);
				new Thread(replyRunnable).start();
			}
		}else if (action.equals("accept_free_service")){
		}else if (action.equals("disconnect")){
			
			msg.what = CHAT_MSG_TYPE_DISCONNECT;
			mMsgHandler.sendMessage(msg);
		}else if(action.equals("vnc_socket_close")){
			msg.what = CHAT_MSG_TYPE_DISCONNECT;
			mMsgHandler.sendMessage(msg);
		}else{
			 return mTransFile.OnRecvData(clientid, chatIndex, action, params, byteData);	
		}
		return true;
	}
	/**
	 * Returns false when the result is not RESULT_OK or the request code is not one of this
	 * view's, so the caller can handle it. Returns true once the result is consumed, including
	 * when an invalid file has only raised a toast.
	 */
	public  boolean   onActivityResult_2(int requestCode, int resultCode, Intent data){
		if (Activity.RESULT_OK != resultCode)
			return  false;
		if (CHAT_REQUSET_TYPE_IMAGE == requestCode){
			Uri  selectedImage = data.getData();
			mSendImagePath = GNUtilFunction.getImagePathFromUri(mActivity, selectedImage,null,null);
			System.out.println("图片的路径=="+mSendImagePath);
			CheckAndSendImage();
		}else if(CHAT_REQUSET_TYPE_IMAGE_AFTER19 == requestCode){
			Uri  selectedImage = data.getData();
			mSendImagePath = GNUtilFunction.getImagePathFromUriAfter19(mActivity, selectedImage);
			System.out.println("图片的路径19=="+mSendImagePath);
			CheckAndSendImage();
		}else if(CHAT_REQUSET_TYPE_FILE == requestCode){
			 // A null path or a missing, non-regular or empty file is rejected before mTransFile
			 // is asked to send it.
			 String  tmpPath = GNUtilFunction.getFilePathForN(mActivity, data.getData());
             System.out.println("文件的路径=="+tmpPath);
            
             if (tmpPath == null){
       		     Toast.makeText(mActivity, R.string.chat_send_file_invalid,
    					Toast.LENGTH_LONG).show();
       		     return true;
             }
             File file = new File(tmpPath);
  			if (!file.exists() || !file.isFile() || file.length() <= 0){
        		 Toast.makeText(mActivity, R.string.chat_send_file_invalid,
       					Toast.LENGTH_LONG).show();
       		     return true;
       		  }
              mTransFile.sendNewFile(tmpPath);
               RefreshList(GNChatInfo.GNChatType.OutputFile);
        }else{
        	return false;
        }
		return  true;
	}
	/**
	 * Only announces the image by name; the bytes are sent later, when the peer answers with
	 * ask_chat_image. The size limit is 2*1024*1024+512*1024 = 2,621,440 bytes. The name is the
	 * text after the last '/', so "/sdcard/a.jpg" gives "a.jpg". A path with no slash, or with its
	 * only slash at index 0, is used whole.
	 */
	private void CheckAndSendImage(){
		if ( mSendImagePath == null || mSendImagePath.isEmpty()){
			 Toast.makeText(mActivity, R.string.chat_send_file_invalid,
				Toast.LENGTH_LONG).show();
			 return;
		}
		File file = new File(mSendImagePath);
		
		if (!file.exists() || !file.isFile() || file.length() <= 0){
    		 Toast.makeText(mActivity, R.string.chat_send_file_invalid,
   					Toast.LENGTH_LONG).show();
   		     return;
   		  }
		if (file.length()>2*1024*1024+512*1024){
			Toast.makeText(mActivity, R.string.chat_send_image_toolarge,Toast.LENGTH_LONG).show();
			return;
		}
		int   startPos = mSendImagePath.lastIndexOf('/');
		if (startPos > 0){
			mSendImageName = mSendImagePath.substring(startPos + 1);
		}else
			mSendImageName = mSendImagePath;
			String  data = "header:chat_message\0";
		    data += "time:"+GNUtilFunction.FormatDateToWindowDoubleString() + "\0";
		    // The field keys carry the image index as a suffix, so the fields read image0,
		    // image_pos0 and image_type0, each with position and type 0.
		    data += ("image"+0+":" + mSendImageName + "\0");
		    data += ("image_pos"+0+":" + 0 + "\0");
		    data += ("image_type"+0+":" + 0);	
		    GNSocket.SendMsgByStun(mClientID, mChatIndex, data, data.length());
		    GNChatInfo  chatInfo = RecordChat(GNChatInfo.GNChatType.OutputImg,mSendImageName);
	        chatInfo.setFilePath(mSendImagePath);
	        RefreshList(GNChatInfo.GNChatType.OutputImg);
	}
	@Override
	public void OnRemoteConnected(String clientId, int index) {
	}
	@Override
	public boolean OnRecvChat(GNChatInfo chat) {
		// Called on the socket's thread: the item is added and the adapter told at once on the
		// view's thread (CHAT_MSG_TYPE_CHAT); the list moves to it 500 ms later through
		// CHAT_MSG_TYPE_REFRESH.
	    mMsgHandler.obtainMessage(CHAT_MSG_TYPE_CHAT, chat).sendToTarget();
	    Message  msg = mMsgHandler.obtainMessage(CHAT_MSG_TYPE_REFRESH);
	    msg.obj = chat.getType();
	    mMsgHandler.sendMessageDelayed(msg, 500);
		return true;
	}
	 /**
	  * Holds the view weakly, so queued or delayed messages do not keep a discarded view alive.
	  * What 40 is the delayed scroll posted by setList.
	  */
	 private static class ChatViewHandler extends Handler {
			private WeakReference<GNChatView> wrView;
		    public ChatViewHandler(GNChatView cView) {
		        wrView = new WeakReference<GNChatView>(cView);
	        }
		    @Override
		    public void handleMessage(Message msg) {
		        GNChatView   cView = wrView.get();
		        // ReleaseChat has dropped the list: messages still queued have nothing to refresh
		        if (cView == null || cView.mChatDataList == null) return;
		        switch (msg.what) {
		            case 40:
		            	cView.seto();
		            	break;
		            case CHAT_MSG_TYPE_CHAT:
		            	cView.mChatDataList.add((GNChatInfo)msg.obj);
		            	cView.mChatAdapter.notifyDataSetChanged();
		            	break;
		            case CHAT_MSG_TYPE_ACCEPT:
		            	cView.OnRemoteAccept();
		            	 break;
		            case CHAT_MSG_TYPE_REFRESH:
		            	cView.RefreshList((GNChatInfo.GNChatType)msg.obj);
		            	 break;
		            case CHAT_MSG_TYPE_DISCONNECT:
		            	cView.OnRemoteDisconnect();
		            	break;
	            }			 
		    }
	 }
	 /**
	  * Runs on its own thread and reads the outer view's mSendImageName and mSendImagePath when it
	  * runs, so it can only serve the image offered most recently. The name match ignores case.
	  * Any other name returns without sending anything.
	  */
	 private class GNReplyImageRunnable implements  Runnable{
		 private String  mFileName;
		 private String  mPos;
		 private String  mType;
		 public GNReplyImageRunnable(String  file,String pos,String type){
			 mFileName = file;
			 mPos = pos;
			 mType = type;
		 }
		@Override
		public void run() {
			
			if (!mFileName.equalsIgnoreCase(mSendImageName))
				return;
			  File file = new File(mSendImagePath);
			   // The int cast relies on the 2.5 MiB limit CheckAndSendImage put on this file.
			   int length=(int)file.length();
				String  replyMsg = "header:reply_chat_image\0";
				replyMsg += "text: \0";
			  replyMsg += ("image:"+ mFileName + "\0");
			  replyMsg += ("image_pos:"+ mPos+ "\0");
			  replyMsg += ("image_type:"+ mType + "\0");
			  replyMsg += ("data_length:"+ length + "\0");
			  // The text header ends with "data:"; the file bytes go as a separate buffer, and
			  // sendLength is the count the single read actually returned.
			  replyMsg += ("data:");
			  FileInputStream inputStream = null;
			  try
			  {
				  byte[] data= new byte[length];

				  inputStream = new FileInputStream(file);
				  int sendLength = inputStream.read(data, 0, data.length);
				  inputStream.close();
				  inputStream = null;
				  System.out.println("reply_chat_image="+replyMsg);
				  GNSocket.SendFileDataByStun(mClientID, mChatIndex, replyMsg, replyMsg.length(), data, sendLength);

			  }catch (Exception e){
			  }finally {
				  if(inputStream!=null){
					  try {
						  inputStream.close();
					  }catch (Exception ee){
					  }
				  }
			  }
		}
		 
	 }

	 /**
	  * The emoji button calls this; the scroll runs 100 ms later through message 40 on the
	  * handler.
	  */
	 public void setList() {
		 mMsgHandler.sendEmptyMessageDelayed(40,100);
	 }

	 /**
	  * The box gets the keyboard height minus 20 dp, saved to preferences so getBoxViewHeight can
	  * reuse it later. Example: a 900 px difference at density 3.0 gives 900-60 = 840 px. The box
	  * is then shown under the keyboard area, and the send or more button is chosen from the
	  * current text.
	  */
	 public void onKeyboardShow(int heightDifference){
		boxViewHeight = heightDifference -dip2px(mActivity, 20);
		mActivity.getSharedPreferences("sys_variable",Context.MODE_PRIVATE).edit().putInt("virtual_keyboard_height_aldaza",boxViewHeight).apply();
		keyBoardShow=true;

		showBoxView();


        if (!editText.getText().toString().equals("")){
			sendOrMoreFuntion.setChildView(sendBtn);
		} else{
			sendOrMoreFuntion.setChildView(moreFuntion);
		}
    }
	/**
	 * Set by onKeyboardShow and cleared by onKeyboardDismiss; the more button reads it to decide
	 * whether to keep the box on dismissal.
	 */
	private boolean keyBoardShow = false;
	/**
	 * hideBoxToo is reset to true after each dismissal, so a false value set by the more button
	 * lasts for only one keyboard hide.
	 */
	public void onKeyboardDismiss(){
		keyBoardShow=false;
		if (hideBoxToo)hideBoxView();
		hideBoxToo=true;
	}
	/**
	 * The send button stays in place while text remains, and the more button comes back only when
	 * the input is empty.
	 */
	public void hideBoxView() {
		if (isBoxViewShow()){
			boxView.setVisibility(View.GONE);
			if (TextUtils.isEmpty(editText.getText().toString())) {
				sendOrMoreFuntion.setChildView(moreFuntion);
			}
		}
	}

	/**
	 * True by default so a keyboard dismissal also hides the box; the more button clears it for
	 * one dismissal.
	 */
	private boolean hideBoxToo=true;
}
