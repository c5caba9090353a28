package aldaza.com.util;

// SKELETON: replaced by the web work (issue 3)
public class RequsetManagerApp {
    public static RequsetManagerApp getInstance() { return new RequsetManagerApp(); }
    public String post(String url, String json) { return ""; }
}
