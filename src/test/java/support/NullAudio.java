/*
 * Gives Java Sound one mixer that claims only a source-data-line format. Each getMixer call builds
 * a new NullMixer, and each getLine call on it hands out a new NullLine. The line keeps no
 * samples. Its write sleeps for as long as the bytes would take to play, which paces the writing
 * thread to real time. A running frame count stands in for the play position. Lines share nothing
 * but the constant format and info.
 */
package support;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * An audio output for test machines that have no sound device: the host's MIDI synthesizer plays
 * into it and the samples go nowhere, in real time. Registered for the tests through
 * META-INF/services.
 */
public final class NullAudio extends MixerProvider {
    /**
     * The empty braces make an anonymous subclass because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "plays into nothing", "1") {
    };
    /**
     * 44.1 kHz, 16-bit, stereo, signed, little-endian, so a frame is 4 bytes; it is also the
     * format a line starts with before being opened.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is not looked at; any call yields a fresh mixer.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new NullMixer();
    }

    private static final class NullMixer implements Mixer {
        private final Line.Info lineInfo = new DataLine.Info(SourceDataLine.class, FORMAT);

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {lineInfo}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return getSourceLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        /**
         * Only SourceDataLine requests count as supported, yet getLine below returns a NullLine
         * whatever info it is given.
         */
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public Line getLine(Line.Info info) { return new NullLine(); }
        /**
         * NOT_SPECIFIED tells callers there is no limit on lines.
         */
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * Reports open at all times; open and close above change nothing.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        /**
         * isControlSupported is false for every type, so asking for any control throws, as the
         * Line contract allows.
         */
        public Control getControl(Control.Type type) { throw new IllegalArgumentException(type.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    private static final class NullLine implements SourceDataLine {
        private AudioFormat format = FORMAT;
        private int bufferSize = 4096;
        private boolean open;
        private boolean running;
        /**
         * Frames accepted so far; nothing resets it, not even flush or close.
         */
        private long frames;

        /**
         * A size of 0 or less keeps the current buffer size (4096 at first), which is what the
         * shorter open overloads pass.
         */
        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            if (bufferSize > 0) this.bufferSize = bufferSize;
            open = true;
        }
        public void open(AudioFormat format) { open(format, 0); }
        public void open() { open(format, 0); }

        /** Takes the samples as fast as a sound card would play them. */
        public int write(byte[] b, int off, int len) {
            // Clamping to 1 keeps the divisions below valid when a format reports a frame size of
            // 0 or NOT_SPECIFIED (-1).
            int frameSize = Math.max(1, format.getFrameSize());
            frames += len / frameSize;
            try {
                // Example: 4096 bytes of 4-byte frames at 44100 Hz is 1024 frames, giving a sleep
                // of 1024 * 1000 / 44100 = 23 ms (truncated). A partial frame at the end is not
                // counted.
                Thread.sleep((long) (len / frameSize * 1000L / format.getSampleRate()));
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller; the bytes still count as taken.
                Thread.currentThread().interrupt();
            }
            return len;
        }

        /**
         * Returns at once, since write has already waited out the play time.
         */
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer free, so a writer never blocks on space; the sleep in
         * write is the only pacing.
         */
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        /**
         * Example: 44100 frames at 44100 Hz gives 1,000,000 microseconds.
         */
        public long getMicrosecondPosition() { return (long) (frames * 1000000L / format.getSampleRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException(type.toString()); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
