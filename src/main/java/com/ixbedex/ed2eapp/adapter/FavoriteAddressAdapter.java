/*
 * Shows saved delivery addresses for the express screen. Each FavoriteAddress holds a JSON string
 * whose alias and address fields fill the row's two text views. Tapping delete or the row passes
 * that raw JSON string to EDExpressFavoriteAddressActivity's deleteFavoriteAddress or
 * getLocationDetails. The adapter therefore has to be built with that activity, because the click
 * handlers cast to it. setModelList replaces the list, and a null list gives no rows.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.FavoriteAddress;
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener;
import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressFavoriteAddressActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAddressAdapter extends RecyclerView.Adapter<FavoriteAddressAdapter.MyViewHolder> {

    Activity activity;
    List<FavoriteAddress> modelList;
    public FavoriteAddressAdapter(Activity activity, List<FavoriteAddress> modelList) {
        this.activity = activity;
        this.modelList = modelList;
    }

    public void setModelList(List<FavoriteAddress> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.child_favorite_address_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        JSONObject jsonObject = null;
        String str_address = "";
        String str_alias = "";
        try {
            // get throws JSONException for a missing key, so { "alias": "Home" } reads the alias
            // first, then fails on address, and the catch blanks both fields.
            jsonObject = new JSONObject(modelList.get(position).getData());
            str_alias = "" + (String) jsonObject.get("alias");
            str_address = "" + (String) jsonObject.get("address");
        } catch (JSONException e) {
            e.printStackTrace();
            str_address = "";
            str_alias = "";
        }

        holder.textview_location_alias.setText(str_alias + "");
        holder.textview_location_address.setText(str_address + "");

        // OnSingleClickListener handles the taps. The whole unparsed data string is passed on, so
        // the activity gets the entry exactly as stored, even if parsing it failed here.
        holder.linearLayout_delete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((EDExpressFavoriteAddressActivity)activity).deleteFavoriteAddress(modelList.get(position).getData());
            }
        });
        holder.linearLayout_main.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((EDExpressFavoriteAddressActivity)activity).getLocationDetails(modelList.get(position).getData());
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be shown before the addresses load.
        if (modelList != null) {
            return modelList.size();
        } else {
            return 0;
        }
    }

    /**
     * Keeps the two text views and the two tap targets, which are found once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textview_location_alias, textview_location_address;
        LinearLayout linearLayout_delete, linearLayout_main;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_location_alias = (TextView) itemView.findViewById(R.id.child_favorite_address_textview_location_alias);
            textview_location_address = (TextView) itemView.findViewById(R.id.child_favorite_address_textview_location_address);
            linearLayout_delete = (LinearLayout) itemView.findViewById(R.id.child_favorite_address_layout_delete);

            linearLayout_main = (LinearLayout) itemView.findViewById(R.id.child_favorite_address_layout_main);

        }

    }

}
