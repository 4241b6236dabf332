/*
 * Keeps an edit only when its whole inserted text matches ASCII letters and spaces; "de la Cruz"
 * passes, "O'Neil" is dropped entirely.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.text.InputFilter
import android.text.Spanned

object LettersAndSpacesFilter2 : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        // Deletions arrive as empty source and are let through.
        if (source == "") {
            return source
        }

        val characterList = source.toString()
        return if (!characterList.matches("[a-zA-Z ]+".toRegex())) {
            ""
        } else source
    }
}
