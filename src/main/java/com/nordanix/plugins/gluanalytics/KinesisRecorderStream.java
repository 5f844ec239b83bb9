/*
 * Buffers analytics records for Kinesis streams and uploads them on request. All recorder work
 * runs in order on one Handler thread. create posts the construction of the KinesisRecorder to
 * that thread, so tasks that saveRecord and flush post later to the same queue run after it.
 * saveRecord first asks canSendRecord, which throttles records by name and request id. It uses the
 * frequencies set by setRecordsFrequencyList and counters kept in SharedPreferences. Accepted
 * records are written to the local recorder, and flush submits everything stored.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KinesisRecorderStream implements IRecordStream {
  private static final String RECORDS_CACHE_FILE = "gluAnRecordsCache";

  private final YLogger                mLog;
  private final Handler                mHandler;
  /**
   * Null until the posted construction task runs; only setMaxStorageSize reads it outside the
   * handler thread.
   */
  private       KinesisRecorder        mut_kinesis;
  private       SharedPreferences      mSharedPreferences;
  /**
   * Keys are lower-cased record names. It is volatile because it is replaced on the caller's
   * thread and read on the handler thread. While it is null, every record is sent.
   */
  private volatile Map<String, Object> mConfigPutRecordsFrequency;
  /**
   * Used for names missing from the map: 1 sends every record, and zero or less drops every one.
   */
  private       int                    mConfigPutRecordsDefaultFrequency;

  private KinesisRecorderStream(String analyticsName, Looper looper) {
    mLog = YLogger.create("Kinesis-" + analyticsName);
    mHandler = new Handler(looper);
  }

  public static IRecordStream create(Context context, String name, Looper looper, final KinesisSharedCognito cognito, final String offlineRecordsDir) {
    final KinesisRecorderStream stream = new KinesisRecorderStream(name, looper);
    final Context finalContext = context;
    // A Handler runs posts in order, so work posted afterwards by saveRecord and flush finds the
    // recorder already built.
    stream.mHandler.post(new Runnable() {
      @Override public void run() {
        final AWSCredentialsProvider awsCredentials = cognito.getAWSCredentialsProvider();
        stream.mut_kinesis = new KinesisRecorder(
          finalContext.getDir(offlineRecordsDir, Context.MODE_PRIVATE),
          cognito.getRegion(), awsCredentials);
      }
    });

    stream.mSharedPreferences = context.getSharedPreferences(RECORDS_CACHE_FILE, Context.MODE_PRIVATE);
    return stream;
  }

  @Override public void saveRecord(final String streamName, final String record) {
    // Taken on the caller's thread, so ltn is the queue wait in milliseconds: posted at 5,000,000
    // ns and started at 17,000,000 ns gives 12.
    final long submissionTime = System.nanoTime();
    mHandler.post(new Runnable() {
      @Override public void run() {
        long writeStartTime = System.nanoTime();
        try {
          if (canSendRecord(record)) {
            mut_kinesis.saveRecord(record.getBytes("UTF-8"), streamName);
            mLog.v("RECORDER.SAVE.OK", "str", streamName, "v", record, "ltn", (writeStartTime - submissionTime) / 1000000L);
          } else {
            mLog.v("RECORDER.REJECTED", "str", streamName, "v", record);
          }
        } catch (UnsupportedEncodingException e) {
          mLog.e("RECORDER.SAVE.ERROR", "m", "utf-8-unsupported", "str", streamName, "v", record, "e", e);
        } catch (RuntimeException e) {
          mLog.e("RECORDER.SAVE.ERROR", "m", "failed-to-save", "str", streamName, "v", record, "e", e);
        }
      }
    });
  }

  @Override public void setMaxStorageSize(long maxStorageSize) {
    // Read once into a local. If the posted construction has not run yet, the field is null, the
    // call does nothing and the size is not kept for later.
    KinesisRecorder kinesis = mut_kinesis;
    if (kinesis != null) {
      KinesisRecorderConfig cfg = kinesis.getKinesisRecorderConfig();
      if (cfg != null) {
        cfg.withMaxStorageSize(maxStorageSize);
      }
    }
  }

  @Override public void setRecordsFrequencyList(Map<String, Object> frequencyList, long frequency) {
    // The long is narrowed to int and updated even when the list is null; in that case the
    // previous map stays in place.
    mConfigPutRecordsDefaultFrequency = (int)frequency;
    // The list is initialized with lower case keys, and published to the handler thread only
    // once it is full.
    if (frequencyList != null) {
      Map<String, Object> frequencies = new HashMap<String, Object>();
      for (Map.Entry<String,Object> entry : frequencyList.entrySet()) {
        frequencies.put(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
      }
      mConfigPutRecordsFrequency = frequencies;
    }
  }

  @Override public void flush() {
    final long submissionTime = System.nanoTime();
    mHandler.post(new Runnable() {
      @Override public void run() {
        final long writeStartTime = System.nanoTime();
        try {
          mut_kinesis.submitAllRecords();
          final long submitEndTime = System.nanoTime();
          mLog.v("RECORDER.SUBMIT.OK", "dt", ((submitEndTime - writeStartTime) / 1000000L), "ltn", ((writeStartTime - submissionTime) / 1000000L));
        } catch (AmazonClientException e) {
          // When the failure was caused by a failed host lookup, only that message is logged, at
          // info level; any other client failure logs the whole exception as an error.
          UnknownHostException ex = Common.unknownHostCause(e);
          if (ex != null) {
            mLog.i("RECORDER.SUBMIT.ERROR", "e", ex.getMessage());
          } else {
            mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
          }
        }
      }
    });
  }

  // ===========================
  private boolean loadRecordCachedInfo(String recordName, String[] outRequestId, int[] outCount) {
    String item = mSharedPreferences.getString(recordName,"");
    if (item.isEmpty()) return false;
    // Entries look like requestId|count and are split at the first bar; a value without a bar
    // counts as no entry.
    int pos = item.indexOf('|');
    if (pos == -1) return false;
    outRequestId[0] = item.substring(0, pos);
    outCount[0] = Integer.parseInt(item.substring(pos + 1));
    return true;
  }

  private void storeRecordCachedInfo(String recordName, String requestId, int count) {
    String item = requestId + '|' + count;
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // next record already sees the new count.
    mSharedPreferences.edit().putString(recordName, item).apply();
  }

  private boolean canSendRecord(String record) {
    if (mConfigPutRecordsFrequency == null) return true;
    // An empty map with a default of 1 lets everything through without parsing the JSON.
    if (mConfigPutRecordsFrequency.isEmpty() && (mConfigPutRecordsDefaultFrequency == 1)) return true;

    Map<String,Object> recordMap;
    try {
      recordMap = CollectionUtil.parseJsonObject(record);
    } catch (Exception e) {
      // We can't tell what record frequency to use. The safest is to keep the current
      // behaviour and assume that the record can be sent.
      return true;
    }

    String requestId = ConfigUtil.getString(recordMap, "req_id", "");
    String recordName = ConfigUtil.getString(recordMap, "n", "").toLowerCase(Locale.ENGLISH);
    if (requestId.isEmpty() || recordName.isEmpty()) {
      // Record doesn't provide everything we need, assume it can be sent.
      return true;
    }

    // Names missing from the map fall back to the default frequency.
    int frequencyToUse = (int)ConfigUtil.getLong(mConfigPutRecordsFrequency, recordName, mConfigPutRecordsDefaultFrequency);
    if (frequencyToUse <= 0) return false;
    if (frequencyToUse == 1) return true;

    String[] requestId_ = new String[1];
    int[] count_ = new int[1];
    if(!loadRecordCachedInfo(recordName, requestId_, count_)) {
      storeRecordCachedInfo(recordName, requestId, 1);
      return true;
    }

    String previousRequestId = requestId_[0];
    int count = count_[0];
    // A new request id restarts the count at 1, and its first record is always sent.
    if (!previousRequestId.equals(requestId)) {
      storeRecordCachedInfo(recordName, requestId, 1);
      return true;
    }

    // With frequency 3 and one req_id, the first record finds no entry, stores 1 and is sent. The
    // next two raise the count to 2 and 3 and are dropped. The fourth finds 3, resets to 1 and is
    // sent, so one record in three goes out.
    if (count < frequencyToUse) {
      storeRecordCachedInfo(recordName, requestId, count + 1);
      return false;
    }

    storeRecordCachedInfo(recordName, requestId, 1);
    return true;
  }
}
