/*
 * Shared Runnable whose body is empty, so running it has no effect.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

internal val EmptyLocationDetailsRunnable = Runnable { }
