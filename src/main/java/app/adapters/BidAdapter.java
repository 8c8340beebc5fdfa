/*
 * Builds the bidding choices for one player from the match state, and splits them two ways. Fixed
 * buttons go straight into two rows inside a given root view. Numbered bids are served as list
 * rows through the ListAdapter methods. The constructor runs populate once, which picks the refine
 * path or the normal bidding path by game mode, and both paths clear and refill the parallel
 * labels and bidValues lists. A tapped button reports its integer tag to the listener, while a
 * list row is turned back into a bid through getBidValue by position.
 */
package app.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.game.CardText;
import app.game.ConventionRules;
import app.game.TurnMath;

import java.util.ArrayList;
import java.util.List;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

public class BidAdapter implements ListAdapter {

    public interface OnBidClickListener {
        public void onBidSelected(int bidValue);
    }

    /**
     * labels and bidValues are kept in step, because every add to one is paired with an add to the
     * other. List position i therefore shows labels[i] and means bidValues[i].
     */
    private List<SpannableString> labels = new ArrayList<>();
    private List<Integer> bidValues = new ArrayList<>();
    /**
     * Read at click time, not when a button is created, so it can be set after construction; taps
     * made while it is null are dropped.
     */
    public BidAdapter.OnBidClickListener listener;
    private Context context;

    public BidAdapter(Context context, MatchData matchData, int playerIndex, ViewGroup root) {
        this.context = context;
        this.populate(matchData, playerIndex, root);
    }

    private void populate(MatchData matchData, int playerIndex, ViewGroup root) {
        if (matchData.gameMode == MatchData.GameMode.GameModeRefine) {
            this.populateRefine(matchData, root);
        } else {
            this.populateBids(matchData, playerIndex, root);
        }
    }

    /**
     * The zero button's tag is 0, so a tap on it reports bid value 0.
     */
    private void addZeroButton(ViewGroup root) {
        this.addButton(CardText.contractLabel(0), 0, root);
    }

    /**
     * The skip, vist and half-vist buttons send the enum constant's ordinal as their value rather
     * than a bid number.
     */
    private void addSkipButton(ViewGroup root) {
        this.addButton(new SpannableString(PlayerData.PLayerMode.PLAYER_MODE_SKIP.toString()), PlayerData.PLayerMode.PLAYER_MODE_SKIP.ordinal(), root);
    }

    private void addVistButton(ViewGroup root) {
        this.addButton(new SpannableString(PlayerData.PLayerMode.PLAYER_MODE_VIST.toString()), PlayerData.PLayerMode.PLAYER_MODE_VIST.ordinal(), root);
    }


    private void populateBids(MatchData matchData, int playerIndex, ViewGroup root) {
        labels.clear();
        bidValues.clear();
        // maxBid becomes the highest gameBid among players whose mode ordinal is at or past
        // PLAYER_MODE_GAME, so this test depends on the declaration order of that enum.
        int maxBid = 0;
        for(PlayerData playerData : matchData.players){
            if (playerData.mode.ordinal() >= PlayerData.PLayerMode.PLAYER_MODE_GAME.ordinal()) {
                if (playerData.gameBid > maxBid) {
                    maxBid = playerData.gameBid;
                }
            }
        }

        // появлеие скип/вист
        int fromFirst = matchData.table.roundStarterIndex;
        // If the round starter has skipped, the current player becomes the reference player for
        // the skip/vist check below.
        if (matchData.players.get(fromFirst).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
            fromFirst = playerIndex;
        }
        PlayerData.PLayerMode mode = matchData.players.get(playerIndex).mode;
        int score = matchData.players.get(playerIndex).gameBid;

		// Sixteen is offered only to a player still in PLAYER_MODE_NONE, and only while no bid has
		// reached 16.
		boolean sixteenAllowed = (mode == PlayerData.PLayerMode.PLAYER_MODE_NONE) && (maxBid < 16);
        boolean skipVist = (matchData.getSkipPlayerIndex() >= 0) && (maxBid > 1);
        // For anyone other than the reference player, the option is withdrawn when the reference
        // bid does not exceed this player's bid, or when this player has no bid yet. Example:
        // reference bid 8 and own bid 7 keep it; own bid 8 drops it.
        if (skipVist && (playerIndex != fromFirst)) {
            int firstScore = matchData.players.get(fromFirst).gameBid;
            if (firstScore <= score || score < 1) {
                skipVist = false;
            }
        }
        // miser cannot get any skip/vist
        skipVist &= (matchData.getMiserPlayerIndex() < 0);
        // nobody has bid yet
        if (maxBid == 0)
            maxBid = ConventionRules.passesExitAmount(matchData);
        
        // добавляем кнопки пасса и скипа или закрытия входа
        this.addZeroButton(root);
        // skipVist needs maxBid > 1 before the fallback above is applied, so the placeholder's tag
        // is always a bid a player actually made, never the passesExitAmount value.
        if (skipVist)
            this.addPlaceholderButton(maxBid, root);

        // A player in miser mode gets no numbered bids, only the buttons added above.
        if (mode != PlayerData.PLayerMode.PLAYER_MODE_MISER) {
            // Bids run from one above the current maximum up to 26. Example: maxBid 7 gives the 19
            // values 8 through 26. Of these, 16 never enters the list and becomes a separate
            // button only when sixteenAllowed, so the list holds 18 entries.
            int minBid = maxBid + 1;
            int maxPossibleBid = 26;
            // добавляем все остальные кнопки
            for (int bidValue = minBid; bidValue <= maxPossibleBid; ++bidValue) {
                // A value below 1 can occur here only if the fallback maxBid is negative.
                if (bidValue < 1)
                    continue;
                if (bidValue == 16) {
                    if (sixteenAllowed) this.addSixteenButton(root);
                } else {
                    labels.add(CardText.contractLabel(bidValue));
                    bidValues.add(bidValue);
                }
            }
        }
    }

    /**
     * Creates one button with the shared style and the given horizontal scale, then places it by
     * fill order: the first two go to row1 and every later one goes to row2. A zero width with a
     * weight lets the row's LinearLayout divide its width among these buttons by weight.
     */
    private void addScaledButton(SpannableString label, int tag, ViewGroup root, float scale) {
        Button btn = new Button(context);

        btn.setBackgroundResource(R.drawable.green_button_smaller);
        btn.setText(label);
        btn.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gameplay_text, null));
        btn.setTag(tag);
        btn.setTextScaleX(scale);

        ViewGroup row1 = root.findViewById(R.id.bid_buttons_row1);
        ViewGroup row2 = root.findViewById(R.id.bid_buttons_row2);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 0.1f;
        btn.setLayoutParams(params);
        // the first row holds at most two buttons
        ViewGroup bar = (row1.getChildCount() >= 2) ? row2 : row1;
        bar.addView(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag was set from an int and boxed, so the cast back to Integer holds for
                // every button made here.
                Integer bidValue = (Integer)view.getTag();
                if (BidAdapter.this.listener != null) {
                    BidAdapter.this.listener.onBidSelected(bidValue);
                }
            }
        });
    }
    private void addButton(SpannableString label, int tag, ViewGroup root) {
        addScaledButton(label, tag, root, 1.0f);
    }

    /**
     * The placeholder carries the current maximum bid as its value, so choosing it reports that
     * same number. Its ViewGroup is handed to addButton as the root in which both rows are looked
     * up.
     */
    private void addPlaceholderButton(int bidValue, ViewGroup bar) {
        this.addButton(new SpannableString("Здесь"), bidValue, bar);
    }

    private void addSixteenButton(ViewGroup root) {
        this.addButton(CardText.contractLabel(16), 16, root);
    }

    @Override
    public int getCount() {
        return (labels != null) ? labels.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        // Items are the SpannableString labels, which getView casts back when setting text.
        return (labels != null) ? labels.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // A recycled view is reused as is. The cast to TextView below holds because this adapter
        // only creates TextViews and declares one view type.
        if (view == null) {
            TextView tv = new TextView(context);
            view = tv;
            tv.setTextSize(21.0f);
            tv.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gameplay_text, null));
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.green_button_smaller);
            tv.setLines(1);
            // setTextAlignment exists from API level 17, so older devices rely on the gravity set
            // above.
            if (Build.VERSION.SDK_INT >= 17) {
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }
        // Layout params are reset on every bind so that a recycled view fills the list's width.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ((TextView)view).setText((SpannableString) this.getItem(index));
        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    /**
     * No observers are kept. The contents only change inside populate, which runs only from the
     * constructor.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private void populateRefine(MatchData matchData, ViewGroup root) {
        this.labels.clear();
        this.bidValues.clear();

        // When the game player is the one to move, they may raise their own contract. The values
        // run from their current bid up to 26, leaving out 16. Example: a bid of 10 gives 10
        // through 26 without 16, which is 16 entries.
        if (matchData.getGamePlayerIndex() == matchData.turnIndex) {
            int score = matchData.players.get(matchData.turnIndex).gameBid;
            for (int bidValue = score; bidValue <= 26; bidValue++) {
                if (bidValue == 16) continue;
                labels.add(CardText.contractLabel(bidValue));
                bidValues.add(bidValue);
            }
        }
        else {
            // Any other player gets skip and vist buttons, which fill row1 if it was empty.
            this.addSkipButton(root);
            this.addVistButton(root);
            int nextScore = matchData.players.get(TurnMath.nextIndex(matchData.turnIndex)).gameBid;
            // Half-vist is added only when the player TurnMath.nextIndex gives has a bid of at
            // least 1 and the player TurnMath.previousIndex gives has skipped. It lands in row2
            // when row1 already holds skip and vist.
            if (nextScore >= 1 && matchData.players.get(TurnMath.previousIndex(matchData.turnIndex)).mode == PlayerData.PLayerMode.PLAYER_MODE_SKIP) {
                this.addHalfVistButton(root);
            }
        }
    }

    /**
     * Same as addButton, with the scale written out as 1.0.
     */
    private void addHalfVistButton(ViewGroup root) {
        this.addScaledButton(new SpannableString(PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST.toString()), PlayerData.PLayerMode.PLAYER_MODE_HALF_VIST.ordinal(), root, 1.0f);
    }

    /**
     * Turns a list position into its bid value through the parallel list.
     */
    public int getBidValue(int position) {
        return this.bidValues != null ? this.bidValues.get(position) : 0;
    }
}
