/*
 * Mutable record for one row of the recent-remote list. It holds the login user JID, remote ID,
 * user name, last remote time and remarks. Each field has a plain getter/setter pair with no
 * validation, so any field may be null or empty.
 */
package aldaza.remote;

/**
 * One row of the recent remote list.
 */
public class RemoteItem
{
    private String loginUserJid;
    private String remoteId;
    private String userName;
    /**
     * Stays 0 until it is set; nothing here fixes its unit.
     */
    private long lastRemoteTime;
    private String remarks;

    public String getLoginUserJid()
    {
        return loginUserJid;
    }

    public void setLoginUserJid(String loginUserJid)
    {
        this.loginUserJid = loginUserJid;
    }

    public String getRemoteId()
    {
        return remoteId;
    }

    public void setRemoteId(String remoteId)
    {
        this.remoteId = remoteId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public long getLastRemoteTime()
    {
        return lastRemoteTime;
    }

    public void setLastRemoteTime(long lastRemoteTime)
    {
        this.lastRemoteTime = lastRemoteTime;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }
}
