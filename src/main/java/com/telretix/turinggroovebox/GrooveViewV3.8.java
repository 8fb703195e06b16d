/*
 * A custom Android view draws a four-page groovebox control surface and turns touches into changes
 * on a GrooveEngine. Drawing helpers lay out each control's RectF every frame, register it for
 * remote hit-testing and record the value it shows. onTouchEvent first offers each event to the
 * remote forwarder, then handles page buttons, then per-finger continuous controls, then taps. The
 * rectangle objects are shared state: the same instances set during drawing are matched by
 * identity in touch handling. Remote keys for these rectangles come from field names read by
 * reflection.
 */
package com.telretix.turinggroovebox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class GrooveViewV3 extends View {
    private final GrooveEngine e;
    private final RemoteController remote;
    /**
     * One Paint is shared by every drawing helper, so each helper sets style, colour and stroke
     * width before it draws.
     */
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastTouchY;

    private final int line=Color.rgb(60,64,70);
    private final int white=Color.rgb(244,245,247);
    private final int grey=Color.rgb(178,182,190);
    private final int accent=Color.rgb(238,76,63);

    /**
     * Page indexes follow drawNav: 0 SOUND, 1 MIXER, 2 TURING, 3 SAMPLES. The view opens on MIXER,
     * and any other value goes to the SAMPLES branch in dispatchTap and findContinuousTarget.
     */
    private int page=1;
    /**
     * Filled by drawNav each frame and tested only on ACTION_DOWN.
     */
    private final RectF[] nav=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF shuffle=new RectF();

    private final RectF ktDrive=new RectF(),ktBf=new RectF();
    private final RectF kickDecay=new RectF(),tomDecay=new RectF(),kickPitch=new RectF(),kickPitchEnv=new RectF(),tomVol=new RectF(),tomPitch=new RectF();
    private final RectF hatDecay=new RectF(),hatDrive=new RectF(),hatFilter=new RectF(),hatMorph=new RectF(),hatDelay=new RectF(),hatDelayTime=new RectF();
    private final RectF bassPitch=new RectF(),bassDecay=new RectF(),bassColor=new RectF(),bassDrive=new RectF(),bassFilter=new RectF(),bassReso=new RectF();
    private final RectF synthPitch=new RectF(),synthOsc2Pitch=new RectF(),synthDecay=new RectF(),synthColor=new RectF(),synthDrive=new RectF(),synthFilter=new RectF();
    private final RectF chordOsc1Pitch=new RectF(),chordAttack=new RectF(),chordFilter=new RectF(),chordColor=new RectF();
    private final RectF chordRvb=new RectF(),chordLocalRvb=new RectF();
    private final RectF[] brOneShotLevel=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF[] brOneShotPitch=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF[] mixLevel=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF(),new RectF(),new RectF()};
    /**
     * findContinuousTarget tests indexes 1 to 5 of this array, so index 0 never starts a drag.
     */
    private final RectF[] mixFilter=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF pitchMacro=new RectF(),bitcrush=new RectF(),mackity=new RectF(),delay=new RectF(),delayTime=new RectF(),delayFeedback=new RectF(),reverb=new RectF(),reverbSource=new RectF(),reverbDecay=new RectF(),dropFx=new RectF();

    private final RectF[] density=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF[] variation=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF[] length=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF[] lfoAmount=new RectF[]{new RectF(),new RectF(),new RectF(),new RectF()};
    private final RectF genAmt=new RectF();
    private final RectF midiBtn=new RectF();
    private final RectF droneBtn=new RectF();
    private final RectF midiClockOffset=new RectF();
    /**
     * While true, taps go to midiTouch, midiClockOffset is the only draggable control, and remote
     * touches are limited to menu keys. Pressing a page button clears it.
     */
    private boolean midiOpen=false;

    private final RectF remoteToggle=new RectF();
    // Regioni interattive visibili della schermata corrente, usate dalla remota
    // per l'hit-test; le chiavi dei rettangoli vengono dai nomi dei campi.
    private final ArrayList<RectF> remoteVisibleRects=new ArrayList<>();
    /**
     * Maps a pointer id to the rectangle the remote received on down, so up is sent to the same
     * key even if the finger has moved away.
     */
    private final SparseArray<RectF> remoteDownTargets=new SparseArray<>();
    /**
     * Keyed by identity because RectF equality compares coordinates, and two controls with the
     * same bounds or both empty would otherwise share one name.
     */
    private final IdentityHashMap<RectF,String> remoteKeyCache=new IdentityHashMap<>();

    /**
     * Tracks the control under the most recent finger, its x and its shown value.
     */
    private RectF activeControl=null; private float activeControlValue=0f, activeTouchX=0f;
    /**
     * Holds the clamped value each control last drew. On a pointer-up the remaining finger's
     * control takes its value from here.
     */
    private final IdentityHashMap<RectF,Float> displayedValues=new IdentityHashMap<>();
    // Per-pointer targets: each finger drives its own control, so touching one
        // control does not move another.
        private final SparseArray<RectF> pointerTargets=new SparseArray<>();
        /**
         * The x and y coordinates of the last position seen for each tracked pointer.
         */
        private final SparseArray<Float> pointerGuideX=new SparseArray<>();
        private final SparseArray<Float> pointerGuideY=new SparseArray<>();

    private final RectF brDensity=new RectF(),brVariation=new RectF(),brAmount=new RectF(),brSliceLevel=new RectF(),brPre=new RectF(),brBf=new RectF(),brLevel=new RectF(),brCutoffA=new RectF(),brResoA=new RectF(),brWaveform=new RectF();
        private final RectF brSamplePitch=new RectF(),brSampleLevel=new RectF(),brCloudPosition=new RectF();
    private boolean touchDown=false;
    /**
     * Reset to 0 when the finger on brWaveform lifts or the gesture is cancelled.
     */
    private int waveformDragEdge=0;
    /**
     * -1 means no finger holds the drop. Otherwise lifting that finger, or a cancel, calls
     * endDropHold.
     */
    private int dropPointerId=-1;
    /**
     * Draws a dark box, a tinted span between the clamped sampleStart and sampleEnd, the waveform
     * bars, the IN and OUT markers, a playhead while the sample plays, and a border.
     */
    private void drawBreakWaveform(Canvas c, RectF r, BreakEngine b){
        p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(10,11,13)); c.drawRect(r,p);
        float in=r.left+r.width()*clamp(b.sampleStart), out=r.left+r.width()*clamp(b.sampleEnd);
        p.setColor(Color.argb(32,238,76,63)); c.drawRect(in,r.top,out,r.bottom,p);
        // One bar per dp(2) of width, kept between 32 and 192. If dp(2) is 4 px, a 600 px box gets
        // 150 bars and a 100 px box is raised to 32.
        int samples=Math.max(32,Math.min(192,(int)(r.width()/dp(2f))));
        float[] wave=b.getWaveform(samples); float mid=r.centerY(),amp=r.height()*.42f;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(.8f)); p.setColor(grey);
        // Dividing by length-1 puts the first bar on the left edge and the last on the right edge.
        // max(1) keeps the divisor positive when there is only one value.
        for(int i=0;i<wave.length;i++){float x=r.left+r.width()*i/Math.max(1f,wave.length-1f);float h=wave[i]*amp;c.drawLine(x,mid-h,x,mid+h,p);}
        p.setStrokeWidth(dp(1.4f)); p.setColor(accent); c.drawLine(in,r.top,in,r.bottom,p); c.drawLine(out,r.top,out,r.bottom,p);
        // The labels are clamped so that IN stays at least dp(18) from the right edge and OUT at
        // least dp(3) from the left edge.
        text(c,"IN",Math.min(r.right-dp(18),in+dp(3)),r.top+dp(11),5.5f,accent,true); text(c,"OUT",Math.max(r.left+dp(3),out-dp(22)),r.top+dp(11),5.5f,accent,true);
        if(b.isSamplePlaying()){float px=r.left+r.width()*b.samplePlayhead();p.setColor(white);p.setStrokeWidth(dp(1));c.drawLine(px,r.top,px,r.bottom,p);}
        // Leaves the paint in FILL for the helper that draws next.
        p.setStyle(Paint.Style.STROKE); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawRect(r,p); p.setStyle(Paint.Style.FILL);
    }
    /**
     * v runs from the track bottom, r.bottom-dp(13), at 0 to the track top, r.top+dp(10), at 1.
     * With top 20 and bottom 120, v=0.25 puts the handle at y=95, and the accent line fills from
     * there down.
     */
    private void verticalFader(Canvas c, RectF r, float v, String n){remoteRegister(r);v=clamp(v);displayedValues.put(r,v);float x=r.centerX(),top=r.top+dp(10),bot=r.bottom-dp(13);
        p.setColor(line);p.setStrokeWidth(dp(1));c.drawLine(x,top,x,bot,p);float y=bot-(bot-top)*v;p.setColor(accent);p.setStrokeWidth(dp(2));c.drawLine(x,y,x,bot,p);p.setColor(white);c.drawRoundRect(new RectF(x-dp(6),y-dp(3),x+dp(6),y+dp(3)),dp(1.5f),dp(1.5f),p);centerText(c,n,r.left,r.right,r.bottom-dp(2),5.2f,grey,true);}
    /**
     * The label takes the first dp(38). The control fills the rest of the row and is bipolar when
     * bi is set.
     */
    private void breakRow(Canvas c, float left, float right, float y, float h, String name, RectF r, float v, boolean bi){label(c,name,left,y+dp(12));r.set(left+dp(38),y,right,y+h);if(bi)bipolar(c,r,v);else slider(c,r,v);}
    /**
     * The card body is split into six rows of max(dp(15), height-header-dp(3))/6. For example, a
     * 200 px card with a 40 px header and dp(3)=6 gives rows of about 25.7 px, and row i starts i
     * rows below the header.
     */
    private void compactBreak(Canvas c, RectF card, int i, String name, RectF r, float v,float headerHeight, boolean bi){float rowH=Math.max(dp(15),card.height()-headerHeight-dp(3))/6f;float y=card.top+headerHeight+i*rowH;label(c,name,card.left+dp(7),y+dp(11));r.set(card.left+dp(58),y,card.right-dp(7),y+dp(16));if(bi)bipolar(c,r,v);else slider(c,r,v);}
    /**
     * The width minus two dp(14) margins and three dp(4) gaps is shared by four buttons. If dp is
     * 2 px and the width is 1080, each button is (1080-56-24)/4 = 250 px. The row sits dp(43)
     * above the safe bottom inset.
     */
    private void drawNav(Canvas c){float w=getWidth();float m=dp(14),y=getHeight()-safeBottom()-dp(43),g=dp(4),bw=(w-2*m-3*g)/4f;String[]n=new String[]{"SOUND","MIXER","TURING","SAMPLES"};for(int i=0;i<4;i++){float x=m+i*(bw+g);nav[i].set(x,y,x+bw,y+dp(38));activeButton(c,nav[i],n[i],page==i);}}

    /**
     * Runs once while the cache is non-empty. Each RectF field maps to its name, and each array
     * slot maps to name#index. An exception stops the scan and keeps only the keys already added.
     */
    private void remoteBuildKeyCache(){
        if(!remoteKeyCache.isEmpty())return;
        try{
            Field[] fields=getClass().getDeclaredFields();
            for(Field f:fields){
                f.setAccessible(true);
                Object v=f.get(this);
                if(v instanceof RectF)remoteKeyCache.put((RectF)v,f.getName());
                else if(v instanceof RectF[]){RectF[]arr=(RectF[])v;for(int i=0;i<arr.length;i++)if(arr[i]!=null)remoteKeyCache.put(arr[i],f.getName()+"#"+i);}
            }
        }catch(Throwable ignored){}
    }
    /**
     * Returns null for a null target and for any rectangle that is not held in a field.
     */
    private String remoteRectKey(RectF target){if(target==null)return null;remoteBuildKeyCache();return remoteKeyCache.get(target);}
    /**
     * Empty rectangles are skipped, so controls with no layout this frame cannot be hit.
     */
    private void remoteRegister(RectF r){if(r!=null&&!r.isEmpty())remoteVisibleRects.add(r);}
    /**
     * Scans from the last registered rectangle back, so the one drawn last wins where rectangles
     * overlap. There is dp(4) of slop on every side, and only rectangles with a key count.
     */
    private RectF remoteVisibleHit(float x,float y){
        for(int i=remoteVisibleRects.size()-1;i>=0;i--){
            RectF r=remoteVisibleRects.get(i);
            if(r==null||r.isEmpty())continue;
            if(x<r.left-dp(4)||x>r.right+dp(4)||y<r.top-dp(4)||y>r.bottom+dp(4))continue;
            if(remoteRectKey(r)!=null)return r;
        }
        return null;
    }
    /**
     * Sends the position as fractions of the target, 0 to 1 inside it and beyond that outside.
     * max(1) keeps the divisor non-zero for rectangles under a pixel wide or high.
     */
    private void remoteSendRect(int action,int pointerId,RectF target,float x,float y){
        String key=remoteRectKey(target);
        if(key==null)return;
        float nx=(x-target.left)/Math.max(1f,target.width());
        float ny=(y-target.top)/Math.max(1f,target.height());
        remote.sendRectEvent(action,pointerId,page,key,nx,ny);
    }
    /**
     * Returns whether the remote took the event, but onTouchEvent ignores the result, so local
     * handling always follows. actionIndex is clamped into the pointer range.
     */
    private boolean remoteForwardSemantic(MotionEvent event,int action,int actionIndex){
        if(!remote.isEnabled()||event.getPointerCount()<=0)return false;
        int idx=Math.max(0,Math.min(actionIndex,event.getPointerCount()-1));
        int id=event.getPointerId(idx);
        float x=event.getX(idx),y=event.getY(idx);
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){
            // Con il menu MIDI aperto i tocchi sul toggle della remota non vengono inoltrati.
            if(midiOpen&&remoteToggle.contains(x,y))return true;
            RectF target=remoteVisibleHit(x,y);
            if(target==null)return false;
            String key=remoteRectKey(target);
            if(key==null)return false;
            // In MIDI/REMOTA la remota puo usare tutti i controlli del menu, ma non i key/pad.
            if(midiOpen&&!(key.startsWith("midi")||key.startsWith("link")||key.startsWith("audio")||key.startsWith("sync")||key.startsWith("masterCh")||key.startsWith("nav")||key.equals("remoteToggle")))return true;
            // Recorded before sending so the matching up can find it.
            remoteDownTargets.put(id,target);
            remoteSendRect(action,id,target,x,y);
            return true;
        }
        if(action==MotionEvent.ACTION_MOVE){
            boolean did=false;
            for(int i=0;i<event.getPointerCount();i++){
                int pid=event.getPointerId(i);
                RectF target=pointerTargets.get(pid);
                // Only pointers that hold a local continuous target are forwarded.
                if(target==null)target=remoteDownTargets.get(pid);
                if(target!=null&&pointerTargets.get(pid)!=null){remoteSendRect(action,pid,target,event.getX(i),event.getY(i));did=true;}
            }
            return did;
        }
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
            // Up and pointer-up are sent only for pointers that got a remote down, with positions
            // relative to the rectangle from that down.
            RectF tgt=remoteDownTargets.get(id);
            if(tgt!=null){remoteSendRect(action,id,tgt,x,y);remoteDownTargets.remove(id);return true;}
            return false;
        }
        // Cancel sends nothing and just forgets all remote pointers.
        if(action==MotionEvent.ACTION_CANCEL){remoteDownTargets.clear();return true;}
        return false;
    }

    // Multitouch: each finger drives its own control and is released independently.
    @Override public boolean onTouchEvent(MotionEvent e){
        // The remote forwarder sees the event first, so it reads pointerTargets as they stood
        // before this event updates them.
        int action=e.getActionMasked();
        int actionIndex=e.getActionIndex();
        remoteForwardSemantic(e,action,actionIndex);
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){
            // Stops the parent from intercepting while any finger is down. This is undone on the
            // final up or on cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
            int pid=e.getPointerId(actionIndex); float x=e.getX(actionIndex), y=e.getY(actionIndex); touchDown=true; lastTouchY=y;
            // Page buttons respond only to the first finger. Switching pages closes the MIDI menu
            // and drops every pointer mapping, because the old page's rectangles no longer apply.
            if(action==MotionEvent.ACTION_DOWN)for(int i=0;i<4;i++)if(nav[i].contains(x,y)){page=i;midiOpen=false;pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;invalidate();touchDown=false;return true;}
            RectF target=findContinuousTarget(x,y);
            // true marks the first contact for applyContinuous. The finger keeps this target until
            // it lifts, whatever it passes over.
            if(target!=null){pointerTargets.put(pid,target);pointerGuideX.put(pid,x);pointerGuideY.put(pid,y);activeControl=target;activeTouchX=x;applyContinuous(target,x,y,true);invalidate();touchDown=false;return true;}
            // A touch that hits no continuous control counts as a tap: first a visual flash, then
            // the action.
            flashMomentaryAt(x,y); dispatchTap(x,y);
            invalidate();touchDown=false;return true;
        }
        if(action==MotionEvent.ACTION_MOVE){
            touchDown=false;
            // Every tracked finger updates its own control. activeControl ends as the finger with
            // the highest pointer index.
            for(int i=0;i<e.getPointerCount();i++){int pid=e.getPointerId(i);RectF t=pointerTargets.get(pid);if(t==null)continue;float x=e.getX(i),y=e.getY(i);pointerGuideX.put(pid,x);pointerGuideY.put(pid,y);activeControl=t;activeTouchX=x;applyContinuous(t,x,y,false);}
            invalidate();return true;
        }
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
            // Remove only the lifted finger from the mapping; other fingers
                    // keep their targets and guides.
                    int liftedPid=e.getPointerId(actionIndex);
                    RectF liftedTarget=pointerTargets.get(liftedPid);
                    if(liftedTarget==brWaveform) waveformDragEdge=0;
                    // Lifting the finger that holds the drop releases it immediately.
                    if(liftedPid==dropPointerId){ this.e.endDropHold(); dropPointerId=-1; }
                    pointerTargets.remove(liftedPid);pointerGuideX.remove(liftedPid);pointerGuideY.remove(liftedPid);
            // The last finger lifting clears all mappings and hands intercepting back to the
            // parent.
            if(action==MotionEvent.ACTION_UP){pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;getParent().requestDisallowInterceptTouchEvent(false);}
            else if(pointerTargets.size()>0){int last=pointerTargets.size()-1;int pid=pointerTargets.keyAt(last);activeControl=pointerTargets.valueAt(last);Float gx=pointerGuideX.get(pid);if(gx!=null)activeTouchX=gx;Float gv=displayedValues.get(activeControl);if(gv!=null)activeControlValue=gv;}else activeControl=null;
            touchDown=false;invalidate();return true;
        }
        if(action==MotionEvent.ACTION_CANCEL){
            // Release any drop hold before losing the touch.
            if(dropPointerId>=0){ this.e.endDropHold(); }
            dropPointerId=-1; waveformDragEdge=0;
            pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;touchDown=false;getParent().requestDisallowInterceptTouchEvent(false);return true;
        }
        // Other actions are consumed without effect.
        return true;
    }

    /**
     * Priority order: the open MIDI menu, then the drone button, then the MIDI button, then the
     * current page.
     */
    private void dispatchTap(float x,float y){
        if(midiOpen){midiTouch(x,y);return;}
        if(droneBtn.contains(x,y)){e.setDroneMode(!e.droneMode);return;}
        if(midiBtn.contains(x,y)){midiOpen=true;return;}
        if(page==0)soundTouch(x,y);else if(page==1){mixerTouch(x,y);}else if(page==2)turingTouch(x,y);else breakTouch(x,y);
    }
    /**
     * Null or empty rectangles never match. Otherwise the hit area is widened by dp(6) left and
     * right and by dp(4) above and below.
     */
    private boolean hitPad(RectF r,float x,float y){return r!=null&&!r.isEmpty()&&x>=r.left-dp(6)&&x<=r.right+dp(6)&&y>=r.top-dp(4)&&y<=r.bottom+dp(4);}

    /**
     * The first match in list order wins, so where slop areas overlap, the earlier control takes
     * the finger.
     */
    private RectF findContinuousTarget(float x,float y){
        if(midiOpen){
            if(hitPad(midiClockOffset,x,y))return midiClockOffset;
            return null;
        }
        if(page==0){
            RectF[]fs=new RectF[]{shuffle,ktDrive,ktBf,kickDecay,tomDecay,kickPitch,kickPitchEnv,tomVol,tomPitch,hatDecay,hatDrive,hatFilter,hatMorph,hatDelay,hatDelayTime,bassPitch,bassDecay,bassColor,bassDrive,bassFilter,bassReso,synthPitch,synthOsc2Pitch,synthDecay,synthColor,synthDrive,synthFilter,chordOsc1Pitch,chordAttack,chordFilter,chordColor,chordRvb,chordLocalRvb};
            for(RectF r:fs)if(hitPad(r,x,y))return r;
        } else if(page==1){
            for(RectF r:mixLevel)if(hitPad(r,x,y))return r;
            for(int i=1;i<=5;i++)if(hitPad(mixFilter[i],x,y))return mixFilter[i];
            RectF[]fs=new RectF[]{pitchMacro,bitcrush,mackity,delay,delayTime,delayFeedback,reverb,reverbDecay,reverbSource,dropFx};
            for(RectF r:fs)if(hitPad(r,x,y))return r;
        } else if(page==2){
            // For each index, density is tested before variation.
            for(int i=0;i<5;i++){if(hitPad(density[i],x,y))return density[i];if(hitPad(variation[i],x,y))return variation[i];}
            for(int i=0;i<4;i++)if(hitPad(lfoAmount[i],x,y))return lfoAmount[i]; if(hitPad(genAmt,x,y))return genAmt;
        } else {
            // The texture-mode set is used only when breakEngine exists and textureMode is set.
            // Otherwise the slice controls are tested.
            RectF[]bf = (e.breakEngine!=null&&e.breakEngine.textureMode)
                    ? new RectF[]{brWaveform,brSamplePitch,brSampleLevel}
                    : new RectF[]{brDensity,brVariation,brAmount,brSliceLevel};
            for(RectF r:bf)if(hitPad(r,x,y))return r;
            for(int i=0;i<4;i++){if(hitPad(brOneShotLevel[i],x,y))return brOneShotLevel[i];if(hitPad(brOneShotPitch[i],x,y))return brOneShotPitch[i];}
            RectF[]row=new RectF[]{brPre,brCutoffA,brResoA,brBf,brCloudPosition,brCloudDensity,brCloudSize,brCloudTexture,brCloudPitch,brCloudWet,brCloudSpread,brCloudFeedback,brCloudReverb,brLevel};
            for(RectF r:row)if(hitPad(r,x,y))return r;
        }
        return null;
    }
}
