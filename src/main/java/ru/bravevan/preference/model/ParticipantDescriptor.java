/*
 * Wraps a Play Games participant for display: it gives a name with a fallback, turns the numeric
 * status into Russian text, and loads the avatar asynchronously through ImageManager. icon stays
 * null until the load callback runs, and the two flags show whether that request is pending or
 * finished.
 */
package ru.bravevan.preference.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.multiplayer.Participant;

public class ParticipantDescriptor { // имя, статус и загрузка аватара участника
    public Drawable icon = null;
    public boolean isIconLoading = false;
    public boolean isIconLoaded = false;

    private Participant participant;

    public ParticipantDescriptor(Participant participant) {
        this.participant = participant;
    }

    public String getName() {
        String result = participant.getDisplayName();

        // A null display name falls back to the generic word for player.
        if (result == null) result = "игрок";
        return result;
    }

    public String getStatusReadable()  {
        int stat = participant.getStatus();
        // Status codes are matched by number; 5 and any unknown code give an empty string.
        if (stat == 0) {
            return "пока не приглашён";
        } else if (stat == 1) {
            return "приглашён";
        } else if (stat == 2) {
            return "в игре";
        } else if (stat == 3) {
            return "отклонил";
        } else if (stat == 4) {
            return "ушёл";
        } else if (stat == 6) {
            return "не отвечает";
        } else return "";
    }

    public void resolveThePic(Context context) {
        Uri pictureUri = participant.getIconImageUri();
        // Set before the request so the load counts as in progress at once; it is cleared only
        // inside the callback.
        isIconLoading = true;

        ImageManager
                .create(context)
                .loadImage(new ImageManager.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                        // The drawable is not checked, so isIconLoaded means the callback ran, not
                        // that icon is non-null.
                        icon = drawable;
                        isIconLoaded = true;
                        isIconLoading = false;
                    }
                }, pictureUri);
    }
}
