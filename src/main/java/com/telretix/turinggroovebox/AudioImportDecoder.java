/*
 * Decodes the first audio track of a picked Uri into one mono float array. decode feeds compressed
 * samples from MediaExtractor into a MediaCodec and drains PCM output in one polling loop.
 * appendPcm averages each frame's channels into FloatCollector. The loop stops at end of stream or
 * at a length cap. Output above 48 kHz is linearly resampled down, and the result carries the rate
 * and a display name. The extractor and codec are released in finally on every exit path.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Decodes a user-picked audio file with MediaExtractor/MediaCodec into bounded mono PCM float. */
public final class AudioImportDecoder {
    /**
     * Immutable holder: samples lie in -1..1 and sampleRate is between 8000 and 48000.
     */
    public static final class Result { public final float[] mono; public final int sampleRate; public final String name;
        Result(float[] mono, int sampleRate, String name) { this.mono = mono; this.sampleRate = sampleRate; this.name = name; } }

    private AudioImportDecoder() {}

    public static Result decode(Context context, Uri uri) throws Exception {
        MediaExtractor extractor = new MediaExtractor(); MediaCodec codec = null;
        try {
            extractor.setDataSource(context, uri, null);
            int track = -1; MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i); String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; format = f; break; }
            }
            if (track < 0 || format == null) throw new IllegalArgumentException("No audio track");
            extractor.selectTrack(track); String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) throw new IllegalArgumentException("Unknown audio format");
            codec = MediaCodec.createDecoderByType(mime); codec.configure(format, null, null, 0); codec.start();
            // Container rate and channel count are only initial guesses; a later output-format
            // change replaces them.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            // Starts with room for about eight seconds at the container rate, and never less than
            // 48000 samples.
            FloatCollector collector = new FloatCollector(Math.max(48000, sampleRate * 8));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); boolean inputDone = false, outputDone = false;
            // The cap uses the container rate: 44.1 kHz allows 13,230,000 samples, while 96 kHz is
            // cut to 14.4M, only 150 s.
            final int maxSamples = Math.max(sampleRate, Math.min(sampleRate * 300, 14400000)); // at most 300 s of audio, capped at 14.4M samples
            int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
            // Input feeding stops once end of stream has been queued, but draining continues until
            // the decoder flags end of stream on output.
            while (!outputDone && collector.size() < maxSamples) {
                if (!inputDone) {
                    int id = codec.dequeueInputBuffer(10000L);
                    if (id >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(id);
                        if (buffer != null) {
                            buffer.clear(); int size = extractor.readSampleData(buffer, 0);
                            if (size < 0) { codec.queueInputBuffer(id, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                            else { codec.queueInputBuffer(id, 0, size, extractor.getSampleTime(), 0); extractor.advance(); }
                        }
                    }
                }
                int id = codec.dequeueOutputBuffer(info, 10000L);
                // The reported encoding decides how appendPcm reads bytes; until a change arrives,
                // output is read as 16-bit.
                if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = codec.getOutputFormat();
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = Math.max(1, out.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    if (out.containsKey(MediaFormat.KEY_PCM_ENCODING)) pcmEncoding = out.getInteger(MediaFormat.KEY_PCM_ENCODING);
                } else if (id >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(id);
                    if (buffer != null && info.size > 0) {
                        // Limits the buffer to the valid region before reading, in native byte
                        // order.
                        buffer.position(info.offset); buffer.limit(info.offset + info.size);
                        appendPcm(buffer.order(ByteOrder.nativeOrder()), pcmEncoding, channels, collector, maxSamples);
                    }
                    // End-of-stream is read from the same buffer's flags before the buffer goes
                    // back to the codec.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; codec.releaseOutputBuffer(id, false);
                }
            }
            float[] mono = collector.toArray();
            if (mono.length < 16) throw new IllegalArgumentException("Audio file is empty");
            int playbackRate = Math.max(8000, Math.min(192000, sampleRate));
            // For 96 kHz the result is about half the length at 48 kHz.
            if (playbackRate > 48000) { mono = resampleLinear(mono, playbackRate, 48000); playbackRate = 48000; }
            return new Result(mono, playbackRate, displayName(context, uri));
        } finally {
            try { extractor.release(); } catch (Throwable ignored) {}
            if (codec != null) { try { codec.stop(); } catch (Throwable ignored) {} try { codec.release(); } catch (Throwable ignored) {} }
        }
    }

    /**
     * Any encoding other than float is read as 16-bit; a trailing partial frame is dropped, and
     * reading stops mid-buffer at the cap.
     */
    private static void appendPcm(ByteBuffer b, int encoding, int channels, FloatCollector out, int maxSamples) {
        int ch = Math.max(1, channels);
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            // Channels are averaged: a stereo float frame (0.5, -0.3) becomes 0.1.
            int frame = ch * 4; while (b.remaining() >= frame && out.size() < maxSamples) { float sum = 0f; for (int c = 0; c < ch; c++) sum += b.getFloat(); out.add(clamp(sum / ch)); }
        } else {
            // Shorts are scaled by 1/32768, so 16384 becomes 0.5 before averaging.
            int frame = ch * 2; while (b.remaining() >= frame && out.size() < maxSamples) { float sum = 0f; for (int c = 0; c < ch; c++) sum += b.getShort() / 32768f; out.add(clamp(sum / ch)); }
        }
    }

    /**
     * With a 96k to 48k step of 2 every position is whole, so the output keeps every second input
     * sample.
     */
    private static float[] resampleLinear(float[] input, int inputRate, int outputRate) {
        int outputLength = Math.max(16, (int) Math.round(input.length * (outputRate / (double) inputRate)));
        float[] output = new float[outputLength]; double step = inputRate / (double) outputRate;
        for (int i = 0; i < outputLength; i++) { double p = i * step; int a = Math.min(input.length - 1, (int) p); int b = Math.min(input.length - 1, a + 1); output[i] = input[a] + (input[b] - input[a]) * (float)(p - a); }
        return output;
    }

    /**
     * Falls back to the fixed label if the query throws, returns no row, or the name is null or
     * blank.
     */
    private static String displayName(Context context, Uri uri) {
        String name = "IMPORTED AUDIO";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) { int col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (col >= 0 && !cursor.isNull(col)) name = cursor.getString(col); }
        } catch (Throwable ignored) {}
        return name == null || name.trim().isEmpty() ? "IMPORTED AUDIO" : name;
    }

    private static float clamp(float v) { return Math.max(-1f, Math.min(1f, v)); }

    private static final class FloatCollector {
        private float[] data; private int size;
        FloatCollector(int initial) { data = new float[Math.max(1024, initial)]; }
        int size() { return size; }
        /**
         * Grows by half the current length with a floor of 1024, so 384000 becomes 576000.
         */
        void add(float v) { if (size >= data.length) data = Arrays.copyOf(data, Math.min(Integer.MAX_VALUE - 8, data.length + Math.max(1024, data.length / 2))); data[size++] = v; }
        float[] toArray() { return Arrays.copyOf(data, size); }
    }
}
