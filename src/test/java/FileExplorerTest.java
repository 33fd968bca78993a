/*
 * Checks uploadFile, downloadFile and downloadLargeFile against one ProjectServer, which is
 * started once for the class on a free port. The server's data folder holds project "alpha", and
 * token "secret" is granted only that project. The tests write their files straight into this
 * shared folder and check the answers, the stored bytes and the exceptions that refusals raise.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;
import Requests.Projects.FileExplorer;
import Requests.Projects.FileUpload;
import Requests.Projects.PermissionException;
import Requests.Projects.Project;
import Requests.Projects.ProjectOrFileNotFoundException;

import com.sun.net.httpserver.HttpServer;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileExplorer's three calls against the stand-in back end, ProjectServer, on a free port. */
class FileExplorerTest {

    private static final Token TOKEN = new Token("Bearer", "secret");
    private static final Project PROJECT = new Project("alpha");

    /**
     * The field is static, so JUnit fills it once before start runs, and every test shares the
     * folder.
     */
    @TempDir
    static Path data;
    private static HttpServer server;
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        // downloadLargeFileSavesTheBytesUnderABareName writes big.bin into alpha with Files.write,
        // which needs the folder to exist, and test order is not fixed.
        Files.createDirectories(data.resolve("alpha"));
        // Port 0 takes a free port, and "secret=alpha" grants token "secret" only project alpha.
        server = ProjectServer.start(0, data, "secret=alpha");
        host = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void uploadStoresTheFileUnderItsValidatedName(@TempDir Path local) throws Exception {
        Path file = Files.writeString(local.resolve("local.txt"), "uploaded");
        // The folder "docs/new" does not exist yet, and the name is expected back without its
        // accents, space or "!".
        FileUpload upload = FileExplorer.uploadFile(host, TOKEN, PROJECT, "docs/new", file.toString(), "Ação final!.txt");
        assertEquals("Acaofinal.txt", upload.getName());
        assertEquals("docs/new/Acaofinal.txt", new String(Base64.getDecoder().decode(upload.getId())));
        assertEquals("uploaded", Files.readString(data.resolve("alpha/docs/new/Acaofinal.txt")));
    }

    @Test
    void downloadAnswersAFilesTextAndAFoldersNames() throws Exception {
        Path folder = Files.createDirectories(data.resolve("alpha/reports/2026"));
        Files.writeString(folder.resolve("a.txt"), "Olá");
        Files.writeString(folder.resolve("b.txt"), "");
        assertEquals("Olá", FileExplorer.downloadFile(host, TOKEN, PROJECT, "reports/2026", "a.txt"));
        // A null name asks for the folder itself: the answer is its names sorted, one per line,
        // each ending in a newline, with the empty b.txt included.
        assertEquals("a.txt\nb.txt\n", FileExplorer.downloadFile(host, TOKEN, PROJECT, "reports/2026", null));
    }

    @Test
    void downloadLargeFileSavesTheBytesUnderABareName() throws Exception {
        byte[] bytes = new byte[300_000];
        // The generator is seeded, so the bytes are the same on every run.
        new Random(1).nextBytes(bytes);
        Files.write(data.resolve("alpha/big.bin"), bytes);
        // A bare name resolves against the working directory, and the finally block removes the
        // file even when an assertion fails.
        Path destination = Paths.get("big.bin");
        try {
            FileExplorer.downloadLargeFile(host, TOKEN, PROJECT, "root", "big.bin", "big.bin");
            assertArrayEquals(bytes, Files.readAllBytes(destination));
            // The data folder is an existing directory, so saving there is expected to fail with
            // an unchecked exception.
            assertThrows(UncheckedIOException.class, () -> FileExplorer.downloadLargeFile(host, TOKEN, PROJECT, "root", "big.bin", data.toString()));
        } finally {
            Files.deleteIfExists(destination);
        }
    }

    @Test
    void refusalsBecomeExceptions() throws Exception {
        String local = Files.writeString(data.resolve("local.txt"), "refused").toString();
        // Project beta is not granted to "secret", so the 403 answer becomes a
        // PermissionException.
        assertThrows(PermissionException.class, () -> FileExplorer.uploadFile(host, TOKEN, new Project("beta"), "root", local, "a.txt"));
        // Token "unknown" has no grant, so the 400 answer becomes an
        // InvalidLoginOrPasswordException.
        assertThrows(InvalidLoginOrPasswordException.class, () -> FileExplorer.downloadFile(host, new Token("Bearer", "unknown"), PROJECT, "root", "a.txt"));
        assertThrows(PermissionException.class, () -> FileExplorer.downloadFile(host, TOKEN, new Project("beta"), "root", "a.txt"));
        assertThrows(ProjectOrFileNotFoundException.class, () -> FileExplorer.downloadFile(host, TOKEN, PROJECT, "root", "missing.txt"));
        assertThrows(ProjectOrFileNotFoundException.class, () -> FileExplorer.downloadLargeFile(host, TOKEN, PROJECT, "root", "missing.txt", "unused.bin"));
    }
}
