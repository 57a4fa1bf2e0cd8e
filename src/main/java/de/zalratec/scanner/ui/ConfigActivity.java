/*
 * Builds the settings screen with an up arrow in the toolbar. The help switch starts from the
 * stored value and passes each change to Preferences.setHelpOn as it happens, so there is no save
 * step.
 */
package de.zalratec.scanner.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.zalratec.scanner.R;
import de.zalratec.scanner.utils.GdprHelper;
import de.zalratec.scanner.utils.Preferences;

/**
 * Settings: turns the help dialog of the lead detail on or off and lets the user change the ad
 * consent.
 */
public class ConfigActivity extends AppCompatActivity {

    Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These calls rely on the toolbar registered just above as the action bar; without that
        // call the bar may be null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = new Preferences(this);

        Switch helpSwitch = findViewById(R.id.help_switch);
        // The stored state is applied before the listener is attached, so loading it does not
        // write it back through setHelpOn.
        helpSwitch.setChecked(preferences.isHelpOn());
        helpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setHelpOn(isChecked);
            }
        });

        Button consentButton = findViewById(R.id.change_consent_button);
        consentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is shown even when a consent decision is already stored.
                new GdprHelper(ConfigActivity.this, true).initialise();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, returning to the screen that opened it, instead
        // of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
