// Stand-in for the company's web server (公司网站服务器的替身): 只供本机运行与测试，不是真正的服务器。
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网站替身的核心: 路径 -> 接口的登记表，参数与上传的解析，网站密钥(WebKey)的发放与校验。
 * /gnapi/ 下除 open() 登记的接口外，请求都须带 VendorID、UserID 和有效的 WebKey，否则回 401。
 * 状态都在内存里，种子数据取自 standin.web.dir 目录(默认 stubs/standin/web)下的文本文件。
 */
public class WebServer {
    /** 网站文本所用的字符集: 回复正文和未注明字符集的参数都按它编解码 */
    public static final Charset GB = Charset.forName("GB2312");
    /** 密钥有效期 */
    public static long KEY_LIFE_MS = 10 * 60 * 1000;

    /** 一个接口: 由请求得出回复 */
    public interface Endpoint {
        Reply handle(Req req) throws Exception;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();
    // 密钥 -> {所属 "VendorID/UserID", 到期时间}
    private static final Map<String, Object[]> KEYS = new HashMap<>();
    private static HttpServer sServer;
    private static ExecutorService sPool;

    // 接口登记表: 每个接口一行
    static {
        open("/gnapi/GetWebKey.php", WebServer::webKey);
        open("/api/v1/device/id", AppWeb::deviceId);
        on("/gnapi/GetProblemTypeInfo_v3_5.php", AppWeb::problemTypes);
        open("/gnapi/UploadCrashLog.php", AppWeb::crashLog);
        on("/gnapi/GetVersion.php", AppWeb::version);
        open(AppWeb.APK_PATH, AppWeb::apk);
        on("/gnapi/CreateSession_v3_6_1.php", SessionWeb::create);
        on("/gnapi/SetServiceStatus_v3_6.php", SessionWeb::setStatus);
        on("/gnapi/GetAllGroups.php", ContactsWeb::groups);
        on("/gnapi/GetUsersByGroup_v3_6_2.php", ContactsWeb::users);
        on("/gnapi/showTimeInfo_v3_6.php", ContactsWeb::companyInfo);
    }

    /** 登记要密钥的接口 */
    public static void on(String path, Endpoint e) {
        ENDPOINTS.put(path, e);
    }

    /** 登记不要密钥的接口 */
    public static void open(String path, Endpoint e) {
        ENDPOINTS.put(path, e);
        OPEN.add(path);
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sServer = HttpServer.create(new InetSocketAddress(port), 0);
        sPool = Executors.newCachedThreadPool();
        sServer.setExecutor(sPool);
        sServer.createContext("/", WebServer::serve);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sPool.shutdownNow();
            sServer = null;
        }
    }

    /** 让现有的密钥全部立即过期(测试用它造出密钥错误和一次重试) */
    public static synchronized void expireKeys() {
        for (Object[] k : KEYS.values()) {
            k[1] = 0L;
        }
    }

    /** 文本字段的编码: GB2312 字节的 Base64 */
    public static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(GB));
    }

    /** 种子文件 file 中类别为 kind 的行，每行 "kind|字段|字段..."，返回其后的字段；# 开头为注释 */
    public static List<String[]> seed(String file, String kind) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(dir(), file).toPath())) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals(kind)) {
                    rows.add(Arrays.copyOfRange(f, 1, f.length));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    /** 种子数据和下载文件所在目录 */
    public static File dir() {
        return new File(System.getProperty("standin.web.dir", "stubs/standin/web"));
    }

    /** 上传文件的保存目录: 系统属性 standin.web.uploads，默认 JVM 临时目录下的 standin-web-uploads */
    public static File uploadDir() {
        File d = new File(System.getProperty("standin.web.uploads",
            System.getProperty("java.io.tmpdir") + "/standin-web-uploads"));
        d.mkdirs();
        return d;
    }

    // 发放密钥: 须带 VendorID 和 UserID(可为空串)，回复正文即密钥
    private static synchronized Reply webKey(Req req) {
        if (req.get("VendorID") == null || req.get("UserID") == null) {
            return Reply.error(401, "no client info");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        KEYS.put(key, new Object[] {req.get("VendorID") + "/" + req.get("UserID"),
            System.currentTimeMillis() + KEY_LIFE_MS});
        return Reply.text(key);
    }

    private static synchronized boolean validKey(Req req) {
        Object[] k = KEYS.get(String.valueOf(req.get("WebKey")));
        return k != null && k[0].equals(req.get("VendorID") + "/" + req.get("UserID")) &&
            (Long) k[1] > System.currentTimeMillis();
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req req = new Req(ex);
            Endpoint e = ENDPOINTS.get(req.path);
            if (req.path.startsWith("/gnapi/") && !OPEN.contains(req.path) && !validKey(req)) {
                r = Reply.error(401, "WebKey error");
            } else if (e == null) {
                r = Reply.error(404, "not found");
            } else {
                r = e.handle(req);
            }
        } catch (Exception x) {
            r = Reply.error(500, x.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
    }

    /** 一个请求: 路径，查询串与表单参数，上传的文件部分，原始正文 */
    public static class Req {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public final byte[] body;

        Req(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getPath();
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery(), GB);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.ISO_8859_1), charset(type));
            } else if (type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        /** 参数值，没有这个参数时为 null */
        public String get(String name) {
            return params.get(name);
        }

        private void form(String s, Charset cs) throws IOException {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                params.put(URLDecoder.decode(k, cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
            }
        }

        private void multipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                int head = indexOf(body, "\r\n\r\n".getBytes(), start);
                if (next < 0 || head < 0) {
                    break;
                }
                String h = new String(body, start, head - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
                String name = find(h, "[; ]name=\"([^\"]*)\"");
                String file = find(h, "filename=\"([^\"]*)\"");
                if (file != null) {
                    files.put(name, new Upload(file, data));
                } else {
                    params.put(name, new String(data, charset(h)));
                }
                pos = next;
            }
        }
    }

    /** 上传的一个文件部分；save() 把它存入上传目录(原文件名)并返回该文件 */
    public static class Upload {
        public final String fileName;
        public final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = new File(fileName).getName();
            this.data = data;
        }

        public File save() throws IOException {
            File f = new File(uploadDir(), fileName);
            Files.write(f.toPath(), data);
            return f;
        }
    }

    /** 回复: 状态码，正文，类型 */
    public static class Reply {
        final int status;
        final byte[] body;
        final String type;

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        /** 200，GB2312 文本 */
        public static Reply text(String s) {
            return new Reply(200, s.getBytes(GB), "text/plain; charset=GB2312");
        }

        public static Reply error(int status, String msg) {
            return new Reply(status, msg.getBytes(GB), "text/plain; charset=GB2312");
        }
    }

    private static Charset charset(String header) {
        String cs = find(header, "charset=([\\w-]+)");
        return cs == null ? GB : Charset.forName(cs);
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        start(port);
        System.out.println("web stand-in on http://localhost:" + port);
    }
}
