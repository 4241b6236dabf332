/*
 * Shared no-op Runnable, posted to the UI thread when geocoding fails.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

internal val EmptyGeocodeRunnable = Runnable { }
