package com.evrifen.f100;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

/**
 * Constants regarding file I/O directories and shared data structures
 */
public class AppConstants {

    /**
     * Static fields initialize in textual order. appDirs must stay above dataDirectory, and
     * dataDirectory above the paths derived from it, or class loading fails with a
     * NullPointerException.
     */
    private static AppDirs appDirs = AppDirsFactory.getInstance();

    /**
     * Initializes the data directory as a real folder.
     */
    public static void initialize() {
        // makes sure that the data directory actually exists
        dataDirectory.toFile().mkdirs();
    }

    /**
     * Per-user application data directory.
     */
    private static Path dataDirectory = Paths.get(appDirs.getUserDataDir("evrifen", null, null));

    /**
     * Default directory for the generator waveforms.
     */
    public static Path frequenciesDirectory = dataDirectory.resolve("EvriFen Frequencies").toAbsolutePath();

    /**
     * Default directory for the HTML help files.
     */
    public static Path htmlDirectory = frequenciesDirectory.resolve("html");

    /**
     * Path to the database text file.
     */
    public static Path dbFile = frequenciesDirectory.resolve("truerifedb.txt");

    /**
     * <p>Takes a full path to a file and returns the path as relative to the frequencies directory. For the purposes
     * of this application, this means everything after the frequencies directory path.</p>
     *
     * <p>For example, if the input <code>absolutePath</code> is <code>/home/user/Documents/evrifen/app/other/file.txt
     * </code> and the frequencies directory is <code>/home/user/Documents/evrifen/app</code>, this will return
     * <code>"other/file.txt"</code>.</p>
     *
     * @param absolutePath Absolute path to a file.
     * @return <code>absolutePath</code> relative to the frequencies directory.
     */
    public static String relativeFileName(String absolutePath) {

        // Cuts by length. Example: directory "/d/f" (4 chars) and "/d/f/x/a.frq" gives
        // substring(5) = "x/a.frq". A path outside the frequencies directory is returned whole.
        int count = frequenciesDirectory.toString().length();
        if (!Paths.get(absolutePath).startsWith(frequenciesDirectory)) return absolutePath;
        String programPath = absolutePath.substring(count + 1);

        return programPath;
    }
}
