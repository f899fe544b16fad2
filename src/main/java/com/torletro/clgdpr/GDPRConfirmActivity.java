/*
 * Shows the privacy-policy consent screen and keeps the user on it until they accept. onCreate
 * locks the orientation from GdprManager, then setupViews builds the layout from the launching
 * intent's extras. It picks a background for the current rotation, adjusts vertical weights, and
 * turns the privacy-policy phrase in the description into a link. Tapping that link opens
 * GDPRWebActivity with the policy URL when a network is up, and the accept button records consent
 * through GdprManager and finishes. Ten quick taps on the title, counted by TapCounterListener,
 * open a dialog that toggles GdprManager's debug mode.
 */
package com.torletro.clgdpr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.gdpr.GdprManager;
import com.en.creative.video.editing.R;
import app.gdpr.StringIds;
import app.gdpr.ViewIds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The intent extras drive most of the screen: product name and description, portrait and landscape
 * background resource ids, the product name sent in the policy URL, and the kIS_FIRST_LAUNCH flag.
 */
public class GDPRConfirmActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Found only after setupViews has set the content view; made visible when the debug-mode
     * dialog is shown.
     */
    public FrameLayout progressHolder;

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back cannot dismiss the
        // screen without accepting.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before setupViews, which then reads the display rotation
        // to pick the background and layout weights.
        applyOrientation();
        setupViews();
        // Must follow setupViews, because the view exists only once setContentView has run there.
        progressHolder = (FrameLayout) findViewById(ViewIds.progress_holder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.d("[onOptionsItemSelected]", "hide webView");
                // Rebuilds the whole screen from scratch, including a fresh content view and
                // listeners.
                setupViews();
                break;
            default:
                break;
        }

        // Returning false lets the default menu handling continue for every item.
        return false;
    }

    public final void setupViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gdprconfirm);
        final ActionBar actionBar = getSupportActionBar();
        // The title area in the layout replaces the action bar, so it is hidden when present.
        if (null != actionBar) actionBar.hide();
        final Bundle extras = getIntent().getExtras();
        // All extras-based setup is skipped when the activity was started without extras, leaving
        // the layout's default texts and background.
        if (null != extras) {
            TextView productNameLabel = (TextView)findViewById(ViewIds.product_name);
            TextView productDescriptionLabel = (TextView)findViewById(ViewIds.product_description);
            productNameLabel.setText(extras.getString("kDISPLAY_PRODUCT_NAME_FOR_DISPLAY"));
            productDescriptionLabel.setText(extras.getString("kDISPLAY_PRODUCT_DESCRIPTION"));
            // For one product name in Thai, the title shrinks to 95% of its pixel size, e.g. 40px
            // becomes 38px.
            if ("PowerDirector Mobile for Android".equals(getProductNameForRequest())) {
                if (Locale.getDefault().getLanguage().equals("th")) {
                    scaleTextSize(productNameLabel, 0.95f);
                }
            }
            RelativeLayout confirmationContainer = (RelativeLayout)findViewById(ViewIds.gdpr_confirmation_container);
            // Landscape and portrait settings use fixed backgrounds; Auto follows
            // getDisplayRotation, so both landscape directions get the landscape image and both
            // portrait directions the portrait one.
            switch (GdprManager.getOrientation())
            {
                case Landscape:
                    confirmationContainer.setBackgroundResource(extras.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE"));
                    break;
                case Auto:
                    if (getDisplayRotation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getDisplayRotation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        confirmationContainer.setBackgroundResource(extras.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE"));
                    } else {
                        confirmationContainer.setBackgroundResource(extras.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT"));
                    }
                    break;
                default:
                    confirmationContainer.setBackgroundResource(extras.getInt("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT"));
                    break;
            }
        }
        // Runs whether or not extras exist; it only changes weights in portrait rotations.
        applyLayoutParams();
        setupDescription();
        findViewById(ViewIds.gdpr_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disable duplicate processing
                v.setEnabled(false);
                Log.d("[GDPRConfirmActivity]", "Accept the GDPR privacy policy");
                GdprManager.acceptGdpr(GDPRConfirmActivity.this);
                finish();
            }
        });
        View demo_label = findViewById(ViewIds.gdpr_demo_label);
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift when
        // debug mode changes.
        demo_label.setVisibility(GdprManager.updateDebugMode(this) ? View.VISIBLE : View.INVISIBLE);

        View title = findViewById(ViewIds.gdpr_confirmation_title);
        // Ten taps on the title within the listener's two-second window open showDebugModeDialog.
        title.setOnTouchListener(new TapCounterListener(this));
    }

    public final void applyOrientation() {
        // Landscape allows both landscape directions via the sensor, Auto follows the sensor
        // freely, and any other setting locks to portrait.
        switch (GdprManager.getOrientation())
        {
            case Landscape:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case Auto:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Every occurrence of the localized privacy-policy phrase inside the chosen sentence is
     * replaced by an anchor to the policy URL; if the phrase is absent, the text shows with no
     * link.
     */
    public final void setupDescription() {
        TextView description = (TextView)findViewById(ViewIds.gdpr_confirmation_description);
        final String url = getPrivacyPolicyUrl();
        final String privacy_policy = getString(StringIds.gdpr_privacy_policy);
        final String htmlStringTag = "<a href='" + url + "'>" + privacy_policy + "</a>";
        final Bundle extras = getIntent().getExtras();
        // Missing extras and a missing kIS_FIRST_LAUNCH key both count as a first launch, which
        // selects the accept-to-continue text instead of the update notice.
        final boolean isFirstLaunch = null == extras || extras.getBoolean("kIS_FIRST_LAUNCH", true);
        final String descriptionString = getString(isFirstLaunch ? StringIds.gdpr_accept_the_privacy_policy_to_continue : StringIds.gdpr_privacy_policy_update).replace(privacy_policy, htmlStringTag);
        setClickableHtml(description, descriptionString);
    }

    public final void applyLayoutParams() {
        // Skipped in either landscape rotation, where the layout's own sizes apply. In portrait
        // each branch gives the top padding and title container zero height plus a weight, so the
        // parent LinearLayout shares space by weight; e.g. Top gives 0.08 and 0.238, placing the
        // title higher than Bottom's 0.15 and 0.168.
        int displayRotation = getDisplayRotation();
        if (displayRotation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && displayRotation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            final RelativeLayout topPadding = (RelativeLayout) findViewById(ViewIds.top_padding);
            final RelativeLayout titleContainer = (RelativeLayout) findViewById(ViewIds.title_container);
            switch (GdprManager.getPosition()) {
                case Top:
                    topPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.08f));
                    titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.238f));
                    break;
                case Bottom:
                    topPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.1500f));
                    titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.1680f));
                    break;
                default:
                    topPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.1050f));
                    titleContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0.213f));
                    break;
            }
        }
    }

    public final void showDebugModeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        // The message names the opposite of the value GdprManager.updateDebugMode returns now,
        // e.g. OFF when it returns true.
        String message = "Switch " + ( GdprManager.updateDebugMode(this) ? "OFF" : "ON" )+ " Debug Mode";

        // The dialog cannot be cancelled, so OK is the only way out; it writes the flipped value
        // through setDebugMode and finishes the activity.
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("LongLogTag")
            public void onClick(DialogInterface dialog, int which) {
                Log.d("[showRequireInternetDialog]", "Ok");
                boolean toDebug = !GdprManager.updateDebugMode(GDPRConfirmActivity.this);
                GdprManager.setDebugMode(toDebug, GDPRConfirmActivity.this);
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Shows the overlay held in progressHolder once the dialog is on screen.
                progressHolder.setVisibility(View.VISIBLE);
            }
        });
        dialog.show();

        // An AlertDialog's buttons exist only after show, so the color is applied afterwards.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.main_black));
    }

    public final String getProductNameForRequest() {
        // Expects the intent to carry extras, unlike getPrivacyPolicyUrl, which checks for them.
        final Bundle extras = getIntent().getExtras();
        return extras.getString("kDISPLAY_PRODUCT_NAME_FOR_REQUEST");
    }

    public final String getPrivacyPolicyUrl() {
        final Bundle extras = getIntent().getExtras();
        // With extras the app-specific redirect is used and the request product name appended;
        // without them a generic redirect carries only the language code.
        if (null != extras) {
            return "https://www.privacy-portal.example/prog/ap/app-privacy-redirect.jsp?LANGUAGE=" + getLanguageCode() + "&Product=" + extras.getString("kDISPLAY_PRODUCT_NAME_FOR_REQUEST");
        }
        return "https://www.privacy-portal.example/prog/ap/privacy-redirect.jsp?LANGUAGE=" + getLanguageCode();
    }

    // Maps the display rotation to an ActivityInfo screen orientation value
    public final int getDisplayRotation()
    {
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Rotation alone is relative to the device's natural orientation, so pixel sizes choose
        // the branch. A phone held upright reports ROTATION_0 with height above width and maps to
        // PORTRAIT, and ROTATION_90 with width above height maps to LANDSCAPE. A naturally
        // landscape device fails both tests, so there ROTATION_0 maps to LANDSCAPE and ROTATION_90
        // to PORTRAIT.
        if ((((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))) {
                    if (rotation == Surface.ROTATION_0) {
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else if (rotation == Surface.ROTATION_90) {
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if (rotation == Surface.ROTATION_180) {
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else if (rotation == Surface.ROTATION_270) {
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    // Reached only if rotation is none of the four Surface values.
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
                    if (rotation == Surface.ROTATION_0) {
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if (rotation == Surface.ROTATION_90) {
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else if (rotation == Surface.ROTATION_180) {
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else if (rotation == Surface.ROTATION_270) {
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    // Same fallback for an unknown rotation value in the swapped case.
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    public final String getLanguageCode() {
        String ret = "";
        String cur_country = "";
        // From Android N the first entry of the user's locale list is read; older versions use the
        // single default Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cur_country = LocaleList.getDefault().get(0).getCountry();
            ret = LocaleList.getDefault().get(0).getLanguage();
        } else {
            cur_country = Locale.getDefault().getCountry();
            ret = Locale.getDefault().getLanguage();
        }

        // Chinese splits by country, so zh with TW or HK gives CHT and any other zh gives CHS;
        // seven more languages map to fixed codes, and every other one, e.g. pt, falls back to
        // ENG.
        if(ret.equalsIgnoreCase("zh")){
            if (cur_country.equalsIgnoreCase("TW")||cur_country.equalsIgnoreCase("HK")){
                ret = "CHT";
            }else{
               ret = "CHS";
            }
        }else if(ret.equalsIgnoreCase("ja")){
            ret = "JPN";
        }else if(ret.equalsIgnoreCase("ko")){
            ret = "KOR";
        }else if(ret.equalsIgnoreCase("de")){
            ret = "DEU";
        }else if(ret.equalsIgnoreCase("es")){
            ret = "ESP";
        }else if(ret.equalsIgnoreCase("fr")){
            ret = "FRA";
        }else if(ret.equalsIgnoreCase("it")){
            ret = "ITA";
        }else if(ret.equalsIgnoreCase("ru")){
            ret = "RUS";
        }else{
            ret = "ENG";
        }
        return ret;
    }

    public final boolean isNetworkConnected() {
        final ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports not connected when the connectivity service or an active network is unavailable.
        final NetworkInfo networkInfo = (null != conn ? conn.getActiveNetworkInfo() : null);
        return (null != networkInfo && networkInfo.isConnected());
    }

    public final void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // Swaps an HTML URLSpan for a ClickableSpan over the same range and flags, so a tap runs
        // this handler instead of opening the href. The handler ignores the span's own URL and
        // rebuilds it from getPrivacyPolicyUrl, opening GDPRWebActivity when a network is
        // connected and a no-network dialog otherwise.
        final int start = strBuilder.getSpanStart(span);
        final int end = strBuilder.getSpanEnd(span);
        final int flags = strBuilder.getSpanFlags(span);
        final ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (GDPRConfirmActivity.checkNetworkConnected(GDPRConfirmActivity.this)) {
                    final Intent intent = new Intent(GDPRConfirmActivity.this, GDPRWebActivity.class);
                    intent.putExtra("kPRIVACY_POLICY_URL", GDPRConfirmActivity.getPrivacyPolicyUrlOf(GDPRConfirmActivity.this));
                    GDPRConfirmActivity.this.startActivity(intent);
                } else {
                    new AlertDialog.Builder(GDPRConfirmActivity.this).setMessage(StringIds.gdpr_no_network).setPositiveButton(StringIds.gdpr_ok, null).show();
                }
                Log.d("[makeLinkClickable]", "in");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan leaves a single click target on the range.
        strBuilder.removeSpan(span);
    }

    public final void setClickableHtml(TextView label, String source){
        Spanned sequence = Html.fromHtml(source);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Every URLSpan the HTML produced across the full text is converted; LinkMovementMethod is
        // what makes ClickableSpans in a TextView respond to taps.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span: urls){
            makeLinkClickable(strBuilder, span);
        }
        label.setText(strBuilder);
        label.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Static entry points for code outside the instance; TapCounterListener opens the dialog
     * through openDebugModeDialog, and the link handler uses the network and URL wrappers.
     */
    public static void openDebugModeDialog(GDPRConfirmActivity activity) {
        activity.showDebugModeDialog();
    }

    public static FrameLayout getProgressHolder(GDPRConfirmActivity activity) {
        return activity.progressHolder;
    }

    public static boolean checkNetworkConnected(GDPRConfirmActivity activity) {
        return activity.isNetworkConnected();
    }

    public static String getPrivacyPolicyUrlOf(GDPRConfirmActivity activity) {
        return activity.getPrivacyPolicyUrl();
    }

    public static void scaleTextSize(Object on, float ratio) {
        if(null == on) {
            return;
        }

        try {
            // getTextSize on a TextView returns pixels, and applyTextSize writes in pixel units,
            // so the units match; e.g. 40px with ratio 0.95 becomes 38px. Null input does nothing,
            // and reflection failures are only printed.
            Method getTextSize = on.getClass().getMethod("getTextSize");
            if(null != getTextSize) {
                float size = (Float) getTextSize.invoke(on);
                applyTextSize(on, size * ratio);
            }
        } catch (NoSuchMethodException e) {
            System.out.println(e.toString());
        } catch (IllegalArgumentException e) {
            System.out.println(e.toString());
        } catch (IllegalAccessException e) {
            System.out.println(e.toString());
        } catch (InvocationTargetException e) {
            System.out.println(e.toString());
        }
    }
    public static void applyTextSize(Object on, float size) {
        if(null == on) {
            return;
        }

        try {
            // Looks up setTextSize(int, float) and passes COMPLEX_UNIT_PX, so size is taken as raw
            // pixels rather than sp; failures are printed and otherwise ignored.
            Method setTextSize = on.getClass().getMethod("setTextSize", Integer.TYPE, float.class);
            if(null != setTextSize) {
                setTextSize.invoke(on, TypedValue.COMPLEX_UNIT_PX, size);
            }
        } catch (NoSuchMethodException e) {
            System.out.println(e.toString());
        } catch (IllegalArgumentException e) {
            System.out.println(e.toString());
        } catch (IllegalAccessException e) {
            System.out.println(e.toString());
        } catch (InvocationTargetException e) {
            System.out.println(e.toString());
        }
    }
}
