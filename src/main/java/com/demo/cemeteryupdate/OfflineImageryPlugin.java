/*
 * Keeps offline MBTiles imagery packages per project in no-backup app storage and serves their
 * tiles to the web layer. choose opens the system picker; its result goes to importFile, which
 * copies the package to a temporary file, validates it with inspect, renames it to a UUID name and
 * stores its metadata as JSON in shared preferences. list, tile and remove then address a package
 * by projectId plus that UUID. All file and database work runs on one background thread, so those
 * operations execute one at a time in submission order.
 */
package com.demo.cemeteryupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

@CapacitorPlugin(name = "OfflineImagery")
public class OfflineImageryPlugin extends Plugin {
    /**
     * 8 GiB, i.e. 8,589,934,592 bytes; checked against the reported size and again while copying.
     */
    private static final long MAX_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * 1 MiB (1,048,576 bytes) per tile blob; larger blobs are never returned by the tile queries.
     */
    private static final int MAX_TILE = 1024 * 1024;
    /**
     * A single thread serializes imports, reads and deletions, so a tile read never runs against a
     * package that is half copied or being removed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set while the system picker is open and cleared in its callback or when launching fails, so
     * only one picker runs at a time.
     */
    private boolean picking;

    /**
     * A project id of 1–64 letters, digits or hyphens keeps the path inside the imagery folder;
     * anything else, including the empty default, fails.
     */
    private File directory(PluginCall call) throws IOException {
        var id = call.getString("projectId", "");
        if (!id.matches("[A-Za-z0-9-]{1,64}")) throw new IOException("项目无效。");
        return new File(new File(getContext().getNoBackupFilesDir(), "imagery"), id);
    }

    /**
     * Only the 36-character UUID form created at import is accepted, so a caller cannot name
     * arbitrary files.
     */
    private File file(PluginCall call) throws IOException {
        var id = call.getString("id", "");
        if (!id.matches("[0-9a-f-]{36}")) throw new IOException("影像编号无效。");
        return new File(directory(call), id + ".mbtiles");
    }

    private SharedPreferences info() {
        return getContext().getSharedPreferences("offline-imagery", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void list(PluginCall call) {
        io.execute(() -> {
            try {
                var items = new JSArray();
                // A package is listed only if its file exists and a metadata entry is stored under
                // "projectId/uuid.mbtiles"; files without an entry are skipped.
                var files = directory(call).listFiles((d, n) -> n.matches("[0-9a-f-]{36}\\.mbtiles"));
                if (files != null) for (var file : files) {
                    var raw = info().getString(directory(call).getName() + "/" + file.getName(), null);
                    if (raw != null) items.put(new JSObject(raw));
                }
                var result = new JSObject();
                result.put("items", items);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("无法读取项目影像。", e);
            }
        });
    }

    @PluginMethod
    public void choose(PluginCall call) {
        if (picking) { call.reject("正在选择文件。"); return; }
        picking = true;
        var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try { startActivityForResult(call, intent, "selected"); }
        catch (Exception e) { picking = false; call.reject("无法打开系统文件选择器。", e); }
    }

    /**
     * A cancelled or empty pick resolves with an empty object rather than rejecting, so the caller
     * sees no item.
     */
    @ActivityCallback
    private void selected(PluginCall call, ActivityResult result) {
        picking = false;
        if (call == null) return;
        var data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.resolve(new JSObject());
            return;
        }
        io.execute(() -> importFile(call, data.getData()));
    }

    /**
     * The copy goes to a .partial file and is renamed only after inspect passes. The committed
     * flag marks the point after which the package must survive any later failure.
     */
    private void importFile(PluginCall call, Uri source) {
        File temporary = null;
        File target = null;
        boolean committed = false;
        try {
            String name = null; long bytes = -1;
            try (var cursor = getContext().getContentResolver().query(source, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            }, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("无法读取文件信息。");
                name = cursor.getString(0);
                // A size of -1 (unknown) passes the pre-check below; the byte count during copying
                // then enforces the limit.
                bytes = cursor.isNull(1) ? -1 : cursor.getLong(1);
            }
            if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".mbtiles"))
                throw new IOException("请选择 .mbtiles 影像文件。");
            var dir = directory(call);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建项目影像目录。");
            // 32 MiB of free space is held back: with 1 GiB usable, a package of at most 992 MiB
            // is accepted.
            if (bytes > MAX_BYTES || bytes > dir.getUsableSpace() - 32L * 1024L * 1024L) {
                throw new IOException("影像超出8 GiB限制或手机空间不足。");
            }
            // Leftovers from an interrupted earlier import in this project are cleared before a
            // new copy starts.
            var stale = dir.listFiles((d, n) -> n.endsWith(".partial"));
            if (stale != null) for (var old : stale) old.delete();
            var id = UUID.randomUUID().toString();
            temporary = new File(dir, id + ".partial");
            target = new File(dir, id + ".mbtiles");
            long total = 0;
            try (var input = getContext().getContentResolver().openInputStream(source);
                 var output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("无法读取所选文件。");
                var buffer = new byte[256 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    total += read;
                    if (total > MAX_BYTES) throw new IOException("影像超出8 GiB限制。");
                    output.write(buffer, 0, read);
                }
            }
            // Validation runs on the complete copy, before it gets its final name, so a rejected
            // package never appears in list.
            var parsed = inspect(temporary);
            parsed.put("id", id); parsed.put("name", name); parsed.put("bytes", total);
            if (!temporary.renameTo(target)) throw new IOException("无法保存影像。");
            // commit is used instead of apply so that a failed write is detected and the renamed
            // file is removed in finally.
            var stored = info().edit().putString(dir.getName() + "/" + target.getName(), parsed.toString()).commit();
            if (!stored) throw new IOException("无法保存影像信息。");
            committed = true;
            var result = new JSObject(); result.put("item", parsed); call.resolve(result);
        } catch (Exception e) {
            // IOExceptions carry a user-facing message; anything else, such as a SQLite error on a
            // non-database file, gets a generic format-and-storage hint.
            call.reject(e instanceof IOException ? e.getMessage() : "无法识别影像包，请检查 MBTiles 格式和存储空间。", e);
        } finally {
            // After a successful rename the .partial path no longer exists, so this delete only
            // matters on failure.
            if (temporary != null) temporary.delete();
            // Never delete the file after the metadata has been accepted.
            if (!committed && target != null) target.delete();
        }
    }

    private SQLiteDatabase open(File file) {
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * Only the image header is decoded (inJustDecodeBounds), so no pixels are allocated; the
     * result is null unless the tile is PNG, JPEG or WebP with both sides between 1 and 1024.
     */
    private static String tileMime(byte[] bytes) {
        var opts = new BitmapFactory.Options(); opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (opts.outWidth <= 0 || opts.outWidth > 1024 || opts.outHeight <= 0 || opts.outHeight > 1024
            || opts.outMimeType == null || !opts.outMimeType.matches("image/(png|jpeg|webp)"))
            return null;
        return opts.outMimeType;
    }
    /**
     * Metadata needs a raster format, a scheme defaulting to tms, and bounds inside lon ±180 and
     * the Web Mercator latitude limit, e.g. "-0.2,51.4,0.1,51.6". The tiles table must hold at
     * least one tile at zoom 12 or deeper, and one sample tile at the deepest zoom must decode.
     */
    private JSObject inspect(File file) throws Exception {
        try (var database = open(file)) {
            var metadata = new HashMap<String, String>();
            try (var cursor = database.rawQuery("SELECT name,value FROM metadata WHERE name IN ('bounds','scheme','format','minzoom','maxzoom') LIMIT 20", null)) {
                while (cursor.moveToNext()) metadata.put(cursor.getString(0), cursor.getString(1));
            }
            String format = metadata.getOrDefault("format", "").toLowerCase(Locale.ROOT);
            String scheme = metadata.getOrDefault("scheme", "tms").toLowerCase(Locale.ROOT);
            if (!format.matches("png|jpg|jpeg|webp") || !scheme.matches("xyz|tms"))
                throw new IOException("仅支持 PNG、JPEG 或 WebP 栅格影像，瓦片行序须为 TMS 或 XYZ。");
            // A missing bounds entry splits to one empty part and is rejected here; a non-numeric
            // part makes parseDouble throw, which surfaces as the generic error.
            String[] parts = metadata.getOrDefault("bounds", "").split(",");
            if (parts.length != 4) throw new IOException("影像缺少有效的 bounds 范围，请重新生成 MBTiles。");
            double[] bounds = new double[4];
            for (int i = 0; i < 4; i++) bounds[i] = Double.parseDouble(parts[i].trim());
            // Written positively so that NaN values are rejected as well.
            if (!(bounds[0] >= -180 && bounds[2] <= 180 && bounds[0] < bounds[2] &&
                bounds[1] >= -85.051129 && bounds[3] <= 85.051129 && bounds[1] < bounds[3])) throw new IOException("影像范围无效。");
            int min, max;
            try (var cursor = database.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null)) {
                // MIN over an empty table yields one row holding NULL, so the isNull test is what
                // detects a package with no tiles.
                if (!cursor.moveToFirst() || cursor.isNull(0)) throw new IOException("影像中没有瓦片。");
                min = cursor.getInt(0); max = cursor.getInt(1);
            }
            if (min < 0 || max > 25 || max < 12) throw new IOException("影像层级须在0–25之间，并至少包含12级或更详细的瓦片。");
            // The CASE returns NULL for blobs over MAX_TILE, so oversized tiles are rejected
            // without being read into the cursor.
            try (var cursor = database.rawQuery("SELECT CASE WHEN length(tile_data)<=? THEN tile_data END FROM tiles WHERE zoom_level=? LIMIT 1", new String[]{String.valueOf(MAX_TILE), String.valueOf(max)})) {
                if (!cursor.moveToFirst() || cursor.isNull(0) || tileMime(cursor.getBlob(0)) == null) throw new IOException("无法解码样本瓦片，或单张瓦片大于1 MiB。");
            }
            var result = new JSObject(); result.put("format", format); result.put("scheme", scheme);
            result.put("minZoom", min); result.put("maxZoom", max);
            result.put("bounds", new JSONArray(bounds)); return result;
        }
    }

    @PluginMethod
    public void tile(PluginCall call) {
        io.execute(() -> {
            try {
                var file = file(call);
                // row is matched against tile_row exactly as stored, so the caller must already
                // have converted it for the package's scheme.
                int z = call.getInt("z", -1), x = call.getInt("x", -1), row = call.getInt("row", -1);
                // Each index must lie in 0 to 2^z - 1; at z = 3, x and row must be below 8.
                if (z < 0 || z > 25 || x < 0 || row < 0 || x >= 1 << z || row >= 1 << z)
                    throw new IOException("瓦片索引无效。");
                var result = new JSObject();
                try (var database = open(file); var cursor = database.rawQuery("SELECT CASE WHEN length(tile_data)<=? THEN tile_data END FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1", new String[]{String.valueOf(MAX_TILE), String.valueOf(z), String.valueOf(x), String.valueOf(row)})) {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        var bytes = cursor.getBlob(0);
                        var mime = tileMime(bytes);
                        // A missing, oversized or undecodable tile resolves without a url instead
                        // of rejecting.
                        if (mime != null) result.put("url", "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
                    }
                }
                call.resolve(result);
            } catch (Exception e) { call.reject("无法读取影像瓦片。", e); }
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        io.execute(() -> { try {
            var file = file(call);
            // A file that is already gone still has its metadata entry removed, so remove can be
            // repeated; apply writes that change in the background.
            if (file.exists() && !file.delete()) throw new IOException("无法删除影像副本。");
            info().edit().remove(directory(call).getName() + "/" + file.getName()).apply(); call.resolve();
        } catch (Exception e) { call.reject("无法删除影像副本。", e); } });
    }
}
