// Stand-in for Play Games' TurnBasedMatch: one snapshot of a turn-based match of the Play Games host.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Games' TurnBasedMatch is an interface whose objects come from the service; here it is a
 * plain class that the in-memory store builds.
 */
public class TurnBasedMatch implements Parcelable {

    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;

    /**
     * Play Games also defines an invited turn status, for matches the player is only invited to;
     * this stub has none.
     */
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    private final String matchId;
    private final ArrayList<Participant> participants;
    private final String pendingParticipantId;
    private final int status;
    private final byte[] data;
    private final int availableAutoMatchSlots;
    private final long creationTimestamp;
    private final long lastUpdatedTimestamp;

    public TurnBasedMatch(String matchId, List<Participant> participants, String pendingParticipantId,
                          int status, byte[] data, int availableAutoMatchSlots,
                          long creationTimestamp, long lastUpdatedTimestamp) {
        this.matchId = matchId;
        this.participants = new ArrayList<>(participants);
        this.pendingParticipantId = pendingParticipantId;
        this.status = status;
        this.data = data;
        this.availableAutoMatchSlots = availableAutoMatchSlots;
        this.creationTimestamp = creationTimestamp;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getMatchId() {
        return matchId;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    public Participant getParticipant(String participantId) {
        for (Participant participant : participants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        throw new IllegalStateException("Participant " + participantId + " is not in match " + matchId);
    }

    /**
     * Null when the player is not a participant of this match.
     */
    public String getParticipantId(String playerId) {
        for (Participant participant : participants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }

    /**
     * Null while the turn waits for an auto-matched player, and once the match is over.
     */
    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Null until the first turn is taken.
     */
    public byte[] getData() {
        return data;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(matchId);
        dest.writeTypedList(participants);
        dest.writeString(pendingParticipantId);
        dest.writeInt(status);
        dest.writeByteArray(data);
        dest.writeInt(availableAutoMatchSlots);
        dest.writeLong(creationTimestamp);
        dest.writeLong(lastUpdatedTimestamp);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel source) {
            String matchId = source.readString();
            ArrayList<Participant> participants = source.createTypedArrayList(Participant.CREATOR);
            String pendingParticipantId = source.readString();
            int status = source.readInt();
            byte[] data = source.createByteArray();
            int availableAutoMatchSlots = source.readInt();
            long creationTimestamp = source.readLong();
            return new TurnBasedMatch(matchId, participants, pendingParticipantId, status, data,
                    availableAutoMatchSlots, creationTimestamp, source.readLong());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
