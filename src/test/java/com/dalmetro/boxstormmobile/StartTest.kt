package com.dalmetro.boxstormmobile

import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensOnTheFirstIntroPage() {
        val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        assertEquals(0, activity.findViewById<ViewPager>(R.id.intro_view_pager).currentItem)
        assertEquals(4, activity.findViewById<LinearLayout>(R.id.intro_dots).childCount)
    }
}
