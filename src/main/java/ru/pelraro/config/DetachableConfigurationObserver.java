/*
 * Delivers a configuration load result to a receiver that can detach and reattach, holding it only
 * through a weak reference. A configuration that arrives while no receiver is attached is kept and
 * handed to the next attach; after any delivery the callback unregisters. Failures and
 * cancellation reach only a receiver that is attached at that moment and are not kept.
 */
package ru.pelraro.config;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Detachable;

public class DetachableConfigurationObserver extends ConfigurationLoadCallback implements Detachable<ConfigurationReceiver> {

    private static final long serialVersionUID = 338360344483144916L;
    /**
     * Both fields are transient, so neither the receiver nor a pending configuration survives
     * serialization.
     */
    private transient WeakReference<ConfigurationReceiver> receiverRef;
    private transient Configuration pendingConfiguration;

    @Override
    public void onConfigurationUpdated(Configuration config) {
        ConfigurationReceiver receiver = getReceiver();
        if (receiver != null) {
            receiver.onConfigurationReceived(config);
            // Unregistering after delivery means a later OK status goes to onCancelled, and with
            // the reference cleared nothing is delivered a second time.
            receiverRef = null;
            unregister();
        } else {
            this.pendingConfiguration = config;
        }
    }

    @Override
    public void onDetach() {
        receiverRef = null;
    }

    @Override
    public void onAttach(ConfigurationReceiver object) {
        // A pending configuration is delivered at once and the receiver is not stored; otherwise
        // the receiver is kept for a later result.
        if (pendingConfiguration != null) {
            object.onConfigurationReceived(pendingConfiguration);
            pendingConfiguration = null;
            unregister();
        } else {
            receiverRef = new WeakReference<>(object);
        }
    }

    @Override
    public boolean isEmpty() {
        return getReceiver() == null;
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        notifyFailure();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        notifyFailure();
    }

    private void notifyFailure() {
        ConfigurationReceiver receiver = getReceiver();
        if (receiver != null) {
            receiver.onFailed();
        }
    }

    @Nullable
    private ConfigurationReceiver getReceiver() {
        return receiverRef != null ? receiverRef.get() : null;
    }
}
