// Stand-in for Play Games' Participant (one seat of a match: participant id, player and status).
package com.google.android.gms.games.multiplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class Participant implements Parcelable {

    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    /**
     * Play Games also defines not-invited-yet, declined and unresponsive statuses, which this stub
     * never uses.
     */
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_FINISHED = 5;

    private final String participantId;
    private final Player player;
    private final int status;

    public Participant(String participantId, Player player, int status) {
        this.participantId = participantId;
        this.player = player;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    public int getStatus() {
        return status;
    }

    /**
     * The host keeps no pictures here, so no participant has one.
     */
    public Uri getIconImageUri() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(participantId);
        dest.writeString(player.getPlayerId());
        dest.writeString(player.getDisplayName());
        dest.writeInt(status);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            String participantId = source.readString();
            Player player = new Player(source.readString(), source.readString());
            return new Participant(participantId, player, source.readInt());
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
