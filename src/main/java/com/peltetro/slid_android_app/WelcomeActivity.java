/*
 * Entry screen that measures the display, prepares a blurred default background, and either
 * forwards a logged-in user to MainActivity or shows a two-page swipe intro with login, sign-up
 * and LinkedIn routes. Screen size and the blurred bitmap go into static fields on BaseActivity,
 * so measureScreen has to run before the background is decoded. The pager listener keeps two dot
 * indicators and a swipe hint in step with the scroll position and sends an analytics screen view
 * each time a page is selected. A cover image is faded out and hidden a few seconds after start.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.custom_widgets.CustomFontTextView;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.util.ArrayList;

public class WelcomeActivity extends FragmentActivity {
    private final static String TAG = "WelcomeActivity";
    /**
     * Number of intro pages built in onCreate; the layout has exactly two dot views to match it.
     */
    private static final int NUM_WELCOME_PAGES = 2;

    private Tracker mTracker;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<WelcomeSlideFragment> arrayPages;
    private ImageView imgDot0, imgDot1;
    private TextView loginButton;
    private CustomFontTextView swipeLeft;

    /**
     * Static handle to the most recently created instance, set near the start of onCreate.
     */
    public static Activity welcomeActivityInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker comes from getApplication() cast to BaseActivity, so the application object
        // must be of that type or the cast throws.
        mTracker = ((BaseActivity) getApplication()).getTracker();

        welcomeActivityInstance = this;

        measureScreen();

        // Uses the screen size that measureScreen just stored to choose a sampled decode size
        // before blurring; the blurred result is kept in BaseActivity.mDefaultBlurredBg.
        Bitmap originalImage = SlidUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.cover_main, BaseActivity.screenWidth, BaseActivity.screenHeight);
        BaseActivity.mDefaultBlurredBg = SlidUtils.getBlurredImage(originalImage);

        // If the user is already logged in, send them to the main tab
        UserDataSource uds = new UserDataSource(this);

        // A stored session value of "logged" sends the user straight on; goToMainTab finishes this
        // activity, but onCreate still runs to the end and builds the layout.
        if (uds.getUserAccount().getUserSession().equals("logged")) {
            goToMainTab(null);
        }

        setContentView(R.layout.activity_welcome);

        arrayPages = new ArrayList<WelcomeSlideFragment>();
        // Pages are created once here and handed out by index by the adapter, so page i always
        // carries page number i.
        for (int i = 0; i < NUM_WELCOME_PAGES; ++i)
            arrayPages.add(WelcomeSlideFragment.create(i));

        imgDot0 = (ImageView) findViewById(R.id.welcome_slide_dot_0);
        imgDot1 = (ImageView) findViewById(R.id.welcome_slide_dot_1);

        // Start with the first dot selected, matching the pager's initial page 0.
        imgDot0.setImageResource(R.drawable.welcome_dot_selected);
        imgDot1.setImageResource(R.drawable.welcome_dot_unselected);

        swipeLeft = (CustomFontTextView) findViewById(R.id.swipe_left);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        showSplashScreen();

        loginButton = (TextView) findViewById(R.id.login_btn);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin(v);
            }
        });

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset is how far the view has moved from page position toward the next
                // one; from page 0, an offset of 0.7 selects the second dot and hides the swipe
                // hint, while 0.3 keeps the first dot selected and shows the hint.
                if (positionOffset > 0.5) {

                    switch (position) {
                        case 0:
                            imgDot0.setImageResource(R.drawable.welcome_dot_unselected);
                            imgDot1.setImageResource(R.drawable.welcome_dot_selected);
                            swipeLeft.setVisibility(View.INVISIBLE);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            imgDot0.setImageResource(R.drawable.welcome_dot_selected);
                            imgDot1.setImageResource(R.drawable.welcome_dot_unselected);
                            swipeLeft.setVisibility(View.VISIBLE);
                            break;
                        // Position 1 is the last page, so it reports offset 0 and lands here,
                        // keeping the second dot selected.
                        case 1:
                            imgDot0.setImageResource(R.drawable.welcome_dot_unselected);
                            imgDot1.setImageResource(R.drawable.welcome_dot_selected);
                            break;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 or 1 keeps the first-page name.
                String screenName = "slid.welcome.1";
                switch (position) {
                    case 0:
                        screenName = "slid.welcome.1";
                        break;
                    case 1:
                        screenName = "slid.welcome.2";
                        break;
                }
                mTracker.setScreenName(screenName);
                // Each selection sends one screen view under the chosen name.
                mTracker.send(new HitBuilders.AppViewBuilder().build());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void measureScreen() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            BaseActivity.screenHeight = displayMetrics.heightPixels;
            BaseActivity.screenWidth = displayMetrics.widthPixels;

            // The measured size is also saved under screenHeight and screenWidth, and commit
            // writes it synchronously; if any step throws, the stack trace is printed and the
            // remaining steps are skipped.
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "SlidPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt("screenHeight", displayMetrics.heightPixels);
            editor.putInt("screenWidth", displayMetrics.widthPixels);

            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Every start reports the first page's screen name, whichever page the pager is on.
        super.onStart();

        // Set screen name.
        mTracker.setScreenName("slid.welcome.1");
        // Send a screen view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the prebuilt fragments from arrayPages by index, and its count is the size of that
     * list, two here.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return arrayPages.get(position);
        }

        @Override
        public int getCount() {
            return arrayPages.size();
        }
    }

    private void showSplashScreen() {
        Animation coverUp1 = AnimationUtils.loadAnimation(this, R.anim.cover_animation);

        assert coverUp1 != null;

        coverUp1.setStartOffset(2000);
        coverUp1.setFillAfter(true);

        final ImageView image1 = (ImageView) findViewById(R.id.coverImage1);
        final Activity activity = this;

        // The Handler is made on the UI thread, so after 3000 ms the runnable runs there, fades
        // the cover image out and hides it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation animFadeOut = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
                image1.setAnimation(animFadeOut);
                image1.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    public void goToLogin(View view) {
        Intent login = new Intent(this, LoginActivity.class);
        // With CLEAR_TOP, if LoginActivity is already in the task, the activities above it are
        // closed and it is brought forward instead of being stacked again.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void goToMainTab(View view) {
        Intent mainTabActivity = new Intent(this, MainActivity.class);
        startActivity(mainTabActivity);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // Unlike the other routes, this one finishes the welcome screen, so Back from MainActivity
        // does not return to it.
        finish();
    }

    public void goToSignup(View view) {
        Intent signupActivity = new Intent(this, SignUpActivity.class);
        signupActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(signupActivity);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void goToLinkedin(View view) {
        Intent linkedInActivity = new Intent(this, LoginWithLinkedInActivity.class);
        linkedInActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(linkedInActivity);
        // The LinkedIn route slides in from the bottom, while the other routes use the side slide
        // animations.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }
}
