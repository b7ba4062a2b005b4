package permission;

import android.content.Context;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionUtil {

    // Returns 0 if granted, -1 if the permission is denied, -2 if its app op is denied.
    public static int checkAppPermission(Context context, String permission, int pid, int uid, String state) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        if (state == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            state = packagesForUid[0];
        }
        return AppOpsManagerCompat.noteProxyOpNoThrow(context, op, state) != 0 ? -2 : 0;
    }

    public static int checkPermissionForPackage(Context context, String permission) {
        return checkAppPermission(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
    }
}
