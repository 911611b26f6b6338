/*
 * Stand-in for the query helper of the maker's SQL driver over Elasticsearch. It sends the SQL to
 * the server's SQL endpoint through the connection's client and turns the returned columns and
 * rows into an EsResultSet.
 */
package com.ai.ipu.es.sql.util;

import com.ai.ipu.es.sql.query.EsConnection;
import com.ai.ipu.es.sql.query.EsResultSet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;

public class EsUtils {

    public static EsResultSet query(EsConnection connection, String sql) throws IOException {
        Request request = new Request("POST", "/_sql");
        request.addParameter("format", "json");
        request.setJsonEntity(JSON.toJSONString(Collections.singletonMap("query", sql)));
        Response response = connection.getRestHighLevelClient().getLowLevelClient().performRequest(request);
        JSONObject result = JSON.parseObject(EntityUtils.toString(response.getEntity()));

        List<String> headers = new ArrayList<>();
        for (Object column : result.getJSONArray("columns")) {
            headers.add(((JSONObject) column).getString("name"));
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Object row : result.getJSONArray("rows")) {
            rows.add((JSONArray) row);
        }
        return new EsResultSet(headers, rows);
    }
}
