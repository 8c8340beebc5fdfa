/*
 * Turns game values into display text with suit glyphs: cards encoded as two-digit strings whose
 * number is rank + 8·suit, contract numbers, and whole hands. Suits come either from the static
 * symbol arrays, which hold emoji text until initSuitSymbols swaps in drawable spans, or from
 * ImageSpans built by drawableSpan. Card suits use the order spades, hearts, clubs, diamonds.
 * Contract suits use spades, clubs, diamonds, hearts, with index 4 shown as "-".
 */
package app.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import java.util.ArrayList;

import ru.bravevan.preference.R;

public class CardText {
    /**
     * These are in contract order. Each glyph is followed by U+FE0F, which requests emoji
     * presentation.
     */
    public static SpannableString[] suitSymbols = {
            new SpannableString("♠\uFE0F"), new SpannableString("♣\uFE0F"), new SpannableString("♦\uFE0F"), new SpannableString("♥\uFE0F"),
            new SpannableString("-")
    };

    /**
     * These are in card order, matching suitIndex of an encoded card.
     */
    public static SpannableString[] altSuitSymbols = {
            new SpannableString("♠\uFE0F"), new SpannableString("♥\uFE0F"), new SpannableString("♣\uFE0F"), new SpannableString("♦\uFE0F"),
            new SpannableString("-")
    };

    public static final String[] rankNames = {"7","8","9","10","В","Д","К","Т"};


    public static CharSequence formatCard(String cardString) {
        return TextUtils.concat(rankNames[rankIndex(cardString)], altSuitSymbols[suitIndex(cardString)]);
    }

    /**
     * Example: "19" parses to 19, giving suit 2 and rank 3, shown as "10" with the clubs glyph.
     * Non-numeric strings throw NumberFormatException.
     */
    public static int suitIndex(String cardString) {
        return Integer.parseInt(cardString)/8;
    }

    public static int rankIndex(String cardString) {
        return Integer.parseInt(cardString)%8;
    }

    private static String rankName(String cardString) {
        return rankNames[rankIndex(cardString)];
    }

    public static CharSequence formatCardWithIcon(Context ctx, String cardString) {
        return TextUtils.concat(rankNames[rankIndex(cardString)], suitIconByIndex(ctx, suitIndex(cardString)));
    }

    private static CharSequence suitIconByIndex(Context ctx, int suit_idx) {
        // Uses the same card suit order as altSuitSymbols. Indexes outside 0..3 fall back to a
        // plain "-".
        int[] suitIcons = new int[] { R.drawable.card_suits_spades_outl, R.drawable.card_suits_hearts_outl, R.drawable.card_suits_clubs_outl, R.drawable.card_suits_diamonds_outl };
        if (suit_idx < 0 || suit_idx >= suitIcons.length) return "-";
        return suitIcon(ctx, suitIcons[suit_idx]);
    }

    private static CharSequence suitDrawableSpan(Context ctx, int suit_idx, int suitIconSz) {
        // Uses contract suit order, so contract % 5 picks the icon. Index 4 falls outside the
        // array and becomes "-".
        int[] suitIcons = { R.drawable.card_suits_spades_outl, R.drawable.card_suits_clubs_outl, R.drawable.card_suits_diamonds_outl,
                R.drawable.card_suits_hearts_outl };
        if (suit_idx < 0 || suit_idx >= suitIcons.length) return "-";
        return drawableSpan(ctx, suitIcons[suit_idx], suitIconSz);
    }


    public static SpannableString suitSymbol(int suit_idx) {
        return altSuitSymbols[suit_idx];
    }


    public static SpannableString drawableSpan(Context ctx, int resource, int suitIconSz) {
        // The span's text is the suit character matching the drawable, so copied text still shows
        // the suit. The ImageSpan then draws over that one character.
        SpannableString span = new SpannableString(suitSymbolFromDrawable(resource));
        Drawable d = androidx.core.content.ContextCompat.getDrawable(ctx, resource);

        // Icon height is suitIconSz - 2 px, and width keeps the drawable's aspect ratio. For
        // example, size 48 and a 10x20 drawable give bounds 23x46. Without a positive intrinsic
        // height, the intrinsic size is used as is.
        if (d.getIntrinsicHeight() > 0) {
            float aspect = (float)d.getIntrinsicWidth() / d.getIntrinsicHeight();
            d.setBounds(0, 0, (int)(aspect*(suitIconSz - 2)), suitIconSz - 2);
        }
        else
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
        span.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return span;
    }

    public static String encodeCard(int rankIdx_07, int suitIdx_03) {
        // This is the inverse of suitIndex and rankIndex: rank 3 with suit 2 gives "19". Zero
        // padding keeps two digits, so rank 0 with suit 0 gives "00".
        return String.format("%02d", rankIdx_07 + suitIdx_03*8);
    }

    public static SpannableString suitIcon(Context ctx, int icon) {
        return drawableSpan(ctx, icon, DensityUtils.dpToPx(24, ctx));
    }

    public static SpannableString contractLabel(int contract) {
        if (contract == 0)
            return new SpannableString("Пас");

        if (contract == 16)
            return new SpannableString("Мизер");

        if (contract < 1 || contract > 26)
            return new SpannableString("");

        // Shifts past pass (0) and the gap at 16 so the remainder runs five suits per level.
        // Contract 1 becomes 0, giving "6" + spades. Contract 6 becomes 5, giving "7". Contract 17
        // becomes 15, giving "9" + spades. Contract 26 becomes 24, giving "10" + the "-" entry.
        contract = contract - (contract > 16 ? 2 : 1);

        SpannableString lbl = new SpannableString(String.valueOf(6 + contract / 5));
        SpannableString suit = suitSymbols[contract % 5];
        CharSequence cs = TextUtils.concat(lbl, suit);
        return new SpannableString(cs);
    }

    public static SpannableString contractLabelWithIcon(Context ctx, int contract, int iconSz) {
        if (contract == 0)
            return new SpannableString("Пас");
        if (contract == 16)
            return new SpannableString("Мизер");

        if (contract < 1 || contract > 26)
            return new SpannableString("");

        contract = contract - (contract > 16 ? 2 : 1);

        SpannableString lbl = new SpannableString(String.valueOf(6 + contract / 5));
        // Uses suitDrawableSpan instead of suitSymbols, so the icon is drawn at the caller's
        // iconSz.
        CharSequence suit = suitDrawableSpan(ctx, contract % 5, iconSz);
        CharSequence cs = TextUtils.concat(lbl, suit);
        return new SpannableString(cs);
    }


    /**
     * Groups consecutive cards of one suit into a line of icon plus comma-joined ranks. Cards
     * should arrive sorted by suit; otherwise a suit that reappears later starts another line.
     * Example: "08","09","16" gives the hearts icon with "7, 8", a newline, then the clubs icon
     * with "7". An empty hand yields an empty string.
     */
    public static CharSequence formatHand(Context ctx, ArrayList<String> hand) {
        ArrayList<CharSequence> ranksList = new ArrayList<>();
        ArrayList<CharSequence> vals = new ArrayList<>();
        int[] suitIcons = new int[] { R.drawable.card_suits_spades_outl, R.drawable.card_suits_hearts_outl, R.drawable.card_suits_clubs_outl, R.drawable.card_suits_diamonds_outl };
        int iconSz = DensityUtils.dpToPx(18, ctx);

        int prev_suit = -1;
        for (String card: hand) {
            int idx = suitIndex(card);
            // On a suit change, the finished group is flushed before the rank list is reset. The
            // first card only sets prev_suit.
            if (idx != prev_suit) {
                if (prev_suit >= 0 && ranksList.size() > 0)
                    vals.add(TextUtils.concat(drawableSpan(ctx, suitIcons[prev_suit], iconSz), TextUtils.join(", ", ranksList)));
                ranksList.clear();
                prev_suit = idx;
            }
            ranksList.add(rankName(card));
        }

        // Flushes the last group, which the loop never closes.
        if (prev_suit >= 0 && ranksList.size() > 0)
            vals.add(TextUtils.concat(drawableSpan(ctx, suitIcons[prev_suit], iconSz), TextUtils.join(", ", ranksList)));

        CharSequence result = new SpannableString("");
        for (CharSequence lst: vals) {
            result = TextUtils.concat(result, lst);
            if (vals.indexOf(lst) < vals.size() - 1)
                result = TextUtils.concat(result, "\n");
        }
        return result;
    }

    /**
     * Renders each card with its icon and joins them with the delimiter, with none trailing. An
     * empty list gives "".
     */
    public static CharSequence joinCards(Context ctx, ArrayList<String> cards, CharSequence delimiter) {
        CharSequence cs = "";
        for (int i = 0; i < cards.size(); i++) {
            cs = TextUtils.concat(cs, formatCardWithIcon(ctx, cards.get(i)));
            if (i < cards.size() - 1)
                cs = TextUtils.concat(cs, delimiter);
        }
        return cs;
    }


    // инициализируем suitSymbols Drawable'ами
    public static void initSuitSymbols(Context ctx) {
        // The same span objects fill both arrays, so only the order differs between contract and
        // card lookups.
        SpannableString sS = suitIcon(ctx, R.drawable.card_suits_spades_outl);
        SpannableString sC = suitIcon(ctx, R.drawable.card_suits_clubs_outl);
        SpannableString sD = suitIcon(ctx, R.drawable.card_suits_diamonds_outl);
        SpannableString sH = suitIcon(ctx, R.drawable.card_suits_hearts_outl);

        SpannableString sMinus = new SpannableString("-");
        suitSymbols = new SpannableString[] { sS, sC, sD, sH, sMinus };
        altSuitSymbols = new SpannableString[] { sS, sH, sC, sD, sMinus };
    }

    // переводит индекс масти в индекс, определяющий относительный порядок масти
    public static int mapSuitOrder(int muSuit) {
        // Maps a card suit index to an ordering rank: 0→0, 1→2, 2→3, 3→1. Any other value is
        // returned unchanged.
        if (muSuit == 0)
            return 0;
        if (muSuit == 1)
            return 2;
        if (muSuit == 2)
            return 3;
        if (muSuit == 3)
            return 1;
        return muSuit;
    }



    private static CharSequence suitSymbolFromDrawable(int drawableId) {
        int[] drawables = { R.drawable.card_suits_spades, R.drawable.card_suits_clubs, R.drawable.card_suits_diamonds, R.drawable.card_suits_hearts,
                R.drawable.card_suits_spades_outl, R.drawable.card_suits_clubs_outl, R.drawable.card_suits_diamonds_outl, R.drawable.card_suits_hearts_outl };

        // The chars parallel the drawables, so filled and outlined variants of a suit map to the
        // same glyph. An id not in the table returns null.
        CharSequence[] chars = { "♠", "♣", "♦", "♥", "♠", "♣", "♦", "♥" };

        for(int i=0; i < 8; i++) {
            if (drawableId == drawables[i])
                return chars[i];
        }
        return null;
    }
}
