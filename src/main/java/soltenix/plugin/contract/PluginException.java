/*
 * The checked failure of the plugin contract. Its code tells the worker which error to answer
 * with: bad input, output that cannot be written, or a limit that was passed.
 */
package soltenix.plugin.contract;

/**
 * A contract failure with the code that the worker maps to its answer and exit code.
 */
public final class PluginException extends Exception {
    /** What went wrong, as far as the caller of the plugin is concerned. */
    public enum Code { INVALID_INPUT, INVALID_OUTPUT, LIMIT_EXCEEDED }

    private final Code code;

    public PluginException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public Code code() {
        return code;
    }
}
