/*
 * Maps one RSS item to its publish date and enclosure, and leaves defaults when either is absent.
 */
package se.sr.melodikrysset.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "item")
class Item {
    @get:Element(name = "pubDate", required = false)
    @set:Element(name = "pubDate", required = false)
    var pubDate: String = ""

    @get:Element(name = "enclosure", required = false)
    @set:Element(name = "enclosure", required = false)
    var enclosure: Enclosure? = null

    /**
     * Empty when there is no enclosure.
     */
    val url: String
        get() = enclosure?.url.orEmpty()
}
