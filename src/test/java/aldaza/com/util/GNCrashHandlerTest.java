/*
 * Runs both halves of crash handling in one test: a crash reported straight to the handler, then a
 * second handler built the way the next start would build it. AppWeb.CRASH_LOGS on the local web
 * server collects the uploaded zips, and the test picks out its own upload by the list's size
 * beforehand. The JVM-wide default uncaught exception handler is replaced during the test, so it
 * is captured when the test object is built and put back in tearDown.
 */
package aldaza.com.util;

import static aldaza.com.util.Waiting.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.AppWeb;
import standin.web.WebServer;

// 崩溃写日志并置标志；下次启动压缩日志、上传到网站替身并清除标志
@RunWith(RobolectricTestRunner.class)
public class GNCrashHandlerTest {
    /**
     * Captured at construction, before the test replaces it, so tearDown can restore it.
     */
    private Thread.UncaughtExceptionHandler mOld = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception {
        WebServer.start(8800);
    }

    @After
    public void tearDown() {
        WebServer.stop();
        Thread.setDefaultUncaughtExceptionHandler(mOld);
    }

    @Test
    public void crashIsLoggedAndUploadedOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GNConfigHelper config = GNConfigHelper.getInstance(app);
        // 系统原来的处理器(真机上由它结束进程)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        GNCrashHandler handler = new GNCrashHandler(app);
        handler.Init();
        // Called directly on the test thread, so nothing is actually thrown and the flag can be
        // checked right away.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("崩溃测试"));
        assertTrue(config.loadBool(GNCrashHandler.CRASH_REPORT_KEY));

        // Counted before the restart, so the wait and the lookup below find this run's upload even
        // when the list already holds some.
        int uploaded = AppWeb.CRASH_LOGS.size();
        // The second handler stands for the next start: the flag is already false on the next
        // line, while the upload completes later.
        new GNCrashHandler(app);
        assertFalse(config.loadBool(GNCrashHandler.CRASH_REPORT_KEY));
        // 上传完成后本地的 zip 被删除
        File dir = new File(Environment.getExternalStorageDirectory(), "aldaza_osp");
        // Waits for both conditions together: a new upload has arrived and no .Zip file is left in
        // aldaza_osp.
        waitFor("the crash log upload and its zip removed", () -> AppWeb.CRASH_LOGS.size() > uploaded && dir.list((d, n) -> n.endsWith(".Zip")).length == 0);

        File zip = AppWeb.CRASH_LOGS.get(uploaded);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The zip's first entry must be GNCrash.log, and its text must hold the exception
            // class and message.
            assertTrue(in.getNextEntry().getName().equals("GNCrash.log"));
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("IllegalStateException: 崩溃测试"));
        }
    }
}
