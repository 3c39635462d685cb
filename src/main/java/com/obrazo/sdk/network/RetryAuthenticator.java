package com.obrazo.sdk.network;

import android.os.Build;

import com.obrazo.sdk.network.model.AuthRequestModel;
import com.obrazo.sdk.utils.AppSettings;
import com.obrazo.sdk.utils.DeviceInfoProvider;
import com.obrazo.sdk.utils.SdkManager;
import com.obrazo.sdk.workers.TrackingManager;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

/**
 * OkHttp calls this on 401 responses. Returning null stops the retries; returning a request sends
 * it again.
 */
public class RetryAuthenticator implements Authenticator {

    /**
     * Shared by every call that uses this instance. It goes back to 0 only after a token is
     * obtained.
     */
    public int retryCount = 0;

    @Override
    public Request authenticate(Route route, Response response) throws IOException
    {

        // After three attempts without a token, give up and let the 401 reach the caller.
        if (retryCount >= 3) {
            return null;
        }

        retryCount++;

        SdkManager manager = SdkManager.getInstance();

        String deviceModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String deviceBrand = Build.BRAND;
        String installationID = DeviceInfoProvider.getInstance().getInstallationId(TrackingManager.context());

        // Runs on its own thread so it does not delay authentication. It fires on every attempt.
        new Thread(new Runnable() {
            public void run() {
                sendDeviceInfo(deviceModel, manufacturer, deviceBrand, installationID);
            }
        }).start();

        AuthRequestModel authRequestModel = new AuthRequestModel();
        authRequestModel.setMobileClientId(manager.getMobileClientId(TrackingManager.context()));
        authRequestModel.setClientKey(manager.getClientKey());
        authRequestModel.setOs("Android");
        authRequestModel.setDeviceBrand(deviceBrand);
        authRequestModel.setDeviceModel(deviceModel);
        authRequestModel.setDeviceVersion(Build.VERSION.RELEASE);
        authRequestModel.setNetworkMcc(DeviceInfoProvider.getInstance().getNetworkMcc(TrackingManager.context()));
        authRequestModel.setAppId(TrackingManager.context().getApplicationContext().getPackageName());
        authRequestModel.setTac(DeviceInfoProvider.getInstance().getTac(TrackingManager.context()));

        String sdkClientKey = AppSettings.getInstance().getSdkClientKey();

        // Synchronous. It blocks the OkHttp thread that is handling the 401.
        retrofit2.Response<ResponseBody> retrofitResponse = ApiClient.getService().authenticate(authRequestModel, RequestBodies.create(sdkClientKey)).execute();

        if (!retrofitResponse.isSuccessful()) {
            // Resends the original request unchanged. This counts toward the three-attempt limit.
            return response.request();
        }

        String token = null;
        ResponseBody responseBody = retrofitResponse.body();

        if (responseBody != null) {
            // string() reads the whole body and closes it.
            token = responseBody.string();
        }

        if (token != null) {

            retryCount = 0;

            SdkManager.getInstance().setAuthToken(token);

            Request.Builder requestBuilder = response.request().newBuilder();
            // The raw body is used as the header value, with no scheme prefix.
            requestBuilder.header("Authorization", token);

            return requestBuilder.build();
        }

        return response.request();
    }

    public static void sendDeviceInfo(String deviceModel, String os, String deviceBrand, String installationID) {
        SdkManager.getInstance().sendDeviceInfo(deviceModel, os, deviceBrand, installationID);
    }
}
