// Stand-in for the company's web server (公司网站服务器的替身): 设备ID、问题类型、崩溃日志上传、版本与安装包下载。
package standin.web;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWeb {
    public static final String APK_PATH = "/download/aldaza_osp.apk";
    /** 服务器上的最新版本，取自种子；测试可改它让版本比应用新或不新 */
    public static String version = WebServer.seed("seed.txt", "version").get(0)[0];
    /** 已收下的崩溃日志文件 */
    public static final List<File> CRASH_LOGS = new ArrayList<>();
    // device_string -> 分配的9位设备ID
    private static final Map<String, String> DEVICES = new HashMap<>();

    // POST JSON {device_id, device_string, device_type}: 同一 device_string 总得到同一个ID
    static synchronized WebServer.Reply deviceId(WebServer.Req req) {
        String device = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8))
            .getAsJsonObject().get("device_string").getAsString();
        String id = DEVICES.get(device);
        if (id == null) {
            id = String.valueOf(800000001 + DEVICES.size());
            DEVICES.put(device, id);
        }
        return new WebServer.Reply(200, ("{\"data\":{\"device_id\":\"" + id + "\"}}").getBytes(StandardCharsets.UTF_8),
            "application/json");
    }

    // 记录 "类型ID:Base64(GB2312 说明):上级ID"，以 ; 分隔；上级ID为0的是一级类型
    static WebServer.Reply problemTypes(WebServer.Req req) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : WebServer.seed("seed.txt", "type")) {
            sb.append(t[0]).append(':').append(WebServer.b64(t[1])).append(':').append(t[2]).append(';');
        }
        return WebServer.Reply.text(sb.toString());
    }

    // 崩溃日志: multipart 的 version、productName 和文件 logfileName，文件存入上传目录
    static WebServer.Reply crashLog(WebServer.Req req) throws Exception {
        WebServer.Upload up = req.files.get("logfileName");
        if (up == null) {
            return WebServer.Reply.error(400, "no logfileName");
        }
        synchronized (CRASH_LOGS) {
            CRASH_LOGS.add(up.save());
        }
        return WebServer.Reply.text("OK");
    }

    // "版本;安装包长度;新功能"，新功能如 zh{甲|乙;}en{A|B;}
    static WebServer.Reply version(WebServer.Req req) {
        StringBuilder sb = new StringBuilder(version).append(';').append(apkFile().length()).append(';');
        for (String[] f : WebServer.seed("seed.txt", "feature")) {
            sb.append(f[0]).append('{').append(String.join("|", List.of(f).subList(1, f.length))).append(";}");
        }
        return WebServer.Reply.text(sb.toString());
    }

    static WebServer.Reply apk(WebServer.Req req) throws Exception {
        return new WebServer.Reply(200, Files.readAllBytes(apkFile().toPath()),
            "application/vnd.android.package-archive");
    }

    private static File apkFile() {
        return new File(WebServer.dir(), "aldaza_osp.apk");
    }
}
