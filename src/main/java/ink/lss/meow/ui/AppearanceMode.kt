/*
 * Defines the light, dark and system appearance choices with display labels.
 */
package ink.lss.meow.ui

enum class AppearanceMode(val displayName: String) {
    LIGHT("浅色"), DARK("深色"), SYSTEM("系统");
    companion object { val ordered = listOf(LIGHT, DARK, SYSTEM) }
}
