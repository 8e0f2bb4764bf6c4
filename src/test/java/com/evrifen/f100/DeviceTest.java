/*
 * Drives the one shared application window through the Gui helpers to check the generator
 * commands: device info, running a program, stop, pause, hold, skip, repeat, copying files and
 * deleting the auto run program, plus the exit hook. Most tests queue clicks with invokeLater,
 * answer any dialog that follows, and poll the status text until the expected line shows. The
 * view's devThread, its curstate field and the properties f101.unplugged and f101.grs are shared
 * between tests. After each test they are reset and the view is waited on until idle.
 */
package com.evrifen.f100;

import java.io.File;
import java.nio.file.Files;
import java.util.EventObject;

import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.evrifen.f100.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

/** The generator's jobs through the view, devThread, SerialDevice and the stand-in generator. */
class DeviceTest {

    /**
     * Gui.start returns at once when the view already exists, so every test class shares one
     * application, launched with a config that sets repeat=2.
     */
    @BeforeAll
    static void setUp() throws Exception {
        start();
    }

    @AfterEach
    void stopAndWait() throws Exception {
        // Clears both generator properties so a test that unplugged the generator cannot leak that
        // into the next one. It presses Stop only while a run is on, then waits until running is
        // false and cmd and curstate are both 0.
        stopRun();
    }

    static String status() throws Exception {
        return text("statusTextArea");
    }

    /** Types the program and presses Run. */
    static void run(String program) throws Exception {
        click("newMenuItem");
        setText(program);
        click("runButton");
    }

    /**
     * Reads the count from the Device Info output by dropping the 10-character "Num files:"
     * prefix, so "Num files:    3" gives "    3", trimmed to 3.
     */
    static int numFiles() throws Exception {
        click("deviceInfoMenuItem");
        waitFor(() -> status().contains("Num files:"));
        String line = status().lines().filter(l -> l.startsWith("Num files:")).findFirst().get();
        // Clearing the status means the next call waits for fresh output instead of matching this
        // one at once.
        setText("statusTextArea", "");
        return Integer.parseInt(line.substring(10).trim());
    }

    @Test
    void deviceInfoShowsTheGeneratorOrSaysNoneIsConnected() throws Exception {
        // Emptied first so waitFor cannot match info text left by an earlier test.
        setText("statusTextArea", "");
        click("deviceInfoMenuItem");
        waitFor(() -> status().contains("Model:        F101"));
        assertTrue(status().contains("Serial:       65"), status());
        System.setProperty("f101.unplugged", "true");
        click("deviceInfoMenuItem");
        waitFor(() -> status().startsWith("No generator found."));
        // With no generator, the view must fall back to curstate 0. The private field is read by
        // reflection on the event thread.
        assertEquals(0, (int) onEdt(() -> field(view, "curstate")));
        System.clearProperty("f101.unplugged");
        // Cleared again so the wait below proves the generator is found after being missing, not
        // that old text remains.
        setText("statusTextArea", "");
        click("deviceInfoMenuItem");
        waitFor(() -> status().contains("Model:        F101"));
    }

    @Test
    void readsTakeNoMoreThanAskedAndLeaveTheRestForTheNext() throws Exception {
        // shares the stand-in port with the idle device thread, so it is left open for it
        SerialDevice device = new SerialDevice();
        // The port is not closed here because the idle device thread goes on using the same port.
        assertTrue(device.openPort());
        assertTrue(device.write(new byte[] {0, 1, 0, 1}, 4)); // device info, twice
        byte[] first = new byte[36], second = new byte[36];
        // The first reply is read in three pieces of 4, 16 and 16 bytes, 36 in all. Comparing it
        // with the second reply, read whole, shows that no piece took bytes belonging to the next
        // reply.
        assertTrue(device.read(first, 4));
        assertTrue(device.read(first, 4, 16, 100));
        assertTrue(device.read(first, 20, 16));
        assertTrue(device.read(second, 36));
        assertArrayEquals(second, first);
    }

    @Test
    void runShowsStatusAndGoesIdleAtTheEnd() throws Exception {
        run("duty 40\ndwell 1\n728\n880\n");
        // The row pads the channel to 5 characters and the frequency to 16, giving "A    728.0
        // 40.0".
        waitFor(() -> status().contains(String.format("%-5s%-16s%s\n", "A", "728.0", "40.0")));
        assertTrue(status().contains("Total time: 00:00:02"), status());
        assertTrue(status().contains("Remaining time: 00:00:0"), status());
        assertTrue(status().contains("Running line: 3"), status());
        waitFor(() -> status().contains("A    880.0") && status().contains("Running line: 4"));
        idle();
        assertFalse(onEdt(() -> ((javax.swing.AbstractButton) find(frame, "runButton")).isSelected()));
        // The program came from New and was never saved, so the log names it untitled.frq.
        assertTrue(text("logText").contains("Running untitled.frq"));
    }

    @Test
    void syntaxErrorIsShownWithItsLine() throws Exception {
        run("duty 40\ndwell 1\n728\nbogus line\n");
        waitFor(() -> status().contains("Syntax error line 4"));
        assertTrue(status().contains("bogus line"), status());
        idle();
    }

    @Test
    void bulbDutyOverTheLimitIsRefusedAndNothingSent() throws Exception {
        String log = text("logText");
        run("duty 30\n728\nduty 50\n880\n");
        String message = answer(JOptionPane.OK_OPTION);
        assertTrue(message.contains("Frequency value 880.0 on line 4 has a duty cycle of 50"), message);
        // Lets anything queued after the dialog run, so the checks below see whatever that would
        // have changed.
        sync();
        assertEquals(log, text("logText"));
        // An unchanged log, cmd 0 and running false together show that nothing reached the device
        // thread.
        assertEquals(0, dt().cmd);
        assertFalse(dt().running);
    }

    @Test
    void ionProWaveProgramsRunOnlyAfterConfirmation() throws Exception {
        File ion = home.resolve("Ion Pro Wave/Wave.frq").toFile();
        ion.getParentFile().mkdirs();
        Files.writeString(ion.toPath(), "duty 90\ndwell 1\n728\n");
        // The program is put under the Ion Pro Wave folder of the home directory and opened
        // through the home button's chooser.
        click("openHomeButton");
        choose(ion);
        waitFor(() -> text("textArea").startsWith("duty 90"));
        String log = text("logText");
        click("runButton");
        // Cancel must leave the log unchanged. Only the second Run, answered with Continue, starts
        // the program.
        assertTrue(answer("Cancel").contains("Ion Pro Wave program"));
        sync();
        assertEquals(log, text("logText"));
        click("runButton");
        answer("Continue");
        waitFor(() -> status().contains("A    728.0           90.0"));
    }

    @Test
    void runWithoutGeneratorSaysSoAndGoesIdle() throws Exception {
        System.setProperty("f101.unplugged", "true");
        run("duty 40\n728\n");
        waitFor(() -> status().startsWith("No generator found."));
        idle();
    }

    @Test
    void stopEndsTheRun() throws Exception {
        // A dwell of 30 seconds outlasts idle's 15-second wait, so reaching idle can only come
        // from the Stop button.
        run("duty 40\ndwell 30\n728\n");
        waitFor(() -> dt().running && status().contains("A    728.0"));
        click("stopButton");
        idle();
    }

    @Test
    void pauseAndHoldAreShownAsFlags() throws Exception {
        run("duty 40\ndwell 30\n728\n");
        waitFor(() -> status().contains("A    728.0"));
        click("pauseButton");
        waitFor(() -> status().contains("| Paused  |"));
        // The second press toggles pause off before hold is turned on, so the status must show
        // Hold with Paused gone.
        click("pauseButton");
        click("holdButton");
        waitFor(() -> status().contains("| Hold  |") && !status().contains("Paused"));
    }

    @Test
    void skipMovesToTheNextFrequency() throws Exception {
        run("duty 40\ndwell 30\n728\n880\n");
        waitFor(() -> status().contains("A    728.0"));
        click("skipButton");
        waitFor(() -> status().contains("A    880.0") && status().contains("Running line: 4"));
    }

    @Test
    void repeatRunsTheProgramTheConfiguredNumberOfTimes() throws Exception {
        click("repeatButton");
        try {
            run("duty 40\ndwell 1\n728\n");
            int runs = 0;
            boolean was = false;
            // Samples every 20 ms and counts each change of running from false to true. It stops
            // once the run flag, cmd and curstate all show idle, which a short gap between repeats
            // alone does not satisfy.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                boolean now = dt().running;
                if (now && !was) runs++;
                was = now;
                if (!now && dt().cmd == 0 && (int) onEdt(() -> field(view, "curstate")) == 0) break;
            }
            // Two runs, because the config written by Gui.start sets repeat=2.
            assertEquals(2, runs);
        } finally {
            // Turns repeat off again so later runs play once, and sync waits until that click has
            // landed.
            click("repeatButton");
            sync();
        }
    }

    /** Copies the files to the generator through File > Copy to FGen. */
    static void copy(File... files) throws Exception {
        // The menu item first shows a message, answered OK, and only then the file chooser.
        click("copy2FGenMenuItem");
        answer(JOptionPane.OK_OPTION);
        choose(files);
        waitFor(() -> status().startsWith("Copied " + files.length + " file(s)"));
    }

    @Test
    void copyToFGenWritesTheChosenFiles() throws Exception {
        int before = numFiles();
        File a = home.resolve("first.frq").toFile(), b = home.resolve("second.frq").toFile();
        Files.writeString(a.toPath(), "728\n");
        Files.writeString(b.toPath(), "880\n");
        copy(a, b);
        assertEquals(before + 2, numFiles());
        assertTrue(text("logText").contains("Copy to FGen: copied 2 file(s). First file is first.frq"));
    }

    @Test
    void deleteAutoRunRemovesItOrSaysNoneIsThere() throws Exception {
        File auto = home.resolve("autorun.frq").toFile();
        Files.writeString(auto.toPath(), "728\n");
        // Copies an auto run program first, so the first delete has something to remove and the
        // second finds none.
        copy(auto);
        int before = numFiles();
        click("delAutoRun");
        answer(JOptionPane.OK_OPTION);
        waitFor(() -> status().startsWith("The auto run program was deleted."));
        assertEquals(before - 1, numFiles());
        click("delAutoRun");
        answer(JOptionPane.OK_OPTION);
        waitFor(() -> status().startsWith("There is no auto run program on the generator."));
    }

    @Test
    void exitEndsTheDeviceThread() throws Exception {
        devThread shared = dt();
        // A thread of its own is installed so the exit listeners end it rather than the shared one
        // that later tests need.
        devThread own = new devThread();
        own.start();
        view.setdt(own);
        try {
            // Each listener's willExit is called directly, without really exiting the application.
            for (Application.ExitListener l : f100App.getApplication().getExitListeners()) l.willExit(new EventObject(this));
            own.join(5000);
            assertFalse(own.isAlive());
            assertEquals(0, own.cmd);
        } finally {
            // Puts the shared thread back even when an assertion fails.
            view.setdt(shared);
        }
    }
}
