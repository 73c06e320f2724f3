package jp.co.obranix.consumer.ifilter.browser

import app.device.SettingsStore
import app.sync.HttpClient

import jp.co.obranix.consumer.ifilter.util.AesCipher
import jp.co.obranix.consumer.ifilter.util.AppUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder

object DContentsClient {

    private const val ENDPOINT = "https://tokens.example/api/token"
    private const val LOGIN_ROLE = "GUEST"
    private const val TIMEOUT_MILLISECONDS = 10 * 1000
    const val PASSWORD = "YOUR_PASSWORD"

    @JvmStatic
    fun fetchLoginPostData(callback: Callback) {
        // Starts on Main. Only getToken switches to Dispatchers.Default, so the callback always
        // runs on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Computed once, so the token request and the login post data carry the same encrypted
            // value.
            val serial = getEncodedEncryptedSerial()
            when (val result = getToken(serial)) {
                is GetToken.Success -> callback.onSuccess(getLoginPostData(serial, result.token))
                is GetToken.Error   -> callback.onError()
            }
        }
    }

    private fun getEncodedEncryptedSerial(): String {
        val serial = SettingsStore.commonStore.getString("SERIALID")
        val serialEnc = AesCipher.INSTANCE.encrypt(serial, PASSWORD, AesCipher.INSTANCE.randomBytes(16))
        // URL-encoded because it goes into a form-style body, where '+', '=' or '&' would
        // otherwise be misread.
        return URLEncoder.encode(serialEnc, "utf-8")
    }

    private sealed class GetToken {
        data class Success(val token: String) : GetToken()
        object Error : GetToken()
    }

    private suspend fun getToken(encodedEncryptedSerial: String): GetToken {
        return withContext(Dispatchers.Default) {
            val httpClient = HttpClient(ENDPOINT).apply {
                setTimeout(DContentsClient.TIMEOUT_MILLISECONDS)
                post("serial=$encodedEncryptedSerial".toByteArray(Charsets.UTF_8))
            }
            val response = httpClient.getResponse()
            val responseBody = response?.let {
                // ISO-8859-1 maps each byte to one char, so any response converts without error.
                AppUtil.bytesToIso88591String(it, 0, it.size)
            }

            if (responseBody == null) {
                GetToken.Error
            }
            else {
                try {
                    val result = JSONObject(responseBody)
                    // Only the first element is used. A missing "token" array or an empty one
                    // throws JSONException and becomes Error.
                    GetToken.Success(result.getJSONArray("token").get(0) as String)
                }
                catch (e: JSONException) {
                    GetToken.Error
                }
            }
        }
    }

    private fun getLoginPostData(encodedEncryptedSerial: String, token: String): ByteArray {
        val encodedToken = URLEncoder.encode(token, "utf-8")
        // Every value except the constant role is already URL-encoded. toByteArray uses UTF-8.
        return "serial=$encodedEncryptedSerial&token=$encodedToken&role=$LOGIN_ROLE".toByteArray()
    }

    interface Callback {
        fun onSuccess(loginPostData: ByteArray)
        fun onError()
    }
}
