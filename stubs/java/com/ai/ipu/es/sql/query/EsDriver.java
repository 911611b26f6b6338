/*
 * Stand-in for the maker's SQL driver over Elasticsearch, which can't be had here. Written from
 * the job server's calls only: connect("jdbc:es://host:port", props) opens the real
 * Elasticsearch high-level REST client on that host, with esUserName/esPassword as basic auth.
 * The callers never close a connection, so one connection is kept per address and user.
 */
package com.ai.ipu.es.sql.query;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class EsDriver {

    private static final EsDriver INSTANCE = new EsDriver();

    private final Map<String, EsConnection> connections = new ConcurrentHashMap<>();

    public static EsDriver getINSTANCE() {
        return INSTANCE;
    }

    public EsConnection connect(String url, Properties info) {
        String user = info.getProperty("esUserName");
        String password = info.getProperty("esPassword");
        return connections.computeIfAbsent(url + "|" + user + "|" + password, key -> {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
            HttpHost host = HttpHost.create(StringUtils.removeStart(url, "jdbc:es://"));
            return new EsConnection(new RestHighLevelClient(RestClient.builder(host)
                    .setHttpClientConfigCallback(builder -> builder.setDefaultCredentialsProvider(credentials))));
        });
    }
}
