/*
 * Runs one plugin invocation in its own process: it reads one framed request from standard input,
 * evaluates it, writes one framed response to standard output and ends with Runtime.halt, whose
 * exit code gives the outcome. With arguments, main first runs a handshake with the parent and
 * starts a lease thread. Setting the shared permitted flag switches run to the little-endian frame
 * reader and the lease to its longer limit. The main thread and the wall-clock watchdog may both
 * try to answer, so finish serialises them on emitLock. A failed handshake, or an IOException
 * while reading or writing, ends with exit code 14.
 */
package soltenix.plugin.worker;

import soltenix.plugin.contract.BoundedJson;
import soltenix.plugin.contract.PluginException;
import soltenix.plugin.contract.PluginHostV1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Entrypoint for the plugin worker process.
 */
public final class PluginWorkerMain {
    /**
     * Guards emitted and emittedExit so the main thread and the watchdog cannot both write a
     * response.
     */
    private final Object emitLock = new Object();
    private boolean emitted;
    private int emittedExit;
    /**
     * Set only after the parent echoes the nonce; volatile because the lease thread reads it to
     * choose its time limit.
     */
    private static volatile boolean permitted;

    public static void main(String[] args) {
        if (args.length != 0) {
            supervise(args);
        }
        new PluginWorkerMain().run();
    }

    private static void supervise(String[] args) {
        try {
            // Needs exactly seven arguments: flag, nonce, a second UUID, parent pid, parent start
            // instant, limit in milliseconds and protocol tag; any parse failure lands in the
            // catch and halts with 14.
            if (args.length != 7 || !args[0].equals("--supervised")) throw new IOException();
            String nonce = UUID.fromString(args[1]).toString();
            UUID.fromString(args[2]);
            long parentPid = Long.parseLong(args[3]);
            Instant parentStart = Instant.parse(args[4]);
            long maxMillis = Long.parseLong(args[5]);
            if (maxMillis < 1 || maxMillis > 17_000 || !args[6].equals("v1")) throw new IOException();

            long began = System.nanoTime();
            // Halts the worker once the parent is gone or the lease time has run out.
            Thread lease = new Thread(() -> {
                while (true) {
                    Optional<ProcessHandle> parent = ProcessHandle.of(parentPid);
                    // Checking the start instant as well as the pid stops a new process that
                    // reused the pid from passing as the parent. Before the handshake completes
                    // the limit is 10,000 ms, afterwards maxMillis, which is at most 17,000.
                    if (parent.isEmpty()
                            || !parent.get().isAlive()
                            || parent.get().info().startInstant().filter(parentStart::equals).isEmpty()
                            || System.nanoTime() - began
                                    > TimeUnit.MILLISECONDS.toNanos(permitted ? maxMillis : 10_000L)) {
                        Runtime.getRuntime().halt(14);
                    }
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException ignored) {
                        Runtime.getRuntime().halt(14);
                    }
                }
            }, "plugin-parent-lease");
            lease.setDaemon(true);
            lease.start();

            // The worker writes the nonce, its own pid and its own start instant, then blocks
            // until the parent sends the same nonce back.
            DataOutputStream out = new DataOutputStream(System.out);
            out.writeUTF(nonce);
            out.writeLong(ProcessHandle.current().pid());
            out.writeUTF(ProcessHandle.current().info().startInstant().orElseThrow().toString());
            out.flush();
            DataInputStream in = new DataInputStream(System.in);
            if (!nonce.equals(in.readUTF())) throw new IOException();
            permitted = true;
        } catch (Throwable ignored) {
            Runtime.getRuntime().halt(14);
        }
    }

    private static byte[] readSupervisedFrame() throws IOException {
        // Four-byte little-endian length prefix.
        long size = 0;
        // For example, bytes 0x10 0x00 0x00 0x00 give 16. The long accumulator keeps a top byte of
        // 0x80 or more positive, so such a size fails the 64 KiB check instead of wrapping.
        for (int i = 0; i < 4; i++) {
            int next = System.in.read();
            if (next < 0) throw new IOException("Truncated worker frame");
            size |= ((long) next) << (8 * i);
        }
        if (size < 1 || size > PluginHostV1.MAX_FRAME) throw new IOException("Invalid worker frame size");
        byte[] bytes = new byte[(int) size];
        new DataInputStream(System.in).readFully(bytes);
        return bytes;
    }

    private void run() {
        String id = null;
        try {
            byte[] payload = permitted ? readSupervisedFrame() : PluginHostV1.readFrame(System.in);
            Object parsed = BoundedJson.parse(payload);
            // The id is taken from the raw JSON before full decoding, so an error frame can still
            // name the invocation if decodeRequest throws; only 64 lowercase hex characters are
            // accepted.
            Object candidate = parsed instanceof Map<?, ?> m ? m.get("invocationId") : null;
            if (candidate instanceof String s && s.matches("[0-9a-f]{64}")) id = s;
            PluginHostV1.Request request = PluginHostV1.decodeRequest(payload);
            if (permitted) {
                // Any byte, end of stream or read error on stdin after the request halts with 14,
                // so the parent closing the pipe ends the worker.
                Thread eof = new Thread(() -> {
                    try { System.in.read(); } catch (IOException ignored) {}
                    Runtime.getRuntime().halt(14);
                }, "plugin-parent-eof");
                eof.setDaemon(true);
                eof.start();
            }
            id = request.invocationId();
            // If evaluate has not returned after wallMillis, this thread answers with
            // RESOURCE_LIMIT, and finish lets the first caller win.
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(request.wallMillis());
                    finishError(request.invocationId(), PluginHostV1.WorkerError.RESOURCE_LIMIT);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "plugin-wall-clock");
            watchdog.setDaemon(true);
            watchdog.start();
            finish(PluginHostV1.encodeOk(id, request.evaluate()), 0);
        } catch (IOException malformed) {
            Runtime.getRuntime().halt(14);
        } catch (PluginException pe) {
            PluginHostV1.WorkerError error = switch (pe.code()) {
                case INVALID_INPUT -> PluginHostV1.WorkerError.INVALID_INPUT;
                case INVALID_OUTPUT -> PluginHostV1.WorkerError.INVALID_OUTPUT;
                case LIMIT_EXCEEDED -> PluginHostV1.WorkerError.RESOURCE_LIMIT;
                default -> PluginHostV1.WorkerError.WORKER_FAILURE;
            };
            finishError(id, error);
        } catch (Throwable failure) {
            finishError(id, PluginHostV1.WorkerError.WORKER_FAILURE);
        }
    }

    private void finishError(String id, PluginHostV1.WorkerError error) {
        int exit = switch (error) {
            case INVALID_INPUT -> 10;
            case INVALID_OUTPUT -> 11;
            case RESOURCE_LIMIT -> 12;
            default -> 13;
        };
        try {
            // Without a known id no error frame is written, and the process still halts with the
            // mapped code.
            if (id != null) finish(PluginHostV1.encodeError(id, error), exit);
        } catch (IOException failed) {
            Runtime.getRuntime().halt(14);
        } catch (Throwable ignored) {}
        Runtime.getRuntime().halt(exit);
    }

    private void finish(byte[] payload, int exit) throws IOException, PluginException {
        synchronized (emitLock) {
            // A later caller writes nothing and halts with the first caller's code; halting inside
            // the lock means the second thread never writes.
            if (!emitted) {
                emitted = true;
                emittedExit = exit;
                PluginHostV1.writeFrame(System.out, payload);
                System.out.flush();
            }
            Runtime.getRuntime().halt(emittedExit);
        }
    }

    private PluginWorkerMain() {}
}
