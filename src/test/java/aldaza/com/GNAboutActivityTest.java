/*
 * Checks the About screen's upgrade flow against a local web server on port 8800, whose advertised
 * version comes from `AppWeb.version`. One test opens the screen once so the update check runs,
 * then opens it again to see the new-version badge. It then downloads the package behind a
 * progress dialog and, on a second click, reads the new-feature list. The other test serves a
 * version the app treats as current and expects no badge and a "current" message.
 */
package aldaza.com;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import aldaza.com.util.GNClientTest;
import aldaza.com.util.GNUpdate;
import aldaza.osp.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.web.AppWeb;
import standin.web.WebServer;

// 关于界面: 服务器有新版本时显示标记、下载安装包、再点显示新功能；没有新版本时提示已是最新
@RunWith(RobolectricTestRunner.class)
public class GNAboutActivityTest {
    private Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before every test and stopped after it, so each test begins with a fresh server.
        WebServer.start(8800);
    }

    @After
    public void tearDown() {
        WebServer.stop();
        // Puts the served version back to its default so a change made by one test cannot leak
        // into the next.
        AppWeb.version = "3.1.0";
    }

    private GNAboutActivity openAbout() {
        return Robolectric.buildActivity(GNAboutActivity.class).setup().get();
    }

    @Test
    public void newerVersionDownloadsThenShowsFeatures() throws Exception {
        AppWeb.version = "3.1.0";
        // The first opening only starts the update check through the shared `GNUpdate` singleton;
        // its screen is thrown away.
        openAbout();
        GNUpdate update = GNUpdate.getInstance(mApp);
        waitFor("a new version", update::hasNewVersion);
        // A second screen is opened after the check has finished, so its badge reflects the
        // result.
        GNAboutActivity about = openAbout();
        assertEquals(View.VISIBLE, about.findViewById(R.id.new_version_img).getVisibility());

        about.findViewById(R.id.about_new_version).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // The positive button is pressed only after the APK verifies, so the next click shows the
        // features dialog rather than the progress dialog again.
        waitFor("the downloaded APK", update::VerifyDownloadApk);
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        about.findViewById(R.id.about_new_version).performClick();
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The features are expected as newline-terminated lines inside the message.
        assertTrue(msg, msg.contains("Remote session records\nFaster file transfer\n"));
    }

    @Test
    public void sameVersionSaysCurrent() throws Exception {
        AppWeb.version = "3.0.0";
        GNAboutActivity about = openAbout();
        GNUpdate update = GNUpdate.getInstance(mApp);
        // Waits until the check has fetched a file length, so the check has finished before the
        // badge and message are asserted.
        waitFor("the download to begin", () -> update.getUpgradeFileLen() > 0);
        assertEquals(View.GONE, about.findViewById(R.id.new_version_img).getVisibility());
        about.findViewById(R.id.about_new_version).performClick();
        assertEquals(mApp.getString(R.string.check_current_new),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
