/*
 * Stand-in for the connection of the maker's SQL driver over Elasticsearch: it holds the real
 * high-level REST client of the host it was opened on.
 */
package com.ai.ipu.es.sql.query;

import org.elasticsearch.client.RestHighLevelClient;

public class EsConnection {

    private final RestHighLevelClient restHighLevelClient;

    public EsConnection(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    public RestHighLevelClient getRestHighLevelClient() {
        return restHighLevelClient;
    }
}
