/*
 * Applies a finished navigation result to the NavigationCommand it was created with. Cancellation
 * and errors are silently ignored, so nothing is launched in those cases.
 */
package ru.pelraro.mailapp.navigation;

import android.support.annotation.NonNull;

import ru.pelraro.mailapp.navigation.launch.NavigationCommand;
import ru.pelraro.mailbox.cmd.CommandFuture;

public class SegueCallback implements CommandFuture.CommandObserver<NavigationResult> {

    @NonNull
    private final NavigationCommand target;

    public SegueCallback(@NonNull NavigationCommand target) {
        this.target = target;
    }

    public void applySegue(NavigationResult result) {
        // The result decides what to do with the target; a null result would fail here.
        result.apply(target);
    }

    @Override
    public void onDone(NavigationResult value) {
        applySegue(value);
    }

    @Override
    public void onCancelled() {}

    @Override
    public void onError(Exception e) {}
}
