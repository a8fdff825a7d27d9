// A stand-in for the audio device that this machine lacks: a Java Sound mixer provider whose
// SourceDataLine and Clip lines take the audio and drop it. It is on the classpath of the tests
// and of the start command only, never in the game's jar.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * One mixer whose SourceDataLine and Clip lines keep time as a real device would (a clip stops
 * after its length, a full line blocks its writer) and send OPEN, START, STOP and CLOSE events.
 * MIDI needs nothing more: the JDK's software synthesizer plays into a SourceDataLine of this
 * mixer, and its sequencer reports the end of each tune.
 */
public class NullMixerProvider extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("Null mixer", "stub", "Drops all audio", "1.0") {
  };

  static final NullMixer MIXER = new NullMixer();

  /** Delivers line events and ends clips, as the device's own thread would. */
  static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "null-audio");
      t.setDaemon(true);
      return t;
    }
  });

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != null && info != INFO) {
      throw new IllegalArgumentException("unknown mixer " + info);
    }
    return MIXER;
  }

  static final class NullMixer implements Mixer {

    static final Line.Info[] SOURCES = {
      new DataLine.Info(SourceDataLine.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED),
      new DataLine.Info(Clip.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED)
    };

    final List<Line> openLines = new ArrayList<Line>();

    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
      return SOURCES.clone();
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      List<Line.Info> found = new ArrayList<Line.Info>();
      for (Line.Info s : SOURCES) {
        if (info.getLineClass().isAssignableFrom(s.getLineClass())) {
          found.add(s);
        }
      }
      return found.toArray(new Line.Info[0]);
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      return getSourceLineInfo(info).length > 0;
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException("not supported: " + info);
      }
      AudioFormat format = null;
      int bufferSize = AudioSystem.NOT_SPECIFIED;
      if (info instanceof DataLine.Info) {
        DataLine.Info d = (DataLine.Info) info;
        if (d.getFormats().length > 0) {
          format = d.getFormats()[0];
        }
        bufferSize = d.getMaxBufferSize();
      }
      // a request for SourceDataLine, DataLine or Line gets a streaming line, one for Clip a clip
      if (info.getLineClass().isAssignableFrom(SourceDataLine.class)) {
        return new NullSourceLine(format, bufferSize);
      }
      return new NullClip(format);
    }

    public int getMaxLines(Line.Info info) {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public synchronized Line[] getSourceLines() {
      return openLines.toArray(new Line[0]);
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
      throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }

    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    public void open() {
    }

    public void close() {
    }

    public boolean isOpen() {
      // isOpen always reports true, and open and close do nothing. A Java Sound mixer's open state
      // follows its open and close calls.
      return true;
    }

    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("no controls");
    }

    /**
     * Listeners added to the mixer itself are dropped and never get events. A Java Sound mixer
     * sends its listeners OPEN and CLOSE events.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
  }

  /**
   * What both kinds of line share: format, open state, a play position that advances with the
   * clock while the line runs, and the listeners.
   */
  abstract static class NullLine implements DataLine {

    static final AudioFormat DEFAULT = new AudioFormat(44100f, 16, 2, true, false);

    final Class<?> lineClass;
    final List<LineListener> listeners = new ArrayList<LineListener>();
    AudioFormat format;
    int bufferSize;
    boolean open;
    boolean running;
    long startNanos;
    long startFrame;
    /** Counts stops and flushes, which end a blocked write. */
    int breaks;

    NullLine(Class<?> lineClass, AudioFormat format) {
      this.lineClass = lineClass;
      this.format = isSpecified(format) ? format : DEFAULT;
    }

    static boolean isSpecified(AudioFormat f) {
      return f != null && f.getSampleRate() > 0 && f.getChannels() > 0 && f.getSampleSizeInBits() > 0;
    }

    int frameSize() {
      int n = format.getFrameSize();
      return n > 0 ? n : Math.max(1, format.getChannels() * ((format.getSampleSizeInBits() + 7) / 8));
    }

    float frameRate() {
      float r = format.getFrameRate();
      return r > 0 ? r : format.getSampleRate();
    }

    /** Frames played so far; while running, the clock moves it on. */
    synchronized long position() {
      if (!running) {
        return startFrame;
      }
      return startFrame + (long) ((System.nanoTime() - startNanos) * (double) frameRate() / 1e9);
    }

    long nanosFor(long frames) {
      return (long) (frames * 1e9 / frameRate());
    }

    void send(final LineEvent.Type type) {
      final LineEvent event = new LineEvent(this, type, getLongFramePosition());
      final List<LineListener> copy;
      synchronized (this) {
        copy = new ArrayList<LineListener>(listeners);
      }
      EVENTS.execute(new Runnable() {
        public void run() {
          for (LineListener l : copy) {
            l.update(event);
          }
        }
      });
    }

    void opened(AudioFormat f, int size) {
      synchronized (this) {
        if (isSpecified(f)) {
          format = f;
        }
        bufferSize = size > 0 ? size : (int) frameRate() / 2 * frameSize();
        open = true;
        running = false;
        startFrame = 0;
      }
      synchronized (MIXER) {
        MIXER.openLines.add(this);
      }
      send(LineEvent.Type.OPEN);
    }

    public void close() {
      boolean wasRunning;
      synchronized (this) {
        if (!open) {
          return;
        }
        wasRunning = running;
        startFrame = position();
        running = false;
        open = false;
        notifyAll();
      }
      synchronized (MIXER) {
        MIXER.openLines.remove(this);
      }
      stopped();
      if (wasRunning) {
        send(LineEvent.Type.STOP);
      }
      send(LineEvent.Type.CLOSE);
    }

    public void start() {
      synchronized (this) {
        if (!open || running) {
          return;
        }
        startNanos = System.nanoTime();
        running = true;
        notifyAll();
      }
      started();
      send(LineEvent.Type.START);
    }

    public void stop() {
      synchronized (this) {
        if (!running) {
          return;
        }
        startFrame = position();
        running = false;
        breaks++;
        notifyAll();
      }
      stopped();
      send(LineEvent.Type.STOP);
    }

    /** Called after the line starts running. */
    void started() {
    }

    /** Called after the line stops running or closes. */
    void stopped() {
    }

    public synchronized boolean isOpen() {
      return open;
    }

    public synchronized boolean isRunning() {
      return running;
    }

    public boolean isActive() {
      return isRunning();
    }

    public AudioFormat getFormat() {
      return format;
    }

    public int getBufferSize() {
      return bufferSize;
    }

    public int getFramePosition() {
      return (int) getLongFramePosition();
    }

    public long getLongFramePosition() {
      return position();
    }

    public long getMicrosecondPosition() {
      return nanosFor(getLongFramePosition()) / 1000;
    }

    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }

    public Line.Info getLineInfo() {
      return new DataLine.Info(lineClass, format);
    }

    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("no controls");
    }

    public synchronized void addLineListener(LineListener listener) {
      listeners.add(listener);
    }

    public synchronized void removeLineListener(LineListener listener) {
      listeners.remove(listener);
    }
  }

  /** A streaming line: the writer blocks while its buffer is full, as with a real device. */
  static final class NullSourceLine extends NullLine implements SourceDataLine {

    final int requestedSize;
    long written;
    long bytesDropped;

    NullSourceLine(AudioFormat format, int bufferSize) {
      super(SourceDataLine.class, format);
      requestedSize = bufferSize;
    }

    public void open() {
      open(format, requestedSize);
    }

    public void open(AudioFormat f) {
      open(f, requestedSize);
    }

    /**
     * A Java Sound source line rejects a format that is not fully specified and a buffer size that
     * is not a whole number of frames. This stub takes both: an unspecified format keeps the
     * line's current one, and any size above zero is used as given.
     */
    public void open(AudioFormat f, int size) {
      if (isOpen()) {
        throw new IllegalStateException("line already open");
      }
      synchronized (this) {
        written = 0;
      }
      opened(f, size);
    }

    /** Frames played, which cannot run ahead of what was written. */
    synchronized long position() {
      return Math.min(super.position(), written / frameSize());
    }

    public int write(byte[] b, int off, int len) {
      if (len % frameSize() != 0) {
        throw new IllegalArgumentException("not a whole number of frames: " + len);
      }
      int done = 0;
      synchronized (this) {
        int breaksAtStart = breaks;
        while (open && done < len && breaks == breaksAtStart) {
          int room = available();
          if (room > 0) {
            int n = Math.min(room, len - done);
            written += n;
            bytesDropped += n;
            done += n;
            continue;
          }
          try {
            wait(running ? 5 : 50);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
      return done;
    }

    public synchronized int available() {
      if (!open) {
        return 0;
      }
      long queued = written - position() * frameSize();
      return (int) Math.max(0, bufferSize - queued);
    }

    public void drain() {
      synchronized (this) {
        while (open && running && position() * frameSize() < written) {
          try {
            wait(Math.max(1, nanosFor(written / frameSize() - position()) / 1000000));
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
    }

    public synchronized void flush() {
      long played = position();
      written = played * frameSize();
      breaks++;
      notifyAll();
    }

    void started() {
      // position() must not jump ahead over the time the line waited with an empty buffer
      synchronized (this) {
        startFrame = Math.min(startFrame, written / frameSize());
      }
    }

    /** Bytes taken and dropped since the line was made. */
    public synchronized long getBytesDropped() {
      return bytesDropped;
    }
  }

  /** A clip: holds its length, plays for that long (and its loops), then stops by itself. */
  static final class NullClip extends NullLine implements Clip {

    int frames;
    int loopStart;
    int loopEnd = -1;
    int loopsLeft;
    ScheduledFuture<?> end;

    NullClip(AudioFormat format) {
      super(Clip.class, format);
    }

    public void open() {
      throw new IllegalArgumentException("a clip opens with its data");
    }

    /**
     * Only bufferSize is kept, as a length in whole frames; data and offset are ignored. A size
     * that is not a whole number of frames, or a format that is not fully specified, passes
     * without error. A Java Sound clip would store the data and reject both.
     */
    public void open(AudioFormat f, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
      if (isOpen()) {
        throw new IllegalStateException("clip already open");
      }
      synchronized (this) {
        format = isSpecified(f) ? f : format;
        frames = bufferSize / frameSize();
        loopStart = 0;
        loopEnd = -1;
        loopsLeft = 0;
      }
      opened(f, bufferSize);
    }

    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = stream.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      open(stream.getFormat(), out.toByteArray(), 0, out.size());
    }

    public int getFrameLength() {
      return frames;
    }

    public long getMicrosecondLength() {
      return nanosFor(frames) / 1000;
    }

    /** The position within the clip; loops wrap it back to the loop start. */
    synchronized long position() {
      long p = super.position();
      int last = loopEnd < 0 ? frames - 1 : loopEnd;
      if (p <= last || loopsLeft == 0 || last < loopStart) {
        return Math.min(p, frames);
      }
      long span = last - loopStart + 1;
      return loopStart + (p - last - 1) % span;
    }

    public void setFramePosition(int frame) {
      boolean wasRunning;
      synchronized (this) {
        startFrame = Math.max(0, Math.min(frame, frames));
        startNanos = System.nanoTime();
        wasRunning = running;
      }
      if (wasRunning) {
        stopped();
        started();
      }
    }

    public void setMicrosecondPosition(long micros) {
      setFramePosition((int) (micros * frameRate() / 1e6));
    }

    public synchronized void setLoopPoints(int start, int endFrame) {
      if (start < 0 || start >= Math.max(frames, 1) || endFrame >= frames || (endFrame != -1 && endFrame < start)) {
        throw new IllegalArgumentException("bad loop points " + start + ", " + endFrame);
      }
      loopStart = start;
      loopEnd = endFrame;
    }

    public void loop(int count) {
      synchronized (this) {
        loopsLeft = count;
      }
      start();
    }

    public void drain() {
      while (isRunning()) {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }

    public synchronized void flush() {
    }

    public int available() {
      return 0;
    }

    void started() {
      long left;
      synchronized (this) {
        if (loopsLeft == LOOP_CONTINUOUSLY) {
          return;
        }
        int last = loopEnd < 0 ? frames - 1 : loopEnd;
        left = Math.max(0, frames - startFrame) + (long) loopsLeft * Math.max(0, last - loopStart + 1);
      }
      ScheduledFuture<?> f = EVENTS.schedule(new Runnable() {
        public void run() {
          stopAtEnd();
        }
      }, nanosFor(left), TimeUnit.NANOSECONDS);
      synchronized (this) {
        end = f;
      }
    }

    void stopped() {
      synchronized (this) {
        if (end != null) {
          end.cancel(false);
          end = null;
        }
      }
    }

    /** Reaching the end stops the clip and leaves its position at the end. */
    void stopAtEnd() {
      synchronized (this) {
        if (!running) {
          return;
        }
        running = false;
        startFrame = frames;
        loopsLeft = 0;
        end = null;
        notifyAll();
      }
      send(LineEvent.Type.STOP);
    }
  }
}
