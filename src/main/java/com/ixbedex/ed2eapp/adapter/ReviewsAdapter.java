/*
 * Shows merchant reviews as rows with the customer name, review date, review text and a RatingBar.
 * Rows have no click handling. setModelList replaces the list and redraws it, and a null list
 * gives zero rows.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.Reviews;

import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.MyViewHolder> {

    Activity activity;
    List<Reviews> modelList;

    public ReviewsAdapter(Activity activity, List<Reviews> modelList) {
        this.activity = activity;
        this.modelList = modelList;
    }

    public void setModelList(List<Reviews> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.child_edfood_merchant_more_info_reviews, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // A null name or date is shown as the text null, because appending "" turns it into a
        // string.
        holder.textview_name.setText(modelList.get(position).getCustomer() + "");
        holder.textview_date.setText(modelList.get(position).getReview_date() + "");

        // The text is left blank for a null review, the literal string null in any letter case, or
        // an empty string. That covers values that arrive already stringified.
        if (modelList.get(position).getReview() != null &&
                !modelList.get(position).getReview().equalsIgnoreCase("null") &&
                !modelList.get(position).getReview().equalsIgnoreCase("")
                ) {
            holder.textView_review.setText(modelList.get(position).getReview() + "");
        } else {
            holder.textView_review.setText("");
        }
        // The rating goes through a string, so a getRating value of 4 becomes "4" and then 4.0f. A
        // null rating becomes "null", and parseFloat throws NumberFormatException.
        holder.ratingBar.setRating(Float.parseFloat(modelList.get(position).getRating() + ""));

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the adapter can be attached before the reviews are
        // loaded.
        if (modelList != null) {
            return modelList.size();
        } else {
            return 0;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textview_name, textview_date, textView_review;
        RatingBar ratingBar;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_name = (TextView) itemView.findViewById(R.id.child_edfood_merchant_more_info_textview_name);
            textview_date = (TextView) itemView.findViewById(R.id.child_edfood_merchant_more_info_textview_date);
            textView_review = (TextView) itemView.findViewById(R.id.child_edfood_merchant_more_info_textview_review);
            ratingBar = (RatingBar) itemView.findViewById(R.id.child_edfood_merchant_more_info_ratingbar_review);

        }

    }

}
