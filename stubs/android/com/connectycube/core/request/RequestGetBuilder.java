// Stands in for the ConnectyCube SDK (com.connectycube): filters and limits of a list request.
package com.connectycube.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestGetBuilder {
    private final Map<String, String> params = new LinkedHashMap<>();

    public RequestGetBuilder setLimit(int limit) {
        params.put("limit", String.valueOf(limit));
        return this;
    }

    /** Matches records whose array field holds all the given values: {@code field[all]=a,b}. */
    public RequestGetBuilder all(String field, Object... values) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (joined.length() > 0) joined.append(',');
            joined.append(value);
        }
        params.put(field + "[all]", joined.toString());
        return this;
    }

    /** The query parameters the stand-in sends to its server. */
    public Map<String, String> toParams() {
        return new LinkedHashMap<>(params);
    }
}
