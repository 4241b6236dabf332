/*
 * Shows a full-screen, title-less run of onboarding pages in a ViewPager. The background color and
 * the dot indicator image follow the current page, and the pager moves on by itself every three
 * seconds. initGUI loads the color and dot arrays, which are indexed by page position, wires the
 * skip and next buttons, and attaches a page listener that restarts the timer on every page
 * change. Page index 3 counts as the last page: skip is hidden and next reads as done. Leaving
 * from there, or through skip, clears the first-launch flag and opens LoginOrRegAcivity.
 */
package com.ixbedex.ed2eapp.view.activity.onboarding;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.adapter.OnboardingAdapter;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.registration.RegistrationAcivity;

public class OnboardingActivity extends BaseActivity {

    public static final String TAG = OnboardingActivity.class.getSimpleName();

    OnboardingAdapter onboardingAdapter;
    private AppPreference preference;

    /**
     * Hex color strings indexed by page position. onPageSelected reads bgColor[position], so the
     * array needs at least one entry per adapter page.
     */
    private String[] bgColor;
    /**
     * Dot drawable ids, one per page. The array is kept for the activity's whole life and recycled
     * in onDestroy.
     */
    private TypedArray onboarding_dots;
    /**
     * Only one auto-advance timer is kept; startTimer cancels the previous one before replacing
     * it.
     */
    private CountDownTimer mCountDownTimer;
    private long timerCount;

    @BindView(R.id.activity_onboarding_linearLayout_main)
    LinearLayout linearLayout_main;
    @BindView(R.id.activity_onboarding_viewPager)
    ViewPager viewPager_onboarding;
    @BindView(R.id.activity_onboarding_linearLayout_2)
    LinearLayout linearLayout_2;
    @BindView(R.id.activity_onboarding_textView_skip)
    TextView button_skip;
    @BindView(R.id.activity_onboarding_textView_next)
    TextView button_next;
    @BindView(R.id.activity_onboarding_imageView_dots)
    ImageView imageView_dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_onboarding);
        // Binding must follow setContentView so that the annotated views exist in the inflated
        // layout.
        ButterKnife.bind(this);
        preference = AppPreference.getInstance(this);
        initGUI();
    }

    private void initGUI() {
        bgColor = getResources().getStringArray(R.array.array_onboarding_colors);
        // The page listener is attached further down, so the first page's color, dots and buttons
        // are set by hand here.
        linearLayout_main.setBackgroundColor(Color.parseColor(bgColor[0]));

        onboardingAdapter = new OnboardingAdapter(this);
        viewPager_onboarding.setAdapter(onboardingAdapter);
        onboarding_dots = getResources().obtainTypedArray(R.array.array_onboarding_dots);
        // getResourceId returns the fallback -1 if the entry at that position is not a resource.
        imageView_dots.setImageResource(onboarding_dots.getResourceId(0, -1));
        viewPager_onboarding.setCurrentItem(0);
        updateButtons();

        button_skip.setOnClickListener(c -> {
            initLoginOrRegActivity();
        });

        button_next.setOnClickListener(c -> {
            // On the final page, next ends onboarding instead of advancing.
            if (viewPager_onboarding.getCurrentItem() == 3) {
                initLoginOrRegActivity();
            } else {
                moveNext();
            }
        });

        viewPager_onboarding.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Color.parseColor throws IllegalArgumentException if the string is not a color it
                // recognizes.
                String color = bgColor[position];
                linearLayout_main.setBackgroundColor(Color.parseColor(color));
                updateButtons();
                imageView_dots.setImageResource(onboarding_dots.getResourceId(position, -1));
                // Every page change, whether by swipe, button or timer, gives the new page a full
                // three seconds before it advances.
                startTimer();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

        // Starts the first countdown for page 0, since onPageSelected does not run for the initial
        // page.
        startTimer();

    }

    private void startTimer(){
        // CountDownTimer delivers its callbacks on the thread that created it, so the timer is
        // built on the UI thread.
        runOnUiThread(() -> {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // Runs for 3000 ms, and the 1000 ms ticks are ignored. onFinish advances one page,
            // which fires onPageSelected and starts the next timer. Starting at page 0 at 0 s,
            // this gives page 1 at 3 s, page 2 at 6 s and page 3 at 9 s.
            mCountDownTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    moveNext();
                }
            }.start();

        });
    }

    private void initLoginOrRegActivity() {
        // Stores the first-launch flag as false before leaving the screen.
        preference.putBoolean("KEY_FIRST_TIME_LAUNCH", false);
        startActivity(new Intent(this, LoginOrRegAcivity.class));
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
    }

    /**
     * Called by the next button and by the timer. Calling updateButtons here refreshes the labels
     * at once, even though onPageSelected refreshes them again.
     */
    public void moveNext() {
        viewPager_onboarding.setCurrentItem(viewPager_onboarding.getCurrentItem() + 1);
        updateButtons();
    }

    private void updateButtons() {
        // Uses the same index-3 test as the next button, so the done label and the finishing
        // action stay together.
        if (viewPager_onboarding.getCurrentItem() == 3) {
            button_skip.setVisibility(View.GONE);
            button_next.setVisibility(View.VISIBLE);
            button_next.setText(getResources().getString(R.string.button_done));
        } else {
            button_skip.setVisibility(View.VISIBLE);
            button_next.setText(getResources().getString(R.string.button_next));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consuming the back key release keeps the user on this screen.
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initPreviousActivity() {
        startActivity(new Intent(getContext(), Login1Activity.class));
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops onFinish from calling moveNext on a destroyed activity.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (onboarding_dots != null) {
            onboarding_dots.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onUpdateLocation(String latitude, String longitude) {

    }

    @Override
    protected void onDialogDismiss(String TAG, String result) {
        // Only the "button_register" tag is acted on. It opens registration and closes this
        // screen.
        switch (TAG) {
            case "button_register":
                startActivity(new Intent(OnboardingActivity.this, RegistrationAcivity.class));
                finish();
                overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
                break;
        }
    }
}
