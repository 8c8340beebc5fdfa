/*
 * Shows a hand of cards as CardView images inside a RelativeLayout holding two horizontal
 * LinearLayout rows, one pinned to the top and one to the bottom, each holding RelativeLayout
 * containers whose cards are placed by left margin. Callers store the ids with setup, then pick a
 * layout. updateState sorts the cards into four containers and fans each row to fit the screen.
 * rebuild stacks them with only the last face up, and resetLayout shows a pile of backs. The
 * cardsUnchanged and laidOut flags let updateState keep and animate existing views when the hand
 * barely changes, instead of clearing and recreating them.
 */
package ru.bravevan.preference.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.game.CardText;
import app.game.TurnMath;

import java.util.ArrayList;
import java.util.List;

public class CardHolderView extends RelativeLayout {
    private Context context;
    private List<String> cards;
    /**
     * True when the current views may be reused; setup sets it from hasSameCards, and updateState
     * and resetLayout clear it when a layout flag changed or the rows were not last laid out by
     * updateState.
     */
    private boolean cardsUnchanged;
    /**
     * Set by updateState and cleared by rebuild and resetLayout, so views are only reused between
     * two consecutive updateState calls.
     */
    private boolean laidOut = false;
    private LinearLayout topRow, bottomRow;
    /**
     * When true all four containers go in topRow; updateState sets it to the inverse of singleRow,
     * so false puts the third and fourth containers in bottomRow.
     */
    private boolean useTopRow = false;
    private boolean overlapping = false;
    private boolean twoColumns = false;
    private boolean wideLayout = false;
    /**
     * Current horizontal step between cards in each row; zero means unset, and layoutCards then
     * starts from a default and adds each spread result to it.
     */
    private int topSpacing = 0, bottomSpacing = 0;

    public CardHolderView(Context context) {
        this(context, null);
    }

    public CardHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The rows must exist before any layout method runs, since those methods add to and read
        // from them without null checks.
        createRows();
    }

    private void createRows() {
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setClipChildren(false);
        topRow.setClipToPadding(false);
        topRow.setBackgroundColor(Color.TRANSPARENT);
        addView(topRow);
        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setBackgroundColor(Color.TRANSPARENT);
        addView(bottomRow);
    }

    private void clearRows() {
        // Spacing returns to zero so the next layoutCards starts again from the default derived
        // from the card size.
        topSpacing = 0;
        bottomSpacing = 0;
        topRow.removeAllViews();
        bottomRow.removeAllViews();
    }

    /**
     * Pins topRow to the top and bottomRow to the bottom of this view, both centred horizontally;
     * fresh params replace any earlier ones on each call.
     */
    private void setRowLayoutParams() {
        LayoutParams topLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutParams bottomLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        topRow.setLayoutParams(topLayoutParams);
        bottomRow.setLayoutParams(bottomLayoutParams);
    }

    private void setCardsEnabled(boolean enabled) {
        int count = getCardsCount();
        for (int i = 0; i < count; i++) {
            getCard(i).setEnabled(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Cards follow the holder's enabled state, and CardView's touch listener ignores touches
        // on a disabled card, so no drag can start.
        super.setEnabled(enabled);
        setCardsEnabled(enabled);
    }

    /**
     * Stores the new hand by reference; rows are cleared at once only when hasSameCards rejects
     * it, otherwise the next updateState may reuse the existing card views.
     */
    public void setup(ArrayList<String> cards) {
        this.cardsUnchanged = hasSameCards(cards);
        this.cards = cards;
        if (!cardsUnchanged) {
            clearRows();
        }
    }

    /**
     * Shows the whole hand as one stack in topRow with only the last card face up; laidOut is
     * reset so the next updateState clears this stack before sorting cards into containers.
     */
    public void rebuild() {
        clearRows();
        setRowLayoutParams();
        laidOut = false;
        useTopRow = true;
        addRow(cards);
    }

    /**
     * Accepts the new list when the sizes differ by at most one and at most one current card is
     * absent from it, e.g. current [a, b, c] with new [a, c] passes while new [a] fails on size;
     * ids that appear only in the new list are not counted, and a null list on either side fails.
     */
    private boolean hasSameCards(ArrayList<String> other) {
        if (this.cards == null || other == null) {
            return false;
        } else if (Math.abs(other.size() - this.cards.size()) > 1) {
            return false;
        } else {
            boolean removedOne = false;
            for (String id : cards) {
                if (!other.contains(id)) {
                    if (removedOne) {
                        return false;
                    }
                    removedOne = true;
                }
            }
            return true;
        }
    }

    /**
     * Builds a single container in topRow and places every id in it; the child count before adding
     * equals i, so each card sits a quarter card width further right, e.g. width 100 gives margins
     * 0, 25, 50.
     */
    private void addRow(List<String> cardIdList) {
        RelativeLayout row = new RelativeLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context)));
        row.setBackgroundColor(Color.TRANSPARENT);
        topRow.addView(row);

        int width = CardView.getCardWidth(context);
        int height = CardView.getCardHeight(context);

        for (int i = 0; i < cardIdList.size(); i++) {
            String id = cardIdList.get(i);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.leftMargin = (width / 4) * row.getChildCount();

            CardView cardView = new CardView(context);
            cardView.setLayoutParams(layoutParams);
            // Only the last id is shown face up; earlier cards show the back and keep a null id.
            if (i == cardIdList.size() - 1) {
                cardView.setupOpen(id);
            } else {
                cardView.showBack();
            }
            cardView.holder = this;
            row.addView(cardView);
        }
        topRow.requestLayout();
    }

    /**
     * Compares by content so an equal id held in another String instance still matches; cards
     * without an id never match.
     */
    private boolean containsCard(RelativeLayout row, String cardId) {
        for (int i = 0; i < row.getChildCount(); i++) {
            CardView card = (CardView) row.getChildAt(i);
            if (card.getCardId() != null && card.getCardId().contentEquals(cardId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shorter overloads pass false for every omitted flag.
     */
    public boolean updateState(boolean forceCheckSpread, boolean singleRow) {
        return updateState(forceCheckSpread, singleRow, false);
    }

    public boolean updateState(boolean forceCheckSpread, boolean singleRow, boolean overlapping) {
        return updateState(forceCheckSpread, singleRow, overlapping, false);
    }

    public boolean updateState(boolean forceCheckSpread, boolean singleRow, boolean overlapping, boolean twoColumns) {
        return updateState(forceCheckSpread, singleRow, overlapping, twoColumns, false);
    }

    /**
     * Lays out the hand in four containers and fans each row to fit. Any layout flag differing
     * from the previous call, or a preceding rebuild or resetLayout, clears cardsUnchanged so the
     * rows are rebuilt from scratch. Returns true only when singleRow is set and the smallest
     * positive spread is below a fifth of a card width, e.g. width 100 and spread 15 gives true.
     */
    public boolean updateState(boolean forceCheckSpread, boolean singleRow, boolean overlapping, boolean twoColumns, boolean wideLayout) {
        boolean oldUseTopRow = this.useTopRow;
        this.useTopRow = !singleRow;
        // Each flag change, including a switch between one and two rows, forces a full rebuild by
        // clearing cardsUnchanged.
        this.cardsUnchanged &= oldUseTopRow == this.useTopRow;
        this.cardsUnchanged &= this.overlapping == overlapping;
        this.overlapping = overlapping;
        this.cardsUnchanged &= this.twoColumns == twoColumns;
        this.twoColumns = twoColumns;
        this.cardsUnchanged &= this.wideLayout == wideLayout;
        this.wideLayout = wideLayout;
        // On the first pass after construction, rebuild or resetLayout, laidOut is false, so the
        // rows are always cleared and rebuilt.
        this.cardsUnchanged &= laidOut;
        laidOut = true;
        if (!cardsUnchanged) {
            clearRows();
        }
        setRowLayoutParams();
        boolean spaceToSpreadTwoRows;
        int spread = layoutCards(cards);
        int width = CardView.getCardWidth(context);
        // layoutCards returns Integer.MAX_VALUE when neither row produced a positive spread, and
        // that case always yields false here.
        spaceToSpreadTwoRows = spread < Integer.MAX_VALUE && spread < width / 5;
        return !this.useTopRow && spaceToSpreadTwoRows;
    }

    /**
     * Replaces the layout with a face-down pile of cards.size() cards. If updateState had laid the
     * view out, cardsUnchanged is cleared so the rows are emptied first; laidOut is then reset so
     * the next updateState rebuilds as well. setup must have stored a non-null list.
     */
    public void resetLayout() {
        this.cardsUnchanged &= !laidOut;
        this.laidOut = false;
        if (!cardsUnchanged) {
            clearRows();
        }
        setRowLayoutParams();
        setCardCount(cards.size());
    }

    /**
     * Sums the cards in every container of both rows; 0 before the rows exist.
     */
    public int getCardsCount() {
        if (topRow == null || bottomRow == null) {
            return 0;
        }
        return countCards(topRow) + countCards(bottomRow);
    }

    private int countCards(LinearLayout row) {
        int count = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            count += ((ViewGroup) row.getChildAt(i)).getChildCount();
        }
        return count;
    }

    /**
     * Walks the containers in order, subtracting each one's size until index falls inside one,
     * e.g. sizes 3 and 2 with index 4 give the second card of the second container; null when
     * index runs past the last card.
     */
    private CardView cardAt(LinearLayout row, int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup container = (ViewGroup) row.getChildAt(i);
            if (index < container.getChildCount()) {
                return (CardView) container.getChildAt(index);
            } else {
                index -= container.getChildCount();
            }
        }
        return null;
    }

    /**
     * Numbers cards through topRow first and then bottomRow, matching getCardsCount; null for a
     * negative or out-of-range index.
     */
    public CardView getCard(int index) {
        if (index < 0) {
            return null;
        } else if (topRow == null || bottomRow == null) {
            return null;
        }

        int topCount = countCards(topRow);
        if (index < topCount) {
            return cardAt(topRow, index);
        } else {
            return cardAt(bottomRow, index - topCount);
        }
    }

    /**
     * Computes how much the gaps of one row can widen to fill the available width and animates
     * each card to its new left margin over 300 ms. The returned spread is the extra gap added to
     * the row's current spacing. It is 0 for an empty row or when no gap exists, and can be
     * negative when the cards already exceed the width.
     */
    private int spreadRow(final LinearLayout row) {
        int width = CardView.getCardWidth(context);

        int rowWidth;
        DisplayMetrics rowMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(rowMetrics);
        int rowCount = (twoColumns ? 2 : 1);
        // The available width is the screen width, halved when twoColumns is set.
        rowWidth = rowMetrics.widthPixels / rowCount;

        // wideLayout takes precedence over twoColumns and uses three quarters of the screen width.
        if (wideLayout) {
            rowWidth = rowMetrics.widthPixels * 3 / 4;
        }


        int rows = row.getChildCount();
        int space = row == topRow ? topSpacing : bottomSpacing;
        int rowsWithCards = 0;
        int span = 0;
        int cardCount = 0;

        for (int iRow = 0; iRow < rows; iRow++) {
            int cards = ((RelativeLayout) row.getChildAt(iRow)).getChildCount();
            rowsWithCards += cards > 0 ? 1 : 0;
            // A non-empty container spans one full card plus one spacing step for each further
            // card.
            span += cards > 0 ? width + (cards - 1) * space : 0;
            cardCount += cards;
        }

        // In overlapping mode each later container starts one step after the previous one's last
        // card, saving width minus space per join, which matches the negative margin layoutCards
        // gives those containers.
        if (overlapping && span > 0) {
            span -= (rowsWithCards - 1) * (width - space);
        }

        if (cardCount == 0) {
            return 0;
        }

        int remainingSuiteWidth = rowWidth - span;
        // Caps the final step space + spread at width minus width/5, so neighbouring cards always
        // overlap by at least a fifth of a card.
        int maxSpread = width - space - width / 5;

        // Counts the gaps that can widen: every join between cards when containers overlap,
        // otherwise only the joins inside each container.
        int divisor = overlapping ? cardCount - 1 : cardCount - rowsWithCards;
        if (divisor <= 0) {
            return 0;
        }
        // Example: width 100, space 25, one container of 5 cards and row width 1080 give span 200,
        // remaining 880 and divisor 4; 880/4 = 220 exceeds the cap of 55, so spread is 55 and the
        // cards land at 0, 80, 160, 240 and 320.
        int spread = Math.min(maxSpread, remainingSuiteWidth / divisor);
        for (int iRow = 0; iRow < rows; iRow++) {
            RelativeLayout suite = (RelativeLayout) row.getChildAt(iRow);
            for (int iCard = 0; iCard < suite.getChildCount(); iCard++) {
                final View c = suite.getChildAt(iCard);
                final int initValue = ((RelativeLayout.LayoutParams) c.getLayoutParams()).leftMargin;
                // newValue is the distance to travel, not the target; each animation frame adds
                // that fraction of it to the starting margin.
                final int newValue = iCard * (space + spread) - initValue;
                Animation anim = new Animation() {
                    protected void applyTransformation(float x, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) c.getLayoutParams());
                        layoutParams.leftMargin = initValue + (int) (newValue * x);
                        c.setLayoutParams(layoutParams);
                    }
                };
                anim.setDuration(300L);
                c.startAnimation(anim);
            }
        }
        row.requestLayout();
        return spread;
    }

    /**
     * Puts every id into one of four containers. It reuses the existing containers and views when
     * cardsUnchanged holds and topRow has children; otherwise it builds four new containers, the
     * first two in topRow and the others placed by useTopRow. It then spreads both rows, adds each
     * spread to that row's spacing, and in overlapping mode pulls later non-empty containers left
     * over the previous group. Returns the smaller positive spread of the two rows, or
     * Integer.MAX_VALUE if neither is positive.
     */
    private int layoutCards(List<String> cardIdList) {
        ArrayList<RelativeLayout> openSets = new ArrayList<>();
        RelativeLayout diamonds, clubs, spades, hearts;
        if (this.cardsUnchanged && topRow.getChildCount() > 0) {
            for (int i = 0; i < topRow.getChildCount(); i++) {
                openSets.add((RelativeLayout) topRow.getChildAt(i));
            }
            for (int i = 0; i < bottomRow.getChildCount(); i++) {
                openSets.add((RelativeLayout) bottomRow.getChildAt(i));
            }
            // Existing containers are taken by position, topRow first; any missing one becomes a
            // new container attached to neither row.
            diamonds = openSets.size() > 0 ? openSets.get(0) : new RelativeLayout(context);
            clubs = openSets.size() > 1 ? openSets.get(1) : new RelativeLayout(context);
            spades = openSets.size() > 2 ? openSets.get(2) : new RelativeLayout(context);
            hearts = openSets.size() > 3 ? openSets.get(3) : new RelativeLayout(context);
            android.util.Log.d("CardHolder", "got " + openSets.size() + " old open sets");
        } else {
            diamonds = new RelativeLayout(context);
            clubs = new RelativeLayout(context);
            spades = new RelativeLayout(context);
            hearts = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context));
            diamonds.setLayoutParams(layoutParams);
            clubs.setLayoutParams(layoutParams);
            spades.setLayoutParams(layoutParams);
            hearts.setLayoutParams(layoutParams);
            diamonds.setBackgroundColor(Color.TRANSPARENT);
            clubs.setBackgroundColor(Color.TRANSPARENT);
            spades.setBackgroundColor(Color.TRANSPARENT);
            hearts.setBackgroundColor(Color.TRANSPARENT);
            topRow.addView(diamonds);
            topRow.addView(clubs);
            (useTopRow ? topRow : bottomRow).addView(spades);
            (useTopRow ? topRow : bottomRow).addView(hearts);
            openSets.add(diamonds);
            openSets.add(clubs);
            openSets.add(spades);
            openSets.add(hearts);
        }

        int width = CardView.getCardWidth(context);
        int height = CardView.getCardHeight(context);

        // A spacing of zero means unset; the bottom default is a quarter of the card height, not
        // the width.
        topSpacing = topSpacing > 0 ? topSpacing : width / 4;
        bottomSpacing = bottomSpacing > 0 ? bottomSpacing : height / 4;

        for (RelativeLayout container : openSets) {
            // Iterates backwards so a removal doesn't shift children not yet visited; face-down
            // cards (null id) and ids no longer in the hand are dropped.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                CardView card = (CardView) container.getChildAt(i);
                String id = card.getCardId();
                if (id == null || !cardIdList.contains(id)) {
                    container.removeView(card);
                }
            }
        }

        // Update the currently open cards
        int[] rowIndex = new int[]{0, 0, 0, 0};    // Position of the next card within each set
        // rowIndex counts the ids of each container already seen, so a missing card is inserted at
        // its place in list order; it also advances for cards already present. suitIndex must
        // return an index inside openSets.
        for (int i = 0; i < cardIdList.size(); i++) {
            String cardId = cardIdList.get(i);

            int classification = CardText.suitIndex(cardId);
            RelativeLayout container = openSets.get(classification);

            if (!containsCard(container, cardId)) {

                int rowPosition = rowIndex[classification];

                LayoutParams layoutParams = new LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.leftMargin = 0;

                CardView cardView = new CardView(context);
                cardView.setLayoutParams(layoutParams);
                cardView.setupOpen(cardId);
                cardView.holder = this;
                // New cards start at margin 0, and spreadRow then animates them into place.
                container.addView(cardView, rowPosition);
            }
            rowIndex[classification]++;
        }

        int topSpread = spreadRow(topRow);
        int botSpread = spreadRow(bottomRow);
        // Spacing accumulates the spread, so it equals the step spreadRow just placed cards at and
        // becomes the base for the next pass.
        topSpacing += topSpread;
        bottomSpacing += botSpread;

        // Non-positive spreads are ignored, e.g. top 30 and bottom 0 give 30.
        int overallSpacing = Math.min(topSpread <= 0 ? Integer.MAX_VALUE : topSpread, botSpread <= 0 ? Integer.MAX_VALUE : botSpread);
        if (overlapping) {
            LinearLayout.LayoutParams topParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context));
            // The negative margin pulls a container left by width minus spacing, so its first card
            // sits one step after the previous container's last card, e.g. width 100 and spacing
            // 40 give -60.
            topParams1.leftMargin = topSpacing - width;
            LinearLayout.LayoutParams topParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context));
            topParams2.leftMargin = 0;
            LinearLayout.LayoutParams bottomParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context));
            bottomParams1.leftMargin = bottomSpacing - width;
            LinearLayout.LayoutParams bottomParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CardView.getCardHeight(context));
            bottomParams2.leftMargin = 0;
            if (useTopRow) {
                RelativeLayout lastFilledSuit = null;
                // A container after the first gets the overlapping margin when it has cards and
                // some earlier container has cards, because lastFilledSuit carries across empty
                // containers until used; the first container's params are never changed here.
                for (int i = 1; i < openSets.size(); i++) {
                    if (openSets.get(i - 1).getChildCount() > 0) {
                        lastFilledSuit = openSets.get(i - 1);
                    }
                    if (lastFilledSuit != null && openSets.get(i).getChildCount() > 0) {
                        openSets.get(i).setLayoutParams(topParams1);
                        lastFilledSuit = null;
                    } else {
                        openSets.get(i).setLayoutParams(topParams2);
                    }
                }
            } else {
                // With two rows only the second container of each row can overlap the first, and
                // only when both hold cards.
                if (diamonds.getChildCount() > 0 && clubs.getChildCount() > 0) {
                    clubs.setLayoutParams(topParams1);
                } else {
                    clubs.setLayoutParams(topParams2);
                }
                if (spades.getChildCount() > 0 && hearts.getChildCount() > 0) {
                    hearts.setLayoutParams(bottomParams1);
                } else {
                    hearts.setLayoutParams(bottomParams2);
                }
            }
        }
        topRow.requestLayout();
        return overallSpacing;
    }

    /**
     * Shows count face-down cards piled in the first container of topRow, creating a full-width
     * one if none exists. Surplus cards are removed at indexes from TurnMath.randomIndex and kept
     * cards are resized to the current card size. Missing ones are added as backs, and each card
     * animates over 300 ms to a margin of 5 px times its index, so 3 cards end at 0, 5 and 10.
     */
    private void setCardCount(int count) {
        RelativeLayout homeRow;
        if (topRow.getChildCount() > 0) {
            homeRow = (RelativeLayout) topRow.getChildAt(0);
        } else {
            homeRow = new RelativeLayout(context);
            homeRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CardView.getCardHeight(context)));
            topRow.addView(homeRow);
        }
        int cardsToRemove = Math.max(0, homeRow.getChildCount() - count);
        for (int i = 0; i < cardsToRemove; i++) {
            // The bound is recomputed on each pass because the container shrinks after every
            // removal.
            int index = TurnMath.randomIndex(homeRow.getChildCount() - 1);
            homeRow.removeViewAt(index);
        }

        for (int i = 0; i < count; i++) {
            CardView card;
            final LayoutParams layoutParams;
            if (i < homeRow.getChildCount()) {
                card = (CardView) homeRow.getChildAt(i);
                layoutParams = (LayoutParams) card.getLayoutParams();
                layoutParams.width = CardView.getCardWidth(context);
                layoutParams.height = CardView.getCardHeight(context);
            } else {
                layoutParams = new LayoutParams(CardView.getCardWidth(context), CardView.getCardHeight(context));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.leftMargin = 0;
                card = new CardView(context);
                card.setLayoutParams(layoutParams);
                card.showBack();
                homeRow.addView(card);
            }
            final View c = card;
            final int initValue = layoutParams.leftMargin;
            final int newValue = i * 5 - initValue;
            Animation anim = new Animation() {
                protected void applyTransformation(float x, Transformation t) {
                    LayoutParams layoutParams = ((LayoutParams) c.getLayoutParams());
                    layoutParams.leftMargin = initValue + (int) (newValue * x);
                    c.setLayoutParams(layoutParams);
                }
            };
            anim.setDuration(300L);
            card.startAnimation(anim);
        }
        topRow.requestLayout();
    }
}
