package crypto;

import jp.co.obranix.consumer.ifilter.cryption.CTCryption;

/**
 * The server cipher: CTCryption keyed for decoding. Callers read the same four values under two
 * sets of names and hand them to makeBodyJNI, which encodes the request with the inverse table.
 */
public class ArsCryption extends CTCryption {

    public void setKey(String password) {
        setDecodeKey(password);
    }

    public void init(String password) {
        setDecodeKey(password);
    }

    public byte[] getKeyBytes() {
        return lookupTable;
    }

    public byte[] getKey() {
        return lookupTable;
    }

    public int getKeyOffset() {
        return valueC;
    }

    public int getIv() {
        return valueC;
    }

    public int getKeyLength() {
        return valueB;
    }

    public int getSalt() {
        return valueB;
    }

    public int getKeyType() {
        return valueA;
    }

    public int getMode() {
        return valueA;
    }

    public byte[] decrypt(int type, byte[] data, int len, int seed) {
        return decodeBlock(type, data, len, seed);
    }
}
