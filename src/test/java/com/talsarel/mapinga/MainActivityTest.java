/*
 * Runs MainActivity under Robolectric against the HTTP server that Site.start opens on port 8765,
 * with ChromeWebView sending the page to headless Chromium. Each test builds the activity with a
 * launcher, view or send intent from Launch. It then lets settle run the main looper and checks
 * either what Site recorded in its static imports list or the page's state through js. startSite
 * runs once before the tests and clearImports before each one, so every test sees only its own
 * imports.
 */
package com.talsarel.mapinga;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import site.Site;

import static com.talsarel.mapinga.Launch.js;
import static com.talsarel.mapinga.Launch.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used both as the intent type in the resolve checks and as the type the Provider reports for
     * every URI.
     */
    private static final String KML = "application/vnd.google-earth.kml+xml";
    /**
     * A small body that passes Site's KML check: it starts with '<' and contains "<kml".
     */
    private static final byte[] ROUTE = "<?xml version=\"1.0\"?><kml><Placemark/></kml>".getBytes();
    /**
     * Static, so the port is bound only once; a second HttpServer.create on a bound port would
     * throw.
     */
    private static boolean siteStarted;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startSite() throws IOException {
        if (!siteStarted) Site.start(8765);
        siteStarted = true;
    }

    @Before
    public void clearImports() {
        // Site.imports lives longer than any one test, so it is cleared here; this keeps
        // imports.get(0) and the isEmpty checks about the current test only.
        Site.imports.clear();
    }

    @Test
    public void launchShowsTheSitePageAndDeliversNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup().get();

        // getLastLoadedUrl is ShadowWebView's record, which is kept because ChromeWebView calls
        // super.loadUrl before it forwards the URL to Chromium.
        assertEquals("http://localhost:8765", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("Mapinga", activity.getString(R.string.app_name));
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertNothingDelivered("a launch");
    }

    @Test
    public void viewAndSendOfKmlAndPdfResolveToMainActivity() {
        // Covers all four pairs: view and send, each with KML and with PDF.
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            for (String type : new String[] {KML, "application/pdf"}) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(new Intent(action).setType(type), 0);
                assertEquals(action + " " + type, MainActivity.class.getName(), info.activityInfo.name);
            }
        }
    }

    @Test
    public void openedContentUriIsImportedUnderTheProvidersNameAndType() throws Exception {
        // The Provider opens uri.getPath() as a local file, so the content URI's path must be this
        // file's real path: the folder root followed by /1.
        Files.write(folder.getRoot().toPath().resolve("1"), ROUTE);
        Robolectric.setupContentProvider(Provider.class, "mapinga.test");
        // The umlaut, quote and backslash must come through JavaScript, the multipart body and
        // Site's decoding from ISO-8859-1 to UTF-8; the expected name keeps them but loses ".kml".
        Provider.name = "Rüte \"A\\B\".kml";
        Uri uri = Uri.parse("content://mapinga.test" + folder.getRoot() + "/1");

        Robolectric.buildActivity(MainActivity.class, Launch.intent("view", uri)).setup();

        // Imports were cleared, so this first import gets the redirect /files/1; reaching that URL
        // shows the page followed it.
        assertTrue(settle(() -> String.valueOf(js("return location.href")).endsWith("/files/1"), 20));
        assertEquals("Rüte \"A\\B\"", Site.imports.get(0).name());
        assertEquals("kml_file", Site.imports.get(0).field());
        assertArrayEquals(ROUTE, Site.imports.get(0).bytes());
    }

    @Test
    public void sharedMebibytePdfArrivesWhole() throws Exception {
        // 1 << 20 is 1,048,576 bytes. Seed 7 makes the random content the same on every run, and
        // the first five bytes are then set to "%PDF-" because Site rejects a pdf_file without
        // that prefix.
        byte[] pdf = new byte[1 << 20];
        new Random(7).nextBytes(pdf);
        System.arraycopy("%PDF-".getBytes(), 0, pdf, 0, 5);

        Robolectric.buildActivity(MainActivity.class, Launch.intent("send", file("plan.pdf", pdf))).setup();

        assertTrue(settle(() -> !Site.imports.isEmpty(), 30));
        assertEquals("plan", Site.imports.get(0).name());
        assertEquals("pdf_file", Site.imports.get(0).field());
        assertArrayEquals(pdf, Site.imports.get(0).bytes());
    }

    @Test
    public void fileArrivingWhileRunningBecomesTheIntentAndIsImported() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup();
        Intent intent = Launch.intent("view", file("route.v2.kml", ROUTE));

        // Delivers the intent to the activity that is already running, not a new launch.
        app.newIntent(intent);

        // Expects the activity to keep this exact Intent object as its intent.
        assertSame(intent, app.get().getIntent());
        assertTrue(settle(() -> !Site.imports.isEmpty(), 20));
        // Only the last extension is dropped: "route.v2.kml" becomes "route.v2".
        assertEquals("route.v2", Site.imports.get(0).name());
        assertArrayEquals(ROUTE, Site.imports.get(0).bytes());
    }

    @Test
    public void pageWithItsOwnOpenerGetsTheFileAndNothingIsUploaded() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup();
        // The page defines its own opener before the intent arrives. window.opened is set only
        // after f.text() resolves, so the test has to poll it through settle.
        js("window.mapingaOpenSharedFile = function(f) { f.text().then(function(t) {"
                + " window.opened = [f.name, f.type, t].join('|'); }); }");

        app.newIntent(Launch.intent("view", file("route.kml", ROUTE)));

        assertTrue(settle(() -> js("return window.opened") != null, 20));
        assertEquals("route.kml|application/octet-stream|" + new String(ROUTE), js("return window.opened"));
        assertTrue(Site.imports.isEmpty());
    }

    @Test
    public void rejectedFileLeavesTheSitesMessageInTheOverlay() throws Exception {
        // "hi" does not start with '<', so Site answers 422 with "This file is not a KML file.".
        Robolectric.buildActivity(MainActivity.class, Launch.intent("send", file("notes.kml", "hi".getBytes()))).setup();

        assertTrue(settle(() -> Launch.overlay().endsWith("Tap to close"), 20));
        // textContent joins the site's message and the close hint with no space between them.
        assertEquals("This file is not a KML file.Tap to close", Launch.overlay());
        assertTrue(Site.imports.isEmpty());
    }

    @Test
    public void emptyOversizeOrMissingFileDeliversNothing() throws Exception {
        File big = new File(folder.getRoot(), "big.kml");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // 62,914,561 bytes is 60 × 1,048,576 plus one, one byte more than 60 MiB. setLength
            // sets that size without this code writing any content.
            out.setLength(62914561);
        }
        for (Uri uri : new Uri[] {file("empty.kml", new byte[0]), Uri.fromFile(big)}) {
            // MapingaFile entries from earlier loop passes stay in ShadowLog, so the wait is for
            // the count to rise above this value.
            int logged = ShadowLog.getLogsForTag("MapingaFile").size();
            Robolectric.buildActivity(MainActivity.class, Launch.intent("view", uri)).setup();
            assertTrue(settle(() -> ShadowLog.getLogsForTag("MapingaFile").size() > logged, 20));
            assertNothingDelivered(uri.toString());
        }
        // A send with a type but no EXTRA_STREAM, so there is no URI to read.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType(KML)).setup();
        assertNothingDelivered("a send without a URI");
    }

    /** After a second of the main looper, the page still has no receivers: nothing was injected. */
    private static void assertNothingDelivered(String what) {
        // The condition never holds, so this just runs the looper for about a second of real time.
        settle(() -> false, 1);
        // typeof gives "undefined" only if the global was never defined. If js returns null
        // because the page is navigating, the assertion fails as well.
        assertEquals(what, "undefined", js("return typeof window.__mapingaFileStart"));
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        // Files.write returns the path it wrote, so the file: URI points at the new file.
        return Uri.fromFile(Files.write(folder.getRoot().toPath().resolve(name), bytes).toFile());
    }

    /** A provider that names every file it serves `name` and types it as KML. */
    public static class Provider extends ContentProvider {
        /**
         * Static and set by the test before the activity is built, because the instance
         * Robolectric creates cannot be reached from the test.
         */
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection and always returns a single row with only DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return KML;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Works only because the tests build the content URI's path from a real file path.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only read from this provider, so insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
