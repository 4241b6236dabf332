/*
 * Shows a list of Announcement models as RecyclerView rows. Each row gets the title, content and
 * event date as text, plus an image that Glide loads at 720x720, center-cropped, with the app logo
 * as a placeholder. Tapping a row opens AnnouncementsDetailsActivity, passing the same four fields
 * as string extras and playing a slide transition. setModelList swaps in a new list and redraws
 * every row. A null list gives zero rows.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.content.Intent;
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

public class AnnouncementListAdapter extends RecyclerView.Adapter<AnnouncementListAdapter.MyViewHolder> {

    Activity activity;
    List<Announcement> modelList;

    /**
     * The list reference is kept as given, so later changes to it only show after setModelList or
     * a notify call.
     */
    public AnnouncementListAdapter(Activity activity, List<Announcement> modelList) {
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
        View view = LayoutInflater.from(activity).inflate(R.layout.child_announcements_listview, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // If a getter returns null, appending "" makes the row show the word null instead of
        // staying blank.
        holder.textview_title.setText(modelList.get(position).getTitle() + "");
        holder.textview_content.setText(modelList.get(position).getContent() + "");
        holder.textView_event_date.setText(modelList.get(position).getEvent_date() + "");

        Glide.with(activity)
                .load(modelList.get(position).getImage())
                .apply(new RequestOptions()
                        .override(720, 720)
                        .centerCrop()
                        .placeholder(R.drawable.ic_ed2e_logo)
                )
                .into(holder.imageView);

        // The lambda reads modelList when the row is tapped, using the position captured at bind
        // time, so the extras come from whichever list the field holds then.
        holder.linearLayout_container.setOnClickListener(v -> {

            Intent intent = new Intent(v.getContext(), AnnouncementsDetailsActivity.class);
            // These four keys are the extras the details screen receives, so renaming one here
            // means renaming it there too.
            intent.putExtra("announcement_title", modelList.get(position).getTitle());
            intent.putExtra("announcement_content", modelList.get(position).getContent());
            intent.putExtra("announcement_date", modelList.get(position).getEvent_date());
            intent.putExtra("announcement_image", modelList.get(position).getImage());

            activity.startActivity(intent);
            // This has to come after startActivity so the slide animation applies to that
            // transition.
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });


    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView can be attached before any data
        // arrives.
        if (modelList != null) {
            return modelList.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up the row's views once when the row is inflated, so later binds reuse the references.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textview_title;
        TextView textview_content;
        TextView textView_event_date;
        ImageView imageView;
        LinearLayout linearLayout_container;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_title = (TextView) itemView.findViewById(R.id.child_announcement_textview_title);
            textview_content = (TextView) itemView.findViewById(R.id.child_announcement_textview_desc);
            textView_event_date = (TextView) itemView.findViewById(R.id.child_announcement_textview_date);
            imageView = (ImageView) itemView.findViewById(R.id.child_announcement_imageview_logo);
            linearLayout_container = (LinearLayout) itemView.findViewById(R.id.child_announcement_inearLayout_container);

        }

    }
}
