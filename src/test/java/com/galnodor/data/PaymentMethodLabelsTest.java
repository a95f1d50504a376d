/*
 * Checks that PaymentMethodLabels.labelFor maps each of five payment method codes to its string
 * resource (money, debit, credit, pay-in-app and voucher), and any other code to an empty string.
 */
package com.galnodor.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mobapps.client.carvip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodLabelsTest {
    @Test
    public void eachKnownCodeHasItsLabelAndAnUnknownOneNone() {
        // The expected labels are read through the same Context rather than written out, so the
        // test holds in any locale.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.method_payment_money), PaymentMethodLabels.labelFor(context, "KKmNHsKvow"));
        assertEquals(context.getString(R.string.method_payment_debit), PaymentMethodLabels.labelFor(context, "QPwr0Un2Qr"));
        assertEquals(context.getString(R.string.method_payment_credit), PaymentMethodLabels.labelFor(context, "Au76Z7CsIT"));
        assertEquals(context.getString(R.string.method_payment_pay_in_app), PaymentMethodLabels.labelFor(context, "VD5cfPDBvE"));
        assertEquals(context.getString(R.string.method_payment_voucher), PaymentMethodLabels.labelFor(context, "qJ6dyVVMcC"));
        // An unknown code yields an empty string rather than null or an exception.
        assertEquals("", PaymentMethodLabels.labelFor(context, "unknown"));
    }
}
