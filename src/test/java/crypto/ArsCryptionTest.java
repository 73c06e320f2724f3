package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import jp.co.obranix.consumer.ifilter.cryption.CTCryption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server cipher (native library arsjni) as the client reads replies through ArsCryption. */
@RunWith(RobolectricTestRunner.class)
public class ArsCryptionTest {
    @Test
    public void replyEncodedWithTheKeyDecodesOnlyWithThatKey() {
        byte[] plain = ("\u0002" + "20991231 text:a\r\nline2:\u3042").getBytes(StandardCharsets.UTF_8);
        CTCryption server = new CTCryption();
        server.setEncodeKey("ENCODE-KEY-1");
        byte[] sealed = server.decodeBlock(1, plain.clone(), plain.length, -123456);

        ArsCryption client = new ArsCryption();
        client.setKey("ENCODE-KEY-1");
        assertArrayEquals(plain, client.decrypt(1, sealed, sealed.length, -123456));
        client.setKey("ENCODE-KEY-2");
        assertFalse(Arrays.equals(plain, client.decrypt(1, sealed, sealed.length, -123456)));
    }

    @Test
    public void knownBlockDecodes() {
        // "success" encoded with key "ENCODE-KEY-1" and seed 0x12345678 (the cipher in src/main/c)
        byte[] block = {-108, -69, 97, 91, -68, -52, 66};
        ArsCryption cryption = new ArsCryption();
        cryption.init("ENCODE-KEY-1");
        assertEquals("success", new String(cryption.decrypt(0, block, 7, 0x12345678), StandardCharsets.UTF_8));
    }

    @Test
    public void replyWithoutCiphertextDecodesEmpty() {
        // A reply of header and seed only: the callers treat the empty result as a failure (-4).
        ArsCryption cryption = new ArsCryption();
        cryption.setKey("");
        assertEquals(0, cryption.decrypt(1, new byte[0], 0, 42).length);
    }
}
