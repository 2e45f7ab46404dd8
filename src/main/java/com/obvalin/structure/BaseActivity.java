package com.obvalin.structure;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;

/**
 * The app's screens. A screen either lays itself out in onCreate, or overrides init to set its
 * layout and bind its views and render to fill them; onCreate calls init and then render.
 */
public class BaseActivity extends AppCompatActivity {
    private AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = AppManager.getInstance();
        // Registered before init and render, so both can already reach this screen through
        // AppManager.
        appManager.setActivity(this);
        // 0 sets no layout here; an override picks its own.
        init(0);
        render(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume, so AppManager follows the screen in front after a
        // return from another.
        appManager.setActivity(this);
    }

    public AppManager getAppManager() {
        return appManager;
    }

    /**
     * Sets the screen's layout; 0 leaves it to the screen.
     */
    protected void init(int layoutResourceId) {
        if (layoutResourceId != 0) {
            setContentView(layoutResourceId);
        }
    }

    protected void render(Bundle savedInstanceState) {
    }
}
