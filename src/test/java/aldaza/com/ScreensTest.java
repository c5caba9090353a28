/*
 * Tests several secondary screens under Robolectric using MainActivityTest's static helpers: the
 * gesture guide's paging, the settings page with its two alert screens, about and quit, and the
 * relogin screen handing the user back to the main screen. switches builds an alert screen from an
 * intent and reports its checkbox states as one string. After each test, close delegates cleanup
 * to MainActivityTest.
 */
package aldaza.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import aldaza.osp.android.R;

import com.aldaza.lianliankan.MainActivity;
import com.aldaza.lianliankan.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.aldaza.lianliankan.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void close() {
        // A throwaway instance is made only to run MainActivityTest's own cleanup.
        new MainActivityTest().close();
    }

    /** 通知、详情、声音、振动各开关，及详情是否可用 */
    static String switches(Intent intent) {
        // Each call builds a new screen from the same intent, so the string reflects saved
        // settings; for example, all on gives "true true true true true".
        Activity a = Robolectric.buildActivity(GNAlertSetActivity.class, intent).setup().get();
        String text = "";
        for (int id : new int[] {R.id.alert_notify_switch, R.id.alert_detail_switch, R.id.alert_sound_switch, R.id.alert_vibrate_switch}) {
            text += ((CheckBox) a.findViewById(id)).isChecked() + " ";
        }
        return text + a.findViewById(R.id.alert_detail_switch).isEnabled();
    }

    @Test
    public void gestureGuideStepsToEndAndCloses() {
        Gesture_Instruction guide = Robolectric.buildActivity(Gesture_Instruction.class).setup().get();
        TextView button = guide.findViewById(R.id.textview);
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.gesture_viewpager);
        // Two clicks move the pager to page index 2, where the button reads 完成; only the third
        // click finishes.
        button.performClick();
        button.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("完成", button.getText().toString());
        assertFalse(guide.isFinishing());
        button.performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsOpenAlertsAndAboutAndQuitClosesMain() {
        MainActivity main = startMain();
        main.findViewById(com.aldaza.lianliankan.R.id.tab_self).performClick();
        idle(0);
        main.findViewById(R.id.self_set).performClick();
        // The intent that reached the settings screen is kept, because its result is later handed
        // back to main with it.
        Intent toSet = next(main, GNSetActivity.class);
        GNSetActivity set = Robolectric.buildActivity(GNSetActivity.class, toSet).setup().get();

        set.findViewById(R.id.order_alert).performClick();
        Intent order = next(set, GNAlertSetActivity.class);
        set.findViewById(R.id.message_alert).performClick();
        Intent message = next(set, GNAlertSetActivity.class);
        GNAlertSetActivity alert = Robolectric.buildActivity(GNAlertSetActivity.class, order).setup().get();
        // Detail is clicked before notify is switched off; the order result is then notify, detail
        // and sound false, vibrate still true, and detail disabled.
        for (int id : new int[] {R.id.alert_detail_switch, R.id.alert_sound_switch, R.id.alert_notify_switch}) {
            alert.findViewById(id).performClick();
        }
        // 重新打开：各开关保持，通知关时详情不可用；消息提醒另有一套
        assertEquals("false false false true false", switches(order));
        assertEquals("true true true true true", switches(message));

        set.findViewById(R.id.about).performClick();
        next(set, GNAboutActivity.class);
        set.findViewById(R.id.quit).performClick();
        // Quit reports RESULT_OK, and handing that to main makes main finish.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        shadowOf(main).receiveResult(toSet, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void reloginStoresUserAndReturnsToMain() {
        MainActivity main = startMain();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent("AldaZa.OSP.Relogin")).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // An empty user name gives the toast and keeps the login screen open.
        assertEquals(login.getString(R.string.login_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.login_user_name)).setText("wang");
        ((EditText) login.findViewById(R.id.login_password)).setText("123");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(login.isFinishing());
        // The password is kept in the userInfo preferences and the name in the application's
        // client.
        assertEquals("123", login.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("password", null));
        assertEquals("wang", ((GNApplication) login.getApplication()).getClient().getUserName());
        Intent back = next(login, MainActivity.class);
        assertEquals("Login", back.getStringExtra("Action"));
        // The Login action intent is delivered to the first started main screen, which stays open.
        started.get(0).newIntent(back);
        idle(0);
        assertFalse(main.isFinishing());
    }
}
