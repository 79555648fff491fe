package app.elnoro

/** A short, soothing ayah shown on the lock screen. */
data class LockAyah(val ar: String, val en: String, val ref: String)
