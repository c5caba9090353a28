package aldaza.com.util;

import aldaza.com.GNApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// SKELETON: replaced by the orders work (issue 8)
public class GNOrderManager {
    public interface GNOrderChangeListener {
        void OnOrderChange(int flags);
    }

    public static GNOrderManager getInstance(GNApplication app) { return new GNOrderManager(); }
    public void releaseInstance() { }
    public void getOrderList() { }
    public GNOrderInfo getOrder(String id) { return null; }
    public Map<String, GNOrderInfo> getUnFinishedOrders() { return new HashMap<String, GNOrderInfo>(); }
    public Map<String, GNOrderInfo> getFinishedOrders() { return new HashMap<String, GNOrderInfo>(); }
    public List<GNOrderInfo> getOrdersMessges() { return new ArrayList<GNOrderInfo>(); }
    public void UpdateOrderState(GNOrderInfo info) { }
    public void FinishOrder(GNOrderInfo info) { }
    public void DisposeOrderMsg(GNOrderInfo info) { }
    public void addOnOrderChangeListener(GNOrderChangeListener l) { }
    public void removeOnOrderChangeListener(GNOrderChangeListener l) { }
}
