package aldaza.com;

import static aldaza.com.util.OrderTesting.order;
import static aldaza.com.util.OrderTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldaza.lianliankan.MainActivity;

import aldaza.com.util.GNOrderInfo;
import aldaza.com.util.GNOrderManager;
import aldaza.osp.android.R;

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

import standin.web.OrderWeb;
import standin.web.WebServer;

/** 工单的各项工作，按用户的操作走一遍(网站替身在本 JVM 中运行) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GNOrderJobsTest {
    private GNApplication mApp = (GNApplication) RuntimeEnvironment.getApplication();

    @AfterClass
    public static void stopWeb() {
        WebServer.stop();
    }

    // 前面的测试可能留下工单管理对象，前后都释放
    @Before
    @After
    public void startWeb() throws Exception {
        GNOrderManager.getInstance(mApp).releaseInstance();
        WebServer.start(8800);
        OrderWeb.load();
    }

    private static void saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void selfTabAfterLoginShowsNameAndBadgesThenQuitGoesOffLine() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> GNOrderManager.getInstance(mApp).getOrdersMessges().size() == 2);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent("AldaZa.OSP.Relogin")).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText("wangwu");
        login.findViewById(R.id.login_button).performClick();
        main.newIntent(shadowOf(login).getNextStartedActivity());
        main.get().findViewById(R.id.tab_self).performClick();
        waitFor(() -> main.get().findViewById(R.id.self_name) != null);

        assertEquals("wangwu", text(main.get(), R.id.self_name));
        assertEquals("2", text(main.get(), R.id.self_new_order_tip));
        assertEquals("2", text(main.get(), R.id.self_order_msg_tip));
        saveScreen(main.get(), "self_tab");

        // 设置 -> 退出: 告诉网站本用户离线，关闭主界面
        main.get().findViewById(R.id.self_set).performClick();
        Intent setIntent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        GNSetActivity set = Robolectric.buildActivity(GNSetActivity.class, setIntent).setup().get();
        set.findViewById(R.id.quit).performClick();
        shadowOf(main.get()).receiveResult(setIntent, shadowOf(set).getResultCode(), null);
        String user = mApp.getClient().getUserID();
        waitFor(() -> "0".equals(OrderWeb.ONLINE.get(user)));
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
    }

    private GNOrderManager fetched(int unfinished) throws Exception {
        GNOrderManager manager = GNOrderManager.getInstance(mApp);
        waitFor(() -> manager.getUnFinishedOrders().size() == unfinished);
        return manager;
    }

    private static String orderAt(ListView list, int position) {
        return ((GNOrderInfo) list.getAdapter().getItem(position)).getOrderID();
    }

    @Test
    public void listsShowNewestFirstAndRefreshOrShowFailure() throws Exception {
        fetched(2);
        GNOrderListActivity activity = Robolectric.buildActivity(GNOrderListActivity.class,
            new Intent().putExtra("Type", "UnFinished").putExtra("Title", "未完成工单")).setup().get();
        ListView list = activity.findViewById(R.id.order_list);
        assertEquals("1003", orderAt(list, 0));
        assertEquals("1002", orderAt(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新工单", ((TextView) row.findViewById(R.id.order_item_state)).getText().toString());
        row.performClick();
        assertEquals("1003", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("OrderID"));

        OrderWeb.add(order("1004"), "");
        activity.findViewById(R.id.right_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3 && orderAt(list, 0).equals("1004"));

        WebServer.stop();
        activity.findViewById(R.id.right_button).performClick();
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("操作失败，请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        WebServer.start(8800);

        GNOrderListActivity finished = Robolectric.buildActivity(GNOrderListActivity.class,
            new Intent().putExtra("Type", "Finished").putExtra("Title", "已完成工单")).setup().get();
        assertEquals("1001", orderAt((ListView) finished.findViewById(R.id.order_list), 0));
    }

    // 结单表用到的问题类型由 InitByWeb 取得(主界面启动时调用)
    private void loadProblemTypes() throws Exception {
        mApp.getClient().InitByWeb("", mApp);
        waitFor(() -> mApp.getClient().getProblemTypeList().size() == 3);
    }

    private GNOrderDetailActivity detail(String id) {
        return Robolectric.buildActivity(GNOrderDetailActivity.class, new Intent().putExtra("OrderID", id)).setup().get();
    }

    @Test
    public void detailAcceptArriveFinishReachServerAndEndFinished() throws Exception {
        loadProblemTypes();
        mApp.getSupportList().RefreshSupportList();
        waitFor(() -> mApp.getSupportList().getSupportByID("900000002") != null);
        GNOrderManager manager = fetched(2);
        GNOrderDetailActivity activity = detail("1002");
        assertEquals("李强", text(activity, R.id.order_creator));
        assertEquals("北京华信科技有限公司", text(activity, R.id.company_name));
        assertEquals("打印机卡纸，无法打印", text(activity, R.id.problem_detail));
        assertEquals("01", manager.getOrder("1002").getState());
        saveScreen(activity, "order_detail");

        String[] server = OrderWeb.ORDERS.get(1).f;
        Button ok = activity.findViewById(R.id.order_detail_ok);
        ok.performClick();
        waitFor(() -> server[2].equals("1") && ok.getText().toString().equals("到达"));
        ok.performClick();
        waitFor(() -> server[2].equals("2") && ok.getText().toString().equals("结单"));
        ((Spinner) activity.findViewById(R.id.problem_type)).setSelection(1);
        ((EditText) activity.findViewById(R.id.solution)).setText("更换搓纸轮");
        ok.performClick();
        waitFor(() -> server[2].equals("9"));
        assertEquals("软件故障", server[11]);
        assertEquals("更换搓纸轮", server[14]);
        waitFor(() -> manager.getFinishedOrders().containsKey("1002") && manager.getUnFinishedOrders().size() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.order_detail_operate).getVisibility());
    }

    @Test
    public void cancelNeedsReasonThenHidesActions() throws Exception {
        fetched(2);
        GNOrderDetailActivity activity = detail("1003");
        activity.findViewById(R.id.order_detail_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("请填写取消原因", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.order_detail_cancel).performClick();
        ((EditText) dialog.findViewById(R.id.cancel_reason)).setText("客户已自行解决");
        dialog.findViewById(R.id.ok_button).performClick();
        String[] server = OrderWeb.ORDERS.get(2).f;
        waitFor(() -> server[3].equals("1"));
        assertEquals("客户已自行解决", server[5]);
        waitFor(() -> activity.findViewById(R.id.order_detail_operate).getVisibility() == View.GONE);
    }

    private static File image(File dir, String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int i = 0; i < size * size; i++) {
            bitmap.setPixel(i % size, i / size, random.nextInt());
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedImageUploadsWithProgressLargeRecompressedHugeRefused() throws Exception {
        OrderWeb.ORDERS.get(2).f[2] = "2";
        loadProblemTypes();
        fetched(2);
        GNOrderDetailActivity activity = detail("1003");

        File big = image(mApp.getCacheDir(), "big.jpg", 800);
        assertTrue(big.length() > 512 * 1024);
        activity.findViewById(R.id.order_detail_file).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> OrderWeb.UPLOADS.size() == 1 && !progress.isShowing());
        assertTrue(OrderWeb.UPLOADS.get(0).length() < big.length());

        File huge = new File(mApp.getCacheDir(), "huge.jpg");
        Files.write(huge.toPath(), new byte[6 * 1024 * 1024]);
        activity.findViewById(R.id.order_detail_file).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(huge)));
        assertEquals("文件超过5M，不能上传", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, OrderWeb.UPLOADS.size());
    }

    private static RoboMenuItem menuItem(int id) {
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
        GNOrderManager manager = fetched(3);
        GNOrderMsgActivity activity = Robolectric.buildActivity(GNOrderMsgActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.msg_list);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertEquals("1004", shadowOf(activity).getNextStartedActivity().getStringExtra("OrderID"));
        activity.onContextItemSelected(menuItem(1));
        assertEquals("1003", shadowOf(activity).getNextStartedActivity().getStringExtra("OrderID"));
        activity.onContextItemSelected(menuItem(2));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, manager.getOrdersMessges().size());
        assertEquals(0, list.getAdapter().getCount());
    }
}
