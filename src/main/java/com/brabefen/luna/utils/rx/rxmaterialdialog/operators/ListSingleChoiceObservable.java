/*
 * A Maybe that builds and shows a list dialog for each subscription and succeeds with the tapped
 * item. It completes empty when the dialog is dismissed without a tap. The picked flag links the
 * item callback to the dismiss listener, so a dismissal that follows a tap does not also complete
 * the observer.
 */
package com.brabefen.luna.utils.rx.rxmaterialdialog.operators;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposables;

/**
 * Shows a list dialog and emits the item picked; completes empty when the dialog closes without a pick.
 */
public final class ListSingleChoiceObservable extends Maybe<ListSingleChoiceObservable.ListSingleChoiceEvent> {

    /** An item picked in a list dialog: its position and text. */
    public static final class ListSingleChoiceEvent {
        public final MaterialDialog dialog;
        public final int index;
        public final CharSequence text;

        public ListSingleChoiceEvent(MaterialDialog dialog, int index, CharSequence text) {
            this.dialog = dialog;
            this.index = index;
            this.text = text;
        }
    }

    private final MaterialDialog.Builder builder;

    public ListSingleChoiceObservable(MaterialDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super ListSingleChoiceEvent> observer) {
        // An array so the lambdas can change it. It is set before onSuccess, so the dismissal that
        // follows a tap is not read as a close without a pick.
        final boolean[] picked = {false};
        builder.itemsCallback((dialog, itemView, position, text) -> {
            picked[0] = true;
            observer.onSuccess(new ListSingleChoiceEvent(dialog, position, text));
        });
        builder.dismissListener(dialogInterface -> {
            if (!picked[0]) {
                observer.onComplete();
            }
        });
        MaterialDialog dialog = builder.build();
        // onSubscribe is called before show, as the Maybe protocol requires. Disposing dismisses
        // the dialog.
        observer.onSubscribe(Disposables.fromAction(dialog::dismiss));
        dialog.show();
    }
}
