/*
 * Activity with a progress bar that is reset to 0 on each resume, stepped up to 344 in one loop,
 * and set back to 0 on stop.
 */
package com.myapplication.commonActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ProgressBar;

import com.myapplication.R;

public class CounterCustomHelpActivity extends Activity {
ProgressBar progressCounterCustomP;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_helpcustom);

        progressCounterCustomP = findViewById(R.id.progressCounterCustomP);

    }

    @Override
    protected void onResume() {
        super.onResume();
        progressCounterCustomP.setProgress(0);
        // The loop runs synchronously on the main thread inside onResume, so only the final value
        // of 344 is drawn.
        for(int i = 0; i < 345; i++) {
            progressCounterCustomP.setProgress(i);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        progressCounterCustomP.setProgress(0);
    }
}
