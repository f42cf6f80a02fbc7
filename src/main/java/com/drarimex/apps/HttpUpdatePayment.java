package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUpdatePayment {
    private static Logger logger = LogManager.getLogger("");

    /**
     --The put action will be performed on the invoice given by invoice_id, under the url from the Properties.
     --No DB updation will happen as a part of this program.
     {
         "payments": {
            "payment": {
            "check-number": "1234",
            "amount-paid": 45.50,
            "notes": "This is a sample invoice payment note. This note will replace any existing note.",
            "payment-date": "2014-11-12T10:06:26-08:00"
            }
         },
         "paid": true,
         "payment-date": "2013-10-29T09:38:41-07:00",
         "payment-notes": "This is a sample invoice payment note. This note will replace any existing note."
     }

     * --inputs
     * {propPath}
       {invoice_id}
       {checkNumber}
       {amountPaid}
       {paymentNotes}
       {paymentDate}
       {paid}
     */
    public static void main(String[] args) {
        //1. inputs
        String propPath = args[0];
        // Seven arguments in the order listed above. Fewer throws ArrayIndexOutOfBoundsException.
        String invoiceId = args[1];
        String checkNumber = args[2];
        String amountPaid = args[3];
        String paymentNotes = args[4];
        String paymentDate = args[5];
        String paid = args[6];

        Properties props = PropertiesUtils.getPropertiesByPath(propPath);
        // The id is appended directly, so url must end with the separator, e.g. ".../invoices/" +
        // "4930". A missing url yields an address starting with "null".
        String url = props.get("url") + invoiceId;
        //2. http init
        httpConfigInit(props);
        JSONObject json = new JSONObject();
        json.put("payments", new JSONObject());
        json.getJSONObject("payments").put("payment", new JSONObject());
        json.getJSONObject("payments").getJSONObject("payment").put("check-number", checkNumber);
        // Amount and paid are put as the given strings, so they serialize as JSON strings rather
        // than a number or boolean.
        json.getJSONObject("payments").getJSONObject("payment").put("amount-paid", amountPaid);
        json.getJSONObject("payments").getJSONObject("payment").put("notes", paymentNotes);
        json.getJSONObject("payments").getJSONObject("payment").put("payment-date", paymentDate);
        json.put("paid", paid);
        // Date and notes are sent both inside payments.payment and at the top level.
        json.put("payment-date", paymentDate);
        json.put("payment-notes", paymentNotes);
        logger.info("URL:" + url + "\n");
        logger.info("PUT:" + JSON.toJSONString(json, true) + "\n");
        String responseStr = HttpUtils.doPut(url, json.toString());
        logger.info("PUT response:" + JSON.toJSONString(JSONObject.parseObject(responseStr), true) + "\n");
    }

    private static void httpConfigInit(Properties props) {
        // proxy_port must be an integer, or NumberFormatException is thrown before any request.
        HttpUtils.setRequestConfig(props.getProperty("proxy_hostname"), Integer.parseInt(props.getProperty("proxy_port")));
        HttpUtils.setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
    }
}
