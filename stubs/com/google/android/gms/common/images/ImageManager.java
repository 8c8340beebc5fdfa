// Stand-in for Google Play services' ImageManager (loads pictures from the Play services host).
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

public final class ImageManager {

    private final Handler mainHandler;

    private ImageManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /**
     * There is no image store here, so the listener hears on the main thread that no drawable came
     * for the uri.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onImageLoaded(uri, null, false);
            }
        });
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
