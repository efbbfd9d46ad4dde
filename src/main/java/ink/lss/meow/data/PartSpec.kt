/*
 * Holds one piece of text with its list of tag strings.
 */
package ink.lss.meow.data

data class PartSpec(
    val text: String,
    val tags: List<String>
)
