/*
 * Lays out the launcher's native-ad slot, which shows either a native ad or a card promoting one
 * fixed app in its place. Callers record readiness through isAdReady and updateCrossPromoteReady.
 * They pick one of four placements that put the call-to-action either on the ad container's bottom
 * edge or below it, adjusting placeholder visibility, padding and margins. They then switch
 * between ad and promotion with showCrossPromote, while updatePromoteViews fills the card and
 * sizes its text once the title is measured. promoteApp is shared state: updateCrossPromoteReady
 * sets it, and updatePromoteViews and the card's click handler read it, so it should run before
 * either.
 */
package com.en.creative.video.editing.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.percentlayout.widget.PercentRelativeLayout
import app.image.LayoutUtils
import app.promo.CrossPromoApp
import app.promotion.rule.AppCrossPromoteRule
import app.remoteconfig.RemoteConfigKey
import app.res.drawable.Intents
import app.res.drawable.ViewIds
import analytics.FlurryAgentUtils
import androidx.core.widget.TextViewCompat
import com.en.creative.video.editing.App
import com.en.creative.video.editing.R
import java.util.HashMap

class LauncherNativeAdLayout : NativeAdLayout {
    /**
     * Lazily created map from view id to the view found for it; only findCachedView uses it, and
     * entries are never removed.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var adReady = false
    private var crossPromoteReady = false
    /**
     * Only stored and returned through isLayoutShowing and setLayoutShowing; nothing in this class
     * changes it on its own.
     */
    private var layoutShowing = false

    /**
     * 标识是否展示了这个layout
     *
     * @return boolean
     */
    fun isLayoutShowing(): Boolean {
        return layoutShowing
    }

    fun setLayoutShowing(layoutShowing: Boolean) {
        this.layoutShowing = layoutShowing
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    /**
     * 隐藏安装按钮的占位符
     */
    fun hideInstallPlaceholderAlignBottom() {
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout while the
        // call-to-action is aligned to the container's bottom edge.
        val callToActionPlaceHolder = findViewById<View>(R.id.native_ad_call_to_action_placeholder)
        callToActionPlaceHolder.visibility = View.INVISIBLE

        val nadCallToAction: View = findViewById(R.id.native_ad_call_to_action)
        val parentParam = nadCallToAction.layoutParams as PercentRelativeLayout.LayoutParams
        // BELOW and ALIGN_BOTTOM both fix the vertical position, so the other rule is removed to
        // leave only one active; every placement method uses this same pairing.
        parentParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.native_ad_container_viewGroup)
        parentParam.removeRule(RelativeLayout.BELOW)

        val container: RelativeLayout =
            rootView.findViewById(ViewIds.native_ad_container_viewGroup)
        // Only the container's bottom padding survives; left, top and right padding become zero.
        val bottom = container.paddingBottom
        rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup)
            .setPadding(
                0, 0, 0, bottom
            )
        // Padding is set on the root of the view hierarchy, not on this layout, and replaces all
        // four sides: only the left becomes t20dp.
        rootView.setPadding(
            App.getAppResources().getDimension(R.dimen.t20dp).toInt(), 0, 0, 0
        )
    }

    /**
     * 重置安装按钮的位置和占位符
     */
    fun showInstallAlignBelowContainer() {
        val mPlaceHolder: View = findViewById(R.id.native_ad_call_to_action_placeholder)
        // GONE removes the placeholder from layout entirely, unlike the INVISIBLE used by the
        // bottom-aligned placements.
        mPlaceHolder.visibility = View.GONE

        val mInstall: View = findViewById(R.id.native_ad_call_to_action)
        // While showCrossPromote(true) has the call-to-action GONE, this call leaves its rules
        // unchanged; they are only moved when it is visible.
        if (mInstall.visibility == View.VISIBLE) {
            val parentParam = mInstall.layoutParams as PercentRelativeLayout.LayoutParams
            parentParam.addRule(RelativeLayout.BELOW, R.id.native_ad_container_viewGroup)
            parentParam.removeRule(RelativeLayout.ALIGN_BOTTOM)
        }

        // All four margins of the parent group are cleared, undoing the margin set by
        // alignInstallBottomInset.
        LayoutUtils.setMargins(
            rootView.findViewById<PercentRelativeLayout>(ViewIds.native_ad_viewGroup_parent), 0, 0, 0, 0
        )
        rootView.setPadding(
            0, 0, App.getAppResources().getDimension(R.dimen.t11dp).toInt(), 0
        )
    }

    /**
     * Plain wrapper over adReady; together with isCrossPromoteReady it feeds hasAnyReady.
     */
    var isAdReady: Boolean
        get() = adReady
        set(value) {
            adReady = value
        }
    var isCrossPromoteReady: Boolean
        get() = crossPromoteReady
        set(value) {
            crossPromoteReady = value
        }
    /**
     * The JVM name makes Java callers see hasAnyReady() instead of getHasAnyReady().
     */
    @get:JvmName("hasAnyReady")
    val hasAnyReady: Boolean
        get() {
            return adReady || crossPromoteReady
        }
    var promoteApp: CrossPromoApp? = null

    /**
     * Always selects the same promoted app, then marks it ready only when the remote-config rule
     * allows it and it is not reported as installed, so an installed app never counts as ready.
     */
    fun updateCrossPromoteReady() {
        promoteApp = CrossPromoApp.AD_DIRECTOR_LAUNCHER
        crossPromoteReady = AppCrossPromoteRule.canShowApp(
            promoteApp!!,
            RemoteConfigKey.LAUNCHER_CROSS_PROMOTE_SHOW_APP
        ) && promoteApp?.isInstalled != true
    }

    /**
     * 将Call to Action与Container底部对齐
     */
    fun alignInstallBottomInset() {
        val mPlaceHolder: View =
            findViewById(R.id.native_ad_call_to_action_placeholder)
        mPlaceHolder.visibility = View.INVISIBLE

        val mInstall: View = findViewById(R.id.native_ad_call_to_action)
        val layoutParams =
            mInstall.layoutParams as PercentRelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.native_ad_container_viewGroup)
        layoutParams.removeRule(RelativeLayout.BELOW)

        // 需要设置margin
        LayoutUtils.setMargins(
            rootView.findViewById<PercentRelativeLayout>(ViewIds.native_ad_viewGroup_parent),
            0,
            App.getAppResources().getDimension(R.dimen.t20dp).toInt(),
            0,
            0
        )

        // Unlike the other placements, the container's padding is fixed to 1 px right and 2 px
        // bottom instead of keeping its current bottom padding.
        rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup)
            .setPadding(0, 0, 1, 2)
        // The root gets t20dp on the right here, whereas the other t20dp placements put it on the
        // left.
        rootView.setPadding(
            0,
            0,
            App.getAppResources().getDimension(R.dimen.t20dp).toInt(),
            0
        )
    }

    /**
     * 将Call to Action放置于Container下面,并去除占位符
     */
    fun alignInstallBelowContainerFull() {
        // Same container and root padding as hideInstallPlaceholderAlignBottom, but the
        // placeholder is removed and the call-to-action goes below the container; unlike
        // showInstallAlignBelowContainer, the rule moves even when the call-to-action is hidden.
        val callToActionPlaceHolder = findViewById<View>(R.id.native_ad_call_to_action_placeholder)
        callToActionPlaceHolder.visibility = View.GONE

        val callToAction = findViewById<View>(R.id.native_ad_call_to_action)
        val parentParam = callToAction.layoutParams as PercentRelativeLayout.LayoutParams
        parentParam.addRule(RelativeLayout.BELOW, R.id.native_ad_container_viewGroup)
        parentParam.removeRule(RelativeLayout.ALIGN_BOTTOM)

        val rlContainerViewGroup =
            rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup)
        val bottomInset = rlContainerViewGroup.paddingBottom
        rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup)
            .setPadding(0, 0, 0, bottomInset)
        rootView.setPadding(
            App.getAppResources().getDimension(R.dimen.t20dp).toInt(), 0, 0, 0
        )
    }

    /**
     * 缓存findViewById的结果
     *
     * @param destId R.id.
     * @return View
     */
    fun findCachedView(@IdRes destId: Int): View {
        // The map is created on first use, so a layout that never calls this allocates nothing.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![destId]
        // A miss falls back to findViewById on this layout (not on rootView) and stores the
        // result, so later calls for the same id skip the tree search.
        if (view == null) {
            view = findViewById(destId)
            viewCache!![destId] = view
        }
        return view
    }

    /**
     * 设置推广应用的图标、标题和描述,并按标题高度调整文字大小
     */
    @SuppressLint("RestrictedApi")
    fun updatePromoteViews(width: Int) {
        val promoteTitle = rootView.findViewById<TextView>(ViewIds.promoteTitle)
        val promoteDescription = rootView.findViewById<AppCompatTextView>(ViewIds.promoteDescription)
        // The listener is added on every call and removes itself once the title has a measured
        // height, so the sizes are computed from that height once per call.
        promoteTitle.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val height = promoteTitle.height
                // A zero height means the title has not been laid out yet; the listener stays
                // registered and tries again on the next layout pass.
                if (height == 0) {
                    return
                }
                promoteTitle.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Worked example, if t2dp resolves to 4 px and the title measures 60 px: maxSize =
                // max(45, 8) = 45, the title text becomes 55 px, and the description auto-sizes
                // from 4 to 45 px in 4 px steps. A 10 px title gives maxSize 8 and a 5 px title
                // text.
                val minSize = App.getAppResources().getDimension(R.dimen.t2dp).toInt()
                // The upper bound stays at least one step above the minimum.
                val maxSize = maxOf(height - 15, minSize + minSize)
                (findCachedView(ViewIds.promoteTitle) as TextView).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (height - 5).toFloat()
                )
                // Uniform auto-size on the view itself is only available from API 26. Older
                // devices go through TextViewCompat with the same bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    promoteDescription.setAutoSizeTextTypeUniformWithConfiguration(
                        App.getAppResources().getDimension(R.dimen.t2dp).toInt(),
                        maxSize,
                        App.getAppResources().getDimension(R.dimen.t2dp).toInt(),
                        TypedValue.COMPLEX_UNIT_PX
                    )
                } else {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        promoteDescription,
                        App.getAppResources().getDimension(R.dimen.t2dp).toInt(),
                        maxSize,
                        App.getAppResources().getDimension(R.dimen.t2dp).toInt(),
                        TypedValue.COMPLEX_UNIT_PX
                    )
                }
            }
        })

        // Without a promoted app the method stops here and leaves the card's content as it was;
        // the sizing listener registered above still runs.
        val app = promoteApp ?: return

        val promoteIcon = rootView.findViewById<ImageView>(ViewIds.promoteIcon)

        val promoteTitle2 = rootView.findViewById<TextView>(ViewIds.promoteTitle)

        val promoteDescription2 =
            rootView.findViewById<AppCompatTextView>(ViewIds.promoteDescription)

        // Icon, name and description all come from resource ids carried by the promoted app.
        promoteIcon.setImageResource(app.iconResId)
        promoteTitle2.setText(app.nameResId)
        promoteDescription2.setText(app.descriptionResId)
    }

    /**
     * Switches the slot between the native ad (call-to-action and container) and the promotion
     * card; each branch is the mirror image of the other.
     */
    fun showCrossPromote(show: Boolean, activity: Activity) {
        if (show) {
            rootView.findViewById<TextView>(ViewIds.native_ad_call_to_action).visibility = View.GONE
            rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup).visibility =
                View.GONE
            rootView.findViewById<CardView>(ViewIds.crossPromote).visibility = View.VISIBLE

            // Each show attaches a new click listener in place of the old one; it checks readiness
            // and promoteApp when clicked, not when attached.
            rootView.findViewById<CardView>(ViewIds.crossPromote)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (isCrossPromoteReady && promoteApp != null) {
                            val crossPromoApp = promoteApp!!

                            // The campaign referrer is appended to the app's market URL as
                            // already-encoded text.
                            val intentSucceed = Intents.openUrl(
                                activity,
                                crossPromoApp.marketUrl +
                                        "&referrer=utm_source%3Dcl_app_cross%26utm_campaign%3DACDA_launcher_ad"
                            )
                            // The click is logged only when openUrl reports that the URL was
                            // opened.
                            if (intentSucceed) {
                                FlurryAgentUtils.logCrossPromotionClick(
                                    promoteApp,
                                    7
                                )
                            }
                        }
                    }
                })
        } else {
            rootView.findViewById<TextView>(ViewIds.native_ad_call_to_action).visibility =
                View.VISIBLE
            rootView.findViewById<RelativeLayout>(ViewIds.native_ad_container_viewGroup).visibility =
                View.VISIBLE
            // The card's click listener stays attached; hiding the card is what keeps it from
            // receiving clicks.
            rootView.findViewById<CardView>(ViewIds.crossPromote).visibility = View.GONE
        }
    }
}
