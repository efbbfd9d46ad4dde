/*
 * Hosts a Compose keyboard inside an input method: it commits chosen kaomoji, deletes backward,
 * hides itself and sends the editor's action. The service is its own lifecycle and saved-state
 * owner and moves that lifecycle from create, through resume and pause as input views start and
 * finish, to destroy, which the Compose view depends on. At creation it loads every stored text of
 * at least four characters into a set and notes the longest length, so a delete can remove a whole
 * kaomoji ending at the cursor in one step.
 */
package ink.lss.meow.keyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import ink.lss.meow.data.MeowDatabase
import ink.lss.meow.data.MojiItemEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MeowImeService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * Runs on the main thread; SupervisorJob keeps one failed launch from cancelling the others,
     * and the whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    /**
     * Stays empty until the loading coroutine finishes, so until then deletes fall back to one
     * character at a time.
     */
    private var kaomojiTexts: Set<String> = emptySet()
    private var kaomojiMaxLength = 0

    override fun onCreate() {
        super.onCreate()
        // The controller needs the lifecycle still INITIALIZED when restoring, so this call must
        // come before ON_CREATE.
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        scope.launch {
            val dao = MeowDatabase.get(this@MeowImeService).dao()
            // Texts shorter than MIN_WHOLE_DELETE_LENGTH are dropped, so "^^" is never
            // whole-deleted.
            val list = dao.allTexts().filter { it.length >= MIN_WHOLE_DELETE_LENGTH }
            kaomojiTexts = list.toSet()
            kaomojiMaxLength = list.maxOfOrNull { it.length } ?: 0
        }
    }

    override fun onCreateInputView(): View {
        // Compose looks up the tree owners from the window's root view, so they are set on the
        // decor view as well as on the ComposeView.
        window?.window?.decorView?.let { decor ->
            decor.setViewTreeLifecycleOwner(this)
            decor.setViewTreeSavedStateRegistryOwner(this)
        }
        val dao = MeowDatabase.get(this).dao()
        val composeView = ComposeView(this)
        composeView.setViewTreeLifecycleOwner(this)
        composeView.setViewTreeSavedStateRegistryOwner(this)
        composeView.setContent {
            KeyboardScreen(
                dao = dao,
                onInsert = ::insertKaomoji,
                onDelete = ::smartDeleteBackward,
                onCollapse = { requestHideSelf(0) },
                onSend = ::sendAction,
            )
        }
        return composeView
    }

    override fun onStartInputView(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(attribute, restarting)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        scope.cancel()
        super.onDestroy()
    }

    private fun insertKaomoji(item: MojiItemEntity) {
        val text = item.text ?: return
        currentInputConnection?.commitText(text, 1)
        scope.launch {
            MeowDatabase.get(this@MeowImeService).dao().recordUse(item.id, System.currentTimeMillis())
        }
    }

    private fun smartDeleteBackward() {
        val ic = currentInputConnection ?: return
        // Committing an empty string replaces the selection, so a selection is deleted as one
        // unit.
        if (ic.getSelectedText(0)?.isNotEmpty() == true) {
            ic.commitText("", 1)
            return
        }
        val before =
            ic.getTextBeforeCursor(kaomojiMaxLength.coerceAtLeast(2), 0)?.toString()
        if (before.isNullOrEmpty()) return
        // 光标前若以完整颜文字结尾，则整体删除
        if (kaomojiMaxLength > 0) {
            // Tries the longest suffix first, down to 4 characters. Example: with a maximum length
            // of 8 and before = "ab(^_^)", n runs 7, 6, 5; "(^_^)" matches at n = 5 and those 5
            // characters are deleted.
            for (n in minOf(kaomojiMaxLength, before.length) downTo MIN_WHOLE_DELETE_LENGTH) {
                val s = before.takeLast(n)
                if (s in kaomojiTexts) {
                    ic.deleteSurroundingText(n, 0)
                    return
                }
            }
        }
        // 否则删除一个字符（代理对算作一个字符）
        val last = before.last()
        // An emoji outside the BMP is a high and low surrogate, so both chars are removed together
        // and no half pair is left.
        val len = if (before.length >= 2 && Character.isSurrogatePair(before[before.length - 2], last)) 2 else 1
        ic.deleteSurroundingText(len, 0)
    }

    private fun sendAction() {
        val ic = currentInputConnection ?: return
        val editor = currentInputEditorInfo
        val options = editor?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        // With no action, or when the editor sets the no-enter-action flag, a newline is inserted
        // instead of performing the action.
        if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED ||
            (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        ) {
            ic.commitText("\n", 1)
            return
        }
        ic.performEditorAction(action)
    }

    private companion object {
        const val MIN_WHOLE_DELETE_LENGTH = 4
    }

    /**
     * The keyboard never takes over the screen, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
