/*
 * Edits a map of convention settings, keyed by parameter name with integer values, and returns it
 * to the caller. The map comes from saved instance state on recreation, otherwise from the
 * launching intent's "convention" extra, otherwise from ConventionRules defaults. Three buttons
 * set the system value and a list adapter toggles the other parameters through
 * onConventionChanged; both change the same map in place. Apply returns the map as a RESULT_OK
 * extra, and onSaveInstanceState stores it under the same key so edits survive recreation.
 */
package ru.bravevan.preference.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.adapters.ConventionAdapter;
import app.game.ConventionRules;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.ConventionSwitchDescriptor;

public class ConventionEditorActivity extends AppCompatActivity implements ConventionAdapter.OnConventionChangeListener {
    /**
     * The one map shared by the system buttons, the adapter callback, the saved state and the
     * result intent.
     */
    private HashMap < String, Integer > conventions = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conventions);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Lay the window out over the whole screen
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.main_back, null));
            }
        }

        Intent launchingIntent = getIntent();

        // On recreation the saved map takes precedence over the intent, so edits made before
        // recreation are kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("convention")) {
            // keep the settings already held, saved by onSaveInstanceState
            conventions = (HashMap)savedInstanceState.getSerializable("convention");
        } else {
            conventions = (HashMap)launchingIntent.getSerializableExtra("convention");
            if (conventions == null) {
                // Used when the screen is launched without a "convention" extra.
                conventions = ConventionRules.defaultSettings();
            }
        }

        // Builds both the system buttons and the list from the map before the Apply button is
        // wired.
        refreshConventionButtons();

        Button btnOk = findViewById(R.id.conventions_btnApply);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // Only this path sets a result; leaving any other way leaves the activity's
                // default RESULT_CANCELED.
                data.putExtra("convention", conventions);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("convention", conventions);
    }

    private void refreshConventionButtons() {
        // The selected system comes from the map, and a button is marked selected when its
        // position in the list below equals the enum ordinal, so the button order must match the
        // enum order.
        ConventionRules.ConventionType sel = ConventionRules.conventionFromMap(conventions);
        List < Button > btns = Arrays.asList(
                (Button)findViewById(R.id.conventions_bntSochi),
                (Button)findViewById(R.id.conventions_bntRostov),
                (Button)findViewById(R.id.conventions_bntPiter)
        );
        for (int i=0; i<btns.size(); ++i) {
            Button b = btns.get(i);
            b.setSelected(i == sel.ordinal());
            // Captured by each click listener so it can find the clicked button's position.
            final List<Button> fb = btns;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the clicked button's position as the system value; clicking the
                    // second button stores 1, and the refresh then moves the selection highlight.
                    conventions.put(ConventionRules.ConventionParam.CPSystem.toString(), fb.indexOf(view));
                    // Each refresh reattaches the listeners and builds a new adapter, so the list
                    // is rebuilt after every system change.
                    refreshConventionButtons();
                }
            });
        }
        setupListAdapter();
    }

    private void setupListAdapter() {
        ListView rv = (ListView) findViewById(R.id.conventions_lstContent);
        // The adapter receives the same map object that this activity edits and returns.
        ConventionAdapter adapter = new ConventionAdapter(conventions);
        adapter.listener = this;

        rv.setAdapter(adapter);
    }

    @Override
    public void onConventionChanged(ConventionSwitchDescriptor descriptor) {
        ConventionRules.ConventionParam p = descriptor.getProperty();
        // Boolean switches are stored as 1 or 0 under the parameter's string name.
        conventions.put(p.toString(), descriptor.getValue() ? 1 : 0);
    }
}
