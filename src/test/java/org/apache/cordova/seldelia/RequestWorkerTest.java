package org.apache.cordova.seldelia;

import static androidx.work.WorkInfo.State.FAILED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import androidx.work.WorkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import seldelia.net.app.AppStart;
import seldelia.net.app.MainActivity;
import settingsserver.SettingsServer;

/** Each run is an app start, which hands RequestWorker to WorkManager, against the settings server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestWorkerTest {
    @Rule
    public TemporaryFolder configs = new TemporaryFolder();

    private MainActivity activity;

    private WorkInfo.State runWith(String config) throws Exception {
        // The server reads 163.json at each request, so rewriting it between runs changes the next
        // answer.
        Files.write(configs.getRoot().toPath().resolve("163.json"), config.getBytes(StandardCharsets.UTF_8));
        activity = AppStart.start();
        return AppStart.awaitWorker(activity);
    }

    /** The stored row for version 163: _id, dateLastUpdate, cfg. */
    private String stored() {
        // The test asserts a single row, so a worker that inserted a row instead of updating one
        // would fail here.
        Cursor cur = new DatabaseManager(activity).open().getConfig("163");
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        return cur.getLong(0) + " " + cur.getLong(1) + " " + cur.getString(2);
    }

    @Test
    public void storesNewerConfigsFromTheSettingsServer() throws Exception {
        SettingsServer server = new SettingsServer(0, configs.getRoot().toPath());
        // The worker takes the server address from this system property. Port 0 lets the server
        // pick a free port, which url reports.
        System.setProperty("seldelia.settingsServer", server.url());
        try {
            assertEquals(SUCCEEDED, runWith("{\"dateLastUpdate\":1700,\"debug\":false}"));
            // The first request sends dateLastUpdate=1, and the device fields come out as null or
            // as Robolectric's values.
            assertEquals("dateLastUpdate=1&deviceSerial=null&deviceId=null&model=robolectric&manufacturer=robolectric&webview=",
                    server.lastQuery);
            // Row id 1 holds the served date and the full served JSON.
            assertEquals("1 1700 {\"dateLastUpdate\":1700,\"debug\":false}", stored());

            // A newer config updates that same row, whose id stays 1, instead of adding a row.
            assertEquals(SUCCEEDED, runWith("{\"dateLastUpdate\":1800,\"debug\":false,\"theme\":\"dark\"}"));
            assertEquals("1 1800 {\"dateLastUpdate\":1800,\"debug\":false,\"theme\":\"dark\"}", stored());

            // The server answers {} to a request for configs after 1800.
            assertEquals(SUCCEEDED, runWith("{\"dateLastUpdate\":1800,\"debug\":false}"));
            // The empty answer leaves the stored row unchanged.
            assertEquals("1 1800 {\"dateLastUpdate\":1800,\"debug\":false,\"theme\":\"dark\"}", stored());

            assertEquals(SUCCEEDED, runWith("{\"dateLastUpdate\":1900,\"debug\":true}"));
            // A config with debug true is expected to be stored with dateLastUpdate 1, not the
            // served 1900.
            assertEquals("1 1 {\"dateLastUpdate\":1,\"debug\":true}", stored());

            // A served config with no dateLastUpdate makes the run fail.
            assertEquals(FAILED, runWith("{\"debug\":false}"));
        } finally {
            server.stop();
        }
        // With the server stopped, the run fails and the stored row is left as it was.
        assertEquals(FAILED, runWith("{\"dateLastUpdate\":2000,\"debug\":false}"));
        assertEquals("1 1 {\"dateLastUpdate\":1,\"debug\":true}", stored());
    }
}
