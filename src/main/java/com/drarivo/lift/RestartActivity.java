package com.drarivo.lift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
 * Starts the "next" intent, then exits the whole process so that
 * native code and statics start fresh on the next launch.
 */
public class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = getIntent().getParcelableExtra("next");
        if (next != null) startActivity(next);
        finish();
        // exit(0) ends the process right after finish(), without waiting for the remaining
        // lifecycle callbacks.
        Runtime.getRuntime().exit(0);
    }
}
