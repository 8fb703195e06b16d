package com.telretix.turinggroovebox;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MasterRecorder {
    private static MasterRecorder instance; private final Context ctx; private boolean rec=false; private Uri uri; private FileOutputStream out; private FileChannel ch; private long frames=0; private MasterRecorder(Context c){ ctx=c.getApplicationContext(); }
    public static synchronized void init(Context c){ if(instance==null) instance=new MasterRecorder(c); }
    public static boolean isRecording(){ return instance!=null && instance.rec; }
    public static synchronized boolean toggle(){ if(instance==null) return false; if(instance.rec){ instance.stop(); return false; } return instance.start(); }
    public static synchronized void shutdown(){ if(instance!=null) instance.stop(); }
    public static void push(float l,float r){ if(instance!=null) instance.write(l,r); }
    private synchronized boolean start(){
        try{
            String ts=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            String name="TuringGroovebox_"+ts+".wav";
            ContentValues cv=new ContentValues();
            cv.put(MediaStore.Audio.Media.DISPLAY_NAME,name);
            cv.put(MediaStore.Audio.Media.MIME_TYPE,"audio/x-wav");
            cv.put(MediaStore.Audio.Media.RELATIVE_PATH,Environment.DIRECTORY_MUSIC+"/Turing Groovebox");
            cv.put(MediaStore.Audio.Media.IS_PENDING,1);
            uri=ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,cv);
            if(uri==null) return false;
            out=(FileOutputStream)ctx.getContentResolver().openOutputStream(uri,"w");
            if(out==null) return false;
            ch=out.getChannel();
            // reserve space for the 44-byte WAV header written on stop
            ch.write(ByteBuffer.wrap(new byte[44]));
            frames=0; rec=true; return true;
        }catch(Throwable t){
            // A failed start leaves no open stream and no pending entry behind.
            rec=false; try{ if(out!=null) out.close(); }catch(Throwable ignored){} try{ if(uri!=null) ctx.getContentResolver().delete(uri,null,null); }catch(Throwable ignored){}
            out=null; ch=null; uri=null; return false;
        }
    }
    private synchronized void write(float l,float r){ if(!rec||ch==null) return; try{
            l=Math.max(-1f,Math.min(1f,l)); r=Math.max(-1f,Math.min(1f,r));
            ByteBuffer bb=ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short)(l*32767f)).putShort((short)(r*32767f)).flip();
            while(bb.hasRemaining()) ch.write(bb);
            frames++;
        }catch(Throwable t){ stop(); }
    }
    private synchronized void stop(){ if(!rec) return; rec=false; try{ long data=frames*4L; ByteBuffer h=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN); h.put(new byte[]{'R','I','F','F'}).putInt((int)(36+data)).put(new byte[]{'W','A','V','E'}).put(new byte[]{'f','m','t',' '}).putInt(16).putShort((short)1).putShort((short)2).putInt(GrooveEngine.SR).putInt(GrooveEngine.SR*4).putShort((short)4).putShort((short)16).put(new byte[]{'d','a','t','a'}).putInt((int)data); h.flip(); ch.position(0); while(h.hasRemaining()) ch.write(h); ch.force(true);}catch(Throwable ignored){} try{ if(ch!=null) ch.close(); }catch(Throwable ignored){} try{ if(out!=null) out.close(); }catch(Throwable ignored){} ch=null; out=null; if(uri!=null){ try{ ContentValues cv=new ContentValues(); cv.put(MediaStore.Audio.Media.IS_PENDING,0); ctx.getContentResolver().update(uri,cv,null,null); }catch(Throwable ignored){} } uri=null; }
}
