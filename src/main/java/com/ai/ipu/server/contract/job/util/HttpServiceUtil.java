/*
 * Provides HTTP GET, POST and PUT helpers that return the response body as a string and log errors
 * instead of throwing them. sendRequest uses HttpURLConnection directly and returns null on
 * failure. The other request methods create a new default Apache HttpClient on each call,
 * serialize the parameters to a JSON body with fastjson, and pass the client and the response to
 * responseEx, which closes both.
 * responseEx reads the body only for status 200 and otherwise returns an empty string. buildUrl
 * prepares a query string for the GET paths.
 */
package com.ai.ipu.server.contract.job.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServiceUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpServiceUtil.class);
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    public static String buildUrl(Map<String, String> paramMap, String serviceUrl) {
        String url = serviceUrl;
        StringBuffer urlString = new StringBuffer();
        // 拼Get接口服务路径
        urlString.append(serviceUrl);
        if (!paramMap.isEmpty()) {
            urlString.append('?');
            // 设置参数
            Set<Map.Entry<String, String>> entrySet = paramMap.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    urlString.append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                } catch (UnsupportedEncodingException e) {
                    log.error(" Exception: " + e);
                }

            }
            // Removes the '&' left after the last pair.
            url = urlString.substring(0, urlString.length() - 1);
        }

        return url;
    }

    /**
     * Sets a 10-second connect timeout and a 25-second read timeout. Any exception, including the
     * IOException that getInputStream raises for status 400 or higher, is logged and the method
     * returns null.
     */
    public static String sendRequest(String url) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection httpURLConnection = null;
        try {
            log.error("It's not error. request url: " + url);
            // 创建URL对象
            URL requestURL = new URL(url);
            log.debug("url:{}", requestURL.getQuery());
            httpURLConnection = (HttpURLConnection) requestURL.openConnection();
            // 设置连接超时时间
            httpURLConnection.setConnectTimeout(10000);
            // 设置读取数据超时时间
            httpURLConnection.setReadTimeout(25000);
            // 设置请求方式
            httpURLConnection.setRequestMethod("GET");
            // 设置请求头
            httpURLConnection.setRequestProperty("Content-type", "text/html;charset=UTF-8");
            httpURLConnection
                    .setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
            // 打开连接
            inputStream = httpURLConnection.getInputStream();
            // 获取响应输入流对象
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String temp = null;
            StringBuffer stringBuffer = new StringBuffer();
            // 循环遍历一行一行读取数据
            while ((temp = bufferedReader.readLine()) != null) {
                stringBuffer.append(temp);
            }
            // 响应返回来的数据
            return stringBuffer.toString();
        } catch (Exception e) {
            log.error("sendRequest Exception: " + e);
        } finally {
            // The finally block runs on both the success and failure paths. The connection is
            // disconnected before the reader and stream are closed.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    log.error("bufferedReader Exception: " + e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("inputStream Exception: " + e);
                }
            }
        }
        return null;
    }

    /**
     * The only difference from sendPost is that map values are Objects, which fastjson serializes
     * as nested JSON. A null or empty map sends no body. If execute fails, response stays null and
     * responseEx returns "".
     */
    public static String sendPostRequest(String url, Map<String, Object> params, Charset encoding) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpPost请求
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);
        //加入请求参数
        if (params != null && params.size() > 0) {
            //专为RESTful方式设计的请求
            StringEntity se = new StringEntity(JSONObject.toJSONString(params), encoding);
            httpPost.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpPost);
        } catch (IOException e) {
            log.error("sendPost Exception: {}", e.getMessage());
        }
        return responseEx(client, response, encoding);
    }

    /**
     * The String-valued map becomes a JSON object body. An IOException from execute is logged, and
     * the caller receives "" through responseEx.
     */
    public static String sendPost(String url, Map<String, String> params, Charset encoding) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpPost请求
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);
        //加入请求参数
        if (params != null && params.size() > 0) {
            //专为RESTful方式设计的请求
            StringEntity se = new StringEntity(JSONObject.toJSONString(params), encoding);
            httpPost.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpPost);
        } catch (IOException e) {
            log.error("sendPost Exception: {}", e.getMessage());
        }
        return responseEx(client, response, encoding);
    }

    /**
     * Caller headers are applied first with setHeader. Content-Type is then set to JSON with
     * setHeader, which replaces a Content-Type from headerMap.
     */
    public static String sendPost(String url, Map<String, String> params, Charset encoding,
                                  Map<String, String> headerMap) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpPost请求
        HttpPost httpPost = new HttpPost(url);
        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            String key = "";
            String value = "";
            while (iter.hasNext()) {
                key = iter.next();
                value = headerMap.get(key);
                httpPost.setHeader(key, value);
            }
        }
        httpPost.setHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);

        //加入请求参数
        if (params != null && params.size() > 0) {
            //专为RESTful方式设计的请求
            StringEntity se = new StringEntity(JSONObject.toJSONString(params), encoding);
            httpPost.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpPost);
        } catch (IOException e) {
            log.error("sendPost Exception: {}", e.getMessage());
        }
        return responseEx(client, response, encoding);
    }

    /**
     * The JSONObject is serialized as given, and the size check counts its top-level keys.
     */
    public static String sendPost(String url, JSONObject params, Charset encoding,
                                  Map<String, String> headerMap) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpPost请求
        HttpPost httpPost = new HttpPost(url);
        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            String key = "";
            String value = "";
            while (iter.hasNext()) {
                key = iter.next();
                value = headerMap.get(key);
                httpPost.setHeader(key, value);
            }
        }
        httpPost.setHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);

        //加入请求参数
        if (params != null && params.size() > 0) {
            //专为RESTful方式设计的请求
            StringEntity se = new StringEntity(JSONObject.toJSONString(params), encoding);
            httpPost.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpPost);
        } catch (IOException e) {
            log.error("sendPost Exception: {}", e.getMessage());
        }
        return responseEx(client, response, encoding);
    }

    /**
     * Content-Type is added only when headerMap is non-null. This overload catches any Exception
     * from execute, whereas the overload below catches only IOException and lets runtime
     * exceptions propagate.
     */
    public static String sendGet(String url, Charset encoding, Map<String, String> headerMap) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpGet请求
        HttpGet httpGet = new HttpGet(url);

        //加入请求头
        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            String key = "";
            String value = "";
            while (iter.hasNext()) {
                key = iter.next();
                value = headerMap.get(key);
                httpGet.setHeader(key, value);
            }
            httpGet.setHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpGet);
        } catch (Exception e) {
            log.error("sendGet Exception: {}", e.getMessage());
        }
        return responseEx(client, response, encoding);
    }

    /**
     * Uses the same logic as the other sendGet, but the argument order is swapped and only
     * IOException is caught.
     */
    public static String sendGet(String url, Map<String, String> headerMap, Charset encoding) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpGet请求
        HttpGet httpGet = new HttpGet(url);

        //加入请求头
        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            String key = "";
            String value = "";
            while (iter.hasNext()) {
                key = iter.next();
                value = headerMap.get(key);
                httpGet.setHeader(key, value);
            }
            httpGet.setHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpGet);
        } catch (IOException e) {
            log.error("请求错误");
        }
        return responseEx(client, response, encoding);
    }

    /**
     * Sends the same JSON body as sendPost but with the PUT method; failures end in "" through
     * responseEx.
     */
    public static String sendPut(String url, Map<String, String> params, Charset encoding) {
        CloseableHttpClient client = HttpClients.createDefault();
        //声明httpPut请求
        HttpPut httpPut = new HttpPut(url);
        httpPut.addHeader("Content-Type", HTTP_CONTENT_TYPE_JSON);
        //加入请求参数
        if (params != null && params.size() > 0) {
            //专为RESTful方式设计的请求
            StringEntity se = new StringEntity(JSONObject.toJSONString(params), encoding);
            httpPut.setEntity(se);
        }
        CloseableHttpResponse response = null;
        try {
            //执行请求
            response = client.execute(httpPut);
        } catch (IOException e) {
            log.error("请求错误");
        }
        return responseEx(client, response, encoding);
    }

    /**
     * Only a status of exactly 200 reads the entity, so 201, 204 or any error status yield "". A
     * failure to read is logged and also yields "". The response, when present, and the client are
     * always closed in finally.
     */
    private static String responseEx(CloseableHttpClient httpClient, CloseableHttpResponse response, Charset encoding) {

        String resp = "";
        try {
            if (response != null && 200 == response.getStatusLine().getStatusCode()) {
                resp = EntityUtils.toString(response.getEntity(), encoding);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return resp;
    }


}
