/*
 * Checks, under Robolectric with a bare Application as the context, that VendorVpnErrorMessages
 * turns result codes it knows (103 and -1 here) into their text. A code it has no text for, such
 * as 127, comes back as its plain decimal number, and buildErrorMessage joins a code's text with a
 * profile name.
 */
package net.quaritor.mobicontrol.vpn;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnErrorMessagesTest {
    @Test
    public void knoxCodesBecomeTheirTextAndUnknownCodesTheirNumber() {
        final VendorVpnErrorMessages messages = new VendorVpnErrorMessages(RuntimeEnvironment.getApplication());

        assertEquals("The profile is not valid JSON", messages.getErrorText(103));
        assertEquals("The operation was interrupted", messages.getErrorText(-1));
        assertEquals("127", messages.getErrorText(127));
        // The expected text is the text for code 2, then " : no profile " and the name Lab.
        assertEquals("No profile was affected : no profile Lab", messages.buildErrorMessage(new com.sec.enterprise.knox.GenericVpnPolicy(), 2, "Lab"));
    }
}
