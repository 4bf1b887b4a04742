/*
 * Turns queued content items into one HTML page for a web view. Items are appended with add and
 * kept in order; build places the markup generateHtml makes for each item between a fixed head of
 * bundled scripts and styles and a closing init script. Media ids are resolved to URLs through
 * ResourceManager, and HTML and text are passed through Localiser.translate first.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.webservice.ResourceManager

class ContentHtmlBuilder(private val context: Context) {

    private val resourceManager = ResourceManager(context)

    /**
     * Items are only ever appended, never cleared, so calling build again renders every item added
     * so far.
     */
    var items: MutableList<ContentItem> = mutableListOf()

    fun add(items: List<ContentItem>) {
        this.items.addAll(items)
    }

    fun add(item: ContentItem) {
        this.items.add(item)
    }

    fun build(): String {
        val lines = mutableListOf<String>()
        lines.add("""
            <html>
            <head>
            <script type="text/javascript" src="file:///android_asset/jquery/jquery-1.7.2.min.js"></script>
            <script type="text/javascript" src="file:///android_asset/swipe/swipe.min.js"></script>
            <link href="file:///android_asset/swipe/style.css" rel="stylesheet" type="text/css" />
            <link href="file:///android_asset/base.css" rel="stylesheet" type="text/css" />
            <link href="file:///android_asset/style.css" rel="stylesheet" type="text/css" />
            <meta name="viewport" content="width=device-width, shrink-to-fit=YES">
            </head>
            <body>
        """
        )

        lines.addAll(items.map { generateHtml(context, it) })
        // The script is placed after all item markup, so when it runs the gallery and media
        // elements above it are already parsed.
        lines.add("<script type='text/javascript' src='file:///android_asset/init.js'></script>")

        lines.add("</body></html>")
        return lines.joinToString("\n")
    }

    /**
     * Each case returns an empty string when its data is missing, so a bad item adds only a blank
     * line to the page; types with no case also render as "".
     */
    private fun generateHtml(context: Context, item: ContentItem): String {
        return when (item.type) {
            ContentType.AUDIO -> {
                val media = item.media ?: return ""
                // Audio and video use only the first media entry; an empty list stops here just as
                // a null one does.
                val mid = media.firstOrNull()?.mediaId ?: return ""
                val src = resourceManager.mediaIdToUrl(context, mid) ?: return ""
                "<div class='audio-wrapper'><audio controls src='${TextUtils.htmlEncode(src)}'></audio></div>"
            }
            ContentType.VIDEO -> {
                val media = item.media ?: return ""
                val mid = media.firstOrNull()?.mediaId ?: return ""
                val src = resourceManager.mediaIdToUrl(context, mid) ?: return ""
                "<video controls src='${TextUtils.htmlEncode(src)}'></video>"
            }
            ContentType.HTML -> {
                // The translated HTML is inserted unescaped; only the style used as the class name
                // is encoded.
                val html = item.html ?: return ""
                val translatedHtml = Localiser.translate(html)
                val style = item.style
                if (style != null) {
                    "<div class='${TextUtils.htmlEncode(style)}'>$translatedHtml</div>"
                } else {
                    translatedHtml
                }
            }
            ContentType.TEXT -> {
                val html = item.html ?: return ""
                val translatedHtml = Localiser.translate(html)
                // Each line becomes its own encoded paragraph: "One\nTwo" gives two p elements
                // sharing the style as class, or an empty class when style is null.
                translatedHtml.split("\n")
                        .map { TextUtils.htmlEncode(it) }
                        .joinToString("\n") { "<p class='${TextUtils.htmlEncode(item.style ?: "")}'>$it</p>" }
            }
            ContentType.IMAGE_GALLERY -> {
                val lines = mutableListOf<String>()
                lines.add("<div class='gallery-slider'><ul>")
                // Entries whose URL does not resolve are skipped; with null media the wrapper
                // still renders with an empty list.
                item.media?.forEach {
                    val props = mutableListOf<String>()

                    val src = resourceManager.mediaIdToUrl(context, it.mediaId)
                    if (src != null) {
                        val uri = Uri.parse(src)
                        // Asset URLs are used as they are; anything else is referenced by file name only
                        var displaySrc: String? = src
                        if (!src.startsWith("file:///android_asset")) {
                            displaySrc = uri.lastPathSegment
                        }
                        props.add("src='${TextUtils.htmlEncode(displaySrc ?: "null")}'")

                        it.caption?.let { caption -> props.add("capt='${quote(caption)}'") }
                        it.altText?.let { alt -> props.add("alt='${quote(alt)}'") }

                        // The link target is always the bare file name, which TourWebViewClient
                        // matches by its image extension and passes to its listener.
                        lines.add("<li><a href='${TextUtils.htmlEncode(uri.lastPathSegment ?: "null")}'>" +
                        "<img ${props.joinToString(" ")} />" +
                        "</a></li>")
                    }
                }
                lines.add("</ul></div>")
                lines.joinToString("\n")

            }
            else -> ""
        }
    }
    private fun quote(string: String): String {
        // Double quotes are backslash-escaped before HTML encoding, so an input of a"b ends up as
        // a\&quot;b.
        return TextUtils.htmlEncode(string.replace("\"", "\\\""))
    }
}
