package app.library

import app.library.SyncSession2 as SyncUserEvents

import android.content.SharedPreferences

/** Applies changes of the automatic and address preferences to the scheduler. */
class PreferenceChangeListener(private val owner: SyncUserEvents) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A null key matches neither branch, so nothing changes.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?): Unit {
    when (key) {
        "automatic" -> {
            val scheduler = owner.scheduler
            val automatic = owner.userState.automaticEnabled()
            // automatic is written under the scheduler's own lock.
            synchronized(scheduler) { scheduler.automatic = automatic }
        }
    }
    // The scheduler hears of an address change only when address() returns null.
    if (key == "address" && owner.userState.address() == null) {
        owner.scheduler.onAddressChanged()
    }
    }
}
