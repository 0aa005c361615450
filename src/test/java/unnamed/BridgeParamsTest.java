package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanneria.zanao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeParamsTest {
    @Test
    public void paramsOfABridgeMessageAreReadByTheCallersNames() throws Exception {
        ReadableHBMap params = JsonConverter.toMap("{\"url\":\"/a\",\"count\":3,\"ratio\":0.5,\"pull\":true,"
                + "\"topBar\":{\"title\":\"T\",\"menu\":[{\"text\":\"x\",\"callback\":{\"__cb\":\"cb2\"}}]},"
                + "\"list\":[\"p1\",\"p2\"],\"success\":{\"__cb\":\"cb1\"}}", null);
        assertEquals("/a", params.getString("url"));
        assertEquals(3, params.getInt("count"));
        assertEquals(7, params.getInt("missing", 7));
        assertEquals(0.5, params.getDouble("ratio"), 0);
        assertTrue(params.getBoolean("pull"));
        assertEquals("T", params.getNestedMap("topBar").getString("title"));
        BridgeArray menu = params.getMap("topBar").getArray("menu");
        assertEquals(1, menu.size());
        assertTrue(((ReadableHBMap) menu.get(0)).getCallback("callback") instanceof WebViewCallback);
        assertEquals("p2", params.getArray("list").get(1));
        assertEquals("cb1", ((WebViewCallback) params.getCallback("success")).callbackName);
        assertNull(params.getCallback("url"));
        assertFalse(params.isEmpty());
        assertEquals("\"p1\"", JsonConverter.toJson("p1"));
    }

    @Test
    public void resourcesComeFromAaptWithPinnedIds() {
        assertEquals(2131362146, R.id.topBarLeftIcon);
        assertEquals(2131337216, R.integer.badge_view_tag);
        assertEquals("topBarRightIcon_2",
                RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131362322));
    }
}
