/*
 * Copies every entry of one SharedPreferences file into a versioned JSON document under
 * Downloads/TTG/Projects, and restores such a document back into that file. save first calls
 * StateStore.save so the preferences hold the live controls, then tags each value with a type code
 * so load can rebuild it with the same type. load validates format and version, replaces all
 * entries in one commit, stops the engine and calls StateStore.load so it reads the restored
 * values.
 */
package com.telretix.turinggroovebox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saves and restores the app state as .ttg JSON project files. */
final class ProjectStore {
    private ProjectStore() {}
    static final String FORMAT = "TTG_PROJECT";
    /**
     * Written into every file; load rejects versions below 1 or above this one.
     */
    static final int VERSION = 1;
    static final String EXT = ".ttg";
    static final String MIME = "application/json";
    static final String RELATIVE_DIR = Environment.DIRECTORY_DOWNLOADS + "/TTG/Projects";
    private static final String PREFS = "ttg_state_v2";

    static String save(Context c, GrooveEngine engine) throws Exception {
        StateStore.save(c, engine); // refresh live controls before packaging them
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject root = new JSONObject();
        // savedAt is informational; load never reads it.
        root.put("format", FORMAT); root.put("version", VERSION); root.put("savedAt", System.currentTimeMillis());
        JSONObject prefs = new JSONObject();
        // Entries whose type encodePreference cannot represent are skipped.
        for (Map.Entry<String,?> e : sp.getAll().entrySet()){
            JSONObject value = encodePreference(e.getValue());
            if (value != null) prefs.put(e.getKey(), value);
        }
        root.put("prefs", prefs);
        // Name resolution is one second; on the legacy path two saves in the same second overwrite
        // each other.
        String name = "TTG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + EXT;
        byte[] bytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, MIME);
            v.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DIR);
            // IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after a
            // successful write.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("Cannot create TTG project");
            boolean complete = false;
            try (OutputStream out = cr.openOutputStream(uri, "w")) {
                if (out == null) throw new IllegalStateException("Cannot open TTG project");
                out.write(bytes); out.flush(); complete = true;
            } catch (Throwable t) {
                // a fully written file is kept even if closing failed; otherwise the entry is removed
                if (complete) { ContentValues pending = new ContentValues(); pending.put(MediaStore.Downloads.IS_PENDING, 0); cr.update(uri, pending, null, null); }
                else cr.delete(uri, null, null);
                // Cleanup is done, then the original failure propagates to the caller.
                throw t;
            }
            ContentValues pending = new ContentValues(); pending.put(MediaStore.Downloads.IS_PENDING, 0); cr.update(uri, pending, null, null);
        } else {
            // Below API 29 the same folder is written through a direct file path instead of
            // MediaStore.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TTG/Projects");
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Cannot create TTG/Projects");
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(bytes); }
        }
        // Only the display name is returned, not a path or URI.
        return name;
    }

    static void load(Context c, GrooveEngine engine, Uri uri) throws Exception {
        if (uri == null) throw new IllegalArgumentException("No project selected");
        String text = readAll(c.getContentResolver(), uri);
        JSONObject root = new JSONObject(text);
        // optString yields an empty string when format is missing, so such files fail here.
        if (!FORMAT.equals(root.optString("format"))) throw new IllegalArgumentException("Not a TTG project");
        // A missing version reads as 0 and is rejected.
        int version = root.optInt("version", 0);
        if (version < 1 || version > VERSION) throw new IllegalArgumentException("Unsupported TTG project version " + version);
        JSONObject prefs = root.getJSONObject("prefs");
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // clear() runs at commit before the puts, so keys absent from the file are removed;
        // nothing changes on disk until commit, so a malformed entry that throws leaves the old
        // state intact.
        SharedPreferences.Editor e = sp.edit().clear();
        for (Iterator<String> it = prefs.keys(); it.hasNext();){
            String key = it.next();
            decodePreference(e, key, prefs.getJSONObject(key));
        }
        if (!e.commit()) throw new IllegalStateException("Cannot restore TTG project state");
        // The engine is stopped before StateStore.load reads the new values; filterKT is then
        // re-read and clamped to 0..1, keeping the current value when the key is absent.
        engine.discardTuneMode(); engine.stop(); StateStore.load(c, engine); engine.filterKickTom = Math.max(0f, Math.min(1f, sp.getFloat("filterKT", engine.filterKickTom)));
    }

    private static JSONObject encodePreference(Object value) throws Exception {
        if (value == null) return null;
        JSONObject out = new JSONObject();
        if (value instanceof Boolean){ out.put("t", "b"); out.put("v", value); }
        else if (value instanceof Integer){ out.put("t", "i"); out.put("v", value); }
        else if (value instanceof Long){ out.put("t", "l"); out.put("v", value); }
        else if (value instanceof Float){ out.put("t", "f"); out.put("v", Double.valueOf(((Float)value).doubleValue())); }
        else if (value instanceof String){ out.put("t", "s"); out.put("v", value); }
        else if (value instanceof Set){
            out.put("t", "ss");
            JSONArray values = new JSONArray();
            // Set members are stored as strings and null members are dropped.
            for (Object item : (Set<?>) value) if (item != null) values.put(String.valueOf(item));
            out.put("v", values);
        } else return null;
        return out;
    }

    private static void decodePreference(SharedPreferences.Editor e, String key, JSONObject value) throws Exception {
        // An unknown type code is ignored, so that key stays absent after the clear.
        switch (value.getString("t")) {
            case "b": e.putBoolean(key, value.getBoolean("v")); break;
            case "i": e.putInt(key, value.getInt("v")); break;
            case "l": e.putLong(key, value.getLong("v")); break;
            case "f": e.putFloat(key, (float)value.getDouble("v")); break;
            case "s": e.putString(key, value.getString("v")); break;
            case "ss": {
                JSONArray values = value.getJSONArray("v");
                // LinkedHashSet keeps the array's order.
                Set<String> set = new LinkedHashSet<>();
                for (int i=0;i<values.length();i++) set.add(values.getString(i));
                e.putStringSet(key, set); break;
            }
        }
    }

    private static String readAll(ContentResolver cr, Uri uri) throws Exception {
        InputStream in = cr.openInputStream(uri);
        if (in == null) throw new IllegalStateException("Cannot open project");
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192]; int n, total=0;
            // The 4,000,000-character limit is checked before appending, so at most that much text
            // is held.
            while ((n = r.read(buffer)) > 0) { total += n; if (total > 4_000_000) throw new IllegalArgumentException("TTG project too large"); out.append(buffer, 0, n); }
        }
        return out.toString();
    }
}
