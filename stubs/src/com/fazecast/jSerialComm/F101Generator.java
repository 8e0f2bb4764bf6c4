/*
 * STAND-IN: the in-memory F101 frequency generator behind the stand-in SerialPort (see README).
 * It reads the host's frames (byte 0 = 0, byte 1 = command, then the payload, big-endian), runs
 * program text on a clock of its own, keeps written files in memory and answers as the device
 * would. Its sensor fires while the current frequency is listed in the system property f101.grs.
 */
package com.fazecast.jSerialComm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class F101Generator {

    private static final int PAGE_SIZE = 256;
    private static final int PAGES = 2048;

    /** One frequency of a program: its line, clock window and the outputs of channels A and B. */
    private static class Step {
        int line;
        long startMs;
        long dwellMs;
        float freq;
        float[] out; // A frequency, A duty, B frequency, B duty
    }

    private ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private ByteBuffer toHost = ByteBuffer.allocate(0);
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private List<Step> steps = new ArrayList<>();
    private long totalMs;
    private int errorLine; // 0 = none
    private String errorText = "";
    private boolean running, paused, held;
    private long elapsedMs, lastTick;

    synchronized void clearLink() {
        fromHost.reset();
        toHost = ByteBuffer.allocate(0);
    }

    synchronized int available() {
        return toHost.remaining();
    }

    synchronized int send(byte[] b, int off, int len) {
        int n = Math.min(len, toHost.remaining());
        toHost.get(b, off, n);
        return n;
    }

    /** Takes bytes from the host and answers each frame that is complete. */
    synchronized void receive(byte[] b, int off, int len) {
        fromHost.write(b, off, len);
        ByteBuffer in = ByteBuffer.wrap(fromHost.toByteArray());
        while (in.remaining() >= 2) {
            int length = frameLength(in.duplicate());
            if (length < 0 || in.remaining() < length) break;
            ByteBuffer frame = in.slice();
            frame.limit(length);
            in.position(in.position() + length);
            answer(frame);
        }
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        fromHost.reset();
        fromHost.write(rest, 0, rest.length);
    }

    /** @return the whole frame's length, or -1 while its length is not known yet */
    private static int frameLength(ByteBuffer in) {
        int start = in.position();
        int code = in.get(start + 1);
        switch (code) {
            case 0x15: // wakeup
                return 5;
            case 2:
                return in.remaining() < 6 ? -1 : 6 + in.getInt(start + 2);
            case 6:
                if (in.remaining() < 3) return -1;
                int nameLength = in.get(start + 2) & 0xff;
                return in.remaining() < 7 + nameLength ? -1 : 7 + nameLength + in.getInt(start + 3 + nameLength);
            default:
                return 2;
        }
    }

    private void answer(ByteBuffer frame) {
        frame.get();
        int code = frame.get();
        ByteBuffer out = ByteBuffer.allocate(512);
        tick();
        switch (code) {
            case 1:
                deviceInfo(out);
                break;
            case 2:
                byte[] text = new byte[frame.getInt()];
                frame.get(text);
                start(new String(text, StandardCharsets.ISO_8859_1));
                out.put((byte) 0);
                break;
            case 3:
                running = false;
                errorLine = 0;
                out.put((byte) 0);
                break;
            case 4:
                if (running) {
                    Step step = current();
                    elapsedMs = step.startMs + step.dwellMs;
                    tick();
                }
                out.put((byte) 0);
                break;
            case 5:
                held = !held;
                out.put((byte) 0);
                break;
            case 7:
                paused = !paused;
                out.put((byte) 0);
                break;
            case 6:
                byte[] name = new byte[frame.get() & 0xff];
                frame.get(name);
                byte[] data = new byte[frame.getInt()];
                frame.get(data);
                out.put(store(new String(name, StandardCharsets.ISO_8859_1), data) ? (byte) 0 : (byte) 1);
                break;
            case 9:
                status(out);
                break;
            case 10:
                out.put(files.remove("autorun.frq") != null ? (byte) 0 : (byte) 1);
                break;
            default: // the wakeup and unknown frames get no answer
                return;
        }
        out.flip();
        ByteBuffer joined = ByteBuffer.allocate(toHost.remaining() + out.remaining());
        joined.put(toHost).put(out).flip();
        toHost = joined;
    }

    private static int pages(byte[] data) {
        return Math.max(1, (data.length + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private int usedPages() {
        int used = 0;
        for (byte[] data : files.values()) used += pages(data);
        return used;
    }

    private boolean store(String name, byte[] data) {
        byte[] old = files.get(name);
        int free = PAGES - usedPages() + (old == null ? 0 : pages(old));
        if (pages(data) > free) return false;
        files.put(name, data);
        return true;
    }

    private void deviceInfo(ByteBuffer out) {
        out.putInt(6).putInt(0xF101).putInt(32768).putInt(20261201);
        out.putShort((short) 0).putShort((short) 16).putShort((short) 0x2B1D).putShort((short) 0x5A17);
        out.putShort((short) usedPages()).putShort((short) 101).putShort((short) files.size()).putShort((short) (PAGES - usedPages()));
        out.put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 3);
    }

    /** Reads the program up to its first bad line; the run ends with a syntax error there. */
    private void start(String program) {
        steps = new ArrayList<>();
        totalMs = 0;
        errorLine = 0;
        errorText = "";
        float duty = 50;
        double dwell = 2;
        int channel = 0;
        float[] back = {0, 50, 0, 50};
        String[] lines = program.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.indexOf('#') >= 0) line = line.substring(0, line.indexOf('#'));
            String[] words = line.trim().toLowerCase().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                switch (words[0]) {
                    case "duty":
                        duty = Float.parseFloat(words[1]);
                        break;
                    case "dwell":
                        dwell = Double.parseDouble(words[1]);
                        break;
                    case "program":
                        channel = channel(words[1]);
                        break;
                    case "backfreq":
                        int c = channel(words[1]);
                        back[2 * c] = Float.parseFloat(words[2]);
                        back[2 * c + 1] = Float.parseFloat(words[3]);
                        break;
                    default:
                        if (words.length > 1) throw new IllegalArgumentException(line);
                        Step step = new Step();
                        step.line = i + 1;
                        step.freq = Float.parseFloat(words[0]);
                        step.out = back.clone();
                        step.out[2 * channel] = step.freq;
                        step.out[2 * channel + 1] = duty;
                        step.startMs = totalMs;
                        step.dwellMs = (long) (dwell * 1000);
                        totalMs += step.dwellMs;
                        steps.add(step);
                }
            } catch (RuntimeException e) {
                errorLine = i + 1;
                errorText = lines[i].trim();
                break;
            }
        }
        running = true;
        paused = false;
        held = false;
        elapsedMs = 0;
        lastTick = System.currentTimeMillis();
        tick();
    }

    private static int channel(String word) {
        if (word.equals("a")) return 0;
        if (word.equals("b")) return 1;
        throw new IllegalArgumentException(word);
    }

    /** Moves the clock on, unless paused or held, and ends the run after its last frequency. */
    private void tick() {
        long now = System.currentTimeMillis();
        if (running && !paused && !held) elapsedMs += now - lastTick;
        lastTick = now;
        if (running && elapsedMs >= totalMs) running = false;
    }

    private Step current() {
        Step found = steps.get(0);
        for (Step step : steps) {
            if (step.startMs <= elapsedMs) found = step;
        }
        return found;
    }

    private boolean sensorFires(float freq) {
        for (String listed : System.getProperty("f101.grs", "").split(",")) {
            try {
                if (Float.parseFloat(listed.trim()) == freq) return true;
            } catch (NumberFormatException e) {
            }
        }
        return false;
    }

    private void status(ByteBuffer out) {
        Step step = running ? current() : null;
        int status = running ? 0 : 1;
        if (paused) status |= 4;
        if (held) status |= 8;
        if (!running && errorLine > 0) status |= 2;
        float[] channels = step == null ? new float[] {0, 50, 0, 50} : step.out;
        byte[] msg = running ? new byte[0] : errorText.getBytes(StandardCharsets.ISO_8859_1);
        out.put((byte) status).putShort((short) 0xF101);
        out.putInt(step != null ? step.line : errorLine);
        out.putInt((int) ((totalMs + 999) / 1000));
        out.putInt(running ? (int) ((totalMs - elapsedMs + 999) / 1000) : 0);
        out.putFloat(channels[0]).putFloat(channels[2]).putFloat(0).putFloat(0).putFloat(0).putFloat(0);
        out.putFloat(channels[1]).putFloat(channels[3]).putFloat(50);
        out.put(step != null && sensorFires(step.freq) ? (byte) 1 : (byte) 0);
        out.put((byte) Math.min(msg.length, 255)).put(msg, 0, Math.min(msg.length, 255));
    }
}
