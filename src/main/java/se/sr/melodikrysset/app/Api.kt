/*
 * Fetches podcast items from an RSS feed, and game lists and game data as raw strings from a
 * second service, through two Retrofit clients that are each built lazily on first use. Each
 * public method runs its call synchronously on the calling thread with execute(), so network
 * errors surface as IOException. A missing body becomes an empty string or an empty list.
 */
package se.sr.melodikrysset.app

import java.io.IOException
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import se.sr.melodikrysset.model.Item
import se.sr.melodikrysset.model.RssItem

object Api {

    /**
     * The base URL can be overridden with the "api.url" system property, which is read once when
     * the client is first built; the non-strict converter skips XML elements the model does not
     * map.
     */
    private val rss: RSS by lazy {
        Retrofit.Builder().baseUrl(System.getProperty("api.url", "https://api.sr.se/api/"))
            .addConverterFactory(SimpleXmlConverterFactory.createNonStrict()).build()
            .create(RSS::class.java)
    }

    private val game: GameApi by lazy {
        // The "game.url" system property can override the base URL, and the scalars converter
        // returns each body as a plain string.
        Retrofit.Builder().baseUrl(System.getProperty("game.url", "https://sr.korsord.se"))
            .addConverterFactory(ScalarsConverterFactory.create()).build()
            .create(GameApi::class.java)
    }

    private interface RSS {
        @GET("rssfeed/rssfeed.aspx?Poddfeed=15447")
        fun getItems(): Call<RssItem>
    }

    private interface GameApi {
        @GET("game/savegame")
        fun save(): Call<String>

        @GET("game/getlist")
        fun games(): Call<String>

        @GET("gamedata/{id}/{id}.xml")
        fun game(
            @Path("id") id: String
        ): Call<String>
    }

    @Throws(IOException::class)
    fun saveGame() {
        game.save().execute()
    }

    @Throws(IOException::class)
    fun gameList(): String {
        return game.games().execute().body().orEmpty()
    }

    @Throws(IOException::class)
    fun game(id: Int): String {
        // Game ids are zero-padded to eight digits in the data path.
        val sid = "%08d".format(id)
        // For example, id 42 becomes "00000042" and fills both path segments, requesting
        // gamedata/00000042/00000042.xml.
        return game.game(sid).execute().body().orEmpty()
    }

    @Throws(IOException::class)
    fun pods(): List<Item> {
        val response = rss.getItems().execute()
        val items = response.body()?.items.orEmpty()
        // Items lacking a publish date or an enclosure URL are dropped, and an empty feed gives an
        // empty list.
        return items.filter { it.pubDate.isNotBlank() && it.url.isNotBlank() }
    }
}
