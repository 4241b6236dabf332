/*
 * Builds a profile screen with a user name, a KYC level icon, a KYC button and a menu list, and
 * reports taps as RxBus events that carry numeric codes. Views are bound and the list is rebuilt
 * in initGUI, which runs whenever the fragment has a view and is marked visible. That means it can
 * run again from onViewCreated, setUserVisibleHint and onResume, and each run republishes event
 * 2018 with the fragment. displayUserName and displayKYCLevel read the bound fields, so they must
 * be called only after initGUI has run.
 */
package com.ixbedex.ed2eapp.view.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.model.Profile
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class ProfileFragment : Fragment(R.layout.fragment_profile) {
    /**
     * These lateinit fields are set only in initGUI; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var textviewName:TextView
    lateinit var layoutKYC:LinearLayout
    lateinit var imageviewKYCLevel:ImageView
    lateinit var buttonKYC:Button
    lateinit var recyclerView:RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // Before the view exists the hint takes effect later, when onViewCreated checks
        // userVisibleHint.
        if (view!=null) {
            if (isVisibleToUser) {
                initGUI(view)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        // A resume while visible binds the views again, builds a fresh adapter and republishes the
        // 2018 event.
        if (view!=null) {
            if (userVisibleHint) {
                Timber.d("ProfileFragment: onResume() initGUI()")
                initGUI(view)
            }
        }
    }

    private fun initGUI(view: View?) {
        if (view!=null) {
            textviewName = view.findViewById(R.id.fragment_profile_textview_name)
            layoutKYC = view.findViewById(R.id.fragment_profile_layout_kyc)
            imageviewKYCLevel = view.findViewById(R.id.fragment_profile_imageview_kyc_level)
            buttonKYC = view.findViewById(R.id.fragment_profile_button_kyc)
            recyclerView = view.findViewById(R.id.fragment_profile_recyclerview_list)

            // Labels and icons are paired by index; if an icon entry is missing for a label,
            // getResourceId returns its default of -1.
            val array = resources.getStringArray(R.array.tab_profile_items)
            val arrayIcon = resources.obtainTypedArray(R.array.tab_profile_items_ic)

            val list = ArrayList<Any>()
            for (i in array.indices) {
                list.add(Profile(array[i], arrayIcon.getResourceId(i, -1)))
            }
            // The TypedArray is recycled only after every icon id has been read out of it.
            arrayIcon.recycle()
            val myAdapter = object : BaseRecyclerViewAdapter<Any>(list, object: BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                    Timber.d("onItemClick %s", item)
                    // Positions 0, 1 and 2 map to codes 1004, 1005 and 1009; position 3 and any
                    // later position publish 1003.
                    if(position == 0) {
                        RxBus.publish(RxEvent.EventMainActivity(1004))
                    } else if(position == 1) {
                        RxBus.publish(RxEvent.EventMainActivity(1005))
                    } else if(position == 2) {
                        RxBus.publish(RxEvent.EventMainActivity(1009))
                    } else if(position == 3) {
                        RxBus.publish(RxEvent.EventMainActivity(1003))
                    }else {
                        RxBus.publish(RxEvent.EventMainActivity(1003))
                    }
                }
            }){
                override fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder { return ViewHolderFactory.create(v, viewType) }
                // Every row uses the same layout, whatever its position or item.
                override fun getLayoutId(position: Int, obj: Any): Int { return R.layout.child_profile }
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = myAdapter

            buttonKYC.setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View) {
                    RxBus.publish(RxEvent.EventMainActivity(1024, this))
                }
            })
            // Hand this fragment to the main activity once its views are bound
            RxBus.publish(RxEvent.EventMainActivity(2018, this@ProfileFragment))
        }
    }

    fun displayUserName(value:String) {
        textviewName.text = value
    }

    fun displayKYCLevel(kycLevel:Int) {
        // Levels 0 to 3 pick the matching icon; any other value, such as -1 or 4, falls back to
        // the level 0 icon.
        when(kycLevel) {
            0 -> imageviewKYCLevel.setImageResource(R.drawable.ic_kyc_level_0)
            1 -> imageviewKYCLevel.setImageResource(R.drawable.ic_kyc_level_1)
            2 -> imageviewKYCLevel.setImageResource(R.drawable.ic_kyc_level_2)
            3 -> imageviewKYCLevel.setImageResource(R.drawable.ic_kyc_level_3)
            else -> imageviewKYCLevel.setImageResource(R.drawable.ic_kyc_level_0)
        }
    }
}
