/*
 * Checks the frequency database and the GRS features through the running application and the
 * DeviceTest helpers. Each test triggers an action, then waits until dt().fDB or a view field
 * shows the result. Several tests clear fDB.DB first, because hits stay in it for the whole
 * session.
 */
package com.evrifen.f100;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evrifen.f100.DeviceTest.run;
import static com.evrifen.f100.DeviceTest.status;
import static com.evrifen.f100.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

/** The frequency data: loading, updating, GRS hits, DB Hits tab, Memorize and the GRS Hits program. */
class DataTest {

    @BeforeAll
    static void setUp() throws Exception {
        start();
    }

    @AfterEach
    void stopAndWait() throws Exception {
        // Each test ends by stopping any program it may have started.
        stopRun();
    }

    @Test
    void startUpLoadsTheDatabase() throws Exception {
        waitFor(() -> dt().fDB.size() == 4);
        // Two entries hold 880, and both names come back comma separated, in file order.
        assertEquals("Example Calm, Example Focus", dt().fDB.names("880.0"));
        assertEquals("Example Sleep", dt().fDB.names("3.5"));
    }

    @Test
    void updateUnpacksTheArchiveAndLoadsTheDatabase() throws Exception {
        Path relax = data.resolve("Programs/Relax.frq");
        Files.delete(relax);
        click("updateFreqButton");
        // The archive holds seven files; the deleted Relax.frq is restored from it.
        waitFor(() -> status().startsWith("Frequencies updated: 7 files, 4 database entries."));
        assertTrue(Files.exists(relax));
        assertTrue(text("logText").contains("Updated frequencies"));

        Path cfg = home.resolve(".f100/f100.cfg");
        String saved = Files.readString(cfg);
        // Removing the updateurl value leads to the no-address message; finally restores the
        // config so later updates still work.
        Files.writeString(cfg, saved.replaceAll("updateurl=.*", ""));
        try {
            click("updateFreqButton");
            waitFor(() -> status().startsWith("No address to download the frequencies from."));
            assertTrue(status().contains("updateurl="), status());
            Files.writeString(cfg, "updateurl=" + home.resolve("missing.zip").toUri() + "\n");
            click("updateFreqButton");
            waitFor(() -> status().startsWith("Could not update the frequencies from"));
            assertTrue(status().contains("missing.zip"), status());
        } finally {
            Files.writeString(cfg, saved);
        }
    }

    @Test
    void grsHitsAreListedAndBuildAProgram() throws Exception {
        dt().fDB.DB.clear();
        System.setProperty("f101.grs", "880,10");
        run("duty 40\ndwell 1\n728\n880\n");
        // The flag turning on while 880 plays gives exactly one hit line.
        waitFor(() -> text("DBHitsTextArea").equals("880.0: Example Calm, Example Focus\n"));
        idle();
        // Channel A is at 0 here, so the hit is looked up by the channel B frequency, 10.0.
        run("program b\nbackfreq a 0.0 50\nduty 1\ndwell 1\n10\n");
        waitFor(() -> text("DBHitsTextArea").equals("10.0: Example Sleep\n"));
        idle();
        click("GRSHitsMenuItem");
        sync();
        // The built program has one block per recorded hit, in the order they were recorded.
        assertEquals("backfreq b 0.0 50.0\nduty 40.0\n880.0\n\n"
                + "program b\nbackfreq a 0.0 50\nduty 1.0\n10.0\n\n", text("textArea"));
    }

    @Test
    void grsHitsWithoutHitsSaysSo() throws Exception {
        dt().fDB.DB.clear();
        click("GRSHitsMenuItem");
        assertEquals("No GRS Hits!  ", answer(JOptionPane.OK_OPTION));
    }

    @Test
    void memorizeRecordsTheCurrentFrequencies() throws Exception {
        dt().fDB.DB.clear();
        run("duty 40\ndwell 30\nbackfreq b 95 20\n728\n");
        // Waits until the status shows channel A at 728 before memorizing, so the record holds
        // these values.
        waitFor(() -> status().contains("A    728.0"));
        click("memorizeButton");
        waitFor(() -> dt().fDB.DB.size() == 1);
        freqDB.freqDBRecord hit = dt().fDB.DB.get(0);
        assertEquals("728.0 40.0 95.0 20.0", hit.AFreq + " " + hit.ADuty + " " + hit.BFreq + " " + hit.BDuty);
    }
}
