// Stand-in for the company's web server (公司网站服务器的替身): 远程协助会话的开启与关闭记录。
package standin.web;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionWeb {
    /** 一次远程协助会话 */
    public static class Session {
        public String code;
        public String userID;
        public String clientID;
        public String time;
        public String state;
    }

    /** 全部会话，按开启先后；列出时倒序即新的在前 */
    public static final List<Session> SESSIONS = new ArrayList<>();

    // CreateSession: ClientID、Version...，回复 "会话码;Base64(开启时间)"，记为本用户的 open 会话
    static synchronized WebServer.Reply create(WebServer.Req req) {
        Session s = new Session();
        s.code = String.valueOf(10001 + SESSIONS.size());
        s.userID = req.get("UserID");
        s.clientID = req.get("ClientID");
        s.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        s.state = "open";
        SESSIONS.add(s);
        return WebServer.Reply.text(s.code + ";" + WebServer.b64(s.time));
    }

    // SetServiceStatus: SessionID、ClientID、SessionStatus(closed)，记下会话的新状态；回复 1，无此会话回复 0
    static synchronized WebServer.Reply setStatus(WebServer.Req req) {
        for (Session s : SESSIONS) {
            if (s.code.equals(req.get("SessionID"))) {
                s.state = req.get("SessionStatus");
                return WebServer.Reply.text("1");
            }
        }
        return WebServer.Reply.text("0");
    }
}
