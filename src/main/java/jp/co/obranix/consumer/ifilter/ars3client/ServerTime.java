package jp.co.obranix.consumer.ifilter.ars3client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The server's clock: POST /<v>/server_time, framed like the rating request. The plaintext is
 * status (2 = ok) and the server time in epoch milliseconds as int64 LE.
 */
public class ServerTime {

    /** Returns the server time in milliseconds, or 0 when it could not be had. */
    public long requestServerTime() {
        byte[] decrypted = Rating.post("server_time", "");
        if (decrypted == null || decrypted.length < 9 || decrypted[0] != 2) {
            return 0;
        }
        return ByteBuffer.wrap(decrypted).order(ByteOrder.LITTLE_ENDIAN).getLong(1);
    }
}
