package compat;

import android.content.pm.PackageInstaller;
import android.os.Build;

public final class InstallerCompat {
    // From API 31 an update of this app may be installed without asking the user.
    public static void prepareSessionParams(PackageInstaller.SessionParams params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
    }
}
