/*
 * Lists game entries in a RecyclerView and reports taps on an entry's description to a listener,
 * along with the adapter. Each item's kind maps to view type 0, 1 or 2. All three types inflate
 * the same layout and bind the same way, so the type only keeps recycled holders grouped by kind.
 * The list is held by the reference passed to the constructor.
 */
package app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.GameItem;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public OnGameClickListener listener;

    private ArrayList<GameItem> games;
    /**
     * When true, the online mark shows on online games; it starts false.
     */
    private boolean showOnlineMark = false;

    public GameListAdapter(ArrayList<GameItem> games) {
        this.games = games;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 to 2 each produce a GameViewHolder over item_game. Any other type is logged and
        // yields null, but getItemViewType returns only 0, 1 or 2.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game,parent, false);
            return new GameViewHolder(view);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game,parent, false);
            return new GameViewHolder(view);
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game,parent, false);
            return new GameViewHolder(view);
        }
        Log.e("GameListAdapter", "unexpected view type");
        return null;
    }

    @Override
    public int getItemCount() {
        return games != null ? games.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A new click listener is set on every bind, replacing the one from the holder's earlier
        // item, so a tap reports the item now shown. Only the description view reacts to taps.
        if (holder.getItemViewType() == 0) {
            final GameItem item = games.get(position);
            final GameViewHolder gameHolder = (GameViewHolder) holder;

            gameHolder.bind(item);
            gameHolder.description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGameClicked(GameListAdapter.this, item);
                    }
                }
            });
        } else if (holder.getItemViewType() == 1) {
            final GameItem item = games.get(position);
            final GameViewHolder gameHolder = (GameViewHolder) holder;

            gameHolder.bind(item);
            gameHolder.description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGameClicked(GameListAdapter.this, item);
                    }
                }
            });
        } else if (holder.getItemViewType() == 2) {
            final GameItem item = games.get(position);
            final GameViewHolder gameHolder = (GameViewHolder) holder;

            gameHolder.bind(item);
            gameHolder.description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onGameClicked(GameListAdapter.this, item);
                    }
                }
            });
        } else {
            Log.e("GameListAdapter", "unexpected view type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end fall back to type 0 instead of indexing out of range.
        if (getItemCount() <= position) {
            return 0;
        } else {
            // ONLINE_GAME maps to 1, OFFLINE_GAME to 0, and both create kinds to 2; any other
            // kind, including null, falls through to 0.
            GameItem.ItemKind kind = games.get(position).itemKind;
            if (kind == GameItem.ItemKind.ONLINE_GAME)
                return 1;
            if (kind == GameItem.ItemKind.OFFLINE_GAME)
                return 0;
            if (kind == GameItem.ItemKind.CREATE_ONLINE_GAME || kind == GameItem.ItemKind.CREATE_OFFLINE_GAME)
                return 2;
            return 0;
        }
    }

    public interface OnGameClickListener {
        void onGameClicked(GameListAdapter adapter, GameItem item);
    }

    private class GameViewHolder extends RecyclerView.ViewHolder
    {
        TextView description;
        TextView mark;

        GameItem game;

        /**
         * Looks up the description and mark views once per holder, so binds do no view lookups.
         */
        GameViewHolder(View itemView) {
            super(itemView);
            description = (TextView)itemView.findViewById(R.id.game_item_description);
            mark = (TextView)itemView.findViewById(R.id.game_item_mark);
        }

        /**
         * Keeps the bound item on the holder. The mark is hidden with GONE, which frees its space,
         * unless marking is on and the item is an online game.
         */
        public void bind(GameItem game) {
            this.game = game;
            this.description.setText(this.game.description);
            mark.setVisibility((showOnlineMark && this.game.itemKind == GameItem.ItemKind.ONLINE_GAME) ? View.VISIBLE : View.GONE);
        }
    }
}
