/*
 * Connects a ParagraphView to the platform's view translation, available from API 31. Construction
 * registers this object as the view's translation callback. createRequest offers the shared
 * state's original text under the "android:text" key, and receiveResponse stores the translated
 * text as the substitution. The show, hide and clear callbacks then switch or drop that
 * substitution in the shared ReverbTextSubstitutionState, and each real change calls
 * invalidateTranslation. Every entry point runs on the main thread: receiveResponse moves there by
 * posting to the view, and the others fail a check if called elsewhere.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.translation.TranslationRequestValue
import android.view.translation.ViewTranslationCallback
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse

import androidx.annotation.RequiresApi

import java.util.function.Consumer

/**
 * Bridges platform view translation to Reverb's substitution state.
 */
@RequiresApi(Build.VERSION_CODES.S)
internal class ReverbTextTranslationApi31(
    private val view: ParagraphView,
    private val state: ReverbTextSubstitutionState,
) : ViewTranslationCallback {
    /**
     * Throws IllegalStateException when called off the main thread, because the shared state is
     * only touched from there.
     */
    private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper())

    init {
        checkMainThread()
        view.setViewTranslationCallback(this)
    }

    fun createRequest(request: Consumer<ViewTranslationRequest>) {
        checkMainThread()
        request.accept(
            ViewTranslationRequest.Builder(view.autofillId)
                .setValue("android:text", TranslationRequestValue.forText(state.original))
                .build(),
        )
    }

    @SuppressLint("ClassVerificationFailure")
    fun receiveResponse(response: ViewTranslationResponse) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-runs the whole method on the main thread through the view's queue, so the state
            // is never written from a binder or worker thread.
            view.post { receiveResponse(response) }
            return
        }
        // A response without the text key, or whose value has no text, leaves the state unchanged.
        if (!response.keys.contains("android:text")) return
        val translated = response.getValue("android:text")
            .text
            ?.toString() ?: return
        // Storing a substitution does not show it; only onShowTranslation sets
        // isShowingSubstitution.
        state.substitution = translated
        state.invalidateTranslation()
    }

    @SuppressLint("ClassVerificationFailure")
    override fun onShowTranslation(view: View): Boolean {
        check(view === this.view)
        checkMainThread()
        // Does nothing when there is no substitution yet or it is already shown, which avoids a
        // needless invalidation.
        if (state.substitution != null && !state.isShowingSubstitution) {
            state.isShowingSubstitution = state.substitution != null
            state.invalidateTranslation()
        }
        return true
    }

    @SuppressLint("ClassVerificationFailure")
    override fun onHideTranslation(view: View): Boolean {
        check(view === this.view)
        checkMainThread()
        // Hiding keeps the substitution, so a later show can reuse it without a new request.
        if (state.isShowingSubstitution && state.substitution != null) {
            state.isShowingSubstitution = false
            state.invalidateTranslation()
        }
        return true
    }

    @SuppressLint("ClassVerificationFailure")
    override fun onClearTranslation(view: View): Boolean {
        check(view === this.view)
        checkMainThread()
        // Clearing drops the stored text as well as the showing flag, so a new response is needed
        // before anything can be shown again.
        if (state.substitution != null) {
            state.substitution = null
            state.isShowingSubstitution = false
            state.invalidateTranslation()
        }
        return true
    }
}
