/*
 * Shows a list of Cashback records as reward rows in a RecyclerView, each with a description, an
 * ID line chosen by payment type, a timestamp and either a cashback amount or a shake button. The
 * held Activity is used to inflate rows, load icons through Glide and start the EDPayShakeReward
 * screen. setModelList swaps the backing list and redraws every row. A row counts as redeemed when
 * its cashback field has usable text, and then shows the "cashback" value from that JSON.
 * Otherwise it shows a button that opens the shake screen with the row's transaction number and
 * payment type.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.Cashback;
import com.ixbedex.ed2eapp.util.getLocalTimeStamp;
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardsLogAdapter extends RecyclerView.Adapter<RewardsLogAdapter.MyViewHolder> {
    Activity activity;
    List<Cashback> modelList;

    public RewardsLogAdapter(Activity activity, List<Cashback> modelList) {
        this.activity = activity;
        this.modelList = modelList;
    }

    /**
     * Stores the given reference rather than a copy, then asks RecyclerView to rebind every row;
     * passing null makes getItemCount report 0.
     */
    public void setModelList(List<Cashback> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textview_title, textview_transaction_no, textView_date_time, textView_cashback_amount;
        Button button_shake;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_title = itemView.findViewById(R.id.child_rewards_log_textview_name);
            textview_transaction_no = itemView.findViewById(R.id.child_rewards_log_textview_transaction);
            textView_date_time = itemView.findViewById(R.id.child_rewards_log_textview_date);
            textView_cashback_amount = itemView.findViewById(R.id.child_rewards_log_textview_amount);
            imageView = itemView.findViewById(R.id.child_rewards_log_imageview_logo);
            button_shake = itemView.findViewById(R.id.child_rewards_log_button_shake);
        }
    }

    @Override
    @NonNull
    public RewardsLogAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout's parameters apply.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.child_rewards_logs, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        holder.textview_title.setText(modelList.get(position).getDescription());

        // Payment type "2" labels the booked ID as a booking and "1" as an order; any other value
        // shows the plain transaction number. The payment type must be non-null for this
        // comparison.
        if (modelList.get(position).getPayment_type().equalsIgnoreCase("2")) {
            holder.textview_transaction_no.setText("Booking ID - " + modelList.get(position).getTransaction_booked_id());
        } else if (modelList.get(position).getPayment_type().equalsIgnoreCase("1")) {
            holder.textview_transaction_no.setText("Order ID - " + modelList.get(position).getTransaction_booked_id());
        } else {
            holder.textview_transaction_no.setText("" + modelList.get(position).getTransaction_no());
        }

        getLocalTimeStamp timeStamp = new getLocalTimeStamp(modelList.get(position).getCreated_date());
        holder.textView_date_time.setText(timeStamp.asString());

        // Cashback counts as present only when it is non-null, non-empty and not the literal text
        // "null"; a server value of "null" falls through to the unredeemed branch.
        if (modelList.get(position).getCashback() != null && !modelList.get(position).getCashback().isEmpty() && !modelList.get(position).getCashback().equalsIgnoreCase("") && !modelList.get(position).getCashback().equalsIgnoreCase("null")) {
            int width = 720;
            int height = 720;
            // Both branches ask Glide for the same 720x720 center-cropped image with ic_dummy as
            // placeholder; only the drawable differs.
            Glide.with(activity).load(R.drawable.ic_reward_redeemed)
                    .apply(new RequestOptions().override(width, height).centerCrop().placeholder(R.drawable.ic_dummy))
                    .into(holder.imageView);

            String string_cashback = "";
            try {
                // The cashback field is parsed as JSON text, so {"cashback":"25"} shows 25.
                // Unparseable text or a missing "cashback" key lands in the catch and shows
                // "(NaN)" instead.
                JSONObject obj_cashback = new JSONObject(modelList.get(position).getCashback());
                string_cashback = string_cashback + (String) obj_cashback.get("cashback");
            } catch (JSONException e) {
                e.printStackTrace();
                string_cashback = string_cashback + "(NaN)";
            }

            holder.textView_cashback_amount.setText(string_cashback);
            // Both branches set both visibilities because a recycled row keeps whatever state its
            // previous binding left.
            holder.textView_cashback_amount.setVisibility(View.VISIBLE);
            holder.button_shake.setVisibility(View.GONE);
        } else {
            int width = 720;
            int height = 720;
            Glide.with(activity).load(R.drawable.ic_reward_redeem)
                    .apply(new RequestOptions().override(width, height).centerCrop().placeholder(R.drawable.ic_dummy))
                    .into(holder.imageView);

            holder.textView_cashback_amount.setVisibility(View.GONE);
            holder.button_shake.setVisibility(View.VISIBLE);
        }

        // The listener is attached in both branches, but the button is only visible on unredeemed
        // rows. It passes the row's transaction_no and key_app_type as extras.
        holder.button_shake.setOnClickListener(view -> {
            Intent i_shake_reward = new Intent(view.getContext(), EDPayShakeReward.class);
            i_shake_reward.putExtra("transaction_no", modelList.get(position).getTransaction_no());
            i_shake_reward.putExtra("key_app_type", modelList.get(position).getPayment_type());
            activity.startActivity(i_shake_reward);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (modelList != null) {
            return modelList.size();
        }
        return 0;
    }

}
