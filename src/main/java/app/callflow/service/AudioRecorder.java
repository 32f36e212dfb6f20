/*
 * Captures timestamped 16-bit mono PCM frames at 24 kHz and turns them into one audio file.
 * startRecording names a session and fixes the time origin. enqueueFrame then copies each frame
 * and hands it to a single-thread executor, so records reach the file in call order. stopRecording
 * queues a task behind those writes and waits briefly for it. exportAudio parses the record file
 * with readIndex into chunks placed on a sample timeline, mixes overlapping chunks block by block
 * with mixSamples, and encodes AAC into an M4A container; if that fails or the result is too
 * large, it writes a downsampled WAV instead. Session fields are shared between caller threads and
 * executor tasks and are guarded by lock.
 */
package app.callflow.service;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.telteto.app.MainActivity;

import app.voice.DispatchRunnable;
import app.call.DaemonThreadFactory;
import app.callflow.state.ClockSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Records timestamped PCM frames into a temporary file and exports them as M4A,
 * falling back to a downsampled WAV file.
 */
public final class AudioRecorder {

    /** Maximum frame offset from the start of a recording. */
    private static final long MAX_MS  = 215_000L;
    private static final int SAMPLE_RATE = 24_000;
    private static final String TMP_NAME = "telteto_rec_tmp";
    private static final int ID_FAST = 1;

    /**
     * Size of a record header: one type byte, an 8-byte timestamp and a 4-byte payload length, 1 +
     * 8 + 4 = 13.
     */
    private static final int IDX_ENTRY = 13;
    /**
     * readIndex stops parsing at the first record whose payload length exceeds this, treating the
     * rest of the file as unusable.
     */
    private static final int MAX_PAYLOAD = 512_000;
    /**
     * Cap on the record file in bytes (24 × 1024 × 1024 = 25,165,824); enqueueFrame drops frames
     * that would pass it.
     */
    private static final int INDEX_LIMIT = 24 * 1024 * 1024;
    /**
     * Samples mixed per block; at 24 kHz this is 200 ms, and it divides evenly by both WAV
     * downsampling divisors.
     */
    private static final int BLOCK_SAMPLES = 4_800;
    /**
     * The MAX_MS window expressed in samples: 215,000 × 24,000 / 1000 = 5,160,000; chunk audio
     * past this point is never exported.
     */
    private static final long MAX_SAMPLES = MAX_MS * SAMPLE_RATE / 1000L;
    /**
     * Upper bound in bytes for either exported file; a larger M4A falls through to the WAV path,
     * and a larger WAV is deleted.
     */
    private static final int MAX_EXPORT_BYTES = 3_950_000;

    public final File directory;
    public final LongSupplier clock;
    /**
     * A single worker thread runs every queued task in submission order, which keeps record writes
     * ordered and lets stop and cleanup tasks run after all earlier writes.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(5));
    /**
     * Guards the session fields below; tasks on the executor and caller threads both read and
     * change them.
     */
    public final Object lock = new Object();

    /**
     * Stream for the current record file; closeStream flushes and clears it.
     */
    public DataOutputStream output;
    public File tmpFile;
    /**
     * Cleared before any stop or cleanup task is queued, so enqueueFrame rejects new frames even
     * while older writes are still pending.
     */
    public boolean recording;
    /**
     * sessionName gates incoming frames and recordedName gates export; discard clears both, while
     * stopping leaves recordedName so the recording can still be exported.
     */
    public String sessionName = "";
    public String recordedName = "";
    /**
     * Clock reading at startRecording; frame times are stored relative to it.
     */
    public long baseTime = 0L;
    /**
     * Bytes reserved for queued records, counted when a frame is accepted rather than when it is
     * written, so the INDEX_LIMIT check already includes pending writes.
     */
    public long bytesWritten = 0L;

    public AudioRecorder(MainActivity activity) {
        directory = new File(activity.getApplicationContext().getFilesDir(), TMP_NAME);
        clock = new ClockSource(1);
        // A rejected task is ignored, so construction never fails because of the executor.
        try { executor.execute(new CacheCleanupTask(this, 2)); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Accepts a frame only while recording a named session. Example: a 960-byte frame at 5,000 ms
     * past baseTime is queued with t = 5000 and adds 13 + 960 = 973 to bytesWritten.
     */
    public final void enqueueFrame(byte id, byte[] frame, long time) {
        // Frames shorter than one 16-bit sample are dropped.
        if (frame == null || frame.length < 2) return;
        String n; long t;
        synchronized (lock) {
            if (!recording || sessionName.isEmpty()) return;
            n = sessionName;
            // Times before baseTime clamp to 0 rather than going negative.
            t = Math.max(0L, time - baseTime);
            // Frames later than MAX_MS or that would push the file past INDEX_LIMIT are silently
            // dropped.
            if (t > MAX_MS || bytesWritten + frame.length + IDX_ENTRY + 3L > INDEX_LIMIT) return;
            bytesWritten += IDX_ENTRY + frame.length;
        }
        // The frame is copied because the write runs later on the executor; changes the caller
        // makes to its array afterwards do not reach the file.
        byte[] c = new byte[frame.length]; System.arraycopy(frame, 0, c, 0, frame.length);
        try { executor.execute(new RecordWriteTask(this, n, id, t, c)); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Not synchronized itself; every call shown here holds lock. A flush or close failure is
     * ignored, and output is cleared regardless.
     */
    public final void closeStream() {
        if (output != null) {
            try { output.flush(); output.close(); } catch (IOException ignored) {}
            output = null;
        }
    }

    /**
     * Blocks the caller for up to one second while the cleanup task runs. If that task times out,
     * fails or is rejected, the stream is closed and the temporary file deleted directly under
     * lock instead.
     */
    public final void discard() {
        synchronized (lock) {
            recording = false;
            sessionName = ""; recordedName = "";
        }
        try { executor.submit(new CacheCleanupTask(this, 0)).get(1000, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) {
            synchronized (lock) {
                closeStream();
                if (tmpFile != null) { tmpFile.delete(); tmpFile = null; }
            }
        }
    }

    /**
     * Lets a checked exception leave a method that does not declare it; callers write throw
     * rethrowUnchecked(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Reads the record file: each record is a type byte, a timestamp in ms, a payload length
     * and the 16-bit PCM payload. Type {@link #ID_FAST} payloads are stretched by 3/2.
     */
    public static PendingChunks readIndex(File f) throws IOException {
        // Any failure, including a checked IOException, is rethrown unchanged through
        // rethrowUnchecked.
        try {
            ArrayList<Chunk> out = new ArrayList<>();
            long min = Long.MAX_VALUE, len = f.length();
            try (DataInputStream s = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 32768))) {
                long pos = 0;
                // Only starts a record when a full header still fits in the file length measured
                // before reading.
                while (pos + IDX_ENTRY <= len) {
                    byte id = s.readByte(); long t = s.readLong(); int n = s.readInt();
                    // Stops at an odd, empty, oversized or truncated payload and keeps the chunks
                    // parsed before it.
                    if (n <= 0 || (n & 1) != 0 || n > MAX_PAYLOAD || pos + IDX_ENTRY + n > len) break;
                    pos += IDX_ENTRY;
                    if (t < min) min = t;
                    boolean fast = id == ID_FAST;
                    // Fast payloads are stretched by 3/2 in sample count. Example: n = 960 bytes
                    // is 480 samples, stored as 720; a slow chunk of the same size stays at 480.
                    // Offset and length still describe the raw bytes.
                    out.add(new Chunk(t, fast ? Math.max(1, (n / 2) * 3 / 2) : n / 2, pos, n, fast));
                    // skip may return 0 without reaching the end, so one byte is read to make
                    // progress; a read of -1 throws EOFException, which ends parsing.
                    for (long k = 0; k < n; ) {
                        long r = s.skip(n - k);
                        if (r <= 0) { if (s.read() < 0) throw new EOFException(); r = 1; }
                        k += r;
                    }
                    pos += n;
                }
            } catch (EOFException ignored) {}
            if (out.isEmpty()) return new PendingChunks(Collections.emptyList(), 0);
            // The earliest frame is placed 300 ms into the timeline unless it already lies within
            // the first 1,500 ms. Example: min = 2,000 gives base 1,700, so that frame starts at
            // 300 × 24 = 7,200 samples; min = 1,200 gives base 0.
            long base = min <= 1500L ? 0 : min
                    - 300;
            ArrayList<Chunk> near = new ArrayList<>(out.size());
            long endSample = 0, endFast = 0, endSlow = 0;
            for (Chunk c : out) {
                long ts = c.timestamp;
                int samples = c.samples;
                // Milliseconds since base are converted to a sample index at 24 kHz.
                long start = Math.max(0, (ts - base) * SAMPLE_RATE / 1_000L);
                // Chunks continue the previous one of their type unless they start later or far earlier.
                long timeline = c.fast ? start >= endFast || endFast - start >= 6000L ? start : endFast
                        : start >= endSlow || endSlow - start >= 6000L ? start : endSlow;
                // A chunk whose placed start reaches MAX_SAMPLES is dropped; one that crosses
                // it is cut short, while its offset and length stay whole.
                if (timeline < MAX_SAMPLES) {
                    int clipped = (int) Math.min(samples, MAX_SAMPLES - timeline);
                    near.add(new Chunk(timeline, clipped, c.offset, c.length, c.fast));
                    endSample = Math.max(endSample, timeline + clipped);
                }
                if (c.fast) {
                    // The end uses the full sample count, not the clipped one, so later chunks of
                    // this type still line up after a cut.
                    endFast = timeline + samples;
                } else {
                    endSlow = timeline + samples;
                }
            }
            // endSample is the furthest end among kept chunks and sets the length of the exported
            // audio.
            return new PendingChunks(near, endSample);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Sums every chunk overlapping samples [origin, origin + count) into an int accumulator, then
     * clamps the sum into shorts. Example: 30,000 + 10,000 = 40,000 is stored as 32,767. packed is
     * a reusable read buffer; a larger one is allocated when a payload does not fit.
     */
    public static void mixSamples(RandomAccessFile f, PendingChunks batch, long origin, int count,
            short[] shorts, byte[] packed) throws IOException {
        int[] values = new int[count];
        long end = origin + count;
        for (Chunk c : batch.chunks) {
            long at = c.timestamp, till = at + c.samples;
            if (till <= origin || at >= end) continue;
            // Each overlapping chunk's payload is read again from its file offset for every block
            // it touches.
            byte[] payload = packed.length >= c.length ? packed : new byte[c.length];
            f.seek(c.offset); f.readFully(payload, 0, c.length);
            int firstSample = (int) Math.max(origin, at);
            int lastSample = (int) Math.min(end, till);
            if (!c.fast) {
                for (long pos = firstSample; pos < lastSample; pos++) {
                    int byteIndex = (int) (pos - at) * 2;
                    if (byteIndex + 1 >= c.length) break;
                    // Samples are little-endian: the low byte is masked and the signed high byte
                    // is shifted, so bytes 0x00, 0x80 give -32768.
                    values[(int) (pos - origin)] += (short) ((payload[byteIndex] & 255)
                            | payload[byteIndex + 1] << 8);
                }
            } else {
                // Linear interpolation of the stretched payload.
                int source = c.length / 2;
                for (long pos = firstSample; pos < lastSample; pos++) {
                    // Output position p maps back to source position p × 2/3. Example: p = 4 gives
                    // 2.667, mixing source samples 2 and 3 with weight 0.667 on sample 3; p = 3
                    // gives exactly sample 2.
                    float sourceIndex = (int) (pos - at) * 2.0f / 3.0f;
                    // Both neighbours are clamped to the last source sample, so the stretched tail
                    // repeats it rather than reading past the payload.
                    int left = Math.min(source - 1, Math.max(0, (int) sourceIndex));
                    int right = Math.min(source - 1, left + 1);
                    int leftByte = left * 2;
                    short old = (short) ((payload[leftByte] & 255) | payload[leftByte + 1] << 8);
                    int rightByte = right * 2;
                    short next = (short) ((payload[rightByte] & 255) | payload[rightByte + 1] << 8);
                    values[(int) (pos - origin)] += Math.round(old + (next - old)
                            * (sourceIndex - left));
                }
            }
        }
        for (int i = 0; i < count; i++) shorts[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, values[i]));
    }

    /**
     * Stops recording, then exports only when label matches recordedName and the record file holds
     * more than 32 bytes; it returns null in every other case or when both formats fail.
     */
    public final FileKey exportAudio(File dir, String label) {
        stopRecording();
        File src;
        synchronized (lock) {
            if (label == null || !label.equals(recordedName) || tmpFile == null
                    || !tmpFile.isFile() || tmpFile.length() <= 32) return null;
            src = tmpFile;
        }
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The label is reduced to letters, digits, dot, underscore and hyphen, so "my call!"
        // becomes "mycall".
        String safe = label.trim().replaceAll("[^A-Za-z0-9._-]", "");
        PendingChunks batch;
        try { batch = readIndex(src); } catch (IOException ignored) { return null; }
        // Computed from the mixed timeline before the empty check; both returned file kinds carry
        // this same value.
        long duration = batch.endSample * 1_000L / SAMPLE_RATE;
        if (batch.endSample <= 0) return null;

        File m4a = new File(dir, safe + ".m4a");
        MediaCodec codec = null; MediaMuxer muxer = null; boolean started = false;
        boolean failed = false;
        try (RandomAccessFile rand = new RandomAccessFile(src, "r")) {
            MediaFormat fmt = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            fmt.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, 32_000);
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 9_600);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(m4a.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            short[] shorts = new short[BLOCK_SAMPLES];
            byte[] bytes = new byte[BLOCK_SAMPLES * 2];
            // Read buffer for chunk payloads, shared across all mixSamples calls.
            byte[] packed = new byte[65536];
            long cursor = 0;
            // available and read track the part of the current mixed block not yet copied into
            // encoder input.
            int available = 0, read = 0, trackId = -1;
            boolean byteEof = false, codecEos = false;
            while (!codecEos) {
                if (!byteEof) {
                    int inIndex = codec.dequeueInputBuffer(10_000);
                    if (inIndex >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inIndex);
                        in.clear();
                        int remaining = in.remaining();
                        int copied = 0;
                        // Fills the encoder input buffer from as many mixed blocks as it takes,
                        // mixing the next block only when the current one is used up.
                        while (copied < remaining) {
                            if (read >= available) {
                                if (cursor >= batch.endSample) break;
                                int take = (int) Math.min(BLOCK_SAMPLES, batch.endSample - cursor);
                                mixSamples(rand, batch, cursor, take, shorts, packed);
                                available = take * 2;
                                ByteBuffer.wrap(bytes, 0, available)
                                        .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                        .put(shorts, 0, take);
                                cursor += take;
                                read = 0;
                            }
                            int copy = Math.min(remaining - copied, available - read);
                            in.put(bytes, read, copy);
                            copied += copy; read += copy;
                        }
                        // Sample index of the first byte in this input buffer. Example: with
                        // 4,096-byte buffers, the first fill mixes 4,800 samples and leaves read =
                        // 4,096, giving 4,800 − 2,752 − 2,048 = 0; the next gives 2,048, a
                        // timestamp of 85,333 µs.
                        long sampleOffset = cursor - (available - read) / 2L - copied / 2L;
                        long ptsUs = sampleOffset * 1_000_000L / SAMPLE_RATE;
                        // End of stream is signalled with an empty buffer only once every sample
                        // has been mixed and queued.
                        if (copied == 0 && cursor >= batch.endSample) {
                            codec.queueInputBuffer(inIndex, 0, 0, Math.max(0, ptsUs),
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            byteEof = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, copied, Math.max(0, ptsUs), 0);
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10_000);
                // The muxer track can only be added once the encoder reports its output format,
                // and nothing is written before the muxer starts.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!started) {
                        trackId = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        started = true;
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Codec configuration data goes into the track format, not the sample stream,
                    // so it is given size 0 and not written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                    if (info.size > 0 && started && trackId >= 0) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(trackId, out, info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) codecEos = true;
                }
            }
        } catch (Exception ignored) {
            failed = true;
        } finally {
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} }
            // stop is called only on a started muxer; release always runs.
            if (muxer != null) { if (started) try { muxer.stop(); } catch (Exception ignored) {} try { muxer.release(); } catch (Exception ignored) {} }
        }
        // Any exception, or an empty or oversized M4A, sends export to the WAV path after the
        // partial M4A is deleted.
        if (!failed && m4a.isFile() && m4a.length() > 0 && m4a.length() <= MAX_EXPORT_BYTES) {
            return new FileKey(m4a, "audio/mp4", duration);
        }
        try { Files.deleteIfExists(m4a.toPath()); } catch (IOException ignored) {}

        File wav = new File(dir, safe + ".wav");
        // Up to 120 s (2,880,000 samples) is halved to 12 kHz; longer audio is cut to a third, 8
        // kHz.
        int divisor = batch.endSample <= 120L * SAMPLE_RATE
                ? 2 : 3;
        int rate = SAMPLE_RATE / divisor;
        // Caps the data at 1,974,978 samples, so 3,949,956 data bytes plus the 44-byte header
        // equals MAX_EXPORT_BYTES exactly.
        long samples = Math.min(batch.endSample / divisor, 1_974_978L);
        if (samples > 0) {
            int bytes = (int) (samples * 2);
            boolean complete = false;
            try (RandomAccessFile rand = new RandomAccessFile(src, "r");
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(wav), 16384)) {
                byte[] header = new byte[44];
                ByteBuffer fmt = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Canonical 44-byte RIFF header: PCM format 1, one channel, the chosen rate, byte
                // rate rate × 2, block align 2 and 16 bits per sample; the RIFF size is data bytes
                // + 36.
                fmt.put("RIFF".getBytes(StandardCharsets.US_ASCII)); fmt.putInt(bytes + 36);
                fmt.put("WAVE".getBytes(StandardCharsets.US_ASCII));
                fmt.put("fmt ".getBytes(StandardCharsets.US_ASCII)); fmt.putInt(16);
                fmt.putShort((short) 1); fmt.putShort((short) 1); fmt.putInt(rate);
                fmt.putInt(rate * 2); fmt.putShort((short) 2); fmt.putShort((short) 16);
                fmt.put("data".getBytes(StandardCharsets.US_ASCII)); fmt.putInt(bytes);
                out.write(header);
                short[] shorts = new short[BLOCK_SAMPLES];
                byte[] blob = new byte[65536];
                byte[] data = new byte[BLOCK_SAMPLES * 2];
                long cursor = 0, written = 0;
                while (cursor < batch.endSample && written < samples) {
                    int count = (int) Math.min(BLOCK_SAMPLES,
                            batch.endSample - cursor);
                    mixSamples(rand, batch, cursor, count, shorts, blob);
                    int bytesOut = 0;
                    // Downsample by keeping every divisor-th sample.
                    for (int i = 0; i < count && written < samples; i += divisor, written++) {
                        short v = shorts[i];
                        data[bytesOut++] = (byte) (v & 255);
                        data[bytesOut++] = (byte) ((v >> 8) & 255);
                    }
                    out.write(data, 0, bytesOut);
                    cursor += count;
                }
                out.flush();
                complete = true;
            } catch (Exception ignored) {
                complete = false;
            }
            // A WAV with no data past its header, or a failed write, is deleted, and null is
            // returned.
            if (complete && wav.isFile() && wav.length() > 44 && wav.length() <= MAX_EXPORT_BYTES) {
                return new FileKey(wav, "audio/wav", duration);
            }
        }
        try { Files.deleteIfExists(wav.toPath()); } catch (IOException ignored) {}
        return null;
    }

    /**
     * Only the last started session name counts, and only while its record file holds more than 32
     * bytes.
     */
    public final boolean hasRecording(String name) {
        if (name == null || name.trim().isEmpty()) return false;
        synchronized (lock) {
            return name.equals(recordedName) && tmpFile != null
                    && tmpFile.isFile() && tmpFile.length() > 32;
        }
    }

    public final void startRecording(String name) {
        if (name == null || name.trim().isEmpty()) return;
        String n = name.trim();
        // Names that reduce to the same filtered string share a record file path.
        File f = new File(directory, TMP_NAME + "_" + n.replaceAll("[^A-Za-z0-9._-]", "") + ".bin");
        synchronized (lock) {
            closeStream();
            // Starting a new session closes the old stream and deletes the previous record file,
            // so an unexported earlier recording is lost.
            if (tmpFile != null) { tmpFile.delete(); tmpFile = null; }
            sessionName = n; recordedName = n;
            // Frame times passed to enqueueFrame must come from the same clock for the offsets to
            // be meaningful.
            baseTime = clock.getAsLong(); bytesWritten = 0;
            tmpFile = f; recording = true;
            // Queued while holding lock, so this task is ahead of any frame accepted for the new
            // session on the single worker thread.
            try { executor.execute(new DispatchRunnable(this, f, n, 10)); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Returns at once if not recording; otherwise waits up to 1.5 s for the queued task, which
     * runs after every write already queued.
     */
    public final void stopRecording() {
        Future<?> future;
        synchronized (lock) {
            if (!recording) return;
            recording = false;
            try { future = executor.submit(new CacheCleanupTask(this, 1)); }
            catch (RuntimeException ignored) {
                // If the task cannot be queued, the stream is closed here instead and new frames
                // are shut out by clearing sessionName.
                synchronized (lock) { closeStream(); sessionName = ""; }
                return;
            }
        }
        try { future.get(1500, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) {}
    }
}
