/*
 * Shows the app's version on an about screen and lets the user check for, download and install an
 * update through the shared GNUpdate instance. onCreate fills the labels and shows a marker when
 * an update is already known. A tap on the check row runs StartCheckVersion, which takes one of
 * three paths: no update, an update already downloaded (show its feature notes and offer to
 * install), or an update not yet downloaded (start it and show a progress dialog fed by a
 * CheckDownloadProgress polling thread). That thread's stop flag is set by the dialog's cancel
 * button and by onDestroy.
 */
package aldaza.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import aldaza.com.util.GNUpdate;
import aldaza.com.util.GNUtilFunction;
import aldaza.osp.android.R;

import java.io.File;
import java.util.Locale;

// GNAboutActivity 显示app版本号，并检查新版本
public class GNAboutActivity extends Activity implements View.OnClickListener {
    private TextView mAboutText;
    private TextView mTitle;
    private ImageButton mGoBack;
    private TextView mVersionNumber;
    private ImageView mNewVersionImg;

    private View mCheckNewVersion;

    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system is recreating the activity; it hands off to
        // GNUtilFunction.ReLogin and returns before any view or mUpdate is set, so no click
        // handler is wired in that case.
        if (savedInstanceState != null) {
            GNUtilFunction.ReLogin(this);
            return;
        }

        setContentView(R.layout.about);

        mGoBack = findViewById(R.id.left_button);
        mGoBack.setOnClickListener(this);

        mTitle = findViewById(R.id.titleText);
        mTitle.setText(getString(R.string.about) + " " + getString(R.string.app_name));

        mAboutText = findViewById(R.id.about_version_text);
        // The two string resources are joined with no separator between them.
        mAboutText.setText(getString(R.string.android_version) + getString(R.string.version));

        mCheckNewVersion = findViewById(R.id.about_new_version);
        mCheckNewVersion.setOnClickListener(this);
        mNewVersionImg = findViewById(R.id.new_version_img);
        //显示当前版本
        mVersionNumber = findViewById(R.id.version_number);
        mVersionNumber.setText(R.string.version);

        mUpdate = GNUpdate.getInstance(this);
        // The marker reflects hasNewVersion only at creation; nothing on this screen refreshes it
        // after a check.
        if (mUpdate.hasNewVersion()) {
            mNewVersionImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_button) {
            finish();
        } else if (id == R.id.about_new_version) {
            StartCheckVersion();
        }
    }

    private void StartCheckVersion() {
        if (mUpdate.hasNewVersion()) {
            // VerifyDownloadApk decides between offering the already-downloaded package and
            // downloading it now.
            if (mUpdate.VerifyDownloadApk()){
                String new_feature = mUpdate.getNewFeature();

                // The choice uses the device's country code, lowercased, not its language: a
                // country of "CN" selects the "zh" notes, and every other country selects "en".
                String country = Locale.getDefault().getCountry();
                String language = country.toLowerCase(Locale.getDefault());
                String desire = "en";
                if (language.equals("cn")) {
                    desire = "zh";
                }

                // Parsing finds the first occurrence of the tag, skips its two characters, keeps
                // what follows the next '{', and ends one character before the first '}' after
                // that, so that character is dropped as well.
                int start = new_feature.indexOf(desire);
                new_feature = new_feature.substring(start + 2);
                start = new_feature.indexOf('{');
                new_feature = new_feature.substring(start + 1);
                int end = new_feature.indexOf('}') - 1;
                new_feature = new_feature.substring(0, end);

                // The limit of -1 keeps trailing empty pieces, so "A|B|" gives "A", "B" and "" and
                // the loop builds "A\nB\n\n".
                String[] newed = new_feature.split("\\|",-1);

                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < newed.length; ++i) {
                    buffer.append(newed[i]);
                    buffer.append("\n");
                }

                new_feature = buffer.toString();
                // The new_feature resource is a format pattern that receives the joined note
                // lines.
                String messae = String.format(getResources().getString(R.string.new_feature), new_feature);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
                builder.setMessage(messae);
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The downloaded file goes to the system package installer through an
                        // ACTION_VIEW intent with the APK MIME type and a file Uri.
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(new File(mUpdate.getDownloadApk())),"application/vnd.android.package-archive");
                        startActivity(install);
                    }
                });
                builder.show();
            } else {
                // The dialog is determinate on a 0 to 100 scale to match the percentage the thread
                // computes, and it cannot be dismissed by back or an outside touch, so the cancel
                // button is the only way out.
                mProgress = new ProgressDialog(this);
                mProgress.setIcon(R.drawable.icon_log);
                mProgress.setTitle(R.string.info_tip);
                mProgress.setMessage(getString(R.string.download_new));
                mProgress.setIndeterminate(false);
                mProgress.setMax(100);
                mProgress.setProgress(0);
                mProgress.setCancelable(false);
                mProgress.setCanceledOnTouchOutside(false);
                mProgress.setButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ends only the polling thread; nothing here stops the download in
                        // mUpdate, so a later tap finds isApkDownloading true and polls the same
                        // file again.
                        if (mDownlaodThread != null) {
                            mDownlaodThread.mbStop = true;
                            mDownlaodThread = null;
                        }

                        dialog.dismiss();
                    }
                });

                mProgress.show();
                // The dialog is shown before the thread starts because the thread writes to
                // mProgress as soon as it runs.
                mDownlaodThread = new CheckDownloadProgress();
                mDownlaodThread.start();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon_log).setTitle(R.string.info_tip);
            builder.setMessage(R.string.check_current_new);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    class CheckDownloadProgress extends Thread {
        /**
         * Volatile so that a stop set on the UI thread is seen by the polling loop; the flag is
         * checked only between passes.
         */
        public volatile boolean mbStop = false;
        @Override
        public void run() {
            // Any exception, including an interrupt during a sleep, ends the thread with nothing
            // shown to the user.
            try {
                // A download is started only if none is already running; the one-second pause
                // gives it time to begin before the file length is read.
                if (!mUpdate.isApkDownloading()) {
                    mUpdate.StartDownloadApk();
                    Thread.sleep(1 * 1000);
                }

                long all_file_len = mUpdate.getUpgradeFileLen();
                File obj = new File(mUpdate.getDownloadApk());
                long current_file_len = 0;
                while (!mbStop) {
                    Thread.sleep(500);

                    current_file_len = obj.length();
                    // Integer percentage: 5,000,000 of 20,000,000 bytes gives 25. With two 500 ms
                    // sleeps, the bar updates about once a second.
                    current_file_len = (current_file_len * 100 / all_file_len);
                    mProgress.setProgress((int)current_file_len);

                    Thread.sleep(500);
                }

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The polling thread ends with the screen; the download itself goes on.
        if (mDownlaodThread != null) {
            mDownlaodThread.mbStop = true;
        }
        super.onDestroy();
    }

    /**
     * The current polling thread, or null after the user cancels.
     */
    private CheckDownloadProgress mDownlaodThread;
    private GNUpdate mUpdate;
}
