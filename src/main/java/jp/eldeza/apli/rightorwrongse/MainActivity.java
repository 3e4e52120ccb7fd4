/*
 * Puts a single MainView in as the whole content and ties its drawing thread to the resumed state.
 * Each resume gets a thread from the view and calls its onResume. Each pause calls the thread's
 * onPause and then has the view stop it.
 */
package jp.eldeza.apli.rightorwrongse;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows MainView and runs its drawing thread while resumed.
 */
public class MainActivity extends Activity {

    private MainView mainview;
    private MainThread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainview = new MainView(this);
        setContentView(mainview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        thread = mainview.startThread();
        thread.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        thread.onPause();
        mainview.stopThread();
    }
}
