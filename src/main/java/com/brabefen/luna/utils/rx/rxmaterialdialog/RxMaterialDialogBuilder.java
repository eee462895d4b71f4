/*
 * Wraps MaterialDialog.Builder. The fluent setters forward to it and return this for chaining,
 * while build and show hand back the plain dialog. The observe methods instead set their own
 * callbacks on the same builder and show a dialog only when subscribed, so each subscription shows
 * a new dialog that reflects every setter called before it. Buttons come out as an Observable of
 * presses, and a list pick as a Maybe.
 */
package com.brabefen.luna.utils.rx.rxmaterialdialog;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.util.Pair;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.brabefen.luna.utils.rx.rxmaterialdialog.operators.ListSingleChoiceObservable;

import java.util.Collection;

import io.reactivex.Maybe;
import io.reactivex.Observable;

/**
 * A dialog builder (over MaterialDialog's) whose answers are streams: the buttons pressed, or the list item picked. The
 * dialog shows when the stream is subscribed and closes when it is disposed; the stream ends when
 * the dialog is dismissed.
 */
public class RxMaterialDialogBuilder {

    /**
     * The only state. Every setter and both observe paths work on this one builder.
     */
    private final MaterialDialog.Builder builder;

    public RxMaterialDialogBuilder(@NonNull Context context) {
        builder = new MaterialDialog.Builder(context);
    }

    public RxMaterialDialogBuilder title(@StringRes int titleRes) {
        builder.title(titleRes);
        return this;
    }

    public RxMaterialDialogBuilder title(@NonNull CharSequence title) {
        builder.title(title);
        return this;
    }

    public RxMaterialDialogBuilder content(@StringRes int contentRes) {
        builder.content(contentRes);
        return this;
    }

    public RxMaterialDialogBuilder content(@StringRes int contentRes, Object... formatArgs) {
        builder.content(contentRes, formatArgs);
        return this;
    }

    public RxMaterialDialogBuilder content(@NonNull CharSequence content) {
        builder.content(content);
        return this;
    }

    public RxMaterialDialogBuilder positiveText(@StringRes int positiveRes) {
        builder.positiveText(positiveRes);
        return this;
    }

    public RxMaterialDialogBuilder positiveText(@NonNull CharSequence message) {
        builder.positiveText(message);
        return this;
    }

    public RxMaterialDialogBuilder negativeText(@StringRes int negativeRes) {
        builder.negativeText(negativeRes);
        return this;
    }

    public RxMaterialDialogBuilder negativeText(@NonNull CharSequence message) {
        builder.negativeText(message);
        return this;
    }

    public RxMaterialDialogBuilder neutralText(@StringRes int neutralRes) {
        builder.neutralText(neutralRes);
        return this;
    }

    public RxMaterialDialogBuilder neutralText(@NonNull CharSequence message) {
        builder.neutralText(message);
        return this;
    }

    /**
     * The position of an item in this collection is the index that observeListCallback reports for
     * it.
     */
    public RxMaterialDialogBuilder items(@NonNull Collection collection) {
        builder.items(collection);
        return this;
    }

    /**
     * The checkbox state reaches only checkListener and is not part of any stream here.
     */
    public RxMaterialDialogBuilder checkBoxPrompt(@NonNull CharSequence prompt, boolean initiallyChecked,
            CompoundButton.OnCheckedChangeListener checkListener) {
        builder.checkBoxPrompt(prompt, initiallyChecked, checkListener);
        return this;
    }

    /**
     * A callback-style alternative to observeButtonAction, for dialogs shown through build or
     * show.
     */
    public RxMaterialDialogBuilder onPositive(@NonNull MaterialDialog.SingleButtonCallback callback) {
        builder.onPositive(callback);
        return this;
    }

    public RxMaterialDialogBuilder onNeutral(@NonNull MaterialDialog.SingleButtonCallback callback) {
        builder.onNeutral(callback);
        return this;
    }

    public RxMaterialDialogBuilder cancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public RxMaterialDialogBuilder autoDismiss(boolean dismiss) {
        builder.autoDismiss(dismiss);
        return this;
    }

    public RxMaterialDialogBuilder stackingBehavior(@NonNull StackingBehavior behavior) {
        builder.stackingBehavior(behavior);
        return this;
    }

    public MaterialDialog build() {
        return builder.build();
    }

    /**
     * Shows the dialog with no stream attached, so results reach only the callbacks set through
     * the setters.
     */
    public MaterialDialog show() {
        return builder.show();
    }

    /** Each button pressed, with the dialog it was pressed on. */
    public Observable<Pair<MaterialDialog, DialogAction>> observeButtonAction() {
        // Each subscription sets onAny and the dismiss listener, then shows a new dialog. Presses
        // are emitted while the dialog is open, and dismissal completes the stream.
        return Observable.create(emitter -> {
            builder.onAny((dialog, which) -> emitter.onNext(new Pair<>(dialog, which)));
            builder.dismissListener(dialogInterface -> emitter.onComplete());
            // Shown only after both callbacks are in place, so no press or dismissal happens
            // before they can be emitted.
            MaterialDialog dialog = builder.show();
            // Disposing dismisses the dialog. The onComplete that the dismiss listener then sends
            // goes to a disposed emitter, which RxJava drops.
            emitter.setCancellable(dialog::dismiss);
        });
    }

    /** The buttons pressed that [buttonFilter] lets through, with the dialog they were pressed on. */
    public Observable<Pair<MaterialDialog, DialogAction>> observeButtonAction(io.reactivex.functions.Predicate<DialogAction> buttonFilter) {
        // Tests the DialogAction half of each pair. For example, a filter of which ==
        // DialogAction.POSITIVE passes only positive presses, and dismissal still completes the
        // stream.
        return observeButtonAction().filter(pair -> buttonFilter.test(pair.second));
    }

    /** The list item picked; empty when the dialog closes without a pick. */
    public Maybe<ListSingleChoiceObservable.ListSingleChoiceEvent> observeListCallback() {
        // Nothing is shown until subscription, which builds a list dialog from this builder with
        // its own item and dismiss callbacks.
        return new ListSingleChoiceObservable(builder);
    }
}
