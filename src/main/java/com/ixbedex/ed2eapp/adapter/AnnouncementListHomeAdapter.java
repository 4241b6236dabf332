/*
 * Shows announcements in a home-screen strip. Each item's width is recomputed on every bind as one
 * third of the screen width left after two 16dp margins. The text fields, Glide image loading and
 * the tap that opens AnnouncementsDetailsActivity with four string extras and a slide animation
 * all work the same way as in the full announcement list. setModelList replaces the list and
 * redraws it. A null list gives zero items.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.Announcement;
import com.ixbedex.ed2eapp.view.activity.announcements.AnnouncementsDetailsActivity;

import java.util.List;

public class AnnouncementListHomeAdapter extends RecyclerView.Adapter<AnnouncementListHomeAdapter.MyViewHolder> {

    Activity activity;
    List<Announcement> modelList;

    public AnnouncementListHomeAdapter(Activity activity, List<Announcement> modelList) {
        this.activity = activity;
        this.modelList = modelList;
    }

    public void setModelList(List<Announcement> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.child_announcements_home, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        holder.textview_title.setText(modelList.get(position).getTitle() + "");
        holder.textview_content.setText(modelList.get(position).getContent() + "");
        // A null field is shown as the text null, because appending "" turns it into a string.
        holder.textView_event_date.setText(modelList.get(position).getEvent_date() + "");


        // Changing the width on the existing LayoutParams and setting them back makes the
        // RecyclerView lay the item out at the new size.
        ViewGroup.LayoutParams params = holder.linearLayout_main_container.getLayoutParams();
        int width = 0;
        // widthPixels from the default display's metrics is the full screen width in pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        //convert both 16dp margins to px
        int get_dp = 16;
        // Dividing densityDpi by 160 gives the dp-to-pixel scale. At 480 dpi the scale is 3, so
        // the 32dp of margins becomes 96px.
        int px = Math.round(get_dp * 2 * (activity.getResources().getDisplayMetrics().densityDpi / 160f));

        // three items share the width left after the margins
        width = metrics.widthPixels;
        // On a 1080px-wide screen with 96px of margins, each item is (1080 - 96) / 3 = 328px.
        // Integer division drops any leftover pixels.
        params.width = (width - px) / 3;

        // Setting the params back is what applies the new width. The measurement runs on every
        // bind, so it also adapts after a rotation.
        holder.linearLayout_main_container.setLayoutParams(params);

        Glide.with(activity)
                .load(modelList.get(position).getImage())
                .apply(new RequestOptions()
                        .override(720, 720)
                        .centerCrop()
                        .placeholder(R.drawable.ic_ed2e_logo)
                )
                .into(holder.imageView);

        // The extras are read from modelList when the item is tapped, using the position captured
        // when the item was bound.
        holder.linearLayout_container.setOnClickListener(v -> {

            Intent intent = new Intent(v.getContext(), AnnouncementsDetailsActivity.class);
            intent.putExtra("announcement_title", modelList.get(position).getTitle());
            intent.putExtra("announcement_content", modelList.get(position).getContent());
            intent.putExtra("announcement_date", modelList.get(position).getEvent_date());
            intent.putExtra("announcement_image", modelList.get(position).getImage());

            activity.startActivity(intent);
            // Runs after startActivity so the slide animation applies to this transition.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });


    }

    @Override
    public int getItemCount() {
        if (modelList != null) {
            return modelList.size();
        } else {
            return 0;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textview_title;
        TextView textview_content;
        TextView textView_event_date;
        ImageView imageView;
        /**
         * The outer container is the one resized to a third of the screen, and the inner container
         * handles taps.
         */
        LinearLayout linearLayout_container, linearLayout_main_container;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_title = (TextView) itemView.findViewById(R.id.child_announcement_textview_title);
            textview_content = (TextView) itemView.findViewById(R.id.child_announcement_textview_desc);
            textView_event_date = (TextView) itemView.findViewById(R.id.child_announcement_textview_date);
            imageView = (ImageView) itemView.findViewById(R.id.child_announcement_imageview_logo);
            linearLayout_container = (LinearLayout) itemView.findViewById(R.id.child_announcement_inearLayout_container);
            linearLayout_main_container = (LinearLayout) itemView.findViewById(R.id.child_announcement_linearLayout_main_container);

        }

    }
}
