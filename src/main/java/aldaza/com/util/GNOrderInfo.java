package aldaza.com.util;

// SKELETON: replaced by the orders work (issue 8)
public class GNOrderInfo {
    public String getOrderID() { return null; }
    public String getSupportID() { return null; }
    public String getSupportName() { return null; }
    public void setSupportName(String v) { }
    public String getSupportPhone() { return null; }
    public void setSupportPhone(String v) { }
    public String getState() { return null; }
    public void setState(String v) { }
    public String getCancelState() { return null; }
    public void setCancelState(String v) { }
    public void setCancelReason(String v) { }
    public String getCompanyName() { return null; }
    public String getLinkman() { return null; }
    public void setLinkman(String v) { }
    public String getContactWay() { return null; }
    public void setContactWay(String v) { }
    public String getAddress() { return null; }
    public void setAddress(String v) { }
    public String getVisitTime() { return null; }
    public String getType() { return null; }
    public void setType(String v) { }
    public void setTypeID(String v) { }
    public String getSecondType() { return null; }
    public void setSecondType(String v) { }
    public String getDetail() { return null; }
    public void setDetail(String v) { }
    public String getSolution() { return null; }
    public void setSolution(String v) { }
    public String getNote() { return null; }
    public void setNote(String v) { }
    public void setEndServicTime(String v) { }
}
