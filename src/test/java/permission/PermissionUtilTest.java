/*
 * Tests PermissionUtil's return codes as the checks trace them: 0 when the permission is granted
 * and its app op allows it, -1 when the permission isn't granted, and -2 when it is granted but
 * the camera app op is set to ignored. denyOp always sets the mode for the current process's uid,
 * for whichever package name it is given.
 */
package permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void denyOp(String packageName) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), packageName, AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void checkPermissionForPackage() {
        // CAMERA hasn't been granted yet, so the check returns -1.
        assertEquals(-1, PermissionUtil.checkPermissionForPackage(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        assertEquals(0, PermissionUtil.checkPermissionForPackage(app, Manifest.permission.CAMERA));
        assertEquals(0, PermissionUtil.checkPermissionForPackage(app, Manifest.permission.INTERNET));
        denyOp(app.getPackageName());
        assertEquals(-2, PermissionUtil.checkPermissionForPackage(app, Manifest.permission.CAMERA));
    }

    @Test
    public void withNoPackageNameTheUidsFirstPackageIsChecked() {
        int uid = 10123;
        shadowOf(app).grantPermissions(Process.myPid(), uid, Manifest.permission.CAMERA);
        // No package is registered for uid 10123 yet, so the check returns -1 even though CAMERA
        // was granted for that pid and uid.
        assertEquals(-1, PermissionUtil.checkAppPermission(app, Manifest.permission.CAMERA, Process.myPid(), uid, null));

        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.example.first", "com.example.second");
        // Denying only the second package leaves the result at 0, because the first package listed
        // for the uid is the one checked.
        denyOp("com.example.second");
        assertEquals(0, PermissionUtil.checkAppPermission(app, Manifest.permission.CAMERA, Process.myPid(), uid, null));
        denyOp("com.example.first");
        assertEquals(-2, PermissionUtil.checkAppPermission(app, Manifest.permission.CAMERA, Process.myPid(), uid, null));
    }
}
