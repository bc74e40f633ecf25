/*
 * Root of the feed: the Item entries inside channel are collected into items.
 */
package se.sr.melodikrysset.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "rss", strict = false)
class RssItem {
    @get:ElementList(empty = false, name = "channel")
    @set:ElementList(empty = false, name = "channel")
    var items: List<Item> = mutableListOf()
}
