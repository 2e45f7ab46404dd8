/*
 * Fetches a route between two coordinates through the app's REST client and reports it through an
 * ApiCallBack. One lazily made instance serves all callers. The request runs asynchronously with
 * Retrofit's enqueue. Success is decided by the status field inside the answer, not by the HTTP
 * code alone. A successful answer with no routes still reaches onDataObtained, with null.
 */
package com.obvalin.utility.apis;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.apis.model.DirectionData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server's directions service for the route between two points.
 */
public class GAPIDirections {
    private static GAPIDirections instance;

    public static GAPIDirections getInstance() {
        if (instance == null) {
            instance = new GAPIDirections();
        }
        return instance;
    }

    /**
     * Hands the best route to the callback, or null when none was found.
     */
    public void getPathFromDirection(Context context, LatLng start, LatLng end, ApiCallBack<DirectionData.Path> callBack) {
        // Each point goes out as "latitude,longitude", so (12.5, 77.25) becomes "12.5,77.25".
        RestClient.getApiInterface(context)
                .getDirections(start.latitude + "," + start.longitude, end.latitude + "," + end.longitude)
                .enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                        CommonResponse body = response.body();
                        // A missing body, from an HTTP error or an empty answer, reports the HTTP
                        // message. A body whose status isn't 200 reports the server's own message.
                        if (body == null || body.getStatus() != 200) {
                            callBack.onFailure(body == null ? response.message() : body.getMessage());
                            return;
                        }
                        DirectionData directionData = body.toResponseModel(DirectionData.class);
                        boolean found = directionData != null && directionData.getPaths() != null && !directionData.getPaths().isEmpty();
                        callBack.onDataObtained(found ? directionData.getPaths().get(0) : null);
                    }

                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        // This path covers transport failures, and the message passed on may be
                        // null.
                        callBack.onFailure(t.getMessage());
                    }
                });
    }
}
