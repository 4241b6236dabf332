/*
 * Shows JSON-encoded items as text rows in an adapter view. Each row is built by parsing the
 * item's toString() as JSON and putting its description field into the row's text view.
 */
package com.ixbedex.ed2eapp.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser

class JListAdapter(private val context: Activity, private val data: ArrayList<Any>) : ArrayAdapter<Any>(context, R.layout.child_autocomplete_jinks, data){
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.child_autocomplete_jinks, null, true)

        val textView = rowView.findViewById<View>(R.id.child_autocomplete_jinks_textview) as TextView

        val parser = JsonParser()
        // The item text must parse to a JSON object: other JSON throws at asJsonObject, and a
        // missing description key makes the asString call throw.
        val obj = parser.parse(data[position].toString())
        val convoID = obj.asJsonObject.get("description")
        textView.text = convoID.asString

        return rowView
    }
}
