/*
 * Lists place search results for EDFoodMerchantsActivity, where each SearchLocation carries a JSON
 * string whose "description" is shown as the address. Tapping a row hands that raw JSON string
 * back to the activity's getLocationDetails. The adapter therefore has to be built with an
 * EDFoodMerchantsActivity, or the cast in the click handler fails. setModelList swaps the list and
 * rebinds all rows.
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
import com.ixbedex.ed2eapp.model.SearchLocation;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantsActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchLocationAdapter extends RecyclerView.Adapter<SearchLocationAdapter.MyViewHolder>{
    Activity activity;
    List<SearchLocation> modelList;

    public SearchLocationAdapter(Activity activity, List<SearchLocation> modelList){
        this.activity = activity;
        this.modelList = modelList;
    }

    public void setModelList(List<SearchLocation> modelList){
        this.modelList = modelList;
        this.notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView textview_address;
        LinearLayout linearLayout_container;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_address = itemView.findViewById(R.id.child_search_location_textview_address);
            linearLayout_container = itemView.findViewById(R.id.child_search_location_layout_main);
        }
    }

    @Override
    @NonNull
    public SearchLocationAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.child_search_location, parent, false);
        return new SearchLocationAdapter.MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        String string_address = "";
        try {
            // Unparseable JSON is handled by the outer catch and leaves the address empty. The
            // inner catch retries description as an int when it is not a string, so 42 shows "42".
            // If the key is missing, getInt throws a JSONException, which the outer catch also
            // handles.
            JSONObject obj_json = new JSONObject(modelList.get(position).getResult());
            try {
                string_address += (String) obj_json.get("description");
            } catch (Exception e){
                string_address += obj_json.getInt("description");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.textview_address.setText(""+string_address);

        // Passes the unparsed result string, not the shown address, so the activity receives every
        // field of the place.
        holder.linearLayout_container.setOnClickListener(view -> {
            ((EDFoodMerchantsActivity)activity).getLocationDetails(modelList.get(position).getResult());
        });
    }

    @Override
    public int getItemCount() {
        if (modelList != null){
            return modelList.size();
        }
        return 0;
    }

}
