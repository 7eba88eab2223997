/*
 * Turns vendor VPN error codes into localized text for codes the base class has no text for.
 * getErrorText picks a string resource from the knox resource set for each listed code. An
 * unlisted code leaves the result empty, and that empty result passes the lookup to
 * VpnErrorMessages.getErrorText, which has its own text for -1, 1 and 2 and returns the code's
 * digits otherwise. The base buildErrorMessage calls getErrorText, so messages it builds for this
 * class also get the vendor texts.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.res.knox.R;

import org.jetbrains.annotations.NotNull;

public class VendorVpnErrorMessages extends VpnErrorMessages {
    /**
     * The base class keeps its context in a private field, so this class needs its own copy for
     * its resource lookups.
     */
    private final Context context;

    @Inject
    public VendorVpnErrorMessages(@NotNull final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    String getErrorText(final int errorCode) {
        // An empty result marks a code with no vendor text, and the final return relies on it to
        // choose the base lookup.
        String result = "";
        switch (errorCode) {
        // Codes run from 102 to 138 with gaps: 126, 127, 131, 132 and 137 have no case and go to
        // the base class.
        case 102:
            result = context.getString(R.string.error_vendor_error);
            break;
        case 103:
            result = context.getString(R.string.error_invalid_json_format);
            break;
        case 104:
            result = context.getString(R.string.error_null_parameter);
            break;
        case 105:
            result = context.getString(R.string.error_invalid_profile_parameters);
            break;
        case 106:
            result = context.getString(R.string.error_invalid_char_profile_name);
            break;
        case 107:
            result = context.getString(R.string.error_profile_name_max_length);
            break;
        case 108:
            result = context.getString(R.string.error_profile_name_not_exist_device);
            break;
        case 109:
            result = context.getString(R.string.error_api_not_applicable_system_profile);
            break;
        case 110:
            result = context.getString(R.string.error_vpn_service_not_started);
            break;
        case 111:
            result = context.getString(R.string.error_profile_name_exists_same_admin);
            break;
        case 112:
            result = context.getString(R.string.error_profile_name_exists_different_admin);
            break;
        case 113:
            result = context.getString(R.string.error_invalid_container_id);
            break;
        case 114:
            result = context.getString(R.string.error_admin_not_container_owner);
            break;
        case 115:
            result = context.getString(R.string.error_profile_already_activated);
            break;
        case 116:
            result = context.getString(R.string.error_profile_already_deactivated);
            break;
        case 117:
            result = context.getString(R.string.error_user_vpn_already_activated_same_admin);
            break;
        case 118:
            result = context.getString(R.string.error_user_vpn_already_activated_different_admin);
            break;
        case 119:
            result = context.getString(R.string.error_add_per_app_vpn_failed_user_vpn_same_admin);
            break;
        case 120:
            result = context.getString(R.string.error_add_per_app_vpn_failed_user_vpn_different_admin);
            break;
        case 121:
            result = context.getString(R.string.error_remove_per_app_vpn_failed_user_vpn_same_admin);
            break;
        case 122:
            result = context.getString(R.string.error_remove_per_app_vpn_failed_user_vpn_different_admin);
            break;
        case 123:
            result = context.getString(R.string.error_add_user_vpn_failed_per_app_vpn_activated);
            break;
        case 124:
            result = context.getString(R.string.error_remove_user_vpn_failed_per_app_vpn_activated);
            break;
        case 125:
            result = context.getString(R.string.error_remove_profile_activated_state);
            break;
        case 128:
            result = context.getString(R.string.error_package_not_present_device);
            break;
        case 129:
            result = context.getString(R.string.error_package_not_owned_profile);
            break;
        case 130:
            result = context.getString(R.string.error_admin_not_added_any_packages_vpn);
            break;
        case 133:
            result = context.getString(R.string.error_package_with_system_uid);
            break;
        case 134:
            result = context.getString(R.string.error_package_with_blank);
            break;
        case 135:
            result = context.getString(R.string.error_per_app_package_added_same_admin);
            break;
        case 136:
            result = context.getString(R.string.error_per_app_package_added_different_admin);
            break;
        // Code 138 ends the low range, and the next cases jump to 501 through 505, then 601, then
        // 701 and 702.
        case 138:
            result = context.getString(R.string.error_invalid_vpn_mode_value);
            break;
        case 501:
            result = context.getString(R.string.error_invalid_chaining_value);
            break;
        case 502:
            result = context.getString(R.string.error_non_chained_profile_not_started);
            break;
        case 503:
            result = context.getString(R.string.error_vendor_enabled_chaining);
            break;
        case 504:
            result = context.getString(R.string.error_vendor_enabled_vpn);
            break;
        case 505:
            result = context.getString(R.string.error_chaining_feature_not_supported);
            break;
        case 601:
            result = context.getString(R.string.error_invalid_uid_pid_value);
            break;
        case 701:
            result = context.getString(R.string.error_connection_type_value);
            break;
        case 702:
            result = context.getString(R.string.error_on_demand_not_supported);
            break;
        // Any other code, such as 126 or 0, keeps the empty result.
        default:
            break;
        }
        // For example, 105 returns the invalid profile parameters text, 126 returns "126" from the
        // base class, and -1 returns the base interrupt text because no case here matches it. A
        // resource string that was itself empty would also fall through to the base lookup.
        return (result.length() > 0 ? result : super.getErrorText(errorCode));
    }
}
