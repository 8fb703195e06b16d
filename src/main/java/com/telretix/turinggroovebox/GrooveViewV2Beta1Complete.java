/*
 * Draws a three-page control surface for a GrooveEngine and turns touches into engine field writes
 * and method calls. Each onDraw lays out the current page and writes every control's on-screen
 * bounds into reusable RectF fields. The touch handlers hit-test against those same rectangles, so
 * a control can only be hit once it has been drawn. The engine is read on every frame and written
 * on touch, and a SecondaryLfo built from it holds the second LFO's settings. The view schedules
 * its own redraw every 70 ms, so engine changes appear without any touch.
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

/**
 * A single shared Paint and one set of RectF fields serve every page. Drawing helpers must leave
 * the Paint in FILL style, and touch code relies on rectangles placed by the most recent draw.
 */
public final class GrooveViewV2Beta1Complete extends View {
    /**
     * Page ids compared in onDraw, drawNav and onTouchEvent; any value other than SOUND or MIXER
     * draws and handles the Turing page.
     */
    private static final int SOUND = 0;
    private static final int MIXER = 1;
    private static final int TURING = 2;

    private final GrooveEngine e;
    /**
     * Settings for the second LFO live in this object, while the first LFO's settings are plain
     * fields on the engine.
     */
    private final SecondaryLfo lfo2;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    /**
     * Screen density factor used by dp() to turn dp values into pixels; it is also applied to text
     * sizes.
     */
    private final float d;
    private final int bg = Color.rgb(8,9,11), panel = Color.rgb(15,17,20), line = Color.rgb(60,64,70),
                      white = Color.rgb(232,233,235), grey = Color.rgb(126,130,138), accent = Color.rgb(238,76,63);

    /**
     * Only written on ACTION_DOWN inside a nav cell, so a drag that passes over the nav bar never
     * switches pages.
     */
    private int page = SOUND;
    /**
     * Set when the touch-down landed on a slider or fader; only then do MOVE events reach the page
     * handlers, so a button acts once per press.
     */
    private boolean dragging = false;
    private final RectF soundNav = new RectF(), mixerNav = new RectF(), turingNav = new RectF();
    private final RectF bpmMinus=new RectF(), bpmPlus=new RectF(), tap=new RectF(), shuffle=new RectF();
    private final RectF ktDrive=new RectF(), ktFilter=new RectF(), bf=new RectF(), kickClick=new RectF();
    private final RectF kickTuring=new RectF(), offbeat=new RectF(), hat16=new RectF();
    private final RectF hatDecay=new RectF(), hatDrive=new RectF();
    private final RectF bassDecay=new RectF(), bassColor=new RectF(), bassDrive=new RectF(), bassFilter=new RectF();
    private final RectF synthDecay=new RectF(), synthColor=new RectF(), synthDrive=new RectF(), synthFilter=new RectF();
    private final RectF chordColor=new RectF(), chordDrive=new RectF(), chordRvb=new RectF(), chordRoute=new RectF();
    /**
     * One fader rectangle per mixer channel, in the same order as the names and values arrays in
     * drawMixer and the index chain in mixerTouch.
     */
    private final RectF[] level = new RectF[6];
    private final RectF ktMute=new RectF(), hatMute=new RectF(), bassMute=new RectF(), synthMute=new RectF(), chordMute=new RectF();
    private final RectF delay=new RectF(), reverb=new RectF(), repeatToggle=new RectF(), repeatDiv=new RectF(), repeatMix=new RectF(), dropFx=new RectF();
    private final RectF tmp=new RectF(), drop=new RectF(), start=new RectF();

    /**
     * Per-track Turing control bounds, indexed 0..3 as track T1..T4; filled in by drawTuring and
     * read by turingTouch.
     */
    private final RectF[] freeze=new RectF[4], density=new RectF[4], variation=new RectF[4], length=new RectF[4], division=new RectF[4], newPattern=new RectF[4];
    private final RectF masterOn=new RectF(), masterFreeze=new RectF(), masterDensity=new RectF(), masterVariation=new RectF(), masterAmount=new RectF(), masterLength=new RectF(), masterTarget=new RectF(), masterNew=new RectF();
    private final RectF lfo1On=new RectF(), lfo1Wave=new RectF(), lfo1Rate=new RectF(), lfo1Target=new RectF(), lfo1Amount=new RectF();
    private final RectF lfo2On=new RectF(), lfo2Wave=new RectF(), lfo2Rate=new RectF(), lfo2Target=new RectF(), lfo2Amount=new RectF();
    /**
     * Allowed pattern lengths; a length slider position picks an index 0..4 here, and
     * discreteLength maps a stored length back to that index.
     */
    private final int[] lengths = {2,4,8,16,32};
    /**
     * Labels for the division values 1, 2, 4, 8 and 16, matched by position in divisionName.
     */
    private final String[] divisionNames={"1/16","1/8","1/4","1/2","1 BAR"};
    private final String[] targetNames={"ALL","DENS","FX","CLOCK"};
    private final String[] lfoWaveNames={"SINE","TRI","SAW","SQR","RND"};
    private final String[] lfoRateNames={"1/16","1/8","1/4","1/2","1 BAR","2 BAR"};
    private final String[] lfoTargetNames={"HAT","BASS","SYNTH","CHORDS","FX"};

    /**
     * The assignment order matters: d must be set before any dp() call, and the engine must be
     * stored before the SecondaryLfo is built from it.
     */
    public GrooveViewV2Beta1Complete(Context c, GrooveEngine eng) {
        super(c); e=eng; d=getResources().getDisplayMetrics().density;
        // Every array slot gets a RectF up front so draw code can call set() on it and touch code
        // can call contains() without null checks. Until a page is drawn, these rectangles stay
        // empty and contains() returns false.
        for(int i=0;i<6;i++)level[i]=new RectF(); for(int i=0;i<4;i++){freeze[i]=new RectF();density[i]=new RectF();variation[i]=new RectF();length[i]=new RectF();division[i]=new RectF();newPattern[i]=new RectF();}
        // Keeps the screen awake, then starts the recorder, the keep-alive service and the
        // engine's performance extensions with this view's context.
        setKeepScreenOn(true); setBackgroundColor(bg); MasterRecorder.init(getContext()); AudioKeepAliveService.start(getContext()); e.attachPerformanceExtensions(getContext());
        lfo2=new SecondaryLfo(e);
    }
    /**
     * Shuts down the secondary LFO before the view leaves the window, so it does not outlive the
     * view.
     */
    @Override protected void onDetachedFromWindow(){ lfo2.shutdown(); super.onDetachedFromWindow(); }
    private float dp(float v){return v*d;}

    /**
     * Only the current page is laid out, so the rectangles of hidden pages keep the coordinates
     * from when they were last shown. That is why onTouchEvent dispatches by page.
     */
    @Override protected void onDraw(Canvas c){
        c.drawColor(bg);
        if(page==SOUND)drawSound(c); else if(page==MIXER)drawMixer(c); else drawTuring(c);
        // Nav is drawn after the page so it sits on top. The 70 ms delayed invalidate keeps the
        // frame loop running at roughly 14 frames per second.
        drawNav(c); postInvalidateDelayed(70);
    }
    /**
     * Uses the stable bottom inset but never less than 12dp. If insets are unavailable or the call
     * throws, it falls back to 18dp.
     */
    private float safeBottom(){ try { WindowInsets ins=getRootWindowInsets(); if(ins!=null) return Math.max(dp(12), ins.getStableInsetBottom()); } catch(Throwable ignored){} return dp(18); }
    /**
     * Draws the fixed title block and returns where page content may start, 46dp below the first
     * baseline (74dp from the top).
     */
    private float header(Canvas c,String subtitle){ float x=dp(14),y=dp(28); text(c,"TECHNO TURING",x,y,16,white,true); text(c,"GROOVEBOX",x,y+dp(20),20,white,true); text(c,"UI V2",getWidth()-dp(52),y,8,grey,false); text(c,subtitle,x,y+dp(37),7,grey,false); return y+dp(46); }
    /**
     * The nav bar sits 45dp above the safe bottom and is 37dp tall, so stopping content 55dp above
     * it leaves a 10dp gap over the nav.
     */
    private float contentBottom(){ return getHeight()-safeBottom()-dp(55); }

    private void drawSound(Canvas c){
        float w=getWidth(),pad=dp(14),y=header(c,"SOUND / PERFORMANCE"),bottom=contentBottom(),gap=dp(6);
        // Splits the space into four equal rows with three gaps. The first panel is capped at
        // 64dp, and the chord panel later stretches to bottom to take up the slack.
        float rowH=(bottom-y-gap*3)/4f;
        RectF bpmCard=new RectF(pad,y,w-pad,y+Math.min(dp(64),rowH)); panel(c,bpmCard);
        label(c,"BPM",bpmCard.left+dp(8),bpmCard.top+dp(24)); text(c,String.valueOf(Math.round(e.bpm)),bpmCard.left+dp(42),bpmCard.top+dp(28),16,white,true);
        bpmMinus.set(bpmCard.right-dp(126),bpmCard.top+dp(6),bpmCard.right-dp(92),bpmCard.top+dp(34)); bpmPlus.set(bpmCard.right-dp(86),bpmCard.top+dp(6),bpmCard.right-dp(52),bpmCard.top+dp(34)); tap.set(bpmCard.right-dp(46),bpmCard.top+dp(6),bpmCard.right-dp(6),bpmCard.top+dp(34));
        button(c,bpmMinus,"-"); button(c,bpmPlus,"+"); button(c,tap,"TAP");
        // Shuffle is stored in 0.50..0.68 and drawn normalised, so (0.58-0.5)/0.18 is about 0.44
        // of the bar filled.
        label(c,"SHUF",bpmCard.left+dp(8),bpmCard.bottom-dp(9)); shuffle.set(bpmCard.left+dp(48),bpmCard.bottom-dp(25),bpmCard.right-dp(8),bpmCard.bottom-dp(5)); slider(c,shuffle,(e.shuffle-.5f)/.18f);

        // Two columns share the width minus one gap, so the middle gap separates the left and
        // right panels.
        float y2=bpmCard.bottom+gap, col=(w-pad*2-gap)/2;
        RectF kick=new RectF(pad,y2,pad+col,y2+rowH), hats=new RectF(pad+col+gap,y2,w-pad,y2+rowH); panel(c,kick); panel(c,hats); title(c,kick,"KICK + TOM"); title(c,hats,"HAT / PERC");
        kickTuring.set(kick.right-dp(74),kick.top+dp(5),kick.right-dp(6),kick.top+dp(28)); activeButton(c,kickTuring,"K TUR",e.kickTuring);
        compactSlider(c,kick,0,"DRIVE",ktDrive,e.kickTomDrive,false); compactSlider(c,kick,1,"BF",bf,e.bfGroove,false); compactSlider(c,kick,2,"FILTER",ktFilter,e.filterKickTom,true); compactSlider(c,kick,3,"CLICK",kickClick,e.kickClick,false);
        offbeat.set(hats.left+dp(7),hats.top+dp(26),hats.centerX()-dp(3),hats.top+dp(49)); hat16.set(hats.centerX()+dp(3),hats.top+dp(26),hats.right-dp(7),hats.top+dp(49));
        activeButton(c,offbeat,"909 OFF",e.offbeat909); activeButton(c,hat16,"16TH",e.hat16);
        // Uses a 54dp offset instead of 27dp, so the sliders start below the OFF/16TH button row,
        // which ends 49dp into the panel.
        compactSliderAt(c,hats,0,"DECAY",hatDecay,e.hatDecay,false,dp(54)); compactSliderAt(c,hats,1,"DRIVE",hatDrive,e.hatDrive,false,dp(54));

        float y3=y2+rowH+gap; RectF bass=new RectF(pad,y3,pad+col,y3+rowH), synth=new RectF(pad+col+gap,y3,w-pad,y3+rowH); panel(c,bass); panel(c,synth); title(c,bass,"BASS"); title(c,synth,"SYNTH");
        voiceCompact(c,bass,bassDecay,e.bassDecay,bassColor,e.bassColor,bassDrive,e.bassDrive,bassFilter,e.filterBass); voiceCompact(c,synth,synthDecay,e.synthDecay,synthColor,e.synthColor,synthDrive,e.synthDrive,synthFilter,e.filterSynth);

        // This panel runs to bottom rather than one row height, absorbing any space left when the
        // BPM panel was capped.
        float y4=y3+rowH+gap; RectF chords=new RectF(pad,y4,w-pad,bottom); panel(c,chords); title(c,chords,"CHORDS / DRONE");
        chordRoute.set(chords.right-dp(98),chords.top+dp(5),chords.right-dp(6),chords.top+dp(28)); activeButton(c,chordRoute,e.chordDrivePost?"DRIVE POST":"DRIVE PRE",e.chordDrivePost);
        compactSlider(c,chords,0,"COLOR",chordColor,e.chordColor,false); compactSlider(c,chords,1,"DRIVE",chordDrive,e.chordDrive,false); compactSlider(c,chords,2,"CH RVB",chordRvb,e.chordReverbWet,false);
    }

    /**
     * Lays out four slider rows in fixed order; only FILTER is drawn bipolar, from the centre.
     */
    private void voiceCompact(Canvas c,RectF r,RectF dec,float decV,RectF col,float colV,RectF dr,float drV,RectF fil,float filV){ compactSlider(c,r,0,"DECAY",dec,decV,false); compactSlider(c,r,1,"COLOR",col,colV,false); compactSlider(c,r,2,"DRIVE",dr,drV,false); compactSlider(c,r,3,"FILTER",fil,filV,true); }
    private void compactSlider(Canvas c,RectF r,int pos,String label,RectF control,float value,boolean polar){ compactSliderAt(c,r,pos,label,control,value,polar,dp(27)); }
    /**
     * Rows are 25dp apart with 20dp-tall controls starting 52dp from the panel's left edge. For
     * example, pos 2 with a 27dp offset places the control at top+77dp.
     */
    private void compactSliderAt(Canvas c,RectF r,int pos,String labelText,RectF control,float value,boolean polar,float startOffset){ float y=r.top+startOffset+pos*dp(25); label(c,labelText,r.left+dp(7),y+dp(14)); control.set(r.left+dp(52),y,r.right-dp(7),y+dp(20)); if(polar)bipolar(c,control,value); else slider(c,control,value); }

    private void drawMixer(Canvas c){
        // Six channel strips share the width with five gaps between them. Strips take the top 58%
        // of the content area, down to stripBottom.
        float w=getWidth(),pad=dp(14),y=header(c,"POST PERFORMANCE MIXER"),bottom=contentBottom(),gap=dp(5),channelW=(w-pad*2-gap*5)/6f,stripBottom=(bottom-y)*.58f+y;
        String[] names={"KICK","TOM","HATS","BASS","SYNTH","CHORDS"}; float[] values={e.kickLevel,e.tomLevel,e.hatLevel,e.bassLevel,e.synthLevel,e.chordLevel};
        // The fader is inset 31dp from the strip top for the name and 27dp from the bottom for the
        // percentage readout, which is the value times 100, rounded.
        for(int i=0;i<6;i++){float x=pad+i*(channelW+gap);RectF ch=new RectF(x,y,x+channelW,stripBottom);panel(c,ch);centerText(c,names[i],ch.left,ch.right,ch.top+dp(18),6,white,true);level[i].set(ch.left+dp(7),ch.top+dp(31),ch.right-dp(7),ch.bottom-dp(27));verticalFader(c,level[i],values[i]);centerText(c,String.valueOf(Math.round(values[i]*100)),ch.left,ch.right,ch.bottom-dp(9),6,grey,false);}
        // The kick/tom mute spans the first two strip columns plus the gap between them. The other
        // mutes line up under strips 2 to 5.
        float y2=stripBottom+gap; ktMute.set(pad,y2,pad+channelW+gap+channelW,y2+dp(29)); float x=pad+2*(channelW+gap); hatMute.set(x,y2,x+channelW,y2+dp(29)); x=pad+3*(channelW+gap); bassMute.set(x,y2,x+channelW,y2+dp(29)); x=pad+4*(channelW+gap); synthMute.set(x,y2,x+channelW,y2+dp(29)); x=pad+5*(channelW+gap); chordMute.set(x,y2,x+channelW,y2+dp(29));
        activeButton(c,ktMute,"KT MUTE",e.muteKickTom); activeButton(c,hatMute,"HAT M",e.muteHat); activeButton(c,bassMute,"B M",e.muteBass); activeButton(c,synthMute,"S M",e.muteSynth); activeButton(c,chordMute,"C M",e.muteChords);
        // The FX panel stops 41dp above bottom to leave room for the 35dp START/STOP bar below it.
        float y3=y2+dp(35); RectF fx=new RectF(pad,y3,w-pad,bottom-dp(41)); panel(c,fx); title(c,fx,"FX / TEMP PERFORMANCE");
        compactSlider(c,fx,0,"DELAY",delay,e.delayWet,false); compactSlider(c,fx,1,"RVB",reverb,e.reverbWet,false);
        // The beat-repeat row sits at a fixed 80..104dp inside the FX panel. The sliders on rows 0
        // and 1 end by 72dp, and the DROP FX slider starts at 108dp.
        repeatToggle.set(fx.left+dp(7),fx.top+dp(80),fx.left+dp(86),fx.top+dp(104)); activeButton(c,repeatToggle,"BEAT REP",e.beatRepeatOn); repeatDiv.set(fx.left+dp(92),fx.top+dp(80),fx.left+dp(151),fx.top+dp(104)); button(c,repeatDiv,repeatName()); label(c,"MIX",fx.left+dp(160),fx.top+dp(96)); repeatMix.set(fx.left+dp(188),fx.top+dp(81),fx.right-dp(7),fx.top+dp(103)); slider(c,repeatMix,e.beatRepeatMix);
        compactSliderAt(c,fx,0,"DROP FX",dropFx,e.dropFx,false,dp(108));
        // The two performance buttons split the FX panel's bottom strip at its centre with an 8dp
        // gap; a dot is appended to the label while active.
        tmp.set(fx.left+dp(7),fx.bottom-dp(30),fx.centerX()-dp(4),fx.bottom-dp(5)); drop.set(fx.centerX()+dp(4),fx.bottom-dp(30),fx.right-dp(7),fx.bottom-dp(5)); activeButton(c,tmp,e.tmpActive?"TMP \u25cf":"TMP",e.tmpActive); activeButton(c,drop,e.dropActive?"DROP \u25cf":"DROP",e.dropActive);
        start.set(pad,bottom-dp(35),w-pad,bottom); wideButton(c,start,e.running?"STOP":"START",e.running);
    }

    private void drawTuring(Canvas c){
        float w=getWidth(),pad=dp(14),y=header(c,"TURING MATRIX"),bottom=contentBottom(),gap=dp(5);
        // Each track card is 10.5% of the content height but at most 75dp.
        float tH=Math.min(dp(75),(bottom-y)*.105f); String[] names={"T1 KICK + TOM","T2 BASS","T3 SYNTH","T4 CHORDS"};
        for(int i=0;i<4;i++){float top=y+i*(tH+gap);RectF r=new RectF(pad,top,w-pad,top+tH);panel(c,r);title(c,r,names[i]);
            division[i].set(r.right-dp(126),r.top+dp(5),r.right-dp(67),r.top+dp(25)); freeze[i].set(r.right-dp(61),r.top+dp(5),r.right-dp(6),r.top+dp(25));
            button(c,division[i],divisionName(e.division[i])); activeButton(c,freeze[i],"FREEZE",e.frozen[i]);
            // DENS and VAR rows sit at fixed offsets of 27dp and 45dp, and the LEN row is anchored
            // to the card bottom, so a short card can make them overlap.
            float density0=r.top+dp(27),variation0=r.top+dp(45),rowH=dp(15),lx=pad+dp(7),cx=pad+dp(45);
            label(c,"DENS",lx,density0+dp(11)); density[i].set(cx,density0,r.right-dp(7),density0+rowH); slider(c,density[i],e.density[i]);
            label(c,"VAR",lx,variation0+dp(11)); variation[i].set(cx,variation0,r.right-dp(7),variation0+rowH); slider(c,variation[i],e.variation[i]);
            float lenY=r.bottom-dp(17); label(c,"LEN",lx,r.bottom-dp(5)); length[i].set(cx,lenY,r.right-dp(92),r.bottom-dp(3)); newPattern[i].set(r.right-dp(78),lenY-dp(1),r.right-dp(6),r.bottom-dp(2));
            discreteLength(c,length[i],e.length[i]); button(c,newPattern[i],"NEW");}
        // The master card asks for 40% of what remains, at least 108dp, and the two LFO cards
        // budget 76dp each.
        float y2=y+(tH+gap)*4,avail=bottom-y2-gap,masterH=Math.max(dp(108),avail*.40f),lfoH=dp(76)*2;
        // shrink the master card when the two LFO cards would not fit below it
        if(masterH+gap+lfoH+gap>avail)masterH=Math.max(dp(92),avail-lfoH-gap*2);
        // Worked case: with 250dp available, masterH starts at 108. Since 108+5+152+5 = 270
        // exceeds 250, it becomes max(92, 250-152-10) = 92, leaving two LFO cards of about 76dp
        // each.
        RectF master=new RectF(pad,y2,w-pad,y2+masterH); panel(c,master); title(c,master,"MASTER TURING");
        masterOn.set(master.right-dp(122),master.top+dp(5),master.right-dp(66),master.top+dp(25)); masterFreeze.set(master.right-dp(60),master.top+dp(5),master.right-dp(6),master.top+dp(25));
        activeButton(c,masterOn,"ON",e.masterTuringOn); activeButton(c,masterFreeze,"FREEZE",e.masterFrozen);
        compactSliderAt(c,master,0,"DENS",masterDensity,e.masterDensity,false,dp(27)); compactSliderAt(c,master,1,"VAR",masterVariation,e.masterVariation,false,dp(27)); compactSliderAt(c,master,2,"AMT",masterAmount,e.masterAmount,false,dp(27));
        float bottomRow=master.bottom-dp(23); label(c,"LEN",master.left+dp(7),master.bottom-dp(7)); masterLength.set(master.left+dp(45),bottomRow,master.right-dp(154),master.bottom-dp(4)); masterTarget.set(master.right-dp(146),bottomRow-dp(1),master.right-dp(75),master.bottom-dp(3)); masterNew.set(master.right-dp(68),bottomRow-dp(1),master.right-dp(6),master.bottom-dp(3));
        // The stored target is clamped to 0..3 only for the label lookup; the touch handler cycles
        // it modulo 4.
        discreteLength(c,masterLength,e.masterLength); button(c,masterTarget,targetNames[Math.max(0,Math.min(3,e.masterTarget))]); button(c,masterNew,"NEW");
        // The LFO cards split whatever lies below the master card equally, not the 76dp budget.
        // The local lfo2 rectangle shadows the field only inside this method.
        float top1=master.bottom+gap, half=(bottom-top1-gap)/2f; RectF lfo1=new RectF(pad,top1,w-pad,top1+half), lfo2=new RectF(pad,lfo1.bottom+gap,w-pad,bottom);
        drawLfoCard(c,lfo1,"LFO 1",false); drawLfoCard(c,lfo2,"LFO 2",true);
    }
    /**
     * The second flag selects both the rectangle set and the source of values: the engine's lfo
     * fields for LFO 1, or the SecondaryLfo object for LFO 2.
     */
    private void drawLfoCard(Canvas c,RectF r,String name,boolean second){ panel(c,r); title(c,r,name); RectF on=second?lfo2On:lfo1On, wave=second?lfo2Wave:lfo1Wave, rate=second?lfo2Rate:lfo1Rate, target=second?lfo2Target:lfo1Target, amount=second?lfo2Amount:lfo1Amount;
        boolean enabled=second?lfo2.on:e.lfoOn; int waveValue=second?lfo2.wave:e.lfoWave, rateValue=second?lfo2.rate:e.lfoRate, targetValue=second?lfo2.target:e.lfoTarget; float amountValue=second?lfo2.amount:e.lfoAmount;
        // The button row height is 24% of the card, clamped to 18..21dp. Three equal buttons share
        // the width after 6dp side margins and two 5dp gaps.
        on.set(r.right-dp(58),r.top+dp(5),r.right-dp(6),r.top+dp(24)); activeButton(c,on,"ON",enabled); float row=r.top+dp(27), rowH=Math.max(dp(18),Math.min(dp(21),r.height()*.24f)), x=r.left+dp(6), bw=(r.width()-dp(12)-dp(10))/3f;
        wave.set(x,row,x+bw,row+rowH); rate.set(x+bw+dp(5),row,x+bw*2+dp(5),row+rowH); target.set(x+bw*2+dp(10),row,r.right-dp(6),row+rowH);
        // Indices are clamped to each name array's bounds for display only, so an out-of-range
        // stored value shows the nearest label.
        button(c,wave,lfoWaveNames[Math.max(0,Math.min(4,waveValue))]); button(c,rate,lfoRateNames[Math.max(0,Math.min(5,rateValue))]); button(c,target,lfoTargetNames[Math.max(0,Math.min(4,targetValue))]);
        label(c,"AMT",r.left+dp(7),r.bottom-dp(6)); amount.set(r.left+dp(38),r.bottom-dp(18),r.right-dp(6),r.bottom-dp(3)); slider(c,amount,amountValue); }

    /**
     * Three equal nav cells with two gaps, placed 45dp above the safe bottom so they line up with
     * contentBottom.
     */
    private void drawNav(Canvas c){float pad=dp(14),gap=dp(6),y=getHeight()-safeBottom()-dp(45),w=getWidth(),cell=(w-pad*2-gap*2)/3f;soundNav.set(pad,y,pad+cell,y+dp(37));mixerNav.set(pad+cell+gap,y,pad+cell*2+gap,y+dp(37));turingNav.set(pad+cell*2+gap*2,y,w-pad,y+dp(37));
        activeButton(c,soundNav,"SOUND",page==SOUND);activeButton(c,mixerNav,"MIXER",page==MIXER);activeButton(c,turingNav,"TURING",page==TURING);}
    /**
     * Up and cancel events are consumed without action. Returning true for ACTION_DOWN keeps the
     * gesture coming, so after a DOWN on a slider MOVE events keep updating the control under the
     * finger.
     */
    @Override public boolean onTouchEvent(MotionEvent m){int a=m.getAction();if(a!=MotionEvent.ACTION_DOWN&&a!=MotionEvent.ACTION_MOVE)return true;if(a==MotionEvent.ACTION_DOWN)dragging=false;else if(!dragging)return true;float x=m.getX(),y=m.getY();if(a==MotionEvent.ACTION_DOWN){if(soundNav.contains(x,y)){page=SOUND;invalidate();return true;}if(mixerNav.contains(x,y)){page=MIXER;invalidate();return true;}if(turingNav.contains(x,y)){page=TURING;invalidate();return true;}}if(page==SOUND)soundTouch(x,y);else if(page==MIXER)mixerTouch(x,y);else turingTouch(x,y);invalidate();return true;}

    /**
     * Each handler checks rectangles in order and stops at the first hit. Shuffle snaps to ten
     * steps: a touch at 40% gives round(3.6) = 4, so (50+8)/100 = 0.58.
     */
    private void soundTouch(float x,float y){if(bpmMinus.contains(x,y)){e.setBpm(e.bpm-1);return;}if(bpmPlus.contains(x,y)){e.setBpm(e.bpm+1);return;}if(tap.contains(x,y)){e.tapTempo();return;}if(shuffle.contains(x,y)){e.shuffle=(50+Math.round(value(shuffle,x)*9)*2)/100f;return;}
        if(kickTuring.contains(x,y)){e.kickTuring=!e.kickTuring;return;}if(ktDrive.contains(x,y)){e.kickTomDrive=value(ktDrive,x);return;}if(bf.contains(x,y)){e.bfGroove=value(bf,x);return;}if(ktFilter.contains(x,y)){e.filterKickTom=value(ktFilter,x);return;}if(kickClick.contains(x,y)){e.kickClick=value(kickClick,x);return;}
        if(offbeat.contains(x,y)){e.offbeat909=!e.offbeat909;return;}if(hat16.contains(x,y)){e.hat16=!e.hat16;return;}if(hatDecay.contains(x,y)){e.hatDecay=value(hatDecay,x);return;}if(hatDrive.contains(x,y)){e.hatDrive=value(hatDrive,x);return;}
        if(bassDecay.contains(x,y)){e.bassDecay=value(bassDecay,x);return;}if(bassColor.contains(x,y)){e.bassColor=value(bassColor,x);return;}if(bassDrive.contains(x,y)){e.bassDrive=value(bassDrive,x);return;}if(bassFilter.contains(x,y)){e.filterBass=value(bassFilter,x);return;}
        if(synthDecay.contains(x,y)){e.synthDecay=value(synthDecay,x);return;}if(synthColor.contains(x,y)){e.synthColor=value(synthColor,x);return;}if(synthDrive.contains(x,y)){e.synthDrive=value(synthDrive,x);return;}if(synthFilter.contains(x,y)){e.filterSynth=value(synthFilter,x);return;}
        if(chordColor.contains(x,y)){e.chordColor=value(chordColor,x);return;}if(chordDrive.contains(x,y)){e.chordDrive=value(chordDrive,x);return;}if(chordRvb.contains(x,y)){e.chordReverbWet=value(chordRvb,x);return;}if(chordRoute.contains(x,y)){e.chordDrivePost=!e.chordDrivePost;return;} }
    /**
     * Faders read top-down: 1 at the top and 0 at the bottom. For a 100px fader touched 25px below
     * its top, the level is 0.75.
     */
    private void mixerTouch(float x,float y){for(int i=0;i<6;i++)if(level[i].contains(x,y)){float v=Math.max(0,Math.min(1,1f-(y-level[i].top)/level[i].height()));dragging=true;if(i==0)e.kickLevel=v;else if(i==1)e.tomLevel=v;else if(i==2)e.hatLevel=v;else if(i==3)e.bassLevel=v;else if(i==4)e.synthLevel=v;else e.chordLevel=v;return;}
        if(ktMute.contains(x,y)){e.muteKickTom=!e.muteKickTom;return;}if(hatMute.contains(x,y)){e.muteHat=!e.muteHat;return;}if(bassMute.contains(x,y)){e.muteBass=!e.muteBass;return;}if(synthMute.contains(x,y)){e.muteSynth=!e.muteSynth;return;}if(chordMute.contains(x,y)){e.muteChords=!e.muteChords;return;}if(delay.contains(x,y)){e.delayWet=value(delay,x);return;}if(reverb.contains(x,y)){e.reverbWet=value(reverb,x);return;}
        // Repeat division cycles 0, 1, 2; repeatName shows these as 1/16, 1/8 and 1/4.
        if(repeatToggle.contains(x,y)){e.beatRepeatOn=!e.beatRepeatOn;return;}if(repeatDiv.contains(x,y)){e.beatRepeatDivision=(e.beatRepeatDivision+1)%3;return;}if(repeatMix.contains(x,y)){e.beatRepeatMix=value(repeatMix,x);return;}if(dropFx.contains(x,y)){e.dropFx=value(dropFx,x);return;}
        if(tmp.contains(x,y)){e.toggleTmp();return;}if(drop.contains(x,y)){e.dropActive=!e.dropActive;return;}if(start.contains(x,y)){if(e.running)e.stop();else e.start();return;}}
    /**
     * A length touch snaps to five positions: 0.6 of the bar gives round(2.4) = 2, which is
     * lengths[2] = 8. LEN and NEW are tested before VAR, which they can overlap on a short card.
     */
    private void turingTouch(float x,float y){for(int i=0;i<4;i++){if(division[i].contains(x,y)){e.division[i]=nextDivision(e.division[i]);return;}if(freeze[i].contains(x,y)){e.toggleFreeze(i);return;}if(density[i].contains(x,y)){e.density[i]=value(density[i],x);return;}if(length[i].contains(x,y)){int idx=Math.max(0,Math.min(4,Math.round(value(length[i],x)*4f)));e.setLength(i,lengths[idx]);return;}if(newPattern[i].contains(x,y)){e.randomizeTrack(i);return;}if(variation[i].contains(x,y)){e.variation[i]=value(variation[i],x);return;}}
        // Master length uses the same five-position snapping as the per-track lengths, and the
        // target cycles through the four targetNames entries.
        if(masterOn.contains(x,y)){e.masterTuringOn=!e.masterTuringOn;return;}if(masterFreeze.contains(x,y)){e.toggleMasterFreeze();return;}if(masterDensity.contains(x,y)){e.masterDensity=value(masterDensity,x);return;}if(masterVariation.contains(x,y)){e.masterVariation=value(masterVariation,x);return;}if(masterAmount.contains(x,y)){e.masterAmount=value(masterAmount,x);return;}if(masterLength.contains(x,y)){int idx=Math.max(0,Math.min(4,Math.round(value(masterLength,x)*4f)));e.setMasterLength(lengths[idx]);return;}if(masterTarget.contains(x,y)){e.masterTarget=(e.masterTarget+1)%4;return;}if(masterNew.contains(x,y)){e.randomizeMaster();return;}
        // Wave, rate and target cycle modulo the sizes of their name arrays (5, 6 and 5), so the
        // labels drawn in drawLfoCard stay in range.
        if(lfo1On.contains(x,y)){e.lfoOn=!e.lfoOn;return;}if(lfo1Wave.contains(x,y)){e.lfoWave=(e.lfoWave+1)%5;return;}if(lfo1Rate.contains(x,y)){e.lfoRate=(e.lfoRate+1)%6;return;}if(lfo1Target.contains(x,y)){e.lfoTarget=(e.lfoTarget+1)%5;return;}if(lfo1Amount.contains(x,y)){e.lfoAmount=value(lfo1Amount,x);return;}
        // LFO 2 writes go to the SecondaryLfo object, not the engine, using the same cycle lengths
        // as LFO 1.
        if(lfo2On.contains(x,y)){lfo2.on=!lfo2.on;return;}if(lfo2Wave.contains(x,y)){lfo2.wave=(lfo2.wave+1)%5;return;}if(lfo2Rate.contains(x,y)){lfo2.rate=(lfo2.rate+1)%6;return;}if(lfo2Target.contains(x,y)){lfo2.target=(lfo2.target+1)%5;return;}if(lfo2Amount.contains(x,y)){lfo2.amount=value(lfo2Amount,x);return;} }

    /**
     * Cycles 1, 2, 4, 8, 16 and back to 1; any value outside that set restarts at 1.
     */
    private int nextDivision(int v){int[] a={1,2,4,8,16};for(int i=0;i<a.length;i++)if(a[i]==v)return a[(i+1)%a.length];return 1;}
    /**
     * Position-matches the division against 1, 2, 4, 8, 16, so 16 shows "1 BAR"; an unknown value
     * shows "1/16".
     */
    private String divisionName(int v){int[] a={1,2,4,8,16};for(int i=0;i<a.length;i++)if(a[i]==v)return divisionNames[i];return "1/16";}
    private String repeatName(){return e.beatRepeatDivision==1?"1/8":e.beatRepeatDivision==2?"1/4":"1/16";}
    /**
     * Maps x to 0..1 across the rectangle and clamps it. A width below 1px is treated as 1 to
     * avoid dividing by zero. For example, 50px into a 200px bar gives 0.25. Only sliders read it,
     * so it also marks the touch as a drag.
     */
    private float value(RectF r,float x){dragging=true;return Math.max(0,Math.min(1,(x-r.left)/Math.max(1,r.width())));}

    /**
     * Fills then strokes the same rounded rectangle, and restores FILL because later helpers
     * assume it.
     */
    private void panel(Canvas c,RectF r){p.setStyle(Paint.Style.FILL);p.setColor(panel);c.drawRoundRect(r,dp(4),dp(4),p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);c.drawRoundRect(r,dp(4),dp(4),p);p.setStyle(Paint.Style.FILL);}
    private void title(Canvas c,RectF r,String s){text(c,s,r.left+dp(7),r.top+dp(17),8,white,true);}    private void label(Canvas c,String s,float x,float y){text(c,s,x,y,7,grey,false);}
    private void text(Canvas c,String s,float x,float y,float sp,int color,boolean b){p.setTypeface(b?bold:mono);p.setTextSize(dp(sp));p.setColor(color);p.setStyle(Paint.Style.FILL);c.drawText(s,x,y,p);}
    /**
     * Sets the typeface and size before measuring, so the centring uses the same metrics that
     * text() then draws with.
     */
    private void centerText(Canvas c,String s,float left,float right,float y,float sp,int color,boolean b){p.setTypeface(b?bold:mono);p.setTextSize(dp(sp));float x=left+((right-left)-p.measureText(s))/2f;text(c,s,x,y,sp,color,b);}
    /**
     * Button labels use centerY+3dp as a baseline to roughly centre the small text. An active
     * button is filled with the accent colour and its label drawn in the background colour. The
     * bipolar bar fills between the centre and the value, so 0.5 shows nothing and 0.2 fills from
     * 20% to 50%. The vertical fader fills from the bottom up.
     */
    private void button(Canvas c,RectF r,String s){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);c.drawRoundRect(r,dp(3),dp(3),p);centerText(c,s,r.left,r.right,r.centerY()+dp(3),7,white,true);p.setStyle(Paint.Style.FILL);}    private void activeButton(Canvas c,RectF r,String s,boolean on){if(on){p.setColor(accent);p.setStyle(Paint.Style.FILL);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1));p.setColor(line);}c.drawRoundRect(r,dp(3),dp(3),p);centerText(c,s,r.left,r.right,r.centerY()+dp(3),7,on?bg:white,true);p.setStyle(Paint.Style.FILL);}    private void wideButton(Canvas c,RectF r,String s,boolean on){activeButton(c,r,s,on);}    private void slider(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);RectF f=new RectF(r.left,r.top,r.left+r.width()*v,r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);}    private void bipolar(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);float center=r.centerX(),x=r.left+r.width()*v;RectF f=new RectF(Math.min(center,x),r.top,Math.max(center,x),r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);}    private void verticalFader(Canvas c,RectF r,float v){v=Math.max(0,Math.min(1,v));p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);float top=r.bottom-r.height()*v;RectF f=new RectF(r.left,top,r.right,r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);}
    /**
     * Fills k/4 of the bar, where k is the stored length's position in lengths; 8 gives k=2, half
     * full. A length not in the list leaves k at 0, an empty bar.
     */
    private void discreteLength(Canvas c,RectF r,int value){p.setColor(line);p.setStyle(Paint.Style.FILL);c.drawRoundRect(r,dp(2),dp(2),p);int k=0;for(int i=0;i<lengths.length;i++)if(lengths[i]==value)k=i;RectF f=new RectF(r.left,r.top,r.left+r.width()*(k/4f),r.bottom);p.setColor(accent);c.drawRoundRect(f,dp(2),dp(2),p);}
}
