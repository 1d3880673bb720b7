/*
 * Reads a system property to detect whether a ro.miui.ui.version.name value is set, builds an
 * intent for the matching permission editor screen, and checks camera and microphone app-op modes.
 * The mode checks reach AppOpsManager's checkOp and its constants through reflection, using
 * fallback constant values when a field cannot be read. Both checks report allowed whenever
 * anything throws, so callers treat an unknown state as granted.
 */
package com.brivanix.kuaiya.ui.activity.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MiuiPermissionUtils {

    public static String getMiuiVersion() {
        // Null when the property cannot be read through reflection; an unset property comes back
        // as whatever SystemProperties.get returns for it.
        return SystemPropertiesReader.getSystemProperty("ro.miui.ui.version.name");
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getMiuiVersion());
    }

    /**
     * Returns null when the version property is empty or when no installed activity resolves the
     * intent. Version "V5" targets a class in the settings package and passes the app uid; any
     * other version targets the security center and passes the package name.
     */
    public static Intent getPermissionEditorIntent(Context context) {
        Intent intent = null;
        String version = getMiuiVersion();
        if (!TextUtils.isEmpty(version)) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            if ("V5".equals(version)) {
                intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
                intent.putExtra("extra_package_uid", context.getApplicationInfo().uid);
            } else {
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", context.getPackageName());
            }
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
                intent = null; // no activity handles it
            }
        }
        return intent;
    }

    /**
     * Reads a public static int field of AppOpsManager by name; a missing or inaccessible field,
     * or any other exception, yields defInt. The object argument to getInt is ignored for a static
     * field.
     */
    private static int getAppOpsConstant(String name, int defInt) {
        int val = defInt;
        try {
            Class cls = AppOpsManager.class;
            Field field = cls.getField(name);
            val = field.getInt(cls);
        } catch (Exception e) {

        }
        return val;
    }

    /**
     * Calls checkOp(op, uid, packageName) reflectively and returns the raw mode; lookup and
     * invocation failures propagate to the caller.
     */
    private static int checkOpMode(AppOpsManager appOpsManager, int op, Context context) throws Exception {
        Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
        return ((Integer) method.invoke(appOpsManager, op, context.getApplicationInfo().uid, context.getPackageName())).intValue();
    }

    /**
     * Only a mode exactly equal to MODE_ALLOWED counts as allowed; any other mode gives false, and
     * any Throwable gives true.
     */
    public static boolean isCameraAllowed(Context context) {
        boolean allowed = true;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int OP_CAMERA = getAppOpsConstant("OP_CAMERA", 26);
            int MODE_ALLOWED = getAppOpsConstant("MODE_ALLOWED", 0);
            if ((checkOpMode(appOpsManager, OP_CAMERA, context) != MODE_ALLOWED)) {
                allowed = false;
            }
            return allowed;
        } catch (Throwable e) {
            return true;
        }

    }

    /**
     * Same rule as isCameraAllowed, applied to the record-audio op.
     */
    public static boolean isRecordAudioAllowed(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int OP_RECORD_AUDIO = getAppOpsConstant("OP_RECORD_AUDIO", 27);
            int MODE_ALLOWED = getAppOpsConstant("MODE_ALLOWED", 0);
            if ((checkOpMode(appOpsManager, OP_RECORD_AUDIO, context) != MODE_ALLOWED)) {
                return false;
            }
        } catch (Throwable e) {
            return true;
        }
        return true;
    }
}
