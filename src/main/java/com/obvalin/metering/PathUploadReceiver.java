/*
 * Uploads stored path points to the server and reports the outcome to the screen that asked for
 * it. retrievePaths is the single entry point, called directly or by onReceive for the upload
 * broadcast. It guards against overlapping uploads with the hit_in_progress preference, reads
 * points on a worker thread, posts them through Retrofit and marks them acknowledged on success.
 * The time of the last send is kept in preferences and feeds both the stale-flag check and the
 * listener's "time ago" text. changeTaskStatus hands the result back to TaskDetailsActivity or
 * TaxiActivity on their UI thread.
 */
package com.obvalin.metering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PathUploadReceiver extends BroadcastReceiver {

    private static final String TAG = PathUploadReceiver.class.getSimpleName();


    /**
     * isLogin and reason are only passed through to changeTaskStatus. Once the flag is set below,
     * each outcome clears it again, directly or from the Retrofit callback; otherwise later calls
     * would be skipped until the stale check clears it.
     */
    public static void retrievePaths(final Context context, boolean isLogin, String reason) {
        try {
            // With caching on and no connection, the points stay in the database and the caller is
            // told to continue without a failure.
            if (AppManager.getInstance().isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context)) {
                changeTaskStatus(context, isLogin, reason, false);
                return;
            }
            // An upload already in flight makes this call return. If the last send was more than
            // 80000 ms ago, the flag is treated as stale and cleared, but only the next call
            // uploads: a send at time t checked at t + 90000 clears it, while a check at t + 60000
            // leaves it set.
            if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                long last_location_update = getLastLocationUpdated(context);
                long now = System.currentTimeMillis();
                if (now - last_location_update > 80000) {
                    Prefs.with(context).save("hit_in_progress", false);
                }
                return;
            }
            // The flag is set before the thread starts, so a second call right after this one is
            // skipped. Database reads and JSON building run off the caller's thread, and the
            // request itself is queued through Retrofit.
            Prefs.with(context).save("hit_in_progress", true);
            Thread pathRetrievalThread = new Thread(() -> {
                try {
                    List<CurrentPathItem> pathItems = new ArrayList<>();

                    pathItems.addAll(DatabaseMM.getInstance(context).getCurrentPathItemsToUpload());

                    JSONArray locationArray = new JSONArray();

                    // Nothing is sent when there are no points or when access-token mode is
                    // enabled; both cases fall through to the non-failure status change below.
                    if (pathItems.size() > 0) {
                        if (!Dependencies.isAccessTokenEnabled(context)) {
                            LatLng lastLatLng = null;
                            for (int i = 0; i < pathItems.size(); i++) {
                                try {
                                    CurrentPathItem pathItem = pathItems.get(i);
                                    // Points with googlePath equal to 1 are left out of the
                                    // upload, though on success they are still acknowledged with
                                    // the rest.
                                    if (1 != pathItem.googlePath) {
                                        LatLng finalFirstLatLong = null;
                                        if (lastLatLng == null) {
                                            lastLatLng = pathItem.sLatLng;
                                            finalFirstLatLong = pathItem.sLatLng;
                                        }


                                        LatLng finalLatLong = finalFirstLatLong;
                                        if (i < (pathItems.size() - 1)) {

                                            if (MapUtils.distanceInMeters(pathItem.dLatLng, pathItems.get(i + 1).sLatLng) < 2) {

                                                if (!(MapUtils.distanceInMeters(lastLatLng, pathItem.dLatLng) < 50)) {
                                                    finalLatLong = pathItem.dLatLng;
                                                }

                                            } else {
                                                finalLatLong = pathItems.get(i + 1).sLatLng;
                                            }


                                        } else {
                                            finalLatLong = pathItem.dLatLng;
                                        }

                                        // Each point is sent by its destination coordinate
                                        // dLatLng, together with the recorded timestamp, accuracy,
                                        // altitude, speed, flags, battery level and bearing.
                                        JSONObject location = new JSONObject();
                                        location.put("lat", pathItem.dLatLng.latitude);
                                        location.put("lng", pathItem.dLatLng.longitude);
                                        location.put("tm_stmp", pathItem.colTimestamp);
                                        location.put("acc", pathItem.colAccuracy);
                                        location.put("alt", pathItem.colAltitude);
                                        location.put("spd", pathItem.colSpeed);
                                        location.put("mock", pathItem.colIsMock);
                                        location.put("gps", pathItem.colIsHighAccuracy);
                                        location.put("net", pathItem.colInternetAvailable);
                                        location.put("bat_lvl", pathItem.colBatteryLevels);
                                        location.put("d_acc", 1);
                                        location.put("bearing", pathItem.colBearings);

                                        locationArray.put(location);

                                        lastLatLng = finalLatLong;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.e(TAG, "Locations" + locationArray);
                            // The send time is stored before the request finishes, so the stale
                            // check and the time-ago text count from the attempt, not from a
                            // success.
                            setLastLocationUpdated(context, System.currentTimeMillis());
                            CommonParams commonParams = new CommonParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("location", locationArray)
                                    .add("fleet_id", Dependencies.getFleetId(context))
                                    .build();
                            Call<CommonResponse> responseCall = RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(commonParams.getMap());
                            responseCall.enqueue(new Callback<CommonResponse>() {
                                @Override
                                public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {
                                    try {
                                        Toaster.success(call.request().url() + "");
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        int statusCode = response.body().getStatus();
                                        // Status 200 notifies the listener and marks every fetched
                                        // id, including the skipped ones, with acknowledged value
                                        // 1 in one database call.
                                        if (statusCode == 200) {
                                            if (null != getLocationUpdateListener()) {
                                                String timeAgo = DateUtils.getTimeAgo(context, getLastLocationUpdated(context));
                                                getLocationUpdateListener().OnLocationUpdate(timeAgo);
                                            }

                                            ArrayList<Long> pathItemIds = new ArrayList<>();

                                            for (CurrentPathItem pathItem : pathItems) {
                                                pathItemIds.add(pathItem.id);
                                            }
                                            DatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(pathItemIds, 1);
                                            changeTaskStatus(context, isLogin, reason, false);
                                        } else if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                                            final AppManager appManager = AppManager.getInstance();
                                            if (appManager != null) {
                                                Activity activity = appManager.getActivity();
                                                if (activity != null) {
                                                    appManager.invalidateSession(activity, true);
                                                }
                                            }
                                        } else {
                                            logLocationAPIFail("status:" + statusCode);
                                            changeTaskStatus(context, isLogin, reason, false);
                                        }
                                        Prefs.with(context).save("hit_in_progress", false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        logLocationAPIFail("status:" + e.getMessage());
                                        changeTaskStatus(context, isLogin, reason, false);
                                        Prefs.with(context).save("hit_in_progress", false);
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                                    // Besides an exception while preparing the batch, a
                                    // network-level failure is the only path that reports
                                    // isFailure as true.
                                    changeTaskStatus(context, isLogin, reason, true);
                                    logLocationAPIFail(t.toString());
                                    Prefs.with(context).save("hit_in_progress", false);
                                }
                            });
                            logLocationSend(locationArray);
                            // Returning here leaves hit_in_progress set until a callback clears
                            // it.
                            return;
                        }
                    }
                    changeTaskStatus(context, isLogin, reason, false);
                    Prefs.with(context).save("hit_in_progress", false);
                } catch (Exception e) {
                    e.printStackTrace();
                    changeTaskStatus(context, isLogin, reason, true);
                    Prefs.with(context).save("hit_in_progress", false);
                }
            });
            pathRetrievalThread.start();
        } catch (Exception e) {
            Prefs.with(context).save("hit_in_progress", false);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Prefs.with(context).save("hit_in_progress", false);
            e.fillInStackTrace();
        }
    }

    /**
     * Acts only when the context is one of the two activities; any other context, such as the
     * receiver's, gets no status change. runOnUiThread is needed because the callers include the
     * worker thread.
     */
    private  static void changeTaskStatus(Context context, boolean isLogin, String reason,boolean isFailure) {
        if (context instanceof TaskDetailsActivity) {
            TaskDetailsActivity taskDetailsActivity = (TaskDetailsActivity) context;
            taskDetailsActivity.runOnUiThread(() -> taskDetailsActivity.performChangeTaskStatus(isLogin, reason,isFailure));
        } else if (context instanceof TaxiActivity) {
            TaxiActivity taxiBookingActivity = (TaxiActivity) context;
            taxiBookingActivity.runOnUiThread(() -> taxiBookingActivity.performChangeTaskStatus(isLogin, reason,isFailure));
        }
    }

    public static void setLastLocationUpdated(Context context, long last_location_update_timestamp) {
        Prefs.with(context).save("last_location_update_timestamp", last_location_update_timestamp);
    }

    /**
     * Returns 0 when nothing has been sent yet.
     */
    public static long getLastLocationUpdated(Context context) {
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        logBattery(context);
        // Only the upload action triggers a send, as a non-login call with no reason.
        if ("com.mapmeter.UPLOAD_PATH".equals(intent.getAction())) {
            retrievePaths(context, false, null);
        }
    }

    private void logBattery(Context context) {

    }


    private static void logLocationSend(JSONArray locationArray) {
    }

    private static void logLocationAPIFail(String eventdata) {
    }


    /**
     * The listener is stored in a static field and called at once with the current "time ago"
     * text. A null listener clears it.
     */
    public static void setLocationUpdateListener(Context context, OnLocationUpdateListener listener) {
        String timeAgo = DateUtils.getTimeAgo(context, getLastLocationUpdated(context));
        locationUpdateListener = listener;
        if (locationUpdateListener != null) locationUpdateListener.OnLocationUpdate(timeAgo);
    }

    /**
     * Static, so one listener is shared by all callers and stays registered until it is replaced
     * or cleared with null.
     */
    private static OnLocationUpdateListener locationUpdateListener;

    public static OnLocationUpdateListener getLocationUpdateListener() {
        return locationUpdateListener;
    }

    /**
     * Receives the formatted text from DateUtils.getTimeAgo, not the raw timestamp its parameter
     * name suggests.
     */
    public interface OnLocationUpdateListener {
        void OnLocationUpdate(String last_location_update_timestamp);
    }
}
