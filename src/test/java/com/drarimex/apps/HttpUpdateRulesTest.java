/*
 * Checks, with records built in memory, how HttpUpdate maps a supplier-information record to a
 * supplier and picks its remit-to address, so no server is needed. address() and sim() build the
 * inputs. supplierMapping changes one record between calls and runs it through two mapping files.
 * latestRemitAddress gives getRemitJsonFromSim address lists that differ in kind, date and order.
 */
package com.drarimex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.Test;

public class HttpUpdateRulesTest {
    private static JSONObject address(int id, String kind, String updatedAt) {
        // fastjson accepts the single-quoted JSON. street1 is "street " plus the id, so the
        // asserts can tell which address was taken.
        return JSON.parseObject("{'id':" + id + ",'kind':'" + kind + "','street1':'street " + id
                + "','updated-at':'" + updatedAt + "'}");
    }

    private static JSONObject sim(Object... addresses) {
        JSONObject sim = JSON.parseObject("{'name':'Acme','po-method':'cxml','po-change-method':'prompt',"
                + "'supplier-information-contacts':[{'email':'ap@acme.example'},{'email':'other@acme.example'}]}");
        // The addresses are added in the order given, because the remit cases depend on position.
        sim.put("supplier-information-addresses", new JSONArray(Arrays.asList(addresses)));
        return sim;
    }

    @Test
    public void supplierMapping() {
        JSONObject sim = sim(address(1, "RTA", "2026-01-01T00:00:00+08:00"), address(2, "Primary", "2026-01-01T00:00:00+08:00"));
        sim.put("po-email", "po@acme.example");
        JSONObject supplier = HttpUpdate.getSupplierJsonFromSim("suppliers.properties", sim);
        // Address 2 is of kind Primary, so the primary address is expected from it and not from
        // the RTA listed first.
        assertEquals("street 2", supplier.getJSONObject("primary-address").get("street1"));
        assertEquals("ap@acme.example", supplier.getJSONObject("primary-contact").get("email"));
        // With a po-email present, po-method is expected to become email even though the record
        // says cxml.
        assertEquals("email", supplier.get("po-method"));
        assertEquals("po@acme.example", supplier.get("po-email"));

        // An empty po-email is expected to keep the record's own cxml and prompt.
        sim.put("po-email", "");
        supplier = HttpUpdate.getSupplierJsonFromSim("suppliers.properties", sim);
        assertEquals("cxml", supplier.get("po-method"));
        assertEquals("prompt", supplier.get("po-change-method"));

        // Index 1 is the Primary address, so the nested country should reach primary-address under
        // nested-mapping.properties.
        sim.getJSONArray("supplier-information-addresses").getJSONObject(1).put("country", JSON.parseObject("{'code':'SG','name':'Singapore'}"));
        supplier = HttpUpdate.getSupplierJsonFromSim("nested-mapping.properties", sim);
        assertEquals("Acme", supplier.get("name"));
        assertEquals("Acme", supplier.getJSONObject("primary-address").get("name"));
        assertEquals("SG", supplier.getJSONObject("primary-address").getJSONObject("country").get("code"));
        assertEquals("Singapore", supplier.getJSONObject("primary-address").getJSONObject("country").get("name"));
    }

    @Test
    public void latestRemitAddress() {
        // Among the RTA addresses, the one updated latest wins: 3 (June) beats 4 (January).
        // Address 5 is later still but is Primary, so it is not a remit candidate.
        assertEquals(3, HttpUpdate.getRemitJsonFromSim(sim(address(3, "RTA", "2026-06-01T00:00:00+08:00"),
                address(4, "RTA", "2026-01-01T00:00:00+08:00"), address(5, "Primary", "2026-07-01T00:00:00+08:00"))).get("id"));
        // On equal dates the first listed (7) is expected, so a tie keeps the earlier entry.
        assertEquals(7, HttpUpdate.getRemitJsonFromSim(sim(address(7, "RTA", "2026-06-01T00:00:00+08:00"),
                address(6, "RTA", "2026-06-01T00:00:00+08:00"))).get("id"));
        assertEquals("Acme", HttpUpdate.getRemitJsonFromSim(sim(address(8, "RTA", "2026-06-01T00:00:00+08:00"))).get("name"));
        // With no RTA address there is no remit result at all.
        assertNull(HttpUpdate.getRemitJsonFromSim(sim(address(9, "Primary", "2026-06-01T00:00:00+08:00"))));
    }
}
