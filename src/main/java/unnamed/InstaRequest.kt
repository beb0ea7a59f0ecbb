/*
 * Builds URLs for Instagram's web GraphQL endpoint and its mobile API and fetches them with the
 * caller's cookie string. Each public fetch method pairs one URL builder with sendGetRequest,
 * which returns the raw response body as a single string. On any failure the string
 * "request_error" is returned instead of an exception, so callers need to check for it before
 * parsing. Paging is driven by the caller through a cursor or max id argument.
 */
package unnamed

import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object InstaRequest {
    /**
     * An empty cursor sends only the query hash; otherwise a variables JSON is appended with the
     * cursor in fetch_media_item_cursor, followed by a JSON-escaped '='.
     */
    private fun buildUserPostsUrl(endCursor: String): String {
        if (endCursor != "") {
            return "https://www.instagram.com/graphql/query/?query_hash=08574cc2c79c937fbb6da1c0972c7b39" +
                    "&variables={\"cached_feed_item_ids\":[],\"fetch_comment_count\":4,\"fetch_like\":3,\"fetch_media_item_count\":12,\"fetch_media_item_cursor\":\"" + endCursor + "\\u003d\",\"has_stories\":false,\"has_threaded_comments\":false}"
        }
        return "https://www.instagram.com/graphql/query/?query_hash=08574cc2c79c937fbb6da1c0972c7b39"
    }

    /**
     * An empty maxId requests the first page; any other value is added as max_id.
     */
    private fun buildIgtvUrl(userId: String, maxId: String): String {
        if (maxId == "") {
            return "https://i.instagram.com/api/v1/igtv/channel/?id=user_" + userId
        }
        return "https://i.instagram.com/api/v1/igtv/channel/?id=user_" + userId + "&max_id=" + maxId
    }

    /**
     * id and endCursor are inserted into the JSON as given, asking for 12 items after the cursor.
     */
    private fun buildMediaPageUrl(id: String, endCursor: String): String {
        return "https://www.instagram.com/graphql/query/?query_hash=e769aa130647d2354c40ea6a439bfc08&variables={\"id\":\"" + id + "\",\"first\":12,\"after\":\"" + endCursor + "\"}"
    }

    /**
     * Produces the same URL as buildUserReelUrl for the same id, but is reachable from outside
     * this object.
     */
    fun buildReelMediaUrl(accountId: String): String {
        return "https://i.instagram.com/api/v1/" + "feed/user/" + accountId + "/reel_media/"
    }

    private fun buildHighlightsTrayUrl(id: String): String {
        return "https://i.instagram.com/api/v1/" + "highlights/" + id + "/highlights_tray/"
    }

    private fun buildReelsMediaUrl(id: String): String {
        return "https://i.instagram.com/api/v1/" + "feed/reels_media/?user_ids=" + id
    }

    private fun buildReelsTrayUrl(): String {
        return "https://i.instagram.com/api/v1/" + "feed/reels_tray/"
    }

    private fun buildUserReelUrl(userId: String): String {
        return "https://i.instagram.com/api/v1/" + "feed/user/" + userId + "/reel_media/"
    }

    private fun buildUserSearchUrl(nameSearch: String): String {
        // Uri.encode percent-escapes the search text so spaces and symbols stay inside the q
        // parameter.
        return "https://i.instagram.com/api/v1/" + "users/search?q=" + Uri.encode(nameSearch)
    }

    fun fetchFeedPage(endCursor: String, cookie: String): String {
        return sendGetRequest(buildUserPostsUrl(endCursor), "GET", cookie)
    }

    fun fetchIgtvPage(userId: String, maxId: String, cookie: String): String {
        return sendGetRequest(buildIgtvUrl(userId, maxId), "GET", cookie)
    }

    fun fetchReelsTray(cookie: String): String {
        return sendGetRequest(buildReelsTrayUrl(), "GET", cookie)
    }

    fun fetchReelMedia(accountId: String, cookie: String): String {
        return sendGetRequest(buildReelMediaUrl(accountId), "GET", cookie)
    }

    fun fetchMediaPage(userId: String, endCursor: String, cookie: String): String {
        return sendGetRequest(buildMediaPageUrl(userId, endCursor), "GET", cookie)
    }

    fun fetchUserReel(userId: String, cookie: String): String {
        return sendGetRequest(buildUserReelUrl(userId), "GET", cookie)
    }

    fun fetchHighlights(userId: String, cookie: String): String {
        return sendGetRequest(buildHighlightsTrayUrl(userId), "GET", cookie)
    }

    /**
     * The id is placed into the user_ids query parameter.
     */
    fun fetchReelsMedia(highlightId: String, cookie: String): String {
        return sendGetRequest(buildReelsMediaUrl(highlightId), "GET", cookie)
    }

    fun searchUsers(search: String, cookie: String): String {
        return sendGetRequest(buildUserSearchUrl(search), "GET", cookie)
    }

    /**
     * method is applied as given; every caller in this object passes "GET".
     */
    private fun sendGetRequest(url: String, method: String, cookies: String): String {
        var response = "request_error"
        try {
            // An HTTP error status makes inputStream throw, which also ends in the catch and
            // "request_error".
            val conn: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Each request carries a fixed mobile-app User-Agent and the caller's cookies.
            conn.setRequestProperty("User-Agent", "Instagram 10.3.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
            conn.setRequestProperty("Cookie", cookies)
            // Connecting and reading each time out after 30 seconds, and a timeout lands in the
            // catch, yielding "request_error".
            conn.connectTimeout = 30000
            conn.readTimeout = 30000

            var inputLine: String?
            val responseBuilder = StringBuilder()

            // readLine drops line terminators, so a multi-line body is joined into one line. The
            // reader is closed on a failed read too.
            BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                while (reader.readLine().also { inputLine = it } != null) {
                    responseBuilder.append(inputLine)
                }
            }
            // response is replaced only after the whole body was read, so a failure midway still
            // returns "request_error".
            response = responseBuilder.toString()
        } catch (e: Exception) {
            Log.e("InstaUtilRequest", "e = $e")
            e.printStackTrace()
        }

        return response
    }

}
