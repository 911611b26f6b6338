/*
 * Checks the HTTP helpers against the server on port 9200, and the URL builder on its own.
 */
package com.ai.ipu.server.contract.job.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Against the Elasticsearch stand-in on port 9200. */
class HttpServiceUtilTest {

    private static final String ES = "http://localhost:9200/";

    @Test
    void helpersReturnTheBodyOnStatus200AndEmptyOtherwise() {
        Map<String, String> refresh = Collections.singletonMap("methods", "refresh");
        // A 200 gives the body back, both for the root page and for a POST with methods=refresh.
        assertTrue(HttpServiceUtil.sendGet(ES, null, StandardCharsets.UTF_8).contains("You Know, for Search"));
        assertTrue(HttpServiceUtil.sendPost(ES + "manage", refresh, StandardCharsets.UTF_8).contains("success"));
        // Any other status, a PUT to the same path, or no server at all on port 1 gives an empty
        // string rather than an exception.
        assertEquals("", HttpServiceUtil.sendPost(ES + "manage", Collections.singletonMap("methods", "none"),
                StandardCharsets.UTF_8));
        assertEquals("", HttpServiceUtil.sendPut(ES + "manage", refresh, StandardCharsets.UTF_8));
        assertEquals("", HttpServiceUtil.sendPost("http://localhost:1/", refresh, StandardCharsets.UTF_8));
    }

    @Test
    void buildUrlAppendsTheEncodedParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "a b");
        params.put("page", "1");
        // Parameters are form-encoded, with a space as +, and joined with & in map order, which
        // the LinkedHashMap fixes; an empty map leaves the URL with no ?.
        assertEquals("http://host/path?name=a+b&page=1", HttpServiceUtil.buildUrl(params, "http://host/path"));
        assertEquals("http://host/path", HttpServiceUtil.buildUrl(Collections.emptyMap(), "http://host/path"));
    }
}
