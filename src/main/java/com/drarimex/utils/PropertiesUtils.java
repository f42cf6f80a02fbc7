/*
 * Loads Properties from a file path or a classpath resource and turns matching entries into HTTP
 * header pairs and query parameters. Iteration follows propertyNames(), whose order is not
 * defined, so the order of the resulting list can vary.
 */
package com.drarimex.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesUtils {
	private static Logger logger = LogManager.getLogger("");

	public static Map<String, String> getHeaderParamMap(Properties props) {
		Map<String, String> headerParamMap = new HashMap<>();

		Enumeration<?> propertyNames = props.propertyNames();

		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement() + "";

			if (key.contains("header_param")) {

				// Each value must look like name&value; for example, Accept&application/json gives
				// the header Accept: application/json. A value with no "&" throws
				// ArrayIndexOutOfBoundsException, pieces after the second are dropped, and a
				// repeated name keeps the last one enumerated.
				String[] record = props.getProperty(key).split("&");
				headerParamMap.put(record[0], record[1]);
			}
		}

		return headerParamMap;
	}

	public static List<String> getQueryParamList(Properties props, String fromDate) {
		List<String> queryParamList = new ArrayList<>();

		Enumeration<?> propertyNames = props.propertyNames();

		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement() + "";

			if (key.contains("get_param")) {

				String get_param = props.getProperty(key);

				// Only a value exactly equal to updated-at[gt]= gets fromDate appended; every
				// other get_param value passes through unchanged.
				if ("updated-at[gt]=".equals(get_param)) {
					get_param += fromDate;
				}

				queryParamList.add(get_param);
			}
		}

		return queryParamList;
	}

	public static Properties getPropertiesByPath(String propName) {
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(propName));
		} catch (IOException ex) {
			logger.error("PropertiesUtils->getPropertiesByPath: IOException", ex);
		}

		return props;
	}

	public static Properties getPropertiesByPropName(String propName) {
		Properties props = new Properties();
		try {
			// A missing resource gives a null stream, and load then throws NullPointerException,
			// which this IOException catch does not handle.
			props.load(PropertiesUtils.class.getClassLoader().getResourceAsStream(propName));
		} catch (IOException ex) {
			logger.error("PropertiesUtils->getPropertiesByPropName: IOException", ex);
		}

		return props;
	}
}
