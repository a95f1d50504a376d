/*
 * Maps a payment-method code to its localized display text: labelFor compares the code against
 * five public string constants in turn and reads the matching string resource from the given
 * Context.
 */
package com.galnodor.data;

import android.content.Context;

import com.mobapps.client.carvip.R;

public class PaymentMethodLabels {
	
	public static String MONEY = "KKmNHsKvow";
	public static String DEBIT = "QPwr0Un2Qr";
	public static String CREDIT = "Au76Z7CsIT";
	public static String PAY_IN_APP = "VD5cfPDBvE";
	public static String VOUCHER = "qJ6dyVVMcC";	
	
	public static String labelFor(Context context, String method) {		
		// Stays empty when the code matches none of the five constants; a null method throws
		// NullPointerException at the first equals call.
		String label = "";
		
		if(method.equals(MONEY)){
			label = context.getString(R.string.method_payment_money);
		}
		else if(method.equals(DEBIT)){
			label = context.getString(R.string.method_payment_debit);
		}
		else if(method.equals(CREDIT)){
			label = context.getString(R.string.method_payment_credit);
		}
		else if(method.equals(PAY_IN_APP)){
			label = context.getString(R.string.method_payment_pay_in_app);
		}
		else if(method.equals(VOUCHER)){
			label = context.getString(R.string.method_payment_voucher);
		}
		return label;
	}
}
