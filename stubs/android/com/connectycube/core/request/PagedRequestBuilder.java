// Stands in for the ConnectyCube SDK (com.connectycube): a page of a list request.
package com.connectycube.core.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class PagedRequestBuilder {
    private final int perPage;
    private final int page;

    public PagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    /** The query parameters the stand-in sends to its server. */
    public Map<String, String> toParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("per_page", String.valueOf(perPage));
        params.put("page", String.valueOf(page));
        return params;
    }
}
