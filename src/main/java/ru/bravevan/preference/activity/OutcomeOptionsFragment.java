/*
 * Shows a small panel of three choices for proposing how the remaining tricks end. "All mine" asks
 * GameStateManager to give every trick to the player, "no mine" gives them all to the vister, and
 * cancel proposes nothing. Each choice then removes this fragment through a fragment transaction
 * on its own manager.
 */
package ru.bravevan.preference.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.game.GameStateManager;

import ru.bravevan.preference.R;

public class OutcomeOptionsFragment extends Fragment {

	private View rootView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_outcome_options, container, false);
		((Button)rootView.findViewById(R.id.outcome_options_btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				// Performs the same removal as dismissFragment, without making any proposal.
				FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
				fragmentManager.remove(OutcomeOptionsFragment.this);
				fragmentManager.commit();
			}
		});
		((Button)rootView.findViewById(R.id.outcome_options_btnAllMine)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				// The proposal is attempted first; the panel is dismissed even when
				// canProposeOutcome refuses it.
				applyAllMine();
				dismissFragment();
			}
		});
		((Button)rootView.findViewById(R.id.outcome_options_btnNoMine)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				applyNoMine();
				dismissFragment();
			}
		});
		return rootView;
	}

	private void applyAllMine() {
		// When no outcome may be proposed yet, the tap does nothing except close the panel.
		if(GameStateManager.getInstance().canProposeOutcome()) {
			GameStateManager.getInstance().proposeAllToPlayer();
		}
	}

	private void dismissFragment() {
		FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
		fragmentManager.remove(OutcomeOptionsFragment.this);
		fragmentManager.commit();
	}

	private void applyNoMine() {
		if(GameStateManager.getInstance().canProposeOutcome()) {
			GameStateManager.getInstance().proposeAllToVister();
		}
	}
}
