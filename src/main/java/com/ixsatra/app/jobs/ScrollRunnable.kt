/*
 * Runs the delayed scroll that JobTimesFragment.scrollToCard posts for a crew card.
 */
package com.ixsatra.app.jobs

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView

internal class ScrollRunnable(private val scrollToTop: Boolean, private val scrollView: ScrollView, private val rect: Rect, private val location:  IntArray, private val card: View ) : Runnable {
    override fun run() {
        if (scrollToTop) {
            scrollView.smoothScrollTo(0, rect.top)
        } else {
            // location[1] is the card's screen y. For example, y 900 plus height 300 gives a
            // bottom of 1200, so a scroll view 1000 pixels tall scrolls by 200; a card whose
            // bottom is within that height causes no scroll.
            val cardBottom = location[1] + (card as JobTimesCard).height
            if (cardBottom > scrollView.height) {
                val dy = cardBottom - scrollView.height
                scrollView.smoothScrollBy(0, dy)
            }
        }
    }
}
