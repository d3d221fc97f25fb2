/*
 * Dialog task for installing a package. If the package named by the package parameter is already
 * installed, the task finishes at once. Otherwise it launches the PackageActivity dialog with the
 * expected MD5, package name and storage location added to the intent.
 */
package com.wiyun.pay.install;

import android.content.Intent;

import com.wiyun.common.WiCommon;
import com.wiyun.pay.core.PayContext;
import com.wiyun.pay.dialog.PayDialogLauncher;
import com.wiyun.pay.util.ApkInstaller;

/**
 * Launches the package download activity unless the package is already
 * installed.
 */
public class PackageInstallDialog extends PayDialogLauncher {

    @Override
    public void handle(PayContext context) {
        String packageName = getParam("package");
        if (ApkInstaller.isInstalled(WiCommon.getContext(), packageName)) {
            // Package already installed.
            finish();
        } else {
            super.handle(context);
        }
    }

    @Override
    protected String getDialogName() {
        return "PackageActivity";
    }

    @Override
    protected void addExtras(Intent i) {
        // Keeps the base class extras, then adds the install keys that ApkDownloadActivity reads
        // as apkmd5, apkpackage and apklocation.
        super.addExtras(i);
        i.putExtra("apkmd5", getParam("md5"));
        i.putExtra("apkpackage", getParam("package"));
        i.putExtra("apklocation", getParam("location"));
    }

}
