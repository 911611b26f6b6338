/*
 * Stand-in for the result of the maker's SQL driver over Elasticsearch: the column names and the
 * rows, each row's values in column order.
 */
package com.ai.ipu.es.sql.query;

import java.util.List;

public class EsResultSet {

    private final List<String> headers;
    private final List<List<Object>> rows;

    public EsResultSet(List<String> headers, List<List<Object>> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<Object>> getRows() {
        return rows;
    }
}
