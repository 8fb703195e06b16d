/*
 * Draws the parts of a groovebox panel on a View: centred labels, buttons, horizontal and bipolar
 * sliders, a vertical level meter and a five-position length selector, plus a rule table for which
 * modulation source may feed which target. Most control drawers call remoteRegister with their
 * rect and then record the clamped value in displayedValues under that rect. All drawing shares
 * the one Paint p, and each helper sets the colour, stroke and typeface it needs before drawing.
 */
package com.telretix.turinggroovebox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import java.util.IdentityHashMap;

public final class GrooveViewV3 extends View {
    private interface FloatSetter { void set(float value); }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    private final int accent = Color.rgb(238, 76, 63);
    /**
     * Keys compare by object identity, so a new RectF with equal coordinates becomes a separate
     * entry, and redrawing the same instance replaces its value.
     */
    private final IdentityHashMap<RectF, Float> displayedValues = new IdentityHashMap<>();
    /**
     * The discrete selector places entry i at i/4 of the width, so 8 sits at the midpoint.
     */
    private final int[] lengths = {2, 4, 8, 16, 32};
    /**
     * Text size drops by 0.25 per step until the text fits the width less 6 dp, or until the size
     * falls to 5.8 or below. The baseline sits at centerY plus 0.35 times the size in dp, which
     * roughly centres it vertically.
     */
    private void centerButton(Canvas canvas, RectF r, String text, float preferred) { p.setTypeface(bold); float size=preferred; p.setTextSize(dp(size)); float max=Math.max(dp(8), r.width()-dp(6)); while(p.measureText(text)>max && size>5.8f){ size-=.25f; p.setTextSize(dp(size)); } float x=r.centerX()-p.measureText(text)/2f; float y=r.centerY()+dp(size*.35f); text(canvas,text,x,y,size,white,true); }
    private void centerText(Canvas canvas,String s,float left,float right,float y,float size,int color,boolean fakeBold){ p.setTypeface(fakeBold?bold:mono); p.setTextSize(dp(size)); float x=(left+right)/2f-p.measureText(s)/2f; text(canvas,s,x,y,size,color,fakeBold); }
    /**
     * The accent fill runs from the left edge to value times the width, so 0.5 on a 100 px rect
     * ends 50 px in.
     */
    private void slider(Canvas c, RectF r, float value){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float y=r.centerY(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); float x=r.left+r.width()*value; p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(r.left,y,x,y,p); p.setColor(white); c.drawCircle(x,y,dp(3.3f),p); }
    /**
     * Fill runs from the centre tick to the handle, leftward for values below 0.5, and is empty at
     * 0.5.
     */
    private void bipolar(Canvas c, RectF r, float value){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float y=r.centerY(); float mid=r.centerX(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); c.drawLine(mid,y-dp(4),mid,y+dp(4),p); float x=r.left+r.width()*clamp(value); p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(mid,y,x,y,p); p.setColor(white); c.drawCircle(x,y,dp(3.3f),p); }
    private boolean isBreakVerticalControl(RectF r){ return false; }
    // Maps a linear level to 0..1 over a 42 dB range.
    private float meterVisual(float n){ n=Math.max(0f,n); if(n<.0001f) return 0f; float db=(float)(20*Math.log10(n)); return clamp((db+42f)/42f); }
    /**
     * The cap uses value linearly, while peak goes through meterVisual. For example, a peak of 0.1
     * is -20 dB, which gives (-20+42)/42 ≈ 0.52 of the height.
     */
    private void verticalMeter(Canvas c, RectF r, float value, float peak){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float x=r.centerX(); p.setColor(line); p.setStrokeWidth(dp(2)); c.drawLine(x,r.top,x,r.bottom,p); float peakY=r.bottom-r.height()*meterVisual(peak); p.setColor(accent); p.setStrokeWidth(dp(3)); c.drawLine(x,peakY,x,r.bottom,p); float y=r.bottom-r.height()*value; p.setColor(white); RectF cap=new RectF(x-dp(7),y-dp(4),x+dp(7),y+dp(4)); c.drawRoundRect(cap,dp(2),dp(2),p); }
    /**
     * Only an exact match in lengths is highlighted. Any other value leaves all five dots grey,
     * and no entry is stored in displayedValues.
     */
    private void discrete(Canvas c, RectF r, int value){ remoteRegister(r); float y=r.centerY(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); for(int i=0;i<5;i++){ float x=r.left+r.width()*i/4f; boolean on=lengths[i]==value; p.setColor(on?accent:grey); c.drawCircle(x,y,dp(on?3.3f:1.8f),p);} }
    // Whether the given modulation source may be routed to the given target.
    private boolean lfoDestinationAllowed(int sourceId,int target){ if(target>=8 && target<=11) return sourceId==0; if(target==7) return sourceId==0||sourceId==1||sourceId==2||sourceId==3||sourceId==6; if(target==6) return sourceId>=0&&sourceId<=6; if(sourceId<=3) return target>=0&&target<=5; if(sourceId==4||sourceId==5) return target==0||target==1||target==5; return target==5; }
    private float safeBottom(){ return 0f; }

}
