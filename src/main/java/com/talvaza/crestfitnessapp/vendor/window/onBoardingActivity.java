/*
 * Onboarding screen that shows the three OnboardingPagerAdapter pages in a ViewPager with a row of
 * dot indicators. The page-change listener records currentPage, redraws the dots and switches the
 * buttons. Pages 0 and 1 show skip and next, while the last page hides them and slides in the
 * get-started button. next advances one page; skip opens appLogin and finishes this screen. Both
 * take a View parameter, the form Android uses for handlers named in a layout's onClick attribute.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.talvaza.crestfitnessapp.vendor.R;

public class onBoardingActivity extends AppCompatActivity {

    ViewPager pager;
    Button getStartedButton, skipButton, nextButton;

    LinearLayout dotsLayout;
    OnboardingPagerAdapter pagerAdapter;
    TextView[] dots;
    Animation slideUpAnimation;
    /**
     * Defaults to 0 and is updated only in onPageSelected; next reads it to find the following
     * page.
     */
    int currentPage;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {

            addDots(position);
            currentPage = position;
            // The positions are fixed to the adapter's three pages. A different page count would
            // need this check, and the dot count in addDots, changed to match.
            if (position == 0 || position==1){
                getStartedButton.setVisibility(View.INVISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
            else{
                skipButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                slideUpAnimation = AnimationUtils.loadAnimation(onBoardingActivity.this, R.anim.slide_up_dialog);
                getStartedButton.setAnimation(slideUpAnimation);
                getStartedButton.setVisibility(View.VISIBLE);
            }

        }
    };

    public void next(View view){
        // On the last page, 2 + 1 = 3 is past the end; ViewPager clamps the value to its last
        // item.
        pager.setCurrentItem(currentPage+1);
    }

    public void skip(View view){
        startActivity(new Intent(this, appLogin.class));
        finish();

    }

    private  void addDots(int position){
        // The whole row is rebuilt on every call: all views are removed and three gray dots are
        // added, then only the dot at position is recoloured. For example, position 1 highlights
        // the middle dot. position must lie between 0 and 2.
        dots = new TextView[3];
        dotsLayout.removeAllViews();

        for(int i = 0; i < dots.length; i++){
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.gray_light));
            dotsLayout.addView(dots[i]);
        }

        if(dots.length > 0){
            dots[position].setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_onboarding);
        getSupportActionBar().hide();

        pager = findViewById(R.id.slider);
        dotsLayout = findViewById(R.id.dots);
        getStartedButton = findViewById(R.id.get_started_btn);
        skipButton = findViewById(R.id.skip_btn);
        nextButton = findViewById(R.id.next_btn);
        pagerAdapter = new OnboardingPagerAdapter(this);
        pager.setAdapter(pagerAdapter);

        // Page 0 is highlighted up front, because the listener is attached only after this call.
        addDots(0);
        pager.addOnPageChangeListener(pageChangeListener);

    }
}
