/*
 * Exercises AudioCacheService through bind() or its start intents, then pumps the services it
 * starts by hand. startNext() delivers each started intent to a per-class ServiceController,
 * idleWorkers() drains their background loopers, and settle() then drains the main looper so
 * replies arrive. Results are read from cache queries, files on disk, LocalBroadcastManager
 * receivers, PLAY broadcasts and the download notification.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as the screens use it: bound (or started with its intents) as Android does,
 * with the services it starts run as Android runs them (onStartCommand on the main thread, the work
 * on the service's own thread, the replies back on the main thread). Tracks come from an HTTP
 * server on 127.0.0.1 that each test starts and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the action, broadcast and extra names these tests use.
     */
    private static final String P = "com.example.announcermobilelegendsmp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per started service class, created on first use and reused, in creation
     * order; all are destroyed after each test.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new LinkedHashMap<>();
    /**
     * Every intent startNext() delivered, in order; its size also gives the next start id.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Holds /slow requests open until a test or tearDown counts it down.
     */
    private final CountDownLatch slowTrackGoesOn = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Both live in statics that outlast a test: the cache maps of the process and the
        // broadcast manager with the receivers of earlier tests' services.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths steer the reply: /slow waits on the latch, .html gets an HTML content type,
            // /missing gets 404, and each body is "audio of " plus the path.
            if (path.startsWith("/slow"))
                await(slowTrackGoesOn);
            byte[] body = ("audio of " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on a slow track, so no server thread stays waiting
        // after the test.
        slowTrackGoesOn.countDown();
        for (ServiceController<? extends Service> worker : workers.values())
            worker.destroy();
        server.stop(0);
    }

    @Test
    public void theDownloadIntentCachesTheTrackShowsProgressAndPlaysIt() throws IOException {
        String uri = url("/a.mp3");
        List<Notification> shown = new ArrayList<>();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Snapshots the notification on each progress broadcast, so the test sees it during the
        // download even though it is gone at the end.
        receive(P + "FileDownloader.broadcast.PROGRESS", intent -> shown.add(downloadNotification()));

        // Starts the service with a download intent directly, before any screen has bound or
        // chosen a cache file.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent())).startCommand(0, 1);
        // a screen binds and opens its cache file before the download has run
        AudioCacheService service = bind();

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals("audio of /a.mp3", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
        // The body "audio of /a.mp3" is 9 + 6 = 15 bytes, so the first progress reported is
        // already complete at 15 of 15.
        assertEquals(15, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(15, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, played());
        assertNull(downloadNotification());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() {
        AudioCacheService service = bind();
        String uri = url("/a.mp3");
        service.download(uri);
        runWorkers();

        // download and play of a track already cached plays it at once
        assertTrue(service.enqueueDownload(uri, false, true, playIntent()));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(uri).status);
        assertEquals(1, played());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());

        // With no active network, download() refuses at once and posts no notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/b.mp3")));
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndAnnouncedOnce() {
        AudioCacheService service = bind();
        String uri = url("/a.mp3");
        // the open file knows the track too, as a screen that kept its position
        service.setProgress(uri, 0);
        // The download below is queued against Audio412141_cache.dat, and the service switches
        // back to the screens' file before the worker runs.
        service.setCurrentFile("Audio412141_cache.dat");
        runWorkers();
        service.enqueueDownload(uri, false, true, playIntent());
        service.setCurrentFile("audio_cache.dat");
        List<Intent> downloaded = new ArrayList<>();
        receive(P + "AudioCache.broadcast.DOWNLOADED", downloaded::add);
        runWorkers();

        assertTrue(service.isCached(uri));
        assertTrue(AudioCacheService.getCacheMap("Audio412141_cache.dat").isCached(uri));
        assertEquals(1, downloaded.size());
        assertEquals(1, played());
        assertNull(downloadNotification());
    }

    @Test
    public void queuedDownloadsAllLandAndTheNotificationGoesWithTheLast() throws IOException {
        AudioCacheService service = bind();
        String a = url("/a.mp3"), b = url("/b.mp3");
        assertTrue(service.download(a));
        assertTrue(service.download(b));
        // Asking for a again while it is queued still returns true, but the tally of two
        // downloader starts below shows no second download of it.
        assertTrue(service.download(a));

        // Running only the first started intent finishes a while b is still pending, so the
        // notification stays up.
        startNext();
        settle();
        assertTrue(service.isCached(a));
        assertNotNull(downloadNotification());
        runWorkers();

        assertEquals("audio of /b.mp3", new String(Files.readAllBytes(new File(service.getFilePath(b)).toPath())));
        assertEquals(2, started.stream().filter(i -> i.getComponent().getClassName().endsWith("FileDownloader")).count());
        assertNull(downloadNotification());
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() {
        AudioCacheService service = bind();
        String uri = url("/slow.mp3");
        service.download(uri);
        startNext();
        // the download waits for the server when the cancel comes
        service.cancelDownload(uri);
        // Delivers whatever the cancel started before the latch lets the slow response through.
        startNext();
        slowTrackGoesOn.countDown();
        runWorkers();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        // An empty cache directory shows the partly written file was removed, not just unlisted.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertNull(downloadNotification());
    }

    @Test
    public void deletingACachedTrackRemovesItsFileOrSaysWhyNot() {
        // Any AsyncTask work the delete uses then finishes on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = bind();
        String a = url("/a.mp3"), b = url("/b.mp3");
        service.download(a);
        service.download(b);
        runWorkers();
        List<Intent> deleted = new ArrayList<>(), errors = new ArrayList<>();
        receive(P + "AudioCache.broadcast.DELETED", deleted::add);
        receive(P + "AudioCache.broadcast.ERROR", errors::add);

        File fileA = new File(service.getFilePath(a));
        // deleteCachedFile returns true for both deletes, the failing one included; the outcome
        // arrives as a DELETED or ERROR broadcast.
        assertTrue(service.deleteCachedFile(a));
        settle();
        assertFalse(fileA.exists());
        assertFalse(service.isCached(a));
        assertEquals(a, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));

        // a folder with a file in it stands where b's file was, and cannot be deleted
        File fileB = new File(service.getFilePath(b));
        assertTrue(fileB.delete() && new File(fileB, "x").mkdirs());
        assertTrue(service.deleteCachedFile(b));
        settle();
        // The failed delete keeps b in the cache and reports its path in the error message.
        assertTrue(service.isCached(b));
        assertEquals(b, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("Unable to delete " + fileB, errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theCacheIsSavedToItsFileAndLoadedOnTheNextStart() throws InterruptedException {
        AudioCacheService service = bind();
        String uri = url("/a.mp3");
        service.download(uri);
        startNext();
        settle();
        String path = service.getFilePath(uri);
        // the saver has written the file, but its reply still waits when a screen stores the
        // playback position: that change must still reach the file
        startNext();
        // Only the workers' loopers run, so the saver finishes while its reply stays queued on the
        // main looper.
        idleWorkers();
        Thread.sleep(2); // the service tells changes from saves by the wall clock's milliseconds
        service.setProgress(uri, 4321);
        runWorkers();
        // Destroying the service and running workers again lets whatever it starts on shutdown
        // finish before the map is dropped.
        controller.destroy();
        runWorkers();

        // the next start, in a new process with no map in memory
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = null;
        // A fresh controller binds and reads the map from its file, since the in-memory map was
        // just cleared.
        AudioCacheService next = bind();
        assertTrue(next.isCached(uri));
        assertEquals(path, next.getFilePath(uri));
        assertEquals(4321, next.getCacheItem(uri).progress);
    }

    @Test
    public void aServerErrorOrAWebPageEndsTheDownloadInError() {
        AudioCacheService service = bind();
        List<Intent> errors = new ArrayList<>();
        receive(P + "AudioCache.broadcast.ERROR", errors::add);
        String missing = url("/missing.mp3"), page = url("/page.html");
        service.download(missing);
        service.download(page);
        runWorkers();

        // Both failures leave the item in ERROR with no file; errors arrive in download order, the
        // 404 first.
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
        }
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertEquals(missing, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("404 Not Found", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(page, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable MIME type text/html", errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(downloadNotification());
    }

    /** Binds the cache service as a screen does and opens the screens' cache file. */
    private AudioCacheService bind() {
        // Reuses a controller the test already created, so bind() after a start intent reaches
        // that same service.
        if (controller == null)
            controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        // Opening the file, then running workers, lets any load it starts finish before the test
        // goes on.
        service.setCurrentFile("audio_cache.dat");
        runWorkers();
        return service;
    }

    /** Runs what the cache service started until all is done. */
    private void runWorkers() {
        // The do-while settles at least once, then repeats while startNext() found another intent,
        // so chains of starts run to the end.
        do
            settle();
        while (startNext());
    }

    /** Hands the next started service its intent on the main thread, as Android does. */
    private boolean startNext() {
        // Pops the oldest intent the app passed to startService, or null when none are left.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return false;
        started.add(intent);
        String name = intent.getComponent().getClassName();
        if (!workers.containsKey(name)) {
            try {
                // Creates the service from its component class name the first time, so later
                // intents reach the same instance, as with a running service.
                workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // The start id is the count of intents delivered so far, so ids run 1, 2, 3 across all
        // services.
        workers.get(name).get().onStartCommand(intent, 0, started.size());
        return true;
    }

    /** Waits until the started services' threads have done their work. */
    private void idleWorkers() {
        for (ServiceController<? extends Service> worker : workers.values())
            shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
    }

    /** Lets the services' work finish and their replies arrive. */
    private void settle() {
        // Workers go first because their results are posted to the main looper, which is idled
        // next to deliver them.
        idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receive(String action, java.util.function.Consumer<Intent> receiver) {
        IntentFilter filter = new IntentFilter(action);
        // A filter must list every category a broadcast carries, so adding the default category
        // lets intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    private PendingIntent playIntent() {
        // Each call takes its request code from NotificationIds.next(); the wrapped broadcast has
        // action PLAY, which played() counts.
        return PendingIntent.getBroadcast(app, NotificationIds.next(), new Intent("PLAY"), 0);
    }

    private long played() {
        // Firing the autoplay PendingIntent shows up as a broadcast in the shadow application's
        // list.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "PLAY".equals(i.getAction())).count();
    }

    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void await(CountDownLatch latch) throws IOException {
        try {
            // Waits at most 10 seconds, then lets the reply go anyway; an interrupt becomes an
            // IOException, which the server handler may throw.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
