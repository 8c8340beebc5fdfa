/*
 * Plain pair holding a bid value and the player mode that goes with it.
 */
package ru.bravevan.preference.model;

public class PlayerBidResult {
    public int bid;
    public PlayerData.PLayerMode mode;

    public PlayerBidResult(int bid, PlayerData.PLayerMode mode) {
        this.bid = bid;
        this.mode = mode;
    }

}
