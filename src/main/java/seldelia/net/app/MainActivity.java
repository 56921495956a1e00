/*
 * Starts the Cordova web app from its configured launch page, then enqueues one RequestWorker run
 * with WorkManager.
 */
package seldelia.net.app;

import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.seldelia.RequestWorker;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);

        // This runs on every onCreate, so each recreation of the activity enqueues another
        // one-time run.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(RequestWorker.class));
    }
}
