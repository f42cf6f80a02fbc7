/*
 * Sends GET, PUT and POST requests with Apache HttpClient and returns each response body as a
 * string; a helper also writes text to a file. Proxy host, port and header map are static state
 * shared by every request. httpConfigInit fills them from properties and should run before the
 * first request; otherwise requests go out with no proxy and no extra headers. Each request builds
 * its own client and closes it along with the response, and an IOException is logged and yields an
 * empty string.
 */
package com.drarimex.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtils {
	private static Logger logger = LogManager.getLogger("");
	/**
	 * A null value means no proxy; getRequestConfig checks only this field, not the port.
	 */
	private static String proxyHost = null;
	private static Integer proxyPort = 0;

	/**
	 * Holds the very map passed to setHeaderParamMap, so later changes to that map reach later
	 * requests.
	 */
	private static Map<String, String> httpHeaderMap = new HashMap<>();

	/**
	 * Used for the connection-request, connect and socket timeouts, which HttpClient reads in
	 * milliseconds, so this is 100 seconds.
	 */
	private static final int TIME_OUT = 100000;

	/**
	 * GET请求
	 */
	public static String doGet(String url, List<String> queryParamList) {

		StringBuilder params = new StringBuilder();
		for (String param : queryParamList) {
			params.append(param + "&");
		}
		url += "?" + params;

		// 根据地址获取请求
		HttpGet httpGet = new HttpGet(url);
		// 设置请求头
		Map<String, String> headerParamMap = getHeaderParamMap();

		for (Map.Entry<String, String> entry : headerParamMap.entrySet()) {
			httpGet.setHeader(entry.getKey(), entry.getValue());
		}

		RequestConfig requestConfig = getRequestConfig();
		httpGet.setConfig(requestConfig);

		// Stays empty when the request fails or the response has no entity. Status codes are only
		// logged, so an error response body is returned just like a successful one.
		String responseStr = "";
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse response = httpClient.execute(httpGet);
		) {
			HttpEntity responseEntity = response.getEntity();
			logger.info("GET Response Status:" + response.getStatusLine());
			if (responseEntity != null) {
				responseStr = EntityUtils.toString(responseEntity);
			}

		} catch (IOException ex) {

			logger.error("doGet IOException", ex);
		}
		return responseStr;
	}

	/**
	 * GET请求
	 */
	public static String doGet(String url) {
		return doGet(url, new ArrayList<String>());
	}

	/**
	 * 设置连接超时时间
	 */
	private static RequestConfig getRequestConfig() {
		// Built fresh for each request, so a proxy set later through setRequestConfig takes effect
		// at once.
		RequestConfig.Builder custom = RequestConfig.custom();
		custom.setConnectionRequestTimeout(TIME_OUT);
		custom.setConnectTimeout(TIME_OUT);
		custom.setSocketTimeout(TIME_OUT);
		custom.setRedirectsEnabled(true);
		if (proxyHost != null) {
			custom.setProxy(new HttpHost(proxyHost, proxyPort));
		}
		return custom.build();
	}

	public static void setRequestConfig(String proxyHost, int proxyPort) {
		HttpUtils.proxyHost = proxyHost;
		HttpUtils.proxyPort = proxyPort;
	}

	private static Map<String, String> getHeaderParamMap() {
		return httpHeaderMap;
	}

	public static void setHeaderParamMap(Map<String, String> httpHeaderMap) {
		HttpUtils.httpHeaderMap = httpHeaderMap;
	}

	/**
	 * PUT请求
	 */
	public static String doPut(String url, String jsonString) {

		// Same flow as doGet, but with no query string and a UTF-8 JSON body.
		HttpPut httpPut = new HttpPut(url);
		// 设置请求头

		Map<String, String> headerParamMap = getHeaderParamMap();

		for (Map.Entry<String, String> entry : headerParamMap.entrySet()) {
			httpPut.setHeader(entry.getKey(), entry.getValue());
		}

		RequestConfig requestConfig = getRequestConfig();
		httpPut.setConfig(requestConfig);

		// 设置请求体
		StringEntity entity = new StringEntity(jsonString, "UTF-8");
		entity.setContentType("application/json"); //设置请求体格式
		httpPut.setEntity(entity);

		String responseStr = "";
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse response = httpClient.execute(httpPut);) {
			HttpEntity responseEntity = response.getEntity();
			logger.info("PUT Response Status:" + response.getStatusLine());
			if (responseEntity != null) {
				responseStr = EntityUtils.toString(responseEntity);
			}

		} catch (IOException ex) {

			logger.error("doPut", ex);
		}
		return responseStr;
	}

	/**
	 * POST请求
	 */

	public static String doPost(String url, String jsonString) {
		// Identical to doPut apart from the HTTP method.
		HttpPost httpPost = new HttpPost(url);
		// 设置请求头
		Map<String, String> headerParamMap = getHeaderParamMap();

		for (Map.Entry<String, String> entry : headerParamMap.entrySet()) {
			httpPost.setHeader(entry.getKey(), entry.getValue());
		}

		RequestConfig requestConfig = getRequestConfig();
		httpPost.setConfig(requestConfig);

		// 设置请求体
		StringEntity entity = new StringEntity(jsonString, "UTF-8");
		entity.setContentType("application/json"); //设置请求体格式
		httpPost.setEntity(entity);

		String responseStr = "";
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse response = httpClient.execute(httpPost);) {

			HttpEntity responseEntity = response.getEntity();
			logger.info("POST Response Status:" + response.getStatusLine());
			if (responseEntity != null) {
				responseStr = EntityUtils.toString(responseEntity);
			}

		} catch (IOException ex) {

			logger.error("doPost", ex);
		}
		return responseStr;
	}

	/**
	 * createNewFile only decides which message is logged. FileWriter then opens the file
	 * regardless, replaces any existing content and writes with the platform default charset.
	 * Failures in either step are logged, not thrown.
	 */
	public static void writeToFile(String filename, String content) {

		File myObj = new File(filename);
		try {
			if (myObj.createNewFile()) {
				logger.info("File created: " + myObj.getName());
			} else {
				logger.info("File already exists.");
			}

		} catch (IOException ex) {
			logger.error("IO Exception", ex);
		}

		try (FileWriter myWriter = new FileWriter(filename);) {
			myWriter.write(content);
			logger.info("Successfully wrote to the file.");

		} catch (IOException ex) {
			logger.error("IO Exception", ex);
		}
	}

	public static void httpConfigInit(Properties props) {
		// proxy_port must be present and numeric, since parseInt throws before anything is stored.
		// A missing proxy_hostname leaves proxyHost null, which disables the proxy.
		setRequestConfig(props.getProperty("proxy_hostname"), Integer.parseInt(props.getProperty("proxy_port")));
		setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
	}

	public static void httpConfigInit(String propPath) {
		// If the file cannot be read, props is empty, so proxy_port is null and parseInt throws
		// NumberFormatException.
		Properties props = PropertiesUtils.getPropertiesByPath(propPath);
		httpConfigInit(props);
	}
}
