/*
 * Defines the three bottom-navigation screens. Each pairs a menu item id, icon, title string and
 * the Fragment shown for it; getMainScreenForMenuItem finds a screen by its menu item id.
 */
package com.ixbedex.ed2eapp.model

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.view.fragment.main.ActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.HomeFragment
import com.ixbedex.ed2eapp.view.fragment.main.ProfileFragment

/**
 * Enum constants are built once, so each screen's Fragment instance is created once and reused for
 * the life of the process.
 */
enum class MainScreen(
    @IdRes val menuItemId: Int,
    @DrawableRes val menuItemIconId: Int,
    @StringRes val titleStringId: Int,
    val fragment: Fragment
) {
    HOME(
        R.id.bottom_navigation_item_home,
        R.drawable.ic_home,
        R.string.bottom_nav_home,
        HomeFragment()
    ),

    ACTIVITY(
        R.id.bottom_navigation_item_activity,
        R.drawable.ic_activity,
        R.string.bottom_nav_activity,
        ActivityFragment()
    ),

    PROFILE(
        R.id.bottom_navigation_item_profile,
        R.drawable.ic_profile,
        R.string.bottom_nav_profile,
        ProfileFragment()
    )
}
