/*
 * Shows the player's stored gold, energy and rating, plus one feature flag, in editable fields,
 * and writes edited values back. onCreate wires the two buttons and then fills the fields from
 * PlayerStorage and FeatureFlags. Apply overwrites each stored value with the typed one, then
 * closes the screen. Cancel goes back without writing anything.
 */
package ru.bravevan.preference.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.game.FeatureFlags;
import app.game.PlayerStorage;
import app.game.VipPrefs;

import ru.bravevan.preference.R;

public class CheatPanel extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheat);
        ((Button)findViewById(R.id.cheat_apply)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyCheats();
            }
        });
        ((Button)findViewById(R.id.cheat_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Runs after the listeners are attached, so the panel opens showing the current stored
        // values.
        loadCheatValues();
    }


    private void applyCheats() {

        EditText editcoin = findViewById(R.id.cheat_coins);
        EditText editenergy = findViewById(R.id.cheat_energy);
        EditText editrating = findViewById(R.id.cheat_rating);

        // Every field is parsed before any is stored, so empty or non-numeric text leaves all the
        // stored values as they were and the panel open.
        long coins, energy;
        float rating;
        try {
            coins = Long.parseLong(editcoin.getText().toString());
            energy = Long.parseLong(editenergy.getText().toString());
            // Float.parseFloat accepts only '.' as the decimal point, while loadCheatValues may
            // have written the rating with a comma.
            rating = Float.parseFloat( editrating.getText().toString().replace(',', '.') );
        } catch (NumberFormatException e) {
            return;
        }
        // Storage is changed here only through add calls, so gold is set by first adding its
        // negative to reach zero and then adding the typed amount: with 500 stored and 120 typed,
        // adding -500 gives 0 and adding 120 gives 120.
        PlayerStorage.addGold(this, -PlayerStorage.getGold(this));
        PlayerStorage.addGold(this, coins);

        // Energy is set with a single delta instead: with 50 stored and 30 typed, this adds -20.
        PlayerStorage.addEnergy(this, energy - PlayerStorage.getEnergy(this));
        // Called on every apply, whether or not energy changed.
        VipPrefs.clearNoVipAlert(this);

        // Same zero-then-add steps as gold, using float values.
        PlayerStorage.addRating(this, -PlayerStorage.getRating(this));
        PlayerStorage.addRating(this, rating);

        CheckBox chkRefine = findViewById(R.id.cheat_refine_bot_bidding);
        // The flag is a static field, so the new value is seen by any code in the process that
        // reads it.
        FeatureFlags.enabled = chkRefine.isChecked();

        // Reached only after every write, so a parse failure above leaves the screen open.
        finish();
    }

    private void loadCheatValues() {
        EditText editcoin = findViewById(R.id.cheat_coins);
        EditText editenergy = findViewById(R.id.cheat_energy);
        EditText editrating = findViewById(R.id.cheat_rating);

        editcoin.setText(String.format("%d", PlayerStorage.getGold(this)));
        editenergy.setText(String.format("%d", PlayerStorage.getEnergy(this)));
        // %f prints six decimals using the default locale's separator, which can be a comma; this
        // is why applyCheats swaps ',' for '.'.
        editrating.setText(String.format("%f", PlayerStorage.getRating(this)));

        CheckBox chkRefine = findViewById(R.id.cheat_refine_bot_bidding);
        chkRefine.setChecked(FeatureFlags.enabled);
    }
}
