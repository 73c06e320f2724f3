package jp.co.obranix.consumer.ifilter.ars3client;

import variant.BuildVariant;

/**
 * ARSクライアントで使う定数
 */
public abstract class ArsResultCodes {
	/**
	 * エラー時の理由コード
	 */
	public static final int ERROR_CODE = BuildVariant.isSoho() ? -4 : -3;
}
