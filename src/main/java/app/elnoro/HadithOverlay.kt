/*
 * Builds a floating hadith card from plain views and attaches it through the window manager as an
 * overlay window across the top of the screen. show only moves the work onto the main looper.
 * showOnMain checks the overlay permission, builds a header, optional Arabic, English and
 * reference rows and an action row, adds the window, and then wires every exit to one shared
 * remove runnable. The card leaves by the close mark, Dismiss, Read more, Share, an upward swipe
 * or the timer, whichever comes first. The exits that fire later find the view already gone.
 */
package app.elnoro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows a hadith card on top of the current screen rather than as a system
 * notification.
 *
 * Needs "Display over other apps" (SYSTEM_ALERT_WINDOW). If it isn't granted,
 * the overlay is skipped silently.
 */
object HadithOverlay {

    /**
     * Main entry. Safe to call from any thread (it posts to the main looper).
     * @param openWhat value passed as the "sk_open" extra when "Read more" opens
     *   the app. Default opens the hadith section.
     */
    fun show(ctx0: Context, ar: String, en: String, ref: String, headerTitle: String = "✋  Hadith of the Day", openWhat: String = "hadith") {
        // Posting lets a broadcast receiver or other background caller use this. Even when called
        // from the main thread, the card is built on a later loop pass, after show has returned.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            showOnMain(ctx0, ar, en, ref, headerTitle, openWhat)
        }
    }

    private fun showOnMain(ctx0: Context, ar: String, en: String, ref: String, headerTitle: String, openWhat: String) {
        // The click handlers and the timer keep using this context after the method returns, so it
        // is the application context rather than the caller's.
        val ctx = ctx0.applicationContext
        // Require overlay permission — skip if not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ctx)) return

        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = ctx.resources.displayMetrics.density
        // dp converts density-independent units to pixels and truncates. At density 2.75, dp(18)
        // is 49.5 and becomes 49.
        fun dp(v: Int) = (v * d).toInt()

        // ---- Card ----
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0f1420"))
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), Color.parseColor("#6b5b4a"))
            }
            // A failure here is ignored, so the card still shows, just without a shadow.
            try { elevation = dp(12).toFloat() } catch (_: Exception) {}
        }

        // Header row: title + close ×
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val title = TextView(ctx).apply {
            text = headerTitle
            setTextColor(Color.parseColor("#e6c169")); textSize = 13f
            try { setTypeface(typeface, android.graphics.Typeface.BOLD) } catch (_: Exception) {}
        }
        // Zero width with weight 1 gives the title all the leftover space, which pushes the close
        // mark to the right edge.
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val close = TextView(ctx).apply {
            text = "×"; setTextColor(Color.parseColor("#9aa2af")); textSize = 20f
            setPadding(dp(10), 0, dp(4), 0)
        }
        header.addView(close)
        card.addView(header)

        // Each text row is added only when its string is non-empty. A hadith without Arabic starts
        // straight with the English, and each row's top padding spaces it from the one above.
        if (ar.isNotEmpty()) card.addView(TextView(ctx).apply {
            text = ar; setTextColor(Color.parseColor("#f4ead2")); textSize = 19f
            try { setLineSpacing(dp(4).toFloat(), 1.0f) } catch (_: Exception) {}
            setPadding(0, dp(10), 0, 0)
            // RTL direction with END gravity keeps the Arabic right-aligned whatever the device
            // locale is.
            try { textDirection = android.view.View.TEXT_DIRECTION_RTL; gravity = Gravity.END } catch (_: Exception) {}
        })
        if (en.isNotEmpty()) card.addView(TextView(ctx).apply {
            text = en; setTextColor(Color.parseColor("#e8e8ea")); textSize = 15f
            try { setLineSpacing(dp(3).toFloat(), 1.0f) } catch (_: Exception) {}
            setPadding(0, dp(10), 0, 0)
        })
        if (ref.isNotEmpty()) card.addView(TextView(ctx).apply {
            text = "— $ref"; setTextColor(Color.parseColor("#9aa2af")); textSize = 12f
            setPadding(0, dp(8), 0, 0)
        })

        // Action row: Dismiss + Share + Read more (gold)
        val actions = LinearLayout(ctx).apply {
            // END gravity packs the buttons against the trailing edge, in the order they are
            // added: Dismiss, Share, Read more.
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(14), 0, 0); gravity = Gravity.END
        }
        val dismiss = Button(ctx).apply {
            text = "Dismiss"; isAllCaps = false; setTextColor(Color.parseColor("#c9cdd6")); textSize = 14f
            background = GradientDrawable().apply { setColor(Color.parseColor("#1a2130")); cornerRadius = dp(10).toFloat() }
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        val readMore = Button(ctx).apply {
            text = "Read more"; isAllCaps = false; setTextColor(Color.parseColor("#0f1420")); textSize = 14f
            try { setTypeface(typeface, android.graphics.Typeface.BOLD) } catch (_: Exception) {}
            background = GradientDrawable().apply { setColor(Color.parseColor("#e6c169")); cornerRadius = dp(10).toFloat() }
            setPadding(dp(18), dp(8), dp(18), dp(8))
        }
        val share = Button(ctx).apply {
            text = "Share"; isAllCaps = false; setTextColor(Color.parseColor("#c9cdd6")); textSize = 14f
            background = GradientDrawable().apply { setColor(Color.parseColor("#1a2130")); cornerRadius = dp(10).toFloat() }
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        actions.addView(dismiss)
        // The 10 dp left margins separate the buttons; Dismiss has none because it comes first.
        actions.addView(share, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })
        actions.addView(readMore, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })
        card.addView(actions)

        // Wrap card with side margins
        val wrap = LinearLayout(ctx).apply { setPadding(dp(12), 0, dp(12), 0) }
        // The window spans the full width, so padding on this outer wrapper is what keeps the card
        // off the screen edges.
        wrap.addView(card)

        // From API 26 the older phone window type is no longer accepted for app overlays, so the
        // type is chosen by version.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        // NOT_FOCUSABLE so it never steals keyboard focus from the app underneath.
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // WRAP_CONTENT height sizes the window to the card rather than the whole screen, and the
        // translucent format lets the rounded corners show what lies beneath.
        val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT)
        lp.gravity = Gravity.TOP
        // With TOP gravity, y is an offset down from the top edge, here 12 dp.
        lp.y = dp(12)
        // If adding fails, the method returns before any listener or timer is wired, since there
        // is no window to remove.
        try { wm.addView(wrap, lp) } catch (_: Exception) { return }

        // Every exit calls this runnable. Removing a view that is no longer attached throws, and
        // the catch absorbs it, so a second tap or the later timer does nothing more.
        val remove = Runnable { try { wm.removeView(wrap) } catch (_: Exception) {} }
        close.setOnClickListener { remove.run() }
        dismiss.setOnClickListener { remove.run() }
        readMore.setOnClickListener {
            try {
                // Deep-link via the sk_open extra so the app lands on the requested section.
                val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                if (launch != null) {
                    // NEW_TASK is required because the start comes from a non-activity context.
                    // SINGLE_TOP reuses the launcher activity if it is already on top, which then
                    // receives sk_open as a new intent instead of a stacked copy.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    launch.putExtra("sk_open", openWhat)
                    ctx.startActivity(launch)
                }
            } catch (_: Exception) {}
            // The card is removed even when no launch intent exists or starting the activity
            // failed.
            remove.run()
        }
        share.setOnClickListener {
            try {
                // The shared text follows the card: Arabic, English, then the reference, with a
                // fixed closing line. The Arabic and the reference drop out along with their
                // blank-line separators when empty.
                val txt = (if (ar.isNotEmpty()) "$ar\n\n" else "") + en + (if (ref.isNotEmpty()) "\n\n— $ref" else "") + "\n\nSirat Khushu"
                val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, txt)
                // The chooser is started from the application context, so it too needs NEW_TASK.
                ctx.startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
            remove.run()
        }
        // Swipe up (more than 40dp) to dismiss
        try {
            var downY = 0f
            wrap.setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN -> { downY = ev.rawY; false }
                    // Raw Y is measured in screen coordinates, and a rise of more than 40 dp
                    // between DOWN and UP closes the card. At density 2, pressing at 900 and
                    // lifting at 780 is 120 px, which is over dp(40) = 80.
                    android.view.MotionEvent.ACTION_UP -> { if (downY - ev.rawY > dp(40)) { remove.run(); true } else false }
                    else -> false
                }
            }
        } catch (_: Exception) {}

        // Auto-dismiss after ~20s
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(remove, 20000L)
    }
}
