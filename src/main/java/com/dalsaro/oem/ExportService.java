/*
 * Runs one local media export as a foreground service and reports it through the export_state
 * shared preferences: status, error, progress, path, bytes and note. A start intent reads the
 * source's metadata on a background thread, then builds a Transformer on the main thread, and a
 * 700 ms runnable copies its progress. An oversize video result is encoded again at a lower
 * bitrate. The generation counter lets callbacks from a replaced, cancelled or failed job
 * recognise this and do nothing.
 */
package com.dalsaro.oem;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;

public final class ExportService extends Service {
    public static final String STATE="export_state";
    private Transformer transformer; private Uri input; private File output; private Handler main=new Handler(Looper.getMainLooper());
    /**
     * generation rises on each new job, cancel, error and destroy. Every asynchronous callback
     * captures it and returns once it no longer matches, so the results of an abandoned job are
     * dropped. running is true from onCreate until onDestroy.
     */
    public static boolean running; private long target; private int bitrate, attempt; private long began; private PowerManager.WakeLock wake; private boolean cancelled, jobActive, audio, completed; private int generation;
    @Override public void onCreate(){ super.onCreate(); running=true; NotificationManager n=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        n.createNotificationChannel(new NotificationChannel("exports",getString(R.string.channel_name),NotificationManager.IMPORTANCE_LOW));
    }
    /**
     * Tapping the notification opens MainActivity, and the Cancel action sends a "cancel" intent
     * back to onStartCommand. The request codes 0 and 1 keep the two PendingIntents apart.
     */
    private Notification notification(String text){
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancel=new Intent(this,ExportService.class).setAction("cancel");
        return new Notification.Builder(this,"exports").setSmallIcon(R.drawable.app_icon).setContentTitle(getString(R.string.app_name)).setContentText(text).setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,"Cancel",PendingIntent.getService(this,1,cancel,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build()).build();
    }
    @Override public int onStartCommand(final Intent cmd,int flags,int id){
        if(cmd==null){ stopSelf(); return START_NOT_STICKY; }
        // generation is bumped first, so pending metadata and Transformer callbacks ignore
        // themselves. finishError then cancels the encoder, deletes the partial output and stores
        // the message.
        if("cancel".equals(cmd.getAction())){ generation++; cancelled=true; if(transformer!=null)transformer.cancel(); finishError("Export cancelled. Your source file is unchanged."); return START_NOT_STICKY; }
        // Only one job runs at a time: a start request that arrives during a job is dropped, not
        // queued.
        if(jobActive)return START_NOT_STICKY;
        jobActive=true; input=cmd.getData(); audio=cmd.getBooleanExtra("audio",false); target=cmd.getLongExtra("target",0); final long start=cmd.getLongExtra("start",0); final long end=cmd.getLongExtra("end",0); final int gen=++generation;
        // began is set once per job, so the 30-minute timeout in progress covers all of the size
        // retries together.
        main.removeCallbacks(progress); attempt=0; cancelled=false; completed=false; began=SystemClock.elapsedRealtime();
        // The foreground service type depends on the SDK level: media processing from 35, data
        // sync from 29, and none before that. Every update uses notification id 41.
        if(Build.VERSION.SDK_INT>=35)startForeground(41,notification("Preparing local export…"),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
        else if(Build.VERSION.SDK_INT>=29)startForeground(41,notification("Preparing local export…"),ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(41,notification("Preparing local export…"));
        wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getPackageName()+":export"); wake.acquire(30*60*1000L);
        getSharedPreferences(STATE,MODE_PRIVATE).edit().putString("status","working").putString("error","").putInt("progress",0).putBoolean("audio",audio).apply();
        // If the duration is missing, parseLong throws and the job ends with "Cannot read this
        // file". A missing height counts as 720. Audio jobs only validate the clip, and video jobs
        // compute the bitrate. The export starts on the main thread only if no newer job or cancel
        // has happened in the meantime.
        new Thread(()->{ try{ MediaMetadataRetriever m=new MediaMetadataRetriever(); long d; boolean hasAudio; int source; try{ m.setDataSource(this,input); d=Long.parseLong(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); hasAudio="yes".equals(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)); String h=m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); source=h==null?720:Integer.parseInt(h); }finally{m.release();} if(audio)MediaPlan.validateClip(start,end,d); else bitrate=MediaPlan.videoBitrate(target,d,hasAudio); main.post(()->{ if(gen==generation&&!cancelled)startExport(start,end,source); }); }catch(Exception e){ main.post(()->{if(gen==generation)finishError("Cannot read this file: "+safe(e));}); } },"read-media").start();
        return START_NOT_STICKY; }
    /**
     * Serves the first encode and every retry: the previous attempt's file is deleted and a new
     * timestamped name is used.
     */
    private void startExport(final long start,long end,int source){ if(cancelled)return; final int gen=generation; try{ File d=new File(getFilesDir(),"exports"); if(!d.exists()&&!d.mkdirs())throw new IOException("Could not create output folder."); if(output!=null)output.delete(); output=new File(d,"Vidora_"+System.currentTimeMillis()+(audio?".m4a":".mp4"));
        // Clipping applies only to audio jobs, so video always encodes the whole source. In the
        // next statement a bitrate of 500_000 gives ladder 360, so a 1080-high source becomes
        // min(1080, min(360, 720)) = 360, while a 240-high source stays at 240.
        MediaItem.Builder itemBuilder=new MediaItem.Builder().setUri(input); if(audio)itemBuilder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build());
        // Output height steps down with the bitrate; after three retries it is capped at 144p
        EditedMediaItem.Builder b=new EditedMediaItem.Builder(itemBuilder.build()).setRemoveVideo(audio); if(!audio){int ladder=bitrate<180_000?180:bitrate<350_000?240:bitrate<700_000?360:bitrate<1_200_000?480:720; b.setEffects(new Effects(ImmutableList.of(), ImmutableList.of(Presentation.createForHeight(Math.min(source,Math.min(ladder,attempt>=3?144:720))))));} EditedMediaItem item=b.build();
        // Audio-only output gets 160 kbps AAC. With video, audio gets 128 kbps, the same amount
        // that MediaPlan subtracts from the budget. The video bitrate is only requested, which is
        // why the output size is checked afterwards.
        DefaultEncoderFactory.Builder ef=new DefaultEncoderFactory.Builder(this).setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder().setBitrate(audio?160_000:128_000).build()); if(!audio)ef.setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder().setBitrate(bitrate).build());
        transformer=new Transformer.Builder(this).setEncoderFactory(ef.build()).setAudioMimeType(MimeTypes.AUDIO_AAC).setVideoMimeType(MimeTypes.VIDEO_H264).addListener(new Transformer.Listener(){
            // Audio output is accepted at any size. Video must be at most target bytes, and a file
            // under 128 bytes counts as empty. completed is set before stopSelf, so finishError
            // and onDestroy leave the file and status alone. An oversize video is encoded again
            // with the bitrate scaled by target/size × 0.85, never below 40_000. For example,
            // 1_000_000 bps that produced 12_500_000 bytes against a 10_000_000 target becomes
            // 680_000. attempt++<3 allows three re-encodes, and only the last of them runs at the
            // 144p cap.
            @Override public void onCompleted(Composition c,ExportResult r){ if(gen!=generation)return; transformer=null; if(audio||output.length()<=target){ if(output.length()<128){finishError("The device produced an empty export. Try another file.");return;} completed=true; jobActive=false; getSharedPreferences(STATE,MODE_PRIVATE).edit().putString("status","complete").putString("path",output.getAbsolutePath()).putLong("bytes",output.length()).putInt("progress",100).putString("note","").apply(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
            else if(attempt++<3){ bitrate=(int)Math.max(40_000,bitrate*((double)target/output.length())*0.85); getSharedPreferences(STATE,MODE_PRIVATE).edit().putString("note","Refining output to fit your limit…").apply(); startExport(start,end,source); }
            else finishError("This file could not fit that size with the device encoder. Try a larger MB limit."); }
            // Any encoder error ends the job at once; only oversize results are retried.
            @Override public void onError(Composition c,ExportResult r,ExportException e){ if(gen!=generation)return; transformer=null; finishError("Export failed on this device. "+safe(e)); }
        }).build(); transformer.start(item, output.getAbsolutePath()); main.removeCallbacks(progress); main.post(progress);}catch(Exception e){finishError("Could not start export. "+safe(e));}}
    /**
     * Polls every 700 ms and stops itself once the transformer is cleared or the job is cancelled.
     * Progress is stored only when the Transformer reports it as available.
     */
    private final Runnable progress=new Runnable(){@Override public void run(){ if(transformer==null||cancelled)return; if(SystemClock.elapsedRealtime()-began>30*60*1000L){transformer.cancel();finishError("Export timed out. Try a shorter clip or another device.");return;} ProgressHolder h=new ProgressHolder(); if(transformer.getProgress(h)==Transformer.PROGRESS_STATE_AVAILABLE)getSharedPreferences(STATE,MODE_PRIVATE).edit().putInt("progress",h.progress).apply(); main.postDelayed(this,700);} };
    /**
     * Messages are cut to 180 characters. When there is no message, the exception's class name is
     * used.
     */
    private static String safe(Exception e){String m=e.getMessage(); return m==null?e.getClass().getSimpleName():m.substring(0,Math.min(180,m.length()));}
    @Override public void onTimeout(int id,int type){ finishError("Android ended this long-running export. Try a shorter file."); }
    /**
     * Does nothing after success, so a late cancel or timeout cannot delete the finished file.
     * Otherwise it bumps generation, stops polling, cancels the encoder, deletes the partial
     * output and stores the error.
     */
    private void finishError(String msg){ if(completed)return; generation++; jobActive=false; cancelled=true; main.removeCallbacks(progress); if(transformer!=null){transformer.cancel();transformer=null;} if(output!=null)output.delete(); getSharedPreferences(STATE,MODE_PRIVATE).edit().putString("status","error").putString("error",msg).putString("note","").apply(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    /**
     * If the service is destroyed with no success and no earlier error or cancel, an interrupted
     * error is written. The wake lock is released only here.
     */
    @Override public void onDestroy(){ generation++; running=false; main.removeCallbacksAndMessages(null); if(transformer!=null){transformer.cancel();transformer=null;} if(!completed&&output!=null)output.delete(); if(!completed&&!cancelled)getSharedPreferences(STATE,MODE_PRIVATE).edit().putString("status","error").putString("error","Export was interrupted. Reopen the source and retry.").apply(); if(wake!=null&&wake.isHeld())wake.release(); super.onDestroy(); }
    @Override public IBinder onBind(Intent i){return null;}
}
