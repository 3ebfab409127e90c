package com.synoza.appdialog;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import syncserver.SyncServer;

/**
 * The sync server stand-in on the port the bundled info.xml names, serving a copy of the bundled
 * web app as app "demoapp", with every file as old as the bundled version (so a check answers nop)
 * until a test changes one.
 */
public class ServerFixture extends ExternalResource {

    public static final long BUNDLED_VERSION = 1785542400000L; // 20260801000000 UTC

    private final TemporaryFolder folder = new TemporaryFolder();
    public SyncServer server;
    public File app;
    private boolean stopped;

    @Override
    protected void before() throws Throwable {
        folder.create();
        app = folder.newFolder("demoapp");
        File[] files = new File("src/main/assets/app").listFiles();
        for (File file : files) {
            File copy = new File(app, file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setLastModified(BUNDLED_VERSION);
        }
        server = new SyncServer(folder.getRoot(), 8765);
        server.start();
    }

    /** The server goes away, as when it cannot be reached. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            server.stop();
        }
    }

    @Override
    protected void after() {
        stop();
        folder.delete();
    }

    /** Adds or changes a file of the app on the server, newer than the bundled version. */
    public File write(String name, String text) throws IOException {
        File file = new File(app, name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /** Writes the settings of demoapp.properties, e.g. "landingPage=page2.html\nforce=Y". */
    public void settings(String properties) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getParentFile(), "demoapp.properties"))) {
            writer.write(properties);
        }
    }
}
