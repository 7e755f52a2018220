/*
 * Version 1 of the contract between the plugin host and its worker: length-prefixed frames, the
 * JSON request that names a plugin class and its input, and the ok or error response. A plugin is
 * a java.util.function.Function with a public no-argument constructor.
 */
package soltenix.plugin.contract;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Frames, requests and responses of the host-worker protocol, version 1.
 */
public final class PluginHostV1 {
    public static final int MAX_FRAME = 64 * 1024;

    /** The errors a worker answers with. */
    public enum WorkerError { INVALID_INPUT, INVALID_OUTPUT, RESOURCE_LIMIT, WORKER_FAILURE }

    /** One decoded invocation: which plugin to run on which input, within wallMillis. */
    public record Request(String invocationId, String plugin, int wallMillis, Object input) {
        /** Creates the plugin through its public no-argument constructor and applies it. */
        @SuppressWarnings("unchecked")
        public Object evaluate() throws PluginException {
            Object instance;
            try {
                instance = Class.forName(plugin).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new PluginException(PluginException.Code.INVALID_INPUT, "Cannot create " + plugin);
            }
            if (!(instance instanceof Function<?, ?> f)) {
                throw new PluginException(PluginException.Code.INVALID_INPUT, plugin + " is not a Function");
            }
            return ((Function<Object, ?>) f).apply(input);
        }
    }

    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int size = data.readInt();
        if (size < 1 || size > MAX_FRAME) throw new IOException("Invalid worker frame size");
        byte[] bytes = new byte[size];
        data.readFully(bytes);
        return bytes;
    }

    public static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(payload.length);
        data.write(payload);
        data.flush();
        // A PrintStream such as System.out swallows write errors; they surface here instead.
        if (out instanceof PrintStream print && print.checkError()) {
            throw new IOException("Cannot write the worker frame");
        }
    }

    public static Request decodeRequest(byte[] payload) throws PluginException {
        if (BoundedJson.parse(payload) instanceof Map<?, ?> m
                && m.get("invocationId") instanceof String id && id.matches("[0-9a-f]{64}")
                && m.get("plugin") instanceof String plugin
                && m.get("wallMillis") instanceof Integer wall && wall >= 1 && wall <= 17_000
                && m.containsKey("input")) {
            return new Request(id, plugin, wall, m.get("input"));
        }
        throw new PluginException(PluginException.Code.INVALID_INPUT, "Invalid request");
    }

    public static byte[] encodeOk(String invocationId, Object output) throws PluginException {
        return encode(invocationId, "ok", "output", output);
    }

    public static byte[] encodeError(String invocationId, WorkerError error) throws PluginException {
        return encode(invocationId, "error", "error", error.name());
    }

    private static byte[] encode(String id, String status, String key, Object value) throws PluginException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("invocationId", id);
        body.put("status", status);
        body.put(key, value);
        try {
            byte[] bytes = BoundedJson.MAPPER.writeValueAsBytes(body);
            if (bytes.length <= MAX_FRAME) return bytes;
        } catch (JsonProcessingException ignored) {}
        throw new PluginException(PluginException.Code.INVALID_OUTPUT, "Cannot write the response");
    }

    private PluginHostV1() {}
}
