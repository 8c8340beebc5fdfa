/*
 * Describes one shop entry: its kind, an image resource and a description text. getItem is the
 * factory that maps each kind to the subclass that fills these fields.
 */
package ru.bravevan.preference.model;

public class StoreItem {
    public ItemKind itemKind;
    public int imageId;
    public String description;

    public enum ItemKind{
        CARD_SILVER,
            CARD_GOLD,
                CARD_PLATINUM,
            COINS_1,
            COINS_2,
            COINS_3,
            COINS_4,
            COINS_5,
            COINS_DBLR,
            VIDEO,
            SOCIAL_FB,
            SOCIAL_VK
    }

    /**
     * Card kinds build a StoreItemCard, coin and doubler kinds build a StoreItemCoins, VIDEO
     * builds a StoreItemVideo and the two social kinds build a StoreItemSocial. The default branch
     * returns null.
     */
    public static StoreItem getItem(ItemKind kind){
        StoreItem item = null;
        switch (kind){
            case CARD_SILVER:
            case CARD_GOLD:
            case CARD_PLATINUM: item = new StoreItemCard(kind); break;
            case COINS_1:
            case COINS_2:
            case COINS_3:
            case COINS_4:
            case COINS_5:
            case COINS_DBLR:item = new StoreItemCoins(kind); break;
            case VIDEO:item = new StoreItemVideo(); break;
            case SOCIAL_FB:
            case SOCIAL_VK:item = new StoreItemSocial(kind); break;
            default:
                return null;
        }
        return item;
    }
}
