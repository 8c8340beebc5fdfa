/*
 * Builds the watch-video shop item, whose reward text comes from StoreActivity.getVideoReward when
 * the item is built.
 */
package ru.bravevan.preference.model;

import ru.bravevan.preference.R;
import ru.bravevan.preference.activity.StoreActivity;

public class StoreItemVideo extends StoreItem{
    public StoreItemVideo(){
        itemKind = ItemKind.VIDEO;
        imageId = R.drawable.magaz_like;
        description = buildDescription();
    }

    private String buildDescription(){
        return String.format("Смотреть видео (+%d монет)", StoreActivity.getVideoReward());
    }
}
