/*
 * Runs as a WorkManager job that asks a settings server for a newer config for the installed app
 * version and caches it in the appConfig table. The constructor opens a DatabaseManager and reads
 * the version name; doWork then reads the cached row's id and timestamp, sends a GET carrying that
 * timestamp and device details through a shared Volley queue, and blocks up to 60 seconds for the
 * JSON reply. A reply whose dateLastUpdate beats the cached one is inserted or updated, the
 * connection is closed, and any caught exception ends the run in failure.
 */
package org.apache.cordova.seldelia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * We use this worker to check the WebAPI ws server for a newer config file
 */

public class RequestWorker extends Worker {
    private static final String TAG = RequestWorker.class.getSimpleName();
    private Context _context = null;

    private DatabaseManager db;
    /**
     * Static, so it holds the value from the latest constructor; if the package lookup fails it
     * keeps its earlier value, or null if never set.
     */
    private static String versionName;

    public RequestWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
        Log.d(TAG, "init ..");
        _context = context;
        try {
            db = new DatabaseManager(context);
            // Opened here and closed at the end of doWork, which relies on this connection for its
            // config queries.
            db.open();

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Worker.Result doWork() {

        long dateLastUpdate = 0;
        long configId = 0;
        Cursor cur = db.getConfig(versionName);
        // configId stays 0 when nothing is cached; SQLite autoincrement ids start at 1, so 0 marks
        // "no row" and later picks insert over update.
        if(cur.moveToFirst() ) {
            configId = cur.getLong(0);
            dateLastUpdate = cur.getLong(1);
        }
        cur.close();
        Log.d(TAG, "init dateLastUpdate = " + dateLastUpdate);

        // The RequestFuture for the Volley request
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // The server is asked only for configs newer than the stored timestamp, hence the +1; with
        // nothing cached this sends 1. The same ANDROID_ID value fills both deviceSerial and
        // deviceId.
        // The seldelia.settingsServer system property points the worker at another server.
        String urlStr = System.getProperty("seldelia.settingsServer", "https://settings-host.example") + "/android/" +  versionName +  "?dateLastUpdate="+(dateLastUpdate + 1) + "&deviceSerial=" + getDeviceUuid() + "&deviceId=" + getDeviceUuid() + "&model=" + getDeviceModel() + "&manufacturer=" + getDeviceManufacturer() + "&webview=" + getWebviewVersion();
        Log.d(TAG,"urlStr ====> "+urlStr);
        // The future serves as both success and error listener, so a Volley error comes out of
        // future.get as an ExecutionException.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlStr, null, future, future);
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

        try {
            //the data get from the server
            JSONObject response = future.get(60, TimeUnit.SECONDS);
            int len = response.length();
            Log.d(TAG, urlStr +" ====> "+len+" / "+response.toString());
            // An empty object ends the run as a success with nothing written.
            if (len > 0) {
                // if the returned config is newer, insert it to database
                long serverLastUpdate = response.getLong("dateLastUpdate");
                // for debugging
                if ( response.getBoolean("debug") ) {
                    // When debug is set, the stored timestamp becomes 1 and the check below
                    // becomes 1 > 0, so the config is always written and the next run asks for
                    // dateLastUpdate=2. A reply missing dateLastUpdate or debug throws
                    // JSONException and ends in failure.
                    response.put("dateLastUpdate", 1L);
                    dateLastUpdate = 0;
                    serverLastUpdate = 1;
                }
                // Example: cached 1000, so the request asks for 1001; a reply of 1500 is written,
                // while a reply of 1000 or less is ignored.
                if ( serverLastUpdate > dateLastUpdate ) {

                    String cfg = response.toString();
                    if ( configId == 0 ) {
                        db.insertConfig(versionName, serverLastUpdate, cfg);
                    } else {
                        db.updateConfig(versionName, serverLastUpdate, cfg);
                    }

                }
            }
            db.close();
            return Worker.Result.success();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
        return Worker.Result.failure();
    }
    public String getDeviceUuid() {
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public String getDeviceModel() {
        String model = android.os.Build.MODEL; // get model name
        String model_sanitized = "";
        try {
            // URLEncoder writes spaces as '+', which become %20 here, so "Pixel 7" turns into
            // "Pixel%207"; an encoding failure yields an empty string.
            model_sanitized = URLEncoder.encode(model, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return model_sanitized;
    }
    public String getDeviceProductName() {
        String productName = android.os.Build.PRODUCT; // get product name
        String product_sanitized = "";
        try {
            product_sanitized = URLEncoder.encode(productName, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return product_sanitized;
    }
    public String getDeviceManufacturer() {
        String manufacturer = android.os.Build.MANUFACTURER; // get manufacturer name
        String manufacturer_sanitized = "";
        try {
            manufacturer_sanitized = URLEncoder.encode(manufacturer, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return manufacturer_sanitized;
    }
    public String getWebviewVersion() {
        String webviewVersion = "";
        PackageManager pm = _context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            webviewVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Android System WebView is not found");
            // Returns an empty string when the system WebView package is absent; otherwise the
            // version comes back prefixed with "Chrome:".
            return webviewVersion;
        }
        return "Chrome:"+webviewVersion;
    }
}
