/*
 * Builds localized VPN error text from a numeric code and can add the Samsung generic VPN policy's
 * error string for a named profile. getErrorText has text only for codes -1, 1 and 2 and returns
 * the digits of any other code. buildErrorMessage starts from getErrorText, so a subclass that
 * overrides getErrorText also changes the built message. CertErrorType formats failures in loading
 * and adding certificates separately, using a parameter the caller supplies.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;

import com.google.inject.Inject;
import com.sec.enterprise.knox.GenericVpnPolicy;

import net.quaritor.mobicontrol.res.samsung.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VpnErrorMessages {
    /**
     * These are the only codes with their own text in this class, and because they are private,
     * subclasses must match their own codes.
     */
    private static final int errorInterrupted = -1;
    private static final int errorNotComplete = 1;
    private static final int errorNoneAffected = 2;

    private final Context context;

    @Inject
    public VpnErrorMessages(@NotNull final Context context) {
        this.context = context;
    }

    enum CertErrorType {
        LOAD_USER_CERT {
            @Override
            protected String constructErrorMessage(final Context context, final String param) {
                return context.getString(R.string.error_vpn_samsung_generic_loading_usercert);
            }
        }, ADD_USER_CERT {
            @Override
            protected String constructErrorMessage(final Context context, final String param) {
                return context.getString(R.string.error_vpn_samsung_generic_adding_usercert);
            }
        }, LOAD_CA_CERT {
            @Override
            protected String constructErrorMessage(final Context context, final String param) {
                return context.getString(R.string.error_vpn_samsung_generic_loading_cacert);
            }
        }, ADD_CA_CERT {
            @Override
            protected String constructErrorMessage(final Context context, final String param) {
                return context.getString(R.string.error_vpn_samsung_generic_adding_cacert);
            }
        };

        protected abstract String constructErrorMessage(final Context context, final String param);

        String getErrorMessage(final Context context, final String param) {
            // The resource text serves as a format pattern with param as its only argument, and a
            // pattern with no placeholder leaves param out.
            return String.format(constructErrorMessage(context, param), param);
        }
    }

    String buildErrorMessage(@Nullable final GenericVpnPolicy samsungPolicy, final int errorCode, @NotNull final String vpnName) {
        String errorMessage = getErrorText(errorCode);
        // Without a policy the message is just the code text, but with one, code 7 for profile
        // "Office" becomes "7 : " followed by the policy's string for that name.
        if (samsungPolicy != null) {
            errorMessage = errorMessage + " : "
                    + samsungPolicy.getErrorString(vpnName);
        }

        return errorMessage;
    }

    String getErrorText(final int errorCode) {
        String result = "";
        switch (errorCode) {

        case errorInterrupted: {
            result = context.getString(R.string.error_vpn_samsung_generic_interrupt);
            break;
        }
        case errorNotComplete: {
            result = context.getString(R.string.error_vpn_samsung_generic_not_complete);
            break;
        }
        case errorNoneAffected: {
            result = context.getString(R.string.error_vpn_samsung_generic_none_affected);
            break;
        }
        default:
            break;
        }
        // Unknown codes fall back to their digits, so 42 yields "42".
        return (result.length() > 0 ? result : Integer.toString(errorCode));
    }
}
