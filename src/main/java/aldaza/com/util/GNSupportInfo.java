/*
 * Holds one support person as five text fields in the fixed order ID, login name, real name,
 * phone, mobile.
 */
package aldaza.com.util;

/**
 * 一位支持人员: ID、登录名、姓名、电话、手机
 */
public class GNSupportInfo {
    private String[] mFields;

    /**
     * The array is kept as given, so it must have at least five entries.
     */
    GNSupportInfo(String[] fields) {
        mFields = fields;
    }

    public String getID() { return mFields[0]; }
    public String getLoginName() { return mFields[1]; }
    public String getRealName() { return mFields[2]; }
    public String getPhone() { return mFields[3]; }
    public String getMobile() { return mFields[4]; }

    //下拉框中显示姓名，没有姓名时显示登录名
    @Override
    public String toString() {
        // An empty real name falls back to the login name.
        return getRealName().isEmpty() ? getLoginName() : getRealName();
    }
}
