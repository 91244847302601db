/*
 * Decides whether a caller may connect. The system UID and this process's UID pass at once. Any
 * other package passes only when the package manager reports that its signatures match this app's
 * package.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

/**
 * Decides which callers may browse the media service: the system, this app, and packages signed
 * with this app's certificate.
 */
public class PackageValidator {
    private static final String TAG = "PackageValidator";
    private final String mPackageName;

    public PackageValidator(Context context) {
        // Only the package name is kept, not the context.
        mPackageName = context.getPackageName();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.SYSTEM_UID || callingUid == Process.myUid()) {
            return true;
        }
        // Any result other than SIGNATURE_MATCH counts as a refusal and is logged, including the
        // result for a package the manager does not know.
        boolean allowed = context.getPackageManager().checkSignatures(mPackageName, callingPackage)
                == PackageManager.SIGNATURE_MATCH;
        if (!allowed) {
            Log.w(TAG, "Caller " + callingPackage + " (uid " + callingUid + ") is not signed with this app's certificate");
        }
        return allowed;
    }
}
