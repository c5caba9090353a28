package aldaza.com.util;

import aldaza.com.GNApplication;

// SKELETON: replaced by the orders work (issue 8)
public class GNSupportList {
    public GNSupportList(GNApplication app) { }
    public void RefreshSupportList() { }
    public GNSupportInfo getSupportByID(String id) { return null; }
    public void NotifyGroupOnline(boolean online) { }
    public void OnLogoff() { }
    public void OnExit() { }
    public void release() { }
}
