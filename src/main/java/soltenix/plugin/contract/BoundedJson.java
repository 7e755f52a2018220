/*
 * Parses one UTF-8 JSON document into plain values (Map, List, String, Number, Boolean, null)
 * with a bound on nesting. Nesting deeper than MAX_DEPTH fails with LIMIT_EXCEEDED; malformed
 * JSON, an empty document or content after the value fails with INVALID_INPUT. MAPPER is the one
 * mapper of the contract, which PluginHostV1 also writes with.
 */
package soltenix.plugin.contract;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

/**
 * JSON parsing with a fixed nesting bound.
 */
public final class BoundedJson {
    static final int MAX_DEPTH = 64;
    static final ObjectMapper MAPPER = JsonMapper.builder(JsonFactory.builder()
                    .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(MAX_DEPTH).build())
                    .build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    public static Object parse(byte[] json) throws PluginException {
        try {
            return MAPPER.readValue(json, Object.class);
        } catch (StreamConstraintsException deep) {
            throw new PluginException(PluginException.Code.LIMIT_EXCEEDED, deep.getOriginalMessage());
        } catch (IOException malformed) {
            throw new PluginException(PluginException.Code.INVALID_INPUT, malformed.getMessage());
        }
    }

    private BoundedJson() {}
}
