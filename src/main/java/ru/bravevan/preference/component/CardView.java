/*
 * Displays one card, either face up from a per-id asset image or as the card back, and starts a
 * drag when touched. Images come from the cardset_0 or cardset_1 asset folder, chosen by
 * PlayerStorage.isDeckAlternative. Pressing an enabled card starts a drag carrying the card id as
 * clip text and the view as local state, and hides the card until ACTION_UP shows it again.
 * CardHolderView sets holder and reads the id back through getCardId.
 */
package ru.bravevan.preference.component;

import android.content.ClipData;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.game.GameStateManager;
import app.game.PlayerStorage;

import java.io.IOException;
import java.io.InputStream;

import ru.bravevan.preference.R;

public class CardView extends AppCompatImageView {
    /**
     * Back image shared by every instance and loaded only while it is still null.
     */
    private static Drawable cardBack = null;
    public CardHolderView holder;
    private Context context;
    private String cardId = null;
    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnTouchListener(new OnTouchListener() {
                               @Override
                               public boolean onTouch(View view, MotionEvent event) {
                                   // A disabled card returns false so the touch passes on without
                                   // starting a drag.
                                   if (!isEnabled()) {
                                       return false;
                                   }
                                   switch (event.getAction()) {
                                       case MotionEvent.ACTION_DOWN:
                                           ClipData data = ClipData.newPlainText("card", cardId);
                                           View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                                           view.startDrag(data, shadowBuilder, view, 0);
                                           view.setVisibility(View.INVISIBLE);
                                           return true;
                                       case MotionEvent.ACTION_UP:
                                           view.setVisibility(View.VISIBLE);
                                           return true;
                                       default:
                                           return true;
                                   }
                               }
                           }
        );
    }

    public static int getCardWidth(Context context) {
        return (int) context.getResources().getDimension(R.dimen.card_width);
    }

    public static int getCardHeight(Context context) {
        // Height keeps a 4:3 ratio to width, e.g. width 90 gives 120.
        return (int) (getCardWidth(context) * 1.3333334F);
    }

    public void showBack() {
        cardId = null;
        int deckVersion = context != null && PlayerStorage.isDeckAlternative(context) ? 1 : 0;
        AssetFileDescriptor assetFile = null;
        if (cardBack == null) {
            try {
                assetFile = context.getAssets().openFd("cardset_" + deckVersion + "/card_back_" + deckVersion + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If openFd failed, assetFile is null and createInputStream throws
            // NullPointerException, which is caught; cardBack then stays null and the next call
            // tries again.
            try (AssetFileDescriptor descriptor = assetFile; InputStream stream = descriptor.createInputStream()) {
                cardBack = BitmapDrawable.createFromStream(stream, "card_id");
            } catch (IOException | NullPointerException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        setImageDrawable(cardBack);
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * Copies only the image; cardId keeps its current value.
     */
    public void setupCopy(CardView other) {
        setImageDrawable(other.getDrawable());
    }

    /**
     * Loads the face image for id on every call, with no cache; any failure leaves the view
     * without an image while cardId stays set, and running out of memory also asks
     * GameStateManager to schedule a refresh.
     */
    public void setupOpen(String id) {
        cardId = id;
        int deckVersion = context != null && PlayerStorage.isDeckAlternative(context) ? 1 : 0;
        Drawable cardImage = null;
        AssetFileDescriptor assetFile = null;
        try {
            assetFile = context.getAssets().openFd("cardset_" + deckVersion + "/card_" + deckVersion + "_" + id + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try (AssetFileDescriptor descriptor = assetFile; InputStream stream = descriptor.createInputStream()) {
            cardImage = BitmapDrawable.createFromStream(stream, "card_id");
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            GameStateManager.getInstance().scheduleRefreshAfterOom();
        }
        setImageDrawable(cardImage);
    }

    /**
     * Afterwards getCardId returns null and the view shows nothing.
     */
    public void clear() {
        cardId = null;
        setImageDrawable(null);
    }
}
