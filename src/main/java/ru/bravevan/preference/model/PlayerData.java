/*
 * Holds one card-game player's state: the hand, seat and human indexes, bid and mode, scoring
 * counters, a score history, account values (money, rating, energy) and a string map of extra
 * flags and counters. The typed getters and setters below keep those extras in namedParams under
 * fixed keys. Because of that, the extras travel with the map through clone, toMap/fromMap and
 * parceling without needing fields of their own. Each of those three copy paths lists all
 * seventeen fields. A new field must be added to clone, toMap, fromMap, writeToParcel and the
 * Parcel constructor, and the two Parcel methods must keep the same order.
 */
package ru.bravevan.preference.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import app.game.DensityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.bravevan.preference.R;

public class PlayerData implements Parcelable {

    public static final int BID_SKIP = 0;
    public static final int BID_MISERE = 16;
    public static final int BID_SIX_SPADES = 1;
    /**
     * Evaluates to 26.
     */
    public static final int BID_MAX = 7 * 3 + 5;

    public static final Creator<PlayerData> CREATOR =
            new Creator<PlayerData>() {
        @Override
        public PlayerData createFromParcel(Parcel in) {
            return new PlayerData(in);
        }

        @Override
        public PlayerData[] newArray(int size) {
            return new PlayerData[size];
        }
    };

    public ArrayList<String> cards = new ArrayList<String>();
    public ArrayList<String> scoreHistory = new ArrayList<String>();
    /**
     * Keys used below are OutOfSets, HalfVister, PlayerResults, LockedSum, AutomoveFlag,
     * WastedEnergy and GainedRating. The accessors read a missing key as false, zero or null.
     */
    public HashMap<String, String> namedParams = new HashMap< String, String>();
    public int humanIndex = -1;
    public int turnIndex = -1;
    public PLayerMode mode = PLayerMode.PLAYER_MODE_NONE;
    public int gameBid = BID_SKIP;

    public int score = 0;
    public int pulya = 0;
    public int gora = 0;
    public int vistsLeft = 0;
    public int vistsRight = 0;

    public float energyMult = 0;

    public String displayName = null;
    public long money = 0;
    public float rating = 0;
    public long energy = 0;


    public PlayerData(int vIndex) {
        this(vIndex, -1);
    }

    /**
     * The one-argument constructor passes -1 here, so humanIndex stays at its default.
     */
    public PlayerData(int vIndex, int vHumanIndex) {
        turnIndex = vIndex;
        humanIndex = vHumanIndex;
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry for each card, and cards not in
     * the hand are ignored.
     */
    public void dropCards(ArrayList<String> vCards) {
        for (String card : vCards) {
            cards.remove(card);
        }
    }

    /**
     * The text puts a "g" marker before either the passed score (when customScore is true) or
     * money, and an "e" marker before energy. Each marker is then covered by an icon. The score
     * parameter shadows the field of the same name.
     */
    public CharSequence getStatsString(Context context, boolean customScore, long score){
        String transient_money = "";
        // A negative locked sum is shown as a positive amount. For example, lockedSum() of -500
        // gives "(в банке: 500)", and the text becomes "g1200 (в банке: 500) e30".
        if (lockedSum() < 0) {
            transient_money = String.format("(в банке: %d)", -lockedSum());
        }
        String text_format = String.format("g%d %s e%d", (customScore ? score : money), transient_money, energy);

        SpannableString spannableStringBuilder = new SpannableString(text_format);

        // The "g" and "e" markers are replaced with the gold and energy icons
        HashMap<Integer, String> icons_to_replace = new HashMap<>();
        icons_to_replace.put(R.drawable.player_details_gold, "g");
        icons_to_replace.put(R.drawable.player_details_energy, "e");

        // Each icon replaces a single character: the first occurrence of its marker letter.
        for (Map.Entry each : icons_to_replace.entrySet()) {
            int start_index = text_format.indexOf((String)each.getValue());
            int end_index = start_index + 1;


            Drawable toPut = ContextCompat.getDrawable(context, (Integer)each.getKey());
            int width = toPut.getIntrinsicWidth();
            int height = toPut.getIntrinsicHeight();
            // The icon is scaled to the height from DensityUtils.dpToPx(18, context), keeping its
            // aspect ratio. For example, an intrinsic size of 40x20 gives ratio 2, so a height of
            // 36 gives width 72. A non-positive height skips the division and keeps the intrinsic
            // bounds.
            if (height > 0) {
                float aspect_ratio = width / ((float) height);
                int dp_height = DensityUtils.dpToPx(18, context);
                int dp_width = (int) (aspect_ratio * dp_height);
                toPut.setBounds(0, 0, dp_width, dp_height);
            } else {
                toPut.setBounds(0, 0, toPut.getIntrinsicWidth(), toPut.getIntrinsicHeight());
            }

            spannableStringBuilder.setSpan(new ImageSpan(toPut, ImageSpan.ALIGN_BOTTOM), start_index, end_index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * The lists and the map are copied into new containers, so changes to the copy's hand or flags
     * leave this object unchanged.
     */
    @Override
    public PlayerData clone() {
        // The constructor leaves humanIndex at -1, so it is set again below.
        PlayerData vCopy = new PlayerData(turnIndex);

        vCopy.cards = new ArrayList<String>(cards);
        vCopy.scoreHistory = new ArrayList<String>(scoreHistory);
        vCopy.namedParams = new HashMap<String, String>(namedParams);
        vCopy.humanIndex = humanIndex;
        vCopy.turnIndex = turnIndex;

        vCopy.mode = mode;
        vCopy.gameBid = gameBid;

        vCopy.score = score;
        vCopy.pulya = pulya;
        vCopy.gora = gora;
        vCopy.vistsLeft = vistsLeft;
        vCopy.vistsRight = vistsRight;

        vCopy.energyMult = energyMult;

        vCopy.displayName = displayName;
        vCopy.money = money;
        vCopy.rating = rating;
        vCopy.energy = energy;

        return vCopy;
    }

    /**
     * Flags are one string of suit numbers appended with no separator. A suit counts as set when
     * its digits appear anywhere in that string.
     */
    public boolean isOutOfSet(int setIndex) {
        String setText = String.valueOf(setIndex);
        if (namedParams.get("OutOfSets") != null
                && namedParams.get("OutOfSets").contains(setText))
            return true;
        return false;
    }

    public void resetOutOfSetFlags() {
        namedParams.remove("OutOfSets");
    }

    /**
     * Appends only when the suit is not already found, so repeated calls don't grow the string.
     */
    public void setOutOfSet(int setIndex) {
        if(!isOutOfSet(setIndex)){
            String setText = String.valueOf(setIndex);
            String currVal = namedParams.get("OutOfSets");
            if(currVal == null) currVal = "";
            currVal += setText;
            namedParams.put("OutOfSets", currVal);
        }
    }

    /**
     * A missing key reads as false. The setter stores the key only when the flag is true.
     */
    public boolean isHalfVister() {
        if (namedParams.containsKey("HalfVister"))
            return Boolean.valueOf(namedParams.get("HalfVister"));
        return false;
    }

    /**
     * Clearing removes the key instead of storing "false", so the map holds only set flags.
     */
    public void setHalfVisterFlag(boolean value) {
        if (value) {
            namedParams.put("HalfVister", String.valueOf(true));
        }  else {
            namedParams.remove("HalfVister");
        }
    }

    public String resultsString() {
        return namedParams.get("PlayerResults");
    }

    public void setResultsString(String results) {
        if (results == null) {
            namedParams.remove("PlayerResults");
        } else {
            namedParams.put("PlayerResults", results);
        }
    }

    /**
     * Parses the decimal text written by setLockedSum, and a missing key gives 0. getStatsString
     * shows the bank amount only when this value is negative.
     */
    public int lockedSum() {
        if (namedParams.containsKey("LockedSum"))
            return Integer.valueOf(namedParams.get("LockedSum"));
        return 0;
    }

    public void setLockedSum(int newSum) {
        namedParams.put("LockedSum", String.valueOf(newSum));
    }

    public boolean automoveFlag() {
        if (namedParams.containsKey("AutomoveFlag"))
            return Boolean.valueOf(namedParams.get("AutomoveFlag"));
        return false;
    }

    /**
     * As with the half-vister flag, false is kept as a missing key.
     */
    public void setAutomoveFlag(boolean newAutomoveFlag) {
        if (!newAutomoveFlag) {
            namedParams.remove("AutomoveFlag");
        } else {
            namedParams.put("AutomoveFlag", String.valueOf(newAutomoveFlag));
        }
    }

    /**
     * Each history getter reads the slot that storeHistory fills in the order gora, pulya, vists
     * left, vists right. Here that is slot 0.
     */
    public String goraWithHistory() {
        if (scoreHistory.size() > 0) {
            return scoreHistory.get(0);
        }
        return "";
    }

    public String pulyaWithHistory() {
        if (scoreHistory.size() > 0) {
            return scoreHistory.get(1);
        }
        return "";
    }

    public String vistsLeftWithHistory() {
        if (scoreHistory.size() > 0) {
            return scoreHistory.get(2);
        }
        return "";
    }

    public String vistsRightWithHistory() {
        if (scoreHistory.size() > 0) {
            return scoreHistory.get(3);
        }
        return "";
    }

    /**
     * Rebuilds all four slots by appending the current value to the previous one with a dot. For
     * example, a gora slot of "0.2" with gora 4 becomes "0.2.4", and an empty or missing history
     * starts at just "4".
     */
    public void storeHistory() {
        ArrayList<String> newHistory = new ArrayList<String>();

        // gora, pulya, vl, vr
        ArrayList<Integer> currentPoints = new ArrayList<Integer>();
        currentPoints.add(gora);
        currentPoints.add(pulya);
        currentPoints.add(vistsLeft);
        currentPoints.add(vistsRight);


        for(int i = 0; i < 4; i++) {
            String curr = "";
            if(scoreHistory != null && scoreHistory.size() > i) {
                curr = scoreHistory.get(i);
            }
            if(!curr.isEmpty()) curr += ".";
            curr += currentPoints.get(i);

            // Keeps only the last 100 characters of each slot, so the strings cannot grow without
            // bound.
            if(curr.length() > 100){
                curr = curr.substring(curr.length() - 100);
            }
            newHistory.add(curr);
        }
        scoreHistory = newHistory;
    }

    /**
     * Primitive fields are autoboxed to Integer, Long and Float, and fromMap casts them back to
     * those same types under the same keys. The lists and the map are stored as the same objects,
     * not copies.
     */
    public HashMap<String, Serializable> toMap() {
        HashMap<String, Serializable> values = new HashMap<>();

        values.put("cards", cards);
        values.put("scoreHistory", scoreHistory);
        values.put("namedParams", namedParams);
        values.put("humanIndex", humanIndex);
        values.put("turnIndex", turnIndex);
        values.put("mode", mode);
        values.put("gameBid", gameBid);
        values.put("score", score);
        values.put("pulya", pulya);
        values.put("gora", gora);
        values.put("vistsLeft", vistsLeft);
        values.put("vistsRight", vistsRight);
        values.put("energyMult", energyMult);
        values.put("displayName", displayName);
        values.put("money", money);
        values.put("rating", rating);
        values.put("energy", energy);

        return values;
    }
    /**
     * Mirrors toMap key for key. The seat index passed to the constructor is overwritten from the
     * map.
     */
    public static PlayerData fromMap(HashMap<String, Serializable> values){
        PlayerData player = new PlayerData(-1);
        player.cards = (ArrayList<String>) values.get("cards");
        player.scoreHistory = (ArrayList<String>) values.get("scoreHistory");
        player.namedParams = (HashMap<String, String>) values.get("namedParams");
        player.humanIndex = (Integer) values.get("humanIndex");
        player.turnIndex = (Integer) values.get("turnIndex");
        player.mode = (PLayerMode) values.get("mode");
        player.gameBid = (Integer) values.get("gameBid");
        player.score = (Integer) values.get("score");
        player.pulya = (Integer) values.get("pulya");
        player.gora = (Integer) values.get("gora");
        player.vistsLeft = (Integer) values.get("vistsLeft");
        player.vistsRight = (Integer) values.get("vistsRight");
        player.energyMult = (Float) values.get("energyMult");
        player.displayName = (String) values.get("displayName");
        player.money = (Long) values.get("money");
        player.rating = (Float) values.get("rating");
        player.energy = (Long) values.get("energy");

        return player;
    }
    public int wastedEnergy() {
        if (namedParams.containsKey("WastedEnergy"))
            return Integer.valueOf(namedParams.get("WastedEnergy"));
        return 0;
    }

    /**
     * Reads, adds and writes back as text. For example, a stored "5" plus 3 becomes "8", and a
     * missing key counts as 0.
     */
    public void addWastedEnergy(int energy) {
        namedParams.put("WastedEnergy", String.valueOf(wastedEnergy() + energy));
    }

    public float gainedRating() {
        if (namedParams.containsKey("GainedRating"))
            return Float.valueOf(namedParams.get("GainedRating"));
        return 0;
    }

    /**
     * Accumulates the same way as wasted energy, but in float text, so 1.5 plus 2 is stored as
     * "3.5".
     */
    public void addGainedRating(float val) {
        namedParams.put("GainedRating", String.valueOf(gainedRating() + val));
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, because a Parcel holds
     * no field names.
     */
    public PlayerData(Parcel in) {
        // readStringList appends into an existing list, which is why cards and scoreHistory are
        // created empty in their declarations.
        in.readStringList(cards);
        in.readStringList(scoreHistory);
        namedParams = (HashMap<String, String>) in.readSerializable();
        humanIndex = in.readInt();
        turnIndex = in.readInt();

        mode = (PLayerMode)in.readSerializable();
        gameBid = in.readInt();

        score = in.readInt();
        pulya = in.readInt();
        gora = in.readInt();
        vistsLeft = in.readInt();
        vistsRight = in.readInt();

        energyMult = in.readFloat();

        displayName = in.readString();
        money = in.readLong();
        rating = in.readFloat();
        energy = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(cards);
        dest.writeStringList(scoreHistory);
        dest.writeSerializable(namedParams);
        dest.writeInt(humanIndex);
        dest.writeInt(turnIndex);

        // The mode enum is written as a Serializable, and the constructor casts it back.
        dest.writeSerializable(mode);
        dest.writeInt(gameBid);

        dest.writeInt(score);
        dest.writeInt(pulya);
        dest.writeInt(gora);
        dest.writeInt(vistsLeft);
        dest.writeInt(vistsRight);

        dest.writeFloat(energyMult);

        dest.writeString(displayName);
        dest.writeLong(money);
        dest.writeFloat(rating);
        dest.writeLong(energy);
    }

    public enum PLayerMode {
        PLAYER_MODE_NONE,
            PLAYER_MODE_SKIP,
        PLAYER_MODE_GAME,
        PLAYER_MODE_MISER,
        PLAYER_MODE_VIST,
        PLAYER_MODE_HALF_VIST;

        /**
         * Returns the Russian label shown for each mode. PLAYER_MODE_NONE maps to an empty string,
         * so no label appears.
         */
        @Override
        public String toString() {
            switch (this) {
                case PLAYER_MODE_NONE:
                    return "";
                case PLAYER_MODE_SKIP:
                    return "Пас";
                case PLAYER_MODE_GAME:
                    return "Контракт";
                case PLAYER_MODE_MISER:
                    return "Мизер";
                case PLAYER_MODE_VIST:
                    return "Вист";
                case PLAYER_MODE_HALF_VIST:
                    return "Полвиста";
                default:
                    return super.toString();
            }
        }
    }
}
