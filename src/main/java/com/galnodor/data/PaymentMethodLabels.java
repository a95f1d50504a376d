package com.galnodor.data;

import android.content.Context;

import com.mobapps.client.carvip.R;

public class PaymentMethodLabels {
	
	/**
	 * These codes are compared with equals, so the match is exact and case-sensitive.
	 */
	public static String MONEY = "KKmNHsKvow";
	public static String DEBIT = "QPwr0Un2Qr";
	public static String CREDIT = "Au76Z7CsIT";
	public static String PAY_IN_APP = "VD5cfPDBvE";
	public static String VOUCHER = "qJ6dyVVMcC";	
	// The same codes under the names the payment and confirm screens use: CASH is money, the card
	// paid on the driver's machine is CREDIT_CARD/DEBIT_CARD there and POS_CREDIT/POS_DEBIT here
	public static String CASH = MONEY, CREDIT_CARD = CREDIT, DEBIT_CARD = DEBIT, POS_CREDIT = CREDIT, POS_DEBIT = DEBIT;
	
	/**
	 * Unknown codes give an empty string. A null method throws NullPointerException.
	 */
	public static String labelFor(Context context, String method) {		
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

	public static String getLabel(Context context, String method) {
		return labelFor(context, method);
	}
}
