/*
 * Records the launch time in MessageDefine.startTime and shows a full-screen, stretched splash
 * image. It then starts AppActivity and finishes itself in the same onCreate, so the launcher does
 * not stay on the back stack.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.global.dzgjp.R;

import org.cocos2dx.javascript.util.MessageDefine;

/**
 * The launcher: shows the splash, notes when it started (DeviceMgr.getSplashTime) and starts the game.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first, before any view work, so that a later elapsed-time reading covers the whole
        // start-up.
        MessageDefine.startTime = System.currentTimeMillis();
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash_slogan_with_bg);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        setContentView(splash);
        startActivity(new Intent(this, AppActivity.class));
        finish();
    }
}
