package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.presentation.Plate;

/**
 * Gives the show rules a plate type adds to every plate of that type, on top of the plate's own
 * rules.
 */
public abstract class PlateShownChecker {

    @NonNull
    public abstract List<ShowRule> check(@NonNull Plate plate);

    /**
     * A rule that looks only at the device state, not at the plate's events.
     */
    abstract static class StateRule implements ShowRule {

        @Override
        public void accept(Event event) {
        }
    }

    static List<ShowRule> rules(ShowRule rule) {
        return Collections.singletonList(rule);
    }

    static Account[] getAccounts(Context context) {
        return Authenticator.getAccountManagerWrapper(context).getAccountsByType("com.my.mail");
    }

    /**
     * Plates of this type are never shown.
     */
    public static class NeverShownChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return rules(new StateRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return false;
                }
            });
        }
    }

    /**
     * Custom plates bring all their rules with them.
     */
    public static class CustomChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return Collections.emptyList();
        }
    }

    /**
     * Shown while the permission the plate asks for is not granted.
     */
    public static class PermissionChecker extends PlateShownChecker {

        @NonNull
        private final Permission mPermission;

        public PermissionChecker(@NonNull Permission permission) {
            mPermission = permission;
        }

        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return rules(new StateRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !mPermission.isGranted(context);
                }
            });
        }
    }

    /**
     * Offers threads only while they are off.
     */
    public static class ThreadsChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return rules(new StateRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !BaseSettingsActivity.isThreadsEnabled(context);
                }
            });
        }
    }

    /**
     * Offers another mailbox only while there is a single account.
     */
    public static class AddMailboxChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return rules(new StateRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return getAccounts(context).length < 2;
                }
            });
        }
    }

    /**
     * Offers a Gmail account only while none of the accounts is one.
     */
    public static class AddGoogleChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return rules(new StateRule() {
                @Override
                public boolean canBeShown(Context context) {
                    for (Account account : getAccounts(context)) {
                        if (account.name.toLowerCase().endsWith("@gmail.com")) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Types whose plates are ruled only by their own rules (periods, counts).
     */
    static class PlainChecker extends PlateShownChecker {
        @NonNull
        @Override
        public List<ShowRule> check(@NonNull Plate plate) {
            return Collections.emptyList();
        }
    }

    public static class RateAppChecker extends PlainChecker {
    }

    public static class TryBetaChecker extends PlainChecker {
    }

    public static class InviteFbChecker extends PlainChecker {
    }

    public static class InviteAndroidChecker extends PlainChecker {
    }

    public static class ShareUnifiedChecker extends PlainChecker {
    }
}
