/*
 * Shows the activity_ooops layout and starts the pulse animation of its pv PulseView on creation;
 * it has no other logic.
 */
package com.dorlenia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gigamole.library.PulseView;

public class OoopsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ooops);
        PulseView pulseView = findViewById(R.id.pv);
        pulseView.startPulse();
    }
}
