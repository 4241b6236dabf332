/*
 * Sends POST requests through one shared Ktor client on coroutines launched in GlobalScope on
 * ApplicationDispatcher, and hands results to callbacks instead of returning them. parseAPI and
 * parseAPIUpload send the access code and the stored api_token as headers, and turn a "||"-joined
 * string of "key:value" pieces into URL query parameters; the upload variant also sends a
 * multipart body of images. All three request methods normalise the body the same way: an HTML
 * page is cut down to its PDOException text, and any other text that does not look like JSON, XML
 * or an array is wrapped, both into a fail JSON object. Exceptions reach the failure callback; the
 * parseAPI variants first run validateConnection on them.
 */
package com.ixbedex.ed2eapp

import com.ixbedex.ed2eapp.util.JException
import com.ixbedex.ed2eapp.util.Preferences
import com.rba.mpp.shared.ApplicationDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.cache.HttpCache
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * None of the methods block: each returns at once and reports later through its callbacks on
 * ApplicationDispatcher.
 */
class ApiInterface {

    /**
     * Built once in init and shared by every request from this instance.
     */
    private val httpClient: io.ktor.client.HttpClient

    init {
        httpClient = HttpClient {
            // With expectSuccess off, 4xx and 5xx responses do not throw; their bodies come back
            // as text and go through the same normalisation as a 200.
            expectSuccess = false

            // A request running past 30000 ms throws a timeout exception, which lands in the
            // method's catch block and so in failure.
            install(HttpTimeout.Feature) {
                requestTimeoutMillis = 30000L
            }
            install(HttpCache)
        }
    }

    /**
     * Returns normally unless error contains the base URL. Preferences is opened again on each
     * call, so a changed key_base_url applies to the next call.
     */
    @Throws(JException::class)
    fun validateConnection(error: String) {
        // Only exception text that contains the backend address (the key_base_url setting) raises ED14.
        if (error.contains(Preferences("com.ixbedex.ed2eapp").getString("key_base_url", "https://api.backend.example"))) {
            throw JException("ED14")
        }
    }

    /**
     * Typed text made safe as one value in parseAPI's "||"-joined params: a "|" before another "|"
     * or at the end gets a space after it, so "a||b" goes as "a| |b" and the text can't end its
     * field or start another.
     */
    fun fieldValue(text: String): String = text.replace(Regex("\\|(?=\\||$)"), "| ")

    @JvmOverloads
    fun parseAPI(access_code: String, url: String, params: String, success: (response: String) -> Unit, failure: (error: Throwable) -> Unit = {}) {
        // The call returns before the request is sent; success and failure run later on
        // ApplicationDispatcher.
        GlobalScope.launch (ApplicationDispatcher) {
            try {

                var result:String

                val settings: Preferences = Preferences("com.ixbedex.ed2eapp")
                // With no stored token this is "", and the Api-Token header is still sent, empty.
                var apiToken = settings.getString("api_token", "")

                var urlParams: List<String>
                var urlParam: List<String>
                var paramsList = ArrayList<String>()

                result = httpClient.post<String>() {

                    this.url(url)
                    // Secret-Key and Access-Code both carry the same access_code value.
                    header("Secret-Key", access_code)
                    header("Access-Code", access_code)
                    header("Api-Token", apiToken)

                    // The length check lets a blank but non-empty string such as " " through as
                    // well. Each piece is split at its first ":" only, so "date:12:30||id:7" gives
                    // date=12:30 and id=7. A piece with no ":" (also the empty piece after a
                    // trailing "||") has no urlParam[1], throws before anything is sent, and the
                    // call ends in failure.
                    if (params.isNotBlank() || params.length != 0) {
                        urlParams = params.split("||")
                        urlParams.forEach {
                            urlParam = it.split(Regex(":"), 2)
                            parameter(urlParam[0], urlParam[1])
                            // paramsList only feeds the log line below.
                            paramsList.add(it)
                        }
                    }

                }

                // An HTML page, such as a server error page, is reduced to the text from the last
                // "PDOException: " up to the last "Stack trace:", quotes escaped, and wrapped as a
                // fail object with that text as message.
                if (result.contains("<!DOCTYPE")) {
                    try {
                        result = "{\"status\":\"fail\",\"title\":\"Something went wrong!\",\"message\":\"" + result.substring(
                            result.lastIndexOf("PDOException: "),
                            result.lastIndexOf("Stack trace:")
                        ).replace("\"", "\\\"") + "\"}"
                    } catch (e: Exception) {
                        println("Exception: (1) " + e)
                        // Reached when a marker is missing (lastIndexOf gives -1) or "Stack
                        // trace:" comes before "PDOException: ", since substring then throws; the
                        // whole page becomes the message.
                        result =
                            "{\"status\":\"fail\",\"title\":\"Something went wrong!\",\"message\":\"" + result.replace(
                                "\"",
                                "\\\""
                            ) + "\"}"
                    }
                } else {
                    // Any one test is enough, so plain text that merely ends in "}" or starts with
                    // "[" also passes unchanged.
                    if (result.startsWith("{") || result.endsWith("}") ||
                        result.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") ||
                        result.startsWith("[") || result.endsWith("]")
                    ) {
                        // looks like JSON or XML, passed on unchanged
                    } else {
                        try {
                            // For example, a body of Denied becomes
                            // {"status":"fail","title":"Something went
                            // wrong!","message":"Denied"}.
                            result = "{\"status\":\"fail\",\"title\":\"Something went wrong!\",\"message\":\"" + result.replace("\"", "\\\"") + "\"}"
                        } catch (e: Exception) {
                            println("Exception: (2) " + e)
                            result =
                                "{\"status\":\"fail\",\"title\":\"Something went wrong!\",\"message\":\"" + e.message + "\"}"
                        }
                    }

                }

                println("ApiInterface:\nURL:$url\nParams:$paramsList\nResponse:$result")

                // success also gets the fail objects built above, so every completed request ends
                // here whatever its status. An exception thrown inside success is caught below and
                // passed to failure as well.
                success.invoke(result)
            } catch (e : Exception) {
                println("parseAPI ERROR: ${e.message}")

                // Whether validateConnection throws JException, another exception or nothing,
                // failure receives the original e.
                try {
                    validateConnection(e.toString())
                    failure.invoke(e)
                } catch(jException: JException) {
                    failure.invoke(e)
                } catch (exception: Exception) {
                    failure.invoke(e)
                }
            }
        }
    }

    /**
     * The same request, its answer sorted for an ApiCallback: a body whose status is "success" goes
     * to onApiSuccess, any other JSON object to onApiFail with its message, and a body that is not
     * a JSON object to onApiError with the connection error code. Transport errors go to failure.
     */
    fun parseAPI(access_code: String, url: String, params: String, callback: ApiCallback, failure: (error: Throwable) -> Unit) {
        // Runs the lambda form, so the JSON parsing and the callback calls happen on
        // ApplicationDispatcher.
        parseAPI(access_code, url, params, { response ->
            val json = try { JSONObject(response) } catch (e: JSONException) { null }
            when {
                // An XML body or a JSON array is rejected by JSONObject and lands here with the
                // raw text. optString gives "" for a missing field, so an object without status
                // goes to onApiFail, and an object without message, such as an upload-style fail
                // object with only code, passes "".
                json == null -> callback.onApiError(response, "ED118")
                // parseAPI hands over the body only; 200 stands for a completed request.
                json.optString("status") == "success" -> callback.onApiSuccess(json, 200)
                else -> callback.onApiFail(json.optString("message"))
            }
        }, failure)
    }

    /**
     * Like parseAPI, but each byteArrays entry becomes a multipart file part keyed by its map key;
     * params still go into the URL query, and failure has no default.
     */
    fun parseAPIUpload(access_code: String, url: String, params: String, byteArrays: Map<String, ByteArray>, success: (response: String) -> Unit, failure: (error: Throwable) -> Unit) {
        GlobalScope.launch (ApplicationDispatcher) {
            try {

                var result:String

                val settings: Preferences = Preferences("com.ixbedex.ed2eapp")
                var apiToken = settings.getString("api_token", "")

                var urlParams: List<String>
                var urlParam: List<String>
                var paramsList = ArrayList<String>()

                result = httpClient.post<String>() {

                    this.url(url)
                    header("Secret-Key", access_code)
                    header("Access-Code", access_code)
                    header("Api-Token", apiToken)

                    body = MultiPartFormDataContent(
                        formData {
                            // n numbers the parts in the map's iteration order, so the first part
                            // gets filename zaf_0.jpg and the second zaf_1.jpg, whatever their
                            // keys.
                            var n = 0
                            for((key,value) in byteArrays) {
                                append(key, value, Headers.build {
                                    // Every part is labelled image/jpg, whatever its bytes hold.
                                    append(HttpHeaders.ContentType, "image/jpg")
                                    append(HttpHeaders.ContentDisposition, " filename=${"zaf_${n}"}.jpg")
                                })
                                n++
                            }
                        }
                    )

                    // Same parsing as in parseAPI: a piece without ":" throws before sending and
                    // the call ends in failure.
                    if (params.isNotBlank() || params.length != 0) {
                        urlParams = params.split("||")
                        urlParams.forEach {
                            urlParam = it.split(Regex(":"), 2)
                            parameter(urlParam[0], urlParam[1])
                            paramsList.add(it)
                        }
                    }

                }

                if (result.contains("<!DOCTYPE")) {
                    try {
                        // The upload variant reports through a "code" field instead of title and
                        // message.
                        result = "{\"status\":\"fail\",\"code\":\"" + result.substring(
                            result.lastIndexOf(
                                "PDOException: "
                            ), result.lastIndexOf("Stack trace:")
                        ).replace("\"", "\\\"") + "\"}"
                    } catch (e: Exception) {
                        println("Exception: (1) " + e)
                        // Reached when a marker is missing or out of order; the whole escaped page
                        // becomes the code text.
                        result =
                            "{\"status\":\"fail\",\"code\":\"" + result.replace("\"", "\\\"") + "\"}"
                    }
                } else {
                    if (result.startsWith("{") || result.endsWith("}") ||
                        result.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") ||
                        result.startsWith("[") || result.endsWith("]")
                    ) {
                        // looks like JSON or XML, passed on unchanged
                    } else {
                        try {
                            result = "{\"status\":\"fail\",\"code\":\"" + result.replace("\"", "\\\"") + "\"}"
                        } catch (e: Exception) {
                            println("Exception: (2) " + e)
                            result =
                                "{\"status\":\"fail\",\"code\":\"" + e + "\"}"
                        }
                    }

                }

                println("ApiInterface:\nURL:$url\nParams:$paramsList\nResponse:$result")

                // An exception thrown inside success is caught below and also reaches failure.
                success.invoke(result)
            } catch (e : Exception) {
                println("parseAPI ERROR: ${e.message}")

                try {
                    // failure receives the original e whatever validateConnection does.
                    validateConnection(e.toString())
                    failure.invoke(e)
                } catch(jException: JException) {
                    failure.invoke(e)
                } catch (exception: Exception) {
                    failure.invoke(e)
                }
            }
        }
    }

    /**
     * A bare POST to url with no headers, token or parameters, with the same normalisation as the
     * upload variant, so fail objects carry code. Unlike the other two methods, exceptions go
     * straight to failure without validateConnection.
     */
    fun parseGoogle(url: String, success: (response: String) -> Unit, failure: (error: Throwable) -> Unit) {
        GlobalScope.launch(ApplicationDispatcher) {
            try {

                var result:String

                result = httpClient.post<String>() {

                    this.url(url)

                }

                if (result.contains("<!DOCTYPE")) {
                    try {
                        result = "{\"status\":\"fail\",\"code\":\"" + result.substring(
                            result.lastIndexOf(
                                "PDOException: "
                            ), result.lastIndexOf("Stack trace:")
                        ).replace("\"", "\\\"") + "\"}"
                    } catch (e: Exception) {
                        println("Exception: " + e)
                        result =
                            "{\"status\":\"fail\",\"code\":\"" + result.replace("\"", "\\\"") + "\"}"
                    }
                } else {
                    if (result.startsWith("{") || result.endsWith("}") ||
                        result.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>") ||
                        result.startsWith("[") || result.endsWith("]")
                    ) {
                        // looks like JSON or XML, passed on unchanged
                    } else {
                        try {
                            result =
                                "{\"status\":\"fail\",\"code\":\"" + result.replace("\"", "\\\"") + "\"}"
                        } catch (e: Exception) {
                            println("Exception: " + e)
                            result =
                                "{\"status\":\"fail\",\"code\":\"" + e + "\"}"
                        }
                    }

                }

                // No params line, since none are sent.
                println("ApiInterface:\nURL:$url\nResponse:$result")

                success.invoke(result)
            } catch (e : Exception) {
                // This also catches exceptions thrown inside success.
                failure.invoke(e)
            }
        }
    }
}
