/*
 * Stand-in for the music sites that the app reads with Jsoup: songs-lover.com and djpunjab.com
 * (http), and www.google.co.in and mr-jatt.com (https). One small server on 127.0.0.1:80 and
 * :443 builds their pages from catalogue.tsv beside this file, really matching each query.
 * stubs/hosts maps the names to 127.0.0.1 (-Djdk.net.hosts.file), and the https side serves the
 * JVM's default key (-Djavax.net.ssl.keyStore, made by keytool at build time), which the JVM
 * also trusts.
 */
package sites

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.net.ssl.SSLContext

object MusicSites {
    private const val STARTED = "sites.started"

    class Song(val site: String, val id: String, val title: String, val artist: String, val size: String, val page: String)

    /** Starts the server once in this JVM, whichever Robolectric sandbox asks first. */
    fun start(catalogue: File = File("stubs/sites/catalogue.tsv")) {
        if (System.getProperty(STARTED) != null) {
            return
        }
        val songs = catalogue.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            val field = it.split("\t")
            Song(field[0], field[1], field[2], field[3], field[4], field[5])
        }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> respond(exchange, songs) }
            server.start()
        }
        System.setProperty(STARTED, "true")
    }

    private fun respond(exchange: HttpExchange, songs: List<Song>) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(":")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = page(host, exchange.requestURI.path, query, songs)
        val bytes = "<html><body>${body ?: "Not found"}</body></html>".toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun page(host: String, path: String, query: Map<String, String>, songs: List<Song>): String? {
        fun matches(site: String, text: String?): List<Song> {
            val words = (text ?: "").lowercase().split(" ").filter { it.isNotEmpty() }
            return songs.filter { song ->
                song.site == site && words.isNotEmpty() && words.all { "${song.title} ${song.artist}".lowercase().contains(it) }
            }
        }
        fun song(site: String, id: String?) = songs.find { it.site == site && it.id == id && it.page != "missing" }

        return when {
            host == "songs-lover.com" && path == "/music/search.php" -> matches("songs-lover", query["ty"]).joinToString("") {
                "<a class=\"touch\" href=\"download.php?id=${it.id}\">${it.title}</a>" +
                    "<a class=\"touch\" href=\"album.php?id=${it.id}\">Album : Singles</a>" +
                    "<a class=\"touch\" href=\"artist.php?id=${it.id}\">Artist : ${it.artist}</a>"
            }
            host == "songs-lover.com" && path == "/music/download.php" -> song("songs-lover", query["id"])?.let {
                if (it.page == "mp3") "<a class=\"lk\" href=\"http://songs-lover.com/files/${it.id}.mp3\">Download in [128 kbps]</a>" else ""
            }
            // The site: part of the query is cut off and only mr-jatt songs are matched, whatever
            // site it names, whereas Google limits results to the named site.
            host == "www.google.co.in" && path == "/search" -> matches("mr-jatt", query["q"]?.substringBefore(" site:")).joinToString("") {
                "<h3 class=\"r\"><a href=\"/url?q=https://mr-jatt.com/${it.id}.html&amp;sa=U\">${it.title}</a></h3>"
            }
            host == "mr-jatt.com" -> song("mr-jatt", path.removePrefix("/").removeSuffix(".html"))?.let {
                if (it.page == "mp3") "<a class=\"touch\" href=\"https://dl.jatt.link/${it.id}.mp3\">${it.title} (${it.size})</a>" else ""
            }
            host == "djpunjab.com" -> song("djpunjab", path.removePrefix("/").removeSuffix(".html"))?.let {
                if (it.page == "mp3") "<p class=\"dj\"><a href=\"https://dl.jatt.link/${it.id}.mp3\">${it.title} [${it.size}]</a></p>" else ""
            }
            else -> null
        }
    }
}
