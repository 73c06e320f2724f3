/*
 * Checks HashBuilder's multiply-by-31 chain, where a null part adds 0 and true adds 1.
 */
package app.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashBuilderTest {
    @Test
    public void chainsPartsTimes31() {
        // ((1*31 + "a".hashCode()) * 31 + 0) * 31 + 1
        assertEquals(((31 + 97) * 31) * 31 + 1, new HashBuilder().append("a").append(null).appendBoolean(true).hash());
    }
}
