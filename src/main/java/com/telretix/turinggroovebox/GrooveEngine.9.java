/*
 * Runs a five-lane Turing-register groovebox, one step per clock() call. Each call advances the
 * lane registers on their clock dividers and applies the optional master register to densities,
 * drop FX and the structural clock. It then decodes register bits into kick, tom, hat and three
 * pitched-voice triggers, sending a MIDI note for each. The trigger methods reset envelopes and
 * phases that the process methods then decay sample by sample at a 48000 Hz rate. The public
 * volatile fields are the control surface read during both stepping and rendering.
 */
package com.telretix.turinggroovebox;

public class GrooveEngine implements Runnable{
  // ===== User-facing parameters =====
  public volatile boolean open909Enabled=true;
  public volatile boolean closed909Enabled=true;
  public volatile boolean ride909Enabled=false;
  public volatile int sample909Mask=1|2|8;
  public volatile boolean tom909Mode=false;
  public volatile boolean kick909Mode=false;
  // Timing/sync
  public volatile int syncSource=0;
  public volatile boolean decayMacroOn=false;
  public volatile float decayMacroValue=0f;
  public volatile boolean droneMode=false;
  public volatile boolean syncSwitches=false;
  public volatile long syncBoundaryPulseNanos=0L;
  public volatile float bpm=134f;
  public volatile boolean muteKickTom=false;
  public volatile boolean muteKick=false;
  public volatile int kickPitchSemitones=0;    // voice-local pitch in semitones
  public volatile int tomPitchSemitones=0;     // voice-local pitch in semitones
  public volatile boolean kickTuring=false;
  public volatile float bfGroove=.35f;
  public volatile boolean hat16=false;
  public volatile int macroModel=8;
  public volatile float macroHarmonics=.5f;
  public volatile float macroTimbre=.5f;
  public volatile float macroMorph=.5f;
  public volatile float macroDecay=.45f;
  public volatile float macroLevel=.78f;
  private volatile float macroSequenceNote=38f;
  private final MacroOsc macroOsc=new MacroOsc();
  private volatile float macroBSequenceNote=50f;
  private final MacroOsc macroOscB=new MacroOsc();
  private volatile float resonatorSequenceNote=50f;
  private final ResonatorVoice resonatorVoice=new ResonatorVoice();

  public volatile float sidechainAmount=0f;
  public volatile float dropFx=0f;

  /**
   * Per-lane arrays are indexed 0 to 4. Lane 0 drives the kick, tom and hat flags, lane 1 a second
   * hat, lane 2 macroOsc, lane 3 macroOscB and lane 4 the resonator.
   */
  public final float[] density={.58f,.44f,.48f,.32f,.40f};
  public final float[] variation={.16f,.18f,.22f,.10f,.16f};
  public final int[] length={16,16,16,8,16};
  // Per-voice clock divider in Turing steps.
  public final int[] division={1,1,1,16,4};
  public final int[] turingShift={0,0,0,0,0};
  public final boolean[] frozen={false,false,false,false,false};
  public volatile int rootNote=0;
  public final int[] scaleMode={0,0,1,3,1};
  public final boolean[] accentEnabled={false,false,false,false,false};
  /**
   * Written in clock() from the accent bits and read by the render methods, so an accent persists
   * until the lane's next gated trigger.
   */
  private final float[] voiceAccent=new float[]{0f,0f,0f,0f,0f};
  public final TuringMachine[] turing=new TuringMachine[]{new TuringMachine(),new TuringMachine(),new TuringMachine(),new TuringMachine(),new TuringMachine()};
  /**
   * Holds each lane's last register value between its triggers, so slower lanes keep their bits
   * while faster steps run.
   */
  private final int[] lastTuringValue=new int[5];

  public volatile boolean masterTuringOn=false;
  public volatile float masterDensity=.42f;
  public volatile float masterVariation=.10f;
  public volatile float masterAmount=.30f;
  public volatile int masterLength=8;
  public volatile boolean masterFrozen=false;
  // 0=All,1=density,2=drop FX,3=structural clock.
  public volatile int masterTarget=0;

  TtgLinkBridge linkBridge;
  TtgMidi midi;
  public Mini909 mini909;

  // ===== Internal state =====
  private final TuringMachine masterTuring=new TuringMachine();
  /**
   * masterStep wraps at 64, while turingStep wraps at 256 for the divider checks.
   */
  private int masterStep=0;
  private int turingStep=0;
  private long turingClockSerial=0L;
  private float structuralClock=1f;
  /**
   * -1 means idle. triggerKick sets it to 0 only when the kick is audible and sidechainAmount
   * exceeds .0005.
   */
  private int sidechainAge=-1;
  private double lfoTransportBeats=0.0;
  private float smKTFilter=.5f;
  private float smKickDecay=.5f;
  private float smTomDecay=.5f;
  private float smKickClick=.28f;
  private float smHatDecay=.62f;
  private float smHatMorph=.5f;
  private float smGlobalPitch=0f;
  private double kickPhase, kickEnv, kickPitch, kickAttack,kickPitchRise, kickClickEnv,kickClickPhase;
  private Kick909Sample kick909;
  private Tom909Sample tom909;
  private double tomEnv, tomAttack; private double tomPhase,tomFreq=110.0;
  private double hatEnv,hatAttack; private int hatAgeSamples=0; private double hatMetalPhase=0.0, hatBodyPhase=0.0; private int noise=0x12345678;
  private double mixerFilterEnvA=0, mixerFilterEnvB=0, mixerFilterEnvR=0;

  /**
   * The degree is (bits >>> 2) modulo the scale length, added to rootNote folded into 0..11. For
   * example, bits 20 give 20 >>> 2 = 5, which is degree 5 of a seven-entry scale. A rootNote of -1
   * folds to 11.
   */
  private int scaleNote(int voice, int bits){
    int[] scale=MUSICAL_SCALES[Math.max(0,Math.min(MUSICAL_SCALES.length-1,scaleMode[voice]))];
    int degree=Math.floorMod((bits>>>2),scale.length);
    return Math.floorMod(rootNote,12)+scale[degree];
  }

  /**
   * Returns 0 when the lane's accent is off. Otherwise it returns one of four levels: 0, 1/3, 2/3
   * or 1.
   */
  private float accentFromBits(int voice,int bits){
    if(!accentEnabled[voice])return 0f;
    // Bits 13-14 give the voice-local accent level.
    return ((bits>>>13)&3)/3f;
  }

  /**
   * Phase is expected in 0..1. Shape 4 is a pulse whose width runs from .12 to .50 as drive goes
   * from 0 to 1. The default branch acts as shape 6, reached from waveMorph.
   */
  private float waveFrame(float phase,int shape,float drive){
    switch(shape){
      case 0:return (float)Math.sin(phase*Math.PI*2.0);
      case 1:return 1f-4f*Math.abs(phase-.5f);
      case 2:return 2f*phase-1f;
      case 3:return phase<.5f?1f:-1f;
      case 4:return phase<(.12f+.38f*clamp01(drive))?1f:-1f;
      case 5:return (float)(Math.sin(phase*Math.PI*2.0)+.46*Math.sin(phase*Math.PI*6.0)+.22*Math.sin(phase*Math.PI*10.0));
      default:return (float)Math.sin((phase*2f-1f)*3f*Math.PI);
    }
  }

  /**
   * Morph 0..1 maps to positions 0..6, and the code crossfades shape a into shape a+1. Morph .6
   * gives pos 3.6, which is 60% of the way from square to pulse. Morph 1 gives a=5 with weight 1,
   * so only the default shape sounds.
   */
  private float waveMorph(float phase,float morph){
    float p=phase-(float)Math.floor(phase);
    float pos=clamp01(morph)*6f;
    int a=Math.min(5,(int)pos);
    float w=waveFrame(p,a,morph);
    w+=(waveFrame(p,a+1,morph)-w)*(pos-a);
    return w;
  }

  private float morphValue(int lane,float base){
    // Performance modulation slot 4 offsets the morph.
    float v=base+performanceModValue(lane,4)*.50f;
    return clamp01(v);
  }

  /**
   * Counts the divider hits (p % stride == 0) across deltaPulses pulses, starting at phase on a
   * 256-pulse ring. Whole rings add 256/stride each, and the remainder is walked pulse by pulse.
   * For phase 250, delta 10 and division 4, the walk hits 252 and 0, giving 2. A non-positive
   * delta returns 0.
   */
  private static long countTrackPulses(int phase,long deltaPulses,int division){
    if(deltaPulses<=0L)return 0L;
    int stride=Math.max(1,Math.min(256,division));
    long count=(deltaPulses/256L)*(256/stride);
    int remainder=(int)(deltaPulses%256L);
    int p=phase&255;
    for(int i=0;i<remainder;i++){
      if(p%stride==0)count++;
      p=(p+1)&255;
    }
    return count;
  }

  /**
   * Synchronized so a step sees consistent state. Both counters advance only at the end, so every
   * test in one call uses the same step.
   */
  private synchronized void clock(){
    // Each step is a quarter beat, so the 64-step loop spans 0 to 15.75 beats.
    lfoTransportBeats=(masterStep&63)*.25;
    // Queued switches apply at steps 0, 16, 32 and 48.
    if((masterStep&15)==0)
    {
      if(syncSwitches)syncBoundaryPulseNanos=System.nanoTime();
      applyQueuedSwitches();
    }
    // Decay macro ramps up by 1/32 per step while held and resets when released.
    if(decayMacroOn){
      decayMacroValue=Math.min(1f,decayMacroValue+1f/32f);
    }else decayMacroValue=0f;
    // With Link as the source and the bridge enabled, the tempo is read from the bridge. Otherwise
    // the local bpm is pushed to it.
    if(syncSource==1&&linkBridge!=null&&linkBridge.enabled)bpm=linkBridge.getTempo(bpm);
    else if(linkBridge!=null)linkBridge.setTempo(bpm);
    boolean[] trigger=new boolean[]{false,false,false,false,false};
    for(int i=0;i<5;i++){
      int d=Math.max(1,division[i]);
      if(turingStep%d==0){
        lastTuringValue[i]=turing[i].advance(density[i],variation[i],length[i],frozen[i],turingShift[i]);
        trigger[i]=true;
      }
    }
    // Emit each voice's CC only on its own Turing trigger.
    if(midi!=null&&midi.ccOut&&midi.midiOutEnabled){
      // The CC number is ccBase+i capped at 127, and the value is bits 8 to 14 of the lane
      // register.
      for(int i=0;i<5;i++)if(trigger[i])midi.cc(Math.min(127,midi.ccBase+i),(lastTuringValue[i]>>>8)&127);
    }

    if(masterTuringOn){
      applyMasterTuring(masterTuring.advance(masterDensity,masterVariation,masterLength,masterFrozen));
    }else structuralClock=1f;

    int cHat=lastTuringValue[0],cKT=lastTuringValue[1],cClap=lastTuringValue[2],cMacro=lastTuringValue[3],cResonator=lastTuringValue[4];

    // Beat pulses fall on steps 0, 4, 8 and so on, and backbeats on steps 2, 6, 10 and so on.
    boolean beatPulse=(masterStep%4==0);
    boolean backbeat=(masterStep%4==2);
    triggerLfoEnvelopes(trigger,beatPulse);
    boolean fTurHat=(cHat&1)!=0;
    voiceAccent[0]=accentFromBits(0,cHat);

    boolean kickFloor=beatPulse;
    if(!kickTuring){
      // A full accent gives v = 1.45. triggerKick then computes round(110 × 1.45) = 160 and clamps
      // the velocity to 127.
      if(kickFloor)triggerKick(.90f+.55f*voiceAccent[0]);
    }else if(trigger[0]&&fTurHat&&(cHat&2)!=0)triggerKick(.82f+.65f*voiceAccent[0]);
    // The tom needs bits 0 and 2 set. Bits 5 to 7 index the eight-entry frequency table.
    if(trigger[0]&&fTurHat&&(cHat&4)!=0){
      double[] am={82.41,92.50,103.83,110.00,123.47,138.59,146.83,164.81};
      triggerTom(am[(cHat>>>5)&7],.65f+.35f*bfGroove+.65f*voiceAccent[0]);
    }
    if(mini909!=null)mini909.clockFixed(masterStep,closed909Enabled,open909Enabled,ride909Enabled,sample909Mask);
    int hatBaseMode=getHatBaseMode();
    // Base mode 2 hits on beats and mode 1 on backbeats. hat16 adds a quieter .54 hit on every
    // other step.
    boolean hatEighth=(hatBaseMode==2&&beatPulse)||(hatBaseMode==1&&backbeat);
    if(hatEighth||hat16)triggerHat(hatEighth?.82f:.54f);
    boolean fHat2=(cKT&1)!=0;
    voiceAccent[1]=accentFromBits(1,cKT);
    if(trigger[1]&&fHat2)triggerHat(.50f+.34f*voiceAccent[1]);

    if(trigger[2]&&(cClap&1)!=0){
      // Bit 6 adds an octave. The MIDI velocity is 72+round(45 × accent), which stays within 72 to
      // 117.
      int note=scaleNote(2,cClap)+((cClap>>>6)&1)*12;voiceAccent[2]=accentFromBits(2,cClap);
      macroSequenceNote=38f+note; mixerFilterEnvA=1.0; macroOsc.trigger(voiceAccent[2]);
      sendLegacyMidiNote(Math.round(macroSequenceNote+macroPitchValue()),Math.min(127,Math.round(45f*voiceAccent[2])+72));
    }
    if(trigger[3]&&(cMacro&1)!=0){
      int note=scaleNote(3,cMacro)+((cMacro>>>6)&1)*12;voiceAccent[3]=accentFromBits(3,cMacro);
      macroBSequenceNote=50f+note; mixerFilterEnvB=1.0; macroOscB.trigger(voiceAccent[3]);
      sendLegacyMidiNote(Math.round(macroBSequenceNote+macroBPitchValue()),Math.min(127,Math.round(45f*voiceAccent[3])+72));
    }
    if(trigger[4]&&(cResonator&1)!=0){
      int note=scaleNote(4,cResonator)+((cResonator>>>6)&1)*12;voiceAccent[4]=accentFromBits(4,cResonator);
      resonatorSequenceNote=50f+note; mixerFilterEnvR=1.0; resonatorVoice.trigger(voiceAccent[4]);
      sendLegacyMidiNote(Math.round(resonatorSequenceNote+resonatorPitchValue()),Math.min(127,Math.round(45f*voiceAccent[4])+72));
    }

    masterStep=(masterStep+1)%64;
    turingStep=(turingStep+1)%256;
    turingClockSerial++;
  }

  /**
   * Bit 0 gates every effect. Bits 8 to 15 map 0..255 to about -1..+1. Bits 2 and 3 choose a clock
   * ratio.
   */
  private void applyMasterTuring(int m){
    boolean gate=(m&1)!=0;
    float shift=(((m>>>8)&255)/127.5f)-1f; // -1..+1 around center
    boolean rhythm=masterTarget==0||masterTarget==1;
    boolean dropTarget=masterTarget==0||masterTarget==2;
    if(rhythm&&gate){
      // The nudge accumulates because density is written back. At amount .30 and shift 1, each
      // gated step adds .0135 to every lane.
      float small=masterAmount*shift*.045f;
      for(int i=0;i<5;i++)density[i]=clamp01(density[i]+small);
    }
    if(dropTarget&&gate){
      // Adds a magnitude, so dropFx only rises here, capped at 1.
      float drop=clamp01(dropFx+Math.abs(shift)*masterAmount*.008f);
      dropFx=drop;
    }
    // Structural clock follows a gated ratio scaled by the master amount.
    if(masterTarget==0||masterTarget==3){
      float[] ratios={1f,.75f,1.25f,.5f};
      int idx=(m>>>2)&3;
      // The ratio is blended toward 1 by masterAmount. With amount .30 and ratio .5, the clock
      // becomes 1 - .5 × .30 = .85.
      structuralClock=gate ? 1f+(ratios[idx]-1f)*masterAmount : 1f;
    }else structuralClock=1f;
  }

  /**
   * Velocity is round(110 × v) clamped to 1..127. Phase, pitch sweep, attack and click restart on
   * every trigger.
   */
  private void triggerKick(float v){ sendLegacyMidiNote(36,Math.max(1,Math.min(127,Math.round(110f*v)))); if(!muteKickTom&&!muteKick&&sidechainAmount>.0005f)sidechainAge=0; kickPhase=0; if(kick909Mode&&kick909!=null)kick909.trigger(v); kickEnv=.82+v*.18; kickPitch=1; kickPitchRise=0; kickAttack=0; kickClickEnv=smKickClick; kickClickPhase=0; }
  /**
   * The synthesized path ramps its attack over 120 samples. kickPitch shrinks by .9905 per sample,
   * so with smKTFilter .5 the pitch sweeps from 1327 Hz toward 47 Hz. droneMode holds the envelope
   * instead of decaying it.
   */
  private float processKick(){
    if(kick909Mode&&kick909!=null){
      float dec=clamp01(smKickDecay+decayLfoValue(5)*.48f);
      float semis=kickPitchSemitones+smGlobalPitch+lfoModValue(5,0)*12f;
      return kick909.process(semis,dec,smKTFilter,droneMode);
    }
    if(kickEnv<.0001)return 0f;
    kickAttack=Math.min(1.0,kickAttack+1.0/120.0);
    double baseFreq=kickPitch*kickPitch*320.0*(smKTFilter*8.0)+47.0;
    baseFreq=baseFreq*voicePitchFactor(kickPitchSemitones)*globalPitchFactor()*pitchLfoFactor(5);
    float body=(float)(Math.sin(kickPhase+=2*Math.PI*baseFreq/48000.0)*kickEnv*kickAttack);
    float clickOut=(float)kickClickEnv*.08f*(float)kickAttack;
    float dec=clamp01(smKickDecay+decayLfoValue(5)*.48f); if(!droneMode)kickEnv*=perceptualDecayCoefficient(dec); kickPitch*=.9905; kickClickEnv*=.925;
    return body*.86f+clickOut;
  }
  /**
   * The MIDI note is 69 + 12·log2(f/440), so 110 Hz gives 45. f is floored at 1 Hz before the log.
   */
  private void triggerTom(double f,float v){ sendLegacyMidiNote((int)Math.round(69.0+12.0*Math.log(Math.max(1.0,f)/440.0)/Math.log(2.0)),Math.max(1,Math.min(127,Math.round(105f*v)))); tomFreq=f; tomPhase=0; if(tom909Mode&&tom909!=null)tom909.trigger(f,v); tomEnv=.45+v*.55; tomAttack=0; }
  private float processTom(){
    if(tom909Mode&&tom909!=null){
      float dec=clamp01(smTomDecay+decayLfoValue(6)*.48f);
      float semis=tomPitchSemitones+smGlobalPitch+lfoModValue(6,0)*12f;
      return tom909.process(semis,dec,droneMode);
    }
    // The attack takes 85 samples. The envelope is silent below .0001, and the output is scaled by
    // .35.
    if(tomEnv<.0001)return 0f; tomAttack=Math.min(1,tomAttack+1.0/85.0); double f=tomFreq*2*Math.PI*voicePitchFactor(tomPitchSemitones)*globalPitchFactor()*pitchLfoFactor(6); float out=(float)(Math.sin(tomPhase+=f/48000.0)*tomEnv*tomAttack); float dec=clamp01(smTomDecay+decayLfoValue(6)*.48f); if(!droneMode)tomEnv*=perceptualDecayCoefficient(dec); return out*.35f; }
  /**
   * Taking the max keeps a loud hat from being cut by a quieter retrigger.
   */
  private void triggerHat(float level){ sendLegacyMidiNote(42,Math.max(1,Math.min(127,Math.round(112f*level)))); hatEnv=Math.max(hatEnv,level); hatAttack=0; hatAgeSamples=0; }
  // Procedural hat: noise, clap bursts and metallic/body sine partials, blended by MORPH.
  private static final float[] HAT_CLAP_AT=new float[]{0f,.012f,.024f,.046f};
  /**
   * A 13/17/5 xorshift supplies noise. The low 16 bits give n in -1..1, and bit 16 gives the click
   * sign. Phases advance in radians per 48 kHz sample and wrap at 2π.
   */
  private float processHat(){
    if(hatEnv<.0001)return 0f;hatAttack=Math.min(1,hatAttack+1.0/28.0);
    noise^=noise<<13;noise^=noise>>>17;noise^=noise<<5;
    float n=((noise&0xffff)/32768f)-1f,click=(noise&65536)!=0?1f:-1f;
    float dec=Math.max(0f,Math.min(1f,smHatDecay+decayLfoValue(1)*.48f+decayMacroValue*.70f));if(!droneMode)hatEnv*=perceptualDecayCoefficient(dec);
    hatAgeSamples++;float pitchScale=globalPitchFactor()*pitchLfoFactor(1);
    hatMetalPhase+=38955.748904513435*pitchScale/48000.0;if(hatMetalPhase>2*Math.PI)hatMetalPhase-=2*Math.PI;float metal=(float)Math.sin(hatMetalPhase);
    hatBodyPhase+=1162.3892818282234*pitchScale/48000.0;if(hatBodyPhase>2*Math.PI)hatBodyPhase-=2*Math.PI;float body=(float)Math.sin(hatBodyPhase);
    float low=.52f*n+.28f*click+.20f*metal,mid=.76f*n+.24f*body;
    // Bursts sit at 0, 12, 24 and 46 ms. Each one within 9 ms adds exp(-dt/2.8 ms), and the sum is
    // capped at 1.35.
    float clap=0f,at=hatAgeSamples/48000f;for(float s:HAT_CLAP_AT){float dt=Math.abs(at-s);if(dt<.009f)clap+=(float)Math.exp(-dt/.0028f);}clap=Math.min(1.35f,clap);
    float crisp=(.35f+.65f*clap)*n+.08f*click,metal2=.28f*n+.34f*click+.38f*metal,fmStyle=(float)Math.tanh(.20f*n+.25f*click+.32f*metal+.43f*(float)Math.sin(hatMetalPhase*1.431+.37));
    // Quarter-range crossfades run crisp→mid→low→metal2→fmStyle. For example, m = .6 sits 40% of
    // the way from low to metal2.
    float h,m=morphValue(1,smHatMorph);if(m<.25f)h=crisp+(mid-crisp)*(m/.25f);else if(m<.5f)h=mid+(low-mid)*((m-.25f)/.25f);else if(m<.75f)h=low+(metal2-low)*((m-.5f)/.25f);else h=metal2+(fmStyle-metal2)*((m-.75f)/.25f);
    return h*(float)hatEnv*(float)hatAttack*.15f;
  }

  /**
   * Performance slots used here are 0 for pitch (×12 semitones), 1 for decay, 2 for timbre, 3 for
   * harmonics and 4 for morph. Every parameter is clamped to 0..1 before nextSample.
   */
  private float processMacroOsc(){
    float note=macroSequenceNote
        +macroPitchValue()+smGlobalPitch+performanceModValue(2,0)*12f;
    float harm=clamp01(macroHarmonics+performanceModValue(2,3)*.45f),
          timbre=clamp01(macroTimbre+performanceModValue(2,2)*.45f),
          morph=morphValue(2,macroMorph),
          decay=clamp01(macroDecay+performanceModValue(2,1)*.48f+decayMacroValue*.70f);
    float out=macroOsc.nextSample(macroModel,note,harm,timbre,morph,decay,1f,droneMode);
    // The voice accent boosts the signal before the VCA.
    out*=(1f+.25f*voiceAccent[2]);
    return doepferVca(out,macroLevel);
  }

}
