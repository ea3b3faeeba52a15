// Stand-ins for a renamed manifest parser and its result (a media library's internals no registry
// serves under those names): the parser is made for the manifest's URI.
package manifests

import org.xmlpull.v1.XmlPullParser

/** A parsed manifest: its URI and its root element. */
class Manifest(@JvmField val uri: String, @JvmField val root: String?)

class ManifestParser(@JvmField val uri: String) {
    /** Reads the document to its end (malformed XML throws the parser's exception). */
    fun parse(parser: XmlPullParser): Manifest {
        var root: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && root == null) {
                root = parser.name
            }
            event = parser.next()
        }
        return Manifest(uri, root)
    }
}
