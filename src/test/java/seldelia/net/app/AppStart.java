package seldelia.net.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.apache.cordova.seldelia.DatabaseManager;
import org.apache.cordova.seldelia.RequestWorker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its Android host here: androidx.startup's provider as Android
 * creates it, then MainActivity, then waits for the RequestWorker run that the start enqueued.
 * Run it with mvn test -Dtest=AppStart (see README); tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static MainActivity start() {
        Robolectric.setupContentProvider(InitializationProvider.class, "seldelia.net.app.androidx-startup");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the enqueued RequestWorker runs are finished; gives the state of one and prunes them. */
    public static WorkInfo.State awaitWorker(Context context) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> runs = workManager.getWorkInfosByTag(RequestWorker.class.getName()).get();
            if (!runs.isEmpty() && runs.stream().allMatch(run -> run.getState().isFinished())) {
                workManager.pruneWork().getResult().get();
                return runs.get(0).getState();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("RequestWorker did not finish");
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = start();
        System.out.println("RequestWorker: " + awaitWorker(activity));
        Cursor config = new DatabaseManager(activity).open().getConfig(BuildConfig.VERSION_NAME);
        while (config.moveToNext()) {
            System.out.println("appConfig " + BuildConfig.VERSION_NAME + ": dateLastUpdate " + config.getLong(1) + ", " + config.getString(2));
        }
    }
}
