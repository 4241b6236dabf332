@file:JvmName("MainScreenKt")

package com.ixbedex.ed2eapp.model

import androidx.annotation.IdRes

/**
 * Returns the [MainScreen] for the specified [menuItemId], or `null` if the menuItemId
 * does not map to any screen.
 */
fun getMainScreenForMenuItem(@IdRes menuItemId: Int) =
    MainScreen.values().find { menuItemId == it.menuItemId }
