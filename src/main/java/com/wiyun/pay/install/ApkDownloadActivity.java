/*
 * Progress dialog activity that downloads an apk from the dialog URL, checks it, starts its
 * installation, and then confirms once the package is really installed. The first confirm press
 * starts a background thread. That thread writes to a download folder on external storage, or to
 * the app cache if allowed. It then verifies the archive's package name and optional MD5, records
 * its version, and hands the file to ApkInstaller. Later confirm presses compare the installed
 * version code with the downloaded one, and either send ok or alternate between offering the
 * install and retrying it. Cancellation reaches the download thread through the cancelled flag,
 * which is guarded by the activity's monitor.
 */
package com.wiyun.pay.install;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.wiyun.common.WiCommon;
import org.apache.commons.codec.digest.DigestUtils;
import com.wiyun.common.utils.NetworkUtilities;
import com.wiyun.common.utils.Utilities;
import com.wiyun.pay.dialog2.ProgressDialogActivity;
import com.wiyun.pay.util.ApkInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads, verifies and installs the apk of the requested package.
 */
public class ApkDownloadActivity extends ProgressDialogActivity {

    /**
     * Expected MD5 hex from the intent; when empty the checksum step is skipped. It is compared
     * exactly against a lowercase digest, so only a lowercase value can match.
     */
    String apkMd5 = null;

    /**
     * Package the archive must declare, compared ignoring case, and later looked up to confirm the
     * installation.
     */
    String packageName = null;

    /**
     * Cleared when location is external, which forbids falling back to the app cache if there is
     * no external storage.
     */
    boolean allowCacheInstall = true;

    /**
     * Version code read from the downloaded archive; the installed package must match it exactly.
     */
    int versionCode;

    String versionName;

    /**
     * Set by the download thread once the file is ready and installation has started; it switches
     * onRequestSending from downloading to checking.
     */
    boolean installed = false;

    /**
     * True while the download thread runs; it makes cancel ask for confirmation first.
     */
    boolean downloading = false;

    /**
     * Written under the activity lock and polled by the download loop to stop the transfer.
     */
    boolean cancelled = false;

    /**
     * Alternates on each failed check: when false the next failure offers the install, and when
     * true the next press reinstalls.
     */
    boolean installPending = false;

    /**
     * Downloaded archive, kept for reinstall attempts.
     */
    File apkFile = null;

    @Override
    protected void onBuildExtra(Intent intent, LinearLayout root) {
        super.onBuildExtra(intent, root);
        apkMd5 = intent.getStringExtra("apkmd5");
        packageName = intent.getStringExtra("apkpackage");
        String location = intent.getStringExtra("apklocation");
        // Any value other than external, including none, keeps the cache fallback allowed.
        if (!TextUtils.isEmpty(location) && location.equals("external")) {
            allowCacheInstall = false;
        }
    }

    @Override
    protected void sendCancel() {
        // While a download runs the user must confirm first; otherwise the cancel happens at once.
        if (downloading) {
            new AlertDialog.Builder(activity).setTitle("\u53d6\u6d88\u4e0b\u8f7d")
                    .setMessage("\u662f\u5426\u73b0\u5728\u53d6\u6d88\u4e0b\u8f7d\uff1f")
                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDownload();
                        }
                    }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing here
                        }
                    }).create().show();
        } else {
            cancelDownload();
        }
    }

    private void cancelDownload() {
        // Sets the flag under the same lock the download loop reads it with, then lets the base
        // class cancel.
        synchronized (this) {
            cancelled = true;
        }
        super.sendCancel();
    }

    @Override
    protected void onRequestSending() {
        // Once installation has started, the confirm button checks the install instead of
        // downloading again.
        if (installed) {
            boolean installFail = false;
            PackageManager pm = WiCommon.getContext().getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                // Only an exact version match counts; a different version of the same package is
                // treated as not installed.
                if (pi.versionCode == versionCode) {
                    sendOk();
                } else {
                    showMessage("\u8fd8\u672a\u5b89\u88c5\u5b8c\u6bd5\u3002");
                    installFail = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                showMessage("\u8fd8\u672a\u5b89\u88c5\u5b8c\u6bd5\u3002");
                installFail = true;
            }
            // Example: the first failed check changes the button to the install text and sets
            // installPending to true. The next failed press reinstalls apkFile and restores the ok
            // text.
            if (installFail) {
                if (installPending) {
                    // install again and restore the button text
                    ApkInstaller.install(WiCommon.getContext(), apkFile.getAbsolutePath());
                    confirmButton.setText("\u786e\u5b9a");
                    installPending = false;
                } else {
                    // let the button offer the installation
                    confirmButton.setText("\u5b89\u88c5");
                    installPending = true;
                }
            }
            return;
        }

        super.onRequestSending();
        downloading = true;
        showMessage("\u6b63\u5728\u4e0b\u8f7d\u5b89\u88c5\u5305...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getUrl();
                // Hashing the URL gives a stable file name, so repeated downloads of one URL reuse
                // the same file.
                String filename = DigestUtils.md5Hex(url) + ".apk";
                String errorMessage = null;
                boolean error = false;
                File apk = null;
                HttpClient hc = null;
                // Labeled block: each failure records a message and breaks out, which still runs
                // the cleanup in finally and then the error path below.
                download: try {
                    File data;
                    long sdAvailable = 0;
                    if (Utilities.hasExternalStorage()) {
                        File sdroot = Environment.getExternalStorageDirectory();
                        StatFs statFs = new StatFs(sdroot.getAbsolutePath());
                        long blocks = statFs.getAvailableBlocks();
                        long blockSize = statFs.getBlockSize();
                        // Free bytes; for example 1000 blocks of 4096 bytes give 4096000. It stays
                        // 0 without external storage, which disables the space check.
                        sdAvailable = blocks * blockSize;
                        File downloadDir = new File(sdroot, "wiyundownload");
                        if (!downloadDir.exists()) {
                            downloadDir.mkdir();
                        }
                        // An unmounted card ends the attempt with an error, even though the folder
                        // creation was attempted first.
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            errorMessage = "\u5b58\u50a8\u5361\u4e0d\u53ef\u7528\uff0c\u8bf7\u5148\u6253\u5f00\u5b58\u50a8\u5361";
                            error = true;
                            break download;
                        }

                        data = new File(downloadDir, filename);
                    } else if (allowCacheInstall) {
                        data = WiCommon.getContext().getCacheDir();
                        data = new File(data, filename);
                    } else {
                        errorMessage = "\u60a8\u7684\u624b\u673a\u4e0a\u6ca1\u6709\u5b58\u50a8\u5361\u6216\u8005\u5b58\u50a8\u5361\u4e0d\u53ef\u7528";
                        error = true;
                        break download;
                    }
                    // remembered so that a failed download gets removed
                    apk = data;
                    try {
                        // A stale file from an earlier attempt is removed so the download starts
                        // fresh.
                        if (data.exists()) {
                            data.delete();
                        }
                        hc = NetworkUtilities.createBetterHttpClient(30000);
                        HttpResponse resp = hc.execute(new HttpGet(url));
                        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            errorMessage = "\u5b89\u88c5\u5305\u4e0b\u8f7d\u9519\u8bef";
                            error = true;
                            break download;
                        }
                        // -1 when the server sends no Content-Length, e.g. a chunked reply
                        long bytesTotal = resp.getEntity().getContentLength();
                        // The check runs only on external storage; an unknown length of -1 never
                        // exceeds the free space, so it passes.
                        if (sdAvailable > 0 && sdAvailable < bytesTotal) {
                            errorMessage = "SD\u7a7a\u95f4\u4e0d\u591f\u65e0\u6cd5\u4e0b\u8f7d";
                            error = true;
                            break download;
                        }
                        try (InputStream is = resp.getEntity().getContent();
                                FileOutputStream fos = new FileOutputStream(data)) {

                            long bytesRead = 0;
                            int n;
                            byte[] buf = new byte[1024];
                            int sent = 0;
                            // One percent of the total; for example 250000 bytes give 2500. With
                            // an unknown length this is 0, and the bytesTotal check below keeps
                            // progress from being reported.
                            int progressStep = (int) (bytesTotal / 100);
                            while ((n = is.read(buf)) >= 0) {
                                // Zero-length reads write nothing and are skipped.
                                if (n == 0) {
                                    continue;
                                }
                                fos.write(buf, 0, n);
                                bytesRead += n;
                                // The chunk is written before the cancel check, so a cancelled
                                // download leaves a partial file that the error path deletes.
                                synchronized (ApkDownloadActivity.this) {
                                    if (cancelled) {
                                        break;
                                    }
                                }
                                sent += n;
                                // Reports once at least one percent has arrived since the last
                                // report; for example 5000 bytes read of 250000 reports 2.
                                if (bytesTotal > 0 && sent >= progressStep) {
                                    sent = 0;
                                    updateProgress((int) (bytesRead * 100 / bytesTotal));
                                }
                            }
                        }

                        // A cancel that arrives after the loop has ended still lands here and
                        // discards the complete file.
                        if (cancelled) {
                            errorMessage = "\u4e0b\u8f7d\u4e2d\u65ad";
                            error = true;
                            break download;
                        }

                        PackageInfo pi = WiCommon.getContext().getPackageManager()
                                .getPackageArchiveInfo(data.getAbsolutePath(),
                                        PackageManager.GET_CONFIGURATIONS);
                        // A null result means the file could not be parsed as an apk.
                        if (pi == null) {
                            errorMessage = "\u5b89\u88c5\u5305\u5df2\u635f\u574f";
                            error = true;
                            break download;
                        }
                        // Rejects an archive that declares a package other than the requested one.
                        if (!pi.packageName.equalsIgnoreCase(packageName)) {
                            errorMessage = "\u5b89\u88c5\u5305\u4e0d\u4e00\u81f4";
                            error = true;
                            break download;
                        }
                        versionCode = pi.versionCode;
                        versionName = pi.versionName;
                        if (!TextUtils.isEmpty(apkMd5)) {
                            String downloadedMd5;
                            try (FileInputStream fis = new FileInputStream(data)) {
                                downloadedMd5 = DigestUtils.md5Hex(fis).toLowerCase();
                            }
                            if (!downloadedMd5.equals(apkMd5)) {
                                errorMessage = "\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25";
                                error = true;
                                break download;
                            }
                        }
                        // A message is set but error is false, so it is never shown and the
                        // install path below runs.
                        errorMessage = "\u5b89\u88c5\u5305\u4e0b\u8f7d\u9519\u8bef";
                        error = false;
                    } catch (Exception e) {
                        // Any HTTP, I/O or parsing exception during the download becomes the
                        // generic download error.
                        errorMessage = "\u5b89\u88c5\u5305\u4e0b\u8f7d\u9519\u8bef";
                        error = true;
                    }
                } catch (Exception e) {
                    // The outer catch covers the storage checks; the exception text is shown
                    // directly and may be null.
                    errorMessage = e.getMessage();
                    error = true;
                } finally {
                    if (hc != null) {
                        // Runs on every exit, including breaks out of the labeled block, so the
                        // client's connections are always shut down.
                        hc.getConnectionManager().shutdown();
                    }
                    // Cleared before the result is handled, so from here on a cancel press cancels
                    // without asking.
                    downloading = false;
                }
                if (error) {
                    // Removes partial or rejected files; apk is still null when a storage check
                    // failed before a file was chosen.
                    if (apk != null && apk.exists()) {
                        apk.delete();
                    }
                    showError(errorMessage);
                    return;
                }
                if (apk.exists()) {
                    // Set before the install starts, so the next confirm press checks the
                    // installation instead of downloading.
                    installed = true;
                    apkFile = apk;
                    ApkInstaller.install(WiCommon.getContext(), apk.getAbsolutePath());
                    showMessage("\u6b63\u5728\u5b89\u88c5\u3002\u5b89\u88c5\u5b8c\u6bd5\u70b9\u51fb\u786e\u5b9a\u7ee7\u7eed");
                    // Button changes must run on the UI thread; enabling the button lets the user
                    // confirm after installing.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmButton.setText("\u786e\u5b9a");
                            confirmButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }
}
