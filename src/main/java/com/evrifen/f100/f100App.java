package com.evrifen.f100;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * The main class of the application: starts the device thread and shows the main frame.
 */
public class f100App extends SingleFrameApplication {

    @Override
    protected void startup() {
        // The device thread is started before the view is built and handed to it.
        devThread dt = new devThread();
        dt.start();
        f100View view = new f100View(this, dt);
        view.initFrame();
        // show() packs a frame that is not valid, which would undo the bounds initFrame set
        view.getFrame().validate();
        show(view);
    }

    public static f100App getApplication() {
        return Application.getInstance(f100App.class);
    }

    public static void main(String[] args) {
        launch(f100App.class, args);
    }

    /**
     * Reads a text file in the background.
     */
    public static class LoadTextFileTask extends Task<String, Void> {
        private final File file;

        public LoadTextFileTask(Application app, File file) {
            super(app);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        protected String doInBackground() throws IOException {
            // The whole file is read and decoded with the platform charset.
            return new String(Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Writes a text file in the background.
     */
    public static class SaveTextFileTask extends Task<Void, Void> {
        private final File file;
        private final String text;

        public SaveTextFileTask(Application app, File file, String text) {
            super(app);
            this.file = file;
            this.text = text;
        }

        public File getFile() {
            return file;
        }

        @Override
        protected Void doInBackground() throws IOException {
            // Creates the file or truncates it, and encodes the text with the platform charset.
            Files.write(file.toPath(), text.getBytes());
            return null;
        }
    }
}
