// Starts the stand-in servers of stubs/ (the company's web server and the relay with its simulated PCs) on the
// ports that src/main/res/values/config.xml names, for a run of the app on this machine.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.relay.RelayServer;
import standin.web.WebServer;

public class StandIns {
    public static void main(String[] args) throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/main/res/values/config.xml")), StandardCharsets.UTF_8);
        int web = Integer.parseInt(setting(config, "web_server").replaceAll(".*:", ""));
        int relay = Integer.parseInt(setting(config, "stun_port"));
        WebServer.start(web);
        new RelayServer().start(relay);
        System.out.println("stand-ins: web http://localhost:" + web + ", relay localhost:" + relay);
    }

    private static String setting(String config, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(config);
        m.find();
        return m.group(1).replaceAll("/$", "");
    }
}
