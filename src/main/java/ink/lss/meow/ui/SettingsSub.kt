/*
 * Four constants for settings sub-sections, one of them being NONE.
 */
package ink.lss.meow.ui

internal enum class SettingsSub {
    NONE, BACKUP, PACKS, PRIVACY
}
