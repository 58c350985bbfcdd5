/*
 * Static helpers that query memory through ActivityManager: one process's PSS, the device's
 * available memory and its total memory. getTotalMemory chooses its source by API level and uses
 * MemoryInfoReader on older releases. Each method returns 0 when its source gives nothing.
 */
package telrodor.com.simplibooster.CPU;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import telrodor.com.app.MemInfo;
import telrodor.com.app.MemoryInfoReader;

/**
 * Helper class to query android processes
 * for various memory usage statistics.
 *
 */
public class MemoryUtil
{
    /**
     * getTotalPss reports kilobytes, so multiplying by 1024 gives bytes, and the long literal
     * keeps that product in long arithmetic. Returns 0 when no info comes back.
     */
    public static long getProcessPss(ActivityManager am, int pid)
    {
        long pss = 0;
        Debug.MemoryInfo[] dmis = am.getProcessMemoryInfo(new int[]{pid});
        if (dmis != null && dmis.length > 0)
            pss = dmis[0].getTotalPss() * 1024L;

        return pss;
    }

    /**
     * Returns 0 when ctx is null. Otherwise it returns availMem from a freshly filled MemoryInfo.
     */
    public static long getAvailableMemory(Context ctx)
    {
        long available = 0;

        if (ctx != null)
        {
            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            available = mi.availMem;
        }

        return available;
    }

    /**
     * Returns 0 on newer releases when ctx is null, and on older releases, which ignore ctx, when
     * the reader returns null.
     */
    public static long getTotalMemory(Context ctx)
    {
        long total = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            // API level 15 and lower does not publicly support the totalMem field.
            MemInfo mi = MemoryInfoReader.readMemInfo();
            if (mi != null)
                total = mi.totalBytes;
        }
        else if (ctx != null)
        {
            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            total = mi.totalMem;
        }

        return total;
    }
}
