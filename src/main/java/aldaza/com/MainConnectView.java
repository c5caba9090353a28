/*
 * Drives an outgoing remote-assistance connection from a fragment. The user picks or types a
 * nine-character remote ID, and remoteConnect opens a GNSocket channel on a rotating chat socket
 * index. Protocol commands arriving in OnRecvData become uiHandler messages, which advance the
 * progress dialog, the timeouts and the password prompt, and on acceptance launch
 * VncCanvasActivity. The usual order is: channel open, then "header:connect" with a 12 s response
 * timeout, then "connected", which swaps in a 16 s accept timeout, then accept, refusal or a
 * password exchange. VPN login and logoff turn the connect button on and off, and recently used
 * IDs are stored per login ID as a semicolon-separated string in GNConfigHelper. Milestones are
 * also posted on the EventBus as NativeNotificationFlutter events with numeric types, and session
 * creation and closing go through the app's HTTP client with this fragment receiving the
 * responses.
 */
package aldaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import aldaza.com.util.GNAsyncHttpResponseHandler;
import aldaza.com.util.GNAsyncHttpResponseReceiver;
import aldaza.com.util.GNClient;
import aldaza.com.util.GNConfigHelper;
import aldaza.com.util.GNSocket;
import aldaza.com.util.Return_notification;
import aldaza.osp.android.R;
import aldaza.osp.androidVNC.VncCanvasActivity;
import aldaza.remote.OnRemoteClickListener;
import aldaza.remote.ReDbManager;
import aldaza.remote.RecyclerDivider;
import aldaza.remote.RemoteAdapter;
import aldaza.remote.RemoteGlobal;
import aldaza.remote.RemoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener, socket data listener, dropdown callback and HTTP response
 * receiver, so all these callbacks share the same fields: current remote ID, port, session index
 * and dialogs.
 */
public class MainConnectView extends Fragment implements View.OnClickListener,
                                                         GNSocket.GNTcpDataListener,
                                                         GNDropdownListView.GNDropdownListCallback,
                                                         GNAsyncHttpResponseReceiver {

    /**
     * Message codes for uiHandler's what field; OnRecvData and the timeout scheduling send them,
     * and handleMessage dispatches on them.
     */
    final private static int CONNECT_PASSWORD_ERROR = 1006;
    final private static int CONNECT_PASSWORD = 1005;
    final private static int CONNECT_NO_PASSWORD = 1007;
    final private static int USER_RESPONSE_TIMEOUT = 1000;
    final private static int USER_ACCEPT_TIMEOUT = 1001;
    final private static int USER_CONNECTED = 1002;
    final private static int USER_BEGIN_CHAT = 1003;
    final private static int USER_REJECT_CHAT = 1004;
    final private static int  USER_CHANNEL_OPEN = 1008;
    /**
     * AUTO_SET_UNIQUEID carries a String in obj: an empty string selects the saved default history
     * entry, and any other value is shown as is.
     */
    final private static int AUTO_SET_UNIQUEID = 11000;

    /**
     * Suffixes appended to mLoginID to build config keys, so each login keeps its own history list
     * and default index.
     */
    final private static String USER_LIST = "_Remote_User_List";
    final private static String USER_INDEX = "_Remote_User_Index";

    /**
     * Request code passed to startActivityForResult when the VNC viewer is opened.
     */
    private static final int VNC_VIEW_RETURN_CODE = 10000;

    /**
     * Shared by all instances and persisted under "chat_socket_index"; remoteConnect advances it
     * before each attempt and wraps it so it stays in 1..255.
     */
    protected static int s_chat_socket_index = 1;
    /**
     * Exclusive upper bound for chat socket indices: reaching 256 wraps the index back to 1.
     */
    protected static int BASE_VNC_SOCKET_INDEX = 256;

    /**
     * Password dialog; it is non-null only between the first password request and
     * ReleaseConnectPassword, which is how AutoConnectPassword avoids opening a second one.
     */
    private Dialog mSessionPWDlg;
    private GNConnectPWDAdapter mSessionAdapter;

    protected String mLoginID;
    private GNApplication mApp;

    protected View m_view = null;
    protected EditText mUserID;
    protected View mUserGroup;
    protected ImageButton mClear;
    protected Button m_btn_connect = null;
    protected ProgressDialog mProgress;
    protected Context mContext;
    protected LinearLayout mDropdown_bt;
    /**
     * Remote ID of the connection in progress; every disconnect, password reply, session request
     * and session close uses it.
     */
    protected String m_unique_id = null;
    /**
     * Socket index of the current attempt, set from s_chat_socket_index in remoteConnect and again
     * before each cancel.
     */
    protected int m_port = 0;
    protected GNConfigHelper mConfigHelper;
    protected GNDropdownListView mDropdownListView;

    protected PopupWindow mPopupWindow;
    /**
     * Session code returned by the session-creation request; it is reset to empty before each
     * request and sent back when the session is closed.
     */
    public String mRemoteSessionCode;
    /**
     * Counts session-creation attempts since the last web response, so a key error is retried at
     * most once.
     */
    private int mRetryCount;

    /**
     * Cancelled and set to null by the timeout, connect, accept, reject and password-request
     * handler events.
     */
    public  Timer mReconnectTimer;


    /**
     * Session ID taken from the "connect_pwd?" entry whose state is empty; it is echoed in the
     * password reply and decides which GNConnectPWDAdapter row is checked.
     */
    public String mSessionIndex;
    /**
     * Sessions offered by the remote for password entry; OnRecvData creates the list lazily and
     * ReleaseConnectPassword drops it.
     */
    public List<GNSessionInfo> mSessionList;
    private ImageButton imagecompany;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreate depends on it being set
     * first.
     */
    private Activity mCtx;
    /**
     * Remembered so that a view created after VPN login does not start with the connect button
     * disabled.
     */
    private boolean mVPNLogin = false;

    /**
     * Called once the VPN is up. It posts a type-3 notification and lets list-item taps connect
     * through RemoteGlobal.isclick. If the view exists, it also enables the connect button and
     * reveals the company button.
     */
    public void OnVpnLogin(){
        System.out.println("可以连接了");
        //等待VPN连接发送通知
        NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
        flutterNotifyMessage2.type=3;
        EventBus.getDefault().post(flutterNotifyMessage2);

        RemoteGlobal.isclick = true;

        mVPNLogin = true;

        // Before onCreateView the button is null; mVPNLogin carries the state into onCreateView,
        // which disables the button only when the flag is false.
        if (null != m_btn_connect) {
            m_btn_connect.setEnabled(true);

            imagecompany.setVisibility(View.VISIBLE);
            imagecompany.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    // A RemoteGlobal.pattern of "0" opens the CompanyName action and any other
                    // value opens the TwoCCompamy action; both are implicit intents carrying
                    // orderid 1.
                    if(RemoteGlobal.pattern.equals("0")) {
                        Intent intent = new Intent();
                        intent.setAction("com.example.administrator.bangya.company.CompanyName");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("orderid",1);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent();
                        intent.setAction("com.example.administrator.bangya.company.TwoCCompamy");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("orderid",1);
                        startActivity(intent);
                    }

                }

            });
        }

    }

    /**
     * Clears the VPN flag and disables the connect button if the view has been built.
     */
    public void OnVpnLogoff(){

        mVPNLogin = false;

        if (null != m_btn_connect)
            m_btn_connect.setEnabled(false);


    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        // Registered here and unregistered in onDestroy, so onReceiveMessage gets
        // Return_notification events for the fragment's whole life.
        EventBus.getDefault().register(this);

        // mCtx comes from onAttach, which the framework calls before onCreate; these lines depend
        // on that order.
        mApp = (GNApplication)mCtx.getApplication();
        mLoginID = mApp.getClient().getUniqueID();

        mContext = mCtx.getApplicationContext();
        mConfigHelper = GNConfigHelper.getInstance(mCtx);
        mStateAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mStateList);

        String sIndexString;

        // Restores the last used chat index so indices keep rotating across launches. An
        // unparsable value falls back to 1, and an empty one keeps the current static value.
        sIndexString = mConfigHelper.load("chat_socket_index");
        if (!sIndexString.isEmpty()) {
            try{
                s_chat_socket_index = Integer.parseInt(sIndexString);
            }
            catch(NumberFormatException e){
                s_chat_socket_index = 1;
            }
        }

        mListData.clear();
        // Rebuilds the history from the stored string; anything shorter than 9 characters cannot
        // hold a full ID, so the list stays empty. For example "123456789;987654321;" gives two
        // entries with indices 0 and 1, because split drops the trailing empty field.
        sIndexString = mConfigHelper.load(mLoginID + USER_LIST);
        if (sIndexString.length() >= 9) {
            String[] values = sIndexString.split(";");
            for (int i = 0; i < values.length; i++) {
                GNDropdownListView.GNDropdownListInfo info = new GNDropdownListView.GNDropdownListInfo();
                info.mIndex = i;
                info.mMsg = values[i];
                mListData.add(info);
            }
        }

        super.onCreate(savedInstanceState);
    }
    
    /**
     * Posts type 3 for the connected state and type 7 for the disconnected state.
     */
    public void setConnect(boolean connect){
        if(connect){
            //连接状态
            NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
            flutterNotifyMessage2.type=3;
            EventBus.getDefault().post(flutterNotifyMessage2);
        }else{
            //未连接状态
            NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
            flutterNotifyMessage2.type = 7;
            EventBus.getDefault().post(flutterNotifyMessage2);

        }
     }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired only once and then reused, so listeners, the progress
        // dialog and the list adapter are not rebuilt on later calls.
        if (m_view == null) {
            m_view = inflater.inflate(R.layout.main_connect, container, false);

            m_btn_connect = m_view.findViewById(R.id.button_connect);
            m_btn_connect.setOnClickListener(this);

            // The connect button stays disabled until OnVpnLogin runs.
            if (!mVPNLogin)
                m_btn_connect.setEnabled(false);

            mUserID = m_view.findViewById(R.id.edit_unique_id);
            mUserGroup = m_view.findViewById(R.id.userid_group);
            mClear = m_view.findViewById(R.id.clear_user);
            mDropdown_bt = m_view.findViewById(R.id.dropdown);
            mDropdown_bt.setOnClickListener(this);


            mUserID.setOnClickListener(this);

            // RemoteGlobal.remoteId holds the typed ID between views; the text watcher below
            // writes it back on every edit, and onResume applies it again.
            mUserID.setText(RemoteGlobal.remoteId);

            // Returning false lets the EditText handle the touch normally; this listener only
            // reveals the clear button when there is text.
            mUserID.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mUserID.getText().toString().length() > 0) {
                        mClear.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

            mUserID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && (mUserID.getText().toString().length() > 0)) {
                        mClear.setVisibility(View.VISIBLE);
                    } else {
                        mClear.setVisibility(View.GONE);
                    }
                }
            });
            mUserID.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                   // Keeps RemoteGlobal.remoteId in step with the field, and shows the clear
                   // button only while the field is focused and non-empty.
                   RemoteGlobal.remoteId = mUserID.getText().toString();

                    if(mUserID.isFocused() && editable.toString().length()>0){
                        mClear.setVisibility(View.VISIBLE);
                    }else {
                        mClear.setVisibility(View.GONE);
                    }
                }
            });
            mClear.setOnClickListener(this);

            // The dropdown shares mListData, so list changes followed by NotifyDataChanged show up
            // in the popup.
            mDropdownListView = new GNDropdownListView(mCtx, mListData, this);

            // One progress dialog is reused for every attempt; back presses and outside touches
            // cannot close it, only its cancel button or code.
            mProgress = new ProgressDialog(m_view.getContext());

            mProgress.setTitle(R.string.info_tip);
            mProgress.setIcon(R.drawable.icon_log);
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Pending timeouts are removed so they cannot update a dismissed dialog. The
                    // disconnect then goes to the current socket index for the PC being connected.
                    uiHandler.removeMessages(USER_RESPONSE_TIMEOUT);
                    uiHandler.removeMessages(USER_ACCEPT_TIMEOUT);

                    m_port = s_chat_socket_index;

                    String header = "header:disconnect";

                    // 17 is the length of "header:disconnect".
                    GNSocket.SendMsgByStun(m_unique_id, m_port, header, 17);
                    GNSocket.CloseSocket(m_unique_id, m_port);
                }
            });

            imagecompany = m_view.findViewById(R.id.imagecompany);


            // Saved remote entries for the logged-in user are read from ReDbManager once, when the
            // view is built.
            remoteRecycler = m_view.findViewById(R.id.state_list);

            remoteRecycler.setLayoutManager(new LinearLayoutManager(mCtx));

            remoteRecycler.addItemDecoration(new RecyclerDivider(mCtx,
                    LinearLayoutManager.VERTICAL,1,Color.parseColor("#cfcfcf")));

            ArrayList<RemoteItem> mRemoteList = ReDbManager.getInstance(mCtx).getRemoteListFromDb(RemoteGlobal.loginUserJid);

            RemoteAdapter remoteAdapter = new RemoteAdapter(mCtx,mRemoteList);

            remoteAdapter.setOnRemoteClickListener(new OnRemoteClickListener() {
                @Override
                public void onItemClick(RemoteItem remoteItem) {

                    // OnVpnLogin sets RemoteGlobal.isclick; until then a tap only shows a toast.
                    // On an allowed tap the entry is connected first and then saved again through
                    // saveRemoteUserToDb.
                    if(RemoteGlobal.isclick){
                        m_unique_id = remoteItem.getRemoteId();
                        remoteConnect();
                        ReDbManager.getInstance(mCtx).saveRemoteUserToDb(RemoteGlobal.loginUserJid,
                                remoteItem.getRemoteId(),remoteItem.getUserName(),remoteItem.getRemarks());
                    }else{
                        Toast.makeText(getContext(),"连接中,请稍后操作",Toast.LENGTH_SHORT).show();
                    }

                }
            });
            remoteRecycler.setAdapter(remoteAdapter);


        }
        return m_view;
    }



    /**
     * Runs on the main thread when a Return_notification arrives. It registers again as a TCP data
     * observer, undoing the removal in BeginChat, and reports the current session code and remote
     * ID as closed. The reply is tagged "CloseSession", which onWebSuccess only uses to reset
     * mRetryCount.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(Return_notification messageEvent){

        //接受到远程界面停止的消息，执行关闭会话的通知
        GNSocket.addTcpDataObserver(this);
            String url = "/gnapi/SetServiceStatus_v3_6.php?SessionID=" + mRemoteSessionCode + "&ClientID="+ m_unique_id + "&SessionStatus=closed";

        mApp.getHttpClient().get(mContext, url, new GNAsyncHttpResponseHandler(this, "CloseSession"));

            return;

    }



    private void remoteConnect() {
        // An ID whose length is not 9 only shows a hint and leaves the socket index untouched.
        if (m_unique_id.length() != 9) {
            Toast toast=Toast.makeText(mCtx, R.string.auth_ID_hint, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // The index advances and wraps, for example 255 becomes 256 and then 1. It is saved so the
        // next launch continues from it, and then becomes m_port. OnRemoteConnected continues the
        // attempt via USER_CHANNEL_OPEN.
        s_chat_socket_index ++;
        if (s_chat_socket_index >= BASE_VNC_SOCKET_INDEX)
            s_chat_socket_index = 1;
        mConfigHelper.save("chat_socket_index", Integer.toString(s_chat_socket_index));

        m_port = s_chat_socket_index;
        mProgress.setMessage(getString(R.string.wait_progress));
        mProgress.show();

        GNSocket.connectedClient(m_unique_id, s_chat_socket_index);
    }

    /**
     * Runs when the channel opens: it sends the 14-character "header:connect", arms the 12 s
     * response timeout, then records the ID in the history.
     */
    private void establishLinks(){
        String header = "header:connect";
        GNSocket.SendMsgByStun(m_unique_id, m_port, header, 14);
        uiHandler.sendEmptyMessageDelayed(USER_RESPONSE_TIMEOUT, 12000L);


        // The loop ends with i equal to the list size only when no entry matches.
        int i = 0;
        for (i = 0; i < mListData.size(); i++) {
            if (mListData.get(i).mMsg.equals(m_unique_id))
                break;
        }
        // A new ID is put in front of the stored string and becomes the default at index 0. For
        // example "111111111" with stored "222222222;" saves "111111111;222222222;" and rebuilds
        // two entries. An ID already in the list is not moved.
        if (i >= mListData.size()) {
            String users = mConfigHelper.load(mLoginID+USER_LIST);
            users = m_unique_id + ";" + users;
            mConfigHelper.save(mLoginID+USER_LIST, users);
            mConfigHelper.saveLong(mLoginID+USER_INDEX, 0);

            mListData.clear();
            String values[] = users.split(";");
            for (int j = 0; j < values.length; j++) {
                GNDropdownListView.GNDropdownListInfo info = new GNDropdownListView.GNDropdownListInfo();
                info.mIndex = j;
                info.mMsg = values[j];
                mListData.add(info);
            }
            mDropdownListView.NotifyDataChanged();
        }
    }

    /**
     * Handles messages on the looper of the thread that created the handler, so dialog and view
     * updates triggered by socket callbacks go through here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A response timeout only changes the progress message; the dialog stays up until the
            // user cancels.
            if (USER_RESPONSE_TIMEOUT == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }

                if (mProgress.isShowing()) {
                    mProgress.setMessage(getString(R.string.connect_response_timeout));
                }
            }

            // The accept timeout, armed when "connected" arrives, likewise only rewrites the
            // progress message.
            if (USER_ACCEPT_TIMEOUT == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }
                if (mProgress.isShowing())
                    mProgress.setMessage(getString(R.string.connect_user_timeout));
            } else if (USER_BEGIN_CHAT == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }
                //远程连接成功的通知
                NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
                flutterNotifyMessage2.type = 5;
                EventBus.getDefault().post(flutterNotifyMessage2);

                BeginChat();
            } else if (USER_CHANNEL_OPEN == msg.what) {
                establishLinks();
            } else if (USER_CONNECTED == msg.what) {
                //连接中,可以取消
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }

                uiHandler.removeMessages(USER_RESPONSE_TIMEOUT);
                uiHandler.sendEmptyMessageDelayed(USER_ACCEPT_TIMEOUT, 16000L);
            } else if (USER_REJECT_CHAT == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }
                if (mProgress.isShowing())
                    mProgress.dismiss();

                AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);
                builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
                builder.setMessage(R.string.remote_reject);
                builder.setNegativeButton(R.string.cancel_button, null);
                builder.show();
            } else if (CONNECT_PASSWORD == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }
                if (mProgress.isShowing())
                    mProgress.dismiss();

                AutoConnectPassword();
             } else if (CONNECT_PASSWORD_ERROR == msg.what) {
                //远程密码错误的通知
                NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
                flutterNotifyMessage2.type=6;
                EventBus.getDefault().post(flutterNotifyMessage2);


                if (mProgress.isShowing())
                    mProgress.dismiss();
                AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);
                builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
                builder.setMessage(R.string.connect_error_pwd);
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else if (CONNECT_NO_PASSWORD == msg.what) {
                if (mReconnectTimer != null){
                    mReconnectTimer.cancel();
                    mReconnectTimer=null;
                }

                if (mProgress.isShowing())
                    mProgress.dismiss();

                AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);
                builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
                builder.setMessage(R.string.connect_remote_timeout);
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else if (AUTO_SET_UNIQUEID == msg.what){
                String userid = (String)msg.obj;
                if (userid.isEmpty()) {
                    long index = mConfigHelper.loadLong(mLoginID+USER_INDEX);
                    if (mListData.size() > 0) {
                        if (index >= mListData.size())
                            index = 0;
                        mUserID.setText(mListData.get((int)index).mMsg);
                    }
                } else {
                    mUserID.setText(userid);
                }


            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Stores the activity before onCreate runs, since onCreate and the view setup read mCtx.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
    }

    /**
     * Applies RemoteGlobal.remoteId again on each resume; mUserID is set because onCreateView runs
     * before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mUserID.setText(RemoteGlobal.remoteId);
    }

    /**
     * Lets other code start a connection with a given ID, taking the same path as the connect
     * button, including the 9-character check.
     */
    public void startRemote(String uniqueId) {
        m_unique_id = uniqueId;

        remoteConnect();
    }

    /**
     * Same as the progress dialog's cancel button: it removes both pending timeouts, sends a
     * disconnect on the current chat index, then closes that socket.
     */
    public void cancelRemote() {
        mProgress.dismiss();

        uiHandler.removeMessages(USER_RESPONSE_TIMEOUT);
        uiHandler.removeMessages(USER_ACCEPT_TIMEOUT);

        m_port = s_chat_socket_index;

        String header = "header:disconnect";

        GNSocket.SendMsgByStun(m_unique_id, m_port, header, 17);
        GNSocket.CloseSocket(m_unique_id, m_port);

    }

    /**
     * Answers a password request from outside the dialog. Header fields are separated by \0, and
     * the password travels as a separate payload with its own length. Afterwards the password
     * dialog state is released.
     */
    public void passwordConnection(String password) {
        String header = "header:reply_connect_pwd\0"
                +"session_id:" + mSessionIndex + "\0"
                +"password:";
        GNSocket.SendConnectMsgByStun(m_unique_id, m_port, header, header.length(), password, password.length());


        ReleaseConnectPassword();

     }

    /**
     * Dispatches on view ID for the connect button, clear button, dropdown toggle, ID field and
     * the password dialog's queding and quxiao buttons.
     */
    @Override
    public void onClick(View v) {
        int nID = v.getId();

        if(R.id.button_connect == nID) {
            m_unique_id = mUserID.getText().toString();
            remoteConnect();
        } else if (R.id.clear_user == nID) {
            mUserID.setText("");
            mClear.setVisibility(View.GONE);
        } else if (R.id.dropdown == nID) {
            mClear.setVisibility(View.GONE);

            // The popup is built lazily because it takes the width of mUserGroup, which is only
            // known after layout; the same instance then toggles between shown and dismissed.
            if (null == mPopupWindow) {
                mPopupWindow = new PopupWindow(mDropdownListView, mUserGroup.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mPopupWindow.setAnimationStyle(R.anim.dropdown_anim);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setOutsideTouchable(true);
            }
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                mPopupWindow.showAsDropDown(mUserGroup);
            }

        } else if (R.id.edit_unique_id == nID) {
            if (mUserID.getText().toString().length() > 0)
                mClear.setVisibility(View.VISIBLE);

        } else if (R.id.queding == nID) {


            // An empty password shows a hint and releases the password dialog at once; the hint's
            // button sends a disconnect and closes the socket. A non-empty password is sent the
            // same way as in passwordConnection.
            EditText et = mSessionPWDlg.findViewById(R.id.edittext);
            String password = et.getText().toString();
            if(password.isEmpty()){

                AlertDialog.Builder builder=new AlertDialog.Builder(mCtx);
                builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
                builder.setMessage(R.string.connect_pwd_hint);
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        String header = "header:disconnect";
                        GNSocket.SendMsgByStun(m_unique_id, m_port, header, 17);
                        GNSocket.CloseSocket(m_unique_id, m_port);




                    }
                });
                builder.show();

                mSessionPWDlg.dismiss();
                ReleaseConnectPassword();
            }else{
                String header = "header:reply_connect_pwd\0"
                        +"session_id:" + mSessionIndex + "\0"
                        +"password:";
                GNSocket.SendConnectMsgByStun(m_unique_id, m_port, header, header.length(), password, password.length());
                ReleaseConnectPassword();
            }
        } else if (R.id.quxiao == nID) {
            // Closing the password dialog only releases it; no disconnect is sent.
            ReleaseConnectPassword();
        }

    }

    /**
     * Posts type 4 and builds the password dialog once; while it exists, a repeated request only
     * refreshes mSessionAdapter if there is one. With no attached activity, no dialog is shown.
     */
    private void AutoConnectPassword() {
        synchronized (this) {

            NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
            flutterNotifyMessage2.type=4;
            EventBus.getDefault().post(flutterNotifyMessage2);

            if (mSessionPWDlg == null && mCtx != null) {


                View view1 = LayoutInflater.from(mCtx).inflate(R.layout.shurumima, null);
                mSessionPWDlg = new AlertDialog.Builder(mCtx).setView(view1).show();


                Window window = mSessionPWDlg.getWindow();
                Display d = mCtx.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
                WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
                // For example, a 1080-pixel-wide display gives a dialog 831 pixels wide, since the
                // cast truncates 831.6.
                p.width = (int) (d.getWidth() * 0.77); // 宽度设置为屏幕的0.77
                window.setAttributes(p);

                mSessionPWDlg.setCanceledOnTouchOutside(false);
                mSessionPWDlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_two);

                TextView quxiao = view1.findViewById(R.id.quxiao);
                quxiao.setOnClickListener(this);

                TextView queding = view1.findViewById(R.id.queding);
                queding.setOnClickListener(this);

                EditText et = view1.findViewById(R.id.edittext);


            } else if (mSessionAdapter != null) {
                mSessionAdapter.notifyDataSetChanged();
            }

        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mCtx is cleared so AutoConnectPassword skips the dialog once the fragment is detached.
        mCtx = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Lists mSessionList as check boxes; the row layout's root must be a CheckBox for the cast in
     * getView to hold.
     */
    class GNConnectPWDAdapter extends BaseAdapter {
        private LayoutInflater mInflater = mCtx.getLayoutInflater();

        public GNConnectPWDAdapter() {
        }

        @Override
        public int getCount() {
            return mSessionList == null ? 0 : mSessionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSessionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String msg;
            GNSessionInfo info = mSessionList.get(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.connect_password_item, parent, false);
            }
            convertView.setTag(info);
            //checkBox的列表项布局
            CheckBox cb_show = (CheckBox) convertView;
            // Rows read "user - id", or "user - id (name)" when a name is present; the row whose
            // ID equals mSessionIndex is checked.
            if (info.sName == null || info.sName.isEmpty()) {
                msg = info.sUser + " - " + info.sID;
            } else {
                msg = info.sUser + " - " + info.sID + " (" + info.sName + ")";
            }
            cb_show.setText(msg);
            //当前会话与选中的会话相同时勾选
            if (info.sID.equals(mSessionIndex)){
                cb_show.setChecked(true);
                cb_show.invalidate();
            }
            return cb_show;
        }
    }


    /**
     * One session entry from a "connect_pwd?" request, filled from keys with an index suffix such
     * as session_id0.
     */
    class GNSessionInfo {
        public String sUser;
        public String sID;
        public String sState;
        public String sClient;
        public String sName;
    }

    /**
     * Resets the password state so the next request builds a fresh dialog and list; mSessionPWDlg
     * must be non-null when this is called.
     */
    private void ReleaseConnectPassword() {
        mSessionPWDlg.dismiss();
        mSessionPWDlg = null;
        mSessionAdapter = null;
        mSessionList = null;
    }

    /**
     * Socket callback for an open channel; it only posts USER_CHANNEL_OPEN so establishLinks runs
     * on the handler's thread.
     */
    @Override
    public void OnRemoteConnected(String clientId, int socketIndex) {
        uiHandler.sendEmptyMessage(USER_CHANNEL_OPEN);
    }

    /**
     * Maps protocol commands to handler messages and EventBus notifications and returns false for
     * any command it does not handle; UI work is left to uiHandler.
     */
    @Override
    public boolean OnRecvData(String clientId, int socketIndex,String command, HashMap<String, String> values, byte[] data) {
        boolean result = true;

        if (command.equals("connected")) {
            String sChildCount = values.get("child_count");
            // When child_count is missing or not positive, this side sends the "chat?" request
            // with the remote's auto_connect value and the logged-in user's vendor, company and
            // contact fields, separated by \0. USER_CONNECTED is posted either way.
            if (sChildCount == null || Integer.parseInt(sChildCount) <= 0) {

                GNClient user = mApp.getClient();

                String header = "header:chat?\0"
                        +"auto_connect:" + values.get("auto_connect") + "\0"
                        +"company_id:" + user.getVendorID() + "\0"
                        +"company_name:" + user.getCompanyName() + "\0"
                        +"client_id:" + user.getUserID() + "\0"
                        +"login_name:" + user.getUserName() + "\0"
                        +"real_name:" + user.getRealName() + "\0"
                        +"phone:" + user.getPhone() + "\0"
                        +"mobile:" + user.getMobile() + "\0";

                GNSocket.SendMsgByStun(m_unique_id, s_chat_socket_index, header, header.length());
            }
            uiHandler.sendEmptyMessage(USER_CONNECTED);
        } else if (command.equals("accept_chat")) {
            uiHandler.sendEmptyMessage(USER_BEGIN_CHAT);
        } else if (command.equals("refuse_chat")) {
            uiHandler.sendEmptyMessage(USER_REJECT_CHAT);

            NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
            flutterNotifyMessage2.type=1;
            EventBus.getDefault().post(flutterNotifyMessage2);


        } else if (command.equals("connect_pwd?")) {    //连接密码
            if (mSessionList == null) {
                mSessionList = new ArrayList<GNSessionInfo>();
            }
           // Only suffix 0 is read, so one session is considered. It is kept, and becomes
           // mSessionIndex, only when its state is missing or empty.
           for (int i = 0; i < 1; i++) {
                GNSessionInfo info = new GNSessionInfo();
                info.sUser = values.get("session_user_name" + i);
                info.sID = values.get("session_id" + i);
                info.sState = values.get("session_state" + i);
                info.sClient = values.get("session_client_name" + i);
                info.sName = values.get("session_name" + i);

               if (info.sState == null || info.sState.isEmpty()) {
                   mSessionList.add(info);
                   mSessionIndex = info.sID;
               }
            }

            // CONNECT_PASSWORD is posted after 10 ms whether or not notified_session_count is
            // present.
            String sSession = values.get("notified_session_count");
            if (sSession != null && !sSession.isEmpty()) {
                uiHandler.sendEmptyMessageDelayed(CONNECT_PASSWORD, 10);
            } else {
                uiHandler.sendEmptyMessageDelayed(CONNECT_PASSWORD, 10);
            }
        } else if (command.equals("right_connect_pwd")) {
            // A correct password leads down the same path as "accept_chat".
            uiHandler.sendEmptyMessage(USER_BEGIN_CHAT);
        } else if (command.equals("wrong_connect_pwd")) {
            uiHandler.sendEmptyMessage(CONNECT_PASSWORD_ERROR);
        } else if (command.equals("no_connect_pwd")) {
            uiHandler.sendEmptyMessage(CONNECT_NO_PASSWORD);


            //无连接密码通知
            NativeNotificationFlutter flutterNotifyMessage2 = new NativeNotificationFlutter();
            // Posts type 2 in addition to the dialog shown by the handler.
            flutterNotifyMessage2.type=2;
            EventBus.getDefault().post(flutterNotifyMessage2);

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Closes the progress and password dialogs, requests a session code, and opens
     * VncCanvasActivity for the current remote ID and chat index. It then stops receiving TCP
     * data; onReceiveMessage registers again when the remote view ends.
     */
    private void BeginChat() {
        mProgress.dismiss();
        if (mSessionPWDlg != null)
            mSessionPWDlg.dismiss();

        CreateSessionCode();

        GNClient client = mApp.getClient();

        Intent i1 = new Intent(mCtx, VncCanvasActivity.class);
        i1.putExtra("ClientID", m_unique_id);
        i1.putExtra("SocketIndex", s_chat_socket_index);
        i1.putExtra("UserName", client.getUserName());


        startActivityForResult(i1, VNC_VIEW_RETURN_CODE);


        GNSocket.removeTcpDataObserver(this);
    }

    /**
     * Each call counts as an attempt for the key-error retry and blanks mRemoteSessionCode until
     * onWebSuccess fills it; the app version from packageName goes into the query.
     */
    private void CreateSessionCode() {
        mRetryCount++;
        mRemoteSessionCode = "";
        String url = "/gnapi/CreateSession_v3_6_1.php?ClientID=" + m_unique_id + "&Version="+packageName()+"&isSuperior=0&source=3";

        System.out.println("远程协助的url==="+url);

        mApp.getHttpClient().get(mContext, url, new GNAsyncHttpResponseHandler(this, "GetSession"));
    }

    /**
     * Returns the app's versionName, or null if the package lookup fails.
     */
    public String packageName(){
        PackageManager packageManager = getContext().getPackageManager();

        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Remote ID of the current or last attempt.
     */
    public String GetClientID() {
        return m_unique_id;
    }

    /**
     * Current chat socket index, the one passed to the VNC viewer.
     */
    public int GetChatIndex() {
        return s_chat_socket_index;
    }

    /**
     * mStateAdapter wraps mStateList. mListData is the ID history shared with the dropdown, where
     * entry i matches field i of the stored string.
     */
    public List<String> mStateList = new ArrayList<String>();
    public ArrayAdapter<String> mStateAdapter;
    public List<GNDropdownListView.GNDropdownListInfo> mListData = new ArrayList<GNDropdownListView.GNDropdownListInfo>();

    /**
     * Selecting a history entry shows it, saves its position as the default and closes the popup.
     */
    @Override
    public void OnItemClick(int postion) {
        mUserID.setText(mListData.get(postion).mMsg);
        mConfigHelper.saveLong(mLoginID+USER_INDEX, postion);
        mPopupWindow.dismiss();
    }

    @Override
    public void OnItemDelete(int postion) {
        // The list is rewritten from the remaining entries, each followed by ';'. If the deleted
        // entry was the default, the default returns to 0; a default after it moves up one.
        mListData.remove(postion);
        // For example, with entries A;B;C and default 2, deleting position 0 saves default 1 and
        // the string "B;C;".
        long index = mConfigHelper.loadLong(mLoginID+USER_INDEX);
        if (index == postion)
            mConfigHelper.saveLong(mLoginID+USER_INDEX, 0);
        else if (index > postion)
            mConfigHelper.saveLong(mLoginID+USER_INDEX, index - 1);

        String users = "";
        for (GNDropdownListView.GNDropdownListInfo info : mListData) {
            users += info.mMsg + ";";
        }
        mConfigHelper.save(mLoginID+USER_LIST, users);
        mPopupWindow.dismiss();
    }

    /**
     * Returns the application context stored in onCreate rather than the host activity, so Toasts
     * and packageName here use it; before onCreate it returns null.
     */
    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Every response resets the retry counter. For "GetSession" the body is split on ';': the
     * first field is the session code, and an optional second field is Base64-decoded and logged
     * as the time.
     */
    @Override
    public void onWebSuccess(String tag, String msg) {
        String time = "";

        mRetryCount = 0;

        if (tag.equals("GetSession")) {

            String[] arr = msg.split(";");

            if (arr.length > 0) {
                mRemoteSessionCode = arr[0];

                if (arr.length > 1) {
                    byte[] bytes = Base64.decode(arr[1],Base64.DEFAULT);
                    time = new String(bytes);
                }

            }
            mApp.getWebLog().Log(tag + ":" + mRemoteSessionCode + ";Time:" + time);
        }
    }

    /**
     * Retries once with a cleared web key. The first request leaves mRetryCount at 1, so a key
     * error clears the key and calls CreateSessionCode again, raising the count to 2. A second key
     * error sees 2 > 1, logs it and resets the count to 0.
     */
    @Override
    public void onWebKeyError(String tag) {
        if(mRetryCount > 1) {
            mApp.getWebLog().Log(tag+" pass error:retrycont="+mRetryCount);
            mRetryCount = 0;
            return;
        }

        mApp.getHttpClient().clearWebKey();

        CreateSessionCode();
    }

    @Override
    public void onWebFail(String tag, String msg) {
        // Failures are only logged; the counter is reset so the next request starts with a fresh
        // retry budget.
        mRetryCount = 0;

        mApp.getWebLog().Log(tag+" Fail:"+msg);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the shared remote ID under the key "remoteid".
        outState.putString("remoteid", RemoteGlobal.remoteId);
    }

    /**
     * List of saved remotes, filled once in onCreateView.
     */
    private RecyclerView remoteRecycler;


}
