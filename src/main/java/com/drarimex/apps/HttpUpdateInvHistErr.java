/*
 * Posts one integration-error record built from five command-line arguments: properties path,
 * document id, integration run id, response code and response message. Fixed fields mark an
 * approved InvoiceHeader with a Functional alert type. The body is logged, POSTed to a fixed url
 * and the response logged.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUpdateInvHistErr {
    private static Logger logger = LogManager.getLogger("");

    /**
     {
     "document-type":"InvoiceHeader",
     "document-status":"approved",
     "contact-alert-type":"Technical",
     "document-id":"4212",
     "integration-run-id":"987654321",
     "responses":[
     {
     "response-code":"5089",
     "response-message":"Test Response for PERDiem not getting updated"
     }
     ]
     }
     */
    public static void main(String[] args) {
        //1. inputs
        String propPath = args[0];
        String documentId = args[1];
        String integrationRunId = args[2];
        String responseCode = args[3];
        String responseMessage = args[4];
        // The endpoint is fixed here rather than read from the properties, so propPath only
        // affects HTTP setup.
        String url = "https://tenant-test.example/api/integration_errors";

        //2. http init
        HttpUtils.httpConfigInit(propPath);
        JSONObject json = new JSONObject();
        json.put("contact-alert-type", "Functional");
        json.put("document-type", "InvoiceHeader");
        json.put("document-status", "approved");
        json.put("document-id", documentId);
        json.put("integration-run-id", integrationRunId);
        json.put("responses", new JSONArray());

        // responses always holds exactly one element, added empty and then filled through index 0.
        json.getJSONArray("responses").add(new JSONObject());
        json.getJSONArray("responses").getJSONObject(0).put("response-code", responseCode);
        json.getJSONArray("responses").getJSONObject(0).put("response-message", responseMessage);

        logger.info("URL:" + url + "\n");
        logger.info("POST:" + JSON.toJSONString(json, true) + "\n");
        String responseStr = HttpUtils.doPost(url, json.toString());
        // The response is parsed only for pretty-printed logging; a body that is not JSON makes
        // parseObject throw after the POST has already been sent.
        logger.info("POST response:" + JSON.toJSONString(JSONObject.parseObject(responseStr), true) + "\n");
    }
}
