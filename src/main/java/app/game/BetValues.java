/*
 * Supplies the fixed stake and bet choices offered to the player. Stake options depend on two
 * flags. Bet amounts depend on the VIP level read from VipPrefs and can repeat their top value for
 * shorter matches.
 */
package app.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BetValues {

    /**
     * The long-stake flag wins over the extra flag, so (true, true) gives the ten-step list 5 to
     * 50.
     */
    public static List<Integer> stakeOptions(boolean haveTSExtra, boolean haveLongStake) {
        if (haveLongStake)
            return Arrays.asList(5, 10, 15, 20, 25, 30, 35, 40, 45, 50);
        else if (!haveTSExtra)
            return Arrays.asList(5, 10, 20, 30, 40, 50);
        else
            return Arrays.asList(5, 10, 20);
    }

    public static ArrayList<Integer> betAmounts(Context context, boolean matchShorter, boolean haveLongStake) {
        return betAmountsForVip(context, VipPrefs.getVipType(context), matchShorter, haveLongStake);
    }

    /**
     * Example: Gold with matchShorter true and no long stake gives [5, 10, 20, 20]. Platinum never
     * gets the repeated entry. A vipType not handled by the switch leaves list null and yields an
     * empty list.
     */
    public static ArrayList<Integer> betAmountsForVip(Context context, VipPrefs.VipType vipType, boolean matchShorter, boolean haveLongStake) {
        List<Integer> list = null;
        switch (vipType) {
            case VipTypeNone:
            case VipTypeBronze:
                list = (haveLongStake)?Arrays.asList(1, 3, 5, 10):Arrays.asList(1, 3, 5);
                break;
            case VipTypeGold:
                list = (haveLongStake)?Arrays.asList(5, 10, 25, 50):Arrays.asList(5, 10, 20);
                break;
            case VipTypePlatinum:
                list = (haveLongStake)?Arrays.asList(50, 100, 250, 500, 1000): Arrays.asList(25, 50, 100);
                break;
        }
        if (list != null && list.size() > 0 && matchShorter && vipType != VipPrefs.VipType.VipTypePlatinum) {
            // Arrays.asList is fixed-size, copy before appending
            list = new ArrayList<>(list);
            list.add(list.get(list.size() - 1));
        }

        // Both branches build a new ArrayList, so callers may modify the result without touching
        // the fixed-size asList backing.
        return (list != null) ? new ArrayList<>(list): new ArrayList<>();
    }

    public static int maxStake() {
        return 150;
    }

    public static int doubled(int stake) {
        return 2 * stake;
    }
}
