/*
 * Walks the work-order screens as a user would, against a web server running inside the same JVM
 * and, for one test, a local relay on 8801. `fresh` resets state before and after each test.
 * `loggedIn` writes a device ID, initialises the client from the web and waits until supports,
 * problem types and unfinished orders are loaded. `click` and `open` build activities from the
 * intents that clicks start. The tests check list order, detail state changes, cancelling, image
 * upload limits, message menus, order creation, redispatch and the remote-session list. Assertions
 * read order fields back from `OrderWeb.ORDERS`.
 */
package aldaza.com;

import static aldaza.com.util.OrderTesting.order;
import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldaza.lianliankan.MainActivity;

import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderManager;
import aldaza.com.util.OrderTesting;
import aldaza.com.util.Return_notification;
import aldaza.osp.android.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import standin.relay.RelayServer;
import standin.web.OrderWeb;
import standin.web.SessionWeb;
import standin.web.WebServer;

/** 工单的各项工作，按用户的操作走一遍(网站替身在本 JVM 中运行) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GNOrderJobsTest {
    /**
     * The test application must be a `GNApplication`, or this cast fails when the class is set up.
     */
    private GNApplication mApp = (GNApplication) RuntimeEnvironment.getApplication();
    private Intent mStarted;

    @AfterClass
    public static void stopWeb() {
        // The web server is stopped once after all tests; `fresh` runs around each test.
        WebServer.stop();
    }

    @Before
    @After
    public void fresh() throws Exception {
        OrderTesting.fresh(mApp);
    }

    // 登录过的用户(有设备ID): 问题类型、支持人员、工单都已取得
    private GNOrderManager loggedIn(int unfinished) throws Exception {
        // The stored device ID makes `InitByWeb` behave as a logged-in user. commit() writes
        // synchronously, so the ID is in place before that call.
        mApp.getSharedPreferences("UserInfo", 0).edit().putString("device_id", "800000009").commit();
        mApp.getClient().InitByWeb("", mApp);
        mApp.getSupportList().RefreshSupportList();
        GNOrderManager manager = GNOrderManager.getInstance(mApp);
        // Three supports and three problem types are what the web server serves. The caller
        // supplies the unfinished count, so tests that add an order first can pass 3.
        waitFor("supports, problem types and "+unfinished+" unfinished orders", () -> mApp.getSupportList().getSupports().size() == 3
            && mApp.getClient().getProblemTypeList().size() == 3 && manager.getUnFinishedOrders().size() == unfinished);
        return manager;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // 点击 id 后，由它启动的界面(记在 mStarted)
    private <T extends Activity> T click(Activity activity, int id, Class<T> type) {
        activity.findViewById(id).performClick();
        // Only activities started for result are seen here. Passing a null type just records the
        // intent in `mStarted` for a later `receiveResult`.
        mStarted = shadowOf(activity).getNextStartedActivityForResult().intent;
        return type == null ? null : open(type, mStarted);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void selfTabAfterLoginShowsNameAndBadgesThenQuitGoesOffLine() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The web already holds two order messages when the main screen loads.
        waitFor("two order messages", () -> GNOrderManager.getInstance(mApp).getOrdersMessges().size() == 2);
        LoginActivity login = open(LoginActivity.class, new Intent("AldaZa.OSP.Relogin"));
        ((EditText) login.findViewById(R.id.login_user_name)).setText("wangwu");
        login.findViewById(R.id.login_button).performClick();
        // Hands the intent the login screen started back to the running main activity, as a
        // single-top relaunch would.
        main.newIntent(shadowOf(login).getNextStartedActivity());
        main.get().findViewById(R.id.tab_self).performClick();
        waitFor("the assignee list", () -> main.get().findViewById(R.id.self_name) != null);
        View self = main.get().getWindow().getDecorView();
        assertEquals("wangwu", text(self, R.id.self_name));
        // Both badges are expected to show 2, for the new orders and for the order messages.
        assertEquals("2", text(self, R.id.self_new_order_tip));
        assertEquals("2", text(self, R.id.self_order_msg_tip));

        // 设置 -> 退出: 告诉网站本用户离线，关闭主界面
        GNSetActivity set = click(main.get(), R.id.self_set, GNSetActivity.class);
        set.findViewById(R.id.quit).performClick();
        // Forwards the settings screen's result code to main as the answer to the request recorded
        // in `mStarted`.
        shadowOf(main.get()).receiveResult(mStarted, shadowOf(set).getResultCode(), null);
        String user = mApp.getClient().getUserID();
        // "0" in the ONLINE map is the web's record that this user went offline.
        waitFor("user offline at the web", () -> "0".equals(OrderWeb.ONLINE.get(user)));
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
    }

    private static String orderAt(ListView list, int position) {
        return ((GNOrderInfo) list.getAdapter().getItem(position)).getOrderID();
    }

    @Test
    public void listsShowNewestFirstAndRefreshOrShowFailure() throws Exception {
        loggedIn(2);
        GNOrderListActivity activity = open(GNOrderListActivity.class,
            new Intent().putExtra("Type", "UnFinished").putExtra("Title", "未完成工单"));
        ListView list = activity.findViewById(R.id.order_list);
        // Newest first: 1003 is listed before 1002.
        assertEquals("1003", orderAt(list, 0));
        assertEquals("1002", orderAt(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新工单", text(row, R.id.order_item_state));
        row.performClick();
        // Tapping a row opens the detail for that order ID.
        assertEquals("1003", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("OrderID"));

        // A new order is added at the web; the title-bar right button refreshes the list and 1004
        // moves to the top.
        OrderWeb.add(order("1004"), "");
        activity.findViewById(R.id.right_button).performClick();
        waitFor("three orders with 1004 first", () -> list.getAdapter().getCount() == 3 && orderAt(list, 0).equals("1004"));
        // With the web server stopped, the next refresh fails and leaves a failure dialog once its
        // progress dialog closes.
        WebServer.stop();
        activity.findViewById(R.id.right_button).performClick();
        waitFor("the progress dialog to close", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("操作失败，请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The web server is still stopped here, so 1001 has to come from finished orders already
        // loaded.
        activity = open(GNOrderListActivity.class, new Intent().putExtra("Type", "Finished").putExtra("Title", "已完成工单"));
        assertEquals("1001", orderAt((ListView) activity.findViewById(R.id.order_list), 0));
    }

    private static GNOrderDetailActivity detail(String id) {
        return open(GNOrderDetailActivity.class, new Intent().putExtra("OrderID", id));
    }

    @Test
    public void detailAcceptArriveFinishReachServerAndEndFinished() throws Exception {
        GNOrderManager manager = loggedIn(2);
        GNOrderDetailActivity activity = detail("1002");
        View content = activity.getWindow().getDecorView();
        assertEquals("李强", text(content, R.id.order_creator));
        assertEquals("北京华信科技有限公司", text(content, R.id.company_name));
        // "01" is the state of the untouched order before any action.
        assertEquals("01", manager.getOrder("1002").getState());

        // Index 1 in ORDERS is order 1002. Its field 2 is expected to go "1" (arrived), "2"
        // (finished) and "9" (closed) as OK is pressed three times, while the button text changes
        // from 到达 to 结单.
        String[] server = OrderWeb.ORDERS.get(1).f;
        View ok = activity.findViewById(R.id.order_detail_ok);
        ok.performClick();
        waitFor("order 1002 arrived", () -> server[2].equals("1") && text(content, R.id.order_detail_ok).equals("到达"));
        ok.performClick();
        waitFor("order 1002 finished at the web", () -> server[2].equals("2") && text(content, R.id.order_detail_ok).equals("结单"));
        ((Spinner) activity.findViewById(R.id.problem_type)).setSelection(1);
        ((EditText) activity.findViewById(R.id.solution)).setText("更换搓纸轮");
        ok.performClick();
        waitFor("order 1002 closed", () -> server[2].equals("9") && manager.getFinishedOrders().containsKey("1002"));
        assertEquals("软件故障", server[11]);
        assertEquals("2", manager.getFinishedOrders().get("1002").getTypeID());
        assertEquals("更换搓纸轮", server[14]);
        // After closing, only 1003 remains unfinished.
        assertEquals("[1003]", manager.getUnFinishedOrders().keySet().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.order_detail_operate).getVisibility());
    }

    @Test
    public void cancelNeedsReasonThenHidesActions() throws Exception {
        loggedIn(2);
        GNOrderDetailActivity activity = detail("1003");
        activity.findViewById(R.id.order_detail_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with an empty reason is refused with a toast, and the order is left as it was.
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("请填写取消原因", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.order_detail_cancel).performClick();
        ((EditText) dialog.findViewById(R.id.cancel_reason)).setText("客户已自行解决");
        dialog.findViewById(R.id.ok_button).performClick();
        // Index 2 in ORDERS is order 1003; field 3 "1" and field 5 holding the reason are expected
        // after the cancel.
        String[] server = OrderWeb.ORDERS.get(2).f;
        waitFor("the order taken", () -> server[3].equals("1") && activity.findViewById(R.id.order_detail_operate).getVisibility() == View.GONE);
        assertEquals("客户已自行解决", server[5]);
    }

    // 相册选中 file 后返回
    private void pick(Activity activity, File file) {
        click(activity, R.id.order_detail_file, null);
        shadowOf(activity).receiveResult(mStarted, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedImageUploadsWithProgressLargeRecompressedHugeRefused() throws Exception {
        // Set before login, so the manager loads 1003 in state "2", the state reached after
        // arrival in the sequence above.
        OrderWeb.ORDERS.get(2).f[2] = "2";
        loggedIn(2);
        GNOrderDetailActivity activity = detail("1003");
        // Seeded random noise compresses poorly, so the quality-100 JPEG exceeds 512 KiB. The
        // upload must then come out smaller, which shows it was recompressed.
        Bitmap noise = Bitmap.createBitmap(new Random(1).ints(800 * 800).toArray(), 800, 800, Bitmap.Config.ARGB_8888);
        File big = new File(mApp.getCacheDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(big.length() > 512 * 1024);
        pick(activity, big);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the upload to finish", () -> OrderWeb.UPLOADS.size() == 1 && !progress.isShowing());
        assertTrue(OrderWeb.UPLOADS.get(0).length() < big.length());

        File huge = new File(mApp.getCacheDir(), "huge.jpg");
        // 6 MiB of zeros is over the 5M limit and is refused before any upload, so UPLOADS stays
        // at 1.
        Files.write(huge.toPath(), new byte[6 * 1024 * 1024]);
        pick(activity, huge);
        assertEquals("文件超过5M，不能上传", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, OrderWeb.UPLOADS.size());

        // 一直密钥错误：重试一次后放弃，提示失败
        long life = WebServer.KEY_LIFE_MS;
        // A key life of 0 plus expiring the current keys makes every key invalid during this pick.
        // The finally block restores the life so later tests get valid keys.
        WebServer.KEY_LIFE_MS = 0;
        WebServer.expireKeys();
        try {
            pick(activity, big);
            waitFor("the upload to give up", () -> !progress.isShowing()
                && "操作失败，请稍后重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        } finally {
            WebServer.KEY_LIFE_MS = life;
        }
        assertEquals(1, OrderWeb.UPLOADS.size());
    }

    private static RoboMenuItem menuItem(int id) {
        // The menu info always points at position 0, so each context action applies to the first
        // row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
    }

    @Test
    public void messagesTapOpensDetailAndMenuViewsOrDeletes() throws Exception {
        OrderWeb.add(order("1004"), "");
        GNOrderManager manager = loggedIn(3);
        GNOrderMsgActivity activity = open(GNOrderMsgActivity.class, null);
        ListView list = activity.findViewById(R.id.msg_list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the newest order, 1004.
        list.performItemClick(null, 0, 0);
        assertEquals("1004", shadowOf(activity).getNextStartedActivity().getStringExtra("OrderID"));
        // Menu item 1 opens a detail; after the tap, row 0 is expected to be order 1003.
        activity.onContextItemSelected(menuItem(1));
        assertEquals("1003", shadowOf(activity).getNextStartedActivity().getStringExtra("OrderID"));
        // Menu item 2 starts nothing and leaves no messages in the manager or the list.
        activity.onContextItemSelected(menuItem(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, manager.getOrdersMessges().size());
        assertEquals(0, list.getAdapter().getCount());
        // 界面开着时来了新工单：列表跟着显示
        OrderWeb.add(order("1005"), "");
        // Fetching orders while the screen is open must add the new order's message to the visible
        // list.
        manager.getOrderList();
        waitFor("the new order's message in the list", () -> list.getCount() == 1);
    }

    // 公司按钮打开搜索界面，输入 filter
    private GNSearchActivity search(Activity create, String filter) {
        GNSearchActivity search = click(create, R.id.create_company, GNSearchActivity.class);
        ((EditText) search.findViewById(R.id.input)).setText(filter);
        return search;
    }

    @Test
    public void createOrderWithSearchedCompanyAppearsInAssigneeList() throws Exception {
        GNOrderManager manager = loggedIn(2);
        GNCreateOrderActivity create = open(GNCreateOrderActivity.class, null);
        waitFor("the company info", () -> mApp.getCompanyInfo() != null);
        // A filter that matches nothing shows no rows. Leaving the search with the left button
        // returns RESULT_CANCELED, so the company stays empty and submit is refused.
        GNSearchActivity search = search(create, "不存在");
        assertEquals(0, ((ListView) search.findViewById(R.id.list)).getAdapter().getCount());
        search.findViewById(R.id.left_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        create.findViewById(R.id.create_submit).performClick();
        assertEquals("未填写公司", ShadowToast.getTextOfLatestToast());

        // "南方" matches exactly one company.
        search = search(create, "南方");
        ListView list = search.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Passes the search screen's result back to the create screen, which fills in the company
        // name.
        shadowOf(create).receiveResult(mStarted, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("广州南方电子有限公司", text(create.getWindow().getDecorView(), R.id.create_company));
        ((EditText) create.findViewById(R.id.create_detail)).setText("服务器无法开机");
        create.findViewById(R.id.create_submit).performClick();
        // The new order is expected to get the next ID, 1004, once the create screen finishes.
        waitFor("order 1004 created", () -> create.isFinishing() && manager.getOrder("1004") != null);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("广州南方电子有限公司", manager.getOrder("1004").getCompanyName());
        assertEquals("服务器无法开机", manager.getOrder("1004").getDetail());
    }

    @Test
    public void redispatchFromDetailLeavesThisUsersList() throws Exception {
        GNOrderManager manager = loggedIn(2);
        // The right button on a detail opens the create screen in turn-over mode, which hides the
        // order fields.
        GNCreateOrderActivity turn = click(detail("1002"), R.id.right_button, GNCreateOrderActivity.class);
        assertEquals(View.GONE, turn.findViewById(R.id.create_order_fields).getVisibility());
        ((Spinner) turn.findViewById(R.id.create_support)).setSelection(2);
        turn.findViewById(R.id.create_submit).performClick();
        waitFor("order 1002 turned over", () -> turn.isFinishing() && !manager.getUnFinishedOrders().containsKey("1002"));
        assertEquals(Activity.RESULT_OK, shadowOf(turn).getResultCode());
        assertEquals("900000002", OrderWeb.ORDERS.get(1).owner);
    }

    @Test
    public void remoteOrdersListEarlierSessionsWithState() throws Exception {
        RelayServer relay = new RelayServer();
        // The relay runs only for the session part and is stopped in finally, so the list below is
        // read with no relay.
        relay.start(8801);
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainConnectView connect = (MainConnectView) main.get().getFragmentManager().findFragmentById(R.id.fl);
            // The state list contains "New=Logined" once the relay login has finished.
            waitFor("the relay login", () -> connect.mStateList.toString().contains("New=Logined"));
            ((EditText) main.get().findViewById(R.id.edit_unique_id)).setText("100000001");
            main.get().findViewById(R.id.button_connect).performClick();
            waitFor("a remote session code", () -> connect.mRemoteSessionCode != null && !connect.mRemoteSessionCode.isEmpty());
            // 远程界面结束时发出的事件: 告诉网站会话已关闭
            EventBus.getDefault().post(new Return_notification());
            // The newest session in SESSIONS must have its state set to "closed".
            waitFor("the session to be closed at the web", () -> "closed".equals(SessionWeb.SESSIONS.get(SessionWeb.SESSIONS.size() - 1).state));
            main.pause().stop().destroy();
        } finally {
            relay.stop();
        }
        ListView list = open(GNRemoteOrderActivity.class, null).findViewById(R.id.remote_order_list);
        waitFor("the session list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // A row is expected to read 会话, the session code, two full-width spaces, then 客户ID and the
        // PC ID; the second line ends with 已结束.
        assertEquals("会话 " + SessionWeb.SESSIONS.get(SessionWeb.SESSIONS.size() - 1).code + "　　客户ID 100000001",
            text(row, android.R.id.text1));
        assertTrue(text(row, android.R.id.text2).endsWith("已结束"));
    }
}
