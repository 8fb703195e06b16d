/*
 * Plays a mono 16-bit sample held fully in memory, one output value per process call, using linear
 * interpolation. The playback rate starts raised by drive and settles back. A per-call envelope
 * decays the output, and a short fade-in follows each trigger.
 */
package com.telretix.turinggroovebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Linear-interpolated 909 KICK sample with a transient pitch ramp that resets on each trigger; deterministic playback rate (no randomness). */
final class Kick909Sample {
    private final float[] sample;
    /**
     * -1 marks the voice idle; process returns silence until trigger.
     */
    private double position=-1.0;
    private double env=0.0;
    private int age=0;
    private float accent=0.8f;

    Kick909Sample(InputStream in)throws IOException{
        try(ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] buffer=new byte[4096];
            for(int n;(n=in.read(buffer))!=-1;)out.write(buffer,0,n);
            byte[] raw=out.toByteArray();
            // Input must be whole little-endian 16-bit samples, at least two.
            if(raw.length<4||(raw.length&1)!=0)throw new IOException("Invalid K09 PCM16");
            sample=new float[raw.length/2];
            for(int i=0,j=0;i<sample.length;i++,j+=2){
                short v=(short)((raw[j]&0xff)|(raw[j+1]<<8));
                sample[i]=v/32768f;
            }
        }
        finally{if(in!=null)in.close();}
    }

    void trigger(float velocity){
        position=0.0;
        age=0;
        accent=Math.max(0f,Math.min(1.4f,velocity));
        // Envelope starts between 0.82 and 1.0; velocities above 1 raise accent but not this start
        // level.
        env=0.82+0.18*Math.min(1.0,accent);
    }

    void reset(){position=-1.0;env=0.0;age=0;}

    /** @param drive 0..1 — transient pitch bend, not a distortion/waveshaper. */
    float process(float pitchSemis,float decay,float drive,boolean accentVoice){
        if(position<0||position>=sample.length-1)return 0f;
        int i=(int)position;
        float a=sample[i];
        float b=sample[i+1];
        // The value uses the position before this call advances it.
        float interp=a+(b-a)*(float)(position-i);
        // Example drive 1: rate ×5 at age 0, about ×2.47 at age 118, near ×1 after a few hundred
        // calls.
        double ramp=1.0+Math.max(0f,Math.min(1f,drive))*4.0*Math.exp(-age/118.0);
        double dr=Math.pow(2.0,pitchSemis/12.0)*ramp;
        if(dr<0.2)dr=0.2;
        if(dr>6.0)dr=6.0;
        position+=dr;
        float clampedDecay=Math.max(0f,Math.min(1f,decay));
        // Accent voices skip the envelope decay.
        if(!accentVoice)env*=GrooveEngine.perceptualDecayCoefficient(clampedDecay);
        // Output rises from zero over 12 calls, so the first call after trigger is silent.
        float attackRamp=Math.min(1f,age/12f);
        age++;
        if(env<0.0001||position>=sample.length-1){position=-1.0;return 0f;}
        return (float)(interp*env*attackRamp*(Math.min(1.0,accent)*0.18+0.82));
    }
}
