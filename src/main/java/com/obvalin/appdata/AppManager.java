package com.obvalin.appdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's shared state: the screen in front, the signed-in agent and the session's settings.
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    private static AppManager instance;
    private Activity activity;
    private Context context;
    private AlertDialog mockLocationDialog;
    private boolean homeRefreshPending;
    private LatLng taskLocation;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Called by each screen as it comes to the front.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        // The application context is kept for later reads, so it outlives the screen that set it.
        this.context = activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    public FleetInfo getFleetInfo() {
        // Null until a screen has set the context.
        return context == null ? null : Prefs.with(context).getObject("fleet_info", FleetInfo.class);
    }

    public void setFleetInfo(Context context, FleetInfo fleetInfo) {
        // Stored under the key getFleetInfo reads, so the next read returns this copy.
        Prefs.with(context).save("fleet_info", (Object) fleetInfo);
    }

    public String getLanguage(Context context) {
        // English when no language is stored.
        return Prefs.with(context).getString("language", "en");
    }

    public boolean isEnglishLanguage(Context context) {
        return "en".equalsIgnoreCase(getLanguage(context));
    }

    /**
     * The fleet's own word for a task.
     */
    public String callTaskas(Context context) {
        return Prefs.with(context).getString("call_tasks_as", "Task");
    }

    public Constants.LocationMode getLocationMode(Context context) {
        // Background mode when nothing is stored. A stored value must match a LocationMode name,
        // or valueOf throws.
        return Constants.LocationMode.valueOf(Prefs.with(context).getString("location_mode", Constants.LocationMode.BACKGROUND_MODE.name()));
    }

    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean("is_caching_enabled", false);
    }

    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean("is_udp_enabled", false);
    }

    /**
     * Whether the device takes its time from the network, so fix times can be trusted.
     */
    public boolean isTimeAutomatic(Context context) {
        // Counted as automatic when the setting is missing.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    public void logFirebaseEvent(String event) {
        Log.i("analytics", event);
    }

    public void logFirebaseEvent(Context context, String event) {
        // Same as the one-argument form; the context is not used.
        logFirebaseEvent(event);
    }

    /**
     * Asks the home screen to load its data again: at once when it is in front, else when it
     * next comes to the front.
     */
    public void refreshHomeData(Context context, String source, int delayMillis) {
        logFirebaseEvent(source);
        // Set even when home is in front, so its next onResume refreshes once more.
        homeRefreshPending = true;
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            // Posted to the main looper, so the refresh runs on the UI thread after delayMillis,
            // even when called from another thread.
            new Handler(Looper.getMainLooper()).postDelayed(homeActivity::refresh, delayMillis);
        }
    }

    /**
     * Returns whether a refresh was asked for since the last call, and clears the request.
     */
    public boolean takeHomeRefresh() {
        boolean pending = homeRefreshPending;
        // Clearing here makes each request cause a single refresh.
        homeRefreshPending = false;
        return pending;
    }

    /**
     * The agent's latest accepted position, sent with the next task status change.
     */
    public void updateTaskStatus(LatLng latLng) {
        // Replaced on every call; null means no position has been accepted yet.
        taskLocation = latLng;
    }

    public LatLng getTaskLocation() {
        return taskLocation;
    }

    public void showMockLocationDialog() {
        // Skips when there is no screen, the screen is finishing, or the dialog already shows, so
        // at most one is up.
        if (activity == null || activity.isFinishing() || (mockLocationDialog != null && mockLocationDialog.isShowing())) {
            return;
        }
        // Not cancelable: Back and outside taps leave it open, and only dismissMockLocationDialog
        // closes it.
        mockLocationDialog = new AlertDialog.Builder(activity)
                .setMessage(Restring.getString(activity, R.string.mock_location_message))
                .setCancelable(false)
                .show();
    }

    public void dismissMockLocationDialog() {
        if (mockLocationDialog != null && mockLocationDialog.isShowing()) {
            mockLocationDialog.dismiss();
        }
        // Cleared even when not showing, so the next show builds a new dialog.
        mockLocationDialog = null;
    }

    /**
     * Tells the server the agent is online, once a first good fix arrives.
     */
    public void sendOnlineStatus(Context context) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("is_available", 1)
                .build();
        // Only the result is logged; nothing is retried and no screen is told.
        RestClient.getApiInterface(context).updateOnlineStatus(commonParams.getMap()).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                Log.i(TAG, "online status sent: " + response.code());
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Log.e(TAG, "online status not sent: " + t.getMessage());
            }
        });
    }

    /**
     * Stores a local file on the server under the given folder and tells the listener its address.
     */
    public void updateImage(Activity activity, String localPath, String folder, AWSUploadListener listener) {
        File file = localPath == null ? null : new File(localPath);
        // A null path or a missing file goes straight to onError, and no request is sent.
        if (file == null || !file.exists()) {
            listener.onError("File not found: " + localPath);
            return;
        }
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("folder", folder)
                .addFile("file", file)
                .build();
        RestClient.getApiInterface(activity).uploadFile(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The response data is the stored file's address.
                listener.onUploaded(commonResponse.getData());
            }

            @Override
            public void failure(APIError error) {
                listener.onError(error.getMessage());
            }
        });
    }

    /**
     * Asks first, then signs the agent out on the server and ends the session here.
     */
    public void askUserToLogout(Activity activity) {
        new OptionsDialog.Builder(activity)
                .message(Restring.getString(activity, R.string.logout_confirmation))
                .positiveButton(R.string.logout)
                .negativeButton(R.string.cancel)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, android.os.Bundle backpack) {
                        CommonParams commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity))
                                .build();
                        RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap())
                                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                                    @Override
                                    public void success(CommonResponse commonResponse) {
                                        // The session ends here only after the server confirms
                                        // sign-out; a failed call leaves the agent signed in.
                                        invalidateSession(activity, false);
                                    }

                                    @Override
                                    public void failure(APIError error) {
                                    }
                                });
                    }

                    @Override
                    public void performNegativeAction(int purpose, android.os.Bundle backpack) {
                    }
                }).build().show();
    }

    /**
     * Ends the session here: the token, the agent and the offline data are cleared, and the app
     * goes back to the home screen. An expired session is told to the user.
     */
    public void invalidateSession(Activity activity, boolean sessionExpired) {
        // Cleared before the restart, so the home screen finds no agent and shows the signed-out
        // text.
        Prefs.with(activity).remove("access_token");
        Prefs.with(activity).remove("fleet_info");
        RealmOperations.clearOfflineData(activity);
        if (sessionExpired) {
            Toast.makeText(activity, Restring.getString(activity, R.string.session_expired), Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(activity, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops every screen in the task, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
