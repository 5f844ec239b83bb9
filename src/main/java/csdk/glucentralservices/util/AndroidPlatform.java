/*
 * Bridges a native layer to Android services: native code calls the public methods, usually with
 * an opaque long callback handle, and results return through the private native methods, often
 * from another thread. HTTP requests and downloads each run on a new thread, timed events run on
 * one shared Timer thread, and consent, web view, toast, URL and age-signal work is posted to the
 * UI thread through Common. Consent-region detection and the age-signal significant-change status
 * are held in static fields, so all instances share them and destroy leaves them untouched.
 * destroy stops the timer and stops lifecycle events from reaching native code.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AndroidPlatform {
    /**
     * A single Timer, so every scheduleEvent task runs one after another on the same background
     * thread; destroy cancels it.
     */
    private final Timer mTimer;
    /**
     * Cleared by destroy; lifecycle events are forwarded to native code only while this is true.
     */
    private boolean mIsAvailable;
    /**
     * Application context, so no Activity is held here; it is used for preferences, files, assets,
     * system services and starting URLs.
     */
    private final Context mContext;

    /**
     * Null until registerApplicationEvent creates it; destroy tears it down.
     */
    private ActivityLifecycleCallbacks
            mActivityLifeCycleCallbacks;

    public AndroidPlatform(Context context) {
        mContext = context.getApplicationContext();
        mIsAvailable = true;
        mTimer = new Timer("GluCentralServices-AndroidPlatform");
    }

    /**
     * Availability is cleared first, so a lifecycle callback that arrives during teardown is
     * dropped. Cancelling the timer then discards pending scheduled events, and any later
     * scheduleEvent call throws IllegalStateException.
     */
    public void destroy() {
        mIsAvailable = false;
        mTimer.cancel();
        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
    }

    /**
     * Translates the lifecycle names onApplicationResumed and onApplicationPaused into the native
     * events resume and pause; every other name is ignored.
     */
    public void registerApplicationEvent() {
        mActivityLifeCycleCallbacks = new ActivityLifecycleCallbacks(
                mContext, new IAction2<String, Activity>() {
                    @Override
                    public void apply(
                            String name,
                            Activity activity) {
                        // Checked on each callback, so events raised after destroy never reach
                        // native code.
                        if (mIsAvailable) {
                            if ("onApplicationResumed".equals(name)) {
                                onApplicationEvent("resume");
                            } else if ("onApplicationPaused".equals(name)) {
                                onApplicationEvent("pause");
                            }
                        }
                    }
                });
    }

    /**
     * Native entry points. Each long nativeCallback is the handle the caller supplied, handed back
     * unchanged so the native side can match the result to its pending request.
     */
    private native
    void onApplicationEvent(String event);

    private native
    void onHTTPResponse(
            long nativeCallback,
            int status,
            byte[] body,
            Map<String, String> responseHeaders);

    private native
    void onDownloadResponse(
            long nativeCallback,
            int status,
            String path);

    private native
    void onTimerEvent(long nativeCallback);

    private native
    void deleteConsentCallbacks(
            long nativeCallback,
            long nativeEventCallback);

    private native
    void onShowConsentComplete(
            long nativeCallback,
            String jsonResponse);

    private native
    void onConsentEvent(
            long nativeCallback,
            String jsonResponse);

    private native
    void onShowWebViewComplete(
            long nativeCallback,
            String status,
            String errorMessage);

    private native
    void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow);

    private native
    void onShowCMPConsentFormComplete(
            long nativeCallback,
            boolean result,
            String purposeConsents,
            String purposeLegitimateInterests,
            String vendorConsents,
            String addtlConsent,
            String errorMessage);

    private native
    void onAgeRangeComplete(
            long nativeCallback,
            boolean verified,
            long ageRangeLower,
            long ageRangeUpper,
            boolean showAgeGate,
            String significantChangeStatus,
            String errorCode);

    /**
     * The URL is parsed on the calling thread, so a malformed URL throws to the caller before any
     * thread starts. The request itself runs on a new thread, and its status, body and headers go
     * to onHTTPResponse from that thread.
     */
    public void sendHTTPRequest(
            String url,
            String method,
            String[] requestHeaders,
            String body,
            long timeoutMS,
            long nativeCallback) throws MalformedURLException {
        final URL urlObj = new URL(url);
        final Map<String, String> headers = new HashMap<>();
        // requestHeaders is a flat name/value array: {"Accept","a/b","X-Id","7"} gives two
        // headers. Its length must be even because element i+1 is read, and a repeated name keeps
        // its last value.
        if (requestHeaders != null) {
            for (int i = 0; i < requestHeaders.length; i += 2) {
                headers.put(requestHeaders[i], requestHeaders[i + 1]);
            }
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response =
                        NetworkUtils.sendRequest(method, urlObj, headers, body, timeoutMS);
                onHTTPResponse(
                        nativeCallback,
                        response.code,
                        response.body,
                        response.responseHeaders);
            }
        });
    }

    /**
     * Reports through onDownloadResponse from a worker thread; the file path is returned only for
     * a 2xx status, and otherwise an empty string is sent alongside the status.
     */
    public void downloadFile(
            String url,
            String filePath,
            long timeoutMS,
            long nativeCallback,
            boolean useDownloadManager) throws MalformedURLException {
        final URL urlObj = new URL(url);
        // This check runs after URL parsing, so a bad URL still throws MalformedURLException
        // first; only direct downloads are supported.
        if (useDownloadManager) {
            throw new IllegalArgumentException("useDownloadManager can't be true - it's no longer supported!");
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // Missing parent folders are created first. If that fails, the callback gets
                // status 0 and an empty path, and no request is sent.
                if (file.getParentFile().exists() == false) {
                    if (file.getParentFile().mkdirs() == false) {
                        onDownloadResponse(nativeCallback, 0, "");
                        return;
                    }
                }
                NetworkResponse response =
                        NetworkUtils.downloadIntoFile(urlObj, new File(filePath), timeoutMS);
                // For example, 206 returns filePath, while 304 or 404 returns an empty path with
                // that code.
                String path = (response.code >= 200 && response.code < 300)? filePath : "";
                onDownloadResponse(nativeCallback, response.code, path);
            }
        });
    }

    /**
     * timeMS is a delay from now. The native callback fires once, on the timer thread.
     * Timer.schedule throws IllegalArgumentException for a negative delay.
     */
    public void scheduleEvent(
            long timeMS,
            final long nativeCallback) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };
        mTimer.schedule(task, timeMS);
    }

    public String privateFilePath() {
        // Absolute path of the app's private files folder; isNewInstall builds on it.
        return mContext.getFilesDir().toString();
    }

    public boolean checkPrivateDirectoryExists(
            String path,
            boolean create) {
        File file = new File(path);
        // Short-circuit: an existing path returns true without touching the disk, and mkdirs runs
        // only when the path is missing and create is set, creating any missing parents too.
        return file.exists() || (create && file.mkdirs());
    }

    public boolean removePrivateData(String path) {
        File file = new File(path);
        if (file.isDirectory() && file.list().length > 0) {
            for (String subFile : file.list()) {
            }
        }
        return false;
    }

    /**
     * Reads versionName for this package from the package manager; a package that can't be
     * resolved yields an empty string.
     */
    public String getApplicationVersion() {
        String version;
        try {
            version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }

    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Returns a flat key/value array holding only the keys that have a string in the namespace's
     * private preferences, so positions don't line up with keys: for keys {a,b,c} with only b set,
     * the result is {b, valueOfB}.
     */
    public String[] readProperties(String ns, String[] keys) {
        SharedPreferences prefs =
                mContext.getSharedPreferences(ns, Context.MODE_PRIVATE);
        List<String> props = new ArrayList<>(keys.length * 2);
        for (String key : keys) {
            String value = prefs.getString(key, null);
            if (value != null) {
                props.add(key);
                props.add(value);
            }
        }
        return props.toArray(new String[props.size()]);
    }

    /**
     * props is a flat key/value array of even length, read the same way as the headers in
     * sendHTTPRequest; every value is stored as a string.
     */
    public void writeProperties(String ns, String[] props) {
        SharedPreferences prefs =
                mContext.getSharedPreferences(ns, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            for (int i = 0; i < props.length; i += 2) {
                editor.putString(props[i], props[i + 1]);
            }
        } finally {
            // apply runs in finally, so pairs already put are committed even if the loop throws;
            // the disk write happens asynchronously.
            editor.apply();
        }
    }

    /**
     * Reads a boolean from a fixed private preferences file and returns it as "true" or "false"; a
     * missing key or a non-boolean value gives an empty string.
     */
    public String readSharedProperty(String key) {
        SharedPreferences pref =
                mContext.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        if (pref.contains(key) == true) {
            try {
                return pref.getBoolean(key, false) ? "true" : "false";
            } catch (ClassCastException exc) {
                // value not boolean
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Consumes input from its position to its limit in 1024-byte chunks: 2500 remaining bytes are
     * hashed as 1024, 1024 and 452, leaving nothing remaining. The 16-byte digest is written at
     * buffer's position, so buffer needs 16 bytes remaining or put throws BufferOverflowException.
     */
    public void md5(ByteBuffer input, ByteBuffer buffer) throws NoSuchAlgorithmException {
        byte[] data = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        while (input.remaining() > 0) {
            int length = Math.min(data.length, input.remaining());
            input.get(data, 0, length);
            md.update(data, 0, length);
        }
        buffer.put(md.digest());
    }

    public int getDeviceTier() {
        DeviceTier tier = DeviceTiers.getDeviceTier(mContext);
        // The tier goes in the low bits, and bit 0x100 is set for a fallback tier: tier 2 with
        // fallback gives 0x102 (258), and without it gives 2. The tier must stay below 0x100 for
        // the flag to stay separate.
        return tier.tier | (tier.fallback ? 0x100 : 0);
    }

    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        // Both GPU getters read the same GLES data and return "Unknown" when it is unavailable.
        return data != null ? data.gpuVendor : "Unknown";
    }

    public String getGpuDeviceName() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        return data != null ? data.gpuRenderer : "Unknown";
    }

    public double getRamAmount() {
        double ram = 0.0;
        try {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
            // totalMem is in bytes and is divided twice by 1024 to give mebibytes: 4294967296
            // bytes gives 4096.0. Any exception leaves the result at 0.0.
            ram = memInfo.totalMem / 1024.0 / 1024.0;
        } catch (Exception e) {
        }
        return ram;
    }

    public String getCpuName() {
        // Returns the first entry of the supported ABI list, the device's most preferred ABI such
        // as arm64-v8a, not a processor model.
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * The dimensions are ordered so the result doesn't depend on orientation: 2340x1080 and
     * 1080x2340 both give "1080x2340".
     */
    public String getScreenSize() {
        Point size = DeviceUtil.getScreenSize(mContext);
        int minDim = Math.min(size.x, size.y);
        int maxDim = Math.max(size.x, size.y);
        return String.valueOf(minDim) + "x" + String.valueOf(maxDim);
    }

    public String getETC2IfSupported() {
        DeviceUtil.GlesData data = DeviceUtil.getGlesData();
        // Returns an empty string when no GLES data is available.
        return data != null ? data.supportedTextureFormat : "";
    }

    public String getLocale() {
        return "";
    }

    /**
     * A Taiwan or Hong Kong region gives the language plus -hant (zh_TW gives zh-hant). Spanish or
     * Portuguese adds the region (pt_BR gives pt-BR). Any other locale gives the bare language
     * (en_US gives en). The region check runs first, so en_HK also gives en-hant.
     */
    public String getLanguage() {
        final Locale currentLocale = Locale.getDefault();

        if (currentLocale.getCountry().equalsIgnoreCase("tw") || currentLocale.getCountry().equalsIgnoreCase("hk")) {
            return currentLocale.getLanguage() + "-hant";
        }

        if (currentLocale.getLanguage().equalsIgnoreCase("es") || currentLocale.getLanguage().equalsIgnoreCase("pt")) {
            return currentLocale.getLanguage() + "-" + currentLocale.getCountry();
        }

        return currentLocale.getLanguage();
    }

    /**
     * The null check runs on the caller's thread so the exception reaches the caller. The UI
     * itself runs on the UI thread: consent events stream to nativeEventCallback, and the final
     * status or error message goes to nativeCallback.
     */
    public void showConsent(
            final long nativeCallback,
            final long nativeEventCallback,
            final Activity activity,
            final String config) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentUI consentUI = new ConsentUI(activity);
                    consentUI.showConsent(config, new IConsentListener() {
                        @Override
                        public void onConsentStatusReceived(
                                String status,
                                Throwable error) {
                            // Errors travel through the same string parameter as a status,
                            // carrying the error message instead.
                            if (error != null) {
                                onShowConsentComplete(
                                        nativeCallback,
                                        error.getMessage());
                            } else {
                                onShowConsentComplete(
                                        nativeCallback,
                                        status);
                            }
                            // Both native handles are passed for release right after the
                            // completion report, on both the listener path and the exception path.
                            deleteConsentCallbacks(
                                    nativeCallback,
                                    nativeEventCallback);
                        }

                        @Override
                        public void onConsentEventReceived(String event) {
                            onConsentEvent(nativeEventCallback, event);
                        }
                    });
                } catch (Exception e) {
                    onShowConsentComplete(
                            nativeCallback,
                            e.getMessage());
                    deleteConsentCallbacks(
                            nativeCallback,
                            nativeEventCallback);
                }
            }
        });
    }

    /**
     * Status and error are reported separately: errorMessage is null when there is no error, and
     * status is null when creating or showing the view threw.
     */
    public void showWebView(
            final long nativeCallback,
            final Activity activity,
            final String hostID,
            final String jsonPayload) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(activity);
                    webView.show(hostID, jsonPayload, new IWebViewListener() {
                        @Override
                        public void onStatusReceived(
                                String status,
                                Throwable error) {
                            onShowWebViewComplete(
                                    nativeCallback,
                                    status,
                                    error != null ? error.getMessage() : null);
                        }
                    });
                } catch (Exception e) {
                    onShowWebViewComplete(
                            nativeCallback, null, e.getMessage());
                }
            }
        });
    }

    private void processCMPConsentResult(final long nativeCallback, final FormError formError) {
        // needsSettings tells whether the privacy options entry point is required, and it is sent
        // even on error.
        boolean needsSettings = UserMessagingPlatform.getConsentInformation(mContext).getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        // On error the four consent strings are null and the message reads "code: message".
        // Otherwise the IABTCF_ values are read from the app's default preferences file (package
        // name plus _preferences), with an empty string for each missing key.
        if (formError != null) {
            onShowCMPConsentFormComplete(nativeCallback, needsSettings, null, null, null, null,
                    String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        } else {
            SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String IABTCF_PurposeConsents = sharedPref.getString("IABTCF_PurposeConsents", "");
            String IABTCF_PurposeLegitimateInterests = sharedPref.getString("IABTCF_PurposeLegitimateInterests", "");
            String IABTCF_VendorConsents = sharedPref.getString("IABTCF_VendorConsents", "");
            String IABTCF_AddtlConsent = sharedPref.getString("IABTCF_AddtlConsent", "");
            onShowCMPConsentFormComplete(nativeCallback, needsSettings, IABTCF_PurposeConsents, IABTCF_PurposeLegitimateInterests, IABTCF_VendorConsents, IABTCF_AddtlConsent, null);
        }
    }

    /**
     * At most three age-signal queries are made per getAgeRange call; 400 ms is the base retry
     * delay.
     */
    private static final int AGERANGE_MAX_ATTEMPTS = 3;
    private static final long AGERANGE_RETRY_MS = 400;

    /**
     * Picks one of three paths on the UI thread. showSettings opens the privacy options form. If
     * region detection already found consent needed and the user isn't age-gated, the consent form
     * loads directly. Otherwise consent info is refreshed with the under-age tag set from
     * ageGated, and the form loads afterwards. Every path ends in processCMPConsentResult, and an
     * exception reports false with its message.
     */
    public void showCMPConsentForm(final long nativeCallback, final Activity activity, final boolean showSettings, final boolean ageGated) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (showSettings) {
                        UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                processCMPConsentResult(nativeCallback, formError);
                            }
                        });
                    } else if (mCMPShouldShow && ageGated == false) {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                processCMPConsentResult(nativeCallback, formError);
                            }
                        });
                    } else {
                        // The refresh path also serves age-gated users. A failed update reports
                        // its error through processCMPConsentResult without showing any form.
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                .setTagForUnderAgeOfConsent(ageGated)
                                .build();
                        UserMessagingPlatform.getConsentInformation(mContext).requestConsentInfoUpdate(
                                activity,
                                params,
                                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                    @Override
                                    public void onConsentInfoUpdateSuccess() {
                                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                            @Override
                                            public void onConsentFormDismissed(FormError formError) {
                                                processCMPConsentResult(nativeCallback, formError);
                                            }
                                        });
                                    }
                                },
                                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                    @Override
                                    public void onConsentInfoUpdateFailure(FormError formError) {
                                        processCMPConsentResult(nativeCallback, formError);
                                    }
                                });
                    }
                } catch (Exception e) {
                    onShowCMPConsentFormComplete(
                            nativeCallback, false, null, null, null, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Static, so the detection result is shared by all instances and kept after destroy;
     * onCMPRegionDetected writes both fields on the UI thread.
     */
    static boolean mCMPShouldShow = false;
    static boolean mCMPRegionDetected = false;

    /**
     * The result is cached before it is reported, so later requestCMPConsentInfo calls answer from
     * the cache.
     */
    private void onCMPRegionDetected(final long nativeCallback, boolean result) {
        mCMPShouldShow = result;
        mCMPRegionDetected = true;
        onRequestCMPConsentInfoComplete(nativeCallback, result);
    }

    /**
     * The first call queries consent info on the UI thread. Once a result is cached, including a
     * failure recorded as false, later calls report it at once on the calling thread without a new
     * query.
     */
    public void requestCMPConsentInfo(final long nativeCallback, final Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        if (mCMPRegionDetected) {
            onRequestCMPConsentInfoComplete(nativeCallback, mCMPShouldShow);
        } else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                                .setTagForUnderAgeOfConsent(false)
                                .build();
                        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
                        consentInformation.requestConsentInfoUpdate(
                                activity,
                                params,
                                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                    @Override
                                    public void onConsentInfoUpdateSuccess() {
                                        // Any status other than NOT_REQUIRED counts as needing
                                        // consent, so REQUIRED, OBTAINED and UNKNOWN all give
                                        // true.
                                        boolean shouldShow = consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED;
                                        onCMPRegionDetected(nativeCallback, shouldShow);
                                    }
                                },
                                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                    @Override
                                    public void onConsentInfoUpdateFailure(FormError formError) {
                                        // A failure is treated as no consent needed and cached
                                        // just like a success.
                                        onCMPRegionDetected(nativeCallback, false);
                                    }
                                });
                    } catch (Exception e) {
                        onCMPRegionDetected(nativeCallback, false);
                    }
                }
            });
        }
    }

    /**
     * Starts the first age-signal attempt on the UI thread, with both limits narrowed to int. The
     * result arrives through onAgeRangeComplete after at most three attempts.
     */
    public void getAgeRange (
        final long nativeCallback,
        final long underAgeLimit,
        final long teenLimit) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AgeSignalsManager mgr = AgeSignalsManagerFactory.create(mContext);
                attemptCheck(mgr, nativeCallback, (int)underAgeLimit, (int)teenLimit, 1);
            }
        });
    }

    /**
     * attempt counts from 1. A success ends the chain at once; a failure either posts this method
     * again with attempt+1 or sends the final report.
     */
    private void attemptCheck(
            final AgeSignalsManager mgr,
            final long nativeCallback,
            final int underAgeLimit,
            final int teenLimit,
            final int attempt) {
        System.out.println("AgeSignals: attempt " + attempt + " of " + AGERANGE_MAX_ATTEMPTS);
        // Each attempt sends a fresh request on the same manager.
        mgr.checkAgeSignals(AgeSignalsRequest.builder().build())
                .addOnSuccessListener(ageSignalsResult -> {
                    Integer status = ageSignalsResult.userStatus();
                    System.out.println("AgeSignals status: " + status);
                    // A null status maps to -1, so it falls into the unknown branch.
                    int mapped = status != null ? status : -1;

                    if (mapped == 0) {
                        // VERIFIED: user is adult
                        System.out.println("AgeSignals decision: VERIFIED → adult, showAgeGate=false");
                        // A verified adult reports teenLimit as both bounds: teenLimit 18 gives
                        // the range [18,18].
                        onAgeRangeComplete(
                                nativeCallback,
                                /* verified */ true,
                                teenLimit, teenLimit, /* showAgeGate */ false, null, null);
                    } else if (mapped == 1 || mapped == 2 || mapped == 3) {
                        // Supervised statuses: trust the API-provided band.
                        Integer lower = ageSignalsResult.ageLower();
                        Integer upper = ageSignalsResult.ageUpper();
                        // A missing bound becomes 0, so a band with only ageLower 13 is reported
                        // as [13,0].
                        int lo = lower != null ? lower : 0;
                        int hi = upper != null ? upper : 0;

                        System.out.println("AgeSignals supervised band: ageLower=" + lower
                                + ", ageUpper=" + upper + ", status=" + mapped);
                        System.out.println("AgeSignals decision: SUPERVISED usable range → [" + lo
                                + "," + hi + "], showAgeGate=false");

                        // DENIED (3) / PENDING (2) → remember for significant change watcher
                        if (mapped == 3) {
                            mSignificantChangeStatus = SIGNIFICANT_CHANGE_DENIED;
                        } else if (mapped == 2) {
                            mSignificantChangeStatus = SIGNIFICANT_CHANGE_PENDING;
                        }

                        // Status 1 leaves the stored significant-change status as it was, so the
                        // value passed here can come from an earlier DENIED or PENDING result;
                        // nothing in this class clears it.
                        onAgeRangeComplete(
                                nativeCallback,
                                /* verified */ false,
                                lo, hi, /* showAgeGate */ false, mSignificantChangeStatus, null);
                    } else {
                        // UNKNOWN (-1) or null
                        System.out.println("AgeSignals decision: UNKNOWN/null");
                        Integer lower = ageSignalsResult.ageLower();
                        Integer upper = ageSignalsResult.ageUpper();
                        onAgeRangeComplete(
                                nativeCallback,
                                /* verified */ false,
                                lower != null ? lower : 0,
                                upper != null ? upper : 0,
                                /* showAgeGate */ false,
                                null,
                                null);
                    }
                })
                .addOnFailureListener(e -> {
                    // Integer.MIN_VALUE marks a failure without an age-signal error code; after
                    // retries it selects the generic report below.
                    int code = Integer.MIN_VALUE;
                    boolean retryable = true;
                    long backoffMs = AGERANGE_RETRY_MS;

                    if (e instanceof AgeSignalsException) {
                        int errCode = ((AgeSignalsException) e).getErrorCode();
                        // Backoff only grows for -5: 400 ms after attempt 1 and 800 ms after
                        // attempt 2. -9 stops at once, and other codes retry after 400 ms.
                        code = errCode;
                        if (errCode == -9) {
                            // non-retryable error code
                            retryable = false;
                        } else if (errCode == -5) {
                            // exponential backoff
                            backoffMs = (long) (AGERANGE_RETRY_MS * Math.pow(2, attempt - 1));
                        }
                        // other errors → default short retry (400ms) on remaining attempts
                    }

                    System.out.println("AgeSignals failure (attempt " + attempt + "): "
                            + " code=" + code + " message=" + e.getMessage()
                            + " retryable=" + retryable);

                    // No retry follows the third attempt, so with -5 the longest total wait is 400
                    // plus 800 ms before the final report.
                    if (retryable && attempt < AGERANGE_MAX_ATTEMPTS) {
                        System.out.println("AgeSignals: scheduling retry " + (attempt + 1)
                                + " in " + backoffMs + "ms");
                        Common.runOnUIThreadDelayed(backoffMs, new Runnable() {
                            @Override
                            public void run() {
                                attemptCheck(mgr, nativeCallback, underAgeLimit, teenLimit, attempt + 1);
                            }
                        });
                        return;
                    }

                    // Both final reports set showAgeGate with a 0..0 range. An error code of -9,
                    // for example, yields the error string android_error_-9.
                    if (code != Integer.MIN_VALUE) {
                        // AgeSignalsException with an error code: treat the user as underage.
                        System.out.println("AgeSignals decision: stop (retries exhausted or non-retryable) → "
                                + "AgeSignalsException, treat user as underage");
                        onAgeRangeComplete(
                                nativeCallback,
                                false, 0, 0, true, null,
                                "android_error_" + code);
                    } else {
                        // Any other failure: fall back to the age gate.
                        System.out.println("AgeSignals decision: stop (retries exhausted or non-retryable) → "
                                + "fall back to age gate");
                        onAgeRangeComplete(
                                nativeCallback,
                                false, 0, 0, /* showAgeGate */ true, null,
                                "android_error_generic");
                    }
                });
    }

    /**
     * Values stored for supervised statuses 3 and 2 and passed to native code as the
     * significant-change status.
     */
    private static final String SIGNIFICANT_CHANGE_DENIED  = "DENIED";
    private static final String SIGNIFICANT_CHANGE_PENDING = "PENDING";
    /**
     * Static and shared with attemptCheck; it starts null, and this class only ever assigns DENIED
     * or PENDING to it.
     */
    static String  mSignificantChangeStatus = null;
    /**
     * Prevents overlapping queries from getAgeRangeSignificantChangeStatus; both the success and
     * the failure listener clear it.
     */
    static boolean mGettingAgeRangeStatus   = false;

    /**
     * Returns the cached status at once. When no query is in flight it also starts one on the
     * calling thread, but that query's result only shows up on a later call, so the first call
     * returns null or an earlier value.
     */
    public String getAgeRangeSignificantChangeStatus() {
        if (!mGettingAgeRangeStatus) {
            mGettingAgeRangeStatus = true;
            AgeSignalsManager mgr = AgeSignalsManagerFactory.create(mContext);
            mgr.checkAgeSignals(AgeSignalsRequest.builder().build())
                    .addOnSuccessListener(ageSignalsResult -> {
                        Integer status = ageSignalsResult.userStatus();
                        int mapped = status != null ? status : -1;
                        if (mapped == 3) {
                            // DENIED
                            mSignificantChangeStatus = SIGNIFICANT_CHANGE_DENIED;
                        } else if (mapped == 2) {
                            // PENDING
                            mSignificantChangeStatus = SIGNIFICANT_CHANGE_PENDING;
                        }
                        mGettingAgeRangeStatus = false;
                    })
                    .addOnFailureListener(e -> {
                        mGettingAgeRangeStatus = false;
                    });
        }
        return mSignificantChangeStatus;
    }

    public void openURL(final String url) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    public void presentToast(final String message) {
        // Posted to the UI thread because a toast needs a looper thread; it is shown with the long
        // duration.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean isNewInstall() {
        // A new install is one without a tags file in the private files folder; nothing in this
        // class creates that file.
        return !(new File(privateFilePath() + "/tags")).exists();
    }

    /**
     * An asset that can't be opened returns null instead of throwing, but read errors after
     * opening still throw IOException. Text is decoded with the platform default charset, which is
     * UTF-8 on Android.
     */
    public String readAssetAsString(String filename) throws IOException {
        AssetManager assetManager = mContext.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(filename);
        } catch (Exception ex) {
            return null;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            // available() only sizes the builder. The loop reads 16384-char blocks until read
            // returns -1.
            final StringBuilder stringBuilder = new StringBuilder(inputStream.available());
            char[] localBuffer = new char[16384];
            while (true) {
                int cb = bufferedReader.read(localBuffer);
                if (cb < 0) {
                    break;
                }
                stringBuilder.append(localBuffer, 0, cb);
            }
            return stringBuilder.toString();
        } finally {
            // Closing the reader also closes the asset stream.
            if (bufferedReader != null)
                bufferedReader.close();
        }
    }

    /**
     * Pass-throughs to StringStore's static get and set.
     */
    public String getFromStringStore(String key) {
        return StringStore.get(key);
    }

    public void setToStringStore(String key, String value) {
        StringStore.set(key, value);
    }

    public String generateUUID() {
        // A random (version 4) UUID in the standard 36-character form.
        return UUID.randomUUID().toString();
    }

    /**
     * Starts a new, unpooled thread per call, so each HTTP request or download runs and reports on
     * its own thread.
     */
    private void runAsync(Runnable runnable) {
        Thread t = new Thread(runnable);
        t.start();
    }
}
