/*
 * Builds one Cognito credentials provider and its region from AwsProperties, for the Kinesis
 * streams to share through the two getters. The constructor also switches off AWS SDK logging. If
 * building the caching provider throws, the error is logged and a non-caching provider with the
 * same ids and roles is used instead.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KinesisSharedCognito {

  private       AWSCredentialsProvider mCognitoCredentialsProvider;
  private       Regions mRegion;
  private final YLogger mLog;


  public KinesisSharedCognito(Context context, AwsProperties props) {
    // Turns off all feedback from the AWS SDK
    Logger logger = Logger.getLogger("com.amazonaws");
    // Loggers are shared by name, so this setting reaches every com.amazonaws logger in the
    // process, not only this object's.
    logger.setLevel(Level.OFF);
    LogFactory.setLevel(LogFactory.Level.OFF);

    mLog = YLogger.create("SharedCognito");

    // Resolved before either provider is built, because both constructors take the region.
    this.mRegion = Regions.fromName(props.region);

    try {
      // Any exception from this constructor is caught below; the fallback takes the same account,
      // pool and role values but no context.
      this.mCognitoCredentialsProvider = new CognitoCachingCredentialsProvider(
        context,
        props.accountId,
        props.identityPoolId,
        props.unauthenticatedRoleArn,
        props.authenticatedRoleArn,
        this.mRegion);
    } catch (Exception e) {
      mLog.e("INIT.ERROR", "e", e);

      // Fall back to a provider without a local cache
      this.mCognitoCredentialsProvider = new CognitoCredentialsProvider(
        props.accountId,
        props.identityPoolId,
        props.unauthenticatedRoleArn,
        props.authenticatedRoleArn,
        this.mRegion);
    }
  }

  public AWSCredentialsProvider getAWSCredentialsProvider() {
    return this.mCognitoCredentialsProvider;
  }

  public Regions getRegion() {
    return this.mRegion;
  }
}
