/*
 * Process-wide SQLite store for outgoing sync requests, plus a record of call-log proofs already
 * seen. Producers call enqueue or enqueueObserved. The worker reads pending rows in id order, then
 * calls synced to delete a row or failed to count a retry. Every public method is synchronized on
 * the single instance. Rows from enqueueObserved carry the attempt id "proof:" plus the proof id,
 * which synced uses to find the matching record.
 */
package com.brinovan.crm.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CallSyncQueue extends SQLiteOpenHelper {
    /**
     * Read-only snapshot of one queue row. id is the key that synced and failed need. eventId is
     * the row's UUID, which the worker sends as client_event_id.
     */
    public static final class Item { public final long id; public final String eventId,attemptId,endpoint,payload; Item(long i,String e,String a,String ep,String p){id=i;eventId=e;attemptId=a;endpoint=ep;payload=p;} }
    private static final String DB_NAME="leadpro_call_sync.db";
    private static final int DB_VERSION=2;
    private static final int MAX_RETRIES=5;
    private static CallSyncQueue instance;
    /**
     * Creates the single instance lazily from the application context, so holding it does not keep
     * an Activity alive.
     */
    public static synchronized CallSyncQueue get(Context c){ if(instance==null) instance=new CallSyncQueue(c.getApplicationContext()); return instance; }
    private CallSyncQueue(Context c){ super(c,DB_NAME,null,DB_VERSION); }
    /**
     * event_id is UNIQUE. The (created_at,id) index serves age lookups. observed_calls is keyed by
     * proof_id, so each proof can be recorded only once.
     */
    @Override public void onCreate(SQLiteDatabase db){ db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT,event_id TEXT NOT NULL UNIQUE,attempt_id TEXT,endpoint TEXT NOT NULL,payload TEXT NOT NULL,created_at INTEGER NOT NULL,retries INTEGER NOT NULL DEFAULT 0,last_error TEXT)"); db.execSQL("CREATE INDEX idx_queue_created ON queue(created_at,id)"); db.execSQL("CREATE TABLE observed_calls (proof_id TEXT PRIMARY KEY,call_date INTEGER NOT NULL,synced_at INTEGER)"); }
    /**
     * A database older than version 2 only gains the observed_calls table. IF NOT EXISTS keeps the
     * step harmless if the table is already there.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){ if(oldVersion<2) db.execSQL("CREATE TABLE IF NOT EXISTS observed_calls (proof_id TEXT PRIMARY KEY,call_date INTEGER NOT NULL,synced_at INTEGER)"); }
    /**
     * A fresh UUID per call means identical payloads still become separate rows. insertOrThrow
     * passes storage failures up to the caller.
     */
    public synchronized String enqueue(String attemptId,String endpoint,String payload){ String id=UUID.randomUUID().toString(); ContentValues v=new ContentValues(); v.put("event_id",id); v.put("attempt_id",attemptId); v.put("endpoint",endpoint); v.put("payload",payload); v.put("created_at",System.currentTimeMillis()); getWritableDatabase().insertOrThrow("queue",null,v); return id; }
    /**
     * The record insert and the queue insert share one transaction. For a proof seen before, the
     * ignore-on-conflict insert returns -1, the method returns false and nothing is queued. If the
     * queue insert throws, the record rolls back too, so the same proof can be tried again.
     * Example: proof "abc" queues a row with attempt_id "proof:abc".
     */
    public synchronized boolean enqueueObserved(String proof,long at,String endpoint,String payload){ SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{ ContentValues o=new ContentValues(); o.put("proof_id",proof); o.put("call_date",at); if(db.insertWithOnConflict("observed_calls",null,o,SQLiteDatabase.CONFLICT_IGNORE)==-1) return false; ContentValues q=new ContentValues(); q.put("event_id",UUID.randomUUID().toString()); q.put("attempt_id","proof:"+proof); q.put("endpoint",endpoint); q.put("payload",payload); q.put("created_at",System.currentTimeMillis()); db.insertOrThrow("queue",null,q); db.setTransactionSuccessful(); return true; } finally{db.endTransaction();} }
    /**
     * Ascending AUTOINCREMENT id gives insertion order. limit caps the rows read per call.
     */
    public synchronized List<Item> pending(int limit){ List<Item> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().query("queue",null,null,null,null,null,"id ASC",String.valueOf(limit))){ while(c.moveToNext()) out.add(new Item(c.getLong(c.getColumnIndexOrThrow("id")),c.getString(c.getColumnIndexOrThrow("event_id")),c.getString(c.getColumnIndexOrThrow("attempt_id")),c.getString(c.getColumnIndexOrThrow("endpoint")),c.getString(c.getColumnIndexOrThrow("payload")))); } return out; }
    /**
     * Deletes the row and, for proof rows, removes the six-character "proof:" prefix to stamp
     * synced_at on the record. Both steps happen in one transaction.
     */
    public synchronized void synced(Item i){ SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{ db.delete("queue","id=?",new String[]{String.valueOf(i.id)}); if(i.attemptId!=null&&i.attemptId.startsWith("proof:")){ ContentValues u=new ContentValues(); u.put("synced_at",System.currentTimeMillis()); db.update("observed_calls",u,"proof_id=?",new String[]{i.attemptId.substring(6)}); } db.setTransactionSuccessful(); } finally{db.endTransaction();} }
    /**
     * Bumps retries and records the error. The row stays queued for a later run until it has
     * failed MAX_RETRIES times; then it is dropped, so the rows behind it can go out.
     */
    public synchronized void failed(long id,String e){ getWritableDatabase().execSQL("UPDATE queue SET retries=retries+1,last_error=? WHERE id=?",new Object[]{e,id}); getWritableDatabase().delete("queue","id=? AND retries>=?",new String[]{String.valueOf(id),String.valueOf(MAX_RETRIES)}); }
    /**
     * Returns 0 if the count query yields no row.
     */
    public synchronized int count(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM queue",null)){return c.moveToFirst()?c.getInt(0):0;} }
    /**
     * Earliest created_at among queued rows, in epoch milliseconds. Returns 0 if no row comes
     * back.
     */
    public synchronized long oldest(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT MIN(created_at) FROM queue",null)){return c.moveToFirst()?c.getLong(0):0;} }
}
