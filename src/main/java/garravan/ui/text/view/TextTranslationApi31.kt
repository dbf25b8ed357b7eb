/*
 * Bridges platform view translation for one ParagraphView to its Substitution state.
 * Construction registers the callback, createRequest sends the source text, and receiveResponse
 * stores the translated text. The show, hide and clear callbacks then toggle or reset that state.
 * Every change happens on the main thread and is followed by a call to scope.
 */
package garravan.ui.text.view

import android.os.Looper
import android.view.View
import android.view.translation.TranslationRequestValue
import android.view.translation.ViewTranslationCallback
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse

import androidx.annotation.RequiresApi

import java.util.function.Consumer

/**
 * Connects platform view translation to [ParagraphView.Substitution]: `canRefresh` holds the source text,
 * `pending` the translated text, `running` whether the translation is shown, and `scope` is invoked
 * after every change.
 */
@RequiresApi(31)
internal class TextTranslationApi31(
    private val view: ParagraphView,
    private val state: ParagraphView.Substitution,
) : ViewTranslationCallback {
    /**
     * Registration happens during construction, so the object must be created on the main thread
     * or the check throws IllegalStateException.
     */
    init {
        checkMainThread()
        view.setViewTranslationCallback(this)
    }

    /**
     * Builds a single request keyed by ID_TEXT from the current source text; canRefresh must hold
     * a String for the cast to succeed.
     */
    fun createRequest(request: Consumer<ViewTranslationRequest>) {
        checkMainThread()
        request.accept(
            ViewTranslationRequest.Builder(view.autofillId)
                .setValue(ViewTranslationRequest.ID_TEXT, TranslationRequestValue.forText(state.canRefresh as String))
                .build(),
        )
    }

    /**
     * Shows the translation only when one has been received and is not already showing, and
     * returns true in every case.
     */
    override fun onShowTranslation(view: View): Boolean {
        // Throws IllegalStateException if the platform passes a view other than the one this
        // callback was registered on.
        check(view === this.view)
        checkMainThread()
        val translation = state.pending as String?
        if (translation != null && !state.running) {
            state.running = true
            (state.scope as () -> Unit).invoke()
        }
        return true
    }

    /**
     * Hides only a translation that is showing; the pending text is kept, so a later
     * onShowTranslation can show it again without a new request.
     */
    override fun onHideTranslation(view: View): Boolean {
        check(view === this.view)
        checkMainThread()
        if (state.running && state.pending as String? != null) {
            state.running = false
            (state.scope as () -> Unit).invoke()
        }
        return true
    }

    /**
     * Drops the received text and resets running, so onShowTranslation does nothing until a new
     * response arrives.
     */
    override fun onClearTranslation(view: View): Boolean {
        check(view === this.view)
        checkMainThread()
        if (state.pending as String? != null) {
            state.pending = null
            state.running = false
            (state.scope as () -> Unit).invoke()
        }
        return true
    }

    /**
     * May be called from any thread; off the main thread it reposts itself to the view and
     * returns, so the state only changes on the main thread.
     */
    fun receiveResponse(response: ViewTranslationResponse) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            view.post { receiveResponse(response) }
            return
        }
        // A response without ID_TEXT, or with null text, leaves the state unchanged and does not
        // call scope.
        if (response.getKeys().contains(ViewTranslationRequest.ID_TEXT)) {
            val translated = response.getValue(ViewTranslationRequest.ID_TEXT).text
            if (translated != null) {
                state.pending = translated.toString()
                (state.scope as () -> Unit).invoke()
            }
        }
    }

    companion object {
        @JvmStatic
        fun checkMainThread() {
            check(Looper.myLooper() == Looper.getMainLooper())
        }
    }
}
