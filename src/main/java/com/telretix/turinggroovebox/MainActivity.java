package com.telretix.turinggroovebox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MainActivity extends Activity {
    private GrooveEngine engine;
    private static final int REQUEST_IMPORT_AUDIO = 8103;
private static final int REQUEST_IMPORT_SLICE_LOOP = 8104;
    private static final int REQUEST_LOAD_PROJECT = 8102;
    private static Thread.UncaughtExceptionHandler systemCrashHandler, crashHandler;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // A worker thread's crash is shown on screen; the main thread's goes on to the system's
        // handler, since its looper is dead and could show nothing. A recreated activity replaces
        // its predecessor's handler and keeps the system's.
        if(Thread.getDefaultUncaughtExceptionHandler()!=crashHandler) systemCrashHandler=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler=(t,e)->{ if(t==getMainLooper().getThread()&&systemCrashHandler!=null) systemCrashHandler.uncaughtException(t,e); else runOnUiThread(()->showCrash(e)); });
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            engine=new GrooveEngine();
            SafeInsetFrame root=new SafeInsetFrame(this);
            root.addView(new GrooveViewV3(this,engine),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(root);
            StateStore.load(this,engine);
    reloadPersistedAudioSequentially();
        }catch(Throwable e){ showCrash(e); }
    }
    private void showCrash(Throwable e){
        try{
            StringWriter sw=new StringWriter(); e.printStackTrace(new PrintWriter(sw));
            TextView tv=new TextView(this);
            tv.setText("TECHNO TURING GROOVEBOX\n\nPOST-BETA1 DIAGNOSTIC\n\nCRASH DETECTED\n\n"+sw.toString());
            tv.setTextColor(0xffffffff); tv.setBackgroundColor(0xff08090b); tv.setTextSize(13); tv.setGravity(Gravity.LEFT); tv.setPadding(28,36,28,36); tv.setTextIsSelectable(true);
            ScrollView sv=new ScrollView(this); sv.setBackgroundColor(0xff08090b); sv.addView(tv); setContentView(sv);
        }catch(Throwable ignored){}
    }
    public void saveCurrentProject(){ try{ String name=ProjectStore.save(this,engine); Toast.makeText(this,"SAVED  Download/TTG/Projects/"+name,Toast.LENGTH_LONG).show(); }catch(Throwable e){ Toast.makeText(this,"SAVE ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); } }

public void openSliceLoop(){
    try{
        Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("audio/*");
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(in,REQUEST_IMPORT_SLICE_LOOP);
    }catch(Throwable e){ Toast.makeText(this,"LOOP IMPORT ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
}

public void openBreakSample(){
    try{
        Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("audio/*");
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(in,REQUEST_IMPORT_AUDIO);
    }catch(Throwable e){ Toast.makeText(this,"AUDIO IMPORT ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
}

private void reloadPersistedAudioSequentially(){
    final String sampleUri=getSharedPreferences("ttg_state_v2",MODE_PRIVATE).getString("breakSampleUri",null);
    final String sliceUri=getSharedPreferences("ttg_state_v2",MODE_PRIVATE).getString("sliceLoopUri",null);
    if((sampleUri==null||sampleUri.isEmpty())&&(sliceUri==null||sliceUri.isEmpty())) return;
    new Thread(()->{
        try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);}catch(Throwable ignored){}
        try{
            if(sampleUri!=null&&!sampleUri.isEmpty()&&engine!=null&&engine.breakEngine!=null){
                AudioImportDecoder.Result r=AudioImportDecoder.decode(this,Uri.parse(sampleUri));
                engine.breakEngine.setImportedSample(r.mono,r.sampleRate,r.name);
            }
        }catch(Throwable ignored){}
        try{
            if(sliceUri!=null&&!sliceUri.isEmpty()&&engine!=null&&engine.breakEngine!=null){
                AudioImportDecoder.Result r=AudioImportDecoder.decode(this,Uri.parse(sliceUri));
                engine.breakEngine.setImportedSliceLoop(r.mono,r.sampleRate,r.name);
                float savedBpm=getSharedPreferences("ttg_state_v2",MODE_PRIVATE).getFloat("sliceSourceBpm",0f);
                if(savedBpm>0f) engine.breakEngine.setSliceSourceBpm(savedBpm);
            }
        }catch(Throwable ignored){}
        runOnUiThread(()->StateStore.load(this,engine));
    },"TTG-audio-restore").start();
}

private void loadBreakSample(final Uri uri,final boolean announce){
    new Thread(()->{
        try{
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            AudioImportDecoder.Result r=AudioImportDecoder.decode(this,uri);
            if(engine!=null&&engine.breakEngine!=null) engine.breakEngine.setImportedSample(r.mono,r.sampleRate,r.name);
            if(announce) runOnUiThread(()->Toast.makeText(this,"SAMPLE: "+r.name,Toast.LENGTH_SHORT).show());
        }catch(Throwable e){
            if(announce) runOnUiThread(()->Toast.makeText(this,"AUDIO LOAD ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show());
        }
    },"TTG-audio-import").start();
}

private void loadSliceLoop(final Uri uri,final boolean announce){
    new Thread(()->{
        try{
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            AudioImportDecoder.Result r=AudioImportDecoder.decode(this,uri);
            if(engine!=null&&engine.breakEngine!=null){
                engine.breakEngine.setImportedSliceLoop(r.mono,r.sampleRate,r.name);
                float bpm=engine.breakEngine.getSliceSourceBpm();
                float savedBpm=getSharedPreferences("ttg_state_v2",MODE_PRIVATE).getFloat("sliceSourceBpm",0f);
                if(!announce&&savedBpm>0f) engine.breakEngine.setSliceSourceBpm(savedBpm);
                else getSharedPreferences("ttg_state_v2",MODE_PRIVATE).edit().putFloat("sliceSourceBpm",bpm).apply();
                if(announce) runOnUiThread(()->Toast.makeText(this,"SLICE LOOP: "+r.name+"  "+Math.round(engine.breakEngine.getSliceSourceBpm())+"",Toast.LENGTH_LONG).show());
            }
        }catch(Throwable e){
            if(announce) runOnUiThread(()->Toast.makeText(this,"LOOP LOAD ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show());
        }
    },"TTG-slice-loop-import").start();
}

public void loadProjectFromBrowser(){
        try{ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2FTTG%2FProjects")); startActivityForResult(i,REQUEST_LOAD_PROJECT); }catch(Throwable e){ Toast.makeText(this,"LOAD BROWSER ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }
    @Override protected void onActivityResult(int code,int result,Intent data){ super.onActivityResult(code,result,data); if(result!=RESULT_OK || data==null || data.getData()==null) return; if(code==REQUEST_IMPORT_AUDIO){ try{ Uri uri=data.getData(); int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION); try{ getContentResolver().takePersistableUriPermission(uri,flags);}catch(Throwable ignored){} getSharedPreferences("ttg_state_v2",MODE_PRIVATE).edit().putString("breakSampleUri",uri.toString()).apply(); loadBreakSample(uri,true); }catch(Throwable e){ Toast.makeText(this,"AUDIO IMPORT ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); } return; } if(code==REQUEST_IMPORT_SLICE_LOOP){ try{ Uri uri=data.getData(); int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION); try{ getContentResolver().takePersistableUriPermission(uri,flags);}catch(Throwable ignored){} getSharedPreferences("ttg_state_v2",MODE_PRIVATE).edit().putString("sliceLoopUri",uri.toString()).remove("sliceSourceBpm").apply(); loadSliceLoop(uri,true); }catch(Throwable e){ Toast.makeText(this,"LOOP IMPORT ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); } return; } if(code!=REQUEST_LOAD_PROJECT) return; try{ Uri uri=data.getData(); int flags=data.getFlags(); try{ getContentResolver().takePersistableUriPermission(uri,flags&Intent.FLAG_GRANT_READ_URI_PERMISSION); }catch(Throwable ignored){} ProjectStore.load(this,engine,uri); reloadPersistedAudioSequentially(); Toast.makeText(this,"TTG PROJECT LOADED",Toast.LENGTH_SHORT).show(); }catch(Throwable e){ Toast.makeText(this,"LOAD ERROR: "+e.getMessage(),Toast.LENGTH_LONG).show(); } }

    private void hardStopAudio(){
        try{ if(engine!=null) engine.shutdown(); }catch(Throwable ignored){}
        try{ MasterRecorder.shutdown(); }catch(Throwable ignored){}
        try{ AudioKeepAliveService.stop(this); }catch(Throwable ignored){}
    }
    @Override protected void onStop(){ super.onStop(); if(engine!=null) StateStore.save(this,engine); }
    @Override protected void onResume(){ super.onResume(); try{ AudioKeepAliveService.start(this); }catch(Throwable ignored){} }
    @Override protected void onDestroy(){ hardStopAudio(); try{ if(engine!=null&&engine.midi!=null) engine.midi.shutdown(); }catch(Throwable ignored){} super.onDestroy(); }
}
