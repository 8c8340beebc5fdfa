/*
 * Settings screen with two toggles stored through PlayerStorage, the alternative card deck and
 * sounds, plus a button that closes the screen. Each toggle flips the stored value and then
 * relabels its button from what was stored. onCreate labels both buttons once, so they show the
 * saved state when the screen opens.
 */
package ru.bravevan.preference.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.game.PlayerStorage;

import ru.bravevan.preference.R;

public class SettingsActivity extends AppCompatActivity 
{
	private void toggleDeck() //переключение текущей колоды
	{
		// Reads the current deck flag and stores its negation; updateDeckButton then reads it back
		// to choose the label.
		PlayerStorage.setDeckAlternative(this, !PlayerStorage.isDeckAlternative(this));
		updateDeckButton();
	}

	private void toggleSound() //переключение звука
	{
		// A missing "sounds_on" key counts as false, so the first toggle turns sound on. apply()
		// updates the in-memory preferences at once, so updateSoundButton already sees the new
		// value.
		boolean state = PlayerStorage.getPrefs(this).getBoolean("sounds_on", false);
		PlayerStorage.getPrefs(this).edit().putBoolean("sounds_on", !state).apply();
		updateSoundButton();
	}

	private void updateDeckButton() //обновление кнопки с текущей колодой
	{
		boolean isAlternative = PlayerStorage.isDeckAlternative(this);
		Button deckButton = (Button) findViewById(R.id.settings_btnDeck);
		// The label is chosen from the stored flag, not from the toggle that ran, so it always
		// matches storage.
		deckButton.setText(isAlternative ? R.string.launcher_menu_deck_alter : R.string.launcher_menu_deck_default);
	}

	private void updateSoundButton() //обновление кнопки с текущим состоянием звука
	{
		boolean isSound = PlayerStorage.getPrefs(this).getBoolean("sounds_on", false);
		Button soundButton = (Button) findViewById(R.id.settings_btnSound);
		soundButton.setText(isSound ? R.string.launcher_menu_sounds_on : R.string.launcher_menu_sounds_off);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Button soundButton = (Button) findViewById(R.id.settings_btnSound);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { toggleSound(); }});

		Button deckButton = (Button) findViewById(R.id.settings_btnDeck);
		deckButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { toggleDeck(); }});
		// Labels are set once on open; after that only the toggles change them.
		updateSoundButton();
		updateDeckButton();

		Button backButton = (Button) findViewById(R.id.settings_btnApply);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { finish(); }});

		// The full-screen flag is applied from KitKat on; the status bar colour is set only from
		// Lollipop, where setStatusBarColor exists.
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
	}
}
