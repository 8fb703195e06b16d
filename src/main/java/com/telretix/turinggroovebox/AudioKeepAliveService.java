/*
 * Keeps the process alive for audio while the app runs in the background. start launches it as a
 * foreground service. onCreate registers a low-importance channel, posts an ongoing notification
 * and acquires a partial wake lock that is not reference-counted. Removing the task stops the
 * service, onDestroy releases the lock, and the system does not restart it.
 */
package com.telretix.turinggroovebox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class AudioKeepAliveService extends Service { private static final String CHANNEL_ID = "ttg_audio"; private PowerManager.WakeLock lock; public static void start(Context c) { c.startForegroundService(new Intent(c, AudioKeepAliveService.class)); } public static void stop(Context c) { try { c.stopService(new Intent(c, AudioKeepAliveService.class)); } catch (Throwable ignored) {} }
    /**
     * The channel must exist before the notification is built, and startForeground has to run soon
     * after a foreground-service start.
     */
    @Override public void onCreate() { super.onCreate(); NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Turing Groovebox audio", NotificationManager.IMPORTANCE_LOW)); Notification n=new Notification.Builder(this, CHANNEL_ID).setContentTitle("Techno Turing Groovebox").setContentText("Audio engine running").setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).build(); startForeground(909, n); PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(pm!=null){ lock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"TTG:Audio"); lock.setReferenceCounted(false); lock.acquire(); } }
    @Override public void onTaskRemoved(Intent rootIntent) { try { stopForeground(true); } catch (Throwable ignored) {} stopSelf(); super.onTaskRemoved(rootIntent); }
    /**
     * Checking isHeld avoids releasing a lock that was never acquired when no PowerManager was
     * available.
     */
    @Override public void onDestroy() { try { stopForeground(true); } catch (Throwable ignored) {} if (lock!=null&&lock.isHeld()) lock.release(); lock=null; super.onDestroy(); } @Override public IBinder onBind(Intent intent) { return null; } @Override public int onStartCommand(Intent intent,int flags,int startId) { return START_NOT_STICKY; } }
