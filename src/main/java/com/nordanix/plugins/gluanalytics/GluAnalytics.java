/*
 * Collects app analytics and identity data and writes each event as a JSON record to one of two
 * record streams: one for general analytics, one for PPS/DPS segmentation values. Public methods
 * build the opening part of a JSON event on the caller's thread and post it as a Message.
 * handleMessage on the analytics looper then appends the device, revenue, user and session
 * identifiers and saves the record. Session start waits for the App Set ID task, then resolves the
 * device and revenue IDs, stores them with HMAC checksums in SharedPreferences, logs the start
 * events, and schedules a 30-second heartbeat and 60-second session ID polling. Geo lookup and
 * session ID requests run on a two-thread executor and report back by posting messages or setting
 * atomic references.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.GluTLS12SocketFactory;
import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.GoogleAdvertisingIDUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * <p>Analytics handler. Public methods post messages that are processed on the handler's looper.</p>
 * <ul>
 * <li>Tracks user sessions.</li>
 * <li>Tracks revenue.</li>
 * <li>Collects stats on client machine, e.g. device manufacturer, operating system version.</li>
 * <li>Forwards performance sampling to the optional performance component.</li>
 * <li>Implements heartbeat.</li>
 * <li>Provides an interface for PPS segmentations.</li>
 * </ul>
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter
{
  // YLogger
  private final YLogger mLog=YLogger.create(getClass());

  // Analytics components.
  private final Context mApplicationContext;
  /**
   * Base geo lookup endpoint; unsync_logGeoInfoAsync adds device, player, game and revenue query
   * parameters to it before each request.
   */
  private final URL mGeoLookUpUrl;
  /**
   * Atomic because getAnalyticsDeviceIdentifier is called from any thread while the handler thread
   * sets it. The constructor may preload the stored value before its checksum is verified;
   * initializeSession replaces it with the verified or newly chosen ID.
   */
  private final AtomicReference<String> mDeviceId;
  /**
   * Starts as RevIDInfo(null,false) rather than null, so the MESSAGE_SET_REVID branch can read
   * oldRevenueId.id without a null check. initializeSession replaces it only when mRevIDEnabled is
   * true.
   */
  private final AtomicReference<RevIDInfo> mRevID;
  /**
   * Cleared at every session start and stop, and set again only from a session service response
   * delivered through MESSAGE_SET_SESSION_ID. Events logged in between carry no sess_id.
   */
  private final AtomicReference<String> mSessionID;
  /**
   * Maps an event_type to a flat key/value array that beginJsonEvent appends after all other
   * fields of that event type.
   */
  private final Map<String,String[]> mExtraFields;
  /**
   * Device fields shared by every cpu event; unsync_doAppStart clones this map before adding the
   * advertising, Android and App Set IDs.
   */
  private final Map<String,Object> mPartialCpuData;
  /**
   * Holds the opt-in flags, the checksummed device and revenue IDs, the session count, the last
   * session ID, the install flag and the last launch time.
   */
  private final SharedPreferences mSharedPrefs;
  /**
   * Receives evt, apa, cpu, pgr, mtu and perf records; saveRecord only stores a record, and flush
   * starts sending.
   */
  private final IRecordStream mAnalyticsRecordStream;
  private final String mAnalyticsStreamName;
  private final String mAppName;
  private final String mEnvironment;
  /**
   * When false, no revenue ID is generated at app start, although internal_setRevID can still set
   * one later.
   */
  private final boolean mRevIDEnabled;
  /**
   * Set by init. The handler branches, createReqIdAndForwardToGCS and setCustomProperties call it
   * directly, so init must run before any of them.
   */
  private IAnalyticsCallback mCallback;
  private List<Object> mCriticalEventList; // The game will provide this to allow critical events sent to the server even if user opted out of sharing usage data
  /**
   * Read on the caller's thread in logEvent and defaults to true when nothing is stored. Only game
   * events sent through logEvent are filtered by it.
   */
  private boolean mUsageSharing; // The user has opted to send game usage data to the server.
  private boolean mInternalTargetedAds; // Equivalent to not having opted out of EA targeted marketing.

  /**
   * This and the identifier fields below are filled only on the app-start path of
   * MESSAGE_START_SESSION_REAL. A resume reuses the values from the last start.
   */
  private String mGoogleAdvertisingId;
  /**
   * Boxed so that unknown stays null; buildSessionStartData treats null the same as not limited.
   */
  private Boolean mAdTrackingLimited;
  /**
   * True only when the limit_ad_tracking secure setting exists. The Amazon opt-out then takes
   * precedence over the Google one in SESSION_START.
   */
  private boolean mIsAmazonDevice;
  private boolean mAmazonLimitAdTracking;
  private String mAmazonAdvertisingId;

  /**
   * Written in the App Set task listener before MESSAGE_START_SESSION_REAL is posted, and null
   * when the task fails.
   */
  private String mAppSetId;
  private String mAndroidId;

  private String mut_userId; // written only on the handler thread

  /**
   * True from a session stop until the next session start. While it is true, each evt record is
   * flushed as soon as it is saved.
   */
  private final AtomicBoolean mSessionStopCalled;
  
  // Executor used for the geo lookup and session ID requests.
  private ExecutorService mExecutor;

  // Record stream for PPS events.
  private final IRecordStream mPPSRecordStream;
  /**
   * Name of the record type saved to the PPS stream.
   */
  private final String mPPSStreamName;
  /**
   * Used as the game ID in the session URL and the geo query, as st3 of p_eng and mkt events, and
   * as game_id in the penguin MTU copy.
   */
  private final String mPPSAppName;

  /**
   * Combined in buildSessionIDURL with the PPS app name and the device ID.
   */
  private final String mSessionIDBaseAddress; // V1 Base Address for Session ID REST API

  /**
   * ORPHAN_REVID is only logged while the stored session count is at or below this limit.
   */
  private long mSessionLimitOrphanEvent;
  /**
   * Shallow copy, so replacing top-level entries in the caller's map does not change the values
   * read later for segmentation.
   */
  private final Map<String,Object> mRuntimeConfig;
  /**
   * Added to perf event data as unity_ver when not empty.
   */
  private final String mUnityVersion;

  private NetworkReachability mNetworkReachability;

  /**
   * Null until a geo lookup succeeds; written from an executor thread and read by getGeoLocation
   * on any thread.
   */
  private final AtomicReference<GeoLocation> mGeoLocation;

  /**
   * Optional; every call to it is guarded by a null check.
   */
  private IPerformance mPerformance;

  /**
   * Set to null by destroy on the caller's thread; sendDataToCacheService reads it once into a
   * local variable for that reason.
   */
  private CacheService mCacheService;
  /**
   * When true, SESSION_START also includes the device boot time and two clock readings.
   */
  private final boolean mTomographyEnabled;
  /**
   * When true, internal_trackRevenueInUsd also sends a copy of each MTU event, tagged with
   * game_id, to the PPS stream.
   */
  private final boolean mSendPenguinMTU;
  private final boolean mOneWayHashUID;


  /**
   * When true, each app start launches a geo lookup on the executor.
   */
  private final boolean mSendGeoEvent;
  /**
   * Set when a session starts and cleared when it stops. Session ID responses that arrive while it
   * is false are dropped.
   */
  private boolean mut_appForeground;

  /**
   * Null until enablePinpoint is called, and cleared again by destroy.
   */
  private GluAnalyticsPinpoint mPinpointImpl;

  // Android Marketing Opt Out
  private boolean mShortcircuitEATargetedMarketing;

  // MESSAGES
  private static final String LOG_EVENT_SOURCE_CLIENT = "SDK_CUSTOM";
  /**
   * Written to each event's i field: SDK_CUSTOM for game events from logEvent, SDK_STANDARD for
   * events the SDK produces itself.
   */
  private static final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";

  /**
   * Message codes go in Message.what. The ARG1 values go in arg1 of MESSAGE_START_SESSION and tell
   * a first start (full ID setup) apart from a resume.
   */
  private static final int MESSAGE_START_SESSION=10;
  private static final int ARG1_APP_START=10;
  private static final int ARG1_APP_RESUME=20;
  private static final int MESSAGE_STOP_SESSION=20;
  private static final int MESSAGE_LOG_EVT_EVENT=30;
  private static final int MESSAGE_LOG_MTU_EVENT=40;
  private static final int MESSAGE_LOG_MTU_EVENT_TO_PENGUIN=50;
  private static final int MESSAGE_HEARTBEAT=60;
  private static final int MESSAGE_PPS_UPDATE_VALUE=80;
  private static final int MESSAGE_SET_USER_ID=130;
  private static final int MESSAGE_LOG_CPU_EVENT=140;
  private static final int MESSAGE_SET_REVID=100;
  private static final int MESSAGE_DESTROY=110;

  /**
   * Polling and response codes for the session ID service; MESSAGE_SESSION_ID is rescheduled every
   * SESSION_ID_PERIOD_MS.
   */
  private static final int MESSAGE_SESSION_ID = 160 ;
  private static final int MESSAGE_SET_SESSION_ID = 170 ;
  private static final int MESSAGE_PERFORMANCE_EVENT = 180;

  /**
   * Carries a LogEventWithGCSUser, whose user ID replaces mut_userId in the uid field.
   */
  private static final int MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER = 190;
  /**
   * Posted by the App Set ID listener to run the actual session start once the App Set ID is
   * known.
   */
  private static final int MESSAGE_START_SESSION_REAL = 200;

  /**
   * Carries a PSValueUpdate for mkt or mkt_event records, which go to the PPS stream.
   */
  private static final int MESSAGE_LOG_EVT_PINPOINT = 210;

  // Delay for heartbeat (ms).  (30 seconds)
  private static final long HEARTBEAT_PERIOD_MS=30000L;

  // Session ID Update Period
  private static final long SESSION_ID_PERIOD_MS = 60000L;

  /**
   * Key for the HMAC-SHA256 checksums stored next to the device and revenue IDs. Changing it makes
   * every stored checksum fail, so the stored IDs would be rejected and new ones chosen.
   */
  private static final String PWD_CRYPTO_CHECKSUM="appinstalled";

  // key names for shared preferences
  private static final String  SPKEY_APP_INSTALLED          ="appinstalled";
  /**
   * Device ID and its checksum; the checksum also covers the Android ID, see
   * analyticsDeviceIdentifierVerifyString.
   */
  private static final String  SPKEY_DEVICE_ID              ="analyticsDeviceIdentifier";
  private static final String  SPKEY_DEVICE_ID_CHECKSUM     ="analyticsDeviceIdentifierCheck";
  /**
   * Revenue ID, its synced flag, and a checksum over both plus the Android ID.
   */
  private static final String  SPKEY_REVID                  ="revid";
  private static final String  SPKEY_REVID_CHECKSUM         ="revidChecksum";
  private static final String  SPKEY_REVID_SYNCED           ="revidSynced";

  /**
   * Incremented once each time the session service returns a session ID that differs from the
   * stored last one.
   */
  private static final String  SPKEY_SESSION_COUNT          ="sessionCount";
  private static final String  SPKEY_SESSION_ID             ="sessionID";

  /**
   * Launch time in seconds, rewritten by unsync_cacheLaunchTime on each app start.
   */
  private static final String  SPKEY_LAST_LAUNCH_TIMESTAMP  ="lastLaunchTimestamp";

  // custom property keys
  public static final String KEY_USAGE_SHARING              ="usageSharing";

  /**
   * Pref key and custom property key for the targeted ads opt-in, which defaults to true.
   */
  public static final String KEY_INTERNAL_TARGETED_ADS      ="internalTargetedAds";

  /**
   * Immutable, so swapping one AtomicReference replaces the ID and its synced flag together.
   */
  private static class RevIDInfo
  {
    public final String id;

    // Whether this revenue ID has been synced to the Rev ID server.
    public final boolean synced;

    public RevIDInfo(String id, boolean synced)
    {
      this.id=id;
      this.synced=synced;
    }
  }

  /**
   * Immutable pair returned by getDeviceId; source is only logged and passed to onInit.
   */
  private static class DeviceIdInfo {
    public final String deviceId;

    // Where this device id came from (for diagnostics)
    public final String source;

    public DeviceIdInfo(String deviceId, String source)
    {
      this.deviceId=deviceId;
      this.source=source;
    }
  }

  /**
   * Carries a prebuilt JSON event to the handler thread. An empty userID is replaced there by
   * mut_userId for MESSAGE_PPS_UPDATE_VALUE.
   */
  private static class PSValueUpdate
  {
    public final JSONStringer json;
    public final String userID;
    public final boolean isDeviceValue;

    public PSValueUpdate(JSONStringer json, String userID, boolean isDeviceValue)
    {
      this.json=json;
      this.userID=userID;
      this.isDeviceValue=isDeviceValue;
    }
  }

  /**
   * Event whose uid comes from the GCS user ID instead of mut_userId.
   */
  private static class LogEventWithGCSUser
  {
    // json record to log
    public final JSONStringer json;
    public final String userID;
    public LogEventWithGCSUser(JSONStringer j, String u)
    {
      json = j;
      userID = u;
    }
  }

  /**
   * Runs on the caller's thread. It builds the extra-field tables and partial cpu data, reads the
   * opt-in flags from prefs, and preloads the stored device ID without checking its checksum, so
   * getAnalyticsDeviceIdentifier can return a value before the first session start.
   */
  public GluAnalytics(Context applicationContext,
                      Looper analyticsLooper,
                      String appName,
                      String environmentName,
                      String gameVersion,
                      Map<String,Object> runtimeConfig,
                      URL geoLookUpUrl,
                      String sessionIDBaseAddress,
                      SharedPreferences sharedPrefs,
                      IRecordStream analyticsRecordStream,
                      String analyticsStreamName,
                      IRecordStream ppsRecordStream,
                      String ppsStreamName,
                      String ppsAppName,
                      String osVersion,
                      String tuValue,
                      IPerformance performance,
                      long sessionLimitOrphanEvent,
                      boolean revIDEnabled,
                      boolean userIDActive,
                      boolean tomographyEnabled,
                      boolean sendPenguinMTU,
                      List<Object> criticalEventList,
                      CacheService cacheService,
                      boolean oneWayHashUID,
                      boolean sendGeoEvent)
  {
    // Binds this Handler to the analytics looper, so every handleMessage call and every unsync_
    // method it reaches run on that one thread.
    super(analyticsLooper);

    // Keeps only the application context, not the passed context, for the lifetime of this object.
    mApplicationContext=applicationContext.getApplicationContext();
    mGeoLookUpUrl=geoLookUpUrl;
    mDeviceId=new AtomicReference<String>();
    mRevID=new AtomicReference<RevIDInfo>(new RevIDInfo(null,false));
    mSessionID=new AtomicReference<String>();
    mExtraFields=buildExtraFields(appName,environmentName,gameVersion,osVersion,tuValue,runtimeConfig);
    mPartialCpuData=buildPartialCpuData(runtimeConfig);
    mSharedPrefs=sharedPrefs;
    mAnalyticsRecordStream=analyticsRecordStream;
    mAnalyticsStreamName=analyticsStreamName;
    mAppName=appName;
    mEnvironment=environmentName;
    mRevIDEnabled=revIDEnabled;
    // The config user ID is used only when userIDActive is true; otherwise it stays null until
    // setUserIdentifier is processed.
    mut_userId=userIDActive ? ConfigUtil.getString(runtimeConfig,"userIdentifier") : null;
    mSessionStopCalled=new AtomicBoolean(false);


    // Executor is used for the geo lookup and session ID requests.
    mExecutor=Executors.newFixedThreadPool(2);

    mPPSRecordStream=ppsRecordStream;
    mPPSStreamName=ppsStreamName;
    mPPSAppName=ppsAppName;

    mSessionIDBaseAddress = sessionIDBaseAddress;

    mSessionLimitOrphanEvent = sessionLimitOrphanEvent;

    mRuntimeConfig= CollectionUtil.shallowClone(runtimeConfig);

    // Null when the key is missing, which leaves perf events without unity_ver.
    mUnityVersion=ConfigUtil.getString(runtimeConfig,"unityVer",null);

    // Queried for the connection type on app start and session start.
    mNetworkReachability = new NetworkReachability( mApplicationContext );

    mGeoLocation = new AtomicReference<GeoLocation>(null);

    mPerformance = performance;
    // Performance is optional
    if (mPerformance!=null) mPerformance.internal_SetAnalytics(this);
    

    mCacheService= cacheService;

    mTomographyEnabled=tomographyEnabled;
    mSendPenguinMTU=sendPenguinMTU;

    mOneWayHashUID = oneWayHashUID;

    mSendGeoEvent = sendGeoEvent;

    mCriticalEventList = criticalEventList;

    /* Android Game Opt Out */
    mUsageSharing= mSharedPrefs.getBoolean(KEY_USAGE_SHARING,true);
    // Both opt-in flags default to true when nothing is stored.
    mInternalTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS,true);

    // Stays false until shortcircuitEATargetedMarketingOff is called; after that,
    // setCustomProperties ignores targeted ads changes.
    mShortcircuitEATargetedMarketing =false;

    // A stored value made only of '-' and '0' characters is treated as absent; see
    // isEmptyDeviceId.
    String deviceId=mSharedPrefs.getString(SPKEY_DEVICE_ID,null);
    if (!isEmptyDeviceId(deviceId))
    {
        mDeviceId.set(deviceId);
    }
  }

    /**
     * Replaces any earlier Pinpoint instance without destroying it; destroy releases the current
     * one.
     */
    public void enablePinpoint(GluEventBus eventBus) {
        mPinpointImpl = new GluAnalyticsPinpoint(eventBus, this);
    }

    ///////////
    // ASYNC //
    ///////////

    /**
     * Sends a message to start the session.
     */
    @Override
    public void init(IAnalyticsCallback callback)
    {
        // init triggers the full app-start path, including ID resolution, which a resume skips.
        mLog.i("GLUANALYTICS.INIT");
        // Assigned before the start message is posted, because the start path calls
        // mCallback.onInit and onUserIdChanged on the handler thread.
        mCallback=callback;

        // Start the session ahead of anything already queued.
        sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
    }

    /**
     * Posts MESSAGE_DESTROY, then tears down performance, cache service and Pinpoint right away on
     * the caller's thread. Messages still queued before MESSAGE_DESTROY therefore run without
     * them; sendDataToCacheService allows for a null cache service.
     */
    @Override
    public void destroy()
    {
        mLog.i("GLUANALYTICS.DESTROY");
        sendMessage(obtainMessage(MESSAGE_DESTROY));

        // stop performance from working, from non-analytics thread
        if (mPerformance!=
                null)
            mPerformance.destroy();

        if(mCacheService != null)
        {
            mCacheService.destroy();
            mCacheService = null;
        }

        if(mPinpointImpl != null) {
            mPinpointImpl.destroy();
            mPinpointImpl = null;
        }
    }

    /**
     * A resume posts MESSAGE_START_SESSION with ARG1_APP_RESUME. That path still goes through the
     * App Set lookup and logs SESSION_START, but skips device and revenue ID resolution, APP_START
     * and segmentation.
     */
    @Override
    public void onResume()
    {
        mLog.i("LIFECYCLE.RESUME");

        // Start the resumed session.
        sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));

        // performance
        if (mPerformance!=null) mPerformance.onResume();
    }

    /**
     * The stop message logs SESSION_STOP, cancels heartbeat and session polling, and flushes on
     * the handler thread.
     */
    @Override
    public void onPause()
    {
        mLog.i("LIFECYCLE.PAUSE");
        sendEmptyMessage(MESSAGE_STOP_SESSION);

        // performance
        if (mPerformance!=null) mPerformance.onPause();
    }

    /**
     * These four methods forward to the optional performance component. With none present, the
     * start/end calls do nothing, perfGetValues returns an empty PerfMeasure, and perfSampleAction
     * returns false.
     */
    @Override
    public void perfSampleStart(String sampleName, int intervalMS, Map<String,?> data) {
        if (mPerformance!=null) mPerformance.perfSampleStart(sampleName,intervalMS,data);
    }

    @Override
    public void perfSampleEnd(String sampleName,Map<String,?> data) {
        if (mPerformance!=null) mPerformance.perfSampleEnd(sampleName,data);
    }

    @Override
    public PerfMeasure perfGetValues() {
        if (mPerformance==null) return new PerfMeasure();
        else return mPerformance.perfGetValues();
    }

    @Override
    public boolean perfSampleAction(String sampleName, int flags) {
        if (mPerformance==null) return false;
        else return mPerformance.perfSampleAction(sampleName, flags);
    }

    /**
     * Game event entry point and the only logging method checked against mUsageSharing. When
     * sharing is off, the event passes only if its name is in mCriticalEventList. List.contains
     * uses equals, so with the list ["PURCHASE"], the name "PURCHASE" is sent and "purchase" is
     * dropped.
     */
    @Override
    public void logEvent(String n,
                         String st1,
                         String st2,
                         String st3,
                         Long v,
                         Long l,
                         Map<String,?> data) {
        // Opt-out if not opt in
        if (!mUsageSharing) {
            // If user is still opted out of data sharing, check list of exceptions
            if (mCriticalEventList == null ||
                    !mCriticalEventList.contains(n)) {
                // Only allow critical events.
                return;  // <<< exit
            }
        }
        // The JSON is started now with the current timestamp; identifiers are added later when the
        // handler saves it.
        sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT,
                                  beginJsonEvent("evt",n,st1,st2,st3,v,l,data,LOG_EVENT_SOURCE_CLIENT)));
    }

    /**
     * Passes the raw map; the handler wraps it as a cpu event with st1 "SDK" and flushes
     * immediately.
     */
    @Override
    public void internal_logCpuEvent(Map<String,?> data)
    {
        sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT,data));
    }

    /**
     * Same as internal_logEvent but with a BigDecimal value, which beginJsonEvent writes through
     * putIfNotNull. The usage sharing check does not apply.
     */
    @Override
    public void internal_logEvent_adImpression(String n,
                                 String st1,
                                 String st2,
                                 String st3,
                                 BigDecimal v,
                                 Long l,
                                 Map<String,?> data)
    {
        sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT,
                beginJsonEvent("evt",n,st1,st2,st3,v,l,data,LOG_EVENT_SOURCE_SDK))); // log as SDK Standard Event
    }

    /**
     * SDK event path that is not filtered by mUsageSharing, so privacy notices are sent even after
     * opting out. When no local user ID is set, a gluCentralServicesUserID entry in data becomes
     * the record's uid.
     */
    @Override
    public void internal_logEvent(String n,
                                  String st1,
                                  String st2,
                                  String st3,
                                  Long v,
                                  Long l,
                                  Map<String,?> data)
    {
        JSONStringer jss = beginJsonEvent("evt",n,st1,st2,st3,v,l,data,LOG_EVENT_SOURCE_SDK);
        // If userId is not set and GCS user id is present, override user id on server
        if (mut_userId == null || TextUtils.isEmpty(mut_userId)) {
            // The GCS user ID is only read from data; it stays inside json_data as well as
            // becoming uid.
            String glucsUserID = ConfigUtil.getString(data, "gluCentralServicesUserID");
            // If userID from gluCS exists, create uid override and send user
            if (glucsUserID != null && !TextUtils.isEmpty(glucsUserID)) {
                sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER,new LogEventWithGCSUser(jss, glucsUserID)));
                return;
            }
        }
        // otherwise the local user ID is used
        sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT,jss));
    }

    @Override
    public GeoLocation getGeoLocation()
    {
        return mGeoLocation.get();
    }

    /**
     * Builds a deterministic request ID from six values joined with no separator. String.format
     * renders a null argument as "null". The MD5 digest is written as uppercase hex with two
     * characters per byte, so a byte 0x0a becomes "0A" and the result has 32 characters.
     */
    private String buildMarketingHash(String appName, String userId, String n, String valueTypeDataType, String key, String deviceId) {

        String combinedValues = String.format("%s%s%s%s%s%s", appName, userId, n, valueTypeDataType, key, deviceId);

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update(combinedValues.getBytes());

            byte byteData[] = md.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(String.format("%02X", byteData[i]));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this branch rethrows
            // rather than recovers.
            throw Common.propagate(e);
        }
    }

    /**
     * Queues a DPS (device) or PPS (player) value update. If no request ID is given, one is
     * created and the request is forwarded to GCS through the callback.
     */
    @Override
    public void internal_updatePSValue(String userID, boolean isDeviceValue, String key, String channel, String valueTypeDataType, String value, String resultCode, String reqId)
    {
        // The value kind is written as st1: DPS for device values, PPS for player values.
        String valueTypeClassification = isDeviceValue ? "DPS" : "PPS";

        try {
            // Uses the p_eng layout: n is the key, st2 is UPDATE, st3 is the PPS app name, v is
            // the value and l is the data type.
            final JSONStringer jss =
                    beginJsonEvent("p_eng", key,valueTypeClassification, "UPDATE", this.mPPSAppName, value, valueTypeDataType, null,
                            LOG_EVENT_SOURCE_SDK);

            // An empty reqId creates the ID and also reports the request to mCallback. A non-empty
            // reqId skips the callback. Both branches compute the same hash, and only the
            // emptiness of reqId affects what happens.
            String outgoingReqID = TextUtils.isEmpty(reqId) ? createReqIdAndForwardToGCS(valueTypeClassification, userID, key, channel, valueTypeDataType, value, resultCode) :
                                                createReqId(valueTypeClassification, userID, key, valueTypeDataType, value);

            // These fields go after the extra fields from beginJsonEvent; unsync_endJsonEvent
            // appends the identifiers later.
            CollectionUtil.putIfNotEmpty(jss,"su",resultCode);
            CollectionUtil.putIfNotEmpty(jss,"c",channel);
            CollectionUtil.putIfNotEmpty(jss,"req_id",outgoingReqID);

            // send for this specific 'userId'
            sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE,new PSValueUpdate(jss,userID,isDeviceValue)));
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Marketing attribute update written to the PPS stream. Only eventType "event" produces
     * mkt_event; every other value produces mkt. mExtraFields has an entry for mkt but none for
     * mkt_event, so mkt_event records carry no extra fields.
     */
    @Override
    public void internal_pinpointAttribute(String eventType, String key, String userID, Map<String, Object> attribMap) {
        try {

            // Falls back to mut_userId as read on the caller's thread.
            String usedUserID = TextUtils.isEmpty(userID) ? mut_userId : userID;
            boolean isMktEvent = eventType.equals("event");

            final JSONStringer jss =
                    beginJsonEvent(isMktEvent ? "mkt_event" : "mkt", eventType, "MKT", "UPDATE", this.mPPSAppName, key, "string", attribMap,
                            LOG_EVENT_SOURCE_SDK);

            // The hash uses eventType where createReqId puts the key, and includes the current
            // device ID, so the same attribute yields different req_ids on different devices.
            String combinedUniqueID = buildMarketingHash(getAnalyticsApplicationName(),usedUserID,eventType,"string", key, getAnalyticsDeviceIdentifier());

            CollectionUtil.putIfNotEmpty(jss,"su","upsert");
            CollectionUtil.putIfNotEmpty(jss,"req_id",combinedUniqueID);

            // send for this specific 'userId'
            sendMessage(obtainMessage(MESSAGE_LOG_EVT_PINPOINT,new PSValueUpdate(jss,usedUserID,false)));
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Delegates to setCustomProperties, so the short-circuit flag and change-notification rules
     * apply here too.
     */
    @Override
    public void setEATargetedMarketing(boolean optIn)
    {
        Map<String,Object> adOptIn= new HashMap<>();
        adOptIn.put(KEY_INTERNAL_TARGETED_ADS,optIn);
        setCustomProperties(adOptIn);
    }

    /**
     * PPS request IDs hash the user ID with an empty device ID; DPS request IDs hash the device ID
     * with an empty user ID. For example, DPS deviceMake "X" of type string hashes appName + "" +
     * "deviceMake" + "string" + "X" + deviceId.
     */
    private String createReqId(String valueTypeClassification, String userID, String key, String valueTypeDataType, String value) {
        // PPS requests are keyed by user, DPS requests by device
        String us = valueTypeClassification.equals("PPS") ? userID : "";
        String did = !valueTypeClassification.equals("PPS") ? getAnalyticsDeviceIdentifier(): "";

        return buildMarketingHash(getAnalyticsApplicationName(), us, key, valueTypeDataType, value, did);
    }

    /**
     * Calls mCallback synchronously on whichever thread builds the update, so init must have run
     * first.
     */
    private String createReqIdAndForwardToGCS(String valueTypeClassification, String userID, String key, String channel, String valueTypeDataType, String value, String resultCode) {
        String outgoingReqID = createReqId(valueTypeClassification, userID, key, valueTypeDataType, value);
        mCallback.recordAnalyticsRequest(valueTypeClassification, key, channel,valueTypeDataType,value,resultCode,outgoingReqID);
        return outgoingReqID;
    }

    /**
     * The synced flag travels in arg1 as 1 or 0; the handler rebuilds the boolean with arg1 != 0.
     */
    @Override
    public void internal_setRevID(final String revenueId, final String platform, final boolean synced)
    {
        Map<String,Object> data = new HashMap<String,Object>();
        data.put(SPKEY_REVID,revenueId);
        data.put("initialPlatform", platform);
        sendMessage(obtainMessage(MESSAGE_SET_REVID,synced ? 1 : 0, 0,data));
    }

    /**
     * Converts to cents and queues an MTU event that is flushed as soon as the handler saves it.
     */
    @Override
    public void internal_trackRevenueInUsd(double usd, String n, String st1, String st2, Map<String,?> data)
    {
        Long usdCents = Conversion.usdToCents(usd);

        // Do not send the USD value for a 'first time' ('ft' == 1) MTU call.
        Long penguinUsdCents = usdCents;
        // Only an Integer 1 matches, because Integer.equals requires an Integer argument; a Long
        // 1L under "ft" keeps the cents value. For example, data {"ft":1} produces an MTU event
        // with no v field.
        if (data != null && data.containsKey("ft") && data.get("ft").equals(Integer.valueOf(1))) {
            penguinUsdCents = null;
        }
        // build main MTU log
        final JSONStringer jss =
                beginJsonEvent("mtu",null,n, st1, st2, penguinUsdCents, null, data,LOG_EVENT_SOURCE_SDK);

        // The penguin copy below is built from the same values but saved to the PPS stream.
        sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT,jss));

        // build penguin MTU log
        if (mSendPenguinMTU)
        {
            // Copies into a new map so that adding game_id does not change the caller's data or
            // the main MTU event.
            Map<String,Object> dataDup = CollectionUtil.createMap();
            CollectionUtil.putAll(dataDup, data);
            dataDup.put("game_id",mPPSAppName);
            final JSONStringer jssDup =
                    beginJsonEvent("mtu",null,n, st1, st2, penguinUsdCents, null, dataDup,LOG_EVENT_SOURCE_SDK);

            sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT_TO_PENGUIN,jssDup));
        }
    }

    /**
     * Adds unity_ver directly into the caller's dataMap before building the event, so the caller
     * sees that entry afterwards.
     */
    @Override
    public void internal_perfEvent(String category, String st1, String st2, String st3, String sessionId, Map<String,Object> dataMap)
    {
        // append unity version number if it is set
        if(!TextUtils.isEmpty(mUnityVersion))
        {
            dataMap.put("unity_ver", mUnityVersion);
        }
        final JSONStringer jss =
                beginJsonEvent("perf",category, st1, st2, st3, null, null, dataMap,LOG_EVENT_SOURCE_SDK);
        sendMessage(obtainMessage(MESSAGE_PERFORMANCE_EVENT,jss));
    }

    /**
     * The change is applied on the handler thread, and only a value that differs triggers
     * callbacks and segmentation.
     */
    @Override
    public void setUserIdentifier(String userId)
    {
        mLog.i("ID.USER.SET","userID",userId);
        sendMessage(obtainMessage(MESSAGE_SET_USER_ID,userId));
    }

  /**
   * Runs on the caller's thread. Each recognised key updates its field, stores it with apply, and
   * logs a PRIVACY event. A map with neither key does nothing.
   */
  @Override
  public void setCustomProperties(Map<String, Object> customProperitesMap) {

    // guard potential NPE
    if (customProperitesMap == null) return;

    // A present key whose value cannot be read as a boolean falls back to true through
    // ConfigUtil.getBoolean's default.
    if (customProperitesMap.containsKey(KEY_USAGE_SHARING)) {

      // Check user data collection permission
      mUsageSharing=ConfigUtil.getBoolean(customProperitesMap,KEY_USAGE_SHARING,true);

      // We can update this locally and persist on disk, since it is sync
      SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
      // The flag changes before the PRIVACY event is built. internal_logEvent is not filtered by
      // mUsageSharing, so the disable notice is still sent.
      prefsEditor.putBoolean(KEY_USAGE_SHARING, mUsageSharing);
      prefsEditor.apply();

      // Notify the server
      internal_logEvent(null, "PRIVACY",
          mUsageSharing ? "USAGE_SHARING_ENABLED" : "USAGE_SHARING_DISABLED", null, null, null, null);
    }

    // With the short circuit on, the whole targeted ads branch is skipped, including the stored
    // value, the server notice and the callback.
    if (customProperitesMap.containsKey(KEY_INTERNAL_TARGETED_ADS) && !mShortcircuitEATargetedMarketing) {
        // Both previous values are read before the new one is stored. Example: nothing stored and
        // the app sets false, so no callback fires. Later true is stored and false is set, so the
        // callback receives false.
        boolean hadPreviousValue=mSharedPrefs.contains(KEY_INTERNAL_TARGETED_ADS);
        boolean previousValue=mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS,true);

        // If not set, default marketing to true or equivalent to does user NOT opt out
        mInternalTargetedAds = ConfigUtil.getBoolean(customProperitesMap, KEY_INTERNAL_TARGETED_ADS, true);

        // user's decision here is sync - save targeted ads opt in value
        SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
        // A missing or unreadable value in the map counts as true, meaning not opted out.
        prefsEditor.putBoolean(KEY_INTERNAL_TARGETED_ADS, mInternalTargetedAds);
        prefsEditor.apply();

        // This DPS update is built and saved directly on the caller's thread rather than through
        // the handler, with a null user ID, and its request is reported to mCallback.
        String internalTargetedAdsStringVal = mInternalTargetedAds? "true" : "false";

        // Notify the server
        unsync_doUpdatePSValue(null, true, KEY_INTERNAL_TARGETED_ADS, null, "bool", internalTargetedAdsStringVal, "upsert");
        // The notice goes through the handler like any SDK event; unlike the DPS record just
        // before it, it is not written immediately.
        internal_logEvent(null, "PRIVACY",
            mInternalTargetedAds ? "INTERNAL_TARGETED_ADS_ENABLED" : "INTERNAL_TARGETED_ADS_DISABLED", null, null,
            null, null);

        // Notify the callback only if a previously stored value changed
        if (hadPreviousValue && (previousValue != mInternalTargetedAds)) {
            // Fires only when a stored value existed and differs from the new one.
            mCallback.internalTargetedAdsChanged(mInternalTargetedAds);
        }
    }
  }

  /**
   * Reads the stored flags rather than the fields, with true as the default for each. While the
   * short circuit is on, internalTargetedAds is always reported as false.
   */
  @Override
  public Map<String, Object> getCustomProperties() {
    boolean tempUsageSharing = mSharedPrefs.getBoolean(KEY_USAGE_SHARING, true);
    boolean tempTargetedAds = mSharedPrefs.getBoolean(KEY_INTERNAL_TARGETED_ADS, true);
    if (mShortcircuitEATargetedMarketing) {
        tempTargetedAds = false;
    }
    Map<String,Object> customPropertyMap= new HashMap<>();
    customPropertyMap.put(KEY_USAGE_SHARING,tempUsageSharing);
    customPropertyMap.put(KEY_INTERNAL_TARGETED_ADS,tempTargetedAds);
    return customPropertyMap;
  }

    /**
     * May return the unverified preloaded value before the first app start, or null if none was
     * stored.
     */
    @Override
    public String getAnalyticsDeviceIdentifier()
    {
        return mDeviceId.get();
    }

    @Override
    public String getRevenueIdentifier()
    {
        // mRevID starts with a non-null holder, so this returns null only while no revenue ID has
        // been set.
        RevIDInfo revID=mRevID.get();
        return revID!=null ? revID.id : null;
    }

    @Override
    public String getSessionIdentifier()
    {
        return mSessionID.get();
    }

  /**
   * Dispatches on m.what. Every branch runs on the analytics looper, which is what lets the
   * unsync_ methods and mut_ fields go without locks. Unknown codes are logged as errors.
   */
  @Override
  public void handleMessage(Message m)
    {
        // Session start happens in two steps: first the App Set ID is requested asynchronously,
        // then its listener posts MESSAGE_START_SESSION_REAL to the front of the queue.
        if (m.what==MESSAGE_START_SESSION)
        {
            mLog.i("GLUANALYTICS.MESSAGE_START_SESSION");

            // The listener runs on the Task's default callback executor, not on this handler. It
            // therefore only sets mAppSetId and posts a message.
            Task<AppSetIdInfo> appSetIdInfoTask = AppSet.getClient(mApplicationContext).getAppSetIdInfo();
            // arg1 is copied because the Message is recycled once handleMessage returns, before
            // the listener fires.
            final int msgArg1 = m.arg1;
            appSetIdInfoTask.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                @Override
                public void onComplete(Task<AppSetIdInfo> task) {
                    // A failed task leaves mAppSetId null, which drops the ASID option from device
                    // ID selection and app_set_id from the events.
                    if (task.isSuccessful()) {
                        mAppSetId = task.getResult().getId();
                    }
                    else {
                        mLog.i("GLUANALYTICS.MESSAGE_START_SESSION.ERROR", "e", task.getException().getMessage());
                        mAppSetId = null;
                    }
                    //Continue with sending MESSAGE_START_SESSION_REAL
                    sendMessageAtFrontOfQueue(obtainMessage(MESSAGE_START_SESSION_REAL,msgArg1,0));
                }
            });
        }
        else if (m.what==MESSAGE_START_SESSION_REAL)
        {
            // Runs for both app start and resume and resets the per-session state before logging
            // SESSION_START.
            mLog.i("GLUANALYTICS.MESSAGE_START_SESSION_REAL");
            // foreground flag
            mut_appForeground = true;

            // reset session ID
            mSessionID.set(null);

            // set resumed session here if stopped before
            mSessionStopCalled.set(false);

            // Only the initial start reads the advertising and Android IDs, resolves device and
            // revenue IDs, logs APP_START and segmentation, and notifies onUserIdChanged.
            if (m.arg1==ARG1_APP_START)
            {
                mLog.i("GLUANALYTICS.appStart");

                // Initialize information used by both session start data and device ID creation.
                AnalyticsData.AdvertisingIdInfo idInfo=GoogleAdvertisingIDUtil.getAdvertisingIdInfo(mApplicationContext);
                // When advertising ID info is unavailable, the previous values stay, which on the
                // first start means null.
                if (idInfo!=null)
                {
                    mGoogleAdvertisingId=upperCase(idInfo.advertisingId);
                    mAdTrackingLimited=idInfo.adTrackingLimited;
                }
                // Uppercased so stored IDs and checksums compare the same regardless of the
                // platform's case.
                mAndroidId=upperCase(AnalyticsData.getAndroidId(mApplicationContext));

                // Capture Amazon ad id
                mIsAmazonDevice = false;
                // Settings.Secure.getInt throws SettingNotFoundException when limit_ad_tracking is
                // absent. Its presence is what marks an Amazon device; the catch resets all three
                // Amazon fields.
                try
                {
                    ContentResolver resolver = mApplicationContext.getContentResolver();
                    mAmazonLimitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0;
                    mAmazonAdvertisingId = Settings.Secure.getString(resolver, "advertising_id");
                    mIsAmazonDevice = true;
                }
                catch (Settings.SettingNotFoundException e)
                {
                    mIsAmazonDevice = false;
                    mAmazonAdvertisingId = null;
                    mAmazonLimitAdTracking =false;
                }

                // resolve device ID and revenue ID
                String revID = initializeSession();

                // Runs after initializeSession so that APP_START, cpu, apa and the geo query carry
                // the resolved device and revenue IDs.
                unsync_doAppStart();
                // Passing true sends the device segmentation values too; they are sent only on app
                // start, while user values are also resent when the user ID changes.
                unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, true);
                // Reports the configured user ID together with the new revenue ID, which is null
                // when revenue IDs are disabled.
                mCallback.onUserIdChanged(mut_userId, revID);
                sendDataToCacheService();
            }

            // log all basic information about device in standard pair format
            Long[] bootTimes=new Long[2];
            // bootTimes is filled by getDeviceBootTimeSec only when tomography is on. Otherwise
            // both elements stay null and the realtime and monotonicRaw keys are left out.
            Long bootTimeSec=null;

            if (mTomographyEnabled) {
                bootTimeSec = AnalyticsData.getDeviceBootTimeSec(bootTimes);
            }

            // Logged on every start and resume, with the identifiers captured at the last app
            // start.
            unsync_doLogEvent("evt","SESSION_START","APP","SESSION_START",null,null,null,
                              buildSessionStartData(mAndroidId,
                                                    mGoogleAdvertisingId,
                                                    mAppSetId,
                                                    mIsAmazonDevice,
                                                    mAmazonLimitAdTracking,
                                                    mAdTrackingLimited,
                                                    mNetworkReachability.getNetworkType(),
                                                    bootTimeSec,
                                                    bootTimes[0],
                                                    bootTimes[1]));

            // Good practice to send heartbeat right after session start
            unsync_heartbeat();

            // start logging session ID
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
        }
        else if (m.what==MESSAGE_STOP_SESSION)
        {
            // The order matters. SESSION_STOP is logged while the session ID is still set, the
            // queues are flushed, and only then are the stop flag set and the ID cleared.
            unsync_doStopSession();

            // flush on same thread
            unsync_flushNow();

            // set the stop flag for future event as well before we invoke event
            mSessionStopCalled.set(true);

            // Execution guarantees serial operation thus it should be okay for now to reset the value to NULL here
            mSessionID.set(null);

            // ping the session service, discarding the result
            unsync_sessionID(getAnalyticsDeviceIdentifier(), true);

            // app is in background
            mut_appForeground = false;
        }
        else if (m.what==MESSAGE_LOG_EVT_EVENT)
        {
            // Uses mut_userId as uid, read here on the handler thread.
            unsync_endJsonEventAndLog(mAnalyticsRecordStream,mAnalyticsStreamName,(JSONStringer)m.obj);

            // After a stop, records are sent at once instead of waiting for the next heartbeat
            // flush, which is cancelled while the app is stopped.
            if (mSessionStopCalled.get())
            {
                // flush on the same thread
                unsync_flushNow();
            }
        }
        else if (m.what==MESSAGE_LOG_EVT_EVENT_WITH_GCS_USER)
        {
            // The null check covers a message posted without an object; such a message is ignored.
            LogEventWithGCSUser logEventWithGCSUser = (LogEventWithGCSUser)m.obj;
            if (logEventWithGCSUser != null) {
                unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, logEventWithGCSUser.json, logEventWithGCSUser.userID);

                if (mSessionStopCalled.get()) {
                    // flush on the same thread
                    unsync_flushNow();
                }
            }
        }
        else if (m.what==MESSAGE_PPS_UPDATE_VALUE)
        {
            // An empty user ID in the update falls back to the current mut_userId at handling
            // time.
            PSValueUpdate psValueUpdate=(PSValueUpdate)m.obj;
            String uid = (!TextUtils.isEmpty(psValueUpdate.userID)) ? psValueUpdate.userID : mut_userId;
            // Logs an error when the needed user or device ID is empty; the record is saved in
            // either case.
            unsync_assertCanUpdatePSValue(uid,psValueUpdate.isDeviceValue,psValueUpdate.json);
            unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, psValueUpdate.json, uid);
            // PPS records are flushed one by one rather than with the heartbeat.
            mPPSRecordStream.flush();
        }
        else if (m.what==MESSAGE_LOG_EVT_PINPOINT)
        {
            // Pinpoint updates already resolved their user ID on the caller's thread, so no
            // fallback is applied here.
            PSValueUpdate psValueUpdate=(PSValueUpdate)m.obj;
            unsync_assertCanUpdatePSValue(psValueUpdate.userID,psValueUpdate.isDeviceValue,psValueUpdate.json);
            unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, psValueUpdate.json, psValueUpdate.userID);
            mPPSRecordStream.flush();
        }
        else if (m.what==MESSAGE_LOG_MTU_EVENT)
        {
            // Revenue events are saved to the analytics stream and both streams are flushed at
            // once.
            JSONStringer jss=(JSONStringer)m.obj;

            // write to local database directly
            unsync_endJsonEventAndLog(mAnalyticsRecordStream,mAnalyticsStreamName,jss);

            // start sending immediately
            unsync_flushNow();
        }
        else if (m.what==MESSAGE_LOG_MTU_EVENT_TO_PENGUIN)
        {
            // The penguin copy is closed with the same identifiers but saved to the PPS stream.
            JSONStringer jss=(JSONStringer)m.obj;
            try
            {
                // Uses the handler's current mut_userId, not a user ID captured when the event was
                // built.
                unsync_endJsonEvent(jss,mut_userId);
                String recordString=jss.toString();

                // save record directly to PPS stream and start sending
                mPPSRecordStream.saveRecord(mPPSStreamName,recordString);
                mPPSRecordStream.flush();
            }
            catch (JSONException e)
            {
                throw Common.propagate(e);
            }
        }
        else if (m.what==MESSAGE_PERFORMANCE_EVENT)
        {
            // Performance events are flushed as soon as they are saved.
            unsync_endJsonEventAndLog(mAnalyticsRecordStream,mAnalyticsStreamName,(JSONStringer)m.obj);
            unsync_flushNow();
        }
        else if (m.what==MESSAGE_HEARTBEAT)
        {
            // Each heartbeat logs pgr, schedules the next one in 30 seconds and flushes.
            unsync_heartbeat();
        }
        else if (m.what==MESSAGE_SESSION_ID)
        {
            // Polls again and schedules the next poll; unsync_doStopSession cancels this chain.
            unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
        }
        else if (m.what==MESSAGE_SET_SESSION_ID)
        {
            // Session ID updates only matter while the app is in the foreground
            if (mut_appForeground) {

                // Only the handler thread writes mSessionID here, so the getAndSet below compares
                // against the latest value.
                String newSessionID = (String)m.obj;

                // check for session ID
                String oldSessionID = mSessionID.getAndSet(newSessionID);
                // Callbacks and the cache service are told only when the ID actually changes, not
                // on every 60-second poll that repeats it.
                if (!TextUtils.equals(newSessionID,oldSessionID))
                {
                    mLog.i("ID.SESSION.SET", "sessionID", newSessionID);
                    // notify callback
                    mCallback.onUpdateSessionId();

                    sendDataToCacheService();
                }

                // read last known sessionId
                String lastSessionId = readLastSessionID( mSharedPrefs );
                // Compares with the stored last session ID, so a session ID seen before a restart
                // is not counted twice.
                if( !TextUtils.equals( newSessionID , lastSessionId ) )
                {
                    writeLastSessionID( mSharedPrefs , newSessionID );
                    // Example: stored "A", count 3, response "B" gives count 4 and stores "B";
                    // later polls returning "B" leave the count at 4.
                    writeSessionCount( mSharedPrefs , (readSessionCount(mSharedPrefs)+1));
                }

            }
        }

        else if (m.what==MESSAGE_SET_REVID)
        {
            @SuppressWarnings("unchecked")
            Map<String,Object> data = (Map<String,Object>)m.obj;
            // Map keys match the ones written by internal_setRevID.
            String revenueId = (String)data.get(SPKEY_REVID);
            String platform = (String)data.get("initialPlatform");
            boolean synced = m.arg1 != 0;

            // An empty revenue ID is rejected before anything is replaced.
            if (TextUtils.isEmpty(revenueId))
            {
                mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");
                return;
            }

            // The new ID is set before the equality check. Resending the same ID with a different
            // synced flag therefore updates the in-memory flag but skips persisting and the orphan
            // check.
            RevIDInfo oldRevenueId = mRevID.getAndSet(new RevIDInfo(revenueId, synced));

            // Nothing to do if the revenue ID hasn't changed.
            if (TextUtils.equals(revenueId,oldRevenueId.id))
            {
                return;
            }

            // Update cache service
            sendDataToCacheService();

            // persist the new revenue ID
            writeRevID(mSharedPrefs, revenueId, synced, mAndroidId);

            // ORPHAN_REVID reports the old ID only when it existed, was unsynced, the new one is
            // synced, and the session count is within mSessionLimitOrphanEvent. Example: old
            // "ABC_123" unsynced, new ID synced, count 2, limit 3, so the event is logged with
            // revid "ABC_123".
            mLog.i("ID.REVID.SET", "revID", revenueId, "synced", synced);

            // orphan events are only sent during the first sessions
            boolean processOrphanRecords = readSessionCount(mSharedPrefs) <= mSessionLimitOrphanEvent;
            // Send orphan event back to the server.
            if (!TextUtils.isEmpty(oldRevenueId.id) && !oldRevenueId.synced && synced && processOrphanRecords) {
                mLog.i("ID.REVID.ORPHAN", "revID", revenueId, "oldRevID", oldRevenueId.id);

                // The orphan event is logged after mRevID was replaced, so its top-level revid
                // field carries the new ID while json_data holds the old one.
                Map<String,Object> orphanData = new HashMap<String,Object>();
                orphanData.put("revid",oldRevenueId.id);
                orphanData.put("initialPlatform", platform);
                unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null, orphanData);
            }
        }
        else if (m.what==MESSAGE_DESTROY)
        {
            //destroy logic is all in callback to avoid http timeout block
            mCallback.onDestroy();
            // No session ID request follows, so the executor's threads can end.
            removeMessages(MESSAGE_SESSION_ID);
            // shutdown lets already submitted geo and session requests finish and accepts no new
            // tasks.
            mExecutor.shutdown();
        }
            else if (m.what==MESSAGE_SET_USER_ID)
            {
                // The new value is stored even when equal, but callbacks, segmentation and cache
                // updates happen only on a change.
                String completedUserId = (String) m.obj;
                String oldUserId = mut_userId;
                mut_userId=completedUserId;
                // TextUtils.equals treats two nulls as equal, so clearing an already empty user ID
                // does nothing further.
                if (!TextUtils.equals(completedUserId,oldUserId)) {
                    mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());
                    // Update user segmentation whenever userID is updated through init or setUserIdentifier.
                    unsync_logDefaultSegmentationValues(completedUserId,mRuntimeConfig,false);

                    // update cache service
                    sendDataToCacheService();
                }
            }
        else if (m.what==MESSAGE_LOG_CPU_EVENT)
        {
            // The raw map from internal_logCpuEvent becomes json_data, and cpu gets the extended
            // extra fields.
            unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, (Map<String,?>)m.obj);
            unsync_flushNow();
        }
        else
        {
            // Unknown codes are only logged; the message is otherwise ignored.
            mLog.e("ASYNC.MESSAGE.ERROR","m","Unknown message","v",m.what);
        }

    }

    ///////////////
    // ASYNC API //
    ///////////////

    private static String[] flatten(Map<String,String> pairs)
    {
        // Turns a map into alternating keys and values in iteration order; for example,
        // {"env":"prod"} becomes ["env","prod"]. beginJsonEvent reads it back in pairs.
        String[] elements=new String[pairs.size()*2];
        int i=0;
        for (Map.Entry<String,String> pair : pairs.entrySet()) {
            elements[i++]=pair.getKey();
            elements[i++]=pair.getValue();
        }
        return elements;
    }


    /////////////
    // HELPERS //
    /////////////

    // DEVICE AND REVENUE IDS (sync)

    private static String upperCase(String id)
    {
        // Locale.ENGLISH keeps case mapping independent of the device locale, so stored IDs and
        // checksums match across locale changes.
        return id!=null ? id.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * <pre>
     * Get device's unique device Id. A valid ID stored in shared preferences is used first.
     * Otherwise the order of ID selection is:
     *   GoogleAdvertisingId
     *   AmazonAdvertisingId  (prefixed with AMID-)
     *   AppSetId             (prefixed with ASID-)
     *   AndroidId
     *   RandomUUID           (prefixed with UUID-)
     *
     * The selected ID is written to shared preferences together with a checksum.
     * </pre>
     */
    private static DeviceIdInfo getDeviceId(SharedPreferences prefs, String googleAdvertisingId, String androidID,
                                            String appSetID,String amazonAdvertisingId, String randomUUID)
    {
        // read the id if we have it saved and its checksum is valid
        String deviceId=readAnalyticsDeviceIdentifier(prefs, androidID);
        // A stored ID whose checksum matches the current Android ID wins over every freshly read
        // identifier.
        if (!isEmptyDeviceId(deviceId))
        {
            return new DeviceIdInfo(upperCase(deviceId), "sharedPreferences");
        }

        // The first non-empty candidate in priority order is used; Amazon, App Set and UUID values
        // get prefixes that identify where they came from.
        String source="none";
        if (!isEmptyDeviceId(googleAdvertisingId))
        {
            deviceId=googleAdvertisingId;
            source="googleAdvertisingID";
        }
        else if (!isEmptyDeviceId(amazonAdvertisingId))
        {
            deviceId = "AMID-" + amazonAdvertisingId;
            source="amazonId";
        }
        else if (!isEmptyDeviceId(appSetID))
        {
            deviceId = "ASID-" + appSetID;
            source="appSetId";
        }
        else if (!isEmptyDeviceId(androidID))
        {
            deviceId=androidID;
            source="androidID";
        }
        else if (!isEmptyDeviceId(randomUUID))
        {
            deviceId="UUID-"+randomUUID;
            source="uuid";
        }
        else
        {
            // With every candidate empty, null is written, which removes the stored ID and
            // checksum.
            deviceId=null;
        }

        // write the deviceId for the future
        String upperDeviceId=upperCase(deviceId);
        // The uppercased value is what gets checksummed and stored, so later reads verify against
        // the same text.
        writeAnalyticsDeviceIdentifier(prefs, upperDeviceId, androidID);

        return new DeviceIdInfo(upperDeviceId,source);
    }

    /**
     * Reads the stored revenue ID, or creates one from the device ID and stores it.
     */
    private static RevIDInfo getRevID(SharedPreferences prefs, String deviceId, String androidId)
    {
        // A stored ID is reused only if its checksum verifies against the current Android ID.
        RevIDInfo revID=readRevID(prefs, androidId);
        if (revID !=null && !(TextUtils.isEmpty(revID.id)))
            return revID;

        // Example: device ID "ABC" at 123 seconds gives "ABC_123", marked unsynced until
        // internal_setRevID reports otherwise.
        revID=new RevIDInfo(String.format(Locale.ENGLISH, "%s_%d",deviceId,timestampSec()),false);

        // write revenueID for the future
        writeRevID(prefs, revID.id, revID.synced, androidId);

        return revID;
    }

    /**
     * Returns true if the device ID is null or consists only of '-' and '0' characters.
     */
    private static boolean isEmptyDeviceId(String deviceId) {
        // Removes every '-' and '0' and checks what is left, so "", "0" and "0-0" all count as
        // empty, while "0A" does not.
        return deviceId == null || deviceId.replaceAll("[-0]","").length() == 0;
    }

    // DEVICE ID PERSISTED STORAGE (sync)

    private static String analyticsDeviceIdentifierVerifyString(String analyticsDeviceIdentifier, String androidId) {
        // A null Android ID is treated as an empty string, so the checksum still works; it then
        // covers the device ID alone.
        if (androidId==null) androidId="";
        return analyticsDeviceIdentifier+androidId;
    }

    private static String readAnalyticsDeviceIdentifier(SharedPreferences prefs, String androidId)
    {
        // Both keys must exist; a missing value or a failed checksum makes the caller pick a new
        // ID.
        String analyticsDeviceIdentifier=prefs.getString(SPKEY_DEVICE_ID,null);
        String analyticsDeviceIdentifierCheck=prefs.getString(SPKEY_DEVICE_ID_CHECKSUM,null);
        if (analyticsDeviceIdentifier==null || analyticsDeviceIdentifierCheck==null) return null;
        // The checksum includes the Android ID, so when that ID changes, the stored device ID is
        // rejected and a new one is selected.
        String correctValue=hmacSHA256(analyticsDeviceIdentifierVerifyString(analyticsDeviceIdentifier,androidId),PWD_CRYPTO_CHECKSUM);
        if (!correctValue.equalsIgnoreCase(analyticsDeviceIdentifierCheck))
        {
            return null;
        }
        return analyticsDeviceIdentifier;
    }


    private static void writeAnalyticsDeviceIdentifier(SharedPreferences prefs, String analyticsDeviceIdentifier, String androidId)
    {
      SharedPreferences.Editor editor = prefs.edit();

      // A null ID removes both keys so no stale checksum stays behind.
      if (analyticsDeviceIdentifier==null) {
          editor
                  .remove(SPKEY_DEVICE_ID)
                  .remove(SPKEY_DEVICE_ID_CHECKSUM);
      } else {
          String checkValue=hmacSHA256(analyticsDeviceIdentifierVerifyString(analyticsDeviceIdentifier,androidId),PWD_CRYPTO_CHECKSUM);
          // use editor to store device ID value
          editor
                  .putString(SPKEY_DEVICE_ID, analyticsDeviceIdentifier)
                  .putString(SPKEY_DEVICE_ID_CHECKSUM,checkValue);
      }

      // apply
      editor.apply();
    }


    // REVENUE ID PERSISTED STORAGE (sync)


    private static String revIDVerifyString(String revenueId, boolean revenueIdSynced, String deviceId)
    {
        // Example: ID "ABC_123", synced true and Android ID "X" give "ABC_123-true-X". A null
        // Android ID becomes "".
        return String.format("%s-%s-%s",revenueId,revenueIdSynced,deviceId != null ? deviceId : "");
    }

    /**
     * Callers pass mAndroidId as deviceId, so the checksum binds the revenue ID to the Android ID.
     */
    private static RevIDInfo readRevID(SharedPreferences prefs, String deviceId)
    {
        String revenueId=prefs.getString(SPKEY_REVID,null);
        // The synced flag is part of the checksum, so changing it alone in prefs invalidates the
        // stored revenue ID.
        boolean revenueIdSynced=prefs.getBoolean(SPKEY_REVID_SYNCED, false);
        String revenueIdCheck=prefs.getString(SPKEY_REVID_CHECKSUM,null);

        if (revenueId==null || revenueIdCheck==null) return null;
        String correctValue=hmacSHA256(revIDVerifyString(revenueId,revenueIdSynced,deviceId),PWD_CRYPTO_CHECKSUM);
        if (!correctValue.equalsIgnoreCase(revenueIdCheck))
        {
            return null;
        }
        return new RevIDInfo(revenueId,revenueIdSynced);
    }

    /**
     * A null ID removes all three keys; otherwise all three are written in one apply.
     */
    private static void writeRevID(SharedPreferences prefs, String revenueId, boolean revenueIdSynced, String deviceId)
    {
        SharedPreferences.Editor editor = prefs.edit();

        if (revenueId==null){
            editor
                    .remove(SPKEY_REVID)
                    .remove(SPKEY_REVID_CHECKSUM)
                    .remove(SPKEY_REVID_SYNCED);
        } else {
            String checkValue = hmacSHA256(revIDVerifyString(revenueId, revenueIdSynced, deviceId), PWD_CRYPTO_CHECKSUM);

            // use editor to store revid value
            editor
                    .putString(SPKEY_REVID, revenueId)
                    .putBoolean(SPKEY_REVID_SYNCED,revenueIdSynced)
                    .putString(SPKEY_REVID_CHECKSUM, checkValue);
        }

        // apply at the end
        editor.apply();
    }

    // SESSION COUNT

    private static void writeSessionCount(SharedPreferences prefs, long c)
    {
        // use editor to store existing value
        SharedPreferences.Editor editor = prefs.edit();
        // Stored with apply, so the in-memory value updates at once and disk writes happen in the
        // background.
        editor.putLong(SPKEY_SESSION_COUNT,c);
        editor.apply();
    }

    public static long readSessionCount(SharedPreferences prefs)
    {
        // Returns 0 before any session ID has been counted.
        return prefs.getLong(SPKEY_SESSION_COUNT,0);
    }

    // READ/WRITE LAST SESSION ID

    public static void writeLastSessionID(SharedPreferences prefs , String sessionID)
    {
        // use editor to store existing value
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SPKEY_SESSION_ID,sessionID);
        editor.apply();
    }

    public static String readLastSessionID(SharedPreferences prefs)
    {
        // Defaults to "", which never equals a non-null session ID in the comparison that
        // increments the count.
        return prefs.getString(SPKEY_SESSION_ID,"");
    }


    // CRYPTO

  private static String hmacSHA256(String message, String password)
  {
    // Both strings are encoded as UTF-8, and both byte arrays are zeroed in finally whether or not
    // hashing succeeds.
    byte[] keyBytes=password.getBytes(Charset.forName("UTF-8"));
    byte[] messageBytes=message.getBytes(Charset.forName("UTF-8"));
    // 32 bytes is the HMAC-SHA256 output length that Crypto.hmacSHA256 writes into.
    byte[] mdBytes=new byte[32];
    try
    {
        Crypto.hmacSHA256(messageBytes,0,messageBytes.length,keyBytes,mdBytes,0);
    }
    catch (InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e)
    {
        throw Common.propagate(e);
    }
    finally
    {
      // clear out password and message bytes from memory
      Arrays.fill(keyBytes,(byte)0);
      Arrays.fill(messageBytes,(byte)0);
    }
    // The text is uppercased; readers compare it with equalsIgnoreCase anyway.
    return upperCase(Common.printBytes(mdBytes,0,32));
  }

    /**
     * Builds the per-event-type tables of fields appended at the end of events. Values that are
     * empty or missing are left out, so the arrays differ by configuration.
     */
    private static Map<String,String[]> buildExtraFields(String appName,
                                                         String environmentName,
                                                         String gameVersion,
                                                         String osVersion,
                                                         String tuValue,
                                                         Map<String,Object> runtimeConfig)
    {
        // Extra fields appended to events of type apa, evt, mtu, pgr, perf, cpu,
        // and (PPS fields) p_eng, glu_id, mkt.

        // Default fields
        Map<String,String> defaultFields= CollectionUtil.createMap();


        // The runtime config supplies the SDK and app version fields; gameVersion becomes v_min.
        CollectionUtil.putIfNotEmpty(defaultFields,  "kt_v", ConfigUtil.getString(runtimeConfig,"longSdkVersion"));
        CollectionUtil.putIfNotEmpty(defaultFields,  "v_maj",ConfigUtil.getString(runtimeConfig, "applicationVersion"));
        CollectionUtil.putIfNotEmpty(defaultFields,  "v_min",gameVersion);
        CollectionUtil.putIfNotEmpty(defaultFields,  "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
        CollectionUtil.putIfNotEmpty(defaultFields, "game_name", appName);
        CollectionUtil.putIfNotEmpty(defaultFields, "env", environmentName);

        // apa, evt, mtu, pgr, perf get the default fields
        Map<String,String[]> fields=CollectionUtil.createMap();
        // All five event types share one array instance, which must not be modified.
        String[] evtNames=new String[]{"apa","evt","mtu","pgr","perf"};
        String[] defaultArray=flatten(defaultFields);
        for (String evtName : evtNames) fields.put(evtName,defaultArray);

        // cpu gets the default fields plus device information
        Map<String,String> cpuAllFields=CollectionUtil.shallowClone(defaultFields);
        // Adds device details on top of a copy of the default fields, so only cpu events carry
        // them.
        CollectionUtil.putIfNotEmpty(cpuAllFields,"os", ConfigUtil.getString(runtimeConfig,"osVersion"));
        CollectionUtil.putIfNotEmpty(cpuAllFields,"d", ConfigUtil.getString(runtimeConfig,"deviceModel"));
        CollectionUtil.putIfNotEmpty(cpuAllFields,"m", ConfigUtil.getString(runtimeConfig,"deviceManufacturer"));
        CollectionUtil.putIfNotEmpty(cpuAllFields,"c", ConfigUtil.getString(runtimeConfig,"carrierName"));
        fields.put("cpu",flatten(cpuAllFields));

        // PPS Request fields
        Map<String,String> ppsFieldLists = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(ppsFieldLists, "os", osVersion);
        CollectionUtil.putIfNotEmpty(ppsFieldLists, "game_name", appName);
        CollectionUtil.putIfNotEmpty(ppsFieldLists, "env", environmentName);
        CollectionUtil.putIfNotEmpty(ppsFieldLists, "tu", tuValue);

        // p_eng, glu_id and mkt share one array with PPS-specific fields rather than the defaults.
        String[] ppsFieldsArray = flatten(ppsFieldLists);

        // Default PPS json
        fields.put("p_eng",ppsFieldsArray);

        // Default Glucs
        fields.put("glu_id",ppsFieldsArray);

        // Default EA Marketing
        fields.put("mkt", ppsFieldsArray);

        return fields;
    }

    /**
     * Builds cpu-only device data once; unsync_doAppStart clones it for each app start.
     */
    private static Map<String,Object> buildPartialCpuData(Map<String,Object> runtimeConfig)
    {
        Map<String,Object> partialFields= CollectionUtil.createMap();

        CollectionUtil.putIfNotEmpty(partialFields,"p", ConfigUtil.getString(runtimeConfig,"deviceName"));

        // Tier fallback details are only added when a tier exists and the fallback flag is set.
        Long deviceTier=ConfigUtil.getNullableLong(runtimeConfig,"deviceTier",null);
        if (deviceTier!=null)
        {
            partialFields.put("tier",deviceTier);
            boolean fallback=ConfigUtil.getBoolean(runtimeConfig,"deviceTierFallback");
            if (fallback) {
                partialFields.put("tierfb", 1);
                CollectionUtil.putIfNotEmpty(partialFields,"gpuv", ConfigUtil.getString(runtimeConfig,"gpuDeviceVendor"));
                CollectionUtil.putIfNotEmpty(partialFields,"gpur", ConfigUtil.getString(runtimeConfig,"gpuDeviceName"));
                CollectionUtil.putIfNotNull(partialFields,"cores", ConfigUtil.getNullableLong(runtimeConfig,"cpuCoreCount",null));
            }
        }
        CollectionUtil.putIfNotEmpty(partialFields,"ln", ConfigUtil.getString(runtimeConfig,"localeLanguageCode"));

        // Joins the ABI list with commas; for example ["arm64-v8a","armeabi-v7a"] becomes
        // "arm64-v8a,armeabi-v7a".
        List<Object> abis= ConfigUtil.getList(runtimeConfig,"supportedABIs");
        if (abis!=null) {
            boolean firstElement=true;
            StringBuilder allABIs=new StringBuilder();
            for (Object abi : abis) {
                if (!firstElement) allABIs.append(",");
                allABIs.append(abi.toString());
                firstElement=false;
            }
            CollectionUtil.putIfNotEmpty(partialFields,"abi",allABIs.toString());
        }

        return partialFields;
    }

    /**
     * Builds all SESSION_START data.
     */
    private static Map<String,Object> buildSessionStartData(String androidId,
                                                            String googleAdvertisingId,
                                                            String appSetId,
                                                            Boolean isAmazonDevice,
                                                            Boolean amazonLimitAdTracking,
                                                            Boolean adTrackingLimited,
                                                            String networkType,
                                                            Long deviceBootTimeSec,
                                                            Long realTimeMicrosec,
                                                            Long monotonicRawMicrosec)

    {
        // Add Advertising ID in session start
        Map<String,Object> data = CollectionUtil.createMap();
        // Empty identifiers are left out; opt_out is added only as described below.
        CollectionUtil.putIfNotEmpty(data,"idfa",googleAdvertisingId);
        // Add Android ID
        CollectionUtil.putIfNotEmpty(data,"android_id",androidId);
        // Add App Set ID
        CollectionUtil.putIfNotEmpty(data,"app_set_id",appSetId);

        // Add Ad Tracking Boolean
        if(isAmazonDevice)
        {
            // On an Amazon device the Amazon flag decides opt_out as 1 or 0. Otherwise opt_out is
            // written only as 1, when Google reports limited tracking, and a null Google flag
            // leaves it out.
            data.put("opt_out", amazonLimitAdTracking ? 1 : 0);
        }
        else if(adTrackingLimited!=null && adTrackingLimited)
        {
            data.put("opt_out", 1);
        }

        // Each boot-time value is written only when set, so with tomography off none of the three
        // appear.
        CollectionUtil.putIfNotEmpty(data,"conn_type",networkType);
        if (deviceBootTimeSec != null) data.put("deviceBootTimeSec", deviceBootTimeSec);
        if (realTimeMicrosec != null) data.put("realtime", realTimeMicrosec);
        if (monotonicRawMicrosec != null) data.put("monotonicRaw", monotonicRawMicrosec);

        // build and send
        return data;
    }

    /**
     * Resolves the device ID and (optionally) the revenue ID and notifies the callback.
     * Returns the revenue ID, or null if revenue IDs are disabled.
     */
    private String initializeSession() {

        // A random UUID is generated on every app start, but it is used only when no stored or
        // hardware identifier qualifies.
        String cleanUUID = UUID.randomUUID().toString();

        // Get device ID
        DeviceIdInfo deviceIDInfo = getDeviceId(mSharedPrefs,
                mGoogleAdvertisingId,
                mAndroidId,
                mAppSetId,
                mAmazonAdvertisingId,
                cleanUUID);

        // Set before any event of this start is built, so the events carry the resolved ID.
        mDeviceId.set(deviceIDInfo.deviceId);

        // Reported after the device ID is known.
        if (mPerformance!=null) mPerformance.internal_LogLaunchOverhead();

        // Revenue ID is optional
        String revID=null;
        boolean revIDSynced=false;
        // With revenue IDs disabled, mRevID keeps its previous value and null is returned and
        // reported to onInit.
        if (mRevIDEnabled)
        {
            RevIDInfo revenueID = getRevID(mSharedPrefs,deviceIDInfo.deviceId, mAndroidId);
            mRevID.set(revenueID);
            revID=revenueID.id;
            revIDSynced=revenueID.synced;
        }

        // diagnostic
        mLog.i("LIFECYCLE.INIT.ID",
                "s",deviceIDInfo.deviceId,
                "source",deviceIDInfo.source,
                "revID",revID,
                "synced",revIDSynced,
                "gaid",mGoogleAdvertisingId,
                "androidID",mAndroidId,
                "appSetId",mAppSetId);

        // Called synchronously on the handler thread, so mCallback must already be set by init.
        mCallback.onInit(deviceIDInfo.deviceId,deviceIDInfo.source,revID,
                         mGoogleAdvertisingId, mAndroidId,mAppSetId);

        return revID;
    }

    // PS VALUE UPDATES

    private void unsync_assertCanUpdatePSValue(String userID, boolean isDeviceValue, JSONStringer jss)
    {
        // PPS values need a user ID and DPS values need a device ID. A missing one is logged with
        // the record text; the method does not throw, and the caller saves the record in either
        // case.
        if (!isDeviceValue)
        {
            if (TextUtils.isEmpty(userID))
            {
                mLog.e("PPS.UPDATE.ERROR", "m", "user ID is empty", "v", jss.toString());
                return;
            }
        }
        else
        {
            if (TextUtils.isEmpty(getAnalyticsDeviceIdentifier()))
            {
                mLog.e("DPS.UPDATE.ERROR", "m", "s is empty", "v", jss.toString());
                return;
            }
        }
    }

    /**
     * Builds a p_eng update and its request ID from mut_userId. The two callers shown pass either
     * a DPS value, where the user ID is not hashed, or a user ID equal to mut_userId.
     */
    private JSONStringer beginUpdatePSValue(boolean isDeviceValue, String key, String channel, String valueTypeDataType, String value, String resultCode)
    {
        String valueTypeClassification = isDeviceValue ? "DPS" : "PPS";

        try {
            final JSONStringer jss =
                    beginJsonEvent("p_eng", key,valueTypeClassification, "UPDATE", this.mPPSAppName, value, valueTypeDataType, null,
                            LOG_EVENT_SOURCE_SDK);

            CollectionUtil.putIfNotEmpty(jss,"su",resultCode);
            CollectionUtil.putIfNotEmpty(jss,"c",channel);

            // Reading mut_userId here is only reliable on the handler thread; setCustomProperties
            // reaches this from the caller's thread for a DPS value.
            String userId = mut_userId;
            String reqID = createReqIdAndForwardToGCS(valueTypeClassification, userId, key, channel, valueTypeDataType, value, resultCode);
            CollectionUtil.putIfNotEmpty(jss,"req_id",reqID);

            return jss;
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Builds, checks and saves a PPS-stream record without flushing; callers flush afterwards.
     */
    private void unsync_doUpdatePSValue(String userID, boolean isDeviceValue, String key, String channel, String valueTypeDataType, String value, String resultCode)
    {
        final JSONStringer jss= beginUpdatePSValue(isDeviceValue,key,channel,valueTypeDataType,value,resultCode);
        unsync_assertCanUpdatePSValue(userID,isDeviceValue,jss);
        unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, jss,userID);
    }

    // SESSION BEGIN AND END LOGIC

    private void unsync_doAppStart()
    {
        // if the app has not been installed
        boolean appInstalled=false;
        // A value stored under this key with another type makes getBoolean throw
        // ClassCastException; that is logged and treated as not installed.
        try { appInstalled=mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED,false); }
        catch (RuntimeException e)
        {
            mLog.e("LIFECYCLE.INIT.ERROR","m","bad-boolean-property","k",SPKEY_APP_INSTALLED,"e",e);
        }
        // apa is logged only on the first start after install, and the flag is set right after so
        // later starts skip it.
        if (!appInstalled)
        {
            // if first launch, log apa event
            unsync_doLogEvent("apa",null,null,null,null,null,null,null);

            // mark the app as installed so apa is only logged once
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(SPKEY_APP_INSTALLED,true);
            editor.apply();
        }

        // log cpu event on every app start
        Map<String,Object> cpuEventData = CollectionUtil.shallowClone(mPartialCpuData);
        // Identifiers come from this start's reads, while the rest of the cpu data was fixed at
        // construction.
        CollectionUtil.putIfNotEmpty(cpuEventData,"idfa",mGoogleAdvertisingId);
        CollectionUtil.putIfNotEmpty(cpuEventData,"android_id",mAndroidId);
        CollectionUtil.putIfNotEmpty(cpuEventData,"asid",mAppSetId);

        Map<String,Object> startEvtData = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(startEvtData,"conn_type",mNetworkReachability.getNetworkType());

        // cpu comes before APP_START in the stream, and both are saved before the geo request is
        // started.
        unsync_doLogEvent("cpu",null,null,null,null,null,null, cpuEventData);
        unsync_doLogEvent("evt","APP_START","APP","APP_START",null,null,null, startEvtData);

        // The geo request runs on the executor and only updates mGeoLocation and StringStore when
        // it completes.
        if (mSendGeoEvent) unsync_logGeoInfoAsync(mGeoLookUpUrl);

        // Writes the current launch time with apply, which updates the in-memory prefs at once.
        // The segmentation step that follows at app start therefore reads this launch's time.
        unsync_cacheLaunchTime();
    }

    private void unsync_doStopSession()
    {
        // Saved before the pending heartbeat and session ID messages are removed; the caller then
        // flushes.
        unsync_doLogEvent("evt","SESSION_STOP","APP","SESSION_STOP",null,null,null,null);

        // remove all pending heartbeat (30s)
        removeMessages(MESSAGE_HEARTBEAT);

        // remove all session id message
        removeMessages(MESSAGE_SESSION_ID);
    }

    /**
     * Convenience overload that always includes the i field.
     */
    private JSONStringer beginJsonEvent(String evtType, String n,
                                        String st1, String st2, String st3, Object v, Object l,
                                        Map<String,?> data, String sdkSource)
    {
        return beginJsonEvent(evtType, n,
                st1, st2, st3, v, l,
                data, sdkSource, true);
    }

    /**
     * <p>Begins a standard event.  All events begin with timestamp, and continue with this default sequence:</p>
     * <ul>
     * <li>event_type</li>
     * <li>n, st1, st2, st3, i, v, l     -- optional</li>
     * <li>json_data              -- optional</li>
     * <li>additional fields from {@link GluAnalytics#buildExtraFields} for the event type</li>
     * </ul>
     * <p>The i parameter (event source) is only written if addIParameter is true.</p>
     */

    private JSONStringer beginJsonEvent(String evtType, String n,
                                        String st1, String st2, String st3, Object v, Object l,
                                        Map<String,?> data, String sdkSource, Boolean addIParameter)
    {
        // Leaves the JSON object open; one of the end methods must close it after adding
        // identifiers, otherwise toString does not produce a complete object.
        try
        {
            // build data
            long timestampSec=timestampSec();

            final JSONStringer jss= new JSONStringer();
            jss.object();
            // Timestamp in whole seconds, taken when the event is built, not when the handler
            // saves it.
            jss.key("ts").value(timestampSec);
            CollectionUtil.putIfNotEmpty(jss,"event_type",evtType);
            CollectionUtil.putIfNotEmpty(jss,"n",n);
            CollectionUtil.putIfNotEmpty(jss,"st1",st1);
            CollectionUtil.putIfNotEmpty(jss,"st2",st2);
            CollectionUtil.putIfNotEmpty(jss,"st3",st3);

            // Only this overload's boolean decides whether the event source is written.
            if(addIParameter){
                CollectionUtil.putIfNotEmpty(jss,"i",sdkSource);
            }

            // String values are dropped when empty and other values when null, so 0L is kept but
            // "" is not.
            if (v instanceof String) {
              CollectionUtil.putIfNotEmpty(jss,"v",(String)v);
            } else {
              CollectionUtil.putIfNotNull(jss,"v",v);
            }
            if (l instanceof String) {
              CollectionUtil.putIfNotEmpty(jss,"l",(String)l);
            } else {
                CollectionUtil.putIfNotNull(jss,"l",l);
            }

            // json_data is omitted for null or empty maps; writeSanitizedMap writes the nested
            // object.
            if (data!=null && !CollectionUtil.isEmpty(data))
            {
                jss.key("json_data");
                CollectionUtil.writeSanitizedMap(jss, data);
            }

            // extra fields are always written at the end!
            String[] moreFields=mExtraFields.get(evtType);
            // Extras come after all per-event fields; event types with no entry, such as
            // mkt_event, get none.
            if (moreFields!=null)
                for (int c=0; c<moreFields.length; c+=2)
                    jss.key(moreFields[c]).value(moreFields[c+1]);

            return jss;
        }
        catch (JSONException e)
        {
            throw Common.propagate(e);
        }
    }

    /**
     * Add some extra runtime information to the entry and close the JSON event from beginJsonEvent().
     */
    private void unsync_endJsonEvent(JSONStringer jss, String userId) throws JSONException
    {
        // Identifiers are read when the record is saved on the handler thread, so a session ID
        // that arrives before the message is handled is included.
        String s=getAnalyticsDeviceIdentifier();
        String revID=getRevenueIdentifier();
        String uid=userId;
        String sessID=getSessionIdentifier();
        CollectionUtil.putIfNotEmpty(jss,"s", s);
        CollectionUtil.putIfNotEmpty(jss,"revid", revID);
        CollectionUtil.putIfNotEmpty(jss,"uid", uid);
        CollectionUtil.putIfNotEmpty(jss,"sess_id",sessID);
        // Closes the object opened in beginJsonEvent; after this no further keys can be added.
        jss.endObject();
    }

    /**
     * Uses the handler's current mut_userId as uid.
     */
    private void unsync_endJsonEventAndLog(IRecordStream recordStream, String recordTypeName, JSONStringer jss)
    {
        // For now assume user ID comes from analytics
        unsync_endJsonEventAndLog(recordStream,recordTypeName,jss,mut_userId);
    }

    /**
     * A JSON error while closing is rethrown through Common.propagate, and nothing is saved.
     */
    private void unsync_endJsonEventAndLog(IRecordStream recordStream, String recordTypeName, JSONStringer jss, String userId)
    {
        String recordString;
        try
        {
            unsync_endJsonEvent(jss,userId);
            recordString=jss.toString();
        }
        catch (JSONException e)
        {
            throw Common.propagate(e);
        }

        // Only stores the record; sending happens when a caller flushes the stream.
        recordStream.saveRecord(recordTypeName,recordString);
    }

    /**
     * Generates and stores a general game data event.
     */
    private void unsync_doLogEvent(String evtType, String n,
                                   String st1, String st2, String st3, Long v, Long l,
                                   Map<String, ?> data)
    {
        // Always tags the event as SDK_STANDARD and saves it to the analytics stream with
        // mut_userId.
        final JSONStringer jss=beginJsonEvent(evtType, n, st1, st2, st3, v, l, data, LOG_EVENT_SOURCE_SDK);
        unsync_endJsonEventAndLog(mAnalyticsRecordStream,mAnalyticsStreamName,jss);
    }

    // HTTP

    private static void configureConnection(HttpsURLConnection conn)
    {
        // Applies the TLS helper, disables caching and user interaction, and sets 60-second
        // connect and read timeouts.
        GluTLS12SocketFactory.fixTLSPre21(conn);
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
    }

    private static String readBodyAsString(URLConnection connection) throws IOException
    {
        // Reads the whole response body as a string.
        return IOUtils.toString(new BufferedInputStream(connection.getInputStream()));
    }

    /**
     * Request to get Geo lookup information.
     *
     * @param url url to request for Geolocation lookup endpoint
     */
    private void unsync_logGeoInfoAsync(final URL url) {
        // Query values are captured on the handler thread before the request goes to the executor;
        // empty values are left out.
        String deviceId=getAnalyticsDeviceIdentifier();
        String revId=getRevenueIdentifier();
        final URL geoReportURL;
        // Uri.Builder percent-encodes each appended parameter.
        Uri.Builder uri_builder = Uri.parse(url.toString()).buildUpon();

        if( ! TextUtils.isEmpty(deviceId)) uri_builder.appendQueryParameter("s", deviceId);
        if( ! TextUtils.isEmpty(mut_userId)) uri_builder.appendQueryParameter("playerId", mut_userId);
        if( ! TextUtils.isEmpty(mAppName) ) uri_builder.appendQueryParameter("gameName", mAppName );
        if( !TextUtils.isEmpty(revId) ) uri_builder.appendQueryParameter("revId",revId);
        if( ! TextUtils.isEmpty(mPPSAppName) ) uri_builder.appendQueryParameter("gameId", mPPSAppName );

        try
        {
            // The built URL is created here so a malformed result is rethrown on the handler
            // thread instead of inside the task.
            geoReportURL = new URL(uri_builder.build().toString());
        }
        catch (MalformedURLException e)
        {
            throw Common.propagate(e);
        }

        // The request runs on the executor; its only effects are the logs, StringStore and
        // mGeoLocation.
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                HttpsURLConnection connection=null;
                try
                {
                    connection= (HttpsURLConnection)geoReportURL.openConnection();
                    configureConnection(connection);

                    connection.connect();

                    //Log the response
                    Map<String,Object> responseMap=CollectionUtil.parseJsonObject(readBodyAsString(connection));
                    // A response without ipaddress or isocode raises a NullPointerException, which
                    // the generic catch below logs.
                    String ipaddress=responseMap.get("ipaddress").toString();
                    String country= responseMap.get("isocode").toString();
                    StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS, ipaddress);
                    StringStore.set(StringStore.Key.LOCATION_ISO_CODE, country);
                    // Published last, after StringStore is updated.
                    mGeoLocation.set(new GeoLocation(ipaddress,country));
                    mLog.i("GeoLocation","IP",ipaddress,"Country",country);
                    mLog.i("HTTP.GEO_PUBLISH.OK","url",geoReportURL);
                }
                catch (IOException e)
                {
                    // Unknown host failures, typically from having no network, are logged at info
                    // level; other I/O errors are logged as errors.
                    UnknownHostException unknownHostException = Common.unknownHostCause(e);
                    if(unknownHostException!=null)
                    {
                        mLog.i("HTTP.GEO_PUBLISH.ERROR", "url", geoReportURL, "e", unknownHostException.getMessage());
                    }
                    else
                    {
                        mLog.e("HTTP.GEO_PUBLISH.ERROR","url",geoReportURL,"e",e);
                    }

                }
                catch (Exception e)
                {
                    mLog.e("HTTP.GEO_PUBLISH.ERROR","url",geoReportURL,"e",e);
                }
                finally
                {
                    // The connection is released on every outcome, including early errors.
                    if (connection!=null) connection.disconnect();
                }
            }
        });
    }

  /**
   * Produces base/v1/sessions/games/{game}/devices/{device} with both IDs URL-encoded; for example
   * a game "My Game" becomes "My+Game".
   */
  private URL buildSessionIDURL( String deviceID )
  {
    try
    {
      String formattedURL = String.format("%s/v1/sessions/games/%s/devices/%s",
                                 this.mSessionIDBaseAddress,
                                 URLEncoder.encode(mPPSAppName, "UTF-8"),
                                 URLEncoder.encode(deviceID, "UTF-8"));
      return new URL(formattedURL);
    }
    catch (UnsupportedEncodingException | MalformedURLException e)
    {
        // Should not happen.
        throw Common.propagate(e);
    }
  }

    /**
     * Fetches a session ID on the executor. With discardResults true the request is still made but
     * no session ID is posted, which the stop path uses.
     */
    private void unsync_sessionID(String deviceID, final boolean discardResults)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                HttpsURLConnection connection=null;
                URL pingURL=null;
                try
                {
                    // A null device ID makes URLEncoder.encode throw a NullPointerException, which
                    // the generic catch logs.
                    pingURL = buildSessionIDURL( deviceID );
                    connection = (HttpsURLConnection)pingURL.openConnection();
                    configureConnection(connection);

                    connection.connect();

                    // error if not status code 200
                    int status=connection.getResponseCode();
                    // A non-200 HTTP status ends the attempt; the next scheduled poll tries again.
                    if (status!=200)
                    {
                        mLog.e("HTTP.GET_SESSION.ERROR","url",pingURL,"e","status: "+status);
                        return;
                    }

                    // error if body is parsed with another code
                    Map<String,Object> dataMap=CollectionUtil.parseJsonObject(readBodyAsString(connection));
                    long bodyStatus=ConfigUtil.getLong(dataMap,"status.code");
                    // The body carries its own status code, and only 2000 counts as success; other
                    // codes are logged with status.errorMessage.
                    if (bodyStatus!=2000)
                    {
                        String errorMessage=ConfigUtil.getString(dataMap,"status.errorMessage");
                        mLog.e("HTTP.GET_SESSION.ERROR","url",pingURL,"status.code",bodyStatus,"e", errorMessage);
                        return;
                    }

                    // success logging!
                    mLog.v("HTTP.GET_SESSION.OK","url",pingURL);

                    // The session ID is handed to the handler thread as a message rather than set
                    // here, so the foreground check and counters run serially there.
                    if (!discardResults)
                    {
                        String sessionID=ConfigUtil.getString(dataMap, "data.sessionId");
                        // A missing data.sessionId posts null, which the handler stores and
                        // compares like any other value while in the foreground.
                        sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID,sessionID));
                    }

                }
                catch (IOException e)
                {
                  // Failures are logged only; the periodic poll retries later.
                  UnknownHostException unknownHostException = Common.unknownHostCause(e);
                  if(unknownHostException!=null)
                  {
                    mLog.i("HTTP.GET_SESSION.ERROR", "url", pingURL, "e", unknownHostException.getMessage());
                  }
                  else
                  {
                      mLog.e("HTTP.GET_SESSION.ERROR","url",pingURL,"e",e);
                  }
                }
                catch (Exception e)
                {
                    mLog.e("HTTP.GET_SESSION.ERROR","url",pingURL,"e",e);
                }
                finally
                {
                    if (connection!=null) connection.disconnect();
                }
            }
        });
    }

    ////////////////////
    // STATE MACHINES //
    ////////////////////

    private void unsync_scheduleHeartbeat()
    {
        // Removing first keeps exactly one pending heartbeat, even when a session start and a
        // scheduled heartbeat overlap.
        removeMessages(MESSAGE_HEARTBEAT);
        sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
    }

    private void unsync_heartbeat()
    {
        // The pgr event is saved before the flush, so each heartbeat sends itself along with
        // queued records.
        unsync_doLogEvent("pgr",null,null,null,null,null,null,null);
        unsync_scheduleHeartbeat();
        unsync_flushNow();
    }

    /**
     * The PPS stream is flushed before the analytics stream.
     */
    private void unsync_flushNow()
    {
        // Flush database queues.
        mPPSRecordStream.flush();
        mAnalyticsRecordStream.flush();
    }

    /**
     * Requests the session ID now and schedules the next request.
     */
    private void unsync_sessionIDStart(String deviceID)
    {
        // Requests now and keeps one pending poll SESSION_ID_PERIOD_MS later; a stop cancels the
        // pending one.
        unsync_sessionID(deviceID, false);
        removeMessages(MESSAGE_SESSION_ID);
        sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
    }

    /**
     * Log user segmentation data in PPS.
     * User values (only if a user ID is set):
     * - AndroidPlayer
     * - App version
     * - Install time stamp
     * Device values (only if userDeviceValues is true):
     * - Device Make
     * - Device Model
     * - Device Operating system
     * - Device Carrier
     * - Device App version
     * - Device Platform
     * - Device Install time stamp
     * - Device last launch time stamp
     */
    private void unsync_logDefaultSegmentationValues(String userId, Map<String,Object> runtimeConfig, boolean userDeviceValues)
    {
      // User values need a non-empty user ID, and device values need userDeviceValues. With
      // neither, only the flush at the end happens.
      boolean logUserValues = !TextUtils.isEmpty(userId);

      // Get first install time
      Long fistInstallTime = getFirstInstallTime();

      // Log user values
      if (logUserValues) {
          // AndroidPlayer and the install time use insert, and the others use upsert.
          unsync_doUpdatePSValue(userId, false, "AndroidPlayer", null, "bool", "true", "insert");
          unsync_doUpdatePSValue(userId, false, "AppVersion", null, "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");

          // log install time
          if (fistInstallTime != null) {
              unsync_doUpdatePSValue(userId, false, "installTimestamp", null, "timestamp", String.valueOf(fistInstallTime), "insert");
          }
      }

      // Log device values
      if (userDeviceValues) {
          // Device values are saved as DPS records; their request IDs hash the device ID, so a
          // missing user ID does not affect them.
          unsync_doUpdatePSValue(userId, true, "deviceMake" , null, "string", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "upsert");
          unsync_doUpdatePSValue(userId, true, "deviceModel" , null, "string", ConfigUtil.getString(runtimeConfig, "deviceModel"), "upsert");
          unsync_doUpdatePSValue(userId, true, "deviceOS" , null, "string", ConfigUtil.getString(runtimeConfig, "osVersion"), "upsert");
          unsync_doUpdatePSValue(userId, true, "deviceCarrier" , null, "string", ConfigUtil.getString(runtimeConfig, "carrierName"), "upsert");
          unsync_doUpdatePSValue(userId, true, "deviceAppVersion", null, "version", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "upsert");
          unsync_doUpdatePSValue(userId, true, "devicePlatform", null, "string", "ANDROID", "upsert");

          // Install time
          if (fistInstallTime != null) {
              unsync_doUpdatePSValue(userId, true, "deviceInstallTimestamp", null, "timestamp", String.valueOf(fistInstallTime), "insert");
          }

          // last launch time
          Long lastLaunchTime = unsync_getLastLaunchTime();
          // At app start this is the launch time just written by unsync_cacheLaunchTime, because
          // unsync_doAppStart runs first.
          if (lastLaunchTime != null ) {
              unsync_doUpdatePSValue(userId, true, "deviceLastLaunchTimestamp", null, "timestamp", String.valueOf(lastLaunchTime), "upsert");
          }
      }

      // One flush sends all segmentation records saved above.
      mPPSRecordStream.flush();
    }

    /**
     * Converts the package's first install time from milliseconds to seconds; returns null when
     * the package info lookup fails.
     */
    private Long getFirstInstallTime() {

        try {
            // Get the first install time (seconds)
            PackageManager pm = mApplicationContext.getPackageManager();
            return pm.getPackageInfo(mApplicationContext.getPackageName(), 0).firstInstallTime / 1000L;
        } catch (PackageManager.NameNotFoundException e) {
            // package info not available
        }
        return  null;
    }

    private Long unsync_getLastLaunchTime() {

        // Checking contains first tells a missing value (null) apart from a stored 0.
        if( mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP) ) {
            return mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
        }
        return null;
    }

    private void unsync_cacheLaunchTime() {
        long launchTime = timestampSec();
        // Stored in seconds, matching the ts field of events.
        mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, launchTime).apply();
    }

    private void sendDataToCacheService(){
        // Read once: destroy() may clear the field from another thread.
        CacheService cacheService = mCacheService;
        if(cacheService == null)
        {
            return;
        }
        // Sends the current identifiers and the stored IP address; some values may still be null,
        // for example the session ID before the first response.
        cacheService.putData(getAnalyticsDeviceIdentifier(),
                getAnalyticsApplicationName(),
                mut_userId,
                getRevenueIdentifier(),
                getSessionIdentifier(),
                StringStore.get(StringStore.Key.LOCATION_IP_ADDRESS));
    }

    @Override
    public String getAnalyticsApplicationName() {
        return this.mAppName;
    }

    @Override
    public String getAnalyticsEnvironment(){
        return this.mEnvironment;
    }

    @Override
    public void shortcircuitEATargetedMarketingOff() {
        // One-way switch: nothing shown turns it off again. It blocks targeted ads updates and
        // forces getCustomProperties to report false.
        mShortcircuitEATargetedMarketing = true;
    }

    private static long timestampSec()
    {
        // Whole seconds since the epoch, used for event timestamps, revenue ID suffixes and the
        // launch time.
        return System.currentTimeMillis()/1000L;
    }
}
