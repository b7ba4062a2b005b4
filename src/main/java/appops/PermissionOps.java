package appops;

import android.app.AppOpsManager;
import android.content.Context;

public final class PermissionOps {

    // The app op that guards the permission, or null where none does.
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    // Notes the op for the package and returns its mode (0 is allowed).
    public static int noteProxyOpNoThrow(Context context, String op, String packageName) {
        return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
    }
}
