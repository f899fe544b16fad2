/*
 * Shows a full-screen tutorial of swipeable pages, each bound from a view model item that shows
 * either a badge image or a looping video with a thumbnail. onCreate reads the new-user flag from
 * the intent, builds the view model through its factory, then setupViewPager wires the pager, a
 * page-change listener and the circle indicator. The adapter inflates each page once, caches it by
 * position, and fills it from that position's live item. When a page is selected, the adapter
 * stops the other pages' videos and restarts the selected page's video. Back presses are
 * swallowed, and both the try button and the close icon hand off to item.show.
 */
package com.en.creative.video.editing.widget

import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.res.drawable.ViewIds
import app.ui.base.PurchaseActivity
import app.movie.controller.DeviceRatioDetector
import app.opening.tutorial.OpeningTutorialItem
import app.opening.tutorial.OpeningTutorialViewModel
import app.opening.tutorial.OpeningTutorialViewModelFactory

import com.en.creative.video.editing.App

/**
 * The activity is passed to the adapter as the lifecycle owner of its LiveData observers, so those
 * observers are removed when the activity is destroyed.
 */
class OpeningTutorialDialog : PurchaseActivity(), LifecycleOwner {
    /**
     * Starts as true and is overwritten in onCreate from the intent extra, which also falls back
     * to true when the extra is absent.
     */
    private var isNewUser: Boolean = true // Whether the tutorial is shown to a new user
    /**
     * Must be assigned before setupViewPager runs, because both the page listener and the adapter
     * read page counts and items from it.
     */
    private lateinit var model: OpeningTutorialViewModel
    /**
     * Kept as a field so the page listener can change its visibility after setup.
     */
    private lateinit var circleIndicator: CircleIndicator

    private fun setupViewPager() {
        // Find the pager and its indicator
        val viewPager = findViewById<ViewPager>(ViewIds.view_pager)
        circleIndicator = findViewById(ViewIds.indicator)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }

            // Hides the indicator only on the last page; with 4 pages, position 3 hides it and
            // positions 0 to 2 show it.
            override fun onPageSelected(position: Int) {
                if (position == model.pageCount() - 1) {
                    circleIndicator.visibility = View.INVISIBLE
                } else {
                    circleIndicator.visibility = View.VISIBLE
                }
                (viewPager.adapter as OpeningTutorialAdapter).playPageVideo(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // A single page is also the last page, but ViewPager does not call onPageSelected for the
        // first page it shows, so the indicator is hidden here instead.
        if (model.pageCount() == 1) {
            circleIndicator.visibility = View.INVISIBLE
        }
        viewPager.adapter = OpeningTutorialAdapter(this, model)
        circleIndicator.attachViewPager(viewPager, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupViewPager, since that method looks up the pager and
        // indicator with findViewById.
        setContentView(com.en.creative.video.editing.R.layout.dialog_opening_tutorial)

        // Retrieve the isNewUser flag from the intent
        isNewUser =
            intent.getBooleanExtra("INTENT_EXTRA_NEW_USER", true)

        // Create the ViewModel using the factory
        model = ViewModelProvider(this, OpeningTutorialViewModelFactory(isNewUser)).get(
            OpeningTutorialViewModel::class.java
        )

        setupViewPager()
    }

    /**
     * Because super is not called, the back key never closes the activity.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

    class OpeningTutorialAdapter(
        val activity: OpeningTutorialDialog,
        private val viewModel: OpeningTutorialViewModel,
    ) : PagerAdapter() {
        private val tag = "OpeningTutorialAdapter"

        /**
         * Entries are never removed, so each position is inflated and observed at most once, and
         * playPageVideo can reach every page created so far.
         */
        private val pageViews = mutableMapOf<Int, View>()

        override fun getCount(): Int {
            return viewModel.pageCount()
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A cached view is returned as it is and is not added to the container a second time.
            val cachedView = pageViews[position]
            if (cachedView != null) {
                return cachedView
            }
            val inflater = activity.let { LayoutInflater.from(it) }
            val pageView = inflater.inflate(
                com.en.creative.video.editing.R.layout.viewpager_open_tutorial_item,
                container,
                false
            )
            // Cached before the observer is registered, so the observer and playPageVideo both
            // work on this same view.
            pageViews[position] = pageView
            // Observe changes in the item content
            viewModel.getLiveItem(position).observe(activity) { openingTutorialItem ->
                // Update UI elements based on the observed item
                if (openingTutorialItem.badgeRes != null) {
                    val imageView = pageView.findViewById<ImageView>(ViewIds.imageView)
                    imageView.setImageDrawable(activity.resources.getDrawable(openingTutorialItem.badgeRes!!))
                } else if (openingTutorialItem.videoRes != null) {
                    val videoView = pageView.findViewById<VideoView>(ViewIds.videoView)
                    val imageView = pageView.findViewById<ImageView>(ViewIds.imageView)
                    val thumbDrawable = activity.resources.getDrawable(openingTutorialItem.thumbRes!!)
                    imageView.setImageDrawable(thumbDrawable)

                    // Builds an android.resource URI from the package name and the raw resource
                    // id.
                    videoView.setVideoURI(Uri.parse("android.resource://" + activity.packageName + "/" + openingTutorialItem.videoRes))
                    // The thumbnail covers the video until the player is prepared, and is then
                    // hidden while the clip loops.
                    videoView.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mp.start()
                        imageView.visibility = View.GONE
                    }
                    videoView.setOnErrorListener { mp, what, extra ->
                        Log.e(
                            tag,
                            "instantiateItem: $what, $extra"
                        )
                        // Returning false leaves the error unhandled here, so VideoView's default
                        // error handling still runs.
                        false
                    }
                }
                // Bind the rest of the content
                populatePage(pageView, openingTutorialItem)
            }
            container.addView(pageView) // Add the page view to the container
            return pageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // No need to remove the view here as we are keeping the reference in pageViews
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // Each page object is its own view, so reference equality is enough.
            return view == any
        }

        private fun populatePage(view: View, item: OpeningTutorialItem) {
            val mainTitleView = view.findViewById<TextView>(ViewIds.title)
            val subTitleView = view.findViewById<TextView>(ViewIds.description)
            adjustVideoScale(view)
            val tryButtonContainer = view.findViewById<RelativeLayout>(ViewIds.try_button_container)
            val closeIcon = view.findViewById<ImageView>(ViewIds.close)
            // The button row is hidden when the item has no button text.
            tryButtonContainer.visibility = if (item.buttonText == null) View.GONE else View.VISIBLE
            val buttonTextView = view.findViewById<TextView>(ViewIds.try_button)
            buttonTextView.text = item.buttonText

            mainTitleView.visibility =
                if (item.mainTitle != null) View.VISIBLE else View.GONE
            mainTitleView.text = item.mainTitle
            subTitleView.text = item.subtitle
            // Both controls are disabled before item.show, so a second tap on either one cannot
            // call it again.
            tryButtonContainer.setOnClickListener {
                // Disable both buttons
                tryButtonContainer.isEnabled = false
                closeIcon.isEnabled = false
                item.show(activity)
            }
            closeIcon.setOnClickListener {
                // Disable both buttons
                tryButtonContainer.isEnabled = false
                closeIcon.isEnabled = false
                item.show(activity)
            }
        }

        /**
         * Works from the width/height ratio, or the dp ratio in landscape. Above width16x40, the
         * container fills the parent and the video is scaled by ratio/width16x40 on both axes. A
         * 1080x1080 screen gives 1.0, so the scale is about 1.5. A 1080x2400 portrait screen gives
         * 0.45, which is below the threshold, so the video is left unscaled.
         */
        fun adjustVideoScale(view: View) {
            var aspectRatio: Double
            val screenSize: Point =
                App.contextUtil().screenSize
            val height = screenSize.y
            val width = screenSize.x
            val isLandscape = width > height
            aspectRatio = width.toDouble() / height
            if (isLandscape) {
                // In landscape the ratio is taken from the configuration in dp
                aspectRatio = activity.resources.configuration.screenWidthDp.toDouble() /
                        activity.resources.configuration.screenHeightDp
            }
            val width16x40 = 0.6670784434836319
            if (aspectRatio > width16x40) {
                val videoViewContainer: CardView =
                    view.findViewById(ViewIds.video_view_container)
                // -1 is MATCH_PARENT for both width and height.
                videoViewContainer.setLayoutParams(ConstraintLayout.LayoutParams(-1, -1)) // Fill the parent
                view.findViewById<VideoView>(ViewIds.videoView).scaleX =
                    (aspectRatio / width16x40).toFloat()
                view.findViewById<VideoView>(ViewIds.videoView).scaleY =
                    (aspectRatio / width16x40).toFloat()
                if (isLandscape) {
                    // In landscape the scaled video is also shifted to x = 25 pixels.
                    view.findViewById<VideoView>(ViewIds.videoView).x = 25f
                }
            }
            val deviceRatio = DeviceRatioDetector().detectDeviceRatio()
            deviceRatio?.ordinal
        }

        /**
         * Returns early when the selected page has not been created yet. Setting the URI again
         * makes the video prepare again, and the prepared listener from instantiateItem then
         * restarts the looping video.
         */
        fun playPageVideo(selectedPosition: Int) {
            val item = viewModel.getItem(selectedPosition)
            val selectedPageView = pageViews[selectedPosition] ?: return
            // Iterate through the pageViews and stop videos that are not selected
            for ((position, view) in pageViews) {
                if (position != selectedPosition) {
                    val videoView = view.findViewById<VideoView>(ViewIds.videoView)
                    videoView.stopPlayback()
                }
            }
            // Pages without a video only stop the other pages' videos.
            if (item.videoRes == null) return
            val videoView = selectedPageView.findViewById<VideoView>(ViewIds.videoView)
            videoView.setVideoURI(Uri.parse("android.resource://" + activity.packageName + "/" + item.videoRes))
        }
    }

    companion object {
    }
}
