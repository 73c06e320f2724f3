package jp.co.obranix.consumer.ifilter.ars3client;

import variant.BuildVariant;

/**
 * ARS3サーバとのHTTP通信に使うヘッダー値
 */
abstract class ArsHeader {
	/**
	 * ArsServerとの通信でつねに先頭につけるヘッダー文字列
	 */
	public static final String HEADER = BuildVariant.isSoho() ? "ARS/SOHO\r\n" : "ARS/3.0\r\n";

	/** ヘッダの長さ */
	public static final int HEADER_LENGTH = HEADER.length();
}
