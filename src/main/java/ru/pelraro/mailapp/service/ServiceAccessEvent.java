/*
 * Base for events that keep a transient link to a MailServiceImpl and submit themselves to it when
 * access is granted. The link is set on construction and on attach and cleared on detach. A
 * detached event reports itself empty and submits nothing.
 */
package ru.pelraro.mailapp.service;

import ru.pelraro.mailbox.content.AccessEvent;

public abstract class ServiceAccessEvent implements AccessEvent<MailServiceImpl> {
    private static final long serialVersionUID = 2240454277128901895L;
    /**
     * Transient, so it is null after deserialization until onAttach runs again.
     */
    private transient MailServiceImpl service;

    public ServiceAccessEvent(MailServiceImpl service) {
        onAttach(service);
    }

    @Override
    public void onAttach(MailServiceImpl target) {
        service = target;
    }

    @Override
    public void onDetach() {
        service = null;
    }

    public MailServiceImpl getService() {
        return service;
    }

    @Override
    public void onAccessed() {
        if (service != null) {
            service.submitEvent(this);
        }
    }

    @Override
    public void onAccessDenied() {
        //Nothing to do
    }

    @Override
    public boolean onCancelled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return service == null;
    }
}
