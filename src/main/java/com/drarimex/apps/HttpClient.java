/*
 * Runs as a command-line job that reads a properties path, request id, database password and
 * from-date, fetches data with one HTTP GET and stores it through DbUtils. The GET goes to the
 * configured url with query parameters built from the properties and the from-date. The raw body
 * is wrapped as the data field of a JSON text, logged, and inserted with the request id, the
 * configured data_type and the from-date.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.DbUtils;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * propPath
 * ebsRequestId
 * ebsAppsPwd
 * fromDate
 * */
public class HttpClient {
    private static Logger logger = LogManager.getLogger("");

    public static void main(String[] args) {
        //1. inputs
        String propPath = args[0];
        String ebsRequestId = args[1];
        String ebsAppsPwd = args[2];
        String fromDate = args[3];
        Properties props = PropertiesUtils.getPropertiesByPath(propPath);

        //2. http init
        HttpUtils.httpConfigInit(propPath);
        JSONObject json = new JSONObject();
        json.put("contact-alert-type", "Functional");
        json.put("document-type", "InvoiceHeader");
        json.put("document-status", "approved");

        List<String> queryParamList = PropertiesUtils.getQueryParamList(props, fromDate);
        // The body is spliced in as text, so the stored value is well-formed JSON only when doGet
        // returns a JSON value; a body of [1] becomes {"data":[1]} with a trailing space.
        String responseStr = "{\"data\":" + HttpUtils.doGet(props.getProperty("url"), queryParamList) + "} ";
        logger.info("1. GET response:" + responseStr + "\n");

        // Connection url and user name come from the properties file, but the password comes only
        // from the third argument.
        DbUtils db = new DbUtils(props.getProperty("conn_url"), props.getProperty("conn_username"), ebsAppsPwd);
        db.insertDB(responseStr, ebsRequestId, props.getProperty("data_type"), fromDate);
        logger.info("2. DB Insertion ends.\n");
    }
}
