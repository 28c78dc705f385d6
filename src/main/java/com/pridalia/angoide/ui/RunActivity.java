package com.pridalia.angoide.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The standalone Go terminal. ExecuteFragment keeps cancelable in step, so Back does nothing while
 * a command runs.
 */
public class RunActivity extends Activity {
    public boolean cancelable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, ExecuteFragment.newStandalone()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            super.onBackPressed();
        }
    }
}
