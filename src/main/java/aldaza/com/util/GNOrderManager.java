/*
 * Keeps orders in three places at once: in-memory maps for unfinished and finished orders and a
 * newest-first list of order messages, each mirrored to its own SQLite table keyed by order ID
 * with the record string as data. The first getInstance loads all three tables and starts a web
 * fetch; the reply arrives through the GNAsyncHttpResponseReceiver callbacks, where onWebSuccess
 * merges the list, posts alerts for new orders and reports change flags to registered listeners.
 * UpdateOrderState and FinishOrder write the map and the table together for local edits.
 */
package aldaza.com.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import aldaza.com.GNApplication;
import aldaza.com.GNOrderDetailActivity;
import aldaza.osp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 工单管理: 本地 SQLite 存储未完成、已完成工单和工单消息，从网站(GetServiceList.php)取得工单列表并合并。
 * 变更通知的标志: 1 有新的未完成工单，2 工单有变化，8 列表已刷新，0x10 刷新失败，1024 有新的工单消息(单独通知)。
 */
public class GNOrderManager implements GNAsyncHttpResponseReceiver {
    public interface GNOrderChangeListener {
        void OnOrderChange(int flags);
    }

    private static final String UNFINISHED = "unfinished", FINISHED = "finished", MESSAGE = "message";
    private static final String LIST_URL = "/gnapi/GetServiceList.php";
    private static GNOrderManager sInstance;

    private GNApplication mApp;
    private SQLiteDatabase mDB;
    private Map<String, GNOrderInfo> mUnFinished = new HashMap<String, GNOrderInfo>();
    private Map<String, GNOrderInfo> mFinished = new HashMap<String, GNOrderInfo>();
    private List<GNOrderInfo> mMessages = new ArrayList<GNOrderInfo>();
    private List<GNOrderChangeListener> mListeners = new ArrayList<GNOrderChangeListener>();
    /**
     * Counts list requests since the last success or failure; onWebKeyError uses it to allow one
     * retry.
     */
    private int mRetryCount;

    //第一次调用时打开本地存储并取工单列表
    public static synchronized GNOrderManager getInstance(GNApplication app) {
        if (sInstance == null) {
            sInstance = new GNOrderManager(app);
            sInstance.getOrderList();
        }
        return sInstance;
    }

    private GNOrderManager(GNApplication app) {
        mApp = app;
        mDB = new SQLiteOpenHelper(app, "orders.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[] {UNFINISHED, FINISHED, MESSAGE}) {
                    // One row per order ID in each table, so the message table holds at most one
                    // message per order.
                    db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, data TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        Load(UNFINISHED, mUnFinished, null);
        Load(FINISHED, mFinished, null);
        Load(MESSAGE, null, mMessages);
    }

    /**
     * Closes the database; a later list reply is dropped because onWebSuccess checks sInstance
     * first.
     */
    public synchronized void releaseInstance() {
        mDB.close();
        mListeners.clear();
        sInstance = null;
    }

    public void getOrderList() {
        mRetryCount++;
        mApp.getHttpClient().get(mApp, LIST_URL, new GNAsyncHttpResponseHandler(this, LIST_URL));
    }

    public GNOrderInfo getOrder(String id) {
        GNOrderInfo info = mUnFinished.get(id);
        return info != null ? info : mFinished.get(id);
    }

    public Map<String, GNOrderInfo> getUnFinishedOrders() {
        return mUnFinished;
    }

    public Map<String, GNOrderInfo> getFinishedOrders() {
        return mFinished;
    }

    public List<GNOrderInfo> getOrdersMessges() {
        return mMessages;
    }

    public void UpdateOrderState(GNOrderInfo info) {
        // Replaces whatever is stored under the order's ID in both the map and the table, then
        // reports flag 2.
        mUnFinished.put(info.getOrderID(), info);
        Store(UNFINISHED, info);
        Notify(2);
    }

    //结单: 移入已完成表
    public void FinishOrder(GNOrderInfo info) {
        // The order leaves the unfinished table first, so afterwards it lives in only one table.
        mUnFinished.remove(info.getOrderID());
        mDB.delete(UNFINISHED, "id=?", new String[] {info.getOrderID()});
        mFinished.put(info.getOrderID(), info);
        Store(FINISHED, info);
        Notify(2);
    }

    public void DisposeOrderMsg(GNOrderInfo info) {
        // List removal is by identity, since GNOrderInfo does not override equals; pass the object
        // taken from getOrdersMessges. The table row goes by order ID.
        mMessages.remove(info);
        mDB.delete(MESSAGE, "id=?", new String[] {info.getOrderID()});
    }

    public void addOnOrderChangeListener(GNOrderChangeListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeOnOrderChangeListener(GNOrderChangeListener l) {
        mListeners.remove(l);
    }

    private void Notify(int flags) {
        // Iterates a copy so a listener may add or remove listeners from inside its callback.
        for (GNOrderChangeListener l : new ArrayList<GNOrderChangeListener>(mListeners)) {
            l.OnOrderChange(flags);
        }
    }

    private void Load(String table, Map<String, GNOrderInfo> map, List<GNOrderInfo> list) {
        // Newest rows first: an insert with CONFLICT_REPLACE gives the row a new rowid, so
        // messages come back in the same newest-first order NewOrderMessage builds with add(0,
        // ...). Rows that fail to parse are logged and skipped.
        Cursor c = mDB.query(table, new String[] {"data"}, null, null, null, null, "rowid DESC");
        while (c.moveToNext()) {
            try {
                GNOrderInfo info = GNOrderInfo.parse(c.getString(0));
                if (map != null) {
                    map.put(info.getOrderID(), info);
                } else {
                    list.add(info);
                }
            } catch (Exception e) {
                mApp.getWebLog().Log(e);
            }
        }
        c.close();
    }

    private void Store(String table, GNOrderInfo info) {
        ContentValues values = new ContentValues();
        values.put("id", info.getOrderID());
        values.put("data", info.toRecord());
        mDB.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public Context getContext() {
        return mApp;
    }

    //合并网站的工单列表: 网站上没有了的未完成工单移除，状态为9的移入已完成，没见过的未完成工单成为新工单消息
    @Override
    public void onWebSuccess(String key, String body) {
        // After releaseInstance the database is closed, so a late reply to the old instance must
        // not touch it.
        if (sInstance != this) {
            return;
        }
        mRetryCount = 0;
        Map<String, GNOrderInfo> orders = new LinkedHashMap<String, GNOrderInfo>();
        // Records are separated by ';'; blank ones are skipped and bad ones logged, so one broken
        // record does not drop the rest. The LinkedHashMap keeps site order, and a repeated ID
        // keeps the later record.
        for (String record : body.split(";")) {
            try {
                if (!record.trim().isEmpty()) {
                    GNOrderInfo info = GNOrderInfo.parse(record);
                    orders.put(info.getOrderID(), info);
                }
            } catch (Exception e) {
                mApp.getWebLog().Log(e);
            }
        }

        int flags = 0;
        // Unfinished orders the site no longer lists are dropped from memory and storage and count
        // as a change.
        for (Iterator<GNOrderInfo> it = mUnFinished.values().iterator(); it.hasNext(); ) {
            String id = it.next().getOrderID();
            if (!orders.containsKey(id)) {
                it.remove();
                mDB.delete(UNFINISHED, "id=?", new String[] {id});
                flags |= 2;
            }
        }
        int messages = 0;
        for (GNOrderInfo info : orders.values()) {
            String id = info.getOrderID();
            GNOrderInfo old = mUnFinished.get(id);
            // An order already finished locally is never reopened by the site list.
            if (mFinished.containsKey(id)) {
                continue;
            }
            if (old != null) {
                //本地已查看的工单，网站还是新工单时保留"01"
                if (old.getState().equals("01") && info.getState().equals("0")) {
                    info.setState("01");
                }
                // Comparing after the "01" carry-over means an order that differs only by that
                // local state counts as unchanged.
                if (old.toRecord().equals(info.toRecord())) {
                    continue;
                }
                // The site's fields go into the existing object, so any screen holding it sees the
                // update.
                old.mFields = info.mFields;
                info = old;
                flags |= 2;
            }
            // Trace: a known order arriving with state "9" sets flag 2 and moves to finished; a
            // never-seen order with state "9" goes straight to finished with no flag and no
            // message.
            if (info.getState().equals("9")) {
                mUnFinished.remove(id);
                mDB.delete(UNFINISHED, "id=?", new String[] {id});
                mFinished.put(id, info);
                Store(FINISHED, info);
            } else {
                mUnFinished.put(id, info);
                Store(UNFINISHED, info);
                if (old == null) {
                    flags |= 1;
                    messages++;
                    NewOrderMessage(info);
                }
            }
        }

        // Flags go out one per call in the order 1, 2, 8, and 8 is always sent: a new order plus a
        // changed one gives 1, 2, 8 and then 1024.
        for (int flag : new int[] {1, 2, 8}) {
            if (flag == 8 || (flags & flag) != 0) {
                Notify(flag);
            }
        }
        if (messages > 0) {
            Notify(1024);
        }
    }

    //新工单: 记为工单消息并通知。开了工单提醒按 Order_* 设置通知，否则开了消息提醒按 Message_* 设置通知
    private void NewOrderMessage(GNOrderInfo info) {
        GNOrderInfo msg = info.copy();
        msg.setNote(mApp.getString(R.string.order_new_msg, info.getOrderID(), info.getCompanyName(), info.getVisitTime()));
        mMessages.add(0, msg);
        Store(MESSAGE, msg);

        // Order alerts take priority over message alerts; both default to on, so unset settings
        // give "Order". The chosen prefix names the detail, sound and vibrate keys, such as
        // Order_Sound.
        String type = GNConfigHelper.loadBool(mApp, "Order_Notify", true) ? "Order"
            : GNConfigHelper.loadBool(mApp, "Message_Notify", true) ? "Message" : null;
        if (type == null) {
            return;
        }
        // The order ID must be a decimal integer; it serves as both notification ID and request
        // code, so a later alert for the same order replaces the earlier one and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        int id = Integer.parseInt(info.getOrderID());
        Intent intent = new Intent(mApp, GNOrderDetailActivity.class).putExtra("OrderID", info.getOrderID())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = new Notification.Builder(mApp)
            .setSmallIcon(R.drawable.icon_log)
            .setContentTitle(mApp.getString(type.equals("Order") ? R.string.order_alert : R.string.message_alert))
            .setContentText(GNConfigHelper.loadBool(mApp, type + "_Detail", true) ? msg.getNote()
                : mApp.getString(R.string.order_new_tip))
            .setAutoCancel(true)
            .setDefaults((GNConfigHelper.loadBool(mApp, type + "_Sound", true) ? Notification.DEFAULT_SOUND : 0)
                | (GNConfigHelper.loadBool(mApp, type + "_Vibrate", true) ? Notification.DEFAULT_VIBRATE : 0))
            .setContentIntent(PendingIntent.getActivity(mApp, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating one again with the same ID does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("orders", mApp.getString(R.string.order_alert),
                NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("orders");
        }
        nm.notify(id, builder.build());
        if (type.equals("Order")) {
            mApp.addOrderNotification(id);
        } else {
            mApp.addMsgNotification(id);
        }
    }

    //密钥错误时换新密钥重试一次
    @Override
    public void onWebKeyError(String key) {
        // Trace: the first request makes the count 1, so a key error clears the key and retries,
        // making it 2; a second key error then reports 0x10 and resets the count, giving one retry
        // in all.
        if (mRetryCount > 1) {
            mRetryCount = 0;
            Notify(0x10);
        } else {
            mApp.getHttpClient().clearWebKey();
            getOrderList();
        }
    }

    @Override
    public void onWebFail(String key, String msg) {
        // Resetting lets the next getOrderList start a fresh retry cycle.
        mRetryCount = 0;
        mApp.getWebLog().Log("Get order list fail:" + msg);
        Notify(0x10);
    }
}
