/*
 * Wraps an InputConnection so that edits from an input method become EditCommand objects, which
 * are queued and applied to a NativeEditableState in batches. Every edit call goes through
 * command(), which opens and closes a one-command batch. endBatchEdit drains the queue only when
 * the outermost batch closes: it passes the whole list to state.process$app, then applies
 * and publishes the result inside a batch on the target. Read calls answer from the state's
 * current field value, not from the target. After closeConnection clears active, the methods stop
 * queuing and acting.
 */
package garravan.ui.components.input;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.TextAttribute;

import java.util.ArrayList;

import kotlin.ExceptionsKt;
import garravan.ui.common.MergedLambda0;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.AnnotatedString;
import garravan.ui.text.TextRange;
import garravan.ui.text.input.CommitTextCommand;
import garravan.ui.text.input.DeleteSurroundingTextCommand;
import garravan.ui.text.input.DeleteSurroundingTextInCodePointsCommand;
import garravan.ui.text.input.EditCommand;
import garravan.ui.text.input.FinishComposingTextCommand;
import garravan.ui.text.input.SetComposingRegionCommand;
import garravan.ui.text.input.SetComposingTextCommand;
import garravan.ui.text.input.SetSelectionCommand;
import garravan.ui.text.input.TextFieldValue;

public class NativeQueuedInputConnection extends InputConnectionWrapper {
  public final InputConnection target;
  public final NativeEditableState state;
  public final boolean autoCorrect;
  public final ReverbTheme actions;
  /**
   * Set to false only by closeConnection. Queuing, batch and most action methods check it first.
   */
  public boolean active;
  /**
   * Pending edits in arrival order. Entries are removed only after a pass has applied them, so a
   * pass that throws leaves them queued.
   */
  public final ArrayList<EditCommand> commands;
  /**
   * Nesting count of open batch edits. It never drops below zero, because endBatchEdit returns
   * early when it is already zero.
   */
  public int depth;
  /**
   * True while endBatchEdit is applying commands. This stops a nested endBatchEdit that reaches
   * depth zero from starting a second pass.
   */
  public boolean draining;

  public NativeQueuedInputConnection(final InputConnection target, final NativeEditableState state, final Function1 onEditorAction) {
    super(target, false);
    this.target = target;
    this.state = state;
    this.autoCorrect = true;
    this.active = true;
    this.commands = new ArrayList<>();
    // The first supplier reports whether the connection is still active. The second returns the
    // editable's length and throws IllegalStateException if the editor has no editable text.
    this.actions = new ReverbTheme(new Function0() {
      public final Boolean invoke() {
        return active;
      }
    }, new Function0() {
      public final Integer invoke() {
        CharSequence editableText = state.getEditor().getEditableText();
        if (editableText == null) {
          throw new IllegalStateException("Required value was null.");
        }
        return editableText.length();
      }
    }, new MergedLambda0(this, (byte) 22), new StringsKtExternalSyntheticLambda0(this, (byte) 14), onEditorAction);
  }

  // Queues a single command as its own batch edit
  public final boolean command(final EditCommand command) {
    if (!this.active) {
      return false;
    } else {
      // Depth is raised before adding and lowered by endBatchEdit. As a result, a call outside any
      // batch is applied at once, while a call inside an open batch is only queued.
      ++this.depth;

      try {
        this.commands.add(command);
      } finally {
        this.endBatchEdit();
      }
      return true;
    }
  }

  public final boolean beginBatchEdit() {
    if (!this.active) {
      return false;
    } else {
      ++this.depth;
      return true;
    }
  }

  /**
   * Meta key states are not tracked here, so this always reports false.
   */
  public final boolean clearMetaKeyStates(final int states) {
    return false;
  }

  public final void closeConnection() {
    // Clearing active first turns later edit calls into no-ops before the target is closed.
    // Pending commands are dropped, not applied.
    if (this.active) {
      this.active = false;
      this.commands.clear();
      this.depth = 0;
      // The snapshot is taken after the queue is cleared, so it holds only edits that were already
      // applied.
      TextFieldValue startValue = this.state.currentFieldValue();

      // The field value is restored after closing, even if closing fails
      try {
        this.target.closeConnection();
      } catch (Throwable e) {
        try {
          this.state.applyFieldValue(startValue);
        } catch (Throwable suppressed) {
          ExceptionsKt.addSuppressed(e, suppressed);
        }
        throw e;
      }
      this.state.applyFieldValue(startValue);
    }
  }

  public final boolean commitCompletion(final CompletionInfo text) {
    return false;
  }

  /**
   * autoCorrect is always true, so the result equals active.
   */
  public final boolean commitCorrection(final CorrectionInfo info) {
    return this.active && this.autoCorrect;
  }

  public final boolean commitText(final CharSequence text, final int newCursorPosition) {
    // String.valueOf turns a null text into the four-character string "null".
    return this.command(new CommitTextCommand(newCursorPosition, String.valueOf(text)));
  }

  public final boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
    return this.command(new DeleteSurroundingTextCommand(beforeLength, afterLength));
  }

  public final boolean deleteSurroundingTextInCodePoints(final int beforeLength, final int afterLength) {
    return this.command(new DeleteSurroundingTextInCodePointsCommand(beforeLength, afterLength));
  }

  /**
   * Returns true only while an outer batch is still open after this call. The outermost close, a
   * call with no open batch and any call after closing all return false.
   */
  public final boolean endBatchEdit() {
    InputConnection target = this.target;
    NativeEditableState state = this.state;
    ArrayList<EditCommand> commands = this.commands;
    if (!this.active) {
      return false;
    } else if (this.depth == 0) {
      return false;
    } else {
      --this.depth;
      // Leaving the outermost batch applies the queued commands; commands queued meanwhile are handled by the next pass
      if (this.depth == 0 && !this.draining) {
        this.draining = true;

        try {
          while (this.active && this.depth == 0 && !commands.isEmpty()) {
            // size counts the commands this pass consumes. Commands appended during the pass sit
            // after that index and survive the clear below. For example, with 3 queued and 1 added
            // while applying, indices 0..2 are removed and the next loop processes the remaining
            // one.
            int size = commands.size();
            // toList passes a copy, so additions made during the pass cannot change what this pass
            // processes.
            TextFieldValue value = state.process$app(CollectionsKt.toList(commands));
            // The target batch opened here is closed in the finally block, even if applying or
            // publishing throws.
            target.beginBatchEdit();

            try {
              // active is checked again before each step, because closeConnection can run while
              // the value is being applied or published.
              if (this.active) {
                state.applyFieldValue(value);
              }

              if (this.active) {
                state.publishNativeRaw();
              }
            } finally {
              target.endBatchEdit();
            }

            // After a close, closeConnection has already emptied the list, so subList(0, size)
            // would be out of range.
            if (this.active) {
              commands.subList(0, size).clear();
            }
          }
        } finally {
          this.draining = false;
        }

      }

      if (this.depth > 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  public final boolean finishComposingText() {
    return this.command(new FinishComposingTextCommand());
  }

  public final CharSequence getSelectedText(final int flags) {
    TextFieldValue value = this.state.currentFieldValue();
    TextRange selection = value.getSelection();
    // A collapsed selection returns null. getMin and getMax let a reversed selection still yield
    // the text between its ends.
    if (selection.getStart() == selection.getEnd()) {
      return null;
    }
    return value.getAnnotatedString().subSequence(selection.getMin(), selection.getMax()).getText();
  }

  public final CharSequence getTextAfterCursor(final int length, final int flags) {
    TextFieldValue value = this.state.currentFieldValue();
    AnnotatedString annotatedString = value.getAnnotatedString();
    TextRange selection = value.getSelection();
    int start = selection.getMax();
    int cursor = selection.getMax();
    // Reading starts at the selection's max, so selected text is excluded. The xor test is
    // negative when cursor + length overflows; for example, cursor 5 with length Integer.MAX_VALUE
    // wraps end negative.
    int end = cursor + length;
    // On int overflow the end is clamped to the text length
    return annotatedString.subSequence(start, Math.min(((cursor ^ end) & (length ^ end)) < 0 ? annotatedString.getText().length() : end, annotatedString.getText().length())).getText();
  }

  public final CharSequence getTextBeforeCursor(final int length, final int flags) {
    TextFieldValue value = this.state.currentFieldValue();
    AnnotatedString annotatedString = value.getAnnotatedString();
    TextRange selection = value.getSelection();
    // Counting back from the selection's min excludes selected text. For example, cursor 3 with
    // length 10 gives start -7, and Math.max lifts it to 0.
    int cursor = selection.getMin();
    int start = cursor - length;
    // On int overflow the start is clamped to 0
    return annotatedString.subSequence(Math.max(0, ((length ^ cursor) & (cursor ^ start)) < 0 ? 0 : start), selection.getMin()).getText();
  }

  /**
   * Always returns false, even when it handled the id. It acts only when the action gate read from
   * actions.slot1 reports true. Cut, copy and paste each send a distinct code to
   * actions.synthesizedKey, and unknown ids do nothing.
   */
  public final boolean performContextMenuAction(final int id) {
    ReverbTheme actions = this.actions;
    if (!((Boolean) ((Function0) actions.slot1).invoke()).booleanValue()) {
      return false;
    } else {
      switch (id) {
        case android.R.id.selectAll:
          ((Function1) actions.slot3).invoke(((Function0) actions.slot2).invoke());
          break;
        case android.R.id.cut:
          actions.synthesizedKey(277);
          break;
        case android.R.id.copy:
          actions.synthesizedKey(278);
          break;
        case android.R.id.paste:
          actions.synthesizedKey(279);
          break;
        default:
          break;
      }

      return false;
    }
  }

  public final boolean performEditorAction(final int actionCode) {
    ReverbTheme actions = this.actions;
    if (!((Boolean) ((Function0) actions.slot1).invoke()).booleanValue()) {
      return false;
    } else {
      Function1 controls = (Function1) actions.slot5;
      int action;
      // Codes 2 through 7 pass through unchanged, and any other code, including 0 and 1, becomes 0
      // before reaching actions.slot5. The result is true whenever the gate allows it.
      switch (actionCode) {
        case 2:
          action = 2;
          break;
        case 3:
          action = 3;
          break;
        case 4:
          action = 4;
          break;
        case 5:
          action = 5;
          break;
        case 6:
          action = 6;
          break;
        case 7:
          action = 7;
          break;
        default:
          action = 0;
      }

      controls.invoke(action);
      return true;
    }
  }

  public final boolean performPrivateCommand(final String action, final Bundle data) {
    // Ignores the command and its data and reports only the action gate.
    return ((Boolean) ((Function0) this.actions.slot1).invoke()).booleanValue();
  }

  public final boolean replaceText(final int start, final int end, final CharSequence text, final int newCursorPosition, final TextAttribute textAttribute) {
    // Negative bounds throw before anything is queued. Otherwise four commands are queued in one
    // batch and applied together once no outer batch is open: finish composing, select start..end,
    // then commit text over that selection.
    if (start >= 0 && end >= 0) {
      this.beginBatchEdit();
      this.finishComposingText();
      this.setSelection(start, end);
      this.commitText(text, newCursorPosition);
      this.endBatchEdit();
      return true;
    }
    throw new IllegalArgumentException("Failed requirement.");
  }

  public final boolean requestCursorUpdates(final int cursorUpdateMode) {
    // Forwarded to the target only while active.
    return this.active && this.target.requestCursorUpdates(cursorUpdateMode);
  }

  public final boolean sendKeyEvent(final KeyEvent event) {
    ReverbTheme actions = this.actions;
    if (!((Boolean) ((Function0) actions.slot1).invoke()).booleanValue()) {
      return false;
    } else {
      // Key events skip the queue and go straight to the target. They are therefore not ordered
      // with queued edits that have not yet been applied.
      this.target.sendKeyEvent(event);
      return true;
    }
  }

  public final boolean setComposingRegion(final int start, final int end) {
    return this.command(new SetComposingRegionCommand(start, end));
  }

  public final boolean setComposingText(final CharSequence text, final int newCursorPosition) {
    return this.command(new SetComposingTextCommand(newCursorPosition, String.valueOf(text)));
  }

  public final boolean setSelection(final int start, final int end) {
    return this.command(new SetSelectionCommand(start, end));
  }

  /**
   * The TextAttribute variants drop the attribute and delegate to the forms without it.
   */
  public final boolean setComposingRegion(final int start, final int end, final TextAttribute textAttribute) {
    return this.setComposingRegion(start, end);
  }

  public final boolean commitText(final CharSequence text, final int newCursorPosition, final TextAttribute textAttribute) {
    return this.commitText(text, newCursorPosition);
  }

  public final boolean setComposingText(final CharSequence text, final int newCursorPosition, final TextAttribute textAttribute) {
    return this.setComposingText(text, newCursorPosition);
  }

  public boolean requestCursorUpdates(final int cursorUpdateMode, final int cursorUpdateFilter) {
    return this.active && this.target.requestCursorUpdates(cursorUpdateMode, cursorUpdateFilter);
  }
}
