/*
 * Shows one announcement's title, date, text and image, all passed in through the launching
 * Intent's extras. onCreate reads the extras in initData before initGUI writes them into the bound
 * views, so that order must hold. The toolbar's left button and the Back key both close the screen
 * with a slide back to the left.
 */
package com.ixbedex.ed2eapp.view.activity.announcements;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;

public class AnnouncementsDetailsActivity extends BaseActivity {

    public static final String TAG = AnnouncementsDetailsActivity.class.getSimpleName();

    @BindView(R.id.announcement_details_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
    @BindView(R.id.announcement_details_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;
    @BindView(R.id.activity_announcement_details_textview_title) TextView textView_title;
    @BindView(R.id.activity_announcement_details_textview_event_date) TextView textView_event_date;
    @BindView(R.id.activity_announcement_details_textview_content) TextView textView_content;
    @BindView(R.id.activity_announcement_details_imageView) ImageView imageView_content;

    private String annTitle = "";
    private String annDate = "";
    private String annContent = "";
    private String annImage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_details);
        ButterKnife.bind(this);
        new ApiInterface();
        AppPreference.getInstance(this);
        initData();
        initToolBar();
        initGUI();
    }

    @Override
    protected void onDialogDismiss(String callback_tag, String callback_value) { }

    @Override
    protected void onUpdateLocation(String lat, String lon) { }

    private void initData() {
        // With no extras at all, all four fields stay empty; with extras, any absent key yields
        // null from getString.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            annTitle = "";
            annDate = "";
            annContent = "";
            annImage = "";
        } else {
            annTitle = bundle.getString("announcement_title");
            annDate = bundle.getString("announcement_date");
            annContent = bundle.getString("announcement_content");
            annImage = bundle.getString("announcement_image");
        }
    }

    private void initToolBar() {
        // As on the list screen, consuming ACTION_DOWN lets the release arrive, and the normal
        // background is restored before closing.
        LinearLayout_left.setOnTouchListener((v,event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: { LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed); return true; }
                case MotionEvent.ACTION_UP: { LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape); initPreviousActivity(); return true; }
            }
            return false;
        });
    }

    private void initPreviousActivity() {
        finish();
        // Called after finish, so the closing animation slides the screen out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initGUI() {

        textView_title.setText(annTitle);
        textView_event_date.setText(annDate);
        textView_content.setText(annContent);

        // Loads the image URL or path within a 1024 by 1024 bound and center-crops it. The
        // placeholder drawable shows until loading ends.
        Glide.with(this)
                .load(annImage)
                .apply(new RequestOptions().override(1024, 1024).centerCrop().placeholder(R.drawable.ic_eddy_2))
                .into(imageView_content);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed so that it runs the same closing animation as the toolbar button.
        if (keyCode == KeyEvent.KEYCODE_BACK) { initPreviousActivity();
            return true;
        } return super.onKeyUp(keyCode, event);
    }
}
