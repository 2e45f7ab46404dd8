/*
 * Turns a stream of location fixes into a travelled-distance total and a stored path while
 * metering is on. Each fix from the location fetcher reaches the shared GPSLocationUpdate
 * callback, which saves it and may send it over UDP, then rejects mock, stale or wrong-clock fixes
 * and screens the rest by speed and acceleration against the previous raw fix. Accepted fixes pass
 * through drawLocationChanged to addLatLngPathToDistance, which either asks the directions service
 * for a road route or adds the straight-line distance directly, inserting path rows in DatabaseMM
 * and triggering uploads. The single instance keeps the total, the last saved location and timing
 * in fields mirrored to preferences and the database, so metering survives restarts. start
 * connects the fetcher, and stop resets the saved state.
 */
package com.obvalin.metering;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.LatLngPair;
import com.obvalin.metering.datastructure.VectorData;
import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.GAPIDirections;
import com.obvalin.utility.apis.model.DirectionData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class will be used to give distance only using GPS.
 */
public class GpsDistanceCalculator {
  private static final String TAG = GpsDistanceCalculator.class.getSimpleName();
  /**
   * A fix within this many metres of lastSavedLocation is dropped before drawing, so jitter while
   * standing still adds no distance.
   */
  private static final int MIN_DISPLACEMENT = 10;
  /**
   * Segments whose displacement does not compare below this many metres are routed through the
   * directions service when online and the fix is not bad; other segments are added as straight
   * lines.
   */
  private static final double MAX_DISPLACEMENT_THRESHOLD = 500.0;
  private static final int BAD_LOCATION_GEOFENCE_RADIUS = 20;
  /**
   * Wall-clock time of the last accepted fix. It is static, reloaded from preferences on every
   * getInstance call, and persisted by saveData and stop.
   */
  static long lastGoodLocationTime;
  /**
   * Created only once in initializeGpsLocationUpdate and then kept, so every fetcher sends its
   * fixes to the same callback.
   */
  static GPSLocationUpdate gpsLocationUpdate;
  private static GpsDistanceCalculator instance;
  private Context context;
  /**
   * -1 marks a reset session. The value is reloaded on each getInstance call from the larger of
   * the preference and database copies.
   */
  private double totalDistance;
  private Location lastSavedLocation; // this is filtered location
  private Location lastRawLocation; // this is unfiltered location
  /**
   * Most recent fix rejected by the speed or acceleration screen.
   */
  private Location lastBadLocation;
  /**
   * Set when a fix fails the screen. The next accepted fix is drawn with this flag set, which
   * makes addLatLngPathToDistance skip the directions request for that segment.
   */
  private boolean isLastLocationBad;
  /**
   * Segments already counted. updateTotalDistance checks this list with contains, so a repeated
   * segment, judged by LatLngPair's equals, is not counted twice.
   */
  private ArrayList<LatLngPair> deltaLatLngPairs;
  private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;
  /**
   * Velocities in metres per second from consecutive raw fixes, east as x and north as y. The
   * previous one is used to derive acceleration.
   */
  private VectorData previousVelocityVector;
  private VectorData velocityVector;
  /**
   * Wall-clock time at which lastRawLocation was taken, used to get the elapsed seconds between
   * fixes.
   */
  private long lastLocationTime;
  /**
   * Time of the last upload triggered from the straight-distance branch. 0 means none yet;
   * otherwise uploads from that branch are limited to one every 5 s.
   */
  private long lastUpdateLocationOnServer = 0;
  /**
   * Creation time of the instance. During the first 30 s after it, fixes older than 30 s are
   * rejected; after that the age check always passes.
   */
  private long timeOfFirstCacheCheck;

  /**
   * Restores the last saved point and resets timing, then builds the fetcher and the shared
   * callback. The fetcher is created but not connected; start does that.
   */
  private GpsDistanceCalculator(Context context) {
    this.context = context;

    // The saved pair defaults to 0,0 when nothing was stored.
    lastSavedLocation = LocationUtils.getLocationFromLatLng(getSavedLatLngFromSP(context));
    lastBadLocation = null;
    lastLocationTime = 0;
    lastGoodLocationTime = 0;
    deltaLatLngPairs = new ArrayList<>();
    timeOfFirstCacheCheck = System.currentTimeMillis();
    disconnectGPSListener();
    gpsForegroundLocationFetcher = null;
    initializeGPSForegroundLocationFetcher(context);
  }

  /**
   * Lazily creates the singleton. Every call then swaps in the given context and reloads
   * totalDistance and lastGoodLocationTime from storage, so an in-memory total that was not saved
   * is replaced by the stored one.
   */
  public static GpsDistanceCalculator getInstance(Context context) {
    if (instance == null) {
      instance = new GpsDistanceCalculator(context);
    }
    instance.context = context;
    instance.totalDistance = getTotalDistanceFromSP(context);
    lastGoodLocationTime = getLastLocationTimeFromSP(context);
    return instance;
  }

  /**
   * Coordinates are stored as strings and read back with parseDouble.
   */
  private static synchronized void saveLatLngToSP(Context context, double latitude,
                                                  double longitude) {
    Prefs.with(context).save("location_lat", "" + latitude);
    Prefs.with(context).save("location_lng", "" + longitude);
  }

  /**
   * Returns 0,0 when nothing was saved. drawLocationChanged treats a zero latitude as no saved
   * point.
   */
  private static synchronized LatLng getSavedLatLngFromSP(Context context) {
    return new LatLng(
        Double.parseDouble(Prefs.with(context).getString("location_lat", "0")),
        Double.parseDouble(Prefs.with(context).getString("location_lng", "0")));
  }

  /**
   * Writes the total to both preferences and the database, so getTotalDistanceFromSP can recover
   * it if either copy is lost.
   */
  private static synchronized void saveTotalDistanceToSP(Context context, double totalDistance) {
    Prefs.with(context).save("total_distance", "" + totalDistance);
    DatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
  }

  private static synchronized double getTotalDistanceFromSP(Context context) {
    double totalDistancePrefs =
        Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));

    // get total distance from DB also so that even if application's cache is cleared
    // and the metering is ongoing, total_distance will be retrievedcorrectly;
    double totalDistanceDB = DatabaseMM.getInstance(context).getTotalDistance();
    // The larger value wins. For example, a missing preference (default -1) with a database value
    // of 1200 returns 1200.
    if (totalDistancePrefs < totalDistanceDB) {
      return totalDistanceDB;
    }
    return totalDistancePrefs;

  }

  static synchronized void saveLastLocationTimeToSP(Context context, long lastLocationTime) {
    Prefs.with(context).save("location_time", "" + lastLocationTime);
  }

  /**
   * Defaults to the current time when nothing is saved, so the 3 s check in the callback sees a
   * fresh timestamp.
   */
  private static synchronized long getLastLocationTimeFromSP(Context context) {
    return Long.parseLong(Prefs.with(context)
        .getString("location_time", "" + System.currentTimeMillis()));
  }

  static synchronized void saveTrackingToSP(Context context, int tracking) {
    Prefs.with(context).save("tracking", tracking);
  }

  /**
   * If the read throws, the key is rewritten as 0 and 0 is returned.
   */
  private static synchronized int getTrackingFromSP(Context context) {
    int tracker = 0;
    try {
      tracker = Prefs.with(context).getInt("tracking", 0);
    } catch (Exception e) {
      e.printStackTrace();
      saveTrackingToSP(context, 0);
    }
    return tracker;
  }

  /**
   * Active when tracking is 1. Only when the tracking key is absent does it fall back to the
   * database metering state or the meteringstate preference. A found "on" is written back as
   * tracking 1, so later calls take the first branch.
   */
  private static synchronized boolean isMeteringStateActive(Context context) {
    int trackingState = getTrackingFromSP(context);
    if (1 == trackingState) {
      return true;
    } else if (!Prefs.with(context).contains("tracking")) {
      String newMeterStateLogic = DatabaseMM.getInstance(context).getMetringState();
      String oldMeteringStateLogic = Prefs.with(context).getString("meteringstate", "off");
      if ("on".equalsIgnoreCase(newMeterStateLogic)
          || "on".equalsIgnoreCase(oldMeteringStateLogic)) {
        saveTrackingToSP(context, 1);
        return true;
      }
    }
    return false;
  }

  /**
   * A new session sets tracking on and resets the total to -1 and GpsGsmDistanceCount to 0. An
   * already active session keeps its stored total so metering resumes. In both cases the fetcher
   * is reconnected.
   */
  public void start() {
    if (!isMeteringStateActive(context)) {
      saveTrackingToSP(context, 1);
      saveTotalDistanceToSP(context, -1);
      Prefs.with(context).save("GpsGsmDistanceCount", 0);
    }
    connectGPSListener(context);
  }

  /**
   * Does nothing while lastSavedLocation is null.
   */
  void saveState() {
    saveData(context, lastSavedLocation, lastGoodLocationTime);
  }

  /**
   * Disconnects and clears the session. The saved point becomes 0,0, which is later read as no
   * point, the total becomes -1 in memory, preferences and the database, and tracking becomes 0.
   * lastGoodLocationTime is kept and saved.
   */
  public void stop() {
    disconnectGPSListener();
    saveLatLngToSP(context, 0.0, 0.0);
    instance.lastSavedLocation = null;
    saveTotalDistanceToSP(context, -1);
    saveLastLocationTimeToSP(context, lastGoodLocationTime);
    saveTrackingToSP(context, 0);
    instance.totalDistance = -1;
    lastRawLocation = null;
  }

  /**
   * Reuses an existing fetcher; the callback is likewise created only once.
   */
  private void initializeGPSForegroundLocationFetcher(Context context) {
    if (gpsForegroundLocationFetcher == null) {
      gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context);
    }
    initializeGpsLocationUpdate();
  }

  /**
   * Checks are applied in order. Foreground mode stops metering entirely. A mock fix, a
   * non-automatic device clock or an old cached fix makes the callback return before any distance
   * work.
   */
  private boolean checkConstraints(Location location) {
    if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
      stop();
      return false;
    }
    // check if mock location is on
    if (!checkMock(location)) {
      return false;
    }
    if (!AppManager.getInstance().isTimeAutomatic(context)) {
      return false;
    }
    // check if location is cached from before
    return checkLocationAge(location);
  }

  /**
   * Shows the mock dialog while mock fixes arrive and dismisses it on the first non-mock one.
   */
  private boolean checkMock(Location location) {
    if (LocationUtils.isMockLocation(context, location)) {
      AppManager.getInstance().showMockLocationDialog();
      return false;
    } else {
      AppManager.getInstance().dismissMockLocationDialog();
      return true;
    }
  }

  /**
   * Uses the monotonic elapsed-realtime clock, so wall-clock changes do not affect the age. For
   * example, a clock at 500000 ms and a fix at 470000 ms give 30000. Below API 17 the age is 0, so
   * every fix passes.
   */
  private long locationAge(Location location) {
    long locationAge;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      long currentTimeInMilliseconds = SystemClock.elapsedRealtimeNanos() / (1000 * 1000);
      long locationTimeInMilliseconds = location.getElapsedRealtimeNanos() / (1000 * 1000);
      locationAge = currentTimeInMilliseconds - locationTimeInMilliseconds;
    } else {
      locationAge = 0;
    }
    return locationAge;
  }

  /**
   * Accepts a fix at most 30 s old, or any fix once 30 s have passed since the instance was
   * created.
   */
  private boolean checkLocationAge(Location location) {
    return locationAge(location) <= 30000L
        || System.currentTimeMillis() - timeOfFirstCacheCheck >= 30000L;
  }

  private void initializeGpsLocationUpdate() {
    if (gpsLocationUpdate == null) {
      // The fix is saved and may be sent by UDP before any filtering, so rejected fixes are
      // reported as well.
      gpsLocationUpdate = new GPSLocationUpdate() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGPSLocationChanged(Location location) {
          LocationUtils.saveLocation(context, location);
          sendLocationViaUDP(location);

          try {
            if (!checkConstraints(location)) {
              return;
            }
            MeteringAlarmReceiver.cancelNotification(context);

            // The first fix with accuracy under 100 m seeds the raw reference. It becomes the
            // saved point only when the device is online; otherwise lastSavedLocation keeps its
            // restored value.
            if (lastRawLocation == null) {
              if (location.getAccuracy() < 100) {
                lastRawLocation = location;
                lastLocationTime = System.currentTimeMillis();
                if (NetworkUtils.isDeviceOnline(context)) {
                  AppManager.getInstance().sendOnlineStatus(context);
                  lastSavedLocation = location;
                  lastGoodLocationTime = System.currentTimeMillis();
                  saveData(context, lastSavedLocation, lastGoodLocationTime);
                }
              }

            } else {
              //Compute bearing from lastRawLocation on 360 degree form

              double bearingToLocation = lastRawLocation.bearingTo(location);
              // Converted so that cos and sin below give the east and north components.
              bearingToLocation = convertTo360Form((float) bearingToLocation);
              // compute displacement from lastRawLocation
              double displacement = lastRawLocation.distanceTo(location);

              // Whole seconds, so fixes under one second apart give 0. The screen is then skipped,
              // but the fix still becomes the new raw reference below.
              long timeElapsed = (System.currentTimeMillis() - lastLocationTime) / 1000;
              if (timeElapsed > 0 && displacement > 0) {
                // Example: 20 m at a converted angle of 90 (due north) over 2 s gives vx about 0
                // and vy 10.
                double vx = displacement * Math.cos(Math.toRadians(bearingToLocation)) / timeElapsed;
                double vy = displacement * Math.sin(Math.toRadians(bearingToLocation)) / timeElapsed;
                velocityVector = new VectorData(vx, vy);
                // Compared in metres per second with 90 for accuracy under 40 m, or 80 otherwise.
                if (velocityVector.getMagnitude() < maxVelocity(location)) {
                  // Without a previous velocity or saved point, acceleration can't be judged, so
                  // the fix is accepted directly.
                  if (previousVelocityVector == null || lastSavedLocation == null) {
                    isLastLocationBad = false;
                    drawLocationChanged(location, isLastLocationBad);
                  } else {
                    // Derived from the velocity change since the previous fix and timeElapsed,
                    // then checked against maxAcceleration.
                    VectorData acceleration = velocityVector.sub(previousVelocityVector).devideBy(timeElapsed);
                    double acceMagnitude = acceleration.getMagnitude();
                    if (acceMagnitude < maxAcceleration(location)) {
                      //location is good to go for distance calculation
                      Log.e(TAG, "acceleration = " + acceMagnitude
                          + "  -----  lastSavedLocation.distanceTo(location)= " + lastSavedLocation.distanceTo(
                          location));
                      // Returning here leaves the method before lastRawLocation and
                      // previousVelocityVector are updated, so the next fix is still measured from
                      // the older raw fix.
                      if (!(lastSavedLocation.distanceTo(location) > MIN_DISPLACEMENT)) {
                        return;
                      }

                      // After a bad run, the fix is drawn only if a bad fix was recorded. In both
                      // cases the flag is cleared just below.
                      if (isLastLocationBad) {
                        if (lastBadLocation != null) {
                          // stitch the last bad location's geo-fence to this location
                          drawLocationChanged(location, isLastLocationBad);
                        }
                      } else {
                        drawLocationChanged(location, isLastLocationBad);
                      }
                      if (isLastLocationBad) {
                        isLastLocationBad = false;
                      }
                    } else {

                      //location is bad, we need to start tracking the location again
                      isLastLocationBad = true;
                      // The saved point is unchanged, but this fix still becomes the raw reference
                      // below, so the next velocity is measured from it.
                      lastBadLocation = location;
                    }

                  }
                } else {
                  //location is bad, we need to start tracking the location again
                  isLastLocationBad = true;
                  lastBadLocation = location;
                }
              }
              lastRawLocation = location;
              lastLocationTime = System.currentTimeMillis();
              // velocityVector only changes when a velocity is computed, so after a zero interval
              // this keeps the previous vector.
              previousVelocityVector = velocityVector;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // note: apply workaround only when isLastLocationBad and it has lasted for 3 seconds
          // and location accuracy is better than 10 metres
          if (isLastLocationBad
              && (System.currentTimeMillis() - getLastLocationTimeFromSP(context)) > 3000
              && LocationUtils.isGPSEnabled(context) && LocationUtils.isNetworkEnabled(context)
              && !Dependencies.getActivityStillStatus(context) && location.hasAccuracy()
              && location.getAccuracy() <= 10) {
            previousVelocityVector = null; // this is set here to break velocity locked situation.
          }

          logLocationReceive(location);
        }

        @Override
        public void refreshLocationFetchers(Context context) {
          // Reconnection is deferred by 3 s through reconnectGPSHandler.
          reconnectGPSHandler(context);
        }
      };
    }
  }

  /**
   * For example, accuracy 25 m gives 90 and accuracy 50 m gives 80.
   */
  private static float maxVelocity(Location location) {
    float accuracy = location.getAccuracy();
    return accuracy < 40 ? 90 : 80;
  }

  /**
   * Returns 29 for every accuracy.
   */
  private static float maxAcceleration(Location location) {
    float accuracy = location.getAccuracy();
    return accuracy < 23 ? 29 : 29;
  }

  /**
   * Skipped unless UDP is enabled. Each call starts its own thread and socket, so name lookup and
   * sending do not run on the callback's thread. The socket is closed in finally, and failures are
   * only printed.
   */
  private void sendLocationViaUDP(final Location location) {
    if (!AppManager.getInstance().isUdpEnable(context)) {
      return;
    }
    new Thread() {
      public void run() {
        DatagramSocket socket = null;
        try {
          JSONObject obj = new JSONObject();
          obj.put("lat", location.getLatitude());
          obj.put("lng", location.getLongitude());
          obj.put("tm_stmp", System.currentTimeMillis());
          obj.put("acc", location.getAccuracy());
          obj.put("alt", location.getAltitude());
          obj.put("spd", location.getSpeed());
          obj.put("mock", LocationUtils.isMockLocation(context, location));
          obj.put("gps", LocationUtils.isGPSEnabled(context));
          obj.put("net", LocationUtils.isNetworkEnabled(context));
          obj.put("bat_lvl", Utils.getBatteryLevel(context));
          obj.put("d_acc", 1);

          JSONObject objMain = new JSONObject();

          objMain.put("device_type", Dependencies.getDeviceType(context));
          objMain.put("fleet_id", Dependencies.getFleetId(context));
          objMain.put("flag", 0);
          objMain.put("data", obj);
          String json = objMain.toString();

          socket = new DatagramSocket();
          InetAddress serverAddress = InetAddress.getByName("udp.location-server.example");
          int msg_length = json.length();
          byte[] message = json.getBytes();
          DatagramPacket packet = new DatagramPacket(message, msg_length, serverAddress, 8015);
          socket.send(packet);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (socket != null) {
            socket.close();
          }
        }
      }
    }.start();

  }

  // Connects the fused (GPS/GSM) location fetcher
  private void connectGPSListener(Context context) {
    // Destroys and then reconnects the fetcher held in gpsForegroundLocationFetcher; exceptions
    // are only printed.
    disconnectGPSListener();
    try {
      initializeGPSForegroundLocationFetcher(context);
      gpsForegroundLocationFetcher.connect(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void disconnectGPSListener() {
    try {
      if (gpsForegroundLocationFetcher != null) gpsForegroundLocationFetcher.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Picks the segment start in this order: the in-memory saved point, the preference point if its
   * latitude is non-zero, or LocationUtils' last good point. The last case forces the segment to
   * be treated as bad, so no directions request is made. A segment is measured only when both
   * start coordinates are non-zero, yet the fix then becomes lastSavedLocation and is persisted.
   */
  private synchronized void drawLocationChanged(Location location, boolean isLastLocBad) {
    Log.e(TAG, "drawLocationChanged");
    try {
      LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
      LatLng lastLatLng;
      if (lastSavedLocation != null) {
        lastLatLng = new LatLng(lastSavedLocation.getLatitude(), lastSavedLocation.getLongitude());
      } else if (getSavedLatLngFromSP(context).latitude != 0) {
        lastLatLng = getSavedLatLngFromSP(context);
      } else {
        lastLatLng = LocationUtils.getLastGoodLatLng(context);
        isLastLocBad = true;
      }

      LocationUtils.saveGoodLocation(context, location);

      Log.e(TAG, "drawLocationChanged lastLatLng=" + "  " + lastLatLng.latitude);
      Log.e(TAG, "drawLocationChanged current lat=" + "  " + currentLatLng.latitude);


      if (Utils.compareDouble(lastLatLng.latitude, 0.0) != 0
          && Utils.compareDouble(lastLatLng.longitude, 0.0) != 0) {

        // The filtered coordinates are updated only for fixes that produce a segment.
        LocationUtils.LAST_FILTERED_LAT = location.getLatitude();
        LocationUtils.LAST_FILTERED_LONG = location.getLongitude();
        addLatLngPathToDistance(lastLatLng, currentLatLng, location, isLastLocBad);
      }

      this.lastSavedLocation = location;
      lastGoodLocationTime = System.currentTimeMillis();
      saveData(context, lastSavedLocation, lastGoodLocationTime);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }


  /**
   * The Handler binds to the calling thread's Looper, so the thread must have one.
   */
  private void reconnectGPSHandler(final Context context) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        connectGPSListener(context);
      }
    }, 3000);
  }


  /**
   * When online, with a good fix and a long jump, a row is inserted with the two flags after the
   * distance set to 1, and the total is left for updateGAPIDistance to settle. Otherwise the
   * straight distance goes through updateTotalDistance. If that distance was newly counted, a row
   * is inserted with those flags at 0 and an upload is triggered at most every 5 s.
   */
  private synchronized void addLatLngPathToDistance(LatLng startLatLng, LatLng endLatLng,
                                                    Location location, boolean isLocationBad) {

    try {
      double displacement = MapUtils.distanceInMeters(startLatLng, endLatLng);

      AppManager.getInstance().updateTaskStatus(endLatLng);
      boolean mocked = LocationUtils.isMockLocation(context, location);
      boolean isInternetAvailable = NetworkUtils.isDeviceOnline(context);
      boolean isGpsAvailable = LocationUtils.isGPSEnabled(context);
      int batteryPercentage = Utils.getBatteryLevel(context);
      long id;
      Log.e(TAG, "addLatLngPathToDistance displacement=" + "  " + displacement + "  "
          + "-Compare MAX_DISPLACEMENT_THRESHOLD=" + "  " + Utils.compareDouble(displacement,
          MAX_DISPLACEMENT_THRESHOLD));


      if (NetworkUtils.isDeviceOnline(context) && !isLocationBad
          && Utils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) != -1) {

        //InternetAvailable

        Log.e(TAG, "addLatLngPathToDistance Direction hitting= @@@@@@@@@@@@@@@@@ ");

        // This id links the route rows written later by updateGAPIDistance to this row.
        id = DatabaseMM.getInstance(context)
            .insertCurrentPathItem(-1, startLatLng.latitude, startLatLng.longitude,
                endLatLng.latitude, endLatLng.longitude, displacement, 1, 1,
                System.currentTimeMillis(), mocked ? 1 : 0,
                lastSavedLocation != null && lastSavedLocation.hasAccuracy()
                    ? lastSavedLocation.getAccuracy() : -1, isGpsAvailable ? 1 : 0, 0,
                lastSavedLocation != null && lastSavedLocation.hasAltitude()
                    ? lastSavedLocation.getAltitude() : -1, isInternetAvailable ? 1 : 0,
                batteryPercentage, lastSavedLocation != null && lastSavedLocation.hasBearing()
                    ? lastSavedLocation.getBearing() : 0);
        // Online status is read again before the request.
        if (NetworkUtils.isDeviceOnline(context)) {
          setDirectionTask(startLatLng, endLatLng, displacement, id);
        }
      } else {
        boolean validDistance = updateTotalDistance(startLatLng, endLatLng, displacement);
        Log.e(TAG, "addLatLngPathToDistance validDistance=" + "  " + validDistance);
        if (validDistance) {
          id = DatabaseMM.getInstance(context)
              .insertCurrentPathItem(-1, startLatLng.latitude, startLatLng.longitude,
                  endLatLng.latitude, endLatLng.longitude, displacement, 0, 0,
                  System.currentTimeMillis(), mocked ? 1 : 0,
                  lastSavedLocation != null && lastSavedLocation.hasAccuracy()
                      ? lastSavedLocation.getAccuracy() : -1, isGpsAvailable ? 1 : 0, 0,
                  lastSavedLocation != null && lastSavedLocation.hasAltitude()
                      ? lastSavedLocation.getAltitude() : -1, isInternetAvailable ? 1 : 0,
                  batteryPercentage, lastSavedLocation != null && lastSavedLocation.hasBearing()
                      ? lastSavedLocation.getBearing() : 0);
          // Seconds since the last trigger. For example, 3 s after it the upload is skipped, and
          // the row waits for a later trigger.
          long lastUpdateSpan =
              TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastUpdateLocationOnServer);
          if (lastUpdateLocationOnServer != 0 && lastUpdateSpan <= 5) {
            Log.e(TAG, "addLatLngPathToDistance wait location hit= !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
          } else {
            PathUploadReceiver.retrievePaths(context, false, null);
            lastUpdateLocationOnServer = System.currentTimeMillis();
          }
          logLocationInsert();
          logFilteredLatLng(startLatLng.latitude, startLatLng.longitude);
          return;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Skips any segment with a zero coordinate. A route with points goes to updateGAPIDistance. An
   * empty route or a failed request only triggers an upload and leaves the total unchanged for
   * this segment.
   */
  private void setDirectionTask(final LatLng startLatLng, final LatLng endLatLng,
                                final double displacement, final long id) {
    if (startLatLng.latitude == 0 || startLatLng.longitude == 0 || endLatLng.latitude == 0
        || endLatLng.longitude == 0) {
      return;
    }
    GAPIDirections.getInstance()
        .getPathFromDirection(context, startLatLng, endLatLng, new ApiCallBack<DirectionData.Path>() {


          @Override
          public void onDataObtained(DirectionData.Path path) {
            if (path != null && Utils.hasData(path.getPoints())) {
              updateGAPIDistance(path, displacement, startLatLng, endLatLng, id);
            } else {
              PathUploadReceiver.retrievePaths(context, false, null);
            }
          }

          @Override
          public void onFailure(String message) {
            AppManager.getInstance()
                .logFirebaseEvent(context, "api_fail_junglemaps_directions");
            PathUploadReceiver.retrievePaths(context, false, null);
          }
        });
  }

  /**
   * Adds the displacement only if it is positive and the same start, end and distance were not
   * counted before. It returns whether the distance was added, which callers use to decide whether
   * to write rows, and saves state on success.
   */
  private synchronized boolean updateTotalDistance(LatLng startLatLng, LatLng endLatLng,
                                                   double displacement) {
    if (displacement > 0) {
      boolean distanceAdded = false;
      LatLngPair latLngPair = new LatLngPair(startLatLng, endLatLng, displacement);
      if (deltaLatLngPairs == null) {
        deltaLatLngPairs = new ArrayList<>();
      }
      Log.e(TAG, "addLatLngPathToDistance updateTotalDistance=" + "  " + totalDistance);
      if (!deltaLatLngPairs.contains(latLngPair)) {
        totalDistance += displacement;
        deltaLatLngPairs.add(latLngPair);
        distanceAdded = true;
        lastGoodLocationTime = System.currentTimeMillis();
        saveData(context, lastSavedLocation, lastGoodLocationTime);
      }
      return distanceAdded;
    }

    return false;
  }

  /**
   * Accepts the route distance only when it is at most 1.5 times the straight displacement. A zero
   * route distance becomes Double.MAX_VALUE, so it fails this test. Rejection throws into the
   * catch block, which counts the straight distance instead. For example, 600 m allows routes up
   * to 900 m, and a 1000 m route falls back to 600 m.
   */
  private synchronized void updateGAPIDistance(DirectionData.Path path, double displacement,
                                               LatLng startLatLng, LatLng endLatLng, long id) {

    try {

      double distanceOfPath;
      if (path.getDistance() == 0) {
        distanceOfPath = Double.MAX_VALUE;
      } else {
        distanceOfPath = path.getDistance();
      }
      Log.e(TAG, "distanceOfPath:" + distanceOfPath);
      Log.e(TAG, "displacementToCompare:" + displacement);
      Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distanceOfPath, (displacement * 1.5)));
      if (Utils.compareDouble(distanceOfPath, (displacement * 1.5)) > 0) {
        throw new Exception();
      }

      if (!updateTotalDistance(startLatLng, endLatLng, distanceOfPath)) {
        return;
      }

      // Each consecutive pair of decoded points becomes a row under id with its own segment
      // distance, so a route of n points yields n-1 rows.
      List<LatLng> latLngs = MapUtils.decodeDirectionsPolyline(path.getPoints());
      LatLng a, b;
      PolylineOptions polylineOptions = new PolylineOptions();
      for (int i = 0; i < latLngs.size() - 1; i++) {
        a = latLngs.get(i);
        b = latLngs.get(i + 1);
        polylineOptions.add(new LatLng(a.latitude, a.longitude),
            new LatLng(b.latitude, b.longitude));

        boolean isInternetAvailable = NetworkUtils.isDeviceOnline(context);
        boolean isGpsAvailable =
            LocationUtils.isGPSEnabled(context);
        int batteryPercentage = Utils.getBatteryLevel(context);

        DatabaseMM.getInstance(context).insertCurrentPathItem(id, a.latitude,
            a.longitude, b.latitude, b.longitude, MapUtils.distanceInMeters(a, b), 0, 0,
            System.currentTimeMillis(), 0, 10, isGpsAvailable ? 1 : 0, 14, 10,
            isInternetAvailable ? 1 : 0, batteryPercentage, lastSavedLocation != null
                && lastSavedLocation.hasBearing() ? lastSavedLocation.getBearing() : 0);
        logFilteredLatLng(a.latitude, a.longitude);
      }
      // Marks the parent row complete after its rows are written, then triggers an upload.
      DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(id, 0);
      PathUploadReceiver.retrievePaths(context, false, null);
      logLocationInsert();
    } catch (Exception e) {
      e.printStackTrace();
      // The parent row is updated only if the straight distance was newly counted here.
      if (updateTotalDistance(startLatLng, endLatLng, displacement)) {
        DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(id, 0, 0);
        PathUploadReceiver.retrievePaths(context, false, null);
      }
    }


  }

  /**
   * Does nothing without a location. Otherwise it keeps the larger of the in-memory and stored
   * totals: a smaller in-memory total is raised to the stored one, otherwise it is written out.
   * For example, memory 300 and stored 450 give 450 in memory and no write.
   */
  private void saveData(Context context, Location lastKnownLocation, long lastLocationTime) {
    if (lastKnownLocation != null) {
      saveLatLngToSP(context, lastKnownLocation.getLatitude(),
          lastKnownLocation.getLongitude());
      double totalDistancePrefs = getTotalDistanceFromSP(context);
      if (totalDistance < totalDistancePrefs) {
        totalDistance = totalDistancePrefs;
      } else {
        saveTotalDistanceToSP(context, totalDistance);
      }
      saveLastLocationTimeToSP(context, lastLocationTime);
    }
  }

  /**
   * Reseeds the raw reference used for the next velocity computation.
   */
  public void setLastRawLocation(Location lastRawLocation) {
    this.lastRawLocation = lastRawLocation;
  }

  //converting bearing from [-180,180] to [0,360] form
  private float convertTo360Form(float localBearing) {
    // Bearing is remapped from Location.bearingTo's compass form (0 = north, clockwise, range
    // -180..180) to a math angle (0 = east, counter-clockwise) so cos gives the east component and
    // sin the north component. Examples: 0 becomes 90, 45 becomes 45, 90 becomes 0, 180 becomes
    // 270, -90 becomes 180.
    if (localBearing == 0)
      return 90;
    else if (localBearing > 0) {
      // Exactly 90 (east) gives 360, the same direction as 0.
      if (localBearing < 90)
        return 90 - localBearing;
      else
        return 450 - localBearing;
    } else {
      return 90 + localBearing * (-1);
    }
  }


  private void logFilteredLatLng(double lat, double lng) {

  }

  private void logLocationInsert() {

  }

  private void logLocationReceive(Location location) {

  }

}
