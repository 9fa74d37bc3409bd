/*
 * Plain JUnit checks, with no Robolectric runner, of small login pieces: how MessageCallback
 * dispatches by message id, what AuthMethodResolver chooses for a login, how ProgressStep is
 * ordered, and how ContactChecker sets its tracking flag. Each callback records its calls in a
 * list, and the test compares that list's string form.
 */
package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.ui.ContactChecker;

public class LoginRulesTest {

    @Test
    public void aMessageReachesTheCallbackOfItsId() {
        final List<String> calls = new ArrayList<>();
        // Only two handlers are overridden, and onMessageHandle routes each message to the handler
        // for its id.
        MessageCallback callback = new MessageCallback() {
            @Override
            public void onAuth(Message message) {
                calls.add("auth");
            }

            @Override
            public void onServiceSelected(Message message) {
                calls.add("service " + message.getData());
            }
        };
        callback.onMessageHandle(new Message(Message.Id.AUTHENTICATE, null));
        // The third argument becomes message.getData(), which prints as the enum name "MYCOM".
        callback.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, EmailServiceResources.MailServiceResources.MYCOM));
        // Ids the callback does not handle are ignored.
        callback.onMessageHandle(new Message(Message.Id.SMS_CODE_REQUESTED, null));
        // The order in the list shows that dispatch happens synchronously and in call order.
        assertEquals("[auth, service MYCOM]", calls.toString());
    }

    @Test
    public void theResolverCancelsAnInvalidLoginAndOffersSmsForAValidOne() {
        final List<String> calls = new ArrayList<>();
        AuthMethodResolver.Callback callback = new AuthMethodResolver.Callback() {
            public void onPasswordSelected() { calls.add("password"); }
            public void onSmsSelected() { calls.add("sms"); }
            public void onCancel() { calls.add("cancel"); }
            public void onPasswordRetry() { calls.add("retry"); }
        };
        AuthMethodResolver resolver = new AuthMethodResolver(null);
        resolver.resolve("no-at-sign", callback);
        resolver.resolve("user@example.com", callback);
        // A login without "@" gets onCancel. A well-formed address gets onSmsSelected, not the
        // password path. Each resolve call triggers exactly one callback.
        assertEquals("[cancel, sms]", calls.toString());
    }

    @Test
    public void progressStepsEndAfterLoading() {
        // The chain runs CONNECTING → AUTHORIZING → LOADING and then ends with null.
        assertEquals(ProgressStep.AUTHORIZING, ProgressStep.CONNECTING.getNextStep());
        assertEquals(ProgressStep.LOADING, ProgressStep.AUTHORIZING.getNextStep());
        assertNull(ProgressStep.LOADING.getNextStep());
    }

    @Test
    public void aMissingNewsletterAnswerDisablesTracking() {
        ContactChecker answered = new ContactChecker();
        // An answer of true maps to "yes" and leaves tracking enabled.
        assertEquals("yes", answered.getContactValue(true));
        assertFalse(answered.isTrackingDisabled());
        ContactChecker missing = new ContactChecker();
        // A null answer gives a null value and turns tracking off.
        assertNull(missing.getContactValue(null));
        assertTrue(missing.isTrackingDisabled());
    }
}
