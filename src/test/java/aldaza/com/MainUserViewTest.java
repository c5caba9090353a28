/*
 * Tests the contacts tab (MainUserView) of MainActivity against a web server on port 8800, which
 * is started once for the whole class. openContacts builds a fresh activity, switches to the tab
 * and waits for the first load of groups and users; close destroys that activity after each test.
 * The helpers expand, measure and lay out the ExpandableListView so rows exist as real views that
 * can be clicked or long-pressed. Results from GroupManageActivity and NewGroupActivity are handed
 * back by hand. Shared server tables such as ContactsWeb.GROUPS and WebServer.KEY_LIFE_MS are
 * changed only inside try/finally and restored there.
 */
package aldaza.com;

import static aldaza.com.util.Waiting.waitFor;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aldaza.osp.android.R;
import com.aldaza.lianliankan.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import standin.web.ContactsWeb;
import standin.web.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainUserViewTest {
	/**
	 * Set by openContacts; every test calls it first, and close relies on this controller.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private MainUserView view;

	@BeforeClass
	public static void startWeb() throws Exception {
		WebServer.start(8800);
	}

	// 关掉本测试的界面，免得它们留在 GNSocket 和 EventBus 的静态监听表里
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	@AfterClass
	public static void stopWeb() {
		WebServer.stop();
	}

	private boolean loaded() {
		// Loaded means at least one group has arrived and no per-group user request is still
		// counted in mRequestUserNum.
		return view.m_elistadapter.m_group.size() > 0 && view.mRequestUserNum == 0;
	}

	// 打开联系人页，等首次加载完
	private void openContacts() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// 启动时延后的初始化和 Flutter 界面先过去
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// Discards the one activity started at launch before the contacts tab is used.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.tab_contacts).performClick();
		// Lets the fragment switch commit, so the next line finds MainUserView in fl.
		ShadowLooper.idleMainLooper();
		view = (MainUserView) main.getFragmentManager().findFragmentById(R.id.fl);
		waitFor("the first load of groups and users", this::loaded);
	}

	private List<String> groupNames() {
		List<String> names = new ArrayList<String>();
		// Each group is a Vector whose element 1 is the displayed name; groupAndUserRecords shows
		// the layout as id, name and third field.
		for (Vector<String> g : view.m_elistadapter.m_group) {
			names.add(g.get(1));
		}
		return names;
	}

	private int users(int group) {
		// Counts children in the adapter, whether or not the group is expanded.
		return view.m_elistadapter.getChildrenCount(group);
	}

	// 列表上的一行(分组行 child<0)，按用户所见展开并布局后取得
	private View row(int group, int child) {
		ExpandableListView elv = view.m_elistview;
		// A group must be expanded for its child rows to exist, and the list must be measured at a
		// fixed 480 by 800 and laid out before getChildAt returns anything.
		elv.expandGroup(group);
		ShadowLooper.idleMainLooper();
		elv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		elv.layout(0, 0, 480, 800);
		// A packed position is turned into a flat position and then offset by the first visible
		// position to index the laid-out children; a row outside the 800-pixel area gives null.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		return elv.getChildAt(elv.getFlatListPosition(packed) - elv.getFirstVisiblePosition());
	}

	private void clickUser(int group, int child) {
		ExpandableListView elv = view.m_elistview;
		View v = row(group, child);
		// The click goes through the list's item-click path with the row's real flat position, as
		// a tap would.
		elv.performItemClick(v, elv.getPositionForView(v), 0);
	}

	// 长按一行，返回弹出的上下文菜单
	private AlertDialog longPress(int group, int child) {
		// performLongClick must report the press as handled; the context menu is then the latest
		// alert dialog.
		assertTrue(row(group, child).performLongClick());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent nextStarted(Class<?> cls) {
		// Consumes the next started intent and fails if it targets another class.
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshShowsDialogThenGroupsAndUsers() throws Exception {
		openContacts();
		// The right title-bar button starts the refresh, and the progress dialog must already be
		// showing.
		main.findViewById(R.id.right_button).performClick();
		assertTrue(view.mProgressDlg.isShowing());
		// Clearing the groups ensures the checks below see data from this refresh rather than from
		// the first load.
		view.m_elistadapter.m_group.clear();
		waitFor("the refresh to finish", () -> !view.mProgressDlg.isShowing());
		assertFalse(view.mProgressDlg.isShowing());
		// 第三字段为空或 999 的分组不列出，格式错误的人员记录跳过
		assertEquals(Arrays.asList("技术支持部", "售后服务组", "外包团队"), groupNames());
		// Worked counts: after the filtering, the three groups hold 2, 2 and 1 users.
		assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(users(0), users(1), users(2)));
		View group = row(0, -1);
		assertEquals("技术支持部", ((TextView) group.findViewById(R.id.group_name)).getText().toString());
		// The group row shows its user count followed by 人, here 2.
		assertEquals("2人", ((TextView) group.findViewById(R.id.group_count)).getText().toString());
		View user = row(0, 1);
		assertEquals("100000002", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
		assertEquals("机房服务器", ((TextView) user.findViewById(R.id.user_computer)).getText().toString());
	}

	@Test
	public void cancelDuringRefreshKeepsOldList() throws Exception {
		openContacts();
		// The server's first group is renamed, so any reply applied after the cancel would show
		// the new name; the finally block restores it.
		ContactsWeb.GROUPS.get(0)[1] = "新名称";
		try {
			// 网站替身回复前要取这把锁：拿住它，取消就一定在回复之前
			synchronized (WebServer.class) {
				// The click, the cancel and the idle all happen while the lock is held, before any
				// reply can be sent.
				main.findViewById(R.id.right_button).performClick();
				view.mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				ShadowLooper.idleMainLooper();
			}
			assertFalse(view.mProgressDlg.isShowing());
			// 请求时计数为 1，收到回复(被忽略)后归零
			waitFor("the reply to the cancelled refresh", () -> view.mRetryCount == 0);
			// The list is unchanged in both name and user count after the ignored reply.
			assertEquals("技术支持部", groupNames().get(0));
			assertEquals(2, users(0));
		} finally {
			ContactsWeb.GROUPS.get(0)[1] = "技术支持部";
		}
	}

	@Test
	public void keyErrorOnGroupRequestRetries() throws Exception {
		openContacts();
		// With the current keys expired, the first group request gets a key error, one retry
		// succeeds, and all three groups load.
		WebServer.expireKeys();
		main.findViewById(R.id.right_button).performClick();
		view.m_elistadapter.m_group.clear();
		waitFor("the refresh to finish after one retry", () -> !view.mProgressDlg.isShowing());
		assertEquals(3, groupNames().size());
		// 一直密钥错误：只重试一次就放弃，之后密钥恢复也不再请求
		long life = WebServer.KEY_LIFE_MS;
		// With a key life of zero, both the request and its single retry are refused.
		WebServer.KEY_LIFE_MS = 0;
		WebServer.expireKeys();
		// The server-side rename is visible only if some later request succeeds, which is what the
		// final check rules out.
		ContactsWeb.GROUPS.get(0)[1] = "新名字";
		try {
			main.findViewById(R.id.right_button).performClick();
			waitFor("the group request and its one retry to be refused", () -> view.mRetryCount == 0);
			// Keys are made valid again inside the try, so any further request would now succeed
			// and change the name.
			WebServer.KEY_LIFE_MS = life;
			// 再有请求会立即发出：给它一秒
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			// The old name still showing proves nothing was requested after the handler gave up.
			assertEquals("技术支持部", groupNames().get(0));
		} finally {
			WebServer.KEY_LIFE_MS = life;
			ContactsWeb.GROUPS.get(0)[1] = "技术支持部";
		}
	}

	// 详情页的计算机、公司、联系人、联系方式、服务结束
	private List<String> details() {
		// Builds UserInfoActivity from the next started intent and returns computer, company,
		// contact, contact way and end of service, in that order.
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(UserInfoActivity.class)).setup().get();
		return Arrays.asList(text(info, R.id.host_note), text(info, R.id.company_name), text(info, R.id.contacter),
				text(info, R.id.contact_way), text(info, R.id.end_service));
	}

	@Test
	public void userOpensDetails() throws Exception {
		openContacts();
		// 有公司ID：取公司的上次服务信息
		clickUser(0, 0);
		// The details screen starts only after its web reply, so the start is polled; later clicks
		// in this test find their intent already queued.
		waitFor("the user details screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(UserInfoActivity.class)).setup().get();
		assertEquals("杭州星河贸易有限公司", text(info, R.id.company_name));
		// Start, end, fee and count are checked together because they all come from the company's
		// last service record.
		assertEquals(Arrays.asList("2025-05-06 09:30", "2025-05-06 11:00", "200", "12"), Arrays.asList(text(info, R.id.start_service),
				text(info, R.id.end_service), text(info, R.id.service_fee), text(info, R.id.service_number)));
		// 公司为空：显示未填写公司
		clickUser(1, 1);
		info = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(UserInfoActivity.class)).setup().get();
		// An empty company field is replaced by the empty_company string.
		assertEquals(info.getString(R.string.empty_company), text(info, R.id.company_name));
	}

	// 点有公司ID的人员、点无公司ID的人员(服务各项为空)、上下文菜单的查看：都取人员行自己的各项
	@Test
	public void detailsShowTheUsersOwnFields() throws Exception {
		openContacts();
		clickUser(0, 1);
		waitFor("the user details screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(Arrays.asList("机房服务器", "杭州星河贸易有限公司", "李工", "0571-86005678", "2025-05-06 11:00"), details());
		clickUser(1, 0);
		// This user has no company ID, so end of service stays empty.
		assertEquals(Arrays.asList("前台电脑", "个体户陈记", "张小姐", "13800001111", ""), details());
		AlertDialog menu = longPress(0, 1);
		// The user row's context menu has exactly one item; viewing through it gives a different
		// end-of-service value from the click path for the same user.
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		assertEquals(Arrays.asList("机房服务器", "杭州星河贸易有限公司", "李工", "0571-86005678", "2024-12-31"), details());
	}

	// 从分组行的菜单打开分组管理，改动后按完成交回
	private GroupManageActivity manage() {
		// The menu comes from long-pressing the first group's header row, and its single item
		// opens group management.
		AlertDialog menu = longPress(0, -1);
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		return Robolectric.buildActivity(GroupManageActivity.class, nextStarted(GroupManageActivity.class)).setup().get();
	}

	private void done(GroupManageActivity gm) {
		gm.findViewById(R.id.btn_done).performClick();
		// Robolectric does not deliver activity results on its own, so the finished screen's
		// result code and intent are passed to main.
		shadowOf(main).receiveResult(gm.getIntent(), shadowOf(gm).getResultCode(), shadowOf(gm).getResultIntent());
	}

	// 一次交回的删除和改名都生效；新建的分组之后也能改名、删除
	@Test
	public void manageAppliesEveryChangeAndAddedGroupsCanBeManaged() throws Exception {
		openContacts();
		GroupManageActivity gm = manage();
		LinearLayout rows = gm.findViewById(R.id.group_list);
		// The editable rows start at the second group; the first group is not among them, so there
		// are only two rows.
		assertEquals("售后服务组", ((EditText) rows.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.group_delete).performClick();
		((EditText) rows.getChildAt(0).findViewById(R.id.group_name)).setText("外包二组");
		done(gm);
		// 删除的组的人员移到第一组，其后的组保留自己的人员
		assertEquals(Arrays.asList("技术支持部", "外包二组"), groupNames());
		// The deleted group's 2 users join the first group's 2, giving 4; the renamed group keeps
		// its 1.
		assertEquals(Arrays.asList(4, 1), Arrays.asList(users(0), users(1)));

		gm = manage();
		// A new group goes through NewGroupActivity, whose result is handed to the management
		// screen before done.
		gm.findViewById(R.id.btn_new_group).performClick();
		Intent it = shadowOf(gm).getNextStartedActivity();
		NewGroupActivity ng = Robolectric.buildActivity(NewGroupActivity.class, it).setup().get();
		((EditText) ng.findViewById(R.id.edit_new_group_name)).setText("新分组");
		ng.findViewById(R.id.btn_ok).performClick();
		shadowOf(gm).receiveResult(it, shadowOf(ng).getResultCode(), shadowOf(ng).getResultIntent());
		done(gm);
		assertEquals(Arrays.asList("技术支持部", "外包二组", "新分组"), groupNames());
		assertEquals("新分组", ((TextView) row(2, -1).findViewById(R.id.group_name)).getText().toString());

		gm = manage();
		((EditText) ((LinearLayout) gm.findViewById(R.id.group_list)).getChildAt(1).findViewById(R.id.group_name)).setText("新分组二");
		done(gm);
		assertEquals(Arrays.asList("技术支持部", "外包二组", "新分组二"), groupNames());
		gm = manage();
		((LinearLayout) gm.findViewById(R.id.group_list)).getChildAt(1).findViewById(R.id.group_delete).performClick();
		done(gm);
		assertEquals(Arrays.asList("技术支持部", "外包二组"), groupNames());
	}

	@Test
	public void groupAndUserRecords() throws Exception {
		openContacts();
		// Records are separated by ';' and fields by ':', with names Base64-encoded by the server
		// helper.
		String b = WebServer.b64("丙组");
		// 只收恰为三个字段、第三字段非空且非 999 的分组
		view.onWebSuccess("group", "7:" + b + ":2;8:" + b + ":999;9:" + b + ":;10:" + b + ";11:" + b + ":1:0;");
		assertEquals(Arrays.asList("7", "丙组", "2"), view.m_elistadapter.m_group.get(0));
		assertEquals(1, view.m_elistadapter.m_group.size());
		// 人员项顺序：名称、计算机、公司、联系人、电话、服务开始、服务结束(字段6为空取字段7)、服务费、公司ID；非15个字段的跳过
		String[] f = {"1", "名称", "计算机", "电话", "开始", "费用", "", "结束", "联系人", "公司", "", "", "", "", "C9"};
		for (int i = 1; i < f.length; i++) {
			f[i] = f[i].isEmpty() ? "" : WebServer.b64(f[i]);
		}
		// Key user_7 fills the children of group 7, which is index 0 here; the second record has a
		// 16th field ":x" and is skipped.
		view.onWebSuccess("user_7", String.join(":", f) + ";" + String.join(":", f) + ":x;");
		assertEquals(Arrays.asList(Arrays.asList("名称", "计算机", "公司", "联系人", "电话", "开始", "结束", "费用", "C9")),
				view.m_elistadapter.m_child.get(0));
	}
}
