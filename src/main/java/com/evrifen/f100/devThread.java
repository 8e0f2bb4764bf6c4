/*
 * Runs a background loop that reads the shared cmd code, runs the matching handler and reports
 * back through stat1Block, devInfo and fDB, which the view reads. Each handler builds a frame,
 * sends it through transfer and turns the answer, or its absence, into fields or a text message.
 * Code 8 closes the port and ends the loop. An accepted program sets running, and status reads
 * then refresh the channel values, add GRS hits to fDB and clear running once the low status bit
 * is set.
 */
package com.evrifen.f100;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Talks to the F101 generator. The view sets cmd; the thread carries the command out and sets cmd
 * back to 0. While a program runs it asks the generator for its status about every 200 ms.
 */
public class devThread extends Thread {

    /**
     * Byte count of the fixed status part; its last byte gives the length of the message text that
     * follows it.
     */
    private static final int STATUS_LENGTH = 53;

    /**
     * Codes handled by doCommand, plus 8, which ends the thread. Both the view and this thread
     * write it, hence volatile.
     */
    volatile int cmd = 0;
    /**
     * deviceInfo sets this after every request, also when no generator answered.
     */
    volatile int result = 0; // 1 = device info ready
    /**
     * True from an accepted program until a status read fails or reports the low status bit set.
     */
    volatile boolean running = false;
    /**
     * Filled in place by readStatus and the handlers' messages; the view reads the same object.
     */
    StatusBlock stat1Block = new StatusBlock();
    /**
     * deviceInfo replaces this with a fully filled block rather than changing its fields one by
     * one.
     */
    DeviceInfoBlock devInfo = new DeviceInfoBlock();
    freqDB fDB = new freqDB();

    private final SerialDevice device = new SerialDevice();
    /**
     * Program text sent by command 2; setProg must be called before that command is set.
     */
    private String prog = "";
    /**
     * Files sent one per frame by command 6.
     */
    private File[] files = new File[0];

    public devThread() {
        super("devThread");
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    @Override
    public void run() {
        // Starting at 0 makes the first pass with running true read the status at once.
        long lastStatus = 0;
        while (true) {
            // Read once, so the dispatch and the reset below both compare against the same code
            // even if the view writes cmd meanwhile.
            int c = cmd;
            if (c == 8) {
                // end of the thread: the port is closed before cmd leaves 8
                device.closeF100(0);
                running = false;
                cmd = 0;
                return;
            }
            if (c != 0) {
                // Cleared so a message from an earlier command does not stay when this one sets
                // none.
                stat1Block.largeMsg = "";
                try {
                    doCommand(c);
                } catch (Exception e) {
                    // An exception from a handler, such as an IOException reading a file in
                    // copyFiles or loading the database, becomes the message instead of ending the
                    // thread.
                    stat1Block.largeMsg = "Error: " + e;
                }
                // a command the view set meanwhile stays for the next pass
                if (cmd == c) cmd = 0;
            }
            // Example: after a read at t = 1000 ms, a pass at 1180 skips and the first pass at
            // 1200 or later reads again.
            if (running && System.currentTimeMillis() - lastStatus >= 200) {
                lastStatus = System.currentTimeMillis();
                readStatus();
            }
            try {
                // This sleep sets how soon a new command code is picked up.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once; only command 8 closes the port before
                // leaving.
                return;
            }
        }
    }

    private void doCommand(int c) throws IOException {
        // Codes without a case, 0 included, do nothing.
        switch (c) {
            case 1:
                deviceInfo();
                break;
            case 2:
                runProgram();
                break;
            case 3: // stop
            case 4: // skip
            case 5: // hold
            case 7: // pause
                // These four send only the code and wait for a one-byte answer whose value is not
                // checked.
                if (transfer(frame(c, 0), new byte[1], 1) == null) noGenerator();
                break;
            case 6:
                copyFiles();
                break;
            case 10:
                deleteAutoRun();
                break;
            case 11:
                updateFrequencies();
                break;
            case 12: // memorize
                // Records the frequencies currently in stat1Block without talking to the
                // generator.
                fDB.DB.add(new freqDB.freqDBRecord(stat1Block));
                break;
            case 13:
                fDB.load(AppConstants.dbFile);
                break;
        }
    }

    private void noGenerator() {
        stat1Block.largeMsg = "No generator found.\nConnect the F101 to a USB port, switch it on and try again.";
    }

    /**
     * A host frame: byte 0 = 0, byte 1 = command code, then room for the payload (big-endian).
     */
    private static ByteBuffer frame(int code, int payloadLength) {
        // Example: runProgram with a 5-byte text asks for 4 + 5 payload bytes, 11 in all: 0, 2,
        // the length 5 as four big-endian bytes, then the text.
        ByteBuffer frame = ByteBuffer.allocate(2 + payloadLength);
        frame.put((byte) 0).put((byte) code);
        return frame;
    }

    /**
     * Sends a frame and reads len bytes of answer into answer. The port is opened when it is not
     * open, so a transfer after a failed one reopens it.
     *
     * @return the answer, or null when no generator answered
     */
    private byte[] transfer(ByteBuffer frame, byte[] answer, int len) {
        if (!device.open && !device.openPort()) return null;
        // capacity is the whole frame, because each frame is allocated to its exact size and
        // filled completely.
        if (!device.write(frame.array(), frame.capacity())) return null;
        if (!device.read(answer, len)) return null;
        return answer;
    }

    private void deviceInfo() {
        // The 36 answer bytes are four ints, eight shorts and four single bytes, read big-endian
        // in that order: 16 + 16 + 4.
        byte[] answer = transfer(frame(1, 0), new byte[36], 36);
        if (answer == null) {
            noGenerator();
        } else {
            ByteBuffer b = ByteBuffer.wrap(answer);
            DeviceInfoBlock info = new DeviceInfoBlock();
            info.features = b.getInt();
            info.magic = b.getInt();
            info.bootSize = b.getInt();
            info.date = b.getInt();
            info.globalError = b.getShort();
            info.bootPg = b.getShort();
            info.bootCRC = b.getShort();
            info.SBCRC = b.getShort();
            info.seqPagePtr = b.getShort();
            info.deviceSerial = b.getShort();
            info.numFiles = b.getShort();
            info.freePages = b.getShort();
            info.flashErrors = b.get();
            info.commErrors = b.get();
            info.bootCodeVer = b.get();
            info.f100SWVer = b.get();
            devInfo = info;
        }
        // also without a generator, so the view leaves its waiting state
        result = 1;
    }

    private void runProgram() {
        // getBytes uses the platform default charset; the byte count, not the character count,
        // goes into the length field.
        byte[] text = prog.getBytes();
        ByteBuffer frame = frame(2, 4 + text.length);
        frame.putInt(text.length).put(text);
        byte[] answer = transfer(frame, new byte[1], 1);
        if (answer == null) {
            noGenerator();
            return;
        }
        // A non-zero byte is a refusal, and running stays false.
        if (answer[0] != 0) {
            stat1Block.largeMsg = "The generator did not accept the program.";
            return;
        }
        // Clearing the hit text and the GRS flag lets the first GRS flag of this run count as a
        // new hit.
        stat1Block.trDBHits = "";
        stat1Block.GRSDetect = false;
        running = true;
        // Read right away rather than on the next timed pass, so the view sees the new run's
        // status.
        readStatus();
    }

    /**
     * Fills stat1Block from the generator's status. A GRS flag that turns on records a hit.
     */
    private void readStatus() {
        // the fixed part, then the message behind it, as long as its last byte says
        byte[] answer = transfer(frame(9, 0), new byte[STATUS_LENGTH + 255], STATUS_LENGTH);
        // The message length is the last fixed byte taken unsigned, 0 to 255; the buffer is sized
        // STATUS_LENGTH + 255 so the longest message fits behind the fixed part.
        if (answer == null || !device.read(answer, STATUS_LENGTH, answer[STATUS_LENGTH - 1] & 0xff)) {
            running = false;
            stat1Block.largeMsg = "Lost the connection to the generator.";
            return;
        }
        // Fixed layout: status byte, short, three ints, nine floats and the GRS byte, 1 + 2 + 12 +
        // 36 + 1 = 52 bytes, followed by the length byte.
        ByteBuffer b = ByteBuffer.wrap(answer);
        StatusBlock s = stat1Block;
        s.status = b.get();
        s.magic = b.getShort();
        s.linePtr = b.getInt();
        s.totalTime = b.getInt();
        s.remainTime = b.getInt();
        // String.valueOf turns 880f into "880.0", the text form fDB.names parses and the hit lines
        // show.
        s.chanAFreq = String.valueOf(b.getFloat());
        s.chanBFreq = String.valueOf(b.getFloat());
        s.chanCFreq = String.valueOf(b.getFloat());
        s.chanDFreq = String.valueOf(b.getFloat());
        s.chanEFreq = String.valueOf(b.getFloat());
        s.chanFFreq = String.valueOf(b.getFloat());
        s.chanADuty = String.valueOf(b.getFloat());
        s.chanBDuty = String.valueOf(b.getFloat());
        s.chanFDuty = String.valueOf(b.getFloat());
        // Only the value 1 counts as GRS on.
        boolean grs = b.get() == 1;
        s.msg = new String(answer, STATUS_LENGTH, answer[STATUS_LENGTH - 1] & 0xff);
        // Only a flag that turns on records a hit; while it stays on across reads, GRSDetect is
        // already true and nothing more is added.
        if (grs && !s.GRSDetect) {
            fDB.DB.add(new freqDB.freqDBRecord(s));
            // a channel A frequency of 0 means the program runs on channel B
            String freq = s.chanAFreq.startsWith("0") ? s.chanBFreq : s.chanAFreq;
            // Each hit appends a line such as "880.0: Name1, Name2", with the names fDB finds for
            // that frequency.
            s.trDBHits = s.trDBHits + freq + ": " + fDB.names(freq) + "\n";
        }
        s.GRSDetect = grs;
        // Example: status 0 or 2 keeps polling; 1 or 3 stops after this read.
        running = (s.status & 1) == 0;
    }

    private void copyFiles() throws IOException {
        int copied = 0;
        for (File file : files) {
            byte[] name = file.getName().getBytes();
            byte[] data = Files.readAllBytes(file.toPath());
            // Example: "a.frq" with 10 bytes of data gives a payload of 1 + 5 + 4 + 10 = 20 bytes,
            // 22 with the frame header.
            ByteBuffer frame = frame(6, 1 + name.length + 4 + data.length);
            frame.put((byte) name.length).put(name).putInt(data.length).put(data);
            byte[] answer = transfer(frame, new byte[1], 1);
            if (answer == null) {
                noGenerator();
                return;
            }
            // Stops at the first refused file; files already sent stay on the generator and the
            // message gives their count.
            if (answer[0] != 0) {
                stat1Block.largeMsg = "No room on the generator for " + file.getName() + ".\nCopied " + copied + " file(s).";
                return;
            }
            copied++;
        }
        stat1Block.largeMsg = "Copied " + copied + " file(s) to the generator.";
    }

    private void deleteAutoRun() {
        // Answer 0 means deleted; any other byte means there was nothing to delete.
        byte[] answer = transfer(frame(10, 0), new byte[1], 1);
        if (answer == null) noGenerator();
        else if (answer[0] == 0) stat1Block.largeMsg = "The auto run program was deleted.";
        else stat1Block.largeMsg = "There is no auto run program on the generator.";
    }

    /**
     * Downloads the zip archive at the config key updateurl, unpacks it into the frequencies
     * directory and loads the database.
     */
    private void updateFrequencies() {
        String cfgPath = System.getProperty("user.home") + "/.f100/f100.cfg";
        Properties cfg = new Properties();
        // A missing or unreadable config leaves cfg empty, which leads to the no-address message
        // below.
        try (InputStream in = new FileInputStream(cfgPath)) {
            cfg.load(in);
        } catch (IOException e) {
        }
        String url = cfg.getProperty("updateurl", "");
        if (url.isEmpty()) {
            stat1Block.largeMsg = "No address to download the frequencies from.\n"
                    + "Add the line  updateurl=<address of the data zip>  to " + cfgPath;
            return;
        }
        // The result message below replaces this one, so the view sees it only while the download
        // runs.
        stat1Block.largeMsg = "Downloading frequencies from " + url + " ...";
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry paths keep their folders under the frequencies directory, and missing
                // parents are created before each file is written.
                Path target = AppConstants.frequenciesDirectory.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry, so the
                // loop then continues with the next entry.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
            // Loaded inside the try, so a database that fails to load after unpacking also ends in
            // the error message.
            fDB.load(AppConstants.dbFile);
        } catch (IOException e) {
            stat1Block.largeMsg = "Could not update the frequencies from " + url + ":\n" + e;
            return;
        }
        // count holds file entries only; directory entries are not counted.
        stat1Block.largeMsg = "Frequencies updated: " + count + " files, " + fDB.size() + " database entries.";
    }
}
