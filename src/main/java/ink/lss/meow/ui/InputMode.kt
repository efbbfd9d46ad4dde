/*
 * The three input modes, each carrying its display label.
 */
package ink.lss.meow.ui

internal enum class InputMode(val label: String) {
    PARTS("构件"),
    KEYBOARD("键盘"),
    SYMBOLS("符号"),
}
