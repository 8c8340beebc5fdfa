/*
 * Lets the player choose the whist price, bullet size and convention for a new match. It then
 * either starts GameplayActivity as a fresh task, or returns the same extras to the caller when
 * launched with "return_to_sender". onCreate takes its defaults from BetValues (the second stake
 * option and the third bet amount) and the saved convention from ConventionRules. Each setter
 * updates both the field and its button label. The two number-picker dialogs map a picker index
 * back to a value list, and the convention editor is a separate activity whose result comes back
 * through onActivityResult.
 */
package ru.bravevan.preference.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.game.BetValues;
import app.game.ConventionRules;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.bravevan.preference.R;

public class NewMatchSettingsActivity extends AppCompatActivity 
{
    /**
     * Both starting values are replaced in onCreate by entries from BetValues, so these literals
     * only hold until then.
     */
    private int bet = 5; //ставка за вист
	private int bulletSize = 10; //размер пули
	private boolean returnToSender = false; //если true, то активити вернет результат в вызвавшую активити
	/**
	 * Filled from ConventionRules.loadSettings in onCreate and replaced by the editor's result; it
	 * travels between activities as a Serializable extra.
	 */
	private HashMap<String, Integer> convention = null; //параметры конвенции

	/*
		Создать новый матч - вызвать гейм-активити. Либо вернуть результат в sender, если returnToSender== true
	 */
    private void startGame()
    {
		Intent intent;
		// When returning to the caller the intent has no target; it only carries the extras back
		// through setResult.
		if (returnToSender) intent = new Intent();
		else intent = new Intent(this, GameplayActivity.class);
		intent.putExtra("start_new_game", true);
		intent.putExtra("vist_price", bet);
		intent.putExtra("pulya_size", bulletSize);
		intent.putExtra("convention", convention);
		// The name comes from Date.toString, so its text depends on the device's time zone.
		intent.putExtra("match_name", "game " + new Date().toString());

		if (returnToSender) {
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// NEW_TASK together with CLEAR_TASK clears the current task, so the gameplay screen
			// becomes its root and Back does not return to this settings screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Request code used to recognise the convention editor's reply in onActivityResult.
	 */
	public static final int CONVENTION_EDITOR_REQUEST = 1001;
	/**
	 * Открыть редактор конвенции
	 */
    private void openConventionEditor()
	{
		Intent intent = new Intent(this, ConventionEditorActivity.class);
		// The current convention map is passed in so the editor opens on the settings already
		// chosen.
		intent.putExtra("convention", convention);
		startActivityForResult(intent, CONVENTION_EDITOR_REQUEST);
	}

	/**
	 * Открыть диалог выбора размера пули
	 */
	private void showBulletDialog()
	{
		final int[] values;
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.integer_input_dialog, null, false);
		TextView title = (TextView) promptView.findViewById(R.id.iid_title);
		title.setText("Размер пули:");

		// The stake options are turned into strings for display and parsed back into values, so
		// values[i] equals options.get(i) for every i.
		List<Integer> options = BetValues.stakeOptions(false, false);
		ArrayList<String> texts = new ArrayList<String>();
		for (Integer option : options)
			texts.add(String.valueOf(option));

		final NumberPicker picker = (NumberPicker) promptView.findViewById(R.id.iid_value);
		values = new int[texts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.valueOf(texts.get(i));
		}

		// отображаемые значения
		picker.setDisplayedValues(texts.toArray(new String[texts.size()]));
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);

		// первоначальное значение
		int index = 0;
		// Keeps the last index whose value equals bulletSize; if none matches, the picker starts
		// at index 0. For example, options 10, 20, 30 with bulletSize 20 give index 1.
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == bulletSize)
				index = i;
		}
		picker.setValue(index);

		tintNumberPicker(picker, ResourcesCompat.getColor(getResources(), R.color.gameplay_text, null));

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK maps the picker's index back to the stake value and stores it through
						// setBulletSize, which also relabels the button.
						setBulletSize(values[picker.getValue()]);
					}
				});
		alertDialogBuilder.setNegativeButton("Отмена",
				new DialogInterface.OnClickListener() {
					// Cancel does nothing, so the earlier bullet size stays.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}

	private void showBetDialog()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.integer_input_dialog, null, false);
		TextView title = (TextView) promptView.findViewById(R.id.iid_title);
		title.setText("Ставка за вист:");

		// One list serves both for the picker labels and for mapping the chosen index back to a
		// bet amount.
		final ArrayList<Integer> bets = BetValues.betAmounts(this, false, false);
		ArrayList<String> texts = new ArrayList<String>();
		for (Integer bet : bets)
			texts.add(String.valueOf(bet));

		final NumberPicker picker = (NumberPicker) promptView.findViewById(R.id.iid_value);

		String[] values = new String[texts.size()];
		texts.toArray(values);

		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// The picker starts on the current bet's position in bets; for example, bets 1, 2, 5, 10
		// with bet 5 give index 2.
		picker.setValue(bets.indexOf(bet));

		tintNumberPicker(picker, ResourcesCompat.getColor(getResources(), R.color.gameplay_text, null));

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alertDialogBuilder.setView(promptView);
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The chosen index is turned back into an amount through the same bets
						// list, then shown on the button by setBet.
						setBet(bets.get(picker.getValue()));
					}
				});
		alertDialogBuilder.setNegativeButton("Отмена",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}
	
	//результат редактора конвенции
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK reply to the convention editor's request changes the convention; a cancelled
		// editor or any other request leaves it as it was.
		if (requestCode == CONVENTION_EDITOR_REQUEST 
		&& resultCode == Activity.RESULT_OK) {
			// The editor has to put a HashMap<String,Integer> under "convention"; the cast is
			// unchecked.
			HashMap<String, Integer> result = (HashMap<String,Integer>)data.getSerializableExtra("convention");
			updateConvention(result);
		}
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_match_settings);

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
		// если параметр returnToSender установлен, то активити вернет результат в вызвавшую активити
		returnToSender = getIntent().getBooleanExtra("return_to_sender", false); 
		
		Button proceedButton = (Button) findViewById(R.id.new_match_settings_proceed);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame();
			}
		});
		Button betButton = (Button) findViewById(R.id.new_match_settings_bet);
		betButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBetDialog();
			}
		});
		Button bulletButton = (Button) findViewById(R.id.new_match_settings_bullet);
		bulletButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBulletDialog();
			}
		});
		Button conventionButton = (Button) findViewById(R.id.new_match_settings_convention);
		conventionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openConventionEditor();
			}
		});

		// Needs at least two stake options and three bet amounts; these entries become the
		// defaults shown on first open.
		bulletSize = BetValues.stakeOptions(false, false).get(1);
		bet = BetValues.betAmounts(this, false, false).get(2);

		// Called through the setters rather than by assigning the fields, so the button labels
		// show the defaults.
		setBulletSize(bulletSize);
		setBet(bet);
		convention = ConventionRules.loadSettings(this);
		updateConvention(convention);
	}

	private void setBulletSize(int value)
	{
		bulletSize = value;
		Button bulletButton = (Button) findViewById(R.id.new_match_settings_bullet);
		bulletButton.setText(String.format("Пуля : %d", bulletSize));
	}

	private void setBet(int value)
	{
		bet = value;
		Button betButton = (Button) findViewById(R.id.new_match_settings_bet);
		betButton.setText(String.format("Ставка : %d", bet));
	}

	private void updateConvention(HashMap<String, Integer> convention)
	{
		// The map is reduced to a convention type for the label, shown in upper case; the field is
		// replaced after the label is set.
		ConventionRules.ConventionType cType = ConventionRules.conventionFromMap(convention);
		Button conventionButton = (Button) findViewById(R.id.new_match_settings_convention);
		conventionButton.setText("Конвенция: " + cType.toString().toUpperCase());
		this.convention = convention;
	}

	/**
	 * Recolours NumberPicker through reflection on its private fields mSelectionDivider and
	 * mSelectorWheelPaint. If a field is missing or cannot be accessed, the error is printed or
	 * logged and that part keeps its colours. Returns true only once the text colour has been
	 * applied.
	 */
	private boolean tintNumberPicker(NumberPicker picker, int color)
	{
		// Цвета NumberPicker задаются через рефлексию

		// устанавливаем цвет разделителям
		try {
			Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
			selectionDivider.setAccessible(true);
			Drawable div = (Drawable) selectionDivider.get(picker);
			if (div != null) {
				// The divider tint is read from R.color.gameplay_text rather than from the color
				// argument, and is blended in SCREEN mode.
				div.setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.gameplay_text, null), PorterDuff.Mode.SCREEN));
				selectionDivider.set(picker, div);
				picker.invalidate();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// устанавливаем цвет текста
		final int count = picker.getChildCount();
		// For the first EditText child where reflection succeeds, both the wheel paint and the
		// input text get the colour and the method returns. A failure is logged and the loop tries
		// the next child.
		for (int i = 0; i < count; i++) {
			final View child = picker.getChildAt(i);
			if (child instanceof EditText) {
				try {
					Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
					selectorWheelPaintField.setAccessible(true);
					((Paint) selectorWheelPaintField.get(picker)).setColor(color);
					((EditText) child).setTextColor(color);
					picker.invalidate();
					return true;
				} 
				catch (NoSuchFieldException e) {
					Log.w("NewMatchSettings", e);
				} 
				catch (IllegalAccessException e) {
					Log.w("NewMatchSettings", e);
				} 
				catch (IllegalArgumentException e) {
					Log.w("NewMatchSettings", e);
				}
			}
		}
		// Reached when there is no EditText child or every attempt failed; the divider may still
		// have been tinted.
		return false;
	}
}
