// Stand-in for the company's web server (公司网站服务器的替身): 服务工单、支持人员、在线状态、公司列表、远程工单。
package standin.web;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工单记录 "工单号:创建人ID:状态:取消状态:类型ID:取消原因:公司:联系人:联系方式:地址:预约时间:类型:二级类型:问题描述:
 * 解决方法:备注:结单时间"，前 5 个字段为原文，其余为 Base64(GB2312)；记录以 ; 分隔。
 * "本用户"即请求所带的 UserID。种子工单的被指派人为空(属于每个用户)，转派或新建后只属于被指派人。
 */
public class OrderWeb {
    /** 一张工单: f 为记录的各字段(原文)，owner 为被指派人的 UserID，空串为所有用户 */
    public static class Order {
        public String[] f;
        public String owner = "";

        String record() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.length; i++) {
                sb.append(i == 0 ? "" : ":").append(i < 5 ? f[i] : WebServer.b64(f[i]));
            }
            return sb.toString();
        }
    }

    public static final List<Order> ORDERS = new ArrayList<>();
    /** UserID -> 最近报告的在线状态(1 在线，0 离线) */
    public static final Map<String, String> ONLINE = new HashMap<>();
    /** 收下的工单图片 */
    public static final List<File> UPLOADS = new ArrayList<>();

    static {
        load();
    }

    /** 由种子数据重新装入工单，清掉在线状态和上传记录 */
    public static synchronized void load() {
        ORDERS.clear();
        ONLINE.clear();
        UPLOADS.clear();
        for (String[] f : WebServer.seed("orders.txt", "order")) {
            add(f, "");
        }
    }

    /** 在服务器上加一张工单(17 个字段)，返回它 */
    public static synchronized Order add(String[] fields, String owner) {
        Order o = new Order();
        o.f = fields;
        o.owner = owner;
        ORDERS.add(o);
        return o;
    }

    private static Order find(String id) {
        for (Order o : ORDERS) {
            if (o.f[0].equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    // GetServiceList: 本用户的全部工单
    static synchronized WebServer.Reply list(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        for (Order o : ORDERS) {
            if (o.owner.isEmpty() || o.owner.equals(req.get("UserID"))) {
                sb.append(o.record()).append(';');
            }
        }
        return WebServer.Reply.text(sb.toString());
    }

    // updateVisitState: serviceID 与 serviceState(新状态)，或 taskState(取消状态)与 CancelReason
    static synchronized WebServer.Reply visit(WebServer.Req req) {
        Order o = find(req.get("serviceID"));
        if (o == null) {
            return WebServer.Reply.error(404, "no such order");
        }
        if (req.get("taskState") != null) {
            o.f[3] = req.get("taskState");
            o.f[5] = String.valueOf(req.get("CancelReason"));
        } else {
            o.f[2] = req.get("serviceState");
        }
        return WebServer.Reply.text("1");
    }

    // updateServiceSingle: 结单，带结单表的字段(按 char_set 编码)
    static synchronized WebServer.Reply finish(WebServer.Req req) {
        Order o = find(req.get("serviceID"));
        if (o == null) {
            return WebServer.Reply.error(404, "no such order");
        }
        String[] names = {"contactperson", "contactphone", "problemtype", "secondtype", "problem", "solution", "note"};
        int[] index = {7, 8, 11, 12, 13, 14, 15};
        for (int i = 0; i < names.length; i++) {
            if (req.get(names[i]) != null) {
                o.f[index[i]] = req.get(names[i]);
            }
        }
        o.f[2] = "9";
        o.f[16] = now();
        return WebServer.Reply.text("1");
    }

    // uploadServiceSingle: multipart 的 orderID 与图片 filePic，图片存入上传目录
    static synchronized WebServer.Reply upload(WebServer.Req req) throws Exception {
        WebServer.Upload up = req.files.get("filePic");
        if (up == null || find(req.get("orderID")) == null) {
            return WebServer.Reply.error(400, "no order or picture");
        }
        UPLOADS.add(up.save());
        return WebServer.Reply.text("1");
    }

    // GetSupportList: "ID:登录名:姓名:电话:手机"，本用户在前(姓名 本人)，其后为种子中的支持人员
    static WebServer.Reply supports(WebServer.Req req) {
        String me = req.get("UserID");
        StringBuilder sb = new StringBuilder(me + ":" + WebServer.b64(me) + ":" + WebServer.b64("本人") + "::;");
        for (String[] s : WebServer.seed("orders.txt", "support")) {
            sb.append(s[0]);
            for (int i = 1; i < 5; i++) {
                sb.append(':').append(WebServer.b64(s[i]));
            }
            sb.append(';');
        }
        return WebServer.Reply.text(sb.toString());
    }

    // SetOnlineState: State 1 在线，0 离线
    static synchronized WebServer.Reply online(WebServer.Req req) {
        ONLINE.put(req.get("UserID"), req.get("State"));
        return WebServer.Reply.text("1");
    }

    // GetCompanyList: "ID:名称"
    static WebServer.Reply companies(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        for (String[] c : WebServer.seed("orders.txt", "company")) {
            sb.append(c[0]).append(':').append(WebServer.b64(c[1])).append(';');
        }
        return WebServer.Reply.text(sb.toString());
    }

    // CreateServiceSingle: companyID、typeID、supportID(被指派人)和表单文本；创建人为本用户，回复新工单号
    static synchronized WebServer.Reply create(WebServer.Req req) {
        String[] f = new String[17];
        Arrays.fill(f, "");
        for (String[] c : WebServer.seed("orders.txt", "company")) {
            if (c[0].equals(req.get("companyID"))) {
                f[6] = c[1];
            }
        }
        for (String[] t : WebServer.seed("seed.txt", "type")) {
            if (t[0].equals(req.get("typeID"))) {
                f[4] = t[0];
                f[11] = t[1];
            }
        }
        String support = req.get("supportID");
        if (f[6].isEmpty() || support == null || support.isEmpty()) {
            return WebServer.Reply.error(400, "no company or support");
        }
        int id = 1000;
        for (Order o : ORDERS) {
            id = Math.max(id, Integer.parseInt(o.f[0]));
        }
        f[0] = String.valueOf(id + 1);
        f[1] = req.get("UserID");
        f[2] = "0";
        f[3] = "0";
        String[] names = {"contactperson", "contactphone", "address", "visittime", "problem", "note"};
        int[] index = {7, 8, 9, 10, 13, 15};
        for (int i = 0; i < names.length; i++) {
            f[index[i]] = req.get(names[i]) == null ? "" : req.get(names[i]);
        }
        add(f, support);
        return WebServer.Reply.text(f[0]);
    }

    // TurnService: 把 serviceID 转派给 supportID，对方看来是新工单
    static synchronized WebServer.Reply turn(WebServer.Req req) {
        Order o = find(req.get("serviceID"));
        String support = req.get("supportID");
        if (o == null || support == null || support.isEmpty()) {
            return WebServer.Reply.error(404, "no such order or support");
        }
        o.owner = support;
        o.f[2] = "0";
        return WebServer.Reply.text("1");
    }

    // GetSessionList: SessionWeb 记下的本用户的远程协助会话，新的在前: "会话码:客户ID:Base64(开启时间):状态"
    static WebServer.Reply sessions(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        synchronized (SessionWeb.class) {
            for (int i = SessionWeb.SESSIONS.size() - 1; i >= 0; i--) {
                SessionWeb.Session s = SessionWeb.SESSIONS.get(i);
                if (String.valueOf(s.userID).equals(req.get("UserID"))) {
                    sb.append(s.code).append(':').append(s.clientID).append(':').append(WebServer.b64(s.time))
                        .append(':').append(s.state).append(';');
                }
            }
        }
        return WebServer.Reply.text(sb.toString());
    }
}
