/*
 * Pairs a yes/no verdict on a player's move with a message to show.
 */
package ru.bravevan.preference.model;

public class PlayerMoveValidityResult {
    public boolean isValid;
    public CharSequence message;

    public PlayerMoveValidityResult(boolean isValid, CharSequence message) {
        this.isValid = isValid;
        this.message = message;
    }
}
