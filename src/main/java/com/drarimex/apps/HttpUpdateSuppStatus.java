/*
 * Sets one supplier-information record's sim-integration-status custom field from three
 * command-line arguments: properties path, record id and status value. The properties provide only
 * the proxy and headers. The PUT goes to a fixed base url with the id appended, and the body and
 * response are logged as pretty-printed JSON.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUpdateSuppStatus {
    private static Logger logger = LogManager.getLogger("");

    /**
     *
     *{
     "custom-fields": {
     "sim-integration-status":"Completed"
     }
     }
     */
    public static void main(String[] args) {
        //1. inputs
        String propPath = args[0];
        String id = args[1];
        String simIntegrationStatus = args[2];
        Properties props = PropertiesUtils.getPropertiesByPath(propPath);
        // Only the id comes from the arguments; the rest of the url is fixed, e.g. id 42 addresses
        // supplier_information/42.
        String url = "https://tenant-test.example/api/supplier_information/"+id;

        //2. http init
        httpConfigInit(props);
        JSONObject json = new JSONObject();
        json.put("custom-fields", new JSONObject());
        json.getJSONObject("custom-fields").put("sim-integration-status", simIntegrationStatus);

        logger.info("URL:"+url + "\n");
        logger.info("PUT:"+JSON.toJSONString(json, true) + "\n");
        String responseStr = HttpUtils.doPut(url, json.toString());
        logger.info("PUT response:"+JSON.toJSONString(JSONObject.parseObject(responseStr), true) + "\n");
    }

    /**
     * proxy_port goes through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException before the PUT.
     */
    private static void httpConfigInit(Properties props) {
        HttpUtils.setRequestConfig(props.getProperty("proxy_hostname"), Integer.parseInt(props.getProperty("proxy_port")));
        HttpUtils.setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
    }
}
