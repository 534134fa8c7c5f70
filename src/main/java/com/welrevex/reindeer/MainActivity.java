package com.welrevex.reindeer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Launcher: runs the network diagnostic off the main thread, showing each step and then the report.
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView progress = findViewById(R.id.progress);
        TextView report = findViewById(R.id.report);
        new Thread(() -> {
            String text = NetworkDiagnostic.buildReport(this,
                    (percent, step) -> runOnUiThread(() -> progress.setText(percent + "% " + step)));
            runOnUiThread(() -> report.setText(text));
        }, "network-diagnostic").start();
    }
}
