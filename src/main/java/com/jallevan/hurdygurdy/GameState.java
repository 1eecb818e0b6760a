package com.jallevan.hurdygurdy;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/**
 * Switches the activity's screens: the menu, the tune choice (choose_game) and the instrument
 * (inner). The loading cover stays up while a switch runs, then the callback hears that it ended.
 */
public class GameState {

    public interface GameStateCallback {
        void onStartGameEnd();

        void onChooseGameEnd();

        void onRepeatGameEnd();

        void onFinishGameEnd();
    }

    private static final long TRANSITION_MS = 300;

    private final Activity activity;
    private final Handler handler = new Handler();
    private GameStateCallback callback;

    public GameState(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    /** From the menu to the tune choice. */
    public void startGame() {
        show(R.id.choose_game);
    }

    /** From the tune choice to the instrument. */
    public void chooseGame() {
        show(R.id.inner);
    }

    /** Back to the menu from either screen. */
    public void repeatGame() {
        show(R.id.menu);
    }

    private void show(final int screen) {
        final View loading = activity.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        // The menu is hidden as INVISIBLE: MainActivity.onBackPressed reads exactly that.
        activity.findViewById(R.id.menu).setVisibility(screen == R.id.menu ? View.VISIBLE : View.INVISIBLE);
        activity.findViewById(R.id.choose_game).setVisibility(screen == R.id.choose_game ? View.VISIBLE : View.INVISIBLE);
        activity.findViewById(R.id.inner).setVisibility(screen == R.id.inner ? View.VISIBLE : View.INVISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                if (screen == R.id.choose_game) {
                    callback.onStartGameEnd();
                } else if (screen == R.id.inner) {
                    callback.onChooseGameEnd();
                } else {
                    callback.onRepeatGameEnd();
                }
            }
        }, TRANSITION_MS);
    }
}
