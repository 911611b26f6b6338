/*
 * Stand-in for the maker's SQL driver over Elasticsearch, which can't be had here. Written from
 * the job server's calls only: connect("jdbc:es://host:port", props) opens the real
 * Elasticsearch high-level REST client on that host, with esUserName/esPassword as basic auth.
 * Each call opens a new connection; the caller closes its client.
 */
package com.ai.ipu.es.sql.query;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class EsDriver {

    private static final EsDriver INSTANCE = new EsDriver();

    public static EsDriver getINSTANCE() {
        return INSTANCE;
    }

    public EsConnection connect(String url, Properties info) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                info.getProperty("esUserName"), info.getProperty("esPassword")));
        HttpHost host = HttpHost.create(StringUtils.removeStart(url, "jdbc:es://"));
        return new EsConnection(new RestHighLevelClient(RestClient.builder(host)
                .setHttpClientConfigCallback(builder -> builder.setDefaultCredentialsProvider(credentials))));
    }
}
