/*
 * Shows two buttons and an up arrow. One button opens ObjectSelector to pick the record that a
 * scan will be attached to. The other opens the live camera preview with a flag that switches it
 * to searching records by what is scanned. Up closes this screen.
 */
package de.zalratec.scanner.ui.salesforce;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.LivePreviewActivity;

/**
 * "More scans": lets the user choose between attaching a scan to a record, which starts with
 * picking the record, and searching records by a scan.
 */
public class IntelligentSelectionAvtivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar() in the next lines depends on this call having installed the
        // toolbar as the action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button attachButton = findViewById(R.id.attach_scan_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntelligentSelectionAvtivity.this, ObjectSelector.class));
            }
        });

        Button searchButton = findViewById(R.id.search_by_scan_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IntelligentSelectionAvtivity.this, LivePreviewActivity.class);
                // The key is a literal here, so it must match the one LivePreviewActivity reads,
                // or the preview runs in its other mode.
                intent.putExtra("ReverseSobjectIntelligentScanning", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to whichever
        // activity started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
