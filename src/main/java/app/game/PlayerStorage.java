/*
 * Stores the local player's energy, gold and rating, plus a few settings and one-time flags, in
 * the private SharedPreferences file named prefs. Counter changes go through add methods that
 * clamp instead of wrapping: energy and rating stay between zero and their type's maximum, and
 * gold between Long.MIN_VALUE and Long.MAX_VALUE. checkInitialValues runs a one-time welcome grant
 * and a one-time gold repair, each guarded by its own flag. getPlayerDetails turns the three
 * counters into text with an icon before each.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

public class PlayerStorage {

    public static SharedPreferences getPrefs(Context c){
        return c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static long getEnergy(Context c){
        return getPrefs(c).getLong("energy", 0);
    }
    public static void addEnergy(Context c, long v){
        // Example with old 10 and v Long.MAX_VALUE: Long.MAX_VALUE - v is 0, below 10, so the
        // overflow branch first stores 0 through a recursive call, which also sets the VIP type to
        // none, then stores Long.MAX_VALUE. With old 5 and v -8, energy ends at 0.
        long old_value = getEnergy(c);
        SharedPreferences prefs = getPrefs(c);
        // add safety overflow checks
        if( v > 0 && (Long.MAX_VALUE - v) < old_value ){
            // will overflow - set maximum
            addEnergy(c, -old_value); // this will trigger recursive call and set old_value = 0
            addEnergy(c, Long.MAX_VALUE);
        }
        else if( v < 0 && (0 - v) > old_value ){
            // would drop below zero - set zero
            addEnergy(c, -old_value); // this will trigger recursive call and set old_value = 0
            addEnergy(c, 0L);
        }
        else {
            prefs.edit().putLong("energy", old_value + v).apply();

            // Any result of zero, including a clamp to zero, drops the VIP type to none.
            if (old_value + v <= 0) {
                VipPrefs.setVipType(c, VipPrefs.VipType.VipTypeNone);
            }
        }
    }

    public static long getGold(Context c){
        return getPrefs(c).getLong("gold", 0);
    }
    public static void addGold(Context c, long v){
        // Unlike energy, gold may go negative. For v below zero, Long.MIN_VALUE - v cannot
        // overflow; with old -10 and v Long.MIN_VALUE it gives 0, above -10, so gold is zeroed and
        // then set to Long.MIN_VALUE.
        long old_value = getGold(c);
        SharedPreferences prefs = getPrefs(c);
        // add safety overflow checks
        if( v > 0 && (Long.MAX_VALUE - v) < old_value ){
            // will overflow - set maximum
            addGold(c, -old_value); // this will trigger recursive call and set old_value = 0
            addGold(c, Long.MAX_VALUE);
        }
        else if( v < 0 && (Long.MIN_VALUE - v) > (old_value) ){
            // will underflow - set minimum
            addGold(c, -old_value); // this will trigger recursive call and set old_value = 0
            addGold(c, Long.MIN_VALUE);
        }
        else {
            Log.d("LocalPlayer", String.format("adding %d gold, got %d now", v, old_value + v));
            prefs.edit().putLong("gold", old_value + v).apply();
        }
    }

    public static float getRating(Context c){
        return getPrefs(c).getFloat("rating", 0.0f);
    }
    public static void addRating(Context c, float v){
        // Same clamping as energy but with floats, bounded by 0 and Float.MAX_VALUE, and with no
        // VIP change.
        float old_value = getRating(c);
        SharedPreferences prefs = getPrefs(c);
        // add safety overflow checks
        if( v > 0 && (Float.MAX_VALUE - v) < old_value ){
            // will overflow - set maximum
            addRating(c, -old_value); // this will trigger recursive call and set old_value = 0
            addRating(c, Float.MAX_VALUE);
        }
        else if( v < 0 && 0.0f - v > old_value ){
            // would drop below zero - set zero
            addRating(c, -old_value); // this will trigger recursive call and set old_value = 0
            addRating(c, 0.0f);
        }
        else
            prefs.edit().putFloat("rating", old_value + v).apply();
    }

    public static boolean isDeckAlternative(Context c){
        return getPrefs(c).getBoolean("deckIsAlternative", true);
    }

    public static void setDeckAlternative(Context c, boolean a){
        getPrefs(c).edit().putBoolean("deckIsAlternative", a).apply();
    }

    public static String getLastOnlineGameId(Context c) {
        return getPrefs(c).getString("lastOnlineGameId", null);
    }

    public static boolean hasNoLastOnlineGame(Context c) {return getLastOnlineGameId(c) == null;}

    public static void fillPlayerData(Context c, MatchData match) {
        // Takes the player at turnIndex as the local one and copies the stored energy, gold and
        // rating into it.
        PlayerData me = match.players.get(match.turnIndex);

        me.energy = getEnergy(c);
        me.money = getGold(c);
        me.rating = getRating(c);
    }

    public static boolean getDontShowPortraitAlert(Context c) {
        return getPrefs(c).getBoolean("dontShowPortraitAlert", false);
    }

    public static void setDontShowPortraitAlert(Context c, boolean v) {
        getPrefs(c).edit().putBoolean("dontShowPortraitAlert", v).apply();
    }

    private static void setWelcomeValues(Context c) {
        // init values if it's first launch
        SharedPreferences prefs = getPrefs(c);

        // Gold below 3000 becomes exactly 3000, while higher gold gains 3000 on top, e.g. 5000
        // becomes 8000; energy follows the same rule with 1000.
        if( getGold(c) < 3000 ) {
            addGold(c, -getGold(c)); // this will set gold to 0
        }
        addGold( c, 3000 );

        // Zeroing energy here sets the VIP type to none, which is why the Bronze check comes after
        // the energy steps; a tier already above Bronze is kept.
        if( getEnergy(c) < 1000 ) {
            addEnergy(c, -getEnergy(c));
        }
        addEnergy( c, 1000L );

        // set initial vip to bronze
        if( VipPrefs.getVipType(c).ordinal() < VipPrefs.VipType.VipTypeBronze.ordinal() )
            VipPrefs.setVipType(c, VipPrefs.VipType.VipTypeBronze);

        prefs.edit().putBoolean("didWelcomeValues", true).apply();
    }

    private static void fixNegativeGold(Context c) {
        // reset negative gold left over in version 2.6
        String versionName = null;
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionName  = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Negative gold is replaced by 500 only when the installed version name equals the string
        // checked here, e.g. -120 becomes 0 and then 500.
        if( getGold(c) < 0
                && versionName != null
                && versionName.contentEquals("2.6")
                ) {
            addGold(c, -getGold(c));
            addGold(c, 500);
        }
        // The flag is written whatever the outcome, including when the package lookup fails, so
        // the repair is attempted once.
        getPrefs(c).edit().putBoolean("didFixNegative26", true).apply();
    }

    public static void setLastOnlineGameId(Context c, String id) {
        SharedPreferences prefs = getPrefs(c);
        // Removing the key makes getLastOnlineGameId return its null default, so
        // hasNoLastOnlineGame becomes true.
        if( id == null )
            prefs.edit().remove("lastOnlineGameId").apply();
        else
            prefs.edit().putString("lastOnlineGameId", id).apply();
    }

    public static void checkInitialValues(Context c) {
        SharedPreferences prefs = getPrefs(c);

        // The two steps are exclusive per call: on first launch only the welcome grant runs, and
        // the gold repair waits for the next call, since its flag is still unset.
        if( prefs.getBoolean("didWelcomeValues", false ) == false ) {
            setWelcomeValues(c);
        }
        else if( prefs.getBoolean("didFixNegative26", false ) == false ) {
            fixNegativeGold(c);
        }
    }

    public static CharSequence getPlayerDetails(Context c, int h) {
        long gold = getGold(c);
        long energy = getEnergy(c);
        float rating = getRating(c);

        // E.g. gold 3000, energy 1000 and rating 12.6 give g3000 e1000 r13; the numbers never
        // contain g, e or r, so indexOf below finds each marker letter.
        String formated = String.format("g%d e%d r%.0f", gold, energy,  rating);
        SpannableString res = new SpannableString(formated);

        Map<Integer, String> icon_keys = new HashMap<>();
        icon_keys.put(R.drawable.player_details_gold, "g");
        icon_keys.put(R.drawable.player_details_energy, "e");
        icon_keys.put(R.drawable.player_details_rating, "r");

        for( Map.Entry<Integer, String> entry : icon_keys.entrySet() ) {
            int index_in_string = formated.indexOf(entry.getValue());
            int length_string = 1;

            Drawable drawable_icon = ContextCompat.getDrawable(c, entry.getKey());
            // h is the icon height, and the width keeps the drawable's aspect ratio: an intrinsic
            // 40 by 20 drawable with h 30 gets width 60. Without a positive intrinsic height, the
            // drawable keeps its own size.
            if( drawable_icon.getIntrinsicHeight() > 0 ) {
                // using drawable aspect ratio width/height
                drawable_icon.setBounds(0, 0,
                        (int)((float)drawable_icon.getIntrinsicWidth() / drawable_icon.getIntrinsicHeight() * h),
                        h);
            }
            else {
                // using drawable intrinsic sizes
                drawable_icon.setBounds(0, 0, drawable_icon.getIntrinsicWidth(),
                        drawable_icon.getIntrinsicHeight());
            }
            res.setSpan(new ImageSpan(drawable_icon, DynamicDrawableSpan.ALIGN_BOTTOM), index_in_string, index_in_string + length_string, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return res;
    }
}
