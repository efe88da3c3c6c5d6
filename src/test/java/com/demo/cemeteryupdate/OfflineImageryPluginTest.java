/*
 * OfflineImagery's jobs as the web layer runs them: a message to Capacitor's "androidBridge"
 * interface, the answer read from window.Capacitor.fromNative(...) in the bridge's WebView. Picked
 * files come from a test ContentProvider serving MBTiles files that the test writes with SQLite.
 */
package com.demo.cemeteryupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap.compress in mbtiles write real PNG bytes, which the tile test
 * expects to see base64-encoded as the PNG signature "iVBOR".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineImageryPluginTest {
    /** Serves the files of the app's cache folder by name, as a document provider would. */
    public static class Files extends ContentProvider {
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        /**
         * The projection and selection are ignored; the single row gives the name and size that a
         * picked document would report.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            var cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()}); return cursor;
        }
        /**
         * A name with no file behind it throws FileNotFoundException here.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only query and openFile serve data; these report no type and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit builds a fresh instance for each test, so calls restarts at 0 and callback ids run
     * "1", "2" and on within a test.
     */
    private MainActivity activity;
    private int calls;

    @Before
    public void setUp() {
        // start sets the WebView package before the activity is built, so the bridge and both
        // plugins exist here.
        activity = MainActivityTest.start();
        Robolectric.setupContentProvider(Files.class, "test.files");
    }

    /** Posts one call as the web layer does; its callbackId is returned. */
    private String post(String method, String options) {
        // Pre-increment gives each posted call its own id, which answer matches against the
        // bridge's reply.
        var id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
            + id + "\",\"pluginId\":\"OfflineImagery\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Idles the main looper until found gives a value: the plugin answers from its own thread. */
    private <T> T await(Callable<T> found) throws Exception {
        // Up to 1000 rounds with 10 ms sleeps, so roughly ten seconds plus idle time pass before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs tasks posted to the main thread, such as the bridge evaluating a reply
            // in the WebView.
            shadowOf(Looper.getMainLooper()).idle();
            var value = found.call();
            if (value != null) return value;
            // The sleep gives the plugin's own thread time to finish before the next check.
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** The answer with that callbackId, as the bridge evaluates it in the WebView. */
    private JSONObject answer(String id) throws Exception {
        return await(() -> {
            // Only the last evaluated script is checked, so each reply must be awaited before a
            // later reply replaces it.
            var js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // A reply has the form window.Capacitor.fromNative({...}), so the text between the
            // first '(' and the last ')' is the JSON result.
            return js != null && js.contains("\"callbackId\":\"" + id + "\"") ? new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))) : null;
        });
    }

    private JSONObject call(String method, String options) throws Exception { return answer(post(method, options)); }

    /** The system picker that choose opened. */
    private Intent picker() throws Exception {
        // Taking the next started activity consumes it, so each call to picker sees a newly opened
        // picker.
        return await(() -> { var started = shadowOf(activity).getNextStartedActivityForResult(); return started == null ? null : started.intent; });
    }

    /** choose in project p1, then the picker's answer with a file of the test provider. */
    private JSONObject pick(String name) throws Exception {
        var id = post("choose", "{\"projectId\":\"p1\"}");
        var intent = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        // Delivers RESULT_OK as if the user had picked the named file from the test provider.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.files/" + name)));
        return answer(id);
    }

    /** An MBTiles package with one PNG tile at the given zoom, x 3000, row 2500. */
    private void mbtiles(String name, int zoom) {
        var png = new ByteArrayOutputStream();
        // A blank 256×256 bitmap is encoded as PNG; the quality of 100 has no effect on PNG
        // output.
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Try-with-resources closes the database, so the file is complete before the provider
        // serves it.
        try (var db = SQLiteDatabase.openOrCreateDatabase(new File(activity.getCacheDir(), name), null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            // bounds lists west, south, east and north, and is expected back as the array
            // [-0.2,51.4,0.1,51.6].
            db.execSQL("INSERT INTO metadata VALUES ('format', 'png'), ('bounds', '-0.2,51.4,0.1,51.6')");
            db.execSQL("INSERT INTO tiles VALUES (?, 3000, 2500, ?)", new Object[]{zoom, png.toByteArray()});
        }
    }

    /** Imports a package with a tile at zoom 12 into project p1 and gives its item. */
    private JSONObject imported() throws Exception {
        mbtiles("area.mbtiles", 12);
        return pick("area.mbtiles").getJSONObject("data").getJSONObject("item");
    }

    /**
     * The items array is compared as a string, so entries must match exactly and in order.
     */
    private static String items(JSONObject answer) throws Exception { return answer.getJSONObject("data").getJSONArray("items").toString(); }

    private static String error(JSONObject answer) throws Exception {
        // Failure is asserted before the message is read, so a success with no error field fails
        // here rather than failing on a missing key.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void chooseImportsPackage() throws Exception {
        var item = imported();
        // 36 characters of hex digits and hyphens is the 8-4-4-4-12 UUID form.
        assertTrue(item.getString("id").matches("[0-9a-f-]{36}"));
        assertEquals("area.mbtiles", item.getString("name"));
        assertEquals(new File(activity.getCacheDir(), "area.mbtiles").length(), item.getLong("bytes"));
        assertEquals("png", item.getString("format"));
        // MBTiles numbers rows from the south edge, which is the TMS scheme.
        assertEquals("tms", item.getString("scheme"));
        // The package holds one tile, at zoom 12, so both the lowest and the highest zoom are 12.
        assertEquals(12, item.getInt("minZoom"));
        assertEquals(12, item.getInt("maxZoom"));
        assertEquals("[-0.2,51.4,0.1,51.6]", item.getJSONArray("bounds").toString());
    }

    @Test
    public void listShowsPackageUnderItsProjectOnly() throws Exception {
        var item = imported();
        assertEquals("[" + item + "]", items(call("list", "{\"projectId\":\"p1\"}")));
        assertEquals("[]", items(call("list", "{\"projectId\":\"p2\"}")));
    }

    @Test
    public void tileGivesDataUrlOrNone() throws Exception {
        var id = imported().getString("id");
        // Zoom 12, column 3000 and row 2500 is exactly the tile that mbtiles stored.
        var found = call("tile", "{\"projectId\":\"p1\",\"id\":\"" + id + "\",\"z\":12,\"x\":3000,\"row\":2500}");
        assertTrue(found.getJSONObject("data").getString("url").startsWith("data:image/png;base64,iVBOR"));
        // Row 2501 holds no tile; a miss is expected to succeed with no url, not to fail.
        var missing = call("tile", "{\"projectId\":\"p1\",\"id\":\"" + id + "\",\"z\":12,\"x\":3000,\"row\":2501}");
        assertTrue(missing.getBoolean("success"));
        assertFalse(missing.getJSONObject("data").has("url"));
    }

    @Test
    public void removeDropsPackageAndRepeats() throws Exception {
        var remove = "{\"projectId\":\"p1\",\"id\":\"" + imported().getString("id") + "\"}";
        assertTrue(call("remove", remove).getBoolean("success"));
        assertEquals("[]", items(call("list", "{\"projectId\":\"p1\"}")));
        // Removing an id that is already gone is still expected to succeed.
        assertTrue(call("remove", remove).getBoolean("success"));
    }

    @Test
    public void rejectsWhatTheCodeChecks() throws Exception {
        // A projectId that climbs out of its folder with ".." is expected to be refused with the
        // read error.
        assertEquals("无法读取项目影像。", error(call("list", "{\"projectId\":\"../p1\"}")));
        // A second choose while the picker is open, then the first one cancelled.
        var first = post("choose", "{\"projectId\":\"p1\"}");
        var intent = picker();
        // A second choose is expected to be answered with an error at once while the first picker
        // is still open.
        assertEquals("正在选择文件。", error(call("choose", "{\"projectId\":\"p1\"}")));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        var cancelled = answer(first);
        assertTrue(cancelled.getBoolean("success"));
        // A cancelled pick succeeds with an empty data object and no item.
        assertEquals(0, cancelled.getJSONObject("data").length());
        // The .txt name is expected to be rejected for its extension.
        assertEquals("请选择 .mbtiles 影像文件。", error(pick("area.txt")));
        mbtiles("low.mbtiles", 11);
        // A package whose deepest zoom is 11 falls below the required level 12, so it is expected
        // to be refused.
        assertEquals("影像层级须在0–25之间，并至少包含12级或更详细的瓦片。", error(pick("low.mbtiles")));
        // Neither rejected pick may leave an item behind in p1.
        assertEquals("[]", items(call("list", "{\"projectId\":\"p1\"}")));
        var id = imported().getString("id");
        // Zoom 12 has 2^12 = 4096 columns, numbered 0 to 4095, so column 4096 is out of range and
        // is expected to give the tile read error.
        assertEquals("无法读取影像瓦片。", error(call("tile", "{\"projectId\":\"p1\",\"id\":\"" + id + "\",\"z\":12,\"x\":4096,\"row\":0}")));
    }
}
