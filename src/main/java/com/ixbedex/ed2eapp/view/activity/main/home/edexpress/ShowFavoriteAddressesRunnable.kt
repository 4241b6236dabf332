/*
 * Rebuilds the saved-places button row from a JSON array of favorite addresses: it switches
 * between the empty-state text and the scroll view, clears the row, inflates one alias button per
 * entry and wires each button to fetch that favorite's details. It reaches the screen through the
 * handler's activity and ends by setting up the edit-text listener again.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.google.gson.JsonArray

internal class ShowFavoriteAddressesRunnable internal constructor(
    private val handler: FavoriteAddressListRequestHandler,
    private val favoriteAddressList: JsonArray
):Runnable {
    override fun run() {
        if (favoriteAddressList.size() <= 0) {
            handler.activity.findViewById<TextView>(R.id.edexpress_set_location_textview_saved_places).visibility = View.VISIBLE
            handler.activity.findViewById<HorizontalScrollView>(R.id.edexpress_set_location_scrollview_saved_places_buttons).visibility = View.GONE
        } else {
            handler.activity.findViewById<TextView>(R.id.edexpress_set_location_textview_saved_places).visibility = View.GONE
            handler.activity.findViewById<HorizontalScrollView>(R.id.edexpress_set_location_scrollview_saved_places_buttons).visibility = View.VISIBLE
        }
        // Cleared first so that repeated runs do not stack duplicate buttons.
        handler.activity.findViewById<LinearLayout>(R.id.edexpress_set_location_layout_saved_places_buttons).removeAllViews()
        // Walks from last to first, so buttons appear in reverse array order: three entries add
        // indices 2, 1, 0, and an empty array gives the empty range -1 downTo 0.
        for (i in (favoriteAddressList.size()-1) downTo 0) {
            val favoriteAddressObj = favoriteAddressList[i].asJsonObject
            val alias = favoriteAddressObj["alias"].asString
            val inflater = handler.activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val favoriteView = inflater.inflate(R.layout.child_my_favorite_address_item, null)
            val favoriteButtonAlias = favoriteView.findViewById<TextView>(R.id.child_favorite_address_item_button_alias)
            favoriteButtonAlias.text = alias
            val poppinsRegular = Typeface.createFromAsset(handler.activity.assets,"fonts/Poppins-Regular.ttf")
            val poppinsBold = Typeface.createFromAsset(handler.activity.assets,"fonts/Poppins-Bold.ttf")
            favoriteButtonAlias.typeface = poppinsRegular
            favoriteButtonAlias.setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View) {
                    // Each listener captures its own entry and passes the whole favorite object as
                    // a JSON string.
                    handler.activity.getFavoriteAddressDetails(favoriteAddressObj.toString())
                }
            })
            handler.activity.findViewById<LinearLayout>(R.id.edexpress_set_location_layout_saved_places_buttons).addView(favoriteView)
        }
        // Uses the activity's mFavoriteAddressList, not the array drawn here.
        handler.activity.setEditTextListener(handler.activity.mFavoriteAddressList)
    }
}
