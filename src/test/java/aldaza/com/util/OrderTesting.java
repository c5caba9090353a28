package aldaza.com.util;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import aldaza.com.GNApplication;
import standin.web.OrderWeb;
import standin.web.WebServer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** 工单测试共用 */
public class OrderTesting {
    /** 释放前面的测试可能留下的工单管理对象，(重新)启动网站替身并装入种子数据 */
    public static void fresh(GNApplication app) throws Exception {
        GNOrderManager.getInstance(app).releaseInstance();
        WebServer.start(8800);
        OrderWeb.load();
    }

    /** 空转主线程(网站回调在那里执行)，直到条件成立，最多 5 秒 */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** 网站上的一张新工单的字段 */
    public static String[] order(String id) {
        String[] f = new String[17];
        Arrays.fill(f, "");
        f[0] = id;
        f[2] = "0";
        f[6] = "深圳新科有限公司";
        return f;
    }
}
