/*
 * Checks how PropertiesUtils reads numbered entries. A header_paramN value is split at '&' into
 * name and value, and a get_paramN value ending in '=' is expected to get the date argument
 * appended.
 */
package com.drarimex.utils;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class PropertiesUtilsTest {
    private static Properties props() {
        Properties props = new Properties();
        props.setProperty("url", "https://tenant-test.example/api/invoices");
        props.setProperty("header_param1", "X-COUPA-API-KEY&secret");
        props.setProperty("get_param1", "status=approved");
        props.setProperty("get_param2", "updated-at[gt]=");
        return props;
    }

    @Test
    public void headerParamMap() {
        Map<String, String> headers = PropertiesUtils.getHeaderParamMap(props());
        assertEquals(Collections.singletonMap("X-COUPA-API-KEY", "secret"), headers);
    }

    @Test
    public void queryParamList() {
        List<String> params = PropertiesUtils.getQueryParamList(props(), "2026-11-01");
        // Sorted because the order of the returned params is not relied on.
        Collections.sort(params);
        assertEquals("[status=approved, updated-at[gt]=2026-11-01]", params.toString());
    }
}
