// Stand-in for the company's web server (公司网站服务器的替身): 联系人页的分组、分组下的人员、公司上次服务信息。
package standin.web;

import java.util.Arrays;
import java.util.List;

public class ContactsWeb {
    /** 分组 [ID, 名称, 第三字段]，取自种子；测试可改它 */
    public static final List<String[]> GROUPS = WebServer.seed("contacts.txt", "group");
    private static final List<String[]> USERS = WebServer.seed("contacts.txt", "user");
    private static final List<String[]> BAD = WebServer.seed("contacts.txt", "bad");
    private static final List<String[]> COMPANIES = WebServer.seed("contacts.txt", "company");

    // GetAllGroups: "ID:Base64(名称):第三字段"，记录间以 ; 分隔
    static synchronized WebServer.Reply groups(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        for (String[] g : GROUPS) {
            sb.append(g[0]).append(':').append(WebServer.b64(g[1])).append(':').append(g[2]).append(';');
        }
        return WebServer.Reply.text(sb.toString());
    }

    // GetUsersByGroup: GroupID 组的人员，每条15个字段: 0 记录ID, 1 名称, 2 计算机, 3 电话, 4 服务开始, 5 服务费,
    // 6 服务结束, 7 服务结束(6 为空时用), 8 联系人, 9 公司, 10-13 空, 14 公司ID；文本字段为 Base64，空值为空串
    static WebServer.Reply users(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        for (String[] u : USERS) {
            if (u[0].equals(req.get("GroupID"))) {
                String[] f = new String[15];
                Arrays.fill(f, "");
                f[0] = u[1];
                int[] at = {1, 2, 3, 4, 5, 6, 7, 8, 9, 14};
                for (int i = 0; i < at.length; i++) {
                    f[at[i]] = u[i + 2].isEmpty() ? "" : WebServer.b64(u[i + 2]);
                }
                sb.append(String.join(":", f)).append(';');
            }
        }
        for (String[] b : BAD) {
            if (b[0].equals(req.get("GroupID"))) {
                sb.append(b[1]).append(';');
            }
        }
        return WebServer.Reply.text(sb.toString());
    }

    // showTimeInfo: "公司ID;Base64(上次支持开始);Base64(结束);Base64(服务费);Base64(次数);;"，未知公司各项为空
    static WebServer.Reply companyInfo(WebServer.Req req) {
        String[] f = {req.get("companyID"), "", "", "", "", "", ""};
        for (String[] c : COMPANIES) {
            if (c[0].equals(req.get("companyID"))) {
                for (int i = 1; i <= 4; i++) {
                    f[i] = WebServer.b64(c[i]);
                }
            }
        }
        return WebServer.Reply.text(String.join(";", f));
    }
}
