/*
 * Holds one service order as a fixed array of 17 string fields and converts it to and from the
 * colon-separated record used both by the web list and by local storage. Fields sit in record
 * order, so parse, toRecord and copy work on the array as a whole while the getters and setters
 * only pick an index; support name and phone live outside the array and are never stored. No array
 * field is ever null, which lets toRecord and the string comparisons elsewhere run without checks.
 */
package aldaza.com.util;

import android.util.Base64;

/**
 * 一张服务工单。State: "0" 新工单，"01" 已查看，"1" 已接受，"2" 已到达，"9" 已结单；CancelState "1" 为已取消。
 * 网站与本地存储的记录格式相同: 字段以 ":" 分隔，前 5 个字段为原文，其余为 GB2312 文本的 Base64。
 */
public class GNOrderInfo {
    //字段序号(即记录中的位置)
    private static final int ORDER_ID = 0, SUPPORT_ID = 1, STATE = 2, CANCEL_STATE = 3, TYPE_ID = 4,
        CANCEL_REASON = 5, COMPANY = 6, LINKMAN = 7, CONTACT = 8, ADDRESS = 9, VISIT_TIME = 10, TYPE = 11,
        SECOND_TYPE = 12, DETAIL = 13, SOLUTION = 14, NOTE = 15, END_TIME = 16;
    private static final int PLAIN_FIELDS = 5, FIELDS = 17;

    /**
     * Package-visible so GNOrderManager can swap in a freshly parsed array while keeping the same
     * object.
     */
    String[] mFields = new String[FIELDS];
    //创建人的姓名和电话，取自支持人员列表，不存储
    private String mSupportName = "";
    private String mSupportPhone = "";

    public GNOrderInfo() {
        java.util.Arrays.fill(mFields, "");
    }

    //由一条记录生成工单；缺少的字段为空串
    public static GNOrderInfo parse(String record) throws Exception {
        GNOrderInfo info = new GNOrderInfo();
        // The -1 limit keeps empty fields: "12:3:0::5" splits into five parts, the fourth stays
        // empty, and fields 5 to 16 keep their default "". Parts past 17 are ignored; invalid
        // Base64 or text makes this throw.
        String[] f = record.trim().split(":", -1);
        for (int i = 0; i < f.length && i < FIELDS; i++) {
            info.mFields[i] = i < PLAIN_FIELDS ? f[i] : new String(Base64.decode(f[i], Base64.DEFAULT), "GB2312");
        }
        return info;
    }

    public String toRecord() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < FIELDS; i++) {
                // Always writes all 17 fields joined by 16 colons; Base64 output never contains
                // ':', so encoded text cannot shift the layout. If encoding throws, the record
                // built so far is returned.
                sb.append(i == 0 ? "" : ":").append(i < PLAIN_FIELDS ? mFields[i]
                    : Base64.encodeToString(mFields[i].getBytes("GB2312"), Base64.NO_WRAP));
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    //复制一份(工单消息用)
    public GNOrderInfo copy() {
        GNOrderInfo info = new GNOrderInfo();
        // Copies the array so edits to the copy, such as the note set on order messages, leave
        // this order unchanged; support name and phone are not carried over.
        info.mFields = mFields.clone();
        return info;
    }

    private void set(int i, String v) {
        // Null becomes "", keeping the no-null rule for every stored field.
        mFields[i] = (v == null) ? "" : v;
    }

    public String getOrderID() { return mFields[ORDER_ID]; }
    public void setOrderID(String v) { set(ORDER_ID, v); }
    public String getSupportID() { return mFields[SUPPORT_ID]; }
    public void setSupportID(String v) { set(SUPPORT_ID, v); }
    public String getSupportName() { return mSupportName; }
    public void setSupportName(String v) { mSupportName = v; }
    public String getSupportPhone() { return mSupportPhone; }
    public void setSupportPhone(String v) { mSupportPhone = v; }
    public String getState() { return mFields[STATE]; }
    public void setState(String v) { set(STATE, v); }
    public String getCancelState() { return mFields[CANCEL_STATE]; }
    public void setCancelState(String v) { set(CANCEL_STATE, v); }
    public String getCancelReason() { return mFields[CANCEL_REASON]; }
    public void setCancelReason(String v) { set(CANCEL_REASON, v); }
    public String getCompanyName() { return mFields[COMPANY]; }
    public void setCompanyName(String v) { set(COMPANY, v); }
    public String getLinkman() { return mFields[LINKMAN]; }
    public void setLinkman(String v) { set(LINKMAN, v); }
    public String getContactWay() { return mFields[CONTACT]; }
    public void setContactWay(String v) { set(CONTACT, v); }
    public String getAddress() { return mFields[ADDRESS]; }
    public void setAddress(String v) { set(ADDRESS, v); }
    public String getVisitTime() { return mFields[VISIT_TIME]; }
    public void setVisitTime(String v) { set(VISIT_TIME, v); }
    public String getType() { return mFields[TYPE]; }
    public void setType(String v) { set(TYPE, v); }
    public String getTypeID() { return mFields[TYPE_ID]; }
    public void setTypeID(String v) { set(TYPE_ID, v); }
    public String getSecondType() { return mFields[SECOND_TYPE]; }
    public void setSecondType(String v) { set(SECOND_TYPE, v); }
    public String getDetail() { return mFields[DETAIL]; }
    public void setDetail(String v) { set(DETAIL, v); }
    public String getSolution() { return mFields[SOLUTION]; }
    public void setSolution(String v) { set(SOLUTION, v); }
    public String getNote() { return mFields[NOTE]; }
    public void setNote(String v) { set(NOTE, v); }
    public String getEndServicTime() { return mFields[END_TIME]; }
    public void setEndServicTime(String v) { set(END_TIME, v); }
}
