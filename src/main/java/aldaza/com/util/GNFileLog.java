package aldaza.com.util;

// SKELETON: replaced by the web work (issue 3)
public class GNFileLog {
    public GNFileLog(String name) { }
    public void InitLog(int kb) { }
    public void Log(String msg) { }
    public void Log(Throwable e) { }
    public void close() { }
}
