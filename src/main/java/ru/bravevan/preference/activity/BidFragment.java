/*
 * Shows a bid-selection screen for a match and forwards the chosen bid value to the shared
 * GameStateManager singleton. onCreateView must run before bindMatch, because bindMatch looks its
 * views up in rootView. bindMatch builds a BidAdapter over the grid, registers this fragment as
 * the adapter's listener and sets refineMode from the match. Bids arrive by three routes: a grid
 * cell tap, the adapter's onBidSelected callback, and the proceed button reading the list's first
 * visible row. Each route ends in the same choice between applyRefineBid and placeBid.
 */
package ru.bravevan.preference.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adapters.BidAdapter;
import app.game.DensityUtils;
import app.game.GameStateManager;

import ru.bravevan.preference.R;
import ru.bravevan.preference.component.NonScrollerGridView;
import ru.bravevan.preference.model.MatchData;

public class BidFragment extends Fragment implements BidAdapter.OnBidClickListener
{
	private View rootView;
	private BidAdapter bidAdapter = null;
	/**
	 * Set only by bindMatch from the match's game mode; while true, every bid from this screen
	 * goes to applyRefineBid instead of placeBid.
	 */
	private boolean refineMode = false;

	private void placeBid(int value)
	{
		// Returns right after the refine call so that a refine bid is never also sent as an
		// ordinary bid.
		if (refineMode) {
			GameStateManager.getInstance().applyRefineBid(value);
			return;
		}
		GameStateManager.getInstance().placeBid(value);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_bid, container, false);

		Button proceedButton = (Button)rootView.findViewById(R.id.bid_proceed);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { submitSelectedBid((Button)v); }});
		return rootView;
	}

	private void submitSelectedBid(Button button)
	{
		// Disabled before the bid is sent so further taps on the same button cannot submit it
		// again.
		button.setEnabled(false);

		ListView list = (ListView)rootView.findViewById(R.id.bid_spinner);
		// The submitted value is the bid at the list's first visible position, so the list's
		// scroll position decides the bid. bidAdapter is created only in bindMatch, so bindMatch
		// has to have run first.
		int index = list.getFirstVisiblePosition();
		int bidValue = bidAdapter.getBidValue(index);
		if (refineMode) {
			GameStateManager.getInstance().applyRefineBid(bidValue);
			return;
		}
		GameStateManager.getInstance().placeBid(bidValue);
	}


	public void bindMatch(MatchData match) //bind внутреннего динамического контента к матчу
	{
		FragmentActivity ctx = getActivity();
		
		{
			// Recomputed on every bindMatch call, so rebinding to a match in a different mode
			// switches where later bids go.
			refineMode = match.gameMode == MatchData.GameMode.GameModeRefine;
			ViewGroup buttons = (ViewGroup)rootView.findViewById(R.id.bid_buttons);
			NonScrollerGridView grid = (NonScrollerGridView)rootView.findViewById(R.id.bid_grid);
			// A new adapter replaces any earlier one on each bind, and the listener is attached
			// after the grid already holds it.
			bidAdapter = new BidAdapter(ctx, match, GameStateManager.getInstance().playerIndex, buttons);
			grid.setAdapter(bidAdapter);
			bidAdapter.listener = this;
			
			// Only when refining and the match's game player is not the local player
			// (GameStateManager.playerIndex) is the scroller's height replaced by
			// DensityUtils.dpToPx for 130; otherwise the layout height is kept.
			if (refineMode && match.getGamePlayerIndex () != GameStateManager.getInstance().playerIndex)
			{
				ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.bid_scroller);
				ViewGroup.LayoutParams ps = scrollView.getLayoutParams();
				ps.height = (int)DensityUtils.dpToPx(ctx, 130.0F);
				scrollView.setLayoutParams(ps);
				scrollView.requestLayout();
			}
		}
		// выбор ставки нажатием на ячейку сетки
		GridView grid = (GridView)rootView.findViewById(R.id.bid_grid);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped grid position is turned into a bid value by the same adapter that
				// drew the grid, then routed through placeBid so the refine check still applies.
				int value = bidAdapter.getBidValue(position);
				placeBid(value);
			}
		});
	}

	/**
	 * Empty override: nothing is written to the bundle, so refineMode and the adapter exist again
	 * only after bindMatch is called.
	 */
	@Override public void onSaveInstanceState(Bundle savedState) { }

	/**
	 * Callback from BidAdapter; it goes through placeBid so these bids also follow refineMode.
	 */
	@Override public void onBidSelected(int value) { placeBid(value); }
}
