/*
 * Shows a full-screen subscription offer with a yearly and a monthly plan, an auto-scrolling
 * carousel of benefits, and restore, terms and privacy links. onCreateView loads the subscription
 * product infos; onViewCreated wires the views and then asks PurchaseManager for store details,
 * which ProductsCallback turns into prices, a yearly discount and trial text on the UI thread. The
 * products list, selectedIndex and the selected state of the two plan views are shared state, and
 * in all of them index 0 is the yearly plan and index 1 the monthly one. Purchase, restore, close
 * and back results go out through PurchaseCallback, and dismissAfterPurchase decides whether the
 * dialog also closes itself.
 */
package com.en.creative.video.editing.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import analytics.FlurryAgentUtils;
import app.core.PurchaseEvents;
import app.core.PurchaseManager;
import app.core.SubscriptionNotifier;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.capability.CapabilityDetector;
import app.dialog.AlertDialogs;
import app.dialog.BouncyEdgeEffectFactory;
import app.dialog.InAppPackAdapter;
import app.dialog.LoggingDialogFragment;
import app.audio.recorder.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InAppPurchaseDialog extends LoggingDialogFragment {
    private View rootView;
    private InAppPackAdapter packAdapter;
    private TextView monthText;
    private TextView yearText;
    private TextView freeTrialText;
    private TextView continueText;
    private View yearlyButton;
    private View continueButton;
    private PurchaseManager billing = null;

    /**
     * Static, so one debounce window is shared by every instance of this dialog. It holds the time
     * of the last accepted click.
     */
    private static volatile long lastClickTime = 0;
    private DialogHost dialogHost = null;

    private int retryCount = 3;

    /**
     * A click within 700 ms of the last accepted one is rejected, and a rejected click leaves the
     * timestamp unchanged. For example, with an accepted click at 1000, a click at 1500 is
     * rejected and a click at 1800 is accepted, because 800 is not below 700.
     */
    private static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long timeDiff = Math.abs(currentTime - lastClickTime);
        if (timeDiff < 700) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    private final int scrollIntervalMs = 1000;
    /**
     * Cleared on the first user drag, so later onResume calls no longer restart auto-scrolling.
     */
    private boolean autoScrollEnabled = true;

    /**
     * Index into products used by startPurchase: 0 selects the yearly plan and 1 the monthly one.
     * It starts at 0 to match the yearly button being selected in setupPurchaseButtons.
     */
    private int selectedIndex = 0;
    private TextView restoreText;

    /**
     * Guards the fallback in ProductsCallback.onError, so the default products are requested at
     * most once.
     */
    private boolean productsRequested = false;

    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sets the index and then the selected state of both views, because updatePlanUi picks
            // the plan from monthText.isSelected() and not from selectedIndex.
            if (v.getId() == yearlyButton.getId()) {
                selectedIndex = 0;
                yearlyButton.setClickable(true);
            } else if (v.getId() == monthText.getId()) {
                selectedIndex = 1;
            }

            yearlyButton.setSelected(selectedIndex == 0);
            monthText.setSelected(selectedIndex == 1);

            updatePlanUi();
        }
    };

    /**
     * When false, close, back, purchase and restore only report through purchaseCallback and leave
     * dismissing to the host.
     */
    private boolean dismissAfterPurchase = true;

    private PurchaseCallback purchaseCallback;

    private RecyclerView packRecyclerView;
    /**
     * Replaced by the default infos if the first store query fails, so startPurchase, updatePlanUi
     * and hasFreeTrialOffer then read the defaults.
     */
    private ArrayList<PurchaseManager.SkuInfo> products;
    /**
     * A non-null scrollTimer is also the flag that onScrolled reads to tell auto-scroll mode from
     * manual scrolling.
     */
    private Timer scrollTimer, hintTimer;
    private TextView termsText;
    private TextView privacyText;
    private ImageView closeButton;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs action 5, the same code that back-press and cancel log, before telling the
            // host.
            FlurryAgentUtils.logIapDialogAction(5);

            if (purchaseCallback != null) {
                purchaseCallback.onCancel2();
            }

            if (dismissAfterPurchase) {
                dismiss();
            }
        }
    };

    private View.OnClickListener restoreClickListener = new RestoreClickListener();

    public InAppPurchaseDialog() {
        setStyle(STYLE_NO_FRAME, R.style.NoTitleFullscreenDialog);
    }

    public void setPurchaseCallback(PurchaseCallback callback) {
        purchaseCallback = callback;
    }

    /**
     * The argument is unboxed into the field, so passing null throws a NullPointerException.
     */
    public void setDismissAfterPurchase(Boolean dismiss) {
        dismissAfterPurchase = dismiss;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both timers stop whenever onPause runs, and onResume starts scrolling again.
        cancelTimers();
    }

    /**
     * Nulling each timer after cancelling matters, since onScrolled treats a null scrollTimer as
     * manual mode with wrap-around.
     */
    private void cancelTimers() {
        if (hintTimer != null) {
            hintTimer.cancel();
            hintTimer = null;
        }

        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startScrollTimer();
    }

    /**
     * Cancels any running timer first, so repeated onResume calls never leave two timers scrolling
     * at once.
     */
    private void startScrollTimer() {
        cancelTimers();

        if (!autoScrollEnabled) {
            return;
        }

        scrollTimer = new Timer();
        // The first step runs after 500 ms, then one runs every 1000 ms; each step's duration
        // equals the period, so the steps join into one steady glide.
        scrollTimer.scheduleAtFixedRate(new ScrollTask(scrollIntervalMs), 500, scrollIntervalMs);
    }

    /**
     * Each run scrolls the benefit list 50 pixels to the right, using a linear interpolator so
     * that speed stays even across steps.
     */
    private class ScrollTask extends TimerTask {
        private int scrollStep = 50;
        private int scrollDuration;

        ScrollTask(int scrollDuration) {
            this.scrollDuration = scrollDuration;
        }

        @Override
        public void run() {
            packRecyclerView.smoothScrollBy(scrollStep, 0, new LinearInterpolator(), scrollDuration);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded before inflation so that onViewCreated can pass the same list to querySkuInfos.
        products = PurchaseManager.getSubscriptionSkuInfos();
        rootView = inflater.inflate(R.layout.dialog_in_app_purchase_subscription_constrain, container, false);
        return rootView;
    }

    /**
     * Receives store product details and shows them; the list it shows needs at least two entries,
     * with the yearly plan at index 0 and the monthly plan at index 1.
     */
    private class ProductsCallback implements PurchaseManager.SubscriptionCallback {
        private boolean isLoading = false;

        @Override
        public void onSkuInfos(List<PurchaseManager.SkuInfo> skuSubscriptions) {
            showPlans(skuSubscriptions);
        }

        protected void showPlans(final List<PurchaseManager.SkuInfo> skuSubscriptions) {
            // Returns quietly if the fragment is no longer attached; otherwise view updates are
            // posted to the UI thread.
            Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlanText(skuSubscriptions.get(1), monthText);
                    setPlanText(skuSubscriptions.get(0), yearText);
                    showYearlyDiscount(skuSubscriptions);

                    updatePlanUi();

                    TextView policyDescription = (TextView) findViewById(R.id.policyDescription_port);

                    // Replaces the default policy text set in setupDialogCallbacks only when no
                    // product offers a usable trial.
                    if (!hasFreeTrialOffer()) {
                        policyDescription.setText(getString(R.string.IAP_Upgrade_subscription_rule_without_free_trial));
                    }
                }
            });
        }

        @Override
        public void onError(int error) {
            // Retry once with the default products, then show whatever is known
            if (!productsRequested) {
                productsRequested = true;
                products = PurchaseManager.getDefaultSkuInfos();
                // A fresh ProductsCallback answers this second query; because productsRequested is
                // already true, another error shows the default list instead of querying again.
                billing.querySkuInfos(products, new ProductsCallback());
            } else {
                showPlans(products);
            }
        }

        @Override
        public void onSkuInfo(PurchaseManager.SkuInfo skuInfo) {
            SubscriptionNotifier.notifySkuInfo(this, skuInfo);
        }

        @Override
        public void onBatch(List<PurchaseManager.SkuInfo> skuInfos, int delayMs) {
            SubscriptionNotifier.notifyBatchResult(this, skuInfos, delayMs);
        }
    }

    /**
     * True when any product has a free period, the trial has not been used and the remote flag is
     * on. An empty products list gives false.
     */
    private boolean hasFreeTrialOffer() {
        boolean hasFreeTrialOffer = false;

        for (int i = 0; i < products.size(); ++i) {
            PurchaseManager.SkuInfo product = products.get(i);
            boolean groupIap30DAw = RemoteConfig.getBoolean(RemoteConfigKey.IAP_SHOW_SUBSCRIPTION_FREE_TRIAL);
            // The remote flag is read again for each product and combined with the
            // non-short-circuit &, so it always has to be true as well.
            hasFreeTrialOffer |= (product.freePeriod > 0 && !PurchaseManager.isTrialUsed()) & groupIap30DAw;
        }

        return hasFreeTrialOffer;
    }

    /**
     * Restore first checks Play Services. An existing subscription is reported as restored at
     * once; otherwise all purchases are queried and RestoreCallback reports the result.
     */
    private class RestoreClickListener implements View.OnClickListener {

        /**
         * A restore ends like a purchase: the host gets onComplete and the dialog closes if
         * dismissAfterPurchase allows it.
         */
        private void notifyRestored() {
            if (purchaseCallback != null) {
                purchaseCallback.onComplete();
            }

            if (dismissAfterPurchase) {
                dismiss();
            }
        }

        @Override
        public void onClick(View view) {
            if (!PurchaseManager.checkPlayServices(getActivity())) {
                return;
            }

            FlurryAgentUtils.logIapDialogAction(4);

            if (!PurchaseManager.hasSubscription()) {
                billing.queryAllPurchases(new RestoreCallback(this));
            } else {
                Toaster.show(getView(), App.getStringRes(R.string.IAP_billing_restore_purchased));
                this.notifyRestored();
            }
        }
    }

    /**
     * Relays the purchase query result: messages become toasts, completion goes back through the
     * click listener's notifyRestored, and errors go to purchaseCallback.
     */
    class RestoreCallback implements PurchaseManager.PurchaseListener {
        private final RestoreClickListener clickListener;

        RestoreCallback(RestoreClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onMessage(String message) {
            Toaster.show(getView(), message);
        }

        @Override
        public void onPurchaseComplete() {
            clickListener.notifyRestored();
        }

        @Override
        public void onError(int code) {
            if (purchaseCallback != null) {
                purchaseCallback.onError(code);
            }
        }
    }

    /**
     * Buys the product at selectedIndex, so the index must be valid for products, which holds
     * after showPlans has filled both plans.
     */
    private void startPurchase() {
        if (!PurchaseManager.checkPlayServices(getActivity())) {
            return;
        }

        FlurryAgentUtils.logIapDialogAction(3);

        final String sku = products.get(selectedIndex).sku;

        PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseComplete() {
                FlurryAgentUtils.logIapPurchaseSku(sku);

                if (purchaseCallback != null) {
                    purchaseCallback.onComplete();
                }

                if (dismissAfterPurchase) {
                    dismiss();
                }

                // Runs after dismiss; showSubscribeSuccess still checks that the activity exists
                // and is not finishing before showing anything.
                showSubscribeSuccess();
            }

            @Override
            public void onError(int error) {
                // The host hears about every error first; the code then picks the visible
                // reaction.
                if (purchaseCallback != null) {
                    purchaseCallback.onError(error);
                }

                // Error 6 closes the dialog when allowed, error 5 shows nothing, and any other
                // code shows the billing-unavailable toast with the app name filled in.
                if (error == 6) {
                    if (dismissAfterPurchase) {
                        dismiss();
                    }
                } else if (error != 5) {
                    Toaster.show(getView(), String.format(App.getStringRes(R.string.IAP_billing_unavailable), App.getStringRes(R.string.app_name)));
                }
            }

            @Override
            public void onMessage(String message) {
                PurchaseEvents.logPurchaseEvent(this, message);
            }
        };

        // Passes listener so this method's handlers receive the outcome of this purchase.
        billing.startPurchase(getActivity(), listener, sku, true, 10001);
    }

    private void updatePlanUi() {
        // The plan comes from the month view's selected state: month selected means index 1,
        // otherwise index 0.
        PurchaseManager.SkuInfo skula = monthText.isSelected() ? products.get(1) : products.get(0);

        boolean groupIap30DAw = RemoteConfig.getBoolean(RemoteConfigKey.IAP_SHOW_SUBSCRIPTION_FREE_TRIAL);
        // For example, with the flag on, a freePeriod of 7 and an unused trial, the trial text is
        // formatted with 7, the continue text is hidden and the notice is shown. With no trial the
        // trial text is empty and hidden.
        boolean freeTrialAvailable = groupIap30DAw & (skula.freePeriod > 0 && !PurchaseManager.isTrialUsed());
        String oText = freeTrialAvailable ? String.format(Locale.getDefault(), getString(R.string.IAP_start_free_trial), skula.freePeriod) : "";

        freeTrialText.setText(oText);

        boolean visible = freeTrialAvailable ? true : false;
        freeTrialText.setVisibility(visible ? View.VISIBLE : View.GONE);
        continueText.setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.notice_text).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before setupPurchaseButtons and before the store query, so the default policy text
        // is already set when showPlans may replace it.
        setupDialogCallbacks();
        setupPurchaseButtons();

        setupPackList();

        closeButton = (ImageView) findViewById(R.id.img_close);
        closeButton.setOnClickListener(closeClickListener);

        restoreText = (TextView) findViewById(R.id.txt_restore);
        restoreText.setOnClickListener(restoreClickListener);
        restoreText.setPaintFlags(restoreText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // billing must be assigned before the query, because ProductsCallback.onError reuses it
        // for the fallback request.
        billing = PurchaseManager.getInstance();
        ProductsCallback productsCallback = new ProductsCallback();
        billing.querySkuInfos(products, productsCallback);
    }

    private void setupPackList() {
        List<int[]> benefitList = createBenefitList();
        // Captured once and used by the scroll listener's wrap-around checks; it is 12 or 13,
        // depending on 2160p support.
        int itemCount = benefitList.size();
        packRecyclerView = (RecyclerView) findViewById(R.id.pack_recycler_view);
        packRecyclerView.setHasFixedSize(true);
        packAdapter = new InAppPackAdapter(benefitList);
        packRecyclerView.setAdapter(packAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        packRecyclerView.setLayoutManager(mLayoutManager);
        packRecyclerView.setEdgeEffectFactory(new BouncyEdgeEffectFactory());

        packRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstPosition = mLayoutManager.findFirstVisibleItemPosition();
                int lastPosition = mLayoutManager.findLastVisibleItemPosition();

                // While auto-scrolling, jump back to the start; otherwise wrap around at either end
                if (scrollTimer != null) {
                    // Auto-scroll mode: once the first visible position passes the list length and
                    // sits one past a multiple of it, the list jumps back to position 1. With 13
                    // items, position 14 gives 14 % 13 == 1, so it jumps.
                    if (firstPosition > itemCount && firstPosition % itemCount == 1) {
                        mLayoutManager.scrollToPosition(1);
                    }
                } else {
                    // Manual mode ignores moves of one pixel or less. Reaching position itemCount
                    // - 1 going right, or itemCount + 1 going left, posts a change to the
                    // adapter's looping, so the adapter is not changed inside the scroll callback.
                    if (Math.abs(dx) > 1) {
                        if (dx > 0 && lastPosition == itemCount - 1) {
                            if (packAdapter.isLooping())
                                recyclerView.post(() -> loopToStart());
                        } else if (dx < 0 && firstPosition == itemCount + 1) {
                            if (packAdapter.isLooping())
                                recyclerView.post(() -> loopToEnd());
                        }
                    }
                }
            }

            private void loopToStart() {
                packAdapter.setLoopingAnimated(false, false);
            }

            private void loopToEnd() {
                packAdapter.setLoopingAnimated(false, true);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //cancel automatic scrolling on first drag
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && scrollTimer != null) {
                    // Stops auto-scrolling for good: the flag stops onResume from restarting it,
                    // and nulling the timer switches onScrolled to manual wrap-around.
                    autoScrollEnabled = false;
                    scrollTimer.cancel();
                    scrollTimer.purge();
                    scrollTimer = null;
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onBackPressed is overridden without calling super, so back does not cancel the dialog;
        // the cancel listener therefore does not fire as well, and back acts like the close
        // button.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                FlurryAgentUtils.logIapDialogAction(5);
                if (purchaseCallback != null) {
                    purchaseCallback.onCancel2();
                }

                if (dismissAfterPurchase) {
                    InAppPurchaseDialog.this.dismiss();
                }
            }
        };
        return dialog;
    }

    private void setupDialogCallbacks() {
        // A cancel only logs and reports onCancel2; the cancel itself is what closes the dialog,
        // whatever dismissAfterPurchase is.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FlurryAgentUtils.logIapDialogAction(5);
                if (purchaseCallback != null) {
                    purchaseCallback.onCancel2();
                }
            }
        });

        TextView policyDescription = (TextView) findViewById(R.id.policyDescription_port);
        // Default rule text, which mentions a trial; showPlans swaps it when no trial is on offer.
        policyDescription.setText(getString(R.string.IAP_Upgrade_subscription_rule));

        setupPrivacyLink();
        setupTermsLink();
    }

    private void setupPurchaseButtons() {
        yearlyButton = findViewById(R.id.btnPurchaseYearly);
        monthText = (TextView) findViewById(R.id.purchaseMonthText);
        yearText = (TextView) findViewById(R.id.purchaseYearText);
        monthText.setOnClickListener(planClickListener);
        yearlyButton.setOnClickListener(planClickListener);
        // Yearly starts selected, matching selectedIndex 0 and the plan updatePlanUi picks while
        // monthText is not selected.
        yearlyButton.setSelected(true);
        View button = findViewById(R.id.btnContinue);
        continueButton = button;
        // The continue button's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) button.getBackground();
        animationDrawable.start();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounced through the shared isRapidClick, so a double tap starts only one
                // purchase.
                if (!isRapidClick()) {
                    startPurchase();
                }
            }
        });

        yearlyButton.requestLayout();
        freeTrialText = (TextView) findViewById(R.id.free_trial_text);
        continueText = (TextView) findViewById(R.id.continue_text);
    }

    private void setPlanText(PurchaseManager.SkuInfo pk, TextView to) {
        // For example, with 12 months and "$59.99", this shows "12 months: $59.99" in bold, with
        // the per-month price below it. A one-month plan, or one whose price the store has not
        // given, gets only the first line.
        String baseText = getString(pk.month == 1 ? R.string.IAP_unit_month : R.string.IAP_unit_months);
        String price = pk.price != null ? pk.price : "";
        // Despite its name, this holds the number of months in the plan, which starts the label.
        String perMonth = Integer.toString(pk.month);
        baseText = perMonth + " " + baseText + ": " + price;

        // An empty price skips formatPrice, whose parse would fail.
        if (pk.month == 1 || TextUtils.isEmpty(pk.price)) {
            to.setText(baseText);
        } else {
            String perMonthPrice = formatPrice(pk) + " " + getString(R.string.IAP_text_per_month);
            to.setText(Html.fromHtml("<strong>" + baseText + "</strong>" + "<br/>" + "<small>"
                    + "<font color=\"#353535\">" + perMonthPrice + "</font></small>"));
        }
    }

    private String formatPrice(PurchaseManager.SkuInfo plan) {
        // priceInMillions is the price times one million, so "59990000" becomes 59.99.
        float price = Float.parseFloat(plan.priceInMillions) / 1000000.f;
        // Per-month price with two decimals in the default locale; for 59.99 over 12 months this
        // is "5.00", and a locale that uses comma decimals gives "5,00".
        String pricePerMonth = String.format(Locale.getDefault(), "%.2f", price / plan.month);

        // save the original price format
        String patternStr = "\\d{1,3}(?:[.,\\s]\\d{3})*(?:[.,\\s]\\d{2})?";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(plan.price);

        if (matcher.find()) {
            String numberStr = matcher.group();
            // For example, "$59.99" matches "59.99" and becomes "$5.00". If nothing matches, the
            // bare per-month number is returned.
            pricePerMonth = plan.price.replace(numberStr, pricePerMonth);
        }

        return pricePerMonth;
    }

    private void setupPrivacyLink() {
        privacyText = (TextView) findViewById(R.id.txt_PrivacyPolicy_port);
        privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The text is underlined twice over, by the paint flag and by a span covering the whole
        // string.
        SpannableString str = new SpannableString(App.getStringRes(R.string.IAP_Upgrade_btn_privacy_policy));
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        privacyText.setText(str);
        String link = "https://www.company.example/prog/ap/app-privacy-redirect.jsp?";

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity can open the link, a toast shows it so the user can open it by
                // hand.
                try {
                    String link = "https://www.company.example/prog/ap/app-privacy-redirect.jsp?";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toaster.show(getView(), String.format(App.getStringRes(R.string.cannot_open_link_check_browser), link));
                }
            }
        };
        privacyText.setOnClickListener(listener);
    }

    public void setupTermsLink() {
        termsText = (TextView) findViewById(R.id.txt_TermOfService_port);
        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        SpannableString str = new SpannableString(App.getStringRes(R.string.IAP_Upgrade_btn_terms_of_service));
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        termsText.setText(str);

        // Works like the privacy link: opens the terms page in a browser, or shows a toast with
        // the address if nothing can open it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String link = "https://www.company.example/prog/ap/app-tos.jsp";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    String link = "https://www.company.example/prog/ap/app-tos.jsp";
                    Toaster.show(getView(), String.format(App.getStringRes(R.string.cannot_open_link_check_browser), link));
                }
            }
        };
        termsText.setOnClickListener(listener);
    }

    public interface CallbackReceiver {
        void setCallback(PurchaseCallback callback);
    }

    /**
     * Both prices must be known, since an empty store price counts as zero and leaves the discount
     * hidden. Note that emptiness is tested on price, while the value is parsed from
     * priceInMillions.
     */
    private void showYearlyDiscount(List<PurchaseManager.SkuInfo> skuSubscriptions) {
        PurchaseManager.SkuInfo yearPk = skuSubscriptions.get(0);
        PurchaseManager.SkuInfo monthPk = skuSubscriptions.get(1);
        float yearPrice = TextUtils.isEmpty(yearPk.price) ? 0.f : Float.parseFloat(yearPk.priceInMillions) / 1000000.f;
        float monthPrice = TextUtils.isEmpty(monthPk.price) ? 0.f : Float.parseFloat(monthPk.priceInMillions) / 1000000.f;

        if (monthPrice == 0.f || yearPrice == 0.f) {
            return;
        }

        // The saving against twelve monthly payments, as a percentage truncated by the int cast.
        // With 9.99 a month and 59.99 a year: (119.88 - 59.99) * 100 / 9.99 / 12 = 49.96, shown as
        // 49.
        String discountText = String.format(Locale.getDefault(), getString(R.string.IAP_yearly_discount), (int) ((monthPrice * 12.f - yearPrice) * 100.f / monthPrice / 12.f));
        TextView discountTextView = (TextView) findViewById(R.id.yearly_discount_text);

        if (discountTextView != null) {
            discountTextView.setText(discountText);
            discountTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips the success message when the activity is gone, destroyed or finishing; otherwise it
     * shows it and reports onDismiss2 once the message closes.
     */
    private void showSubscribeSuccess() {
        if (getActivity() == null) {
            return;
        }

        if (getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }

        new AlertDialogs.MessageDialogBuilder(getActivity(), getActivity().getString(R.string.IAP_subscribe_success_message))
                .setTitle(getString(R.string.IAP_subscribe_success_title))
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (purchaseCallback != null) {
                            purchaseCallback.onDismiss2();
                        }
                    }
                })
                .showOnUiThread();
    }

    /**
     * Only onComplete must be implemented. In the code shown, close, back and cancel call
     * onCancel2; the success message's dismissal calls onDismiss2; purchase and restore errors
     * call onError.
     */
    public interface PurchaseCallback {
        void onComplete();

        default void onCancel2() {
        }

        default void onDismiss2() {
        }

        /** A failed purchase; a host that only waits for completion ignores it. */
        default void onError(int error) {
        }

        default void onRestoreStart() {
        }

        default void onRetry() {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only a host activity is told about the dialog. onDetach clears that link again.
        if (activity instanceof DialogHost) {
            dialogHost = (DialogHost) activity;
            dialogHost.attachDialog(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (dialogHost != null) {
            dialogHost.onDialogDestroyed();
            dialogHost = null;
        }
    }

    /**
     * Lets a host activity hold the dialog while it is attached: attachDialog is called from
     * onAttach, and onDialogDestroyed from onDetach.
     */
    public interface DialogHost {
        void attachDialog(InAppPurchaseDialog dialog);

        void onDialogDestroyed();
    }

    /**
     * Each entry pairs a drawable id with a string id for one carousel card, in display order. The
     * ultra HD card appears only on devices that support 2160p, which gives 13 entries instead of
     * 12.
     */
    public static List<int[]> createBenefitList() {
        List<int[]> benefitList = new ArrayList<>();
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_1_remove_watermark, R.string.IAP_thumbnails_remove_watermark});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_20_titles_text, R.string.IAP_thumbnails_titles});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_stock_videos, R.string.IAP_thumbnails_stock_videos});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_stock_photos, R.string.IAP_thumbnails_stock_photos});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_stock_music, R.string.IAP_thumbnails_stock_music});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_regular_update, R.string.IAP_thumbnails_regular_update});

        if (CapabilityDetector.deviceSupports2160p()) {
            benefitList.add(new int[]{R.drawable.iap_img_thumbnails_ultra_hd_videos, R.string.IAP_thumbnails_ultra_HD_videos});
        }

        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_no_ads, R.string.IAP_thumbnails_no_ads});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_100_transition, R.string.IAP_thumbnails_transition});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_200_filters, R.string.IAP_thumbnails_200_filters});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_200_stickers, R.string.IAP_thumbnails_200_stickers});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_fx, R.string.IAP_thumbnails_fx_effect});
        benefitList.add(new int[]{R.drawable.iap_img_thumbnails_500_sound_effects, R.string.IAP_thumbnails_500_Sound_Effects});
        return benefitList;
    }
}
