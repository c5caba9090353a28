/*
 * Sends one blocking HTTP POST per call through a lazily created shared instance and returns the
 * reply body as a UTF-8 string.
 */
package aldaza.com.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步的 JSON 请求(设备登记用)，须在工作线程调用。
 * 设有系统属性 aldaza.device_server 时，用它的值替换地址中的协议、主机和端口。
 */
public class RequsetManagerApp {
    private static RequsetManagerApp sInstance;

    public static synchronized RequsetManagerApp getInstance() {
        if (sInstance == null) {
            sInstance = new RequsetManagerApp();
        }
        return sInstance;
    }

    /**
     * POST JSON 正文，返回回复正文；任何失败都返回 ""
     */
    public String post(String url, String json) {
        try {
            String server = System.getProperty("aldaza.device_server");
            if (server != null) {
                // getFile keeps the path and query, so a url whose path and query is /reg?id=1
                // becomes the property value followed by /reg?id=1.
                url = server + new URL(url).getFile();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each give up after 10 seconds, and the catch turns that into an
            // empty result.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.close();
            // Any status other than 200, other 2xx codes included, yields an empty string without
            // reading the body.
            if (conn.getResponseCode() != 200) {
                return "";
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
