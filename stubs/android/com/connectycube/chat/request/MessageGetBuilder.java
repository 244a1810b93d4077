// Stands in for the ConnectyCube SDK (com.connectycube): paging and order of a dialog's history.
package com.connectycube.chat.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageGetBuilder {
    private final Map<String, String> params = new LinkedHashMap<>();

    public MessageGetBuilder setSkip(int skip) {
        params.put("skip", String.valueOf(skip));
        return this;
    }

    public MessageGetBuilder setLimit(int limit) {
        params.put("limit", String.valueOf(limit));
        return this;
    }

    public MessageGetBuilder sortDesc(String field) {
        params.put("sort_desc", field);
        return this;
    }

    /** The query parameters the stand-in sends to its server. */
    public Map<String, String> toParams() {
        return new LinkedHashMap<>(params);
    }
}
