/*
 * Shows the score sheet from one player's seat, filling cells for that player and the players to
 * the left and right from a MatchData passed to populateTable. Tapping the sheet sends a local
 * "pulya_close" broadcast to receivers registered with registerCloseReceiver. The calculate button
 * opens a dialog listing each player's round score as a signed count with the matching Russian
 * word form. populateTable must be called first, since the dialog shows nothing until matchData is
 * set.
 */
package ru.bravevan.preference.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.game.CommonDialogView;
import app.game.GameStateManager;
import app.game.ScoreCalculator;
import app.game.TurnMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.MatchData;
import ru.bravevan.preference.model.PlayerData;

public class PulyaScoreFragment extends Fragment {
	private static final String CLOSE_ACTION = "pulya_close";

	private View rootView;
	private MatchData matchData;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_pulya, container, false);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				sendCloseBroadcast();
			}
		});
		Button calcButton = rootView.findViewById(R.id.pulya_btnCalculate);
		// Clearing the transformation method shows the button label exactly as written, with no
		// all-caps transform.
		calcButton.setTransformationMethod(null);
		calcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				showResultsDialog();
			}
		});
		return rootView;
	}

	public static void registerCloseReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(CLOSE_ACTION));
	}

	private void sendCloseBroadcast() {
		FragmentActivity act = this.getActivity();
		if (act == null) {
			return;
		}
		LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent(CLOSE_ACTION));
	}

	public void populateTable(@NonNull final MatchData md, int playerIdx) {
		matchData = md;
		PlayerData player = md.players.get(playerIdx);
		// Left is the next index after playerIdx and right is the previous one, as TurnMath
		// computes them.
		PlayerData leftPlayer = md.players.get(TurnMath.nextIndex(playerIdx));
		PlayerData rightPlayer = md.players.get(TurnMath.previousIndex(playerIdx));
		HashMap<Integer,String> stringMap = new HashMap<>();
		stringMap.put(R.id.pulya_pulya_size, String.valueOf(md.pulyaSize));
		stringMap.put(R.id.pulya_my_gora, player.goraWithHistory());
		stringMap.put(R.id.pulya_my_pulya, player.pulyaWithHistory());
		stringMap.put(R.id.pulya_my_vists_left, player.vistsLeftWithHistory());
		stringMap.put(R.id.pulya_my_vists_right, player.vistsRightWithHistory());
		stringMap.put(R.id.pulya_left_gora, leftPlayer.goraWithHistory());
		stringMap.put(R.id.pulya_left_pulya, leftPlayer.pulyaWithHistory());
		stringMap.put(R.id.pulya_left_vists_left, leftPlayer.vistsLeftWithHistory());
		stringMap.put(R.id.pulya_left_vists_right, leftPlayer.vistsRightWithHistory());
		stringMap.put(R.id.pulya_right_gora, rightPlayer.goraWithHistory());
		stringMap.put(R.id.pulya_right_pulya, rightPlayer.pulyaWithHistory());
		stringMap.put(R.id.pulya_right_vists_left, rightPlayer.vistsLeftWithHistory());
		stringMap.put(R.id.pulya_right_vists_right, rightPlayer.vistsRightWithHistory());
		// cells square size
		Point size = new Point();
		// Needs an attached activity to read the display size.
		Display display = this.getActivity().getWindowManager().getDefaultDisplay();
		display.getSize(size);
		int minDim = Math.min(size.x, size.y);
		// Cell height is a tenth of the shorter screen side, e.g. a 1080x1920 display gives 108 px
		// cells.
		int cellSize = minDim / 10;
		for(Map.Entry<Integer, String> entry : stringMap.entrySet()){
			TextView textView = rootView.findViewById(entry.getKey());
			textView.setText(entry.getValue());
			ViewGroup.LayoutParams params = textView.getLayoutParams();
			// Only the height is changed on the existing params object, which applies when the
			// layout is next measured.
			params.height = cellSize;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
	}

	private void showResultsDialog() {
		if (matchData == null) {
			return;
		}
		ArrayList<Integer> scores = ScoreCalculator.calcRoundScores(matchData, true);
		StringBuilder sb = new StringBuilder();
		// Captions are relative to the device's own player index, not to the playerIdx the table
		// was filled for.
		int rootPlayerIndex = GameStateManager.getInstance().playerIndex;
		for (int i = 0; i < matchData.players.size(); i++) {
			// Only three captions exist: the root index is "Вы", its next index is the left
			// player, and every other index is labelled the right player.
			String playerCaption = i == rootPlayerIndex ?
					"Вы" :
					i == TurnMath.nextIndex(rootPlayerIndex) ?
							"Игрок слева" :
							"Игрок справа";
			// Non-negative scores get a leading "+", so zero shows as "+0 вистов".
			sb.append(playerCaption + ": " + (scores.get(i) >= 0 ? "+" : "") + scores.get(i) + " " + getVistWord(scores.get(i)));
			// The newline goes between entries only, so the message does not end with a blank
			// line.
			if (i < matchData.playersNum - 1) {
				sb.append("\n");
			}
		}
		Activity act = this.getActivity();
		if (act == null) {
			return;
		}
		View v = CommonDialogView.createDialogView(act.getLayoutInflater(), "Текущие результаты", sb.toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme)
				.setView(v)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private String getVistWord(Integer num) {
		// 11..14 take the genitive plural regardless of the last digit
		int lastTwoDigits = Math.abs(num) % 100;
		if (lastTwoDigits >= 11 && lastTwoDigits <= 14) {
			return "вистов";
		}
		// Otherwise the last digit of the absolute value decides: 21 gives "вист", 104 gives
		// "виста", -3 gives "виста", and 0 or 25 fall to "вистов".
		switch (Math.abs(num) % 10) {
			case 1:
				return "вист";
			case 2:
			case 3:
			case 4:
				return "виста";
			default:
				return "вистов";
		}
	}

}
