/*
 * The same empty SoundPool load-complete callback: every sample load, successful or failed, is
 * ignored.
 */
package com.ixbedex.ed2eapp.view

import android.media.SoundPool

class SoundLoadCompleteListener2: SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {
    }
}
