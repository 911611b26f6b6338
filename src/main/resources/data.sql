INSERT IGNORE INTO T_PSIE_IPU_JOB_SERVER (JOB_SERVER_ID, JOB_SERVER_NAME, STATUS) VALUES (1, 'ipu-contact-job', 1);

INSERT IGNORE INTO T_PSIE_IPU_JOB_INFO (JOB_ID, JOB_SERVER_ID, JOB_NAME, JOB_BEAN, JOB_METHOD, JOB_CRON, JOB_PARAM, STATUS)
VALUES (1, 1, 'appContactTask', 'appContactServiceImpl', 'consumeElasticsearchData', '0 0/15 * * * ?', '{"queryLimit":0,"lastTime":0}', 1);
