// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer from Unity's classes.jar).
// The engine itself can't be had here: this is a plain FrameLayout that records the current activity
// and hands input events to its own views; the game's scripts are played by calling com.zenmerel.boan.pub.Unity.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        Log.d(TAG, "player created");
    }

    public void quit() {
        Log.d(TAG, "quit");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged: " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged: " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        if (event instanceof KeyEvent) {
            return super.dispatchKeyEvent((KeyEvent) event);
        }
        MotionEvent motion = (MotionEvent) event;
        if (motion.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            return super.dispatchTouchEvent(motion);
        }
        return super.dispatchGenericMotionEvent(motion);
    }
}
