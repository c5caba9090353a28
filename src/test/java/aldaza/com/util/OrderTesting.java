/*
 * Only static helpers; fresh has to run before a test's first getInstance so a manager left by an
 * earlier test is released.
 */
package aldaza.com.util;


import aldaza.com.GNApplication;
import standin.web.OrderWeb;
import standin.web.WebServer;

import java.util.Arrays;

/** 工单测试共用 */
public class OrderTesting {
    /** 释放前面的测试可能留下的工单管理对象，(重新)启动网站替身并装入种子数据 */
    public static void fresh(GNApplication app) throws Exception {
        GNOrderManager.getInstance(app).releaseInstance();
        WebServer.start(8800);
        OrderWeb.load();
    }

    /** 网站上的一张新工单的字段 */
    public static String[] order(String id) {
        // Seventeen fields, all blank so none is null; only the id, state "0" in f[2] and a
        // company name in f[6] are set.
        String[] f = new String[17];
        Arrays.fill(f, "");
        f[0] = id;
        f[2] = "0";
        f[6] = "深圳新科有限公司";
        return f;
    }
}
