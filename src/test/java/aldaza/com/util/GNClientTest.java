/*
 * Runs GNClient's web calls against the local WebServer on port 8800, with the device server
 * property pointed at it before the application is fetched. Each test triggers a client call or a
 * screen start, then polls through waitFor until one of several places shows the outcome: the
 * saved preferences, the client's type lists, SessionWeb's session table or the GNWeb.log text.
 * WebServer and its key lifetime are static and shared between tests, so tearDown stops the server
 * and restores the lifetime. Every MainActivity a test starts is kept in mStarted so that teardown
 * can destroy it.
 */
package aldaza.com.util;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import aldaza.com.GNApplication;
import com.aldaza.lianliankan.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.web.SessionWeb;
import standin.web.WebServer;

// 设备登记、问题类型、密钥过期重试、服务器停止: 对着测试 JVM 里的网站替身
@RunWith(RobolectricTestRunner.class)
public class GNClientTest {
    /**
     * The Robolectric application, cast so tests reach its GNClient, HTTP client and preferences.
     */
    private GNApplication mApp;

    @Before
    public void setUp() throws Exception {
        // Set before the server starts and the application is fetched, so code reading this
        // property during the test sees the local server's address.
        System.setProperty("aldaza.device_server", "http://localhost:8800");
        WebServer.start(8800);
        mApp = (GNApplication) RuntimeEnvironment.getApplication();
    }

    // 本测试启动的界面：结束时关掉，免得它们留在 GNSocket 和 EventBus 的静态监听表里
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : mStarted) {
            c.pause().stop().destroy();
        }
        WebServer.stop();
        // KEY_LIFE_MS is static, so the zero set by secondKeyErrorGivesUp would make keys expire
        // at once in later tests; 10 * 60 * 1000 ms is ten minutes.
        WebServer.KEY_LIFE_MS = 10 * 60 * 1000;
    }

    /**
     * Reads all of aldaza_osp/GNWeb.log on external storage as UTF-8, and returns "" on any
     * failure, so a waitFor on the log keeps polling until the file exists instead of throwing.
     */
    static String webLog() {
        try {
            return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "aldaza_osp/GNWeb.log").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device ID saved in the UserInfo preferences; it reads as empty until registration has
     * stored one.
     */
    private String savedDeviceId() {
        return mApp.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("device_id", "");
    }

    @Test
    public void firstStartRegistersDeviceAndSecondStartSendsIt() throws Exception {
        // The first start, with no saved ID, triggers registration; setup takes the screen through
        // create and resume.
        mStarted.add(Robolectric.buildActivity(MainActivity.class).setup());
        waitFor("a device ID from the web", () -> !savedDeviceId().isEmpty());
        // 保存的是服务器为本设备分配的ID
        String reply = RequsetManagerApp.getInstance().post("https://device.example/api/v1/device/id",
            "{\"device_string\":\"" + GET9ID.getPhoneSign(mApp) + "\"}");
        // The server answers the same phone sign with the ID it assigned, so equality shows the
        // saved value came from the web.
        assertEquals("{\"data\":{\"device_id\":\"" + savedDeviceId() + "\"}}", reply);

        // Destroying the first screen before building a second stands for a restart that reuses
        // the same preferences.
        mStarted.remove(0).pause().stop().destroy();
        mStarted.add(Robolectric.buildActivity(MainActivity.class).setup());
        // On the second start the client's user ID is the saved one, not a new registration.
        assertEquals(savedDeviceId(), mApp.getClient().getUserID());
        // A session request with the client's own response handler; SessionWeb records each
        // session with the user ID it received.
        mApp.getHttpClient().get(mApp, "/gnapi/CreateSession_v3_6_1.php?ClientID=1",
            new GNAsyncHttpResponseHandler(mApp.getClient(), "GetSession"));
        // Only the newest session is checked, since SESSIONS may still hold entries from earlier
        // tests.
        waitFor("a session created with the saved device ID", () -> SessionWeb.SESSIONS.size() > 0 &&
            savedDeviceId().equals(SessionWeb.SESSIONS.get(SessionWeb.SESSIONS.size() - 1).userID));
    }

    @Test
    public void problemTypesArriveDecoded() throws Exception {
        GNClient client = mApp.getClient();
        // An empty first argument is enough for InitByWeb to fetch the problem types.
        client.InitByWeb("", mApp);
        waitFor("three problem types", () -> client.getProblemTypeList().size() == 3);
        assertEquals("硬件故障", client.getProblemTypeList().get(0).mTypeDetail);
        // Second-level types are grouped under their parent's ID, here "1" for the hardware fault
        // type, and there are three groups.
        assertEquals("主板", client.getProblemSecondTypeMap().get("1").get(0).mTypeDetail);
        assertEquals(3, client.getProblemSecondTypeMap().size());
    }

    @Test
    public void expiredKeyGetsOneRetryThatSucceeds() throws Exception {
        GNClient client = mApp.getClient();
        client.InitByWeb("", mApp);
        waitFor("three problem types", () -> client.getProblemTypeList().size() == 3);
        // Invalidates the key the client holds, so its next request meets a key error.
        WebServer.expireKeys();
        // Clearing the list makes the wait below pass only after a new reply has been parsed.
        client.getProblemTypeList().clear();
        client.InitByWeb("", mApp);
        waitFor("three problem types after a key error", () -> client.getProblemTypeList().size() == 3);
        // One key error followed by a successful retry writes no PassWord Error line; only a
        // failed retry does, as the next test shows.
        assertFalse(webLog().contains("PassWord Error"));
    }

    @Test
    public void secondKeyErrorGivesUp() throws Exception {
        // With a zero key life every key is already expired, so the retry fails too and the client
        // stops at RetryCount=2.
        WebServer.KEY_LIFE_MS = 0;
        mApp.getClient().InitByWeb("", mApp);
        waitFor("the second key error on problem types", () -> webLog().contains("Problem type PassWord Error:RetryCount=2"));
    }

    @Test
    public void stoppedServerGivesWebFail() throws Exception {
        // Stopping the server before the call makes the request fail at connect, and the client
        // logs the failure with the exception text.
        WebServer.stop();
        mApp.getClient().InitByWeb("", mApp);
        waitFor("problem types to fail with connection refused", () -> webLog().contains("get Problem type fail:") && webLog().contains("Connection refused"));
    }

    @Test
    public void typeRecordsReplaceTheListAndShortOnesAreSkipped() {
        GNClient client = mApp.getClient();
        // Calls onWebSuccess directly, with no HTTP; a record is id:base64 text:parent id, and
        // records are split on ';'.
        client.onWebSuccess("ProblemType", "1:" + WebServer.b64("硬件故障") + ":0");
        // This reply replaces the first one: type 1 is dropped, 5 (parent 0) becomes the only
        // top-level type, 6 (parent 5) goes into map entry "5", and bad:x, which has only two
        // fields, is skipped.
        client.onWebSuccess("ProblemType", "5:" + WebServer.b64("其他") + ":0;bad:x;6:" + WebServer.b64("键盘") + ":5");
        assertEquals(1, client.getProblemTypeList().size());
        assertEquals("其他", client.getProblemTypeList().get(0).mTypeDetail);
        assertEquals("键盘", client.getProblemSecondTypeMap().get("5").get(0).mTypeDetail);
    }
}
