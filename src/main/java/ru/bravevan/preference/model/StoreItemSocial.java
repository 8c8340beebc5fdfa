/*
 * Builds a shop item that leads to a social group. The reward amount comes from
 * StoreActivity.getSocialReward.
 */
package ru.bravevan.preference.model;

import ru.bravevan.preference.R;
import ru.bravevan.preference.activity.StoreActivity;

public class StoreItemSocial extends StoreItem{

    public StoreItemSocial(StoreItem.ItemKind kind){
        itemKind = kind;
        imageId = R.drawable.magaz_like;
        description = buildDescription();
    }

    private String buildDescription(){
        // SOCIAL_FB shows "FB", and any other kind shows "ВК".
        return String.format("Перейти в группу %s (+%d монет)",
                (itemKind == StoreItem.ItemKind.SOCIAL_FB)?"FB":"ВК", StoreActivity.getSocialReward());
    }
}
