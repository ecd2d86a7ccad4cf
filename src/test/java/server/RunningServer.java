package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Runs the content server's stand-in for a test on a free port of this machine and points the app at it (the system
 * property ymk.server.url); afterwards the server stops and the property is cleared. It answers from a copy of its
 * content folder, which a test may change ({@link #file}).
 */
public final class RunningServer extends ExternalResource {
    private Path folder;
    private ContentServer server;

    @Override
    protected void before() throws Throwable {
        // Tests change files in this copy, so the shared content folder stays as it is.
        folder = Files.createTempDirectory("content");
        Path from = ContentServer.contentFolder().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // The walk visits a folder before its contents, so each folder exists before files are
            // copied into it. The root itself gives an empty relative path, which resolves to the
            // copy's root.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = folder.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        // Port 0 takes any free port; the URL published below carries the port actually bound.
        server = ContentServer.start("127.0.0.1", 0, folder.toFile());
        System.setProperty(ContentServer.URL_PROPERTY, server.getUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(ContentServer.URL_PROPERTY);
        server.stop();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order deletes a folder's contents before the folder. A file that fails to
            // delete is skipped without an error.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The file at the path in this server's content folder. */
    public File file(String path) {
        // The file need not exist yet; a test may create it here.
        return folder.resolve(path).toFile();
    }
}
