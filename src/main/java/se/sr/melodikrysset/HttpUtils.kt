package se.sr.melodikrysset

/**
 * httpsToHttp throws StringIndexOutOfBoundsException for strings shorter than five characters.
 */
object HttpUtils {

    // Removes the character at index 4, turning an "https" scheme into "http".
    @JvmStatic
    fun httpsToHttp(url: String): String =
        StringBuilder(url).deleteCharAt(4).toString()
}
