package com.drarimex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarimex.utils.HttpUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CoupaStub;

/** Each job through its main, with the example properties, against the stand-ins in stubs/. */
public class JobsTest {
    private static CoupaStub coupa;

    @BeforeClass
    public static void startCoupa() throws Exception {
        // The data file is read once for the class, so a write made by one test stays visible to
        // those that run after it, and JUnit 4 does not promise declaration order.
        coupa = new CoupaStub("stubs/coupa-data.json", 3128);
    }

    @AfterClass
    public static void stopCoupa() throws Exception {
        coupa.stop();
    }

    private static JSONObject get(String path) {
        // Reads a record the same way the jobs reach Coupa, so the asserts see the state the job
        // left behind.
        return JSON.parseObject(HttpUtils.doGet("https://tenant-test.example/api/" + path));
    }

    @Test
    public void invStatus() {
        // The arguments are the config file, the invoice id and the status to set. The status is
        // expected in the invoice's custom fields.
        HttpUpdateInvStatus.main(new String[] {"config/coupa.properties", "101", "Completed"});
        assertEquals("Completed", get("invoices/101").getJSONObject("custom-fields").get("invoice-integration-status"));
    }

    @Test
    public void suppStatus() {
        HttpUpdateSuppStatus.main(new String[] {"config/coupa.properties", "11", "Completed"});
        assertEquals("Completed", get("supplier_information/11").getJSONObject("custom-fields").get("sim-integration-status"));
    }

    @Test
    public void payment() {
        // The arguments are positional: invoice id, check number, amount, status, date and the
        // paid flag. The flag is expected to be stored as the string "true".
        HttpUpdatePayment.main(new String[] {"config/coupa.properties", "104", "CHK-7", "310.75", "paid", "2026-12-10T09:00:00+08:00", "true"});
        JSONObject invoice = get("invoices/104");
        assertEquals("true", invoice.get("paid"));
        assertEquals("CHK-7", invoice.getJSONObject("payments").getJSONObject("payment").get("check-number"));
    }

    @Test
    public void invHistErr() {
        HttpUpdateInvHistErr.main(new String[] {"config/coupa.properties", "103", "987", "5089", "site missing"});
        JSONArray errors = JSON.parseArray(HttpUtils.doGet("https://tenant-test.example/api/integration_errors"));
        assertEquals("5089", errors.getJSONObject(0).getJSONArray("responses").getJSONObject(0).get("response-code"));
    }

    @Test
    public void invHistSucc() {
        HttpUpdateInvHistSucc.main(new String[] {"config/coupa.properties", "101", "988", "200", "initiated"});
        JSONArray history = JSON.parseArray(HttpUtils.doGet("https://tenant-test.example/api/integration_history_records"));
        assertEquals("988", history.getJSONObject(0).getJSONObject("integration-run").get("id"));
    }

    @Test
    public void supplierSync() {
        HttpUpdate.main(new String[] {"config/supplier.properties", "5", "2026-11-01"});
        // Running twice makes the second run meet what the first one created. Finding exactly one
        // remit-to address afterwards shows that a rerun updates rather than adds.
        HttpUpdate.main(new String[] {"config/supplier.properties", "5", "2026-11-01"});
        JSONObject supplier = get("suppliers/5");
        assertEquals("active", supplier.get("status"));
        assertEquals("Acme Supplies Pte Ltd", supplier.get("name"));
        assertEquals("8 Marina View", supplier.getJSONObject("primary-address").get("street1"));
        assertEquals("email", supplier.get("po-method"));
        JSONArray remits = supplier.getJSONArray("remit-to-addresses");
        assertEquals(1, remits.size());
        assertEquals("ACME-RT", remits.getJSONObject(0).get("remit-to-code"));

        // the latest RTA of supplier 6 has no postal-code: the supplier is updated, its remit-to addresses are not
        HttpUpdate.main(new String[] {"config/supplier.properties", "6", "2026-11-01"});
        assertEquals("active", get("suppliers/6").get("status"));
        assertTrue(get("suppliers/6").getJSONArray("remit-to-addresses").isEmpty());
    }

    @Test
    public void invoicesStored() throws Exception {
        // An id taken from the clock lets reruns against the same database file each write a new
        // row. The modulo keeps it to at most nine digits.
        String requestId = String.valueOf(System.nanoTime() % 1000000000);
        HttpClient.main(new String[] {"config/invoices.properties", requestId, "apps", "2026-11-01"});
        // Here the jdbc:oracle:thin:@localhost URL is one OracleStubDriver accepts and runs on H2.
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/EBS", "apps", "apps");
                ResultSet row = conn.createStatement().executeQuery(
                        "SELECT data_type, from_date, status, json_data FROM pru_coupa_intf_json WHERE id = " + requestId)) {
            assertTrue(row.next());
            assertEquals("INVOICE", row.getString(1));
            assertEquals("2026-11-01", row.getString(2));
            assertEquals(-1, row.getInt(3));
            JSONArray invoices = JSON.parseObject(row.getString(4)).getJSONArray("data");
            // The ids are pulled out and serialized so the whole list, in order, is checked in one
            // assert: only invoices 101 and 104 are expected.
            assertEquals("[101,104]", JSON.toJSONString(invoices.stream().map(i -> ((JSONObject) i).get("id")).toArray()));
        }
    }
}
