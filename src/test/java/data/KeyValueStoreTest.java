/*
 * Checks that KeyValueStore keeps one value per key, returns null for a key never stored, and
 * round-trips a name containing a non-ASCII letter. A Host is constructed before the store is
 * opened.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

public class KeyValueStoreTest {
    @Test
    public void keepsOneValuePerKey() {
        new Host();
        KeyValueStore store = new KeyValueStore("settings test");
        assertTrue(store.open());
        store.put("host", "127.0.0.1");
        store.put("sound", "ON");
        assertEquals("127.0.0.1", store.get("host"));

        // A second put on the same key replaces its value and leaves the other key unchanged.
        store.put("host", "10.0.0.2");
        assertEquals("10.0.0.2", store.get("host"));
        assertEquals("ON", store.get("sound"));
        assertNull(store.get("clientname"));

        // a name typed with the keys' umlauts keeps its tail whatever the phone's encoding
        store.put("clientname", "j\u00fcrgen");
        assertEquals("j\u00fcrgen", store.get("clientname"));
    }
}
