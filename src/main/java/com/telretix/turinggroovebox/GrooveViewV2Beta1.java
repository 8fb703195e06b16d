/*
 * Draws a three-page control surface (sound, mixer, Turing matrix) on a Canvas and maps touches
 * back onto fields and methods of a shared GrooveEngine and a SecondaryLfo. Each draw pass
 * recomputes the RectF hit areas while it paints the controls, and the touch handlers test those
 * same rectangles, so touch targets follow the layout last drawn for the current page. onDraw
 * reposts itself every 70 ms, so values changed outside this view keep being redrawn. A DOWN on a
 * nav button only switches page; other DOWN and MOVE events go to the active page's handler, which
 * acts on the first rectangle that matches and returns.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

public final class GrooveViewV2Beta1 extends View {
    /**
     * Page ids; onDraw and onTouchEvent treat any value other than SOUND or MIXER as the Turing
     * page.
     */
    private static final int SOUND=0, MIXER=1, TURING=2;
    /**
     * One Paint is shared by every draw helper, so each helper sets style, colour and size before
     * drawing and leaves the style at FILL.
     */
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final GrooveEngine e; private final Typeface mono=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL), bold=Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
    private final int bg=Color.rgb(8,9,11), panel=Color.rgb(15,17,20), line=Color.rgb(60,64,70), white=Color.rgb(232,233,235), grey=Color.rgb(126,130,138), accent=Color.rgb(238,76,63);
    /**
     * page starts on the sound page; d is the display density that dp() multiplies by.
     */
    private int page=SOUND; private final float d;
    // Set when the touch-down landed on a slider or fader; only then do MOVE events reach the page handlers.
    private boolean dragging=false;
    /**
     * Hit rectangles are filled in only by the draw methods; until a page has been drawn its
     * rectangles are empty, and Android's RectF.contains returns false for empty rectangles, so
     * taps on it match nothing.
     */
    private final RectF soundNav=new RectF(),mixerNav=new RectF(),turingNav=new RectF();
    private final RectF bpmMinus=new RectF(),bpmPlus=new RectF(),tap=new RectF(),shuffle=new RectF();
    private final RectF ktDrive=new RectF(),ktFilter=new RectF(),bf=new RectF(),kickClick=new RectF(),kickTuring=new RectF(),offbeat=new RectF(),hat16=new RectF(),hatDecay=new RectF(),hatDrive=new RectF();
    private final RectF bassDecay=new RectF(),bassColor=new RectF(),bassDrive=new RectF(),bassFilter=new RectF(),synthDecay=new RectF(),synthColor=new RectF(),synthDrive=new RectF(),synthFilter=new RectF();
    private final RectF chordColor=new RectF(),chordDrive=new RectF(),chordRvb=new RectF(),chordRoute=new RectF();
    /**
     * Fader areas in mixer column order: kick, tom, hats, bass, synth, chords, matching the
     * branches in mixerTouch.
     */
    private final RectF[] level=new RectF[6]; private final RectF ktMute=new RectF(),hatMute=new RectF(),bassMute=new RectF(),synthMute=new RectF(),chordMute=new RectF();
    /**
     * tmp is the hit area of the TMP toggle button, not scratch space.
     */
    private final RectF delay=new RectF(),reverb=new RectF(),repeatToggle=new RectF(),repeatDiv=new RectF(),repeatMix=new RectF(),dropFx=new RectF(),tmp=new RectF(),drop=new RectF(),start=new RectF();
    /**
     * Per-track hit areas indexed 0..2 in the same order as the Turing page cards and the engine's
     * per-track arrays.
     */
    private final RectF[] freeze=new RectF[3],density=new RectF[3],variation=new RectF[3],length=new RectF[3],division=new RectF[3],newPattern=new RectF[3];
    private final RectF masterOn=new RectF(),masterFreeze=new RectF(),masterDensity=new RectF(),masterVariation=new RectF(),masterAmount=new RectF(),masterLength=new RectF(),masterTarget=new RectF(),masterNew=new RectF();
    private final RectF lfo1On=new RectF(),lfo1Wave=new RectF(),lfo1Rate=new RectF(),lfo1Target=new RectF(),lfo1Amount=new RectF();
    private final RectF lfo2On=new RectF(),lfo2Wave=new RectF(),lfo2Rate=new RectF(),lfo2Target=new RectF(),lfo2Amount=new RectF();
    private final SecondaryLfo lfo2;
    /**
     * lengths holds the five steps a discrete length slider can select; divisionNames runs
     * parallel to the divisions {1,2,4,8,16}; each name array has as many entries as the modulus
     * its value is cycled with in turingTouch (4, 5, 6, 5).
     */
    private final int[] lengths={2,4,8,16,32}; private final String[] divisionNames={"1/16","1/8","1/4","1/2","1 BAR"}; private final String[] targetNames={"ALL","DENS","FX","CLOCK"}; private final String[] lfoWaveNames={"SINE","TRI","SAW","SQR","RND"}; private final String[] lfoRateNames={"1/16","1/8","1/4","1/2","1 BAR","2 BAR"}; private final String[] lfoTargetNames={"HAT","BASS","SYNTH","CHORDS","FX"};

    /**
     * Allocates every array slot so draw and touch code never meets a null rectangle, then starts
     * the recorder and keep-alive service and attaches engine extensions before building the
     * second LFO around the same engine.
     */
    public GrooveViewV2Beta1(Context c, GrooveEngine engine){ super(c); e=engine; d=getResources().getDisplayMetrics().density; for(int i=0;i<6;i++) level[i]=new RectF(); for(int i=0;i<3;i++){freeze[i]=new RectF();density[i]=new RectF();variation[i]=new RectF();length[i]=new RectF();division[i]=new RectF();newPattern[i]=new RectF();} setKeepScreenOn(true); setBackgroundColor(bg); MasterRecorder.init(getContext()); AudioKeepAliveService.start(getContext()); e.attachPerformanceExtensions(getContext()); lfo2=new SecondaryLfo(e); }
    /**
     * Stops the second LFO before the view is detached from its window.
     */
    @Override protected void onDetachedFromWindow(){ lfo2.shutdown(); super.onDetachedFromWindow(); }
    /**
     * Converts density-independent units to pixels, e.g. dp(14) at density 2.0 is 28 px.
     */
    private float dp(float v){return v*d;}

    /**
     * The nav bar is drawn last so it sits on top of the page; postInvalidateDelayed(70) keeps a
     * redraw loop of roughly 14 frames per second while the view is shown.
     */
    @Override protected void onDraw(Canvas c){ c.drawColor(bg); if(page==SOUND)drawSound(c); else if(page==MIXER)drawMixer(c); else drawTuring(c); drawNav(c); postInvalidateDelayed(70); }
    /**
     * Uses the stable bottom inset but never less than dp(12); if no insets are available or the
     * call throws, dp(18) is used instead.
     */
    private float safeBottom(){ try{ WindowInsets w=getRootWindowInsets(); if(w!=null) return Math.max(dp(12),w.getStableInsetBottom()); }catch(Throwable ignored){} return dp(18); }
    /**
     * Draws the fixed title block and returns dp(74), the y where page content may begin.
     */
    private float header(Canvas c,String sub){ float m=dp(14); text(c,"TECHNO TURING",m,dp(28),16,white,true); text(c,"GROOVEBOX",m,dp(48),20,white,true); text(c,"UI V2",getWidth()-dp(52),dp(28),8,grey,false); text(c,sub,m,dp(65),7,grey,false); return dp(74); }
    /**
     * Leaves dp(55) above the safe bottom for the nav bar, which drawNav places dp(45) above it
     * with a height of dp(37).
     */
    private float contentBottom(){ return getHeight()-safeBottom()-dp(55); }
    /**
     * Splits the content height into four rows with three gaps; e.g. at density 1 with height 800
     * and bottom inset 18, b=727, y=74, gap=6 and h=(727-74-18)/4=158.75.
     */
    private void drawSound(Canvas c){ float w=getWidth(),m=dp(14),y=header(c,"SOUND / PERFORMANCE"),b=contentBottom(),gap=dp(6),h=(b-y-gap*3)/4f;
      // The BPM card is capped at dp(64), so when h is larger the chord card at the bottom takes
      // up the leftover height.
      RectF bpmCard=new RectF(m,y,w-m,y+Math.min(dp(64),h)); panel(c,bpmCard); label(c,"BPM",bpmCard.left+dp(8),bpmCard.top+dp(24)); text(c,String.valueOf(Math.round(e.bpm)),bpmCard.left+dp(42),bpmCard.top+dp(28),16,white,true); bpmMinus.set(bpmCard.right-dp(126),bpmCard.top+dp(6),bpmCard.right-dp(92),bpmCard.top+dp(34)); bpmPlus.set(bpmCard.right-dp(86),bpmCard.top+dp(6),bpmCard.right-dp(52),bpmCard.top+dp(34)); tap.set(bpmCard.right-dp(46),bpmCard.top+dp(6),bpmCard.right-dp(6),bpmCard.top+dp(34)); button(c,bpmMinus,"-"); button(c,bpmPlus,"+"); button(c,tap,"TAP");
      // Maps shuffle 0.50..0.68 onto a 0..1 fill, e.g. 0.59 draws half full; this is the same
      // range soundTouch snaps to.
      label(c,"SHUF",bpmCard.left+dp(8),bpmCard.bottom-dp(9)); shuffle.set(bpmCard.left+dp(48),bpmCard.bottom-dp(25),bpmCard.right-dp(8),bpmCard.bottom-dp(5)); slider(c,shuffle,(e.shuffle-.50f)/.18f);
      float top=bpmCard.bottom+gap, halfW=(w-m*2-gap)/2f; RectF kick=new RectF(m,top,m+halfW,top+h), hat=new RectF(m+halfW+gap,top,w-m,top+h); panel(c,kick); panel(c,hat); title(c,kick,"KICK + TOM"); title(c,hat,"HAT / PERC");
      // Filter sliders are bipolar, filling from the centre; the hat sliders start at dp(54) so
      // they sit below the two toggle buttons, which end at dp(49).
      kickTuring.set(kick.right-dp(74),kick.top+dp(5),kick.right-dp(6),kick.top+dp(28)); activeButton(c,kickTuring,"K TUR",e.kickTuring); compactSlider(c,kick,0,"DRIVE",ktDrive,e.kickTomDrive,false); compactSlider(c,kick,1,"BF",bf,e.bfGroove,false); compactSlider(c,kick,2,"FILTER",ktFilter,e.filterKickTom,true); compactSlider(c,kick,3,"CLICK",kickClick,e.kickClick,false); offbeat.set(hat.left+dp(7),hat.top+dp(26),hat.centerX()-dp(3),hat.top+dp(49)); hat16.set(hat.centerX()+dp(3),hat.top+dp(26),hat.right-dp(7),hat.top+dp(49)); activeButton(c,offbeat,"909 OFF",e.offbeat909); activeButton(c,hat16,"16TH",e.hat16); compactSliderAt(c,hat,0,"DECAY",hatDecay,e.hatDecay,false,dp(54)); compactSliderAt(c,hat,1,"DRIVE",hatDrive,e.hatDrive,false,dp(54));
      float y2=top+h+gap; RectF bass=new RectF(m,y2,m+halfW,y2+h), synth=new RectF(m+halfW+gap,y2,w-m,y2+h); panel(c,bass); panel(c,synth); title(c,bass,"BASS"); title(c,synth,"SYNTH"); voiceCompact(c,bass,bassDecay,e.bassDecay,bassColor,e.bassColor,bassDrive,e.bassDrive,bassFilter,e.filterBass); voiceCompact(c,synth,synthDecay,e.synthDecay,synthColor,e.synthColor,synthDrive,e.synthDrive,synthFilter,e.filterSynth);
      // The chord card stretches to the content bottom, and its route button label follows the
      // pre/post state.
      float y3=y2+h+gap; RectF chord=new RectF(m,y3,w-m,b); panel(c,chord); title(c,chord,"CHORDS / DRONE"); chordRoute.set(chord.right-dp(98),chord.top+dp(5),chord.right-dp(6),chord.top+dp(28)); activeButton(c,chordRoute,e.chordDrivePost?"DRIVE POST":"DRIVE PRE",e.chordDrivePost); compactSlider(c,chord,0,"COLOR",chordColor,e.chordColor,false); compactSlider(c,chord,1,"DRIVE",chordDrive,e.chordDrive,false); compactSlider(c,chord,2,"CH RVB",chordRvb,e.chordReverbWet,false); }
    /**
     * Lays out the four shared voice rows; only the filter row is bipolar.
     */
    private void voiceCompact(Canvas c,RectF card,RectF a,float av,RectF b,float bv,RectF cc,float cv,RectF dd,float dv){ compactSlider(c,card,0,"DECAY",a,av,false); compactSlider(c,card,1,"COLOR",b,bv,false); compactSlider(c,card,2,"DRIVE",cc,cv,false); compactSlider(c,card,3,"FILTER",dd,dv,true); }
    private void compactSlider(Canvas c,RectF card,int idx,String s,RectF r,float v,boolean bi){ compactSliderAt(c,card,idx,s,r,v,bi,dp(27)); }
    /**
     * Rows are dp(25) apart from top0 and each is dp(20) tall; e.g. idx 2 with the default top0
     * sits at card.top+dp(77). The slider starts dp(52) in to leave room for its label, and
     * setting r here is what makes the control touchable.
     */
    private void compactSliderAt(Canvas c,RectF card,int idx,String s,RectF r,float v,boolean bi,float top0){ float top=card.top+top0+idx*dp(25); label(c,s,card.left+dp(7),top+dp(14)); r.set(card.left+dp(52),top,card.right-dp(7),top+dp(20)); if(bi)bipolar(c,r,v); else slider(c,r,v); }
    /**
     * Six equal columns with five gaps between them; the faders take 58% of the content height.
     */
    private void drawMixer(Canvas c){ float w=getWidth(),m=dp(14),y=header(c,"POST PERFORMANCE MIXER"),b=contentBottom(),gap=dp(5),colW=(w-m*2-gap*5)/6f,faderH=(b-y)*.58f;
      String[] n={"KICK","TOM","HATS","BASS","SYNTH","CHORDS"}; float[] v={e.kickLevel,e.tomLevel,e.hatLevel,e.bassLevel,e.synthLevel,e.chordLevel};
      // The KT mute button spans the first two columns, so kick and tom share one mute. In the FX
      // panel the repeat row at dp(80) clears the two slider rows, which end at dp(72), DROP FX
      // starts at dp(108), the panel stops dp(41) above the content bottom, and the START button
      // fills the last dp(35).
      for(int i=0;i<6;i++){float x=m+i*(colW+gap); RectF card=new RectF(x,y,x+colW,y+faderH); panel(c,card); centerText(c,n[i],card.left,card.right,card.top+dp(18),6,white,true); level[i].set(card.left+dp(7),card.top+dp(31),card.right-dp(7),card.bottom-dp(27)); verticalFader(c,level[i],v[i]); centerText(c,String.valueOf(Math.round(v[i]*100)),card.left,card.right,card.bottom-dp(9),6,grey,false);}      float muteY=y+faderH+gap; ktMute.set(m,muteY,m+colW*2+gap,muteY+dp(29)); hatMute.set(m+(colW+gap)*2,muteY,m+(colW+gap)*2+colW,muteY+dp(29)); bassMute.set(m+(colW+gap)*3,muteY,m+(colW+gap)*3+colW,muteY+dp(29)); synthMute.set(m+(colW+gap)*4,muteY,m+(colW+gap)*4+colW,muteY+dp(29)); chordMute.set(m+(colW+gap)*5,muteY,m+(colW+gap)*5+colW,muteY+dp(29)); activeButton(c,ktMute,"KT MUTE",e.muteKickTom); activeButton(c,hatMute,"HAT M",e.muteHat); activeButton(c,bassMute,"B M",e.muteBass); activeButton(c,synthMute,"S M",e.muteSynth); activeButton(c,chordMute,"C M",e.muteChords); float fxY=muteY+dp(35); RectF fx=new RectF(m,fxY,w-m,b-dp(41)); panel(c,fx); title(c,fx,"FX / TEMP PERFORMANCE"); compactSlider(c,fx,0,"DELAY",delay,e.delayWet,false); compactSlider(c,fx,1,"RVB",reverb,e.reverbWet,false); repeatToggle.set(fx.left+dp(7),fx.top+dp(80),fx.left+dp(86),fx.top+dp(104)); activeButton(c,repeatToggle,"BEAT REP",e.beatRepeatOn); repeatDiv.set(fx.left+dp(92),fx.top+dp(80),fx.left+dp(151),fx.top+dp(104)); button(c,repeatDiv,repeatName()); label(c,"MIX",fx.left+dp(160),fx.top+dp(96)); repeatMix.set(fx.left+dp(188),fx.top+dp(81),fx.right-dp(7),fx.top+dp(103)); slider(c,repeatMix,e.beatRepeatMix); compactSliderAt(c,fx,0,"DROP FX",dropFx,e.dropFx,false,dp(108)); tmp.set(fx.left+dp(7),fx.bottom-dp(30),fx.centerX()-dp(4),fx.bottom-dp(5)); drop.set(fx.centerX()+dp(4),fx.bottom-dp(30),fx.right-dp(7),fx.bottom-dp(5)); activeButton(c,tmp,e.tmpActive?"TMP ●":"TMP",e.tmpActive); activeButton(c,drop,e.dropActive?"DROP ●":"DROP",e.dropActive); start.set(m,b-dp(35),w-m,b); wideButton(c,start,e.running?"STOP":"START",e.running); }
    /**
     * Track cards have a fixed height of dp(92), unlike the proportional rows on the sound page.
     */
    private void drawTuring(Canvas c){ float w=getWidth(),m=dp(14),y=header(c,"TURING MATRIX"),b=contentBottom(),gap=dp(6),h=dp(92); String[] n={"T1 KICK + TOM","T2 BASS + SYNTH","T3 CHORDS"};
      // The division button shows the name of the track's current division; LEN is a five-step bar
      // drawn by discreteLength.
      for(int i=0;i<3;i++){float top=y+i*(h+gap); RectF card=new RectF(m,top,w-m,top+h); panel(c,card); title(c,card,n[i]); division[i].set(card.right-dp(126),card.top+dp(5),card.right-dp(67),card.top+dp(27)); freeze[i].set(card.right-dp(61),card.top+dp(5),card.right-dp(6),card.top+dp(27)); button(c,division[i],divisionName(e.division[i])); activeButton(c,freeze[i],"FREEZE",e.frozen[i]); compactSliderAt(c,card,0,"DENS",density[i],e.density[i],false,dp(31)); compactSliderAt(c,card,1,"VAR",variation[i],e.variation[i],false,dp(31)); label(c,"LEN",card.left+dp(7),card.bottom-dp(8)); length[i].set(card.left+dp(45),card.bottom-dp(24),card.right-dp(70),card.bottom-dp(4)); discreteLength(c,length[i],e.length[i]); newPattern[i].set(card.right-dp(61),card.bottom-dp(25),card.right-dp(6),card.bottom-dp(4)); button(c,newPattern[i],"NEW"); }
      // The master card takes 45% of the height left under the three track cards; masterTarget is
      // clamped to 0..3 only for its label.
      float y4=y+(h+gap)*3, masterH=(b-y4-gap)*.45f; RectF master=new RectF(m,y4,w-m,y4+masterH); panel(c,master); title(c,master,"MASTER TURING"); masterOn.set(master.right-dp(122),master.top+dp(5),master.right-dp(66),master.top+dp(27)); masterFreeze.set(master.right-dp(60),master.top+dp(5),master.right-dp(6),master.top+dp(27)); activeButton(c,masterOn,"ON",e.masterTuringOn); activeButton(c,masterFreeze,"FREEZE",e.masterFrozen); compactSliderAt(c,master,0,"DENS",masterDensity,e.masterDensity,false,dp(31)); compactSliderAt(c,master,1,"VAR",masterVariation,e.masterVariation,false,dp(31)); compactSliderAt(c,master,2,"AMT",masterAmount,e.masterAmount,false,dp(31)); label(c,"LEN",master.left+dp(7),master.bottom-dp(10)); masterLength.set(master.left+dp(45),master.bottom-dp(25),master.right-dp(143),master.bottom-dp(5)); discreteLength(c,masterLength,e.masterLength); masterTarget.set(master.right-dp(136),master.bottom-dp(27),master.right-dp(69),master.bottom-dp(4)); masterNew.set(master.right-dp(62),master.bottom-dp(27),master.right-dp(6),master.bottom-dp(4)); button(c,masterTarget,targetNames[Math.max(0,Math.min(3,e.masterTarget))]); button(c,masterNew,"NEW");
      // Whatever height remains is split evenly between the two LFO cards.
      float y5=master.bottom+gap,h2=(b-y5-gap)/2f; RectF l1=new RectF(m,y5,w-m,y5+h2), l2=new RectF(m,y5+h2+gap,w-m,b); drawLfoCard(c,l1,"LFO 1",false); drawLfoCard(c,l2,"LFO 2",true);
    }
    /**
     * second selects between the LFO 1 fields held on the engine and the fields of the
     * SecondaryLfo, for both values and hit areas. The three selector buttons share the width
     * equally, and each index is clamped so an out-of-range value shows the nearest name.
     */
    private void drawLfoCard(Canvas c,RectF card,String title,boolean second){ panel(c,card); title(c,card,title); RectF on=second?lfo2On:lfo1On,wave=second?lfo2Wave:lfo1Wave,rate=second?lfo2Rate:lfo1Rate,target=second?lfo2Target:lfo1Target,amount=second?lfo2Amount:lfo1Amount; boolean isOn=second?lfo2.on:e.lfoOn; int wv=second?lfo2.wave:e.lfoWave, ra=second?lfo2.rate:e.lfoRate, ta=second?lfo2.target:e.lfoTarget; float am=second?lfo2.amount:e.lfoAmount; on.set(card.right-dp(58),card.top+dp(5),card.right-dp(6),card.top+dp(26)); activeButton(c,on,"ON",isOn); float top=card.top+dp(29), bh=dp(21); float x=card.left+dp(6), gap=dp(5), sw=(card.width()-dp(12)-gap*2)/3f; wave.set(x,top,x+sw,top+bh); rate.set(x+sw+gap,top,x+sw*2+gap,top+bh); target.set(x+sw*2+gap*2,top,card.right-dp(6),top+bh); button(c,wave,lfoWaveNames[Math.max(0,Math.min(4,wv))]); button(c,rate,lfoRateNames[Math.max(0,Math.min(5,ra))]); button(c,target,lfoTargetNames[Math.max(0,Math.min(4,ta))]); label(c,"AMT",card.left+dp(7),card.bottom-dp(7)); amount.set(card.left+dp(38),card.bottom-dp(20),card.right-dp(6),card.bottom-dp(4)); slider(c,amount,am); }
    /**
     * Three equal nav buttons with two gaps, dp(37) tall, placed dp(45) above the safe bottom.
     */
    private void drawNav(Canvas c){ float m=dp(14),g=dp(6),y=getHeight()-safeBottom()-dp(45),w=(getWidth()-m*2-g*2)/3f; soundNav.set(m,y,m+w,y+dp(37)); mixerNav.set(m+w+g,y,m+w*2+g,y+dp(37)); turingNav.set(m+w*2+g*2,y,getWidth()-m,y+dp(37)); activeButton(c,soundNav,"SOUND",page==SOUND); activeButton(c,mixerNav,"MIXER",page==MIXER); activeButton(c,turingNav,"TURING",page==TURING); }
    /**
     * Only exact ACTION_DOWN and ACTION_MOVE values are handled; every other action is consumed
     * and ignored. Page switching reacts only to DOWN and returns at once, so that touch never
     * reaches the new page's handler. MOVE reaches the handlers only after a DOWN on a slider.
     * Returning true keeps the rest of the gesture coming to this view.
     */
    @Override public boolean onTouchEvent(MotionEvent ev){ int a=ev.getAction(); if(a!=MotionEvent.ACTION_DOWN&&a!=MotionEvent.ACTION_MOVE) return true; if(a==MotionEvent.ACTION_DOWN) dragging=false; else if(!dragging) return true; float x=ev.getX(),yy=ev.getY(); if(a==MotionEvent.ACTION_DOWN){ if(soundNav.contains(x,yy)){page=SOUND;invalidate();return true;} if(mixerNav.contains(x,yy)){page=MIXER;invalidate();return true;} if(turingNav.contains(x,yy)){page=TURING;invalidate();return true;} } if(page==SOUND)soundTouch(x,yy); else if(page==MIXER)mixerTouch(x,yy); else turingTouch(x,yy); invalidate(); return true; }
    // Shuffle snaps to 50..68% in 2% steps.
    private void soundTouch(float x,float y){ if(bpmMinus.contains(x,y)){e.setBpm(e.bpm-1);return;} if(bpmPlus.contains(x,y)){e.setBpm(e.bpm+1);return;} if(tap.contains(x,y)){e.tapTempo();return;} if(shuffle.contains(x,y)){float sv=Math.round(value(shuffle,x)*9)*2+50;e.shuffle=sv/100f;return;} if(kickTuring.contains(x,y)){e.kickTuring=!e.kickTuring;return;} if(ktDrive.contains(x,y)){e.kickTomDrive=value(ktDrive,x);return;} if(bf.contains(x,y)){e.bfGroove=value(bf,x);return;} if(ktFilter.contains(x,y)){e.filterKickTom=value(ktFilter,x);return;} if(kickClick.contains(x,y)){e.kickClick=value(kickClick,x);return;} if(offbeat.contains(x,y)){e.offbeat909=!e.offbeat909;return;} if(hat16.contains(x,y)){e.hat16=!e.hat16;return;} if(hatDecay.contains(x,y)){e.hatDecay=value(hatDecay,x);return;} if(hatDrive.contains(x,y)){e.hatDrive=value(hatDrive,x);return;} if(bassDecay.contains(x,y)){e.bassDecay=value(bassDecay,x);return;} if(bassColor.contains(x,y)){e.bassColor=value(bassColor,x);return;} if(bassDrive.contains(x,y)){e.bassDrive=value(bassDrive,x);return;} if(bassFilter.contains(x,y)){e.filterBass=value(bassFilter,x);return;} if(synthDecay.contains(x,y)){e.synthDecay=value(synthDecay,x);return;} if(synthColor.contains(x,y)){e.synthColor=value(synthColor,x);return;} if(synthDrive.contains(x,y)){e.synthDrive=value(synthDrive,x);return;} if(synthFilter.contains(x,y)){e.filterSynth=value(synthFilter,x);return;} if(chordColor.contains(x,y)){e.chordColor=value(chordColor,x);return;} if(chordDrive.contains(x,y)){e.chordDrive=value(chordDrive,x);return;} if(chordRvb.contains(x,y)){e.chordReverbWet=value(chordRvb,x);return;} if(chordRoute.contains(x,y)){e.chordDrivePost=!e.chordDrivePost;return;} }
    /**
     * A fader maps its top to 1 and its bottom to 0, e.g. top 100, height 200, y=150 gives
     * 1-0.25=0.75. beatRepeatDivision cycles 0,1,2, which repeatName shows as 1/16, 1/8 and 1/4.
     */
    private void mixerTouch(float x,float y){ for(int i=0;i<6;i++) if(level[i].contains(x,y)){float v=Math.max(0,Math.min(1,1f-(y-level[i].top)/level[i].height())); dragging=true; if(i==0)e.kickLevel=v; else if(i==1)e.tomLevel=v; else if(i==2)e.hatLevel=v; else if(i==3)e.bassLevel=v; else if(i==4)e.synthLevel=v; else e.chordLevel=v; return;} if(ktMute.contains(x,y)){e.muteKickTom=!e.muteKickTom;return;} if(hatMute.contains(x,y)){e.muteHat=!e.muteHat;return;} if(bassMute.contains(x,y)){e.muteBass=!e.muteBass;return;} if(synthMute.contains(x,y)){e.muteSynth=!e.muteSynth;return;} if(chordMute.contains(x,y)){e.muteChords=!e.muteChords;return;} if(delay.contains(x,y)){e.delayWet=value(delay,x);return;} if(reverb.contains(x,y)){e.reverbWet=value(reverb,x);return;} if(repeatToggle.contains(x,y)){e.beatRepeatOn=!e.beatRepeatOn;return;} if(repeatDiv.contains(x,y)){e.beatRepeatDivision=(e.beatRepeatDivision+1)%3;return;} if(repeatMix.contains(x,y)){e.beatRepeatMix=value(repeatMix,x);return;} if(dropFx.contains(x,y)){e.dropFx=value(dropFx,x);return;} if(tmp.contains(x,y)){e.toggleTmp();return;} if(drop.contains(x,y)){e.dropActive=!e.dropActive;return;} if(start.contains(x,y)){if(e.running)e.stop();else e.start();return;} }
    /**
     * Checks run track by track, and the first hit wins; LEN and NEW come before VAR, whose row
     * they are drawn over. Length snaps to round(value*4), clamped
     * to 0..4, as an index into lengths; e.g. a touch at 60% gives round(2.4)=2, which is 8 steps.
     */
    private void turingTouch(float x,float y){ for(int i=0;i<3;i++){ if(division[i].contains(x,y)){e.division[i]=nextDivision(e.division[i]);return;} if(freeze[i].contains(x,y)){e.toggleFreeze(i);return;} if(density[i].contains(x,y)){e.density[i]=value(density[i],x);return;} if(length[i].contains(x,y)){int idx=Math.max(0,Math.min(4,Math.round(value(length[i],x)*4)));e.setLength(i,lengths[idx]);return;} if(newPattern[i].contains(x,y)){e.randomizeTrack(i);return;} if(variation[i].contains(x,y)){e.variation[i]=value(variation[i],x);return;} }
      // Selector buttons advance with wrap-around, using the size of their name array as the
      // modulus; LFO 1 writes to engine fields and LFO 2 to the SecondaryLfo.
      if(masterOn.contains(x,y)){e.masterTuringOn=!e.masterTuringOn;return;} if(masterFreeze.contains(x,y)){e.toggleMasterFreeze();return;} if(masterDensity.contains(x,y)){e.masterDensity=value(masterDensity,x);return;} if(masterVariation.contains(x,y)){e.masterVariation=value(masterVariation,x);return;} if(masterAmount.contains(x,y)){e.masterAmount=value(masterAmount,x);return;} if(masterLength.contains(x,y)){int idx=Math.max(0,Math.min(4,Math.round(value(masterLength,x)*4)));e.setMasterLength(lengths[idx]);return;} if(masterTarget.contains(x,y)){e.masterTarget=(e.masterTarget+1)%4;return;} if(masterNew.contains(x,y)){e.randomizeMaster();return;} if(lfo1On.contains(x,y)){e.lfoOn=!e.lfoOn;return;} if(lfo1Wave.contains(x,y)){e.lfoWave=(e.lfoWave+1)%5;return;} if(lfo1Rate.contains(x,y)){e.lfoRate=(e.lfoRate+1)%6;return;} if(lfo1Target.contains(x,y)){e.lfoTarget=(e.lfoTarget+1)%5;return;} if(lfo1Amount.contains(x,y)){e.lfoAmount=value(lfo1Amount,x);return;} if(lfo2On.contains(x,y)){lfo2.on=!lfo2.on;return;} if(lfo2Wave.contains(x,y)){lfo2.wave=(lfo2.wave+1)%5;return;} if(lfo2Rate.contains(x,y)){lfo2.rate=(lfo2.rate+1)%6;return;} if(lfo2Target.contains(x,y)){lfo2.target=(lfo2.target+1)%5;return;} if(lfo2Amount.contains(x,y)){lfo2.amount=value(lfo2Amount,x);return;} }
    /**
     * Cycles 1→2→4→8→16→1; a value not in the list restarts at 1.
     */
    private int nextDivision(int div){int[] d={1,2,4,8,16};for(int i=0;i<d.length;i++)if(d[i]==div)return d[(i+1)%d.length];return 1;}
    /**
     * Looks up the same list as nextDivision, so 1 is "1/16" and 16 is "1 BAR"; unknown values
     * show "1/16".
     */
    private String divisionName(int div){int[] d={1,2,4,8,16};for(int i=0;i<d.length;i++)if(d[i]==div)return divisionNames[i];return "1/16";}
    /**
     * 1 is shown as 1/8, 2 as 1/4, and any other value as 1/16.
     */
    private String repeatName(){return e.beatRepeatDivision==1?"1/8":(e.beatRepeatDivision==2?"1/4":"1/16");}
    /**
     * Gives the normalised x position inside r, clamped to 0..1, e.g. left 100, width 200, x 150
     * gives 0.25; a width floor of 1 avoids dividing by zero for empty rectangles. Only sliders
     * read it, so it also marks the touch as a drag.
     */
    private float value(RectF r,float x){dragging=true;return Math.max(0,Math.min(1,(x-r.left)/Math.max(1,r.width())));}
    /**
     * Draws the filled body first and then the outline over it, and restores FILL for the next
     * helper.
     */
    private void panel(Canvas c,RectF r){p.setStyle(Paint.Style.FILL);p.setColor(panel);c.drawRoundRect(r,dp(4),dp(4),p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);c.drawRoundRect(r,dp(4),dp(4),p);p.setStyle(Paint.Style.FILL);}
    /**
     * centerText sets the typeface and size before measuring, so measureText uses the same metrics
     * text() draws with; button baselines at centerY+dp(3) roughly centre 7-unit text. An active
     * button is filled with accent and gets background-coloured text; an inactive one is only
     * outlined.
     */
    private void title(Canvas c,RectF r,String s){text(c,s,r.left+dp(7),r.top+dp(17),8,white,true);} private void label(Canvas c,String s,float x,float y){text(c,s,x,y,7,grey,false);} private void text(Canvas c,String s,float x,float y,float size,int col,boolean b){p.setTypeface(b?bold:mono);p.setTextSize(dp(size));p.setColor(col);p.setStyle(Paint.Style.FILL);c.drawText(s,x,y,p);} private void centerText(Canvas c,String s,float l,float r,float y,float size,int col,boolean b){p.setTypeface(b?bold:mono);p.setTextSize(dp(size));text(c,s,l+(r-l-p.measureText(s))/2,y,size,col,b);} private void button(Canvas c,RectF r,String s){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);c.drawRoundRect(r,dp(3),dp(3),p);centerText(c,s,r.left,r.right,r.centerY()+dp(3),7,white,true);p.setStyle(Paint.Style.FILL);} private void activeButton(Canvas c,RectF r,String s,boolean active){if(active){p.setColor(accent);p.setStyle(Paint.Style.FILL);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);}c.drawRoundRect(r,dp(3),dp(3),p);centerText(c,s,r.left,r.right,r.centerY()+dp(3),7,active?bg:white,true);p.setStyle(Paint.Style.FILL);} private void wideButton(Canvas c,RectF r,String s,boolean active){activeButton(c,r,s,active);}
    /**
     * slider fills from the left in proportion to v; bipolar fills between the centre and v, so
     * 0.5 draws an empty bar; verticalFader fills up from the bottom; discreteLength fills idx/4
     * of the width, e.g. 16 gives idx 3 and 75%, and a length not found in lengths draws no fill.
     */
    private void slider(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);RectF f=new RectF(r.left,r.top,r.left+r.width()*v,r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);} private void bipolar(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);float cx=r.centerX(),x=r.left+r.width()*v;RectF f=new RectF(Math.min(cx,x),r.top,Math.max(cx,x),r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);} private void verticalFader(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);float y=r.bottom-r.height()*v;RectF f=new RectF(r.left,y,r.right,r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);} private void discreteLength(Canvas c,RectF r,int length){p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);int idx=0;for(int i=0;i<lengths.length;i++)if(lengths[i]==length)idx=i;RectF f=new RectF(r.left,r.top,r.left+r.width()*(idx/4f),r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);} }
