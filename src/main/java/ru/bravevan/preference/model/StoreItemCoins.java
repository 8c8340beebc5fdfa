/*
 * Builds a coin-pack shop item with a coin amount, an image and a description. It also supplies a
 * product SKU and accepts a price label later.
 */
package ru.bravevan.preference.model;

import ru.bravevan.preference.R;

public class StoreItemCoins extends StoreItem{
    public int coinsToAdd;
    private String priceLabel;

    public StoreItemCoins(StoreItem.ItemKind kind){
        itemKind = kind;
        coinsToAdd = coinsFor(kind);
        // The description is built before any price label exists, so at first it has no price
        // line. For example, COINS_2 reads "+24000 монет".
        buildDescription();
        imageId = imageFor(kind);
    }
    private int coinsFor(ItemKind kind){
        switch(kind){
            case COINS_1: return 4000;
            case COINS_2: return 24000;
            case COINS_3: return 100000;
            case COINS_4: return 300000;
            case COINS_5: return 700000;
        }
        return 0;
    }
    private int imageFor(ItemKind kind){
        int id = 0;
        switch(kind){
            case COINS_1: id = R.drawable.magaz_1000; break;
            case COINS_2:
            case COINS_3: id = R.drawable.magaz_10000; break;
            case COINS_4:
            case COINS_5:
            case COINS_DBLR: id = R.drawable.magaz_100000; break;
        }
        return id;
    }

    /**
     * Rebuilds the description with the new label. For example, with label "X", COINS_2 becomes
     * "+24000 монет\nза X".
     */
    public void applyItemPrice(String priceLabel){
        this.priceLabel = priceLabel;
        buildDescription();
    }

    /**
     * Kinds other than the coin packs and the doubler fall through to the empty string.
     */
    public String getSKU(){
        switch(itemKind){
            case COINS_1:return "pref_coins_1";
            case COINS_2:return "pref_coins_2";
            case COINS_3:return "pref_coins_3";
            case COINS_4:return "pref_coins_4";
            case COINS_5:return "pref_coins_5";
            case COINS_DBLR:return "pref_coins_doubler";
        }
        return "";
    }

    private void buildDescription(){
        // The doubler has no coin amount (coinsFor returns 0 for it), so it gets its own wording.
        if(itemKind == ItemKind.COINS_DBLR) {
            description = "Удвоить монеты" + (priceLabel != null ? "\nза " + priceLabel : "");
        }else{
            description = "+"+coinsToAdd+" монет" + (priceLabel != null ? "\nза " + priceLabel : "");
        }
    }

}
