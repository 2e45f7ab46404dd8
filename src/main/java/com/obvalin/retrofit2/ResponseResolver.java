/*
 * Subclasses supply success and failure, and Retrofit calls onResponse or onFailure with the
 * result. Both take down the loading dialog first. Every failing path then goes through fail,
 * which may show a snackbar before calling failure. Exactly one of success or failure runs for
 * each answer.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Restring;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a server answer into success or failure. A body with status 200, or with the
 * task-deleted status that the caller reports itself, is a success. Any other status, an HTTP
 * error or a network failure is a failure, shown to the user when showError is set; an invalid
 * token also ends the session. With showLoading a progress dialog stays up until the answer.
 */
public abstract class ResponseResolver<T> implements Callback<T> {
    private final Activity activity;
    private final boolean showError;
    private ProgressDialog progressDialog;

    public ResponseResolver(Activity activity) {
        this(activity, false, false);
    }

    public ResponseResolver(Activity activity, boolean showLoading, boolean showError) {
        this.activity = activity;
        this.showError = showError;
        // No dialog is shown for an absent or finishing activity, so dismissLoading has to cope
        // with a null dialog.
        if (showLoading && activity != null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, Restring.getString(activity, R.string.please_wait_text));
        }
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        dismissLoading();
        T body = response.body();
        // Retrofit gives no body for an HTTP error status, so the message and data are read from
        // the error body instead.
        if (body == null) {
            JsonElement errorData = null;
            String message = response.message();
            // If the error body is absent or not in the CommonResponse shape, the exception is
            // swallowed. The HTTP reason phrase is then reported with no data.
            try {
                CommonResponse errorResponse = new Gson().fromJson(response.errorBody().charStream(), CommonResponse.class);
                message = errorResponse.getMessage();
                errorData = new Gson().toJsonTree(errorResponse.getDataObject());
            } catch (Exception ignored) {
            }
            fail(new APIError(message, errorData, null));
            return;
        }
        // Answers of any other type skip the status check and count as success.
        if (body instanceof CommonResponse) {
            CommonResponse commonResponse = (CommonResponse) body;
            int status = commonResponse.getStatus();
            if (status != 200 && Codes.StatusCode.get(status) != Codes.StatusCode.TASK_DELETED) {
                // Without an activity the session is kept, but the failure is still reported.
                if (Codes.StatusCode.get(status) == Codes.StatusCode.INVALID_ACCESS_TOKEN && activity != null) {
                    AppManager.getInstance().invalidateSession(activity, true);
                }
                // Only the first echoed app id is passed on.
                fail(new APIError(commonResponse.getMessage(),
                        new Gson().toJsonTree(commonResponse.getDataObject()), commonResponse.getAppId().get(0)));
                return;
            }
        }
        success(body);
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        dismissLoading();
        fail(new APIError(t.getMessage(), null, null));
    }

    private void fail(APIError error) {
        // A null message, as some network failures give, shows nothing, but failure is still
        // called.
        if (showError && activity != null && error.getMessage() != null) {
            Utils.snackBar(activity, error.getMessage());
        }
        failure(error);
    }

    private void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
