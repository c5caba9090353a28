/*
 * Drives GNOrderManager against OrderWeb's seed orders, which OrderTesting.fresh reloads before
 * and after every test while releasing the manager singleton. The listener registered on the first
 * refresh appends each flag it receives to mFlags. refresh clears that list and polls until flag 8
 * arrives, so an assertion on mFlags sees the flags raised up to the end of one fetch. Between
 * fetches, tests change OrderWeb.ORDERS or the alert settings, then check the finished and
 * unfinished maps, the order messages and the posted notifications.
 */
package aldaza.com.util;

import static aldaza.com.util.OrderTesting.order;
import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import aldaza.com.GNAlertSetActivity;
import aldaza.com.GNApplication;
import aldaza.osp.android.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.web.OrderWeb;
import standin.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class GNOrderManagerTest {
    private GNApplication mApp = (GNApplication) RuntimeEnvironment.getApplication();
    /**
     * Flags in the order the listener received them.
     */
    private List<Integer> mFlags = new ArrayList<>();
    private GNOrderManager mManager;

    @AfterClass
    public static void stopWeb() {
        WebServer.stop();
    }

    /**
     * Runs both before and after each test, so neither the manager singleton nor the order data
     * carries over between tests.
     */
    @Before
    @After
    public void fresh() throws Exception {
        OrderTesting.fresh(mApp);
    }

    /**
     * With first set, this builds the manager and registers the listener, and the manager fetches
     * by itself; later calls ask getOrderList for a new fetch on the same manager.
     */
    private void refresh(boolean first) throws Exception {
        mFlags.clear();
        if (first) {
            mManager = GNOrderManager.getInstance(mApp);
            mManager.addOnOrderChangeListener(mFlags::add);
        } else {
            mManager.getOrderList();
        }
        waitFor("the order list notice (flag 8)", () -> mFlags.contains(8));
    }

    @Test
    public void recordFieldsAreBase64Gb2312AfterFivePlainOnes() throws Exception {
        // Five plain fields, then base64 fields; the fourth field, "1", is read back as the cancel
        // state.
        GNOrderInfo info = GNOrderInfo.parse("7:900000001:0:1:3:" + WebServer.b64("客户取消") + ":" + WebServer.b64("某公司"));
        assertEquals("1", info.getCancelState());
        assertEquals("客户取消", info.getCancelReason());
        assertEquals("某公司", info.getCompanyName());
        // Serialising a parsed record and parsing it again yields the same record text.
        assertEquals(info.toRecord(), GNOrderInfo.parse(info.toRecord()).toRecord());
    }

    @Test
    public void mergeSortsOrdersKeepsSeenStateAndDropsRedispatched() throws Exception {
        refresh(true);
        // 首次: 1002、1003 为新的未完成工单(标志 1，各成一条消息，新的在前)，1001 已完成
        assertEquals(Arrays.asList(1, 8, 1024), mFlags);
        // In the seed data only 1001 is finished.
        assertEquals("[1001]", mManager.getFinishedOrders().keySet().toString());
        // The newest order, 1003, is at index 0.
        assertEquals("1003", mManager.getOrdersMessges().get(0).getOrderID());
        assertEquals("新工单 1003：广州南方电子有限公司，预约时间 2024-05-09 10:00", mManager.getOrdersMessges().get(0).getNote());

        // 本地已查看(01)而网站仍为 0: 保留 01；1003 转派给别人: 移出列表(标志 2)
        GNOrderInfo seen = mManager.getOrder("1002");
        // Marks 1002 as seen locally with "01", while the web still holds 0.
        seen.setState("01");
        mManager.UpdateOrderState(seen);
        // Index 2 of ORDERS is 1003; giving it another owner is the redispatch.
        OrderWeb.ORDERS.get(2).owner = "900000002";
        refresh(false);
        // The redispatch raises flag 2 and no flag 1, since no new order arrived.
        assertEquals(Arrays.asList(2, 8), mFlags);
        // 1003 has left the list and 1002 stays unfinished.
        assertEquals("[1002]", mManager.getUnFinishedOrders().keySet().toString());

        // 网站上结单: 移入已完成；本地存储在重新打开后仍在
        OrderWeb.ORDERS.get(1).f[2] = "9";
        refresh(false);
        // Releasing and getting a new instance makes the manager rebuild from local storage.
        mManager.releaseInstance();
        mManager = GNOrderManager.getInstance(mApp);
        // A TreeSet fixes the key order, so the check does not depend on the map's iteration
        // order.
        assertEquals("[1001, 1002]", new java.util.TreeSet<>(mManager.getFinishedOrders().keySet()).toString());
        // The two order messages are still there after the reopen.
        assertEquals(2, mManager.getOrdersMessges().size());
    }

    @Test
    public void newOrderNotificationFollowsAlertSwitches() throws Exception {
        // 在工单提醒设置里关掉声音
        GNAlertSetActivity set = Robolectric.buildActivity(GNAlertSetActivity.class,
            new Intent().putExtra("Type", "Order")).setup().get();
        set.findViewById(R.id.alert_sound_switch).performClick();
        refresh(true);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the order number.
        Notification n = shadowOf(nm).getNotification(1002);
        // With sound switched off, only vibration is left in the defaults.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals("新工单 1002：北京华信科技有限公司，预约时间 2024-05-08 09:30",
            n.extras.getString(Notification.EXTRA_TEXT));

        // 工单提醒关闭: 按消息提醒的设置(不显示详情)通知
        GNConfigHelper config = GNConfigHelper.getInstance(mApp);
        // With order alerts and message details both off, the manager falls back to the message
        // alert settings, which still have sound on here.
        config.saveBool("Order_Notify", false);
        config.saveBool("Message_Detail", false);
        // New order 1004, built from the blank template with state "0".
        OrderWeb.add(order("1004"), "");
        refresh(false);
        n = shadowOf(nm).getNotification(1004);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // Without details the text is the generic new-order line.
        assertEquals("您有新的工单", n.extras.getString(Notification.EXTRA_TEXT));

        // 两种提醒都关闭: 不通知，但仍有工单消息
        config.saveBool("Message_Notify", false);
        OrderWeb.add(order("1005"), "");
        refresh(false);
        // Once both kinds of alert are off, 1005 posts no notification.
        assertNull(shadowOf(nm).getNotification(1005));
        // Its message is still added: 1002, 1003, 1004 and 1005 make four.
        assertEquals(4, mManager.getOrdersMessges().size());
    }
}
