/*
 * Stores the VIP tier as an int under "vip_type" and keeps a one-shot flag for the notice that the
 * tier has ended. Both live in PlayerStorage's preferences.
 */
package app.game;

import android.content.Context;

/**
 * The VIP tier bought with energy cards, kept in PlayerStorage's preferences.
 */
public class VipPrefs {

    public enum VipType { VipTypeNone, VipTypeBronze, VipTypeGold, VipTypePlatinum }

    public static VipType getVipType(Context c) {
        // The saved int is the enum ordinal, so reordering the constants changes what saved values
        // mean. With nothing saved, the default is None.
        return VipType.values()[PlayerStorage.getPrefs(c).getInt("vip_type", VipType.VipTypeNone.ordinal())];
    }

    public static void setVipType(Context c, VipType type) {
        PlayerStorage.getPrefs(c).edit().putInt("vip_type", type.ordinal()).apply();
    }

    /**
     * True once after the VIP tier has run out: the notice is recorded as shown.
     */
    public static boolean takeNoVipAlert(Context c) {
        // Only a player at tier None who has not yet seen the notice gets true; the flag is
        // written before returning.
        if (getVipType(c) != VipType.VipTypeNone || PlayerStorage.getPrefs(c).getBoolean("no_vip_alert_shown", false)) {
            return false;
        }
        PlayerStorage.getPrefs(c).edit().putBoolean("no_vip_alert_shown", true).apply();
        return true;
    }

    /**
     * Lets the notice that the VIP tier has run out show again.
     */
    public static void clearNoVipAlert(Context c) {
        PlayerStorage.getPrefs(c).edit().remove("no_vip_alert_shown").apply();
    }
}
