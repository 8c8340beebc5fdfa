/*
 * Shows the title, status and participant list of the turn-based match held by MultiplayerHelper.
 * onCreate reads that match once, wraps each participant in a ParticipantDescriptor and hands the
 * list to a ParticipantAdapter. While the activity is resumed, a Timer refreshes the views every 3
 * seconds by posting updateViews to the UI thread, and onPause cancels that timer. The participant
 * list is built only once, so refreshes re-read only the match's title, status and update time.
 */
package ru.bravevan.preference.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import app.game.MultiplayerHelper;
import app.adapters.ParticipantAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.ParticipantDescriptor;

public class HandshakeActivity extends AppCompatActivity {
	
	private TurnBasedMatch match;
	private ParticipantAdapter playersAdapter;
	private Timer timer;
	/**
	 * Runs on the Timer's background thread, so it posts updateViews to the UI thread, where views
	 * may be touched. It is never scheduled directly: startRefresh wraps it in a new task each
	 * time.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override public void run() //таймер, который перезагружает список участвующих
		{
			runOnUiThread(new Runnable() {
				@Override public void run() {
						updateViews();
				}});
		}};

	private String getLastUpdatedDate() //получить дату последнего обновления матча
	{
		// getLastUpdatedTimestamp is epoch milliseconds, formatted as a medium-length date in the
		// default locale, with no time of day.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(match.getLastUpdatedTimestamp()));
	}

	private String getStatusText() //получить текущий статус
	{
		// Maps the five known match status constants to English labels; any other value gives
		// "unknown".
		int matchStatus = match.getStatus();
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) return "auto-matching";
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) return "active";
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_COMPLETE) return "complete";
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED) return "expired";
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_CANCELED) return "canceled";
		return "unknown";
	}

	private String getMatchTitle() //получить заголовок матча
	{
		long creationTimestamp = match.getCreationTimestamp();
		Date creationDate = new Date(creationTimestamp);
		String dateText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(creationDate);
		// Only the creation date is used, so two matches created on the same day get the same
		// title.
		return String.format("игра %s", dateText);
	}
	
	private void updateViews() //обновить отображение
	{
		TextView viewTitle = (TextView)findViewById(R.id.handshake_match_title);
		viewTitle.setText(getMatchTitle());

		TextView viewState = (TextView)findViewById(R.id.handshake_match_state);
		// Produces text such as "active (<date>)", with the date of the last update.
		String state = String.format("%s (%s)", getStatusText(), getLastUpdatedDate());
		viewState.setText(state);
		
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.handshake_players_list);
		// Assigns the same adapter again on each refresh, so the list is rebound from the
		// participants prepared in onCreate.
		recyclerView.setAdapter(playersAdapter);
	}

	private void startRefresh() //старт таймера
	{
		// Cancels any running timer first, so repeated onResume calls never leave two timers
		// firing.
		stopRefresh();
		// A cancelled Timer cannot be reused, so a new one is made on each start. The first
		// refresh runs at once (delay 0) and then every 3000 ms.
		timer = new Timer();
		// уже запланированный TimerTask нельзя запланировать повторно, поэтому каждый запуск получает свою обёртку
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override public void run() { refreshTask.run(); }
		},0,3000);
	}

	private void stopRefresh() //останов таймера
	{
		if(timer!=null) 
			timer.cancel();
		// Clearing the field makes a later stopRefresh call do nothing.
		timer=null;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handshake);

		// Flags are applied only from KitKat on; the status bar colour needs Lollipop, where
		// setStatusBarColor first appears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Хак для заполнения экрана целиком с сохранением всех панелей андроида внизу.
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			// Можно также покрасить панель статусбара в тон приложения.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				w.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.main_back, null));
			}
		}
		
		// init recyclerview
		RecyclerView listView = (RecyclerView)findViewById(R.id.handshake_players_list);
		listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		
		// MultiplayerHelper has to hold a match before this activity starts; every later view
		// update reads this field.
		match = MultiplayerHelper.instance.getMatch(); // init match
		
		// prepare players
		ArrayList<ParticipantDescriptor> preparedList = new ArrayList<ParticipantDescriptor>();
		for(String id : match.getParticipantIds()) 
		{
			Participant participant = match.getParticipant(id);
			ParticipantDescriptor descriptor = new ParticipantDescriptor(participant);
			// Each descriptor resolves its picture with this activity as context before it is
			// added, in the order of getParticipantIds.
			descriptor.resolveThePic(this);
			preparedList.add(descriptor);
		}		
		
		// build players adapter
		playersAdapter = new ParticipantAdapter();
		playersAdapter.setParticipants(preparedList);
		
		findViewById(R.id.handshake_button_back).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) { finish(); }});
	}

	@Override protected void onPause() {
		super.onPause();
		stopRefresh();
	}

	@Override protected void onResume() {
		super.onResume();
		// Starting here and stopping in onPause keeps the timer running only while the activity is
		// in the foreground.
		startRefresh();
	}
}
