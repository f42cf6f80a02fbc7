/*
 * Synchronises one supplier from a supplier-information record to a supplier API in two phases.
 * main fetches the records filtered by supplier id and from-date and keeps the first one.
 * updateSuppliers maps it through suppliers.properties into a PUT for the supplier, and
 * getRemitJsonFromSim maps its latest RTA address through remit.properties into a remit-to body.
 * preCheckRemit gates the second phase, where updateRemit creates an address when the supplier has
 * none or PUTs the same body onto each existing one. Proxy and headers are set once in
 * httpConfigInit before any request.
 */
package com.drarimex.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;
import com.drarimex.utils.PropertiesUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/*
 * PARAMS FORMAT
 * {propertiesPath}
   {supplier_id}
   {simRequestDate}
 * */
public class HttpUpdate {
    private static Logger logger = LogManager.getLogger("");

    public static void main(String[] args) {
        //1. inputs
        logger.info("0. Input Params: " + Arrays.toString(args) + "\n");
        String propPath = args[0];
        String supplierID = args[1];
        String fromDate = args[2];
        Properties props = PropertiesUtils.getPropertiesByPath(propPath);

        //2. http init
        httpConfigInit(props);
        // Written into props before getQueryParamList receives them, so the supplier filter is
        // part of the properties the query is built from.
        props.setProperty("get_param1", "supplier-id=" + supplierID);
        List<String> queryParamList = PropertiesUtils.getQueryParamList(props, fromDate);
        String responseStr = HttpUtils.doGet(props.getProperty("url"), queryParamList);
        logger.info("1. GET sim response:" + JSON.toJSONString(JSON.parseArray(responseStr)) + "\n");
        // Only the first element is used; it is printed to text and parsed back to get a
        // JSONObject. An empty array makes get(0) throw before any update is sent.
        JSONObject simJson = JSON.parseObject(JSON.parseArray(responseStr).get(0) + "");

        //3. suppliers Update
        String baseUrl = props.getProperty("url").replace("api/supplier_information", "api/");
        logger.info("2. suppliers Update starts...");
        // The supplier PUT is sent before the remit check, so it still happens when the remit
        // phase is skipped.
        updateSuppliers(simJson, baseUrl);
        logger.info("suppliers Update ends...\n");

        //4. Remit Update
        logger.info("3. Remit Update starts...");
        //4.1 Remit Json
        JSONObject remitJson = getRemitJsonFromSim(simJson);
        //4.2 Remit Json preCheck
        if (preCheckRemit(remitJson)) {
            //4.3 calling APIs of Remit Update
            String suppliersUrl = baseUrl + "suppliers/" + supplierID;
            // Uses the supplier id from the command line, whereas updateSuppliers builds its url
            // from the record's supplier-id field.
            updateRemit(remitJson, suppliersUrl);
        }
        logger.info("Remit Update ends...");
    }

    /**
     * Checks that the remit json has all required fields.
     */
    private static boolean preCheckRemit(JSONObject remitJson) {
        if (remitJson == null) {
            logger.error("SIM-RTA Json Mapping is null");
            return false;
        } else {
            logger.info("SIM-RTA Json->id is " + remitJson.get("id"));
        }

        // Each field is checked on its own rather than returning early, so one run logs every
        // missing field.
        boolean street1Flag = false;
        boolean postalFlag = false;
        boolean cityFlag = false;
        boolean remitFlag = false;
        boolean countryFlag = false;
        if (StringUtils.isEmpty(remitJson.get("street1"))) {
            logger.error("SIM-RTA Json->street1 is empty");
        } else {
            street1Flag = true;
        }
        if (StringUtils.isEmpty(remitJson.get("postal-code"))) {
            logger.error("SIM-RTA Json->postal-code is empty");
        } else {
            postalFlag = true;
        }
        if (StringUtils.isEmpty(remitJson.get("city"))) {
            logger.error("SIM-RTA Json->city is empty");
        } else {
            cityFlag = true;
        }
        if (StringUtils.isEmpty(remitJson.get("remit-to-code"))) {
            logger.error("SIM-RTA Json->remit-to-code is empty");
        } else {
            remitFlag = true;
        }
        JSONObject country = remitJson.getJSONObject("country");
        // StringUtils.isEmpty is true for null or an empty string; a JSONObject is never a string,
        // so this branch catches only a missing country.
        if (StringUtils.isEmpty(country)) {
            logger.error("SIM-RTA Json->country is empty");
        } else {
            // Within country only the first missing of id, code and name is logged, because the
            // checks are chained with else-if.
            if (StringUtils.isEmpty(country.get("id"))) {
                logger.error("SIM-RTA Json->country.id is null");
            } else if (StringUtils.isEmpty(country.get("code"))) {
                logger.error("SIM-RTA Json->country.code is null");
            } else if (StringUtils.isEmpty(country.get("name"))) {
                logger.error("SIM-RTA Json->country.name is null");
            } else {
                countryFlag = true;
            }
        }
        // The non-short-circuit & is harmless here since every flag is already computed; the
        // result is true only when all five are set.
        return street1Flag & postalFlag & cityFlag & remitFlag & countryFlag;
    }

    /**
     * Reads the supplier's current status with a GET, builds the body from the record and PUTs it
     * to the same url. The status is sent as active only when the current status is onboarding;
     * otherwise the key is removed from the body, so no status is sent. A missing status reads as
     * null and takes the remove branch.
     */
    private static void updateSuppliers(JSONObject simJson, String baseUrl) {
        //1. retrieve current supplier status
        String suppliersUrl = baseUrl + "suppliers/" + simJson.getString("supplier-id");
        String status = JSON.parseObject(HttpUtils.doGet(suppliersUrl)).getString("status");

        //2. mapping ERP suppliers data set
        JSONObject suppliersJson = getSupplierJsonFromSim("suppliers.properties", simJson);
        if ("onboarding".equals(status)) {
            suppliersJson.put("status", "active");
        } else {
            suppliersJson.remove("status");
        }

        //3. ERP suppliers updating
        logger.info("Suppliers API PUT JSON: " + JSON.toJSONString(suppliersJson));
        String responseStr = HttpUtils.doPut(suppliersUrl, suppliersJson.toString());
        logger.info("Suppliers API Update: " + JSON.toJSONString(JSON.parseObject(responseStr)));
    }

    private static void httpConfigInit(Properties props) {
        // proxy_port goes through Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException before any request is made.
        HttpUtils.setRequestConfig(props.getProperty("proxy_hostname"), Integer.parseInt(props.getProperty("proxy_port")));
        HttpUtils.setHeaderParamMap(PropertiesUtils.getHeaderParamMap(props));
    }

    /**
     * The supplier's remit-to-addresses list decides the action: an empty list gets one POST to
     * /addresses, otherwise each listed id gets its own PUT.
     */
    private static void updateRemit(JSONObject remitJson, String suppliersUrl) {
        JSONArray remitJsonArray = JSON.parseObject(HttpUtils.doGet(suppliersUrl)).getJSONArray("remit-to-addresses");
        //1. create when erp API returns no remit data
        if (remitJsonArray.isEmpty()) {
            String remitCreateUrl = suppliersUrl + "/addresses";
            logger.info("Remit API Create POST JSON: " + JSON.toJSONString(remitJson));
            String responseStr = HttpUtils.doPost(remitCreateUrl, remitJson.toString());
            logger.info("Remit API Create: " + JSON.toJSONString(JSON.parseObject(responseStr)));
        } else {
            //2. update
            for (int i=0; i<remitJsonArray.size(); i++) {
                String remitId = remitJsonArray.getJSONObject(i).getString("id");
                String remitUpdateUrl = suppliersUrl + "/addresses/" + remitId;
                logger.info("Remit API Update PUT JSON: i=" + i + " " + JSON.toJSONString(remitJson));
                String responseStr = HttpUtils.doPut(remitUpdateUrl, remitJson.toString());
                logger.info("Remit API Update: i=" + i + " " + JSON.toJSONString(JSON.parseObject(responseStr)));
            }
        }
    }

    /**
     * Each property key is a dotted target path and each value a dotted source path in the record.
     * The source path is walked to a leaf, the target path is wrapped around that leaf, and the
     * result is merged into one object. Keys without a matching source field get a null leaf
     * rather than failing.
     */
    static JSONObject getSupplierJsonFromSim(String propName, JSONObject simJson) {
        Properties props = PropertiesUtils.getPropertiesByPropName(propName);
        JSONObject supplierJson = new JSONObject();

        Enumeration enums = props.propertyNames();
        while (enums.hasMoreElements()) {
            String suppliersFieldName = enums.nextElement() + "";
            String[] suppliersFieldNames = suppliersFieldName.split("\\.");
            String[] simFieldNames = props.getProperty(suppliersFieldName).split("\\.");

            Object value = "";
            Object parentLevelObj = simJson;
            Object curLevelObj = null;
            //walk the sim json along the mapped path
            for (int i=0; i<simFieldNames.length; i++) {
                // When a step lands on an array, the element is chosen by the target's first
                // segment. For key primary-address.city mapped to
                // supplier-information-addresses.city, step one returns the array and step two
                // reads city from the Primary element.
                if (parentLevelObj instanceof JSONArray) {
                    JSONObject jo = handlePrimary(suppliersFieldNames[0], (JSONArray) parentLevelObj);
                    curLevelObj = jo == null ? null : jo.get(simFieldNames[i]);
                } else {
                    // Once a level is null, every later step stays null, so the mapped value ends
                    // up null.
                    curLevelObj = parentLevelObj == null ? null : ((JSONObject) parentLevelObj).get(simFieldNames[i]);
                }
                parentLevelObj = curLevelObj;
            }
            value = curLevelObj;

            //1. backwards Json building from the leaf value
            for (int i=suppliersFieldNames.length-1; i>=0; i--) {
                if (i > 1) {
                    System.out.println();
                }
                JSONObject json = new JSONObject();
                json.put(suppliersFieldNames[i], value);
                value = json;
            }

            //2. merge every param of props into one supplier Json
            JSONObject supplierInnerJson = supplierJson;
            JSONObject innerValue = (JSONObject) value;
            // Descends while the key already exists in both objects and copies the remaining
            // subtree at the first missing key. With {"primary-address":{"city":"Paris"}} already
            // present, a new {"primary-address":{"street1":"X"}} descends once and adds street1
            // next to city.
            for (int i=0; i<suppliersFieldNames.length; i++) {
                if (!supplierInnerJson.containsKey(suppliersFieldNames[i])) {
                    //PUT new param
                    supplierInnerJson.putAll(innerValue);
                    break;
                } else {
                    //LOOP inner param
                    supplierInnerJson = supplierInnerJson.getJSONObject(suppliersFieldNames[i]);
                    innerValue = innerValue.getJSONObject(suppliersFieldNames[i]);
                }
            }
        }

        //3. set specific cases that need put in the ultimate json
        setPOCases(supplierJson, simJson);
        setPrimaryCases(supplierJson, simJson);

        return supplierJson;
    }

    /**
     * Picks the "Primary" address for primary-address fields, otherwise the first element.
     */
    private static JSONObject handlePrimary(String suppliersFieldName, JSONArray parentLevelObj) {
        JSONObject jo = null;
        // If no element has kind Primary, the loop ends and null is returned, so primary-address
        // fields map to null.
        if (suppliersFieldName.equals("primary-address")) {
            for (int i=0; i<parentLevelObj.size(); i++) {
                if ("Primary".equals(parentLevelObj.getJSONObject(i).get("kind"))) {
                    jo = parentLevelObj.getJSONObject(i);
                    return jo;
                }
            }
        } else {
            // Non-primary targets always take the first element; an empty array makes
            // getJSONObject(0) throw.
            jo = parentLevelObj.getJSONObject(0);
        }
        return jo;
    }

    /**
     * intent:
     *      The requirement is:
     *       1. If SIM 'po-email' have a value,then Coupa 'po-method','po-change-method','po-email' are set:
     *       po-method=email,po-change-method=email,po-email=${po-email}
     *       2. If SIM 'po-email' is null,then Coupa 'po-method','po-change-method','po-email' are set:
     *       the value will be passed from SIM to Coupa directly
     */
    private static void setPrimaryCases(JSONObject supplierJson, JSONObject simJson) {
        // A null or empty po-email takes the else branch, which copies the three fields as they
        // are, so po-email is written as that null or empty value.
        if (!StringUtils.isEmpty(simJson.get("po-email"))) {
            supplierJson.put("po-method", "email");
            supplierJson.put("po-change-method", "email");
            supplierJson.put("po-email", simJson.get("po-email"));
        } else {
            //keep sim values to Coupa
            supplierJson.put("po-method", simJson.get("po-method"));
            supplierJson.put("po-change-method", simJson.get("po-change-method"));
            supplierJson.put("po-email", simJson.get("po-email"));
        }
    }

    /**
     * intent:
     *      The requirement is:
     *       1. If SIM 'po-email' have a value,then Coupa 'po-method','po-change-method','po-email' are set:
     *       po-method=email,po-change-method=email,po-email=${po-email}
     *       2. If SIM 'po-email' is null,then Coupa 'po-method','po-change-method','po-email' are set:
     *       po-method=${po-method},po-change-method=${po-change-method},po-email=${po-email}
     */
    private static void setPOCases(JSONObject supplierJson, JSONObject simJson) {
        // Example: po-email "x" gives po-method email, po-change-method email and po-email "x";
        // this is the same outcome that setPrimaryCases then writes again.
        if (!StringUtils.isEmpty(simJson.get("po-email"))) {
            supplierJson.put("po-method", "email");
            supplierJson.put("po-change-method", "email");
            supplierJson.put("po-email", simJson.get("po-email"));
        } else {
            //keep sim values to Coupa
            supplierJson.put("po-method", simJson.get("po-method"));
            supplierJson.put("po-change-method", simJson.get("po-change-method"));
            supplierJson.put("po-email", simJson.get("po-email"));
        }
    }


    /**
     *  get JSONObject for the remit POST/PUT calls, built from the latest RTA address
     */
    static JSONObject getRemitJsonFromSim(JSONObject simJson) {
        String propName= "remit.properties";
        Properties props = PropertiesUtils.getPropertiesByPropName(propName);

        // Picks the RTA address with the latest updated-at; when two dates are equal, the larger
        // numeric id wins, e.g. ids 5 and 9 give 9.
        JSONArray ja = simJson.getJSONArray("supplier-information-addresses");
        JSONObject simInnerJson = null;
        // Starting at the epoch means any RTA date after it replaces the initial value, including
        // the fallback date from convertStrToDate.
        Date latestDate = new Date(0);
        for (int i=0; i<ja.size(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // The date is parsed for every address, including ones that are not RTA, so their
            // parse failures are logged too.
            Date date = convertStrToDate(jo.getString("updated-at"));
            if ("RTA".equals(jo.getString("kind"))) {
                if (date.compareTo(latestDate) > 0) {
                    latestDate = date;
                    simInnerJson = ja.getJSONObject(i);
                } else if (date.compareTo(latestDate) == 0) {
                    if (ja.getJSONObject(i).getIntValue("id") > simInnerJson.getIntValue("id")) {
                        simInnerJson = ja.getJSONObject(i);
                    }
                }
            }
        }
        // No RTA address yields null, which makes preCheckRemit log the mapping as null and skip
        // the remit phase.
        if (simInnerJson == null) {
            return null;
        }

        JSONObject remitJson = new JSONObject();
        Enumeration enums = props.propertyNames();
        while (enums.hasMoreElements()) {
            String suppliersFieldName = enums.nextElement() + "";
            // A dotted source such as x.street1 reads street1 from the chosen address, ignoring
            // the first segment; a single-segment source reads from the top level of the record.
            String[] simFieldNames = props.getProperty(suppliersFieldName).split("\\.");
            if (simFieldNames.length > 1) {
                remitJson.put(suppliersFieldName, simInnerJson.get(simFieldNames[1]));
            } else {
                remitJson.put(suppliersFieldName, simJson.get(simFieldNames[0]));
            }
        }
        return remitJson;
    }

    /**
     * Convert String To Date Type
     */
    private static Date convertStrToDate(String dateStr) {
        // Kept when parsing fails; this fallback is later than the epoch start used in
        // getRemitJsonFromSim, so an address whose date fails to parse can still be selected.
        Date date = new Date(1220227200);
        // The offset is matched as literal text and is not applied, so the time is read in the JVM
        // default time zone; any other offset fails to parse and the fallback is returned.
        String pstPattern = "yyyy-MM-dd'T'HH:mm:ss'+'08:00";
        try {
            date = new SimpleDateFormat(pstPattern).parse(dateStr);
        } catch (NullPointerException n) {
            logger.error("convertStrToDate", "the date passed in is null, it will be set to 1970.");
        } catch (Exception e) {
            logger.error("convertStrToDate", e);
        }
        return date;
    }
}
