/*
 * Keeps an on-disk queue of diagnostic events, plus key/value state and at most one pending upload
 * batch, in SQLite. Events are appended until MAX_EVENTS; after that each new event only
 * increments the dropped counter. batch() either returns the batch already stored or builds one
 * from the oldest events and stores it, so a retry resends the identical payload and hash.
 * acknowledge() accepts the server receipt only when it matches that stored batch, then deletes
 * the covered events and the batch together. All entry points are synchronized on the store.
 */
package me.seltedor.ibouquiniste;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticsStore extends SQLiteOpenHelper {
  /**
   * Cap on stored rows in events, checked before each insert.
   */
  static final int MAX_EVENTS = 20_000;

  DiagnosticsStore(Context context, String name) {
    super(context, name, null, 1);
  }

  /**
   * Applied on every open, so each commit is fully synced to disk before it returns.
   */
  @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=FULL"); }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)");
    db.execSQL("CREATE TABLE state (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    db
        .execSQL("CREATE TABLE batch (id TEXT PRIMARY KEY, sha TEXT NOT NULL, body TEXT NOT NULL, last_id INTEGER NOT NULL, count INTEGER NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("Unsupported diagnostics schema");
  }

  synchronized String value(String key, String fallback) {
    try (
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM state WHERE key=?", new String[] { key })) {
      return c.moveToFirst() ? c.getString(0) : fallback;
    }
  }

  synchronized void put(String key, String value) {
    ContentValues cv = new ContentValues();
    cv.put("key", key);
    cv.put("value", value);
    if (getWritableDatabase().insertWithOnConflict("state", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 0)
      throw new SQLiteException("Diagnostics state write failed");
  }

  synchronized String installation() {
    String id = value("installation", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      put("installation", id);
    }
    return id;
  }

  synchronized int queued() {
    try (
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null)) {
      c.moveToFirst();
      return c.getInt(0);
    }
  }

  synchronized long dropped() { return Long.parseLong(value("dropped", "0")); }

  /**
   * When the queue is full the event is discarded, and the loss is recorded in the dropped and
   * status state instead of throwing.
   */
  synchronized void append(JSONObject event) {
    if (queued() >= MAX_EVENTS) {
      put("dropped", Long.toString(dropped() + 1));
      put("status", "overflow");
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put("body", event.toString());
    if (getWritableDatabase().insertOrThrow("events", null, cv) < 0)
      throw new SQLiteException("Diagnostics insert failed");
  }

  synchronized Batch batch(JSONObject device) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    try (
        Cursor c = db.rawQuery("SELECT id,sha,body,last_id,count FROM batch LIMIT 1", null)) {
      // A stored batch has not been acknowledged yet, so it is returned unchanged and no new
      // events are added to it.
      if (c.moveToFirst())
        return new Batch(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4));
    }
    db.beginTransaction();
    try {
      JSONArray events = new JSONArray();
      long last = 0;
      int bytes = 0;
      try (
          Cursor c = db.rawQuery("SELECT id,body FROM events ORDER BY id LIMIT 64", null)) {
        while (c.moveToNext()) {
          String body = c.getString(1);
          int size = body.getBytes(StandardCharsets.UTF_8).length;
          // The first event is always taken, even if it alone exceeds the limit. Later ones stop
          // the batch once the running UTF-8 size would pass 60,000; for example, 30,000 + 25,000
          // fits, and a further 10,000 would reach 65,000 and stop it.
          if (events.length() > 0 && bytes + size > 60_000)
            break;
          events.put(new JSONObject(body));
          last = c.getLong(0);
          bytes += size;
        }
      }
      // Returning here skips setTransactionSuccessful, so endTransaction rolls back; nothing has
      // been written at this point anyway.
      if (events.length() == 0)
        return null;
      String batch = UUID.randomUUID().toString();
      String payload = new JSONObject().put("protocol", 1).put("batch", batch).put("installation", installation())
          .put("device", device).put("dropped", dropped()).put("events", events).toString();
      // The hash covers the exact payload text, so the receipt check below compares against what
      // was actually stored.
      String sha = sha(payload);
      ContentValues cv = new ContentValues();
      cv.put("id", batch);
      cv.put("sha", sha);
      cv.put("body", payload);
      cv.put("last_id", last);
      cv.put("count", events.length());
      db.insertOrThrow("batch", null, cv);
      db.setTransactionSuccessful();
      return new Batch(batch, sha, payload, last, events.length());
    } finally {
      db.endTransaction();
    }
  }

  synchronized boolean acknowledge(Batch sent, String response) throws JSONException {
    JSONObject receipt = new JSONObject(response);
    // The receipt must echo protocol 1, this batch id, its hash and its event count. A missing
    // count reads as -1, which never equals a stored count, because a batch always holds at least
    // one event.
    if (!receipt.optBoolean("ok") || receipt.optInt("protocol") != 1 || !sent.id().equals(receipt.optString("batch"))
        || !sent.sha().equals(receipt.optString("sha256")) || receipt.optInt("count", -1) != sent.count())
      return false;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      try (
          Cursor c = db.rawQuery("SELECT sha FROM batch WHERE id=?", new String[] { sent.id() })) {
        // Rejects a receipt for a batch that is no longer stored or whose hash differs, so events
        // are deleted only for the batch on disk.
        if (!c.moveToFirst() || !sent.sha().equals(c.getString(0)))
          return false;
      }
      // Events are batched in id order starting from the oldest, so every id up to last belongs to
      // this batch or was already removed.
      db.delete("events", "id<=?", new String[] { Long.toString(sent.last()) });
      db.delete("batch", "id=?", new String[] { sent.id() });
      // These state writes run on the same connection inside the transaction and commit or roll
      // back with the deletes.
      put("last_received", Long.toString(System.currentTimeMillis()));
      put("last_batch", sent.id());
      put("status", "received");
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  static String sha(String payload) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : hash)
      out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  record Batch(String id, String sha, String payload, long last, int count) {
  }
}
