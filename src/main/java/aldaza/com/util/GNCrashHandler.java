/*
 * Records uncaught exceptions to a crash log and uploads that log on the next start. The
 * constructor checks the saved GNCrash flag. If a previous crash left a non-empty log on external
 * storage, it zips and uploads that log before opening the log for this run. Init installs this
 * object as the default uncaught-exception handler and keeps the previous one. uncaughtException
 * writes the thread, stack trace and device details, sets the flag, and then calls that previous
 * handler. GNCrashReportHandler deletes the uploaded zip whether the upload succeeds or fails.
 */
package aldaza.com.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import aldaza.osp.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;

/**
 * 这个类主要是为了实现故障自动收集，当程序发生故障的时候会将故障信息写入到文件中，这些
 * 信息包括：线程信息、StackTrace、设备信息。
 */
public class GNCrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = GNCrashHandler.class.getSimpleName();
	public static final String CRASH_REPORT_KEY = "GNCrash";

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private GNFileLog mCrashLog;
	private Context mContext;

	public GNCrashHandler(Context context) {
		mContext = context;

		GNConfigHelper config = GNConfigHelper.getInstance(mContext);
		// True only after uncaughtException ran in an earlier run and ReportCrashLog has not
		// cleared it since.
		boolean bUserExit = config.loadBool(CRASH_REPORT_KEY);
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
			"/aldaza_osp/GNCrash.log";
		File file = new File(path);
		// 上次崩溃留下了日志时，本次启动压缩并上传它
		if (bUserExit && file.length() > 0) {
			ReportCrashLog(path);
		}

		mCrashLog = new GNFileLog("GNCrash.log");
		mCrashLog.InitLog(32);
	}

	/**
	 * 将本类设置为默认的异常处理器
	 */
	public void Init() {
		// Init must run before any crash is handled, since uncaughtException passes every
		// exception on to the handler saved here.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 恢复原来的异常处理器
	 * @param context
	 */
	public void Reset(Context context) {
		// Puts back the handler saved by Init, so this object stops receiving uncaught exceptions.
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
	}

	@Override
	public void uncaughtException(Thread thr, Throwable ex) {
		Resources resource = mContext.getResources();
		DisplayMetrics metrics = resource.getDisplayMetrics();

		mCrashLog.Log("\nuncaughtException:ThreadID="+thr.getId()+",Name="+thr.getName());
		mCrashLog.Log(ex);

		StringBuffer buf = new StringBuffer(256);
		buf.append("\nException Device Info:");
		buf.append("\nSDK Version:"+Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE);
		buf.append("\nProduct:"+Build.PRODUCT);
		buf.append("\nMODEL:"+Build.MODEL);
		buf.append("\nCPU_ABI:"+Build.CPU_ABI);
		buf.append("\nDisplay:"+Build.DISPLAY);
		buf.append("\nDevice:"+Build.DEVICE);
		buf.append("\nHardware:"+Build.HARDWARE);
		buf.append("\nManufacturer"+Build.MANUFACTURER);
		buf.append("\nBrand:"+Build.BRAND);
		buf.append("\nTags:"+Build.TAGS);
		buf.append("\nUser:"+Build.USER);
		buf.append("\n");
		buf.append("\nWidth:"+metrics.widthPixels+";Height:"+metrics.heightPixels);
		buf.append("\nDensity:"+metrics.density+";DPI:"+metrics.densityDpi);

		buf.append("\n\n");
		String sDatas = buf.toString();
		mCrashLog.Log(sDatas);
		// The log is closed before the flag is saved and the exception is passed on, since the
		// default Android handler ends the process.
		mCrashLog.close();

		GNConfigHelper config = GNConfigHelper.getInstance(mContext);
		// Setting the flag makes the next constructor call upload this log.
		config.saveBool(CRASH_REPORT_KEY, true);

		mDefaultHandler.uncaughtException(thr, ex);
	}

	private void ReportCrashLog(String sCrashLog) {
		int iBuffer = 1024;
		byte data[] = new byte[iBuffer];
		FileInputStream fileIn = null;
		ZipOutputStream zos = null;

		//压缩文件
		//日期字符串
		SimpleDateFormat simDate = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		// The zip sits next to the log with a timestamp suffix: ".../aldaza_osp/GNCrash.log"
		// becomes ".../aldaza_osp/GNCrash_" plus fourteen digits plus ".Zip", holding one entry
		// named "GNCrash.log".
		String zipName = sCrashLog.substring(0, sCrashLog.lastIndexOf('.')) +
			simDate.format(new Date()) + ".Zip";
		String entryName = sCrashLog.substring(sCrashLog.lastIndexOf('/') + 1);

		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipName)));
			ZipEntry zentry = new ZipEntry(entryName);
			zos.putNextEntry(zentry);

			fileIn = new FileInputStream(sCrashLog);
			int offset;
			while ((offset = fileIn.read(data)) > 0) {
				zos.write(data, 0, offset);
			}

			zos.closeEntry();
			zos.flush();
			fileIn.close();

			// Truncates the log to a single newline after zipping; the file stays one byte long,
			// so it is the cleared flag that stops a repeat upload.
			FileWriter w = new FileWriter(sCrashLog);
			w.write('\n');
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}

				if (fileIn != null) {
					fileIn.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		//上传文件
		File file = new File(zipName);
		// Uploads only when zipping produced a non-empty file.
		if (file.exists() && (file.length()>0)) {
			try {
				//上传文件到服务器上
				AsyncHttpClient httpClient = new AsyncHttpClient();
				httpClient.setTimeout(10000);

				String sUrl = mContext.getString(R.string.aldaza_feedback);
				RequestParams reqpar = new RequestParams();
				reqpar.add("version", mContext.getString(R.string.version));
				reqpar.add("productName", mContext.getString(R.string.product_name));
				reqpar.put("logfileName", new File(zipName));
				// The post is asynchronous, so the flag below is cleared as soon as the request is
				// queued, not when the upload finishes.
				httpClient.post(mContext, sUrl, reqpar, new GNCrashReportHandler(zipName));

				GNConfigHelper config = GNConfigHelper.getInstance(mContext);
				config.saveBool(CRASH_REPORT_KEY, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs the status and any body when the upload ends, then deletes the zip named at
	 * construction in both the success and failure cases.
	 */
	public class GNCrashReportHandler extends AsyncHttpResponseHandler {
		private String mDeleteFile;

		public GNCrashReportHandler(String filename) {
			mDeleteFile = filename;
		}

		@Override
		public void onSuccess(int status, Header[] headers, byte[] body) {
			//上传文件成功 只做日志
			String sInfo;
			if (body == null) {
				sInfo = "onSuccess:" + status;
			} else {
				sInfo = "onSuccess:" + status + ";"+new String(body);
			}
			Log.i("CrashReport", sInfo);
			File file = new File(mDeleteFile);
			file.delete();
		}

		@Override
		public void onFailure(int status, Header[] headers, byte[] body,
			Throwable error) {
			//上传文件失败 只做日志
			String sInfo = "onFailure:" + status + ";";
			if (body != null) {
				sInfo += new String(body)+";";
			}
			if (error != null) {
				sInfo += error.toString();
			}

			Log.i("CrashReport", sInfo);
			File file = new File(mDeleteFile);
			file.delete();
		}
	}
}
