/*
 * Shows a one-time swipeable intro of four inflated page layouts, then hands off to LoginActivity.
 * onCreate checks the first-launch flag in PreferenceManager and, if the intro was already seen,
 * forwards immediately without building any UI. Otherwise a ViewPager backed by IntroPagerAdapter
 * displays the pages, and its page-change listener redraws the row of indicator dots through
 * addDots. Both buttons clear the first-launch flag and route through doneWithIntro, which picks
 * the LoginActivity extras and closes this activity.
 */
package com.dalmetro.boxstormmobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.dalmetro.boxstormmobile.util.Util

class IntroActivity : AppCompatActivity() {

    private lateinit var pagerAdapter: IntroPagerAdapter
    private lateinit var introPages: Array<Int>
    private lateinit var dots: Array<TextView?>
    private lateinit var prefs: PreferenceManager
    /**
     * These lazy lookups resolve on first access, so they are only valid after setContentView; the
     * early-return path in onCreate never touches them.
     */
    private val introViewPager by lazy { findViewById<ViewPager>(R.id.intro_view_pager) }
    private val introLoginButton by lazy { findViewById<View>(R.id.intro_login_button) }
    private val introSignupButton by lazy { findViewById<View>(R.id.intro_signup_button) }
    private val introDots by lazy { findViewById<LinearLayout>(R.id.intro_dots) }

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate( savedInstanceState )

        prefs = PreferenceManager( this )

        // This intro lasts for only 1 run, only run if this is the first time the app was launched
        if ( !prefs.isFirstTimeLaunch ) {
            // Passing null means no signup redirect, so LoginActivity gets GO_TO_SIGNUP_PAGE false
            // and AUTO_LOGIN true.
            doneWithIntro( null )
            return
        }

        // Hide action bar, we don't need it for the intro
        supportActionBar?.hide()
        setContentView( R.layout.activity_intro )
        // introPages must be assigned before addDots and the adapter run, since both read its size
        // from this lateinit field.
        introPages = arrayOf(
            R.layout.fragment_intro_page1,
            R.layout.fragment_intro_page2,
            R.layout.fragment_intro_page3,
            R.layout.fragment_intro_page4
        )

        // Draws the initial dots with page 0 selected, because the listener only fires on later
        // page changes.
        addDots( 0 )

        pagerAdapter = IntroPagerAdapter()
        introViewPager.adapter = pagerAdapter
        introViewPager.addOnPageChangeListener( pageChangeListener )

        introLoginButton.setOnClickListener {
            prefs.isFirstTimeLaunch = false
            doneWithIntro( null )
        }

        introSignupButton.setOnClickListener {
            prefs.isFirstTimeLaunch = false
            doneWithIntro( true )
        }
    }

    private val pageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged( state: Int ) {

        }

        override fun onPageScrolled( position: Int, positionOffset: Float, positionOffsetPixels: Int ) {

        }

        override fun onPageSelected( position: Int ) {
            addDots( position )
        }
    }

    private fun doneWithIntro( goToSignupPage: Boolean? ) {
        val i = Intent( this, LoginActivity::class.java ).apply {
            // The two extras are always opposites: true gives signup true and auto-login false,
            // while null or false gives signup false and auto-login true.
            this.putExtra( "GO_TO_SIGNUP_PAGE", goToSignupPage ?: false )
            this.putExtra( "AUTO_LOGIN", !(goToSignupPage ?: false) )
        }

        startActivity( i )
        // Closing the intro here means Back from LoginActivity does not return to it.
        finish()
    }

    private fun addDots( currentPage: Int ) {
        Log.d( "Intro", "Adding dots with page $currentPage" )
        // Every call rebuilds all dots, so the container is cleared first to avoid appending
        // duplicates; currentPage must be a valid index into introPages.
        dots = arrayOfNulls( introPages.size )
        introDots.removeAllViews()

        for (i in introPages.indices) {
            dots[i] = TextView( this ).apply {
                text = Util.fromHTML( "&#9675;" )
                textSize = 12f
                setPadding( 8, 0, 8, 0 )
                setTextColor( ContextCompat.getColor( this@IntroActivity, R.color.dot_light ) )
                introDots.addView( this )
            }
        }

        if (dots.isNotEmpty()) {
            dots[currentPage]!!.text = Util.fromHTML( "&#9679;" )
        }
    }

    inner class IntroPagerAdapter: PagerAdapter() {

        private val layoutInflater = getSystemService( Context.LAYOUT_INFLATER_SERVICE ) as LayoutInflater

        override fun getCount(): Int {
            return introPages.size
        }

        /**
         * instantiateItem returns the inflated view itself as the page key, so comparing the view
         * with that key is enough.
         */
        override fun isViewFromObject( view: View, obj: Any ): Boolean {
            return view == obj
        }

        override fun instantiateItem( container: ViewGroup, position: Int ): Any {
            val view = layoutInflater.inflate( introPages[position], container, false )
            container.addView( view )
            return view
        }

        override fun destroyItem( container: ViewGroup, position: Int, obj: Any ) {
            container.removeView( obj as View )
        }
    }

    /**
     * Opens the help_center_url string with an ACTION_VIEW intent; the view argument is not read.
     */
    fun goToHelpCenter( view: View ) {
        val siteIntent = Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.help_center_url ) ) )
        startActivity( siteIntent )
    }
}
