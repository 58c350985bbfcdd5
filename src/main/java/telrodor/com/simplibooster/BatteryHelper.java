package telrodor.com.simplibooster;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryHelper
{
    /**
     * True while the battery reports charging or full; false without a battery broadcast.
     */
    public static boolean isCharging(Context context)
    {
        Intent battery = getBatteryIntent(context);
        if (battery == null) return false;

        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Battery level as a percent from 0 to 100; 0 without a battery broadcast or scale.
     */
    public static float getBatteryLevel(Context context)
    {
        Intent battery = getBatteryIntent(context);
        if (battery == null) return 0f;

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return 0f;

        return level * 100f / scale;
    }

    private static Intent getBatteryIntent(Context context)
    {
        if (context == null) return null;
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
