package com.evrifen.f100;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The frequency database (one entry a line: Name,freq,freq,...) and the GRS hits recorded since
 * the program started.
 */
public class freqDB {

    /**
     * One GRS hit: channel A and B frequency and duty as the status showed them.
     */
    static class freqDBRecord {
        /**
         * Values as String.valueOf(float) wrote them, e.g. "728.0".
         */
        String AFreq;
        String ADuty;
        String BFreq;
        String BDuty;

        freqDBRecord(StatusBlock stat) {
            AFreq = stat.chanAFreq;
            ADuty = stat.chanADuty;
            BFreq = stat.chanBFreq;
            BDuty = stat.chanBDuty;
        }
    }

    /**
     * GRS hits, written by the device thread and read by the view.
     */
    List<freqDBRecord> DB = new CopyOnWriteArrayList<>();

    /**
     * Each entry holds the name at index 0 and its frequencies after it, untrimmed.
     */
    private List<String[]> entries = new ArrayList<>();

    /**
     * Replaces the database entries with those of the file. Blank and # lines are skipped.
     */
    void load(Path dbFile) throws IOException {
        List<String[]> loaded = new ArrayList<>();
        // ISO-8859-1 maps every byte to a character, so a line never fails to decode.
        for (String line : Files.readAllLines(dbFile, java.nio.charset.StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            loaded.add(line.split(","));
        }
        // Swapped in only after the whole file has been read, so a failed read keeps the old
        // entries.
        entries = loaded;
    }

    int size() {
        return entries.size();
    }

    /**
     * @return the names of the entries that hold the frequency, comma separated
     */
    String names(String freq) {
        // The frequencies are compared as numbers, so "880" in the file matches "880.0". A freq
        // that is not a number throws NumberFormatException.
        double f = Double.parseDouble(freq);
        StringBuilder names = new StringBuilder();
        for (String[] entry : entries) {
            for (int i = 1; i < entry.length; i++) {
                try {
                    // A field that is not a number is skipped, not treated as an error.
                    if (Double.parseDouble(entry[i].trim()) != f) continue;
                } catch (NumberFormatException e) {
                    continue;
                }
                if (names.length() > 0) names.append(", ");
                names.append(entry[0].trim());
                // Each entry adds its name at most once, even when it lists the frequency twice.
                break;
            }
        }
        return names.toString();
    }
}
