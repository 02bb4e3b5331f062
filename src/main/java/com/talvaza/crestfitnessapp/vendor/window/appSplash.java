/*
 * Splash screen that clears the pidata preferences on every launch and plays the logo animation.
 * Two seconds after the animation ends, it decides where to send the user. First it drops the
 * whole teraSession store when the stored login date differs from today's date, so a session lasts
 * only for the calendar day it was created. An empty user id, including one just cleared, then
 * leads to onboarding; any other id leads to HomeActivity.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvaza.crestfitnessapp.vendor.R;
import com.talvaza.crestfitnessapp.vendor.activity.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class appSplash extends AppCompatActivity {
    ImageView logoImage;
    Animation logoAnimation;

    private String currentDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        Date cDate = new Date();
        return formatter.format(cDate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_app_splash);
        getSupportActionBar().hide();


        SharedPreferences.Editor cart = getSharedPreferences("pidata", MODE_PRIVATE).edit();
        cart.clear();
        cart.apply();

        logoImage = findViewById(R.id.img_logo);
        logoAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_sp);
        logoImage.startAnimation(logoAnimation);
        logoAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The delay is posted on the main looper, so routing and activity starts happen on
                // the UI thread 2000 ms after the animation ends.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences session = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
                        // An empty lastDate skips the expiry check. Otherwise the dates are
                        // compared as exact strings, so both must come from the same dd-MMM-yyyy
                        // pattern and locale that appLogin uses.
                        String lastDate = session.getString("uLDate", "");

                        // the session expires when the day changes
                        if (!lastDate.isEmpty() && !currentDate().equals(lastDate)) {
                            SharedPreferences.Editor er = session.edit();
                            er.clear();
                            er.apply();
                        }

                        // The id is read after the possible clear, so an expired session yields an
                        // empty id and routes to onboarding.
                        String takeUserId = session.getString("uId", "");
                        Intent i;
                        if (takeUserId.equals("")) {

                            finish();
                            i = new Intent(getBaseContext(), onBoardingActivity.class);
                        } else {
                            finish();
                            i = new Intent(getBaseContext(), HomeActivity.class);
                        }
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                    }
                }, 2000);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }
}
