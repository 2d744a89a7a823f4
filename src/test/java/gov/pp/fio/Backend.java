package gov.pp.fio;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/**
 * What the stand-in backend (stubs/servers) stored: each request in STORE/ENDPOINT/N/, its fields
 * in fields.properties and its files beside them. STORE is the fio.stub.dir system property.
 */
public final class Backend {

    public final Path folder;
    public final Properties fields;

    private Backend(Path folder, Properties fields) {
        this.folder = folder;
        this.fields = fields;
    }

    /** Waits for the request to ENDPOINT whose field has the value; the test's own request. */
    public static Backend received(String endpoint, String field, String value) {
        Backend[] found = new Backend[1];
        Screens.waitUntil(endpoint + " with " + field + "=" + value, () -> {
            found[0] = find(endpoint, field, value);
            return found[0] != null;
        });
        return found[0];
    }

    static Backend find(String endpoint, String field, String value) {
        Path dir = Paths.get(System.getProperty("fio.stub.dir"), endpoint);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> records = Files.list(dir)) {
            for (Path record : (Iterable<Path>) records::iterator) {
                Properties fields = new Properties();
                try (Reader in = Files.newBufferedReader(record.resolve("fields.properties"))) {
                    fields.load(in);
                } catch (IOException e) {
                    continue; // still being written
                }
                if (value.equals(fields.getProperty(field))) {
                    return new Backend(record, fields);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** The files that arrived with the request, by name. */
    public Map<String, byte[]> files() throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(folder)) {
            for (Path file : (Iterable<Path>) list::iterator) {
                if (!file.getFileName().toString().equals("fields.properties")) {
                    files.put(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
        }
        return files;
    }

    /** The bytes of the one file that arrived with the request. */
    public byte[] file() throws IOException {
        Map<String, byte[]> files = files();
        assertEquals(1, files.size());
        return files.values().iterator().next();
    }

    /** The SMS messages the stand-in gateway sent, one "NUMBERS\tMESSAGE" a line. */
    public static String outbox() throws IOException {
        Path outbox = Paths.get(System.getProperty("fio.stub.dir"), "outbox.txt");
        return Files.exists(outbox) ? new String(Files.readAllBytes(outbox), "UTF-8") : "";
    }
}
