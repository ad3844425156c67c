/*
 * Shows a splash screen with a version label and two animations. A background thread waits about
 * 3.5 seconds, opens WelcomeActivity and finishes this activity.
 */
package com.evrevik.sdocksdriver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrevik.sdocksdriver.R;

public class Splashscreen extends Activity {
    Thread splashThread;
    private TextView txtVersion;
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit RGBA pixel format for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);


        txtVersion = findViewById(R.id.txtVersion);



        try {

            String version = "2.0";
            Log.d("WWW ENTRANDO EN START", "STARTACTIVITY" + " version:" + version);


            txtVersion.setText("Version: "+version);




        } catch (Exception e) {
            e.printStackTrace();
        }



        StartAnimations();
    }

    /**
     * Each animation is reset and its view's current animation cleared before starting, so both
     * play from the beginning: a fade on the layout and a move on the image.
     */
    private void StartAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();
        LinearLayout l = findViewById(R.id.lin_lay);
        l.clearAnimation();
        l.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.translate);
        anim.reset();
        ImageView iv = findViewById(R.id.splash);
        iv.clearAnimation();
        iv.startAnimation(anim);

        // Sleeps in 100 ms steps until 3500 ms have passed, i.e. 35 steps. If the thread is
        // interrupted, it skips opening the next screen, but the finally block still finishes the
        // splash.
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while (waited < 3500) {
                        sleep(100);
                        waited += 100;
                    }
                    Intent intent = new Intent(Splashscreen.this,
                            WelcomeActivity.class);
                    startActivity(intent);
                    finish();

                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    finish();
                }

            }
        };
        splashThread.start();

    }
}
