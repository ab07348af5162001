/*
 * Reads StatFs block size and available block count as long values, using the long getters on API
 * 18 (Jelly Bean MR2) and later and the older int getters below that.
 */
package norsavio.hym3.community;

import android.os.Build;
import android.os.StatFs;

/**
 * Calls whose form changed with the API level.
 */
public class DeprecateFunctions {

    @SuppressWarnings("deprecation")
    public static long CF_getBlockSizeLong(StatFs stat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSizeLong();
        }
        return stat.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    public static long CF_getAvailableBlocksLong(StatFs stat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBlocksLong();
        }
        return stat.getAvailableBlocks();
    }
}
