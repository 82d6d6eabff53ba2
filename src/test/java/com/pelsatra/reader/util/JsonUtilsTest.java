package com.pelsatra.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @After
    public void tearDown() throws Exception {
        com.pelsatra.reader.MainScreenTest.freshApp(null);
    }

    @Test
    public void readsServerAnswersAndDefaultsMissingOrBadParts() {
        JSONObject root = JsonUtils.parseObject("{\"ServerNo\":\"SN000\",\"ResultData\":{\"status\":1}}");
        assertEquals("SN000", JsonUtils.optString(root, "ServerNo"));
        assertEquals(1, JsonUtils.optInt(JsonUtils.optJSONObject(root, "ResultData"), "status"));
        assertEquals("", JsonUtils.optString(root, "absent"));
        assertEquals(0, JsonUtils.optInt(null, "status"));
        assertNull(JsonUtils.parseObject("not json"));
    }
}
