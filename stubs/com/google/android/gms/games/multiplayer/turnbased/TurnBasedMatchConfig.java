// Stand-in for Play Games' TurnBasedMatchConfig (who a new match invites and how many it auto-matches).
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public class TurnBasedMatchConfig {

    private final String[] invitedPlayerIds;
    private final Bundle autoMatchCriteria;

    private TurnBasedMatchConfig(Builder builder) {
        invitedPlayerIds = builder.invitedPlayerIds.toArray(new String[0]);
        autoMatchCriteria = builder.autoMatchCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public String[] getInvitedPlayerIds() {
        return invitedPlayerIds;
    }

    /**
     * Null when the match auto-matches nobody.
     */
    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    public static final class Builder {

        private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
        private Bundle autoMatchCriteria;

        private Builder() {
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            this.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            invitedPlayerIds.addAll(playerIds);
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(this);
        }
    }
}
