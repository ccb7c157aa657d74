/*
 * Turns a TextView's text changes into an RxJava Observable. Each subscriber gets its own watcher,
 * which is added on subscribe and removed on unsubscribe.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Observables of view events.
 */
public class Events {

    /**
     * The current text of the view at subscription, then its text after each change.
     */
    public static Observable<String> text(final TextView view) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final TextWatcher watcher = new CustomTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Sent after each change, so every item carries the full text, not only
                        // the changed part.
                        subscriber.onNext(s.toString());
                    }
                };
                view.addTextChangedListener(watcher);
                // Unsubscribing detaches this watcher from the view, so no item follows
                // unsubscription.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        view.removeTextChangedListener(watcher);
                    }
                }));
                // Sent after the watcher is attached, so a change made just after subscribing also
                // arrives as an item.
                subscriber.onNext(view.getText().toString());
            }
        });
    }
}
