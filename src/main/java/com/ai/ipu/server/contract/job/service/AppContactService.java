/*
 * Contract with a single operation that consumes Elasticsearch data.
 */
package com.ai.ipu.server.contract.job.service;

public interface AppContactService {
    void consumeElasticsearchData();

}
