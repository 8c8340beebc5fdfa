/*
 * Runs the discard step in which the player drags two cards from the hand into two slot views,
 * confirms in a dialog, and hands the pair to GameStateManager.dropCards2. The only state is held
 * by the two CardView slots inside rootView, so onCreateView must run before any other method
 * here. Every change to the slots ends with updateProceedButton, which enables the proceed button
 * only when both slots show a card. A card going back to the hand is announced as a local
 * "drop_rollback" broadcast with a "card_id" extra, which receivers added through
 * registerRollbackReceiver pick up.
 */
package ru.bravevan.preference.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.game.CardText;
import app.game.GameStateManager;

import java.util.ArrayList;

import ru.bravevan.preference.R;
import ru.bravevan.preference.component.CardView;

public class DropCardFragment extends Fragment {

	private View rootView = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_drop, container, false);
		((Button)rootView.findViewById(R.id.drop_proceed)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View view) {
				// Disabling first keeps a double tap from opening two dialogs; confirmDrop
				// re-enables it through updateProceedButton whenever both slots are still filled.
				view.setEnabled(false);
				confirmDrop();
			}
		});
		updateProceedButton();
		// Drag and drop
		rootView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(@NonNull View v, @NonNull DragEvent event) {
				if (event.getAction() == DragEvent.ACTION_DROP) {
					// The drag source must put the card id as the text of the first clip item, and
					// that text must be a String for this cast to succeed.
					String cardId = (String)event.getClipData().getItemAt(0).getText();
					// isNotPlaced is true when the id is null or already sits in a slot, so
					// dragging a placed card back onto this view sends it back to the hand instead
					// of placing it twice.
					if (isNotPlaced(cardId)) {
						// back to hands
						removeCardById(cardId);
						sendRollbackBroadcast(cardId);
					}
					else {
						placeCard(cardId);
						updateProceedButton();
					}
				}
				// Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
				// receiving later events of the same drag, ACTION_DROP among them.
				return true;
			}
		});
		return rootView;
	}

	/**
	 * Nothing is written to outState, so placed cards are not restored from the bundle.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
	}

	/**
	 * The action string must match the one sendRollbackBroadcast uses; being static, it can be
	 * called without a fragment instance.
	 */
	public static void registerRollbackReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("drop_rollback"));
	}

	private void sendRollbackBroadcast(String cardId) {
		FragmentActivity act = this.getActivity();
		// A detached fragment has no context for LocalBroadcastManager, and a null id has nothing
		// to return, so both cases send nothing.
		if (act == null || cardId == null) {
			return;
		}
		LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("drop_rollback").putExtra("card_id", cardId));
	}

	private boolean isNotPlaced(String cardId) {
		if (cardId == null) {
			return true;
		}
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		// Result is true for missing slot views, or when either slot's id equals cardId; for
		// example slot 1 holding "c1" and a drop of "c1" gives true.
		return (card1 == null || card2 == null) ?
				true :
				(card1.getCardId() != null && card1.getCardId().contentEquals(cardId)) || (card2.getCardId() != null && card2.getCardId().contentEquals(cardId)) ;
	}

	private void placeCard(String cardId) {
		if (cardId == null) {
			return;
		}
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		// A slot counts as free when it has no id or is not visible; slot 1 is tried first, then
		// slot 2, and with both filled the card is bounced back to the hand.
		if(card1.getCardId() == null || card1.getVisibility() != View.VISIBLE) {
			card1.setupOpen(cardId);
			card1.setVisibility(View.VISIBLE);
		}
		else if(card2.getCardId() == null || card2.getVisibility() != View.VISIBLE) {
			card2.setupOpen(cardId);
			card2.setVisibility(View.VISIBLE);
		}
		else {
			sendRollbackBroadcast(cardId);
		}
	}

	/**
	 * Clears every slot whose id matches, so a duplicate id in both slots empties both, then
	 * refreshes the button.
	 */
	public void removeCardById(String cardId) {
		if (cardId == null) {
			return;
		}
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		if (card1.getCardId() != null && card1.getCardId().contentEquals(cardId)) {
			card1.clear();
		}
		if (card2.getCardId() != null && card2.getCardId().contentEquals(cardId)) {
			card2.clear();
		}
		updateProceedButton();
	}

	private void confirmDrop() {
		// Rechecks the slots when the tap is handled, so the dialog only opens with two visible
		// cards.
		if(!updateProceedButton()) {
			return;
		}
		showConfirmDialog();
	}

	private void showConfirmDialog() {
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		FragmentActivity act = getActivity();
		// Builds the "card и card" text from both slot ids, which the check in confirmDrop
		// guarantees are set.
		CharSequence cardsText = TextUtils.concat(
				CardText.formatCardWithIcon(act, card1.getCardId()),
				" и ",
				CardText.formatCardWithIcon(act, card2.getCardId()));
		// The cast requires the host activity to be an AppCompatActivity.
		LayoutInflater inflater = ((AppCompatActivity) act).getLayoutInflater();
		View view = inflater.inflate(R.layout.common_dialog, null, false);
		((TextView)view.findViewById(R.id.common_dialog_title)).setText("Снос");
		((TextView)view.findViewById(R.id.common_dialog_message)).setText(TextUtils.concat("Снести ", cardsText, "?"));
		AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme)
				.setView(view)
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						submitCards();
					}
				})
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						rollbackCards();
					}
				});
		AlertDialog dialog = builder.create();
		// The dialog is shown before its views are searched, since its content exists only after
		// show.
		dialog.show();
		// Looks up the platform divider by name; when the theme has no such view the lookup yields
		// null and the divider is left uncoloured.
		View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.holo_green_dark, null));
		}
	}

	private void submitCards() {
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		// Slot 1's card comes first in the list and slot 2's second; the slots stay filled after
		// submitting until clearCards is called.
		ArrayList<String> res = new ArrayList<>();
		res.add(card1.getCardId());
		res.add(card2.getCardId());
		GameStateManager.getInstance().dropCards2(res);
	}

	public void clearCards() {
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		card1.clear();
		card2.clear();
	}

	private void rollbackCards() {
		CardView card1 = (CardView)rootView.findViewById(R.id.drop_card_1);
		CardView card2 = (CardView)rootView.findViewById(R.id.drop_card_2);
		// return cards from table to hand
		if (card1.getCardId() != null) {
			// Each card is broadcast back to the hand before clearCards runs, because clearing
			// wipes the ids these calls read.
			sendRollbackBroadcast(card1.getCardId());
		}
		if (card2.getCardId() != null) {
			sendRollbackBroadcast(card2.getCardId());
		}
		clearCards();
		updateProceedButton();
	}

	/**
	 * Returns the computed state as well as applying it, so confirmDrop can use it as its guard.
	 */
	private boolean updateProceedButton() {
		CardView card1 = rootView.findViewById(R.id.drop_card_1);
		CardView card2 = rootView.findViewById(R.id.drop_card_2);
		boolean enabled = card1.getCardId() != null && card1.getVisibility() == View.VISIBLE
				&& card2.getCardId() != null && card2.getVisibility() == View.VISIBLE;
		((Button)rootView.findViewById(R.id.drop_proceed)).setEnabled(enabled);
		return enabled;
	}

}
