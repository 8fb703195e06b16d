/*
 * Draws a MIDI and options panel onto a Canvas and turns taps on it back into engine, MIDI, Link
 * and remote settings. drawMidi works out every control's rectangle from the current view size and
 * stores it in a field, then draws it from live engine state. midiTouch hit-tests those same
 * rectangles, so a tap only maps to the layout of the last draw. Most toggles write straight into
 * fields of the engine's MIDI object. Curve and value-display flags go to SharedPreferences, while
 * Link and master-routing changes are saved through StateStore.
 */
package com.telretix.turinggroovebox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

/**
 * GrooveView v3 - MIDI / options overlay: toggles, test buttons, device and audio output selection,
 * sync source, Link, master routing and latency.
 */
public final class GrooveViewV3 extends View {
    private final GrooveEngine e;
    private final RemoteController remote;
    private final int panel = Color.rgb(15,17,20), white = Color.rgb(244,245,247), grey = Color.rgb(178,182,190);

    /**
     * Hit areas filled in by drawMidi and read by midiTouch; before the first draw they are empty,
     * so no tap matches them.
     */
    private final RectF midiMasterIn = new RectF(), midiMasterOut = new RectF(), midiClockIn = new RectF(), midiClockOut = new RectF(), midiNotes = new RectF(), midiCc = new RectF(),
            midiTestNote = new RectF(), midiTestCc = new RectF(), midiChannel = new RectF(), midiCcBase = new RectF(), midiDevice = new RectF(), projectSave = new RectF(), projectLoad = new RectF(), audioOut = new RectF(), usbDirectStereo = new RectF(), syncSource = new RectF(), midiClockOffset = new RectF(),
            midiCurve = new RectF(), midiValueDisplay = new RectF(), linkEnable = new RectF(), linkStartStop = new RectF(), midiLatency = new RectF(), midiClose = new RectF();
    /**
     * One CH1 and one CH2 button per source row; the index matches the rows array in drawMidi and
     * the index passed to getMasterRoute and toggleMasterRoute.
     */
    private final RectF[] masterCh1 = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] masterCh2 = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * Cleared by midiTouch when the engine has no MIDI object or when RESCAN / CLOSE is tapped.
     */
    private boolean midiOpen=false;
    /**
     * Local display options, flipped in midiTouch and stored under the keys softEnd and
     * valueDisplay in the ttg_state_v2 preferences.
     */
    private boolean softEnd=false;
    private boolean valueDisplay=true;
    private final RectF remoteToggle = new RectF();

    private void drawMidi(Canvas c){
        // Without a MIDI object nothing is drawn and the hit rectangles keep their last positions.
        if (e.midi==null) return;
        float w=getWidth(), h=getHeight(); RectF p=new RectF(dp(18), dp(78), w-dp(18), h-safeBottom()-dp(55));
        panel(c,p); text(c,"MIDI / OPTIONS",p.left+dp(14),p.top+dp(24),12,white,true);
        text(c,e.midi.status,p.left+dp(14),p.top+dp(43),6,grey,false);
        remoteToggle.set(p.right-dp(132), p.top+dp(6), p.right-dp(12), p.top+dp(31));
        // The remote label has three states: off, enabled but not yet connected, and connected.
        String remoteLabel = remote.isEnabled() ? (remote.getStatus().startsWith("CONNECTED") ? "REMOTE OK" : "REMOTE ...") : "REMOTE CTRL";
        activeButton(c, remoteToggle, remoteLabel, remote.isEnabled());
        // y is a layout cursor; each two-button row moves it down by cellH plus gap.
        float y=p.top+dp(55), gap=dp(5), cellH=dp(27);

        // Two-column rows split at the panel centre with half the gap on each side, so a 5dp gap
        // leaves 5dp between the buttons.
        midiMasterIn.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiMasterOut.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiMasterIn,"MIDI IN",e.midi.midiInEnabled); activeButton(c,midiMasterOut,"MIDI OUT",e.midi.midiOutEnabled); y+=cellH+gap;

        midiClockIn.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiClockOut.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiClockIn,"CLOCK IN",e.midi.clockIn); activeButton(c,midiClockOut,"CLOCK OUT",e.midi.clockOut); y+=cellH+gap;

        midiNotes.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiCc.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiNotes,"NOTES",e.midi.notesOut); activeButton(c,midiCc,"CC",e.midi.ccOut); y+=cellH+gap;

        midiTestNote.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiTestCc.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        button(c,midiTestNote,"TEST NOTE"); button(c,midiTestCc,"TEST CC"); y+=cellH+gap;

        midiChannel.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiCcBase.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        button(c,midiChannel,"CHANNEL "+e.midi.channel); button(c,midiCcBase,"CC BASE "+e.midi.ccBase); y+=cellH+gap;

        float fullX = p.left+dp(12), fullW = p.right-dp(12) - fullX;
        float smallGap = dp(4);
        midiDevice.set(fullX, y, fullX + fullW*0.5f, y+cellH);
        // The device button takes half the width, SAVE a quarter minus the gap, and LOAD the rest.
        // With fullW 300 and a 4 gap, the device spans 0 to 150, SAVE 154 to 225 and LOAD 229 to
        // 300.
        projectSave.set(midiDevice.right + smallGap, y, midiDevice.right + smallGap + (fullW*0.25f - smallGap), y+cellH);
        projectLoad.set(projectSave.right + smallGap, y, p.right-dp(12), y+cellH);
        button(c,midiDevice,"MIDI: "+e.midi.getDeviceLabel());
        button(c,projectSave,"SAVE");
        button(c,projectLoad,"LOAD");
        y+=cellH+gap;

        // Audio output: system output selector next to the USB direct stereo toggle
        float audioX=p.left+dp(12), audioW=p.right-dp(12)-audioX, audioGap=dp(4);
        audioOut.set(audioX, y, audioX+(audioW-audioGap)*0.5f, y+cellH);
        usbDirectStereo.set(audioOut.right + audioGap, y, audioX+audioW, y+cellH);
        boolean usbDirectOn = e.isUsbDirectStereo();
        // The SYS button lights only while USB direct is off, so the pair shows which output is in
        // use.
        activeButton(c,audioOut,"SYS "+e.getSystemAudioOutputLabel(),!usbDirectOn);
        activeButton(c,usbDirectStereo,"USB DIRECT 1/2",usbDirectOn);
        y+=cellH+dp(2);
        text(c,"USB DIRECT: "+e.getUsbDirectStatus(),p.left+dp(14),y+dp(8),5.5f,grey,false);
        y+=dp(12)+gap;

        syncSource.set(p.left+dp(12), y, p.right-dp(12), y+cellH);
        button(c,syncSource,"SYNC SOURCE: "+e.getSyncSourceName()); y+=cellH+gap;

        // A plus sign is added only for positive offsets; zero and negative values print as they
        // are.
        label(c,"CLOCK OFFSET "+(e.midi.clockOffsetMs>0?"+":"")+e.midi.clockOffsetMs+" ms",p.left+dp(14),y+dp(11));
        // The slider position maps an offset of -100 to +100 ms onto 0 to 1, so -25 ms draws at
        // 0.375.
        midiClockOffset.set(p.left+dp(126), y, p.right-dp(12), y+dp(16)); bipolar(c,midiClockOffset,(e.midi.clockOffsetMs+100f)/200f); y+=dp(20);
        midiCurve.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiValueDisplay.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiCurve,softEnd?"CURVE: SOFT END":"CURVE: NORMAL",softEnd); activeButton(c,midiValueDisplay,valueDisplay?"VALUES: ON":"VALUES: OFF",valueDisplay); y+=cellH+gap;
        linkEnable.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); linkStartStop.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        // The bridge is refreshed before its enabled, status and peer values are read for this
        // frame.
        if (e.linkBridge!=null) e.linkBridge.refresh();
        boolean linkActive = e.linkBridge!=null && e.linkBridge.enabled;
        boolean psActive = e.linkBridge!=null && e.linkBridge.startStopSync;
        activeButton(c,linkEnable,"LINK",linkActive);
        activeButton(c,linkStartStop,"START/STOP",psActive); y+=cellH+dp(3);
        String linkTxt = e.linkBridge==null ? "LINK: SDK REQUIRED" : "LINK: "+e.linkBridge.status+" / PEERS "+e.linkBridge.peers;
        text(c,linkTxt,p.left+dp(14),y+dp(9),5.8f,grey,false);
        String txInfo = "TX N "+e.midi.txNoteCount+" / CC "+e.midi.txCcCount+"  "+e.midi.lastTx;
        text(c,txInfo,p.left+dp(14),y+dp(21),5.5f,grey,false);
        y+=dp(34);

        String[] rows={"KICK+TOM","HAT","MAC A","MAC B","RES","SAMPLES"};
        float availableH = (p.bottom-dp(43)) - y;
        // Six routing rows share the height between y and 43dp above the panel bottom, clamped to
        // 17 to 23dp each. For example, 120dp of space gives 20dp rows.
        float rowH = Math.max(dp(17), Math.min(dp(23), availableH/6f));
        float mw=dp(48), gap2=dp(5);
        for(int i=0;i<6;i++){
            float yy=y+i*rowH;
            label(c,rows[i],p.left+dp(14),yy+dp(12));
            // The buttons are right-aligned, with CH2 outermost and CH1 to its left; their height
            // stays 18dp whatever rowH is.
            masterCh2[i].set(p.right-dp(12)-mw, yy, p.right-dp(12), yy+dp(18));
            masterCh1[i].set(masterCh2[i].left-gap2-mw, yy, masterCh2[i].left-gap2, yy+dp(18));
            // A route of 3 lights both buttons, and 0 lights neither.
            int route = e.getMasterRoute(i);
            // bit 0 = CH1, bit 1 = CH2
            activeButton(c,masterCh1[i],"CH1",(route & 1)!=0);
            activeButton(c,masterCh2[i],"CH2",(route & 2)!=0);
        }

        // LATENCY and CLOSE always sit at the panel bottom, whatever the rows above take.
        midiLatency.set(p.left+dp(12), p.bottom-dp(36), p.centerX()-dp(3), p.bottom-dp(8));
        midiClose.set(p.centerX()+dp(3), p.bottom-dp(36), p.right-dp(12), p.bottom-dp(8));
        button(c,midiLatency,"LAT "+e.getLatencyLabel()); button(c,midiClose,"RESCAN / CLOSE");
    }
    private void midiTouch(float x,float y){
        // The remote toggle is checked before the MIDI null test, so it still works when no MIDI
        // object exists, and it returns at once.
        if(remoteToggle.contains(x,y)){boolean on=!remote.isEnabled();remote.setEnabled(on);e.setRemoteControllerMode(on);return;}
        // With no MIDI object any other tap just closes the overlay.
        TtgMidi m=e.midi; if(m==null){midiOpen=false;return;}
        // Only the first matching rectangle acts. Turning clock in on also enables MIDI in, turns
        // clock out off and sets syncSource to 2. Turning clock out on enables MIDI out and turns
        // clock in off, so a tap never leaves both clock directions on. Channel steps 1 to 16 and
        // wraps to 1, and CC base steps 0 to 127 and wraps to 0.
        if(midiMasterIn.contains(x,y))m.midiInEnabled=!m.midiInEnabled; else if(midiMasterOut.contains(x,y))m.midiOutEnabled=!m.midiOutEnabled;
        else if(midiClockIn.contains(x,y)) { m.clockIn=!m.clockIn; if(m.clockIn){m.midiInEnabled=true;m.clockOut=false; e.syncSource=2;} }
        else if(midiClockOut.contains(x,y)) { m.clockOut=!m.clockOut; if(m.clockOut){m.midiOutEnabled=true;m.clockIn=false;} }
        else if(midiNotes.contains(x,y))m.notesOut=!m.notesOut; else if(midiCc.contains(x,y))m.ccOut=!m.ccOut;
        else if(midiTestNote.contains(x,y))m.testNote(); else if(midiTestCc.contains(x,y))m.testCc();
        else if(midiChannel.contains(x,y))m.channel=m.channel<16?m.channel+1:1; else if(midiCcBase.contains(x,y))m.ccBase=m.ccBase<127?m.ccBase+1:0;
        else if(midiDevice.contains(x,y))m.nextDevice(); else if(projectSave.contains(x,y)){ if(getContext() instanceof MainActivity) ((MainActivity)getContext()).saveCurrentProject(); }
        else if(projectLoad.contains(x,y)){ if(getContext() instanceof MainActivity) ((MainActivity)getContext()).loadProjectFromBrowser(); }
        else if(audioOut.contains(x,y)) e.nextSystemAudioOutput();
        else if(usbDirectStereo.contains(x,y)) e.selectUsbDirectStereo();
        else if(syncSource.contains(x,y)) e.nextSyncSource();
        else if(midiCurve.contains(x,y)){softEnd=!softEnd;getContext().getSharedPreferences("ttg_state_v2",0).edit().putBoolean("softEnd",softEnd).apply();}
        else if(midiValueDisplay.contains(x,y)){valueDisplay=!valueDisplay;getContext().getSharedPreferences("ttg_state_v2",0).edit().putBoolean("valueDisplay",valueDisplay).apply();}
        else if(linkEnable.contains(x,y)){ if(e.linkBridge!=null){ boolean next=!e.linkBridge.enabled; e.linkBridge.setEnabled(next); if(next){e.syncSource=1;if(e.midi!=null)e.midi.clockIn=false;} else if(e.syncSource==1) e.syncSource=0; StateStore.save(getContext(),e);} }
        else if(linkStartStop.contains(x,y)){ if(e.linkBridge!=null){ e.linkBridge.setStartStopSync(!e.linkBridge.startStopSync); StateStore.save(getContext(),e);} }
        else {
            // Taps that match nothing above fall through to the routing buttons, which toggle
            // channel 0 or 1 for that row, save state and return so the bottom buttons are not
            // tested.
            for(int i=0;i<6;i++){ if(masterCh1[i].contains(x,y)){e.toggleMasterRoute(i,0); StateStore.save(getContext(),e); return;} if(masterCh2[i].contains(x,y)){e.toggleMasterRoute(i,1); StateStore.save(getContext(),e); return;} }
            // Latency profiles cycle 0, 1, 2, then back to 0. Close rescans devices and hides the
            // overlay.
            if(midiLatency.contains(x,y))e.setLatencyProfile((e.latencyProfile+1)%3); else if(midiClose.contains(x,y)){m.rescan();midiOpen=false;}
        }
    }

}
