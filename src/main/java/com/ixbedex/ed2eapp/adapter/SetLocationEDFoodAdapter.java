/*
 * Binds place search results for EDFoodSetLocationActivity. Each SearchLocation carries a JSON
 * string with description, distance, isFavorite and structured_formatting.main_text, rendered as a
 * name, a distance-plus-address line and a saved or unsaved pin. The save-place area and the row
 * body each pass the raw JSON back to the activity, to initSavePlaceActivity and
 * getLocationDetails respectively. Both casts require the held Activity to be an
 * EDFoodSetLocationActivity. setModelList swaps the list reference and rebinds every row.
 */
package com.ixbedex.ed2eapp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.SearchLocation;
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener;
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodSetLocationActivity;

import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationEDFoodAdapter extends RecyclerView.Adapter<SetLocationEDFoodAdapter.MyViewHolder>{

    private Timer timer;
    Activity activity;
    List<SearchLocation> modelList;

    public SetLocationEDFoodAdapter(Activity activity, List<SearchLocation> modelList){
        this.activity = activity;
        this.modelList = modelList;
    }

    public void setModelList(List<SearchLocation> modelList){
        this.modelList = modelList;
        this.notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView imageview_favorite;
        LinearLayout linearLayout_save_place, linearLayout_main;
        TextView textview_location_name, textview_location_details;

        public MyViewHolder(View itemView) {
            super(itemView);
            textview_location_name = itemView.findViewById(R.id.child_set_location_textview_location_name);
            textview_location_details = itemView.findViewById(R.id.child_set_location_textview_location_details);
            imageview_favorite = itemView.findViewById(R.id.child_set_location_imageview_favorite);
            linearLayout_save_place = itemView.findViewById(R.id.child_set_location_layout_save_place);
            linearLayout_main = itemView.findViewById(R.id.child_set_location_layout_main);
        }
    }

    @Override
    @NonNull
    public SetLocationEDFoodAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.child_set_location_search_results, parent, false);
        return new SetLocationEDFoodAdapter.MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The try and the catch each assign all four strings, so the reads after them compile
        // under definite assignment.
        String string_name, string_address, string_distance, string_isFavorite;

        try {
            // Any JSONException, such as a missing distance key or unparseable text, overwrites
            // all four fields, including those already read, so the row shows blank text with the
            // unsaved icon rather than partial data.
            JSONObject obj_json = new JSONObject(modelList.get(position).getResult());
            string_address = "" + (String) obj_json.get("description");
            string_distance = "" + obj_json.getString("distance");
            string_isFavorite = "" + obj_json.getString("isFavorite");

            JSONObject obj_json_structured_formatting = obj_json.getJSONObject("structured_formatting");
            string_name = "" + (String) obj_json_structured_formatting.get("main_text");
        } catch (JSONException e) {
            e.printStackTrace();
            string_isFavorite = "0";
            string_name = "";
            string_address = "";
            string_distance = "";
        }

        holder.textview_location_name.setText(""+string_name);
        // Distance text is shown unchanged with " km" and a separator before the address; for
        // example, "3" with "Main St" reads "3 km", the separator, then "Main St".
        holder.textview_location_details.setText(string_distance+" km \u2981 "+string_address);

        // Only the exact text "1" counts as saved; every other value, including the "0" set on
        // failure, shows the unsaved pin.
        switch (string_isFavorite){
            case "1":
                holder.imageview_favorite.setImageResource(R.drawable.ic_saved_location);
                break;
            default:
                holder.imageview_favorite.setImageResource(R.drawable.ic_unsaved_location);
                break;
        }

        // A final copy is needed because string_isFavorite is assigned on two paths and cannot be
        // captured by the anonymous listener directly.
        final String finalIsFavoriteAddress = string_isFavorite;
        holder.linearLayout_save_place.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Saved places ignore the tap; only places not yet saved go to the activity's save
                // flow with their raw JSON.
                switch (finalIsFavoriteAddress){
                    case "1": break;
                    default:
                        ((EDFoodSetLocationActivity)activity).initSavePlaceActivity(modelList.get(position).getResult());
                        break;
                }
            }
        });

        // The row body always requests details, whether or not the place is saved.
        holder.linearLayout_main.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((EDFoodSetLocationActivity)activity).getLocationDetails(modelList.get(position).getResult());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        if (modelList != null){
            return modelList.size();
        }
        return 0;
    }
}
