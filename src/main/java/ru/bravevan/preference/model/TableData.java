/*
 * Holds the state of cards on the table and saves or restores it as a Parcel, a map of
 * Serializable values or a copy. The Parcel constructor and writeToParcel must read and write
 * fields in the same order, and toMap and fromMap must use the same keys. After a trick,
 * storeLastRound snapshots cardsPlay and storeLastRoundHistoryWithStarterIndex appends a rotated
 * copy of it to the history string.
 */
package ru.bravevan.preference.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.game.CardText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TableData implements Parcelable {
    public ArrayList<String> cardsPrikup = new ArrayList<>(); // прикуп - карты, лежащие на столе
    public ArrayList<String> cardsPlay = new ArrayList<>();   // карта играющих игроков  - по одной от каждого
    public ArrayList<String> lastRound = new ArrayList<>();   // результат последней взятки
    public ArrayList<String> miserCards = new ArrayList<>();  // карты игрока на мизере
    public int roundStarterIndex = -1;                        // индекс игрока, который заходил в эту взятку
    public String lastRoundHistory = "";                      // карты сыгранных взяток через ";", каждая начиная с заходившего

    /**
     * Reads into the lists already created by the field initializers, in exactly the order
     * writeToParcel writes them.
     */
    public TableData(Parcel in) {
        in.readStringList(cardsPrikup);
        in.readStringList(cardsPlay);
        in.readStringList(lastRound);
        in.readStringList(miserCards);
        roundStarterIndex = in.readInt();
        lastRoundHistory = in.readString();
    }

    public TableData() {}

    public static final Creator<TableData> CREATOR = new Creator<TableData>() {
        @Override
        public TableData createFromParcel(Parcel in) {
            return new TableData(in);
        }

        @Override
        public TableData[] newArray(int size) {
            return new TableData[size];
        }
    };

    public String cardsPlayString(){
        // An empty or null list gives "-" instead of an empty joined string.
        if (cardsPlay!=null && cardsPlay.size()>0){
            return TextUtils.join(";", cardsPlay);
        }
        return "-";
    }

    public int mainSetOfPlay(){
        // Uses the first card played in the trick; with no cards played it returns -1.
        if (cardsPlay!=null && cardsPlay.size()>0){
            return CardText.suitIndex(cardsPlay.get(0));
        }
        return -1;
    }

    public void resetLastRound(){
        lastRound.clear();
    }

    public void resetLastRoundHistory(){
        lastRoundHistory = "";
    }

    public void storeLastRound(){
        // Copies the list, so later changes to cardsPlay leave the stored trick unchanged.
        lastRound = new ArrayList<>(cardsPlay);
    }

    /**
     * The index must be between 0 and the number of cards, or the modulo becomes negative and get
     * fails; with no cards played the loop is skipped.
     */
    public void storeLastRoundHistoryWithStarterIndex(int index){
        ArrayList<String> result = new ArrayList<>();
        int cnt = cardsPlay.size();
        for (int i=0; i<cnt; i++){
              // With 3 cards and index 1, positions 0, 1 and 2 take cards 2, 0 and 1.
              int newIndex = (i-index+cnt) % cnt;
              result.add(cardsPlay.get(newIndex));
        }
        String history = TextUtils.join(";", result);
        // Adds a ";" separator only when earlier history exists, so the first trick has no leading
        // separator.
        if (lastRoundHistory != null && !lastRoundHistory.isEmpty()) {
            lastRoundHistory = lastRoundHistory + ";" + history;
        } else {
            lastRoundHistory = history;
        }
    }

    public HashMap<String, Serializable> toMap(){
        HashMap<String, Serializable> map = new HashMap<>();
        // Stores the live lists, not copies, so later changes to this object show in the map.
        map.put("cardsPrikup", cardsPrikup);
        map.put("cardsPlay", cardsPlay);
        map.put("lastRound", lastRound);
        map.put("miserCards", miserCards);
        map.put("roundStarterIndex", roundStarterIndex);
        map.put("lastRoundHistory", lastRoundHistory);
        return map;
    }

    public static TableData fromMap(HashMap<String, Serializable> map){
        TableData td = new TableData();
        td.cardsPrikup = (ArrayList<String>) map.get("cardsPrikup");
        td.cardsPlay = (ArrayList<String>) map.get("cardsPlay");
        td.lastRound = (ArrayList<String>) map.get("lastRound");
        td.miserCards = (ArrayList<String>) map.get("miserCards");
        // Unboxes the Integer, so a map without this key throws instead of giving a default.
        td.roundStarterIndex = (Integer) map.get("roundStarterIndex");
        td.lastRoundHistory = (String) map.get("lastRoundHistory");
        return td;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<String> lastRoundHistoryArray(){
        if (lastRoundHistory!=null) {
            // A null history gives an empty list; otherwise each card becomes one element.
            return new ArrayList<String>(Arrays.asList(TextUtils.split(lastRoundHistory, ";")));
        }
        return new ArrayList<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(cardsPrikup);
        dest.writeStringList(cardsPlay);
        dest.writeStringList(lastRound);
        dest.writeStringList(miserCards);
        dest.writeInt(roundStarterIndex);
        dest.writeString(lastRoundHistory);
    }

    @Override
    public TableData clone(){
        TableData data = new TableData();
        // Copies each list so the copy and the original can change independently; the String can
        // be shared because it is immutable.
        data.cardsPrikup =  new ArrayList<>(cardsPrikup);
        data.cardsPlay =  new ArrayList<>(cardsPlay);
        data.lastRound =  new ArrayList<>(lastRound);
        data.miserCards =  new ArrayList<>(miserCards);
        data.roundStarterIndex =  roundStarterIndex;
        data.lastRoundHistory =  lastRoundHistory;
        return data;
    }
}
