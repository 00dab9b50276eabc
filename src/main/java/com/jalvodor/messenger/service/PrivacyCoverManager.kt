/*
 * Builds a dark full-screen view holding the launcher icon, a title and a tagline, and attaches it
 * to an activity's window decor view so that it covers the whole window. hideCover finds that view
 * again by its tag and detaches it. The tag string is the only state the two calls share, so a
 * repeated showCover adds nothing and hideCover does nothing when no cover is attached. Both
 * methods catch and log any exception rather than throwing it.
 */
package com.jalvodor.messenger.service

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvodor.messenger.R

/**
 * Shows and removes a full-screen OSHI logo cover over an activity.
 */
object PrivacyCoverManager {

    private const val TAG = "PrivacyCover"
    /**
     * Set on the cover and searched for by both methods; findViewWithTag compares tags with
     * equals, so any other view carrying this same string would be taken for the cover.
     */
    private const val COVER_VIEW_TAG = "oshi_privacy_cover"

    /**
     * Show a dark OSHI logo cover over the current activity.
     */
    fun showCover(activity: Activity) {
        try {
            val decorView = activity.window.decorView
            // Returns silently if the decor view is not a ViewGroup, since children can only be
            // added to a ViewGroup.
            val rootView = decorView as? ViewGroup ?: return

            // Don't add twice
            if (rootView.findViewWithTag<View>(COVER_VIEW_TAG) != null) return

            // Converts dp sizes to pixels; at density 2.0 the 96 dp logo becomes 192 px, and the
            // 16 and 8 dp margins become 32 and 16 px.
            val density = activity.resources.displayMetrics.density

            // Create a full-screen dark cover
            val cover = FrameLayout(activity).apply {
                tag = COVER_VIEW_TAG
                setBackgroundColor(Color.parseColor("#0A0A14"))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            // Center content: logo + text
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }

            // Logo
            val logo = ImageView(activity).apply {
                setImageResource(R.mipmap.ic_launcher)
                val size = (96 * density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = (16 * density).toInt()
                }
            }
            content.addView(logo)

            // App name
            val title = TextView(activity).apply {
                text = "OSHI"
                setTextColor(Color.WHITE)
                textSize = 28f
                gravity = Gravity.CENTER
                letterSpacing = 0.15f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = (8 * density).toInt()
                }
            }
            content.addView(title)

            // Tagline
            val tagline = TextView(activity).apply {
                text = "End-to-End Encrypted"
                setTextColor(Color.parseColor("#888888"))
                textSize = 13f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            }
            content.addView(tagline)

            cover.addView(content)
            // Added as the last child of the decor view, so it draws above the existing content,
            // and its MATCH_PARENT size makes it fill the window.
            rootView.addView(cover)

            Log.d(TAG, "Privacy cover shown")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show cover: ${e.message}")
        }
    }

    /**
     * Remove the privacy cover, if present.
     */
    fun hideCover(activity: Activity) {
        try {
            // Uses the same cast guard as showCover, so nothing is removed if the decor view is
            // not a ViewGroup.
            val rootView = activity.window.decorView as? ViewGroup ?: return
            val cover = rootView.findViewWithTag<View>(COVER_VIEW_TAG)
            if (cover != null) {
                // Removes only the first view found with the tag; the duplicate check in showCover
                // keeps that to the single cover it adds.
                rootView.removeView(cover)
                Log.d(TAG, "Privacy cover hidden")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to hide cover: ${e.message}")
        }
    }
}
