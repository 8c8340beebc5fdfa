/*
 * List entry for an existing game or a create-game action, with display text and an identifier.
 * The four kinds split online from offline.
 */
package ru.bravevan.preference.model;

public class GameItem {

    public enum ItemKind {
        ONLINE_GAME, OFFLINE_GAME,
        CREATE_ONLINE_GAME, CREATE_OFFLINE_GAME
    }

    public ItemKind itemKind;
    public String description;
    public String gameId;

    public GameItem(ItemKind kind, String text, String identifier) {
        itemKind = kind;
        description = text;
        gameId = identifier;
    }
}
