/*
 * Describes one outgoing call as a full URL plus optional headers, text body and a single file
 * attachment, all assembled through RequestBuilder. The builder's setters chain and store values,
 * and build() appends the query string to the relative path, then prefixes the base URL taken from
 * the module context. HttpRequester later reads these fields to configure and write the
 * connection.
 */
package network

import com.zoho.zennonix.core.getBaseUrl
import com.zoho.zennonix.core.ZennonixModule
import java.io.File
import java.net.URL
import java.net.URLEncoder

class ApiRequest(
    val url: URL,
    val headers: HashMap<String, String>?,
    val body: String?,
    val multipart: Attachment?
) {
    data class Attachment(
        val name: String,
        val fileName: String,
        val contentType: String,
        val file: File
    ) {
        override fun toString(): String {
            return "ZennonixMultiPartFormData(name=$name, fileName=$fileName, contentType=$contentType, file=$file)"
        }
    }

    /**
     * Holds a path relative to the base URL; each setter replaces its field and returns the
     * builder, so calls chain.
     */
    data class RequestBuilder(
        private var url: String,
        private var headers: HashMap<String, String>? = null,
        private var queryParams: HashMap<String, String>? = null,
        private var body: String? = null,
        private var multipart: Attachment? = null
    ) {

        fun setBody(requestBody: String) = apply { this.body = requestBody }
        fun setHeaders(headers: HashMap<String, String>) = apply { this.headers = headers }
        fun setQueryParams(queryParams: HashMap<String, String>) = apply { this.queryParams = queryParams }
        fun setMultipart(multipart: Attachment) = apply { this.multipart = multipart }

        fun build(): ApiRequest {
            // A non-null but empty map still appends a bare "?" to the path.
            queryParams?.let {
                url += "?"
                // Only values are URL-encoded and order follows HashMap iteration, e.g. "/path"
                // with {a=1, b=x y} becomes "/path?a=1&b=x+y".
                it.entries.forEachIndexed { index, entry ->
                    url = url + entry.key + "=" + URLEncoder.encode(entry.value)
                    // The separator is skipped after the last entry, so no trailing "&" remains.
                    if (index != it.size - 1) {
                        url += "&"
                    }
                }
            }

            return ApiRequest(
                URL(getBaseUrl(ZennonixModule.getContext()) + url),
                headers,
                body,
                multipart
            )
        }

        override fun toString(): String {
            return "Builder(url=$url, headers=$headers, queryParams=$queryParams, body=$body, multipart=$multipart)"
        }
    }
}
