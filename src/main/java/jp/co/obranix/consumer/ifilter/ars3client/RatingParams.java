/*
 * Holds one rating request's fields, defaulting referer to "NOREF".
 */
package jp.co.obranix.consumer.ifilter.ars3client;

public class RatingParams {

	public String url = "";
	public String referer = "NOREF";
	public String dataStatus = "NODATA";
	public int statusCode = 0;

}
