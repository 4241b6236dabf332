/*
 * Typed wrapper over one SharedPreferences file opened with MODE_PRIVATE from EDPay.appContext,
 * which must be set before any instance is built. Each type has a setter, a getter with a caller
 * default, and a getter that returns null when hasKey finds no entry. Writes use apply(), so later
 * reads see the new value at once while the disk write finishes in the background.
 */
package com.ixbedex.ed2eapp.util

import android.content.Context
import android.content.SharedPreferences

import com.ixbedex.ed2eapp.EDPay

/**
 * The name selects the file, and instances built with the same name read and write the same stored
 * values.
 */
class Preferences(name: String? = null) {
    private val sharedPreferences: SharedPreferences = EDPay.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun setInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    /**
     * The 0 fallback is never returned because the key is checked first. As with every getter
     * here, reading a key stored as another type throws ClassCastException.
     */
    fun getInt(key: String): Int? {
        return if (hasKey(key)) {
            sharedPreferences.getInt(key, 0)
        } else {
            null
        }
    }

    fun setFloat(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).apply()
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return sharedPreferences.getFloat(key, defaultValue)
    }

    fun getFloat(key: String): Float? {
        return if (hasKey(key)) {
            sharedPreferences.getFloat(key, 0.toFloat())
        } else {
            null
        }
    }

    fun setLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    fun getLong(key: String): Long? {
        return if (hasKey(key)) {
            sharedPreferences.getLong(key, 0)
        } else {
            null
        }
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String): String {
        // The elvis also covers a key stored with a null string, which then returns defaultValue.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    fun getString(key: String): String? {
        return if (hasKey(key)) {
            sharedPreferences.getString(key, "")
        } else {
            null
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun getBoolean(key: String): Boolean? {
        return if (hasKey(key)) {
            sharedPreferences.getBoolean(key, false)
        } else {
            null
        }
    }

    fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun hasKey(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    /**
     * Removes every key in this file only; other names are untouched.
     */
    fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    fun remove(key: String) {
        if (hasKey(key)) {
            sharedPreferences.edit().remove(key).apply()
        }
    }
}
