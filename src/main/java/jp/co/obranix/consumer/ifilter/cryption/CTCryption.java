/*
 * Wraps a native library, loaded when the class initialises, that turns a password into key
 * material and decodes byte blocks with it. Either key setter fills the shared fields from the
 * native result, and decodeBlock hands the table and the three ints back to native code. Until a
 * setter runs, decodeBlock passes the constructor's zero-filled 256-byte table and zero ints.
 */
package jp.co.obranix.consumer.ifilter.cryption;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class CTCryption {
    static { System.loadLibrary("arsjni"); }

    public byte[] lookupTable;
    public int valueA;
    public int valueB;
    public int valueC;

    private byte[] keyBlockA;
    private byte[] keyBlockB;

    public CTCryption() {
        keyBlockA = new byte[22];
        keyBlockB = new byte[28];
        lookupTable = new byte[256];
        keyBlockA[0] = 0;
        keyBlockB[0] = 0;
    }

    public final byte[] decodeBlock(int mode, Object dataToDecode, int offset, int length) {
        // The three ints reach native code in reverse order, C then B then A, and the table's own
        // length is passed beside it.
        return DecodeBlockJNI(mode, (byte[]) dataToDecode, offset, length, this.lookupTable, this.lookupTable.length, this.valueC, this.valueB, this.valueA);
    }

    private native byte[] DecodeBlockJNI(int mode, byte[] dataToDecode, int offset, int length, byte[] lookupTable, int tableLength, int valueC, int valueB, int valueA);

    public final void setDecodeKey(String password) {
        // Native code fills six slots: two key blocks, the table, then three strings that become
        // valueA, valueB and valueC in that order.
        Object[] result = new Object[6];
        SetDecodeJNI(password, result);

        keyBlockA = (byte[]) result[0];
        keyBlockB = (byte[]) result[1];
        lookupTable = (byte[]) result[2];
        valueA = AppUtil.stringToInt((String) result[3]);
        valueB = AppUtil.stringToInt((String) result[4]);
        valueC = AppUtil.stringToInt((String) result[5]);
    }

    private native void SetDecodeJNI(String password, Object[] out);

    /**
     * Fills the same fields as setDecodeKey, from the encode side of the native library.
     */
    public final void setEncodeKey(String password) {
        Object[] result = new Object[6];
        SetEncodeJNI(password, result);

        keyBlockA = (byte[]) result[0];
        keyBlockB = (byte[]) result[1];
        lookupTable = (byte[]) result[2];
        valueA = AppUtil.stringToInt((String) result[3]);
        valueB = AppUtil.stringToInt((String) result[4]);
        valueC = AppUtil.stringToInt((String) result[5]);
    }

    private native void SetEncodeJNI(String password, Object[] out);
}
