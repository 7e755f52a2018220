/*
 * Plays the plugin host: starts the worker as a child process with the test class path, sends
 * framed requests naming the plugin below and checks the response frame and exit code.
 */
package soltenix.plugin.worker;

import org.junit.jupiter.api.Test;
import soltenix.plugin.contract.PluginHostV1;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-to-end tests of the worker process, unsupervised and supervised.
 */
final class PluginWorkerMainTest {
    /**
     * Runs the worker end to end as a separate JVM on this test's class path: it writes
     * length-prefixed JSON requests naming the nested Plugin, then compares the returned frame and
     * the exit status. Unsupervised calls close stdin after the bytes and read all of stdout.
     * Supervised runs first exchange a handshake and then send one frame. ID is 64 lowercase hex
     * characters, which decodeRequest requires.
     */
    static final String ID = "ab".repeat(32);
    /**
     * The start instant of this JVM, passed as the parent start in supervised arguments;
     * refusesAWrongParent swaps in EPOCH to force a mismatch.
     */
    static final Instant SELF_START = ProcessHandle.current().info().startInstant().orElseThrow();

    /** Echoes its input, or throws, outlives wallMillis or returns what Jackson cannot write. */
    public static final class Plugin implements Function<Object, Object> {
        public Object apply(Object input) {
            return switch (String.valueOf(input)) {
                case "throw" -> throw new IllegalStateException();
                // An Object with no properties, which the tests expect to end in an INVALID_OUTPUT
                // frame with exit 11.
                case "unwritable" -> new Object();
                case "sleep" -> {
                    // Twenty seconds is far past the 200 ms wallMillis used below, so the worker
                    // must give up before the plugin returns.
                    try { Thread.sleep(20_000); } catch (InterruptedException ignored) {}
                    yield input;
                }
                default -> input;
            };
        }
    }

    static String request(int wallMillis, String input) {
        // The input is spliced in raw, so it must already be JSON text; "\"throw\"" arrives as the
        // string throw, which String.valueOf matches.
        return "{\"invocationId\":\"" + ID + "\",\"plugin\":\"" + Plugin.class.getName()
                + "\",\"wallMillis\":" + wallMillis + ",\"input\":" + input + "}";
    }

    static String response(String status, String key, String value) {
        // The keys follow the insertion order of encode's LinkedHashMap (invocationId, status,
        // then key), with no spaces, so an exact string match works.
        return "{\"invocationId\":\"" + ID + "\",\"status\":\"" + status + "\",\"" + key + "\":" + value + "}";
    }

    static byte[] frame(String json, ByteOrder order) {
        byte[] payload = json.getBytes(UTF_8);
        // The prefix counts UTF-8 bytes, not chars. Unsupervised calls use big-endian, matching
        // readInt in readFrame.
        return ByteBuffer.allocate(4 + payload.length).order(order).putInt(payload.length).put(payload).array();
    }

    static Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PluginWorkerMain.class.getName()));
        command.addAll(List.of(args));
        // stderr is discarded instead of piped, so nothing has to drain it.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    static void awaitExit(Process worker, int exit) throws InterruptedException {
        // If the worker has not exited within 30 seconds, the assertion fails before exitValue is
        // asked.
        assertTrue(worker.waitFor(30, TimeUnit.SECONDS));
        assertEquals(exit, worker.exitValue());
    }

    /** Sends stdin unsupervised and returns the response frame's JSON, or "" when none came. */
    static String call(byte[] stdin, int exit) throws Exception {
        Process worker = start();
        // Closing stdin ends the worker's input; readAllBytes then returns once the worker closes
        // stdout.
        try (OutputStream out = worker.getOutputStream()) {
            out.write(stdin);
        }
        byte[] got = worker.getInputStream().readAllBytes();
        awaitExit(worker, exit);
        return got.length == 0 ? "" : new String(PluginHostV1.readFrame(new ByteArrayInputStream(got)), UTF_8);
    }

    static String call(String json, int exit) throws Exception {
        return call(frame(json, ByteOrder.BIG_ENDIAN), exit);
    }

    static String[] supervised(String nonce, Instant parentStart) {
        return new String[] {"--supervised", nonce, UUID.randomUUID().toString(),
                Long.toString(ProcessHandle.current().pid()), parentStart.toString(), "10000", "v1"};
    }

    @Test
    void answersOneRequest() throws Exception {
        String input = "{\"a\":[1,2.5,true,null,\"x\"]}";
        assertEquals(response("ok", "output", input), call(request(5_000, input), 0));
    }

    @Test
    void mapsFailuresToFramesAndExitCodes() throws Exception {
        String invalid = response("error", "error", "\"INVALID_INPUT\"");
        // wallMillis 0 is below decodeRequest's range of 1 to 17000, so the answer is
        // INVALID_INPUT with exit 10.
        assertEquals(invalid, call(request(0, "1"), 10));
        // $Missing names a nested class that Class.forName cannot find.
        assertEquals(invalid, call(request(5_000, "1").replace("$Plugin", "$Missing"), 10));
        // Truncated JSON gets exit 10 and no frame at all.
        assertEquals("", call("{\"invocationId\":", 10));
        // 100 nested arrays pass MAX_DEPTH 64: exit 12, no frame.
        assertEquals("", call("[".repeat(100) + "]".repeat(100), 12));
        assertEquals(response("error", "error", "\"INVALID_OUTPUT\""), call(request(5_000, "\"unwritable\""), 11));
        assertEquals(response("error", "error", "\"WORKER_FAILURE\""), call(request(5_000, "\"throw\""), 13));
        // The prefix promises 9 bytes but only 1 follows before end of input.
        assertEquals("", call(new byte[] {0, 0, 0, 9, '{'}, 14));
        // The prefix reads as 65537, one more than MAX_FRAME, so the frame is refused.
        assertEquals("", call(new byte[] {0, 1, 0, 1}, 14));
        Process deaf = start();
        // With stdout already closed, the WORKER_FAILURE answer cannot be written, so the exit is
        // 14 instead of 13.
        deaf.getInputStream().close();
        try (OutputStream out = deaf.getOutputStream()) {
            out.write(frame(request(5_000, "\"throw\""), ByteOrder.BIG_ENDIAN));
        }
        awaitExit(deaf, 14);
    }

    @Test
    void answersResourceLimitAfterWallMillis() throws Exception {
        assertEquals(response("error", "error", "\"RESOURCE_LIMIT\""), call(request(200, "\"sleep\""), 12));
    }

    @Test
    void answersItsParentAfterTheHandshake() throws Exception {
        String nonce = UUID.randomUUID().toString();
        Process worker = start(supervised(nonce, SELF_START));
        DataInputStream in = new DataInputStream(worker.getInputStream());
        // The worker speaks first: the nonce it was given, its own pid, then its start instant as
        // text.
        assertEquals(nonce, in.readUTF());
        assertEquals(worker.pid(), in.readLong());
        assertEquals(worker.info().startInstant().orElseThrow().toString(), in.readUTF());
        DataOutputStream out = new DataOutputStream(worker.getOutputStream());
        out.writeUTF(nonce);
        // This frame goes little-endian, yet an ok answer is still expected.
        out.write(frame(request(5_000, "[7]"), ByteOrder.LITTLE_ENDIAN));
        out.flush();
        assertEquals(response("ok", "output", "[7]"), new String(PluginHostV1.readFrame(in), UTF_8));
        awaitExit(worker, 0);
    }

    @Test
    void refusesAWrongParent() throws Exception {
        String nonce = UUID.randomUUID().toString();
        Process echoesWrong = start(supervised(nonce, SELF_START));
        new DataInputStream(echoesWrong.getInputStream()).readUTF();
        DataOutputStream out = new DataOutputStream(echoesWrong.getOutputStream());
        // Echoing a different UUID instead of the nonce fails the handshake.
        out.writeUTF(UUID.randomUUID().toString());
        out.flush();
        awaitExit(echoesWrong, 14);
        // Too few supervised arguments, and a parent start that does not match, each end with exit
        // 14.
        awaitExit(start("--supervised", nonce), 14);
        awaitExit(start(supervised(nonce, Instant.EPOCH)), 14);
    }
}
