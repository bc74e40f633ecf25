/*
 * Holds the url attribute of an RSS enclosure, defaulting to empty.
 */
package se.sr.melodikrysset.model

import org.simpleframework.xml.Attribute

class Enclosure {
    @get:Attribute(name = "url", required = false)
    @set:Attribute(name = "url", required = false)
    var url: String = ""
}
