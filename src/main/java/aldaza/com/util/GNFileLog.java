/*
 * Appends timestamped lines to a named file on external storage, opening the writer lazily and
 * flushing every line; InitLog deletes the file once it passes a size limit, and close releases
 * the writer so the next Log reopens it.
 */
package aldaza.com.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件日志: 在 <外部存储>/aldaza_osp/<name> 末尾追加带时间的行。
 */
public class GNFileLog {
    private File mFile;
    private FileWriter mWriter;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public GNFileLog(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "aldaza_osp");
        dir.mkdirs();
        mFile = new File(dir, name);
    }

    /** 日志超过 kb 千字节时清空，重新记录 */
    public synchronized void InitLog(int kb) {
        // The long multiply keeps large limits from overflowing: kb 512 gives 524288 bytes.
        // Closing first makes the next Log open a new file.
        if (mFile.length() > kb * 1024L) {
            close();
            mFile.delete();
        }
    }

    public synchronized void Log(String msg) {
        try {
            if (mWriter == null) {
                mWriter = new FileWriter(mFile, true);
            }
            mWriter.write(mFormat.format(new Date()) + " " + msg + "\n");
            mWriter.flush();
        } catch (Exception e) {
        }
    }

    /** 记录异常的堆栈 */
    public void Log(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        // The whole trace becomes one entry, so only its first line carries the timestamp.
        Log(sw.toString());
    }

    public synchronized void close() {
        try {
            if (mWriter != null) {
                mWriter.close();
            }
        } catch (Exception e) {
        }
        mWriter = null;
    }
}
