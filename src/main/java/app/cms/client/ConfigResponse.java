/*
 * Parses the server configuration reply into public string fields and, when the reply status is
 * OK, pushes the production, testbed, audio-service and content-service domains into ApiManager's
 * static settings. The constructor is the only place the fields are filled, and the getters just
 * return them. Constructing an OK response therefore changes the app's endpoints as a side effect,
 * before any caller reads it.
 */
package app.cms.client;

import app.download.ApiManager;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponse extends BaseResponse {

    public String testbedDomain;
    public String productionDomain;
    public String feedbackDomain;
    public String feedbackTestbedDomain;
    public String adTestbedDomain;
    public String adDomain;
    public String adHours;
    public String allowNotifyStartHour;
    public String allowNotifyEndHour;
    public String pollMins;
    /**
     * The only field with a default: on a non-OK status it stays "false" while every other field
     * stays null.
     */
    public String sendFeedback = "false";
    public String appVersion;
    public String amazonCdnDomain;//Amazon CDN related
    public String cmsDomain;
    public String appStoreDomain ;
    public String appStoreTestbedDomain ;
    public String audioServiceDomain ;
    public String audioServiceTestbedDomain ;
    public String cmsTestbedDomain;

    public ConfigResponse(HttpEntity entity) throws JSONException {
        super(entity);

        // A non-OK status leaves the fields unset and skips the domain updates below, so callers
        // must check getStatus before using any getter.
        if (status != ApiManager.ResultCode.OK) {
            return;
        }

        JSONObject json = this.json;
        // getString throws JSONException when a key is missing, so each key read this way is
        // required; one absent key aborts the constructor before ApiManager is updated.
        testbedDomain = json.getString("testbeddomain");
        productionDomain = json.getString("productiondomain");
        feedbackDomain = json.getString("feedbackdomain");
        feedbackTestbedDomain = json.getString("feedbacktestbeddomain");
        adDomain = json.getString("adDomain");
        adTestbedDomain = json.getString("adTestbedDomain");
        adHours = json.getString("adHours");
        allowNotifyStartHour = json.getString("allowNotifyStartHour");
        allowNotifyEndHour = json.getString("allowNotifyEndHour");
        pollMins = json.getString("pollMins");
        sendFeedback = json.getString("sendFeedback");
        // appVersion is optional and may hold any JSON type; opt reads it without throwing, and it
        // is turned into text further down, so a numeric 7 becomes "7".
        Object value = json.opt("appVersion");
        amazonCdnDomain = json.getString("amazonCDNDomain");
        appStoreDomain = json.getString("appstoredomain");
        appStoreTestbedDomain = json.getString("appstoretestbeddomain");
        audioServiceDomain = json.getString("audioservicedomain") ;
        audioServiceTestbedDomain = json.getString("audioservicetestbeddomain");
        // The two content-service domains are optional: has() is checked first, so a missing key
        // gives null instead of an exception.
        cmsDomain = json.has("cmsdomain")? json.getString("cmsdomain"):null;
        cmsTestbedDomain = json.has("cmstestbeddomain")?json.getString("cmstestbeddomain"):null;
        if (value == null) {
            appVersion = null;
        } else {
            appVersion = value.toString();
        }
        // Reached only after every required key was read, so ApiManager never receives a partly
        // parsed set; the content-service pair may still be null.
        ApiManager.setDomain(getProductionDomain(), getTestbedDomain());
        ApiManager.setAudioServiceDomain(getAudioServiceDomain(),getAudioServiceTestbedDomain());
        ApiManager.setCmsServiceDomain(getCmsDomain(),getCmsTestbedDomain());
    }

    @Override
    public ApiManager.ResultCode getStatus() {
        return status;
    }

    public String getAllowNotifyStartHour() {
        return allowNotifyStartHour;
    }

    public String getAllowNotifyEndHour() {
        return allowNotifyEndHour;
    }

    public String getAdDomain() {
        return adDomain;
    }

    public String getFeedbackDomain() {
        return feedbackDomain;
    }

    public String getTestbedDomain() {
        return testbedDomain;
    }

    public String getAdTestbedDomain() {
        return adTestbedDomain;
    }

    public String getFeedbackTestbedDomain() {
        return feedbackTestbedDomain;
    }

    public String getPollMins() {
        return pollMins;
    }

    public String getSendFeedback() {
        return sendFeedback;
    }

    public String getAdHours() {
        return adHours;
    }

    public String getProductionDomain() {

        return this.productionDomain;
    }

    public String getAmazonCdnDomain() {
        return amazonCdnDomain;
    }

    public String getAppStoreDomain() {
        return appStoreDomain;
    }

    public String getAppStoreTestbedDomain() {
        return appStoreTestbedDomain;
    }

    public String getAudioServiceDomain() {
        return audioServiceDomain;
    }

    public String getAudioServiceTestbedDomain() {
        return audioServiceTestbedDomain;
    }

    public String getCmsDomain() {
        return cmsDomain;
    }

    public String getCmsTestbedDomain() {
        return cmsTestbedDomain;
    }
}
