/*
 * Resets achievement progress or leaderboard scores for the signed-in player through the Play
 * Games management web API. Each public reset first reads the account name through the Plus API
 * and picks a fixed OAuth2 games scope; both exist only while the client is connected, and
 * otherwise the reset does nothing. A ResetterTask then works off the main thread: it finds the
 * matching device account, builds the endpoint URL for its ResetType and gets a token from
 * GoogleAuthUtil. It then sends a POST and logs the response. Nothing is returned to the caller,
 * and failures are only logged.
 */
package com.ea.gpgs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 	Utility class for executing non-native functions
 */
public class GooglePlayHelper {

	private static final String TAG = "GooglePlayHelper";

	/**
	 * The Activity from the constructor, used by each task for AccountManager lookups and token
	 * requests.
	 */
	private Context mContext;
	private GoogleApiClient mGoogleApiClient;

    /**
     * Enumerated type used to decide which internet request to build.
     */
    public enum ResetType {
        /**
         * Resets leaderboards.
         */
        LeaderBoard,

        /**
         * Resets all leaderboards
         */
        AllLeaderBoards,

        /**
         * Resets achievements
         */
        SingleAchievement,

        /**
         * Resets all achievements
         */
        AllAchievements
    }

    /**
     * AsyncTask for resetting leaderboards/achievements through the games management web API.
     */
    private class ResetterTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context used with AccountManager to fetch system account details
         */
        public Context mContext;

        /**
         * The account name to be reset.
         */
        public String mAccountName;

        /**
         * The scope.
         */
        public String mScope;

        /**
         * The particular achievement or leaderboard to be reset. If left null and mType == AllAchievements, then all will be reset.
         */
        public String mIdentifier;

        /**
         * The type of achievement to be reset
         */
        public ResetType mType;

        /**
         * Used for AllAchievements, which needs no identifier.
         */
        public ResetterTask(Context context, String accountName, String scope, ResetType type) {
            this(context, accountName, scope, type, null);
        }

        public ResetterTask(Context context, String accountName, String scope, ResetType type, String identifier) {
            mContext = context;
            mAccountName = accountName;
            mScope = scope;
            mIdentifier = identifier;
            mType = type;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Any exception, including a failed token request, is logged and swallowed; the task
            // always returns null.
            try {
                // Fetch the account details.
                Account account = GetAccount(mAccountName);

                // With no device account of that name, the task stops without a request.
                if (account == null) {
                    return null;
                }

                String urlString = GetRequestString(mType);

                // The URL is null when SingleAchievement or LeaderBoard has no identifier, and for
                // AllLeaderBoards, which falls to the default case.
                if (urlString == null) {
                    return null;
                }

                // Request an oauth2 token and append it to the reset request.
                String token = "access_token=" + GoogleAuthUtil.getToken(mContext, account, mScope);
                // The token travels as a query parameter, giving for example
                // ".../achievements/reset?access_token=" followed by the token.
                urlString = urlString + "?" + token;

                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // The POST is sent with an empty body; nothing is written to the output stream.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                // getResponseCode sends the request. For an error status, getInputStream below
                // throws IOException, which lands in the catch block.
                Log.d(TAG, "responseCode is " + urlConnection.getResponseCode());
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line = "";
                StringBuffer response = new StringBuffer();
                // The finally block closes the stream even if reading fails partway.
                try {
                    while ( (line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    in.close();
                }

                Log.d(TAG,  "Reset response is:  \n" + response.toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to reset: " + e.getCause() + "\n message " + e.getMessage() + " \n Trace" + e.getStackTrace().toString());
            }

            return null;
        }

        private Account GetAccount(String accountName) {
            Account account = null;
            // Accounts of every type are compared by name, and the first match wins.
            AccountManager manager = AccountManager.get(mContext);
            Account[] mAccounts = manager.getAccounts();
            for (int i = 0; i < mAccounts.length; i++){
                if (mAccounts[i].name.equals(accountName)){
                    Log.d(TAG, "accounts tpye is " + mAccounts[i].type);
                    account = mAccounts[i];
                    break;
                }
            }

            return account;
        }

        private String GetRequestString(ResetType type) {
            String urlString = null;

            switch (type) {
                case AllAchievements:
                    urlString = "https://www.googleapis.com/games/v1management/achievements/reset";
                    break;
                case SingleAchievement:
                    if (mIdentifier == null) {
                        return null;
                    }
                    // The identifier is inserted into the path as is.
                    urlString = "https://www.googleapis.com/games/v1management/achievements/" + mIdentifier + "/reset";
                    break;
                case LeaderBoard:
                    if (mIdentifier == null) {
                        return null;
                    }
                    urlString = "https://www.googleapis.com/games/v1management/leaderboards/" + mIdentifier + "/scores/reset";
                    break;
                default:
                    break;
            }

            return urlString;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing to do with the result.
        }
    }

	/**
	 * Constructor for helper class
	 * @param context Unity activity
	 * @param client GooglePlayServices client 
	 */
    public GooglePlayHelper(Activity context, GoogleApiClient client)
    {
        mContext = context;
        mGoogleApiClient = client;
    }



    /*
     * Try to fetch the current accounts account name.
     */
    private static String GetAccountName(GoogleApiClient client) {
        String accountName = null;
        // The name is read through the Plus API and is null while disconnected, which stops the
        // reset methods.
        if (client != null && client.isConnected()) {
            accountName = Plus.AccountApi.getAccountName(client);
        }

        return accountName;
    }

    private static String GetScope(GoogleApiClient client) {
        String scope = null;
        if (client != null && client.isConnected()) {
            // GoogleAuthUtil.getToken takes a scope string as "oauth2:" followed by the scope URL.
            scope = "oauth2:https://www.googleapis.com/auth/games";
        }

        return scope;
    }

    /*
     * Attempt to reset all achievements.
     */
    public void ResetAllAchievements() {
        String accountName = GetAccountName(mGoogleApiClient);
        String scope = GetScope(mGoogleApiClient);

        // With no name or scope, the reset is skipped without any error.
        if (accountName != null && scope != null) {
            // Since API 11, AsyncTask.execute runs tasks one at a time on a shared serial
            // executor, so several resets run in call order. The single null argument is ignored.
            new ResetterTask(mContext, accountName, scope, ResetType.AllAchievements).execute( (Void) null);
        }
    }

    /*
     * Attempts to reset the specified achievement
     */
    public void ResetAchievement(String identifier) {
        String accountName = GetAccountName(mGoogleApiClient);
        String scope = GetScope(mGoogleApiClient);

        if (accountName != null && scope != null) {
            new ResetterTask(mContext, accountName, scope, ResetType.SingleAchievement, identifier).execute( (Void) null);
        }
    }

    /*
     * Attempts to reset the specified leaderboard.
     */
    public void ResetLeaderboard(String identifier) {
        String accountName = GetAccountName(mGoogleApiClient);
        String scope = GetScope(mGoogleApiClient);
        if (accountName != null && scope != null) {
            new ResetterTask(mContext, accountName, scope, ResetType.LeaderBoard, identifier).execute( (Void) null);
        }
    }
}
