/*
 * Per-sample audio helpers for a groovebox engine running at 48 kHz. They cover per-voice resonant
 * filters, a low-frequency filter and saturator, BPM-synced stereo and hi-hat delays, a reverb
 * with a plate fallback, beat repeat and drop effects (global and per split), pitch factors and
 * LFO summing. Each helper changes private filter or ring-buffer state, so it must be called once
 * per sample, in sample order, from a single thread. Public volatile fields are control values
 * that are read again on every call. The 48000 rate is hard-coded in every coefficient and buffer
 * length.
 */
package com.telretix.turinggroovebox;

public class GrooveEngine implements Runnable {
    // Stato del filtro di processBF.
    private double bf1, bf2;
    // Stato SVF per-voce di resonantBipolar (lowpass + band).
    private double fBass, fBassBand;
    private double fChord, fChordBand;
    private double fHat, fHatBand;
    private double fSynth, fSynthBand;

    /**
     * Delay, reverb-length and hi-hat code clamp this to at least 40 before using it; the
     * beat-repeat methods divide by it directly.
     */
    public volatile float bpm = 134f;
    public volatile boolean delaySync = true;
    // Reverb cloud: freeze la ferma su una pose spettrale stabile.
    public volatile boolean reverbFreeze = false;
    // Beat repeat globale, legato a BPM + DIV.
    // 0 = 16° (stretto), 1 = 8° (medio), 2 = 4° (largo/saltato).
    public volatile int beatRepeatDivision = 0;

    /**
     * reverbMaxSeconds uses only the largest entry; with the default 16 that is 16/4 = 4 beats.
     */
    public final int[] division = { 1, 1, 1, 16, 4 };

    /**
     * Used first whenever it reports available and returns a finite sample; otherwise the plate
     * below produces the reverb.
     */
    private final CloudsReverbProcessor masterCloudsReverb = new CloudsReverbProcessor();
    private final DattorroPlate dattorroPlateFallback = new DattorroPlate(48000);
    private final AirwindowsFx airChordFx = new AirwindowsFx();

    // ---- LFO Section ---------------------------------------------------
    public volatile boolean lfoOn = false;
    /**
     * Checked against each voice through lfoTargetsVoice; the destination field must equal the
     * destination argument of lfoModValue exactly.
     */
    public volatile int     lfoTarget = 2;
    public volatile int     lfoDestination = 0;
    public volatile float   lfoAmount = 0.3f;  // intensity
    private float lfoValue = 0f;

    public volatile boolean lfo2On = false;
    public volatile int     lfo2Target = 0;
    public volatile int     lfo2Destination = 0;
    public volatile float   lfo2Amount = 0.25f;
    private float lfo2Value = 0f;

    public volatile boolean lfo3On = false;
    public volatile int     lfo3Target = 3;
    public volatile int     lfo3Destination = 1;
    public volatile float   lfo3Amount = 0.2f;
    private float lfo3Value = 0f;

    public volatile boolean lfo4On = false;
    public volatile int     lfo4Target = 1;
    public volatile int     lfo4Destination = 2;
    public volatile float   lfo4Amount = 0.2f;
    private float lfo4Value = 0f;

    // ---------- Mixer / FX modernizzati ----------------------------------

    private float smBF = 0.35f;
    private float smHatDelayTime = 0.40f;      // unico controllo Time dell'Hi-Hat Delay
    // Riverbero locale della Chord (decay e size).
    private float smChordLocalDecay    = 0.42f;
    private float smChordLocalSize     = 0.78f;
    private float smDelayTime = 0.25f;
    private float smDelayFeedback = 0.40f;
    private float smReverbDecay = 0.42f;
    private float smGlobalPitch = 0f;
    private float smBitcrush = 0f;
    // Beat repeat: mix tra segnale diretto e segnale ripetuto.
    private float smRepeat = 0.58f;
    // DROP-FX: 0 = spento, 1 = massimo.
    private float smDropFx = 0f;

    // ---- 909: stato SVF dedicato (voce 5), separato dagli altri filtri.
    private double fHat909 = 0.0, fHat909Band = 0.0;

    // ---- Break-FX: stato SVF dedicato per le voci non mappate altrove.
    private double fBreak = 0.0, fBreakBand = 0.0;


    // ---- Buffers & states ----------------------------------------------
    private final float[] delayL = new float[288000];
    private final float[] delayR = new float[288000];
    private int delayHead = 0;
    /**
     * A negative smoothed value means not yet initialised; the first target computation snaps it
     * to the target, so playback does not start with a glide.
     */
    private double delaySamplesSmoothed = -1.0, delayTargetSamples = 12000.0;
    /**
     * -10 can never match a real control value, which forces the first updateDelayTargetIfNeeded
     * call to compute a target.
     */
    private float delayLastCtl = -10f, delayLastBpm = -10f;
    private boolean delayLastSync = false;
    private float delayDampL = 0f, delayDampR = 0f, delayOutL = 0f, delayOutR = 0f;
    /**
     * Different allpass lengths per side decorrelate the left and right feedback paths.
     */
    private final float[] delayApL = new float[149], delayApR = new float[211];
    private int delayApLi = 0, delayApRi = 0;

    // ---- Hi-Hat spatial delay: true stereo-in / stereo-out --------------
    private final float[] hatDelayL = new float[192000]; // 4 sec
    private final float[] hatDelayR = new float[192000];
    private int hatDelayHead = 0;
    private float hatDelayOutL = 0f, hatDelayOutR = 0f;

    /**
     * Two seconds at 48 kHz; the repeat distance is capped at 95999 so it always fits.
     */
    private final float[] repeat = new float[96000];
    private int repeatWrite = 0, repeatRead = 0;
    private boolean repeatWasOn = false;
    
    // Beat repeat per-split. Buffer 2 secondi ciascuno.
    // Stessa logica di processBeatRepeat ma su split singolo.
    private final float[][] splitRepeat = { new float[96000], new float[96000] };
    private final int[] splitRepeatWrite = { 0, 0 };
    private final int[] splitRepeatRead = { 0, 0 };
    private final boolean[] splitRepeatWasOn = { false, false };

    private double dropLP = 0.0, dropFxLP1 = 0.0, dropFxLP2 = 0.0;

    // ---- Split-Drop-FX ----
    // Stessa logica del Drop-FX globale, ma con stato SVF separato per
    // ciascuno split così i due split non interferiscono.
    private final double[] splitDropFxLP1 = { 0.0, 0.0 };
    private final double[] splitDropFxLP2 = { 0.0, 0.0 };
    // Crush per-split: hold + counter separati per ciascuno split.
    private final float[] splitCrushHeld = { 0f, 0f };
    private final int[] splitCrushCounter = { 0, 0 };

    /**
     * Example at 134 BPM with the default divisions: a beat is 0.448 s, 4 beats give 1.79 s, which
     * lies inside the [1, 2] s clamp.
     */
    private float reverbMaxSeconds() {
        int md = 1;
        for (int d : division) md = Math.max(md, d);
        float beatSec = 60f / Math.max(40f, bpm);
        return Math.max(1.0f, Math.min(2.0f, beatSec * (md / 4f)));
    }
    /**
     * Gain per pass of a loop of about 0.0185 s (slightly longer with damping) that decays by 60
     * dB over the given seconds; at 2 s with damping 0 this gives exp(-6.908·0.0185/2) ≈ 0.938.
     */
    private float feedbackForTail(float seconds, float damping) { return (float)Math.exp(Math.log(0.001)*(0.0185f + damping*0.0025f)/Math.max(0.1f, seconds)); }

    private float processBF(float x) { return processBF(x, smBF); }

    /**
     * A single bipolar knob per voice: below 0.5 it returns the state-variable lowpass output,
     * above 0.5 the highpass output. Index 0 and indices 1–3 and 5 each own their state; every
     * other index shares the fBreak pair.
     */
    private float resonantBipolar(float x, float cutVal, float resVal, int voiceIdx) {
        float cut = clamp01(cutVal), reso = clamp01(resVal);
        boolean drySafe = voiceIdx >= 1 && voiceIdx <= 3; // Bass/Synth/Chord
        // Le voci non drySafe vanno in bypass nella zona neutra del cut.
        if ((!drySafe) && cut >= 0.485f && cut <= 0.515f) return x;

        // Stato SVF della voce corrente: ogni voce ha i suoi buffer,
        // così non si pesticciano a vicenda.
        double fLp = voiceIdx == 0 ? fHat : voiceIdx == 1 ? fBass : voiceIdx == 2 ? fSynth
                : voiceIdx == 3 ? fChord : voiceIdx == 5 ? fHat909
                : fBreak;
        double fBp = voiceIdx == 0 ? fHatBand : voiceIdx == 1 ? fBassBand : voiceIdx == 2 ? fSynthBand
                : voiceIdx == 3 ? fChordBand : voiceIdx == 5 ? fHat909Band
                : fBreakBand;

        boolean lowSide = cut < 0.5f;
        // Sotto il centro: lowpass 55 Hz..16 kHz; sopra: highpass 35 Hz..11 kHz.
        float t;
        double lowHz, highHz;
        if (drySafe) {
            // drySafe voices map each half of the knob onto t in 0..1; for example, cut 0.25 gives
            // t 0.5 and a lowpass at sqrt(55·16000) ≈ 938 Hz.
            if (lowSide) { t = cut / 0.5f; }
            else { t = (cut - 0.5f) / 0.5f; }
        } else {
            if (lowSide) { t = cut / 0.485f; }
            else { t = (cut - 0.515f) / 0.485f; }
        }
        if (lowSide) { lowHz = 55.0; highHz = 16000.0; }
        else { lowHz = 35.0; highHz = 11000.0; }
        t = clamp01(t);
        double cp = Math.pow(highHz / lowHz, t) * lowHz;
        double cutHz = Math.min(cp, 20160.0);

        // Chamberlin coefficient 2·sin(π·fc/fs), capped at 0.82 to keep the loop stable; the cap
        // is reached near 6.5 kHz, so higher settings stop raising the cutoff. At 938 Hz the
        // coefficient is about 0.123.
        double coef = Math.max(0.001, Math.min(0.82, Math.sin(Math.PI * cutHz / 48000.0) * 2.0));

        // This difference is the highpass output. Damping runs from 1.65 at resonance 0 down to
        // 0.27 at resonance 1.
        double targetInput = x - fLp - (1.65 - reso * 1.38) * fBp;
        fBp = fBp + coef * targetInput;
        fLp = fLp + coef * fBp;
        // Soft-limits runaway resonance: values beyond ±3 are folded back through tanh, scaled by
        // 3.
        if (Math.abs(fLp) > 3.0) fLp = Math.tanh(fLp) * 3.0;
        if (Math.abs(fBp) > 3.0) fBp = Math.tanh(fBp) * 3.0;

        // Writes the updated state back to the pair that was read above, so each voice keeps its
        // own filter history.
        if (voiceIdx == 0) { fHat = fLp; fHatBand = fBp; }
        else if (voiceIdx == 1) { fBass = fLp; fBassBand = fBp; }
        else if (voiceIdx == 2) { fSynth = fLp; fSynthBand = fBp; }
        else if (voiceIdx == 3) { fChord = fLp; fChordBand = fBp; }
        else if (voiceIdx == 5) { fHat909 = fLp; fHat909Band = fBp; }
        else { fBreak = fLp; fBreakBand = fBp; }

        float out = lowSide ? (float)fLp : (float)targetInput;
        if (!drySafe) return out;
        // Dissolvenza smoothstep verso il segnale diretto vicino al centro.
        float distance = clamp01(Math.abs(cut - 0.5f) / 0.045f);
        float blend = distance * distance * (3.0f - 2.0f * distance);
        return x + (out - x) * blend;
    }

    /**
     * Saturates the input, runs a trapezoidal (TPT) state-variable lowpass between 68 and 218 Hz,
     * and adds that band back with drive. Below amount 0.002 it is bypassed. At the default 0.35
     * the cutoff is 120.5 Hz, cleared is 0.325 and drive is 1.805.
     */
    private float processBF(float x, float amountOverride) {
        float amount = amountOverride;
        if (amount < 0.002f) return x;
        double drive = 1.0 + amount * 2.3;
        x = saturate(x, amount * 0.55f);
        float cutoff = 68f + amount * 150f;
        double g = Math.tan(Math.PI * cutoff / 48000.0);
        double r = 0.12 + amount * 0.86;
        double k = 2.0 - r * 1.9;
        // Standard TPT integrator update: bf1 and bf2 are the trapezoidal states, refreshed as 2·v
        // minus the old state.
        double a1 = 1.0 / (1.0 + g * (g + k));
        double v1 = a1 * (bf1 + g * (x - bf2));
        double v2 = bf2 + g * v1;
        bf1 = 2.0 * v1 - bf1;
        bf2 = 2.0 * v2 - bf2;
        float cleared = amount * 0.7f + 0.08f;
        double filtered = (float)v2 * cleared * drive;
        // The dry share uses the saturated x, not the original input; the final tanh keeps the
        // result inside ±1.
        double mixed = (1.0f - cleared) * x + filtered;
        return (float)Math.tanh(mixed);
    }

    /**
     * Reads 'samples' behind the write head with linear interpolation, wrapping around the
     * 288000-sample ring; the neighbouring index also wraps to 0.
     */
    private float delayReadFractional(float[] buffer, double samples){ double pos=delayHead-samples; while(pos<0)pos+=288000.0; while(pos>=288000.0)pos-=288000.0; int i=(int)pos; int j=(i+1>=288000)?0:i+1; float f=(float)(pos-i); float a=buffer[i]; return a+(buffer[j]-a)*f; }
    /**
     * Single-pole allpass diffuser with coefficient 0.54; each side has its own buffer and index.
     */
    private float delayDiffuse(float x, boolean right){ final float c=0.54f; float[] b=right?delayApR:delayApL; int idx=right?delayApRi:delayApLi; float y=b[idx]-c*x; b[idx]=x+c*y; idx++; if(idx>=b.length)idx=0; if(right)delayApRi=idx; else delayApLi=idx; return y; }
    /**
     * Rational soft clip: the input is clamped to ±3, where the output reaches exactly ±1, with
     * slope 1 at zero.
     */
    private float delaySoftClip(float x){ x=Math.max(-3.0f, Math.min(3.0f, x)); return x*(27.0f+x*x)/(27.0f+9.0f*x*x); }
    /**
     * Recomputes only when the control, sync mode or BPM moves past small thresholds. In sync mode
     * the control is quantised to 1/4, 1/2, 1, 2 or 4 beats (at 134 BPM one beat is about 21493
     * samples). In free mode it runs from 40 ms up to 1.5 s. The clamp keeps the interpolated read
     * inside the buffer.
     */
    private void updateDelayTargetIfNeeded(){ float ctl=clamp01(smDelayTime); float currentBpm=Math.max(40f, bpm); if(delayLastCtl>-1f && Math.abs(ctl-delayLastCtl)<0.00035f && delaySync==delayLastSync && (!delaySync || Math.abs(currentBpm-delayLastBpm)<0.02f)) return; if(delaySync){ int q=Math.max(0,Math.min(4,Math.round(ctl*4.0f))); double[] divs={0.25,0.50,1.0,2.0,4.0}; double beat=(60.0/currentBpm)*48000.0; delayTargetSamples=beat*divs[q]; } else { double seconds=0.040*Math.pow(37.5,ctl); delayTargetSamples=seconds*48000.0; } delayTargetSamples=Math.max(96.0, Math.min(287996.0, delayTargetSamples)); delayLastCtl=ctl; delayLastBpm=currentBpm; delayLastSync=delaySync; if(delaySamplesSmoothed<0.0)delaySamplesSmoothed=delayTargetSamples; }
    /**
     * The delay time glides toward its target at a rate of 0.00035 per sample, a time constant of
     * about 2857 samples (≈60 ms). The right tap is 1.1% longer than the left. Each side's damped
     * read is diffused and fed into the opposite buffer, which makes the echoes ping-pong. The
     * outputs are the reads taken before this sample is written.
     */
    private void processDelayStereo(float mono){ updateDelayTargetIfNeeded(); double slew=0.00035; delaySamplesSmoothed+=(delayTargetSamples-delaySamplesSmoothed)*slew; double yawSec=0.011; double rightSamples=Math.min(287996.0, delaySamplesSmoothed*(1.0+yawSec)); float readL=delayReadFractional(delayL,delaySamplesSmoothed); float readR=delayReadFractional(delayR,rightSamples); delayDampL += (readL-delayDampL)*0.13f; delayDampR += (readR-delayDampR)*0.13f; float leftForFeedback=delayDiffuse(delayDampR,false); float rightForFeedback=delayDiffuse(delayDampL,true); float fb=Math.min(0.92f, Math.max(0f,smDelayFeedback)); float in=delaySoftClip(mono*0.92f); delayL[delayHead]=delaySoftClip(in+leftForFeedback*fb); delayR[delayHead]=delaySoftClip(in*0.82f+rightForFeedback*fb); delayOutL=readL; delayOutR=readR; delayHead=(delayHead+1>=288000)?0:delayHead+1; }
    /**
     * One knob sets both the time (six steps, 1/4 to 2 beats) and the stereo spread. At 0.5 the
     * step is one beat and the spread is zero. At 1.0 the step is two beats, sep is 0.3 and gain ≈
     * 0.917. Only the left buffer receives new input, and the right buffer is fed from the left,
     * so echoes cross sides.
     */
    private void processHatDelayStereo(float mono) { float yaw=clamp01(smHatDelayTime); int tapIndex=Math.max(0,Math.min(5,Math.round(yaw*5f))); double[] divisions={0.25,0.50,0.75,1.0,1.5,2.0}; double beat=(60.0/Math.max(40f,bpm))*48000.0; int delay=Math.max(160, Math.min(191999, (int)(beat*divisions[tapIndex]))); int read=hatDelayHead-delay; if(read<0)read+=192000; float l=hatDelayL[read], r=hatDelayR[read]; float fb=0.44f; hatDelayL[hatDelayHead]=(float)Math.tanh(mono+r*fb); hatDelayR[hatDelayHead]=(float)Math.tanh(l*fb); float panFactor=Math.abs(yaw-0.5f)*2f; float sep=panFactor*0.30f*panFactor; float gain=1f/(1f+sep*0.30f); hatDelayOutL=(l+r*sep)*gain; hatDelayOutR=(r+l*sep)*gain; hatDelayHead=(hatDelayHead+1>=192000)?0:hatDelayHead+1; }
    /**
     * Falls back to the plate when the primary reverb is unavailable or returns NaN or infinity.
     */
    private float processReverb(float in){ if(masterCloudsReverb.available()){ float cloudOut=masterCloudsReverb.process(in, smReverbDecay, reverbFreeze); if(Float.isFinite(cloudOut))return cloudOut; } return dattorroPlateFallback.process(in, smReverbDecay, reverbFreeze); }
    private float processChordReverb(float in){ return airChordFx.galactic(in, smChordLocalDecay, smChordLocalSize); }
    /**
     * Writes every sample, even while off, so history exists when repeat starts. On the rising
     * edge the read pointer jumps back one division (at 134 BPM a 16th is about 5373 samples);
     * after that it advances in step with the write pointer. A BPM change while repeat is on does
     * not move the read pointer.
     */
    private float processBeatRepeat(float in, boolean on){ repeat[repeatWrite]=in; int mul=beatRepeatDivision==1?2:beatRepeatDivision==2?4:1; double sixteenth=(60.0/bpm)*0.25*48000.0; int delay=Math.max(100,Math.min(95999,(int)(sixteenth*mul))); if(on&&!repeatWasOn){ repeatRead=repeatWrite-delay; while(repeatRead<0)repeatRead+=96000; } float repeated=in; if(on){ float readSample=repeat[repeatRead]; repeatRead=(repeatRead+1>=96000)?0:repeatRead+1; repeated=(in*(1f-smRepeat))+(readSample*smRepeat); } repeatWrite=(repeatWrite+1>=96000)?0:repeatWrite+1; repeatWasOn=on; return repeated; }
    /**
     * One-pole split at 800 Hz (coefficient ≈ 0.0994): lows are cut to 0.2 and highs raised to
     * 1.1.
     */
    private float processDrop(float in){ double coef=1.0-Math.exp(-2.0*Math.PI*800.0/48000.0); dropLP+=coef*(in-dropLP); float low=(float)dropLP; float high=in-low; return low*0.2f+high*1.10f; }

    private float processDropFx(float in) {
        float dry = in;
        // While off, the filter state is reset to the dry input so the effect starts again without
        // a jump.
        if (smDropFx <= 0.015f) { dropFxLP1 = dry; dropFxLP2 = 0.0; return dry; }
        float u = (smDropFx - 0.015f) / 0.985f; // 0..1 normalizzato
        double loFc = 55.0, hiFc = 12000.0;
        float t = u;
        // Mapping log della cutoff: 55 Hz .. 12 kHz.
        float fc = (float)(Math.sin(Math.PI * Math.min(loFc * Math.pow(hiFc/loFc, t), 21600.0) / 48000.0) * 2.0);
        fc = Math.max(0.001f, Math.min(0.92f, fc));
        float q = 0.52f - 0.22f * t; // 0.52 a bassa depth → 0.30 al massimo
        // SVF: input → HP via sottrazione, BP via fc*hp, LP via fc*bp.
        float hp1 = dry - (float)dropFxLP1 - q * (float)dropFxLP2;
        float bp1 = (float)dropFxLP2 + fc * hp1;
        float lp1 = (float)dropFxLP1 + fc * bp1;
        dropFxLP1 = lp1; dropFxLP2 = bp1;
        // Saturazione del ramo HP, cresce con la depth.
        float drive = 1.05f + 1.65f * t;
        float sat = (float)Math.tanh(hp1 * drive);
        // Mix: dry @0 → saturato pieno dal 20% in su.
        float colorMix = Math.min(1.0f, t * 5.0f);
        return dry * (1.0f - colorMix) + sat * colorMix;
    }

    /** Split-Drop-FX (indep) su un singolo split del mixer.
     *  Stessa logica del Drop-FX globale ma stato SVF separato per split. */
    private float processDropFxSplit(float in, int split) {
        // Any split index other than 0 uses slot 1.
        int s = (split == 0) ? 0 : 1;
        float dry = in;
        // Uses the same smDropFx depth as the global version; only the filter state differs.
        if (smDropFx <= 0.015f) { splitDropFxLP1[s] = dry; splitDropFxLP2[s] = 0.0; return dry; }
        float u = (smDropFx - 0.015f) / 0.985f;
        double loFc = 55.0, hiFc = 12000.0;
        float t = u;
        float fc = (float)(Math.sin(Math.PI * Math.min(loFc * Math.pow(hiFc/loFc, t), 21600.0) / 48000.0) * 2.0);
        fc = Math.max(0.001f, Math.min(0.92f, fc));
        float q = 0.52f - 0.22f * t;
        float hp1 = dry - (float)splitDropFxLP1[s] - q * (float)splitDropFxLP2[s];
        float bp1 = (float)splitDropFxLP2[s] + fc * hp1;
        float lp1 = (float)splitDropFxLP1[s] + fc * bp1;
        splitDropFxLP1[s] = lp1; splitDropFxLP2[s] = bp1;
        float drive = 1.05f + 1.65f * t;
        float sat = (float)Math.tanh(hp1 * drive);
        float colorMix = Math.min(1.0f, t * 5.0f);
        return dry * (1.0f - colorMix) + sat * colorMix;
    }

    /** Crush per-split: sample-hold + riduzione dei bit, mix con il dry. */
    private float processBitcrushSplit(float in, int split) {
        int s = (split == 0) ? 0 : 1;
        float amount = clamp01(smBitcrush);
        if (amount <= 0.002f) { splitCrushHeld[s] = in; splitCrushCounter[s] = 0; return in; }
        // Example at amount 0.5: hold 9, 10 bits, wet 0.25. At amount 1 the held value is
        // refreshed every 17 samples at 4 bits.
        int hold = Math.round(15.0f * amount) + 1;
        int bits = Math.max(4, 16 - Math.round(12.0f * amount));
        if (splitCrushCounter[s] <= 0) {
            // With 4 bits this gives 7 steps on each side of zero.
            float levels = (1 << (bits - 1)) - 1;
            splitCrushHeld[s] = Math.round(in * levels) / levels;
            splitCrushCounter[s] = hold;
        } else {
            splitCrushCounter[s]--;
        }
        float wet = amount * amount;
        return in * (1.0f - wet) + splitCrushHeld[s] * wet;
    }

    /** Beat repeat su un singolo split, con buffer e stato propri. */
    private float processBeatRepeatSplit(float in, boolean on, int split) {
        int s = (split == 0) ? 0 : 1;
        float[] buffer = splitRepeat[s];
        // Works on local copies of the indices and stores them back at the end of the method.
        int write = splitRepeatWrite[s];
        int read = splitRepeatRead[s];
        buffer[write] = in;
        int mul = beatRepeatDivision == 1 ? 2 : beatRepeatDivision == 2 ? 4 : 1;
        double sixteenth = (60.0 / bpm) * 0.25 * 48000.0;
        int delay = Math.max(100, Math.min(95999, (int)(sixteenth * mul)));
        if (on && !splitRepeatWasOn[s]) {
            read = write - delay;
            while (read < 0) read += 96000;
        }
        float repeated = in;
        if (on) {
            float readSample = buffer[read];
            read = (read + 1 >= 96000) ? 0 : read + 1;
            repeated = (in * (1f - smRepeat)) + (readSample * smRepeat);
        }
        splitRepeatWrite[s] = (write + 1 >= 96000) ? 0 : write + 1;
        splitRepeatRead[s] = read;
        splitRepeatWasOn[s] = on;
        return repeated;
    }

    /** Fattore di pitch da semitoni per-voce (limitati a ±48). */
    private float voicePitchFactor(int semitones) {
        // For example, 12 semitones gives 2.0 and -12 gives 0.5.
        return (float)Math.pow(2.0, Math.max(-48, Math.min(48, semitones)) / 12.0);
    }

    /** Fattore di pitch globale da smGlobalPitch in semitoni (limitati a ±24). */
    private float globalPitchFactor() {
        // Fractional semitones are allowed because the value is a float.
        return (float)Math.pow(2.0, Math.max(-24.0f, Math.min(24.0f, smGlobalPitch)) / 12.0);
    }

    /** Somma delle modulazioni LFO attive su voce e destinazione, limitata a [-1, 1]. */
    private float lfoModValue(int voice, int destination) {
        float sum = 0f;
        // Example: LFO1 at value 1 with amount 0.3 plus LFO2 at -0.5 with amount 0.25, both
        // matching, gives 0.3 - 0.125 = 0.175.
        if (lfoOn && lfoTargetsVoice(lfoTarget, voice) && lfoDestination == destination) sum += lfoValue * lfoAmount;
        if (lfo2On && lfoTargetsVoice(lfo2Target, voice) && lfo2Destination == destination) sum += lfo2Value * lfo2Amount;
        if (lfo3On && lfoTargetsVoice(lfo3Target, voice) && lfo3Destination == destination) sum += lfo3Value * lfo3Amount;
        if (lfo4On && lfoTargetsVoice(lfo4Target, voice) && lfo4Destination == destination) sum += lfo4Value * lfo4Amount;
        return Math.max(-1.0f, Math.min(1.0f, sum));
    }

}
