/*
 * Supplies spinner rows from a list of strings, drawing both the closed spinner and its drop-down
 * entries with the child_edbill_pay_bill_spinner layout. getView and getDropDownView both go
 * through getCustomView, which inflates a new row on each call and sets its title to the string at
 * that position.
 */
package com.ixbedex.ed2eapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixbedex.ed2eapp.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String>
{
    public static final String TAG = SpinnerAdapter.class.getSimpleName();

    private Context context;
    private List<String> list;

    public SpinnerAdapter(Context context, int textViewResourceId, List<String> list)
    {
        super(context, textViewResourceId, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent)
    {

        // The inflater comes from the stored context, and attachToRoot is false because the
        // spinner adds the returned row itself.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.child_edbill_pay_bill_spinner, parent, false);

        TextView label = row.findViewById(R.id.child_edbill_pay_bill_spinner_textview_title);

        // When the list is null, the title keeps whatever text the layout defines.
        if (this.list != null)
            label.setText(this.list.get(position));

        ImageView imageView_icon = row.findViewById(R.id.child_edbill_pay_bill_spinner_imageview_icon);

        return row;
    }
}
