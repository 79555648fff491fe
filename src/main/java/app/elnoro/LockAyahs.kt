/*
 * Holds a fixed, ordered set of verse records and a lookup that turns any integer into one of
 * them. LockActivity reads an integer stored under "lock_ayah_idx" (default 0), passes it to at(),
 * and puts the record's three fields into the lock screen's three text views. Because at() wraps
 * the index, the stored value never has to be kept within the list's size.
 */
package app.elnoro

/**
 * A small set of short, calming, prayer-positive verses for the lock screen,
 * each with its reference.
 */
object LockAyahs {
    /**
     * These three constants use the same Arabic/English/reference split as a LockAyah, but they
     * are separate values and are not part of LIST, so at() never returns them.
     */
    const val ANGELS_AR = "\u0643\u0650\u0631\u064e\u0627\u0645\u064b\u0627 \u0643\u064e\u0627\u062a\u0650\u0628\u0650\u064a\u0646\u064e"
    const val ANGELS_EN = "Two honoured angels are with you always — one at your right, one at your left — writing down every word."
    const val ANGELS_REF = "Surah al-Infitar 82:11"

    /**
     * The order of entries is the index mapping. There are eight entries, so stored indexes 0
     * through 7 pick them directly, and 8 shows the first entry again. Inserting, removing or
     * reordering entries changes which verse an already-stored index shows, and changing the count
     * changes how larger or negative indexes wrap.
     */
    val LIST: List<LockAyah> = listOf(
        LockAyah("\u0625\u0650\u0646\u064e\u0651 \u0671\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u064e \u062a\u064e\u0646\u0652\u0647\u064e\u0649\u0670 \u0639\u064e\u0646\u0650 \u0671\u0644\u0652\u0641\u064e\u062d\u0652\u0634\u064e\u0627\u0621\u0650 \u0648\u064e\u0671\u0644\u0652\u0645\u064f\u0646\u0643\u064e\u0631\u0650 \u06d7 \u0648\u064e\u0644\u064e\u0630\u0650\u0643\u0652\u0631\u064f \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f",
          "“Indeed, prayer restrains from immorality and wrongdoing, and the remembrance of Allah is greater still.”",
          "Sūrah al-ʿAnkabūt 29:45"),
        LockAyah("\u0625\u0650\u0646\u064e\u0651\u0646\u0650\u0649\u0653 \u0623\u064e\u0646\u064e\u0627 \u0671\u0644\u0644\u064e\u0651\u0647\u064f \u0644\u064e\u0622 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0622 \u0623\u064e\u0646\u064e\u0627\u06e0 \u0641\u064e\u0671\u0639\u0652\u0628\u064f\u062f\u0652\u0646\u0650\u0649 \u0648\u064e\u0623\u064e\u0642\u0650\u0645\u0650 \u0671\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u0670\u0629\u064e \u0644\u0650\u0630\u0650\u0643\u0652\u0631\u0650\u0649\u0653",
          "“Indeed, I am Allah. There is no deity except Me, so worship Me and establish prayer for My remembrance.”",
          "Sūrah Ṭā Hā 20:14"),
        LockAyah("\u0671\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e \u0621\u064e\u0627\u0645\u064e\u0646\u064f\u0648\u0627\u06df \u0648\u064e\u062a\u064e\u0637\u0652\u0645\u064e\u0626\u0650\u0646\u064f\u0651 \u0642\u064f\u0644\u064f\u0648\u0628\u064f\u0647\u064f\u0645 \u0628\u0650\u0630\u0650\u0643\u0652\u0631\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u06d7 \u0623\u064e\u0644\u064e\u0627 \u0628\u0650\u0630\u0650\u0643\u0652\u0631\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u062a\u064e\u0637\u0652\u0645\u064e\u0626\u0650\u0646\u064f\u0651 \u0671\u0644\u0652\u0642\u064f\u0644\u064f\u0648\u0628\u064f",
          "“Those who believe, and whose hearts find rest in the remembrance of Allah. Truly, in the remembrance of Allah do hearts find rest.”",
          "Sūrah ar-Raʿd 13:28"),
        LockAyah("\u0642\u064e\u062f\u0652 \u0623\u064e\u0641\u0652\u0644\u064e\u062d\u064e \u0671\u0644\u0652\u0645\u064f\u0624\u0652\u0645\u0650\u0646\u064f\u0648\u0646\u064e \u06dd \u0671\u0644\u064e\u0651\u0630\u0650\u064a\u0646\u064e \u0647\u064f\u0645\u0652 \u0641\u0650\u0649 \u0635\u064e\u0644\u064e\u0627\u062a\u0650\u0647\u0650\u0645\u0652 \u062e\u064e\u0670\u0634\u0650\u0639\u064f\u0648\u0646\u064e",
          "“Successful indeed are the believers — those who are humble in their prayer.”",
          "Sūrah al-Mu\u02bemin\u016bn 23:1–2"),
        LockAyah("\u0648\u064e\u0671\u0633\u0652\u062a\u064e\u0639\u0650\u064a\u0646\u064f\u0648\u0627\u06df \u0628\u0650\u0671\u0644\u0635\u064e\u0651\u0628\u0652\u0631\u0650 \u0648\u064e\u0671\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u0670\u0629\u0650 \u06da \u0648\u064e\u0625\u0650\u0646\u064e\u0651\u0647\u064e\u0627 \u0644\u064e\u0643\u064e\u0628\u0650\u064a\u0631\u064e\u0629\u064c \u0625\u0650\u0644\u064e\u0651\u0627 \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u0652\u062e\u064e\u0670\u0634\u0650\u0639\u0650\u064a\u0646\u064e",
          "“And seek help through patience and prayer; indeed, it is difficult except for the humble.”",
          "Sūrah al-Baqarah 2:45"),
        LockAyah("\u0641\u064e\u0671\u0630\u0652\u0643\u064f\u0631\u064f\u0648\u0646\u0650\u0649\u0653 \u0623\u064e\u0630\u0652\u0643\u064f\u0631\u0652\u0643\u064f\u0645\u0652 \u0648\u064e\u0671\u0634\u0652\u0643\u064f\u0631\u064f\u0648\u0627\u06df \u0644\u0650\u0649 \u0648\u064e\u0644\u064e\u0627 \u062a\u064e\u0643\u0652\u0641\u064f\u0631\u064f\u0648\u0646\u0650",
          "“So remember Me; I will remember you. And be grateful to Me, and do not deny Me.”",
          "Sūrah al-Baqarah 2:152"),
        LockAyah("\u062d\u064e\u0670\u0641\u0650\u0638\u064f\u0648\u0627\u06df \u0639\u064e\u0644\u064e\u0649 \u0671\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u064e\u0670\u062a\u0650 \u0648\u064e\u0671\u0644\u0635\u064e\u0651\u0644\u064e\u0648\u0670\u0629\u0650 \u0671\u0644\u0652\u0648\u064f\u0633\u0652\u0637\u064e\u0649\u0670 \u0648\u064e\u0642\u064f\u0648\u0645\u064f\u0648\u0627\u06df \u0644\u0650\u0644\u064e\u0651\u0647\u0650 \u0642\u064e\u0670\u0646\u0650\u062a\u0650\u064a\u0646\u064e",
          "“Guard strictly the prayers, especially the middle prayer, and stand before Allah devoutly obedient.”",
          "Sūrah al-Baqarah 2:238"),
        LockAyah("\u064a\u064e\u0670\u0653\u0623\u064e\u064a\u064e\u0651\u062a\u064f\u0647\u064e\u0627 \u0671\u0644\u0646\u064e\u0651\u0641\u0652\u0633\u064f \u0671\u0644\u0652\u0645\u064f\u0637\u0652\u0645\u064e\u0626\u0650\u0646\u064e\u0651\u0629\u064f \u06dd \u0671\u0631\u0652\u062c\u0650\u0639\u0650\u0649\u0653 \u0625\u0650\u0644\u064e\u0649\u0670 \u0631\u064e\u0628\u0650\u0651\u0643\u0650 \u0631\u064e\u0627\u0636\u0650\u064a\u064e\u0629\u064b \u0645\u064e\u0651\u0631\u0652\u0636\u0650\u064a\u064e\u0651\u0629\u064b",
          "“O reassured soul, return to your Lord, well-pleased and pleasing to Him.”",
          "Sūrah al-Fajr 89:27–28")
    )

    // Wraps any index (negative too) into the list's range
    fun at(idx: Int): LockAyah {
        // This guard keeps the modulo steps below from dividing by zero, which would throw an
        // ArithmeticException. With the current eight entries it never triggers. If it did, the
        // caller would get a record of three empty strings and the lock screen would show blank
        // verse text.
        if (LIST.isEmpty()) return LockAyah("", "", "")
        val n = LIST.size
        // In Kotlin, % keeps the sign of the left operand, so idx % n alone can be negative.
        // Adding n and taking % again maps every input into 0 until n. For example, with n = 8,
        // idx = -3 gives -3, then 5, then 5; idx = 10 gives 2, then 10, then 2. The sum stays
        // below 2n, so it cannot overflow, even for Int.MIN_VALUE.
        val i = ((idx % n) + n) % n
        // The index is now always in range, so this lookup cannot throw for a non-empty list.
        return LIST[i]
    }
}
