package aldaza.com.util;

// SKELETON: replaced by the orders work (issue 8)
public class GNSupportInfo {
    public String getID() { return null; }
    public String getLoginName() { return null; }
    public String getRealName() { return null; }
    public String getPhone() { return null; }
    public String getMobile() { return null; }
}
