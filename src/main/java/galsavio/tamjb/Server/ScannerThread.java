package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.Backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans files for database.
 */
public class ScannerThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ScannerThread.class);

    private final int interval;
    private final Backend backend;
    private AudioFileVisitor visitor;
    public ScannerThread(Backend backend, int interval) {
        this.backend = backend;
        this.visitor = null;
        // Rescan delay in milliseconds between full walks.
        this.interval = interval;
    }

    @Override
    public void run() {
        long delay = 0;
        Path noRoot = Paths.get("");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The first pass runs at once (delay 0); later passes wait delay milliseconds.
                Thread.sleep(delay);
                Path root = backend.getScanRoot();
                // A root equal to the empty path rechecks after 10 seconds; a root that cannot be
                // walked throws IOException and also retries after 10 seconds.
                if (root.equals(noRoot)) {
                    // Root is the empty path; check again later
                    delay = 10000;
                    continue;
                } else {
                    visitor = new AudioFileVisitor(backend, root);
                    Files.walkFileTree(root, visitor);
                    delay = interval;
                }
            } catch (IOException e) {
                delay = 10000;
                log.error("File scanner caught exception", e);
            } catch (InterruptedException e) {
                // sleep clears the interrupt flag; restore it and leave the loop so stop() can
                // join this thread.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
