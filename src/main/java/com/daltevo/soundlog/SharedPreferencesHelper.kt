/*
 * Thin typed wrapper over the private "AppPrefs" SharedPreferences file. The getters return the
 * caller's default when a key is absent, and every setter commits with apply(), so the new value
 * is visible at once in this process while the disk write happens in the background.
 */
package com.daltevo.soundlog

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one settings store, the "AppPrefs" file that LabelSelectActivity and LogViewActivity
 * also read directly.
 */
class SharedPreferencesHelper(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    /**
     * The elvis fallback only satisfies the platform's nullable return type; with a non-null
     * default, an absent key already yields that default.
     */
    fun getString(key: String, defaultValue: String): String =
        sharedPreferences.getString(key, defaultValue) ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = sharedPreferences.getInt(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun setInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    // A copy, so the caller may change it without touching the stored set.
    fun getSelectedLabels(): MutableSet<String> =
        sharedPreferences.getStringSet(SELECTED_LABELS, null)?.toMutableSet() ?: mutableSetOf()

    fun setSelectedLabels(labels: Set<String>) {
        // toSet stores a new set, so the caller can keep changing its own set after this call
        // without affecting what is written.
        sharedPreferences.edit().putStringSet(SELECTED_LABELS, labels.toSet()).apply()
    }

    companion object {
        /**
         * The same key string is the extra name LabelSelectActivity returns its picks under, as
         * LabelSelectActivityTest reads it.
         */
        const val SELECTED_LABELS = "selectedYamnetLabels"
    }
}
