/*
 * Builds an energy-card shop item whose price, energy amount, description and image are all chosen
 * from fixed tables by card kind. Kinds that are not cards get 0, null and 0.
 */
package ru.bravevan.preference.model;

import ru.bravevan.preference.R;

public class StoreItemCard extends StoreItem{
    public int energyToAdd;
    public int price;
    public StoreItemCard(StoreItem.ItemKind kind){
        itemKind = kind;
        // The price and energy must be set before describe, because the description text reads
        // both fields. For example, CARD_GOLD gives "Золотая карта, +20000 энергии\nза 40000
        // монет".
        price = priceFor(kind);
        energyToAdd = energyFor(kind);
        description = describe(kind);
        imageId = imageFor(kind);
    }
    private int priceFor(ItemKind kind){
        switch(kind){
            case CARD_SILVER: return 3000;
            case CARD_GOLD: return 40000;
            case CARD_PLATINUM: return 75000;
        }
        return 0;
    }
    private int energyFor(ItemKind kind){
        switch(kind){
            case CARD_SILVER: return 1000;
            case CARD_GOLD: return 20000;
            case CARD_PLATINUM: return 50000;
        }
        return 0;
    }
    private String describe(ItemKind kind){
        String str = null;
        switch(kind){
            case CARD_SILVER: str = "Серебряная карта, +"+energyToAdd+" энергии\nза "+price+" монет"; break;
            case CARD_GOLD: str = "Золотая карта, +"+energyToAdd+" энергии\nза "+price+" монет"; break;
            case CARD_PLATINUM: str = "Платиновая карта, +"+energyToAdd+" энергии\nза "+price+" монет"; break;
        }
        return str;
    }
    private int imageFor(ItemKind kind){
        int id = 0;
        switch(kind){
            case CARD_SILVER: id = R.drawable.magaz_card_silver; break;
            case CARD_GOLD: id = R.drawable.magaz_card_gold; break;
            case CARD_PLATINUM: id = R.drawable.magaz_card_platinum; break;
        }
        return id;
    }
}
