/*
 * Shows the activity_internet_yok layout and starts the pulse animation of its pv PulseView on
 * creation; it keeps no other state.
 */
package com.dorlenia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gigamole.library.PulseView;

public class InternetYokActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_yok);
        PulseView pulseView = findViewById(R.id.pv);
        pulseView.startPulse();
    }
}
