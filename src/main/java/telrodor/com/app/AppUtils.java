package telrodor.com.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Helpers that query PackageManager for icons, install state and the installed-app list; each
 * swallows lookup errors and returns a fallback.
 */
public class AppUtils {
    /**
     *
     * @param context the calling context.
     * @param packageName the application packageName for which the icon will be returned.
     * @return the icon, the default activity icon if the package is not found, or null on error.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        PackageManager pkgManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
            if (context != null) {
                pkgManager = context.getPackageManager();
                icon = pkgManager.getApplicationIcon(appInfo);
                if (icon == null) {
                    icon = pkgManager.getDefaultActivityIcon();
                }
                // Always passes 100 by 100 to DeviceUtils.shrinkDrawable, for both the app icon
                // and the default one.
                icon = DeviceUtils.shrinkDrawable(context, icon, 100, 100);
            }
        } catch(OutOfMemoryError oem) {
            oem.printStackTrace();
        } catch(RuntimeException rte) {
            rte.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            icon = pkgManager.getDefaultActivityIcon();
        }
        return icon;
    }

    /**
     *
     * @param packageName the package name to check.
     * @param context the calling context.
     * @return true if the package is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        boolean isInstalled = false;
        // A null or empty package name returns false without asking PackageManager.
        if (packageName != null && !packageName.isEmpty()) {
            if (context != null) {
                PackageManager pkgManager = context.getPackageManager();
                try {
                    pkgManager.getPackageInfo(packageName, 0);
                    isInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                } catch (RuntimeException rte) {
                    isInstalled = false;
                }
            }
        }
        return isInstalled;
    }

    /**
     * @param context the calling context.
     * @return a list of the installed applications on the device or null if unavailable.
     */
    public static List<ApplicationInfo> getInstalledApplications(Context context) {
        List<ApplicationInfo> list = null;
        if (context != null) {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                // Each entry carries its meta-data and permissions; the result is null when there
                // is no context or manager.
                list = manager.getInstalledApplications(
                        PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
            }
        }
        return list;
    }
}
