/*
 * Lets the rider pick a payment method, an optional promotion and voucher code, and a wheelchair
 * option, and returns them to the caller as an OK result. onCreate reads the current method,
 * vehicle id, location and preselected promotion from the launching intent. It then starts two
 * background Parse calls: one lists promotions, and one reads which payment methods the server
 * enables. Promotions are cached in static fields shared by every instance. A typed voucher code
 * is checked by a cloud function before Continue can finish, and Continue, home and back all leave
 * through finishWithResult.
 */
package com.galnodor.ui.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.galnodor.data.mode.CarvipMode;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.data.PaymentMethodLabels;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.wallet.addCard.AddCardActivity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PagamentoActivity extends BaseActivity {
	/**
	 * Promotion list cached across instances. onPromotionsLoaded fills it, and onCreate reuses it
	 * when promotionsLoaded is set, so a reopened screen shows promotions without a new query.
	 */
	public static List<ParseObject> promotions;
	/**
	 * Cleared before the promotions query is sent, so later loadPromotions calls skip the network
	 * unless something sets it back to true.
	 */
	public static boolean canQueryPromotions = true;
	public static boolean promotionsLoaded;

	private LatLng location;
	private RadioButton payInAppButton;
	private EditText voucherField;
	private TextView invalidVoucherText;
	/**
	 * True only after the latest cloud check accepted the code; finishWithResult adds the voucher
	 * id only in that case.
	 */
	private boolean voucherValid;
	private ParseObject voucher = null;
	/**
	 * Promotion passed in by the caller; addPromotionOption pre-checks the radio whose object id
	 * matches it.
	 */
	private ParseObject selectedPromotion = null;
	private RadioGroup paymentGroup;
	private RadioButton voucherButton;
	private ProgressDialog progressDialog;
	/**
	 * Set only by Continue just before finishing, so back and home return no promotion unless
	 * Continue set it earlier.
	 */
	private boolean useSelectedPromotion;
	/**
	 * Count of accepted validations. Continue finishes with a typed code only once this is at
	 * least one and the code is unchanged.
	 */
	private int validationCount = 0;
	private String lastVoucherCode = "";
	/**
	 * Maps each promotion radio's view id, which is the promotion's hashCode, back to its object.
	 */
	private HashMap<Integer, ParseObject> promotionsById;
	private ArrayList<String> accessibilityOptions = new ArrayList<>();
	private String paymentMethod;
	private String vehicleId = null;
	/**
	 * Request code that ties onActivityResult to the add-card screen.
	 */
	private int addCardRequestCode = 1001;
	private LinearLayout promotionsView;
	private RadioGroup promotionsGroup;
	private ProgressBar progressBar;
	private Card savedCard;

	/** Click listeners **/
	private View.OnClickListener continueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With a code typed, the first tap validates it. For example, typing ABC and tapping
			// calls validateVoucher and stores ABC. If the server accepts it, a second tap with
			// ABC finishes, while editing it to ABD validates again. A rejected first code leaves
			// validationCount at 0, so every tap revalidates.
			if (!voucherField.getText().toString().matches("")) {
				if (validationCount == 0)
					validateVoucher();
				else if (validationCount >= 1) {
					if (!voucherField.getText().toString()
							.equals(lastVoucherCode))
						validateVoucher();
					else {
						useSelectedPromotion = true;
						finishWithResult();
					}
				}
				lastVoucherCode = voucherField.getText().toString();

			} else {
				// An empty field skips validation and finishes at once.
				useSelectedPromotion = true;
				finishWithResult();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_pagamento);

		progressBar = findViewById(R.id.progressBarPaymentMethod);

		findViewById(R.id.checkBoxAdaptadoCadeirantes)
				.setOnClickListener(accessibilityClickListener);

		// The vehicle option rows are shown only in the CarvipMode service mode.
		if (!(getMobAppsApplication().getConfig().getServiceMode() instanceof CarvipMode)) {
			findViewById(R.id.lineOpcionaisVeiculo).setVisibility(View.GONE);
			findViewById(R.id.fieldsOpcionaisVeiculo).setVisibility(View.GONE);
		}

		setupToolbar();

		paymentGroup = findViewById(R.id.radioGroupPayment);
		voucherButton = findViewById(R.id.methodVoucher);
		invalidVoucherText = findViewById(R.id.invalidVoucher);
		voucherField = findViewById(R.id.editVoucher);
		findViewById(R.id.btContinue)
				.setOnClickListener(continueClickListener);
		promotionsView = findViewById(R.id.viewPromotions);

		// Intent extras are read only on first creation. On recreation, paymentMethod comes from
		// the saved bundle here, and the rest is restored in onRestoreInstanceState, which Android
		// calls after onCreate.
		if (savedInstanceState == null) { // Activity is not being recreated
			paymentMethod = getIntent().getStringExtra(ParseKeys.PAYMENT_METHOD);

			if (getIntent().hasExtra(ParseKeys.VEHICLE_ID))
				vehicleId = getIntent().getStringExtra(ParseKeys.VEHICLE_ID);
			if (getIntent().hasExtra(ParseKeys.LOCATION))
				location = getIntent().getParcelableExtra(ParseKeys.LOCATION);
			if (getIntent().hasExtra(ParseKeys.VOUCHER))
				selectedPromotion = getIntent().getParcelableExtra(
						ParseKeys.VOUCHER);

			// Promotions
			loadPromotions();

			// Voucher
			invalidVoucherText = findViewById(R.id.invalidVoucher);
			voucherField = findViewById(R.id.editVoucher);
			promotionsView = findViewById(R.id.viewPromotions);

		} else {
			if (savedInstanceState.containsKey(ParseKeys.PAYMENT_METHOD)) {
				paymentMethod = savedInstanceState.getString(ParseKeys.PAYMENT_METHOD, "");
			}
		}

		// checkPaymentMethod calls equals on its argument, so paymentMethod must be non-null here;
		// an unknown label leaves the group as it is.
		checkPaymentMethod(paymentMethod);

		// Uses the static cache when an earlier instance already loaded the promotions.
		if (promotionsLoaded && promotions != null)
			showPromotions(promotions);

		savedCard = AppRoomDatabase.getInstance(PagamentoActivity.this).cardDao().getCard();

		payInAppButton = findViewById(R.id.methodPayInApp);
		payInAppButton.setOnClickListener(v -> onPayInAppSelected(v));
		// Kept so that onPaymentMethodsLoaded hides pay-in-app even when the server marks it
		// active.
		payInAppEnabled = getMobAppsApplication().getConfig().hasPayInApp();
		if (!payInAppEnabled) {
			payInAppButton.setVisibility(View.GONE);
		}

		if ("carvip".equalsIgnoreCase("upermoto")) {
			findViewById(R.id.methodDebitCard).setVisibility(View.GONE);
			findViewById(R.id.methodCreditCard).setVisibility(View.GONE);
		}

		loadPaymentMethods();
	}

	/**
	 * Choosing pay-in-app without a stored card opens the add-card screen; its result arrives in
	 * onActivityResult.
	 */
	private void onPayInAppSelected(View v) {
		if (((RadioButton) v).isChecked()) {
			if (savedCard == null) {
				Intent intent = new Intent(PagamentoActivity.this, AddCardActivity.class);
				intent.putExtra(AddCardActivity.extraKey, true);
				startActivityForResult(intent, addCardRequestCode);
			}
		}
	}

	private boolean hasVehicleId() {
		return vehicleId != null && !vehicleId.isEmpty();
	}

	private void checkPaymentMethod(String paymentMethod) {
		if (paymentMethod.equals(PaymentMethodLabels.DEBIT))
			paymentGroup.check(R.id.methodDebitCard);
		else if (paymentMethod.equals(PaymentMethodLabels.CREDIT))
			paymentGroup.check(R.id.methodCreditCard);
		else if (paymentMethod.equals(PaymentMethodLabels.MONEY))
			paymentGroup.check(R.id.methodMoney);
		else if (paymentMethod.equals(PaymentMethodLabels.PAY_IN_APP))
			paymentGroup.check(R.id.methodPayInApp);
		else if (paymentMethod.equals(PaymentMethodLabels.VOUCHER))
			paymentGroup.check(R.id.methodVoucher);
	}

	private void onAccessibilityToggled(View v) {
		boolean checked = ((CheckBox) v).isChecked();

		// Only the wheelchair checkbox is handled. Ticking it adds the key to
		// accessibilityOptions, unticking removes one copy, and the list is returned with the
		// result.
		switch (v.getId()) {
		case R.id.checkBoxAdaptadoCadeirantes:

			if (checked)
				accessibilityOptions.add(ParseKeys.WHEELCHAIR_ADAPTED);
			else
				accessibilityOptions.remove(ParseKeys.WHEELCHAIR_ADAPTED);

			break;
		}

	}

	private View.OnClickListener accessibilityClickListener = v -> onAccessibilityToggled(v);

	private void validateVoucher() {
		// Without a location nothing is sent, no dialog appears and validationCount stays
		// unchanged.
		if (location != null) {
			progressDialog = ProgressDialog.show(this,
					getString(R.string.payment_validating_code),
					getString(R.string.payment_wait_ellipsis));

			// The validCode function receives the typed code, the fixed central id, the location's
			// coordinates and the client id, and its reply is handed to onVoucherValidated.
			HashMap<String, Object> params = new HashMap<>();
			params.put("code", voucherField.getText().toString());
			params.put("centralID", "UPEhDVcafD");
			params.put("lat", location.latitude);
			params.put("lng", location.longitude);
			params.put("cliente_id", getSession()
					.getClientId());
			ParseCloud.callFunctionInBackground("validCode", params,
					(ParseObject object, ParseException e) -> onVoucherValidated(object, e));
		}
	}

	/**
	 * Only a non-null object with no error counts as valid, and only that case raises
	 * validationCount; a rejected code drops an earlier valid voucher. The progress dialog is
	 * dismissed on both paths.
	 */
	private void onVoucherValidated(ParseObject object, ParseException e) {
		if (e == null && object != null) {
			applyVoucher(object);
			validationCount++;
		} else {
			voucherValid = false;
			// The server's error text is preferred; a null reply without an error gets the generic
			// invalid-code message.
			showVoucherError(e != null ? e.getMessage() : getString(R.string.payment_invalid_code));
		}

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	private void applyVoucher(ParseObject voucher) {
		voucherValid = true;
		this.voucher = voucher;
		invalidVoucherText
				.setText(getString(R.string.payment_voucher_validate));
		invalidVoucherText
				.setTextColor(ContextCompat.getColor(getBaseContext(),
						R.color.verde_bootstrap));
		AppUtils.showMessage(this, getString(R.string.payment_valid_code),
				this.voucher.getString(ParseKeys.DESCRIPTION));
		invalidVoucherText.setVisibility(View.VISIBLE);
	}

	private void showVoucherError(String errorMessage) {
		invalidVoucherText.setText(errorMessage);
		invalidVoucherText.setTextColor(Color.RED);
		invalidVoucherText.setVisibility(View.VISIBLE);
		invalidVoucherText.setVisibility(View.VISIBLE);
		// The shake draws attention to the field holding the rejected code.
		Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
		voucherField.startAnimation(shakeAnim);
	}

	private void finishWithResult() {
		// Maps the checked radio to its label. With none checked, paymentMethod stays null, and
		// null is both returned and stored in the session.
		int selectedId = paymentGroup.getCheckedRadioButtonId();
		paymentMethod = null;

		switch (selectedId) {
		case R.id.methodMoney:
			paymentMethod = PaymentMethodLabels.MONEY;
			break;
		case R.id.methodDebitCard:
			paymentMethod = PaymentMethodLabels.DEBIT;
			break;
		case R.id.methodCreditCard:
			paymentMethod = PaymentMethodLabels.CREDIT;
			break;
		case R.id.methodPayInApp:
			paymentMethod = PaymentMethodLabels.PAY_IN_APP;
			break;
		case R.id.methodVoucher:
			paymentMethod = PaymentMethodLabels.VOUCHER;
			break;
		}

		Intent intent = new Intent();
		intent.putExtra(ParseKeys.PAYMENT_METHOD, paymentMethod);
		getSession().setPaymentMethod(paymentMethod);

		intent.putExtra(ParseKeys.VOUCHER_VALID, voucherValid);

		// The voucher is set whenever voucherValid is true, because both are assigned together in
		// applyVoucher.
		if (voucherValid)
			intent.putExtra(ParseKeys.VOUCHER, voucher.getObjectId());

		// promotionsGroup exists only after at least one promotion radio has been added.
		if (promotionsGroup != null) {
			selectedId = promotionsGroup.getCheckedRadioButtonId();
			// A promotion is returned only if a radio is checked and the exit came through
			// Continue.
			if (selectedId != View.NO_ID && useSelectedPromotion) {
				ParseObject promotion = promotionsById.get(selectedId);
				intent.putExtra(ParseKeys.PROMOTION, promotion.getObjectId());
			}
		}

		intent.putStringArrayListExtra(ParseKeys.WHEELCHAIR_ADAPTED, accessibilityOptions);

		// Every exit path reports RESULT_OK, including back and home.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishWithResult();
			return true;
		}
		// Other menu items are also reported as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	public void loadPromotions() {
		if (canQueryPromotions) {
			// The flag is cleared before the async call, so a second call while the first is in
			// flight does not repeat the query. If the query fails, this code never sets the flag
			// back.
			canQueryPromotions = false;
			HashMap<String, Object> params = new HashMap<>();
			// location is dereferenced here, so it must be non-null whenever the query is allowed.
			params.put("lat", location.latitude);
			params.put("lng", location.longitude);
			params.put("cliente_id", getSession()
					.getClientId());

			ParseCloud
					.callFunctionInBackground("queryPromotions", params, new FunctionCallback<List>() {
						@Override
						public void done(List objects, ParseException e) {
							onPromotionsLoaded(objects, e);
						}
					});
		}
	}

	private void onPromotionsLoaded(List<ParseObject> objects, ParseException e) {
		// Errors and null lists are ignored, so no promotion radio is added.
		if (e == null && objects != null) {
			promotionsLoaded = true;
			promotions = objects;
			showPromotions(promotions);
		}
	}

	private void showPromotions(List<ParseObject> objects) {
		if (objects != null) {
			for (ParseObject promotion : objects) {
				addPromotionOption(promotion);
			}
		}
	}

	private boolean isPromotionApplicable(ParseObject promotion,
			boolean createPromotionButton) {
		JSONArray cities = promotion.getJSONArray(ParseKeys.CITIES);

		// Check whether the promotion applies to the current city
		if (cities != null)
			for (int i = 0; i < cities.length(); i++) {
				try {
					String city = cities.getString(i);

					if (ConfirmarActivity.city != null) {

						if (ConfirmarActivity.city.toLowerCase().equals(
								city.toLowerCase())
								|| city.toLowerCase().equals("all")) {

							if (!createPromotionButton)
								return true;
							else
								addPromotionOption(promotion);
						} else
							return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();

				}
			}

		return true;
	}

	private void addPromotionOption(ParseObject promotion) {
		// The group is created when the first promotion is added, which also makes the promotions
		// area visible.
		if (promotionsGroup == null) {
			promotionsGroup = new RadioGroup(PagamentoActivity.this);
			promotionsGroup.setOrientation(LinearLayout.HORIZONTAL);
			promotionsView.addView(promotionsGroup);
			promotionsView.setVisibility(View.VISIBLE);
		}

		RadioButton radio = new RadioButton(PagamentoActivity.this);
		// The hashCode serves both as the view id and as the key into promotionsById, which is how
		// finishWithResult finds the checked promotion.
		radio.setId(promotion.hashCode());
		radio.setText(promotion.getString(ParseKeys.NAME));

		if (selectedPromotion != null)
			if (promotion.getObjectId().equals(selectedPromotion.getObjectId()))
				radio.setChecked(true);

		promotionsGroup.addView(radio);
		if (promotionsById == null)
			promotionsById = new HashMap<>();

		promotionsById.put(promotion.hashCode(), promotion);
	}

	private void loadPaymentMethods() {
		// Methods are fetched in the background, and updatePayInAppLabel runs right away with the
		// card read in onCreate, before the reply arrives.
		ParseQuery.getQuery(ParseKeys.PAYMENT_METHOD_CLASS).findInBackground((List<ParseObject> objects, ParseException e) -> onPaymentMethodsLoaded(objects, e));

		updatePayInAppLabel();
	}

	boolean payInAppEnabled = false;

	/**
	 * Each server-side method shows or hides its button by its "status" flag. Pay-in-app also
	 * needs the app config, and voucher also needs a vehicle id. A non-empty "label" is appended,
	 * for example "Money - label". The loader is replaced by the group either way; a failure is
	 * told.
	 */
	private void onPaymentMethodsLoaded(List<ParseObject> methods, ParseException e) {
		if (e == null) {
			for (ParseObject method : methods) {
				// Pay-in-app and voucher are matched by object id and skip the generic radio
				// handling below.
				if (method.getObjectId().equalsIgnoreCase(PaymentMethodLabels.PAY_IN_APP)) {
					if (!payInAppEnabled  || !method.getBoolean("status"))
						payInAppButton.setVisibility(View.GONE);

					continue;
				}

				if (method.getObjectId().equalsIgnoreCase(PaymentMethodLabels.VOUCHER)) {
					if (!hasVehicleId() || !method.getBoolean("status"))
						voucherButton.setVisibility(View.GONE);
					else
						voucherButton.setVisibility(View.VISIBLE);

					continue;
				}

				RadioButton radio = null;
				if (method.getObjectId()
						.equalsIgnoreCase(PaymentMethodLabels.CREDIT)) {
					radio = findViewById(R.id.methodCreditCard);
				} else if (method.getObjectId().equalsIgnoreCase(
						PaymentMethodLabels.DEBIT)) {
					radio = findViewById(R.id.methodDebitCard);
				} else if (method.getObjectId().equalsIgnoreCase(
						PaymentMethodLabels.MONEY)) {
					radio = findViewById(R.id.methodMoney);
				}

				if (radio != null) {
					if (!method.getBoolean("status"))
						radio.setVisibility(View.GONE);
					else {
						if (method.get("label") != null
								&& !method.get("label").equals(""))
							radio.setText(radio.getText() + " - "
									+ method.get("label"));
					}

				}
			}
		} else
			AppUtils.showMessage(this, getString(R.string.payment_title), e.getMessage());

		progressBar.setVisibility(View.GONE);
		paymentGroup.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		super.onDestroy();
	}

	private void updatePayInAppLabel() {
		// With a card, the label is the pay-in-app text followed, in parentheses, by the card
		// text, an asterisk and the saved card's last four digits. Without a card, pay-in-app is
		// unchecked and the selection falls back to paymentMethod, for example after the add-card
		// screen closes with no card saved.
		if (savedCard != null) {
			String text =  getString(R.string.payment_method_pay_in_app) + " (" + getString(R.string.payment_with_card) + getString(R.string.payment_asterisk) + savedCard.getFourLastDigits() + ")";
			payInAppButton.setText(text);
		} else {
			payInAppButton.setChecked(false);
			checkPaymentMethod(paymentMethod);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == addCardRequestCode) {
			// The card is read again whatever the result code, so a cancelled add-card screen
			// leads to the fallback in updatePayInAppLabel.
			savedCard = AppRoomDatabase.getInstance(PagamentoActivity.this).cardDao().getCard();
			updatePayInAppLabel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the vehicle id, location and payment method are saved for recreation.
		outState.putString(ParseKeys.VEHICLE_ID, vehicleId);
		outState.putParcelable(ParseKeys.LOCATION, location);
		outState.putString(ParseKeys.PAYMENT_METHOD, paymentMethod);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing vehicle id becomes an empty string, which hasVehicleId treats as absent, so
		// the voucher option is hidden below.
		vehicleId = savedInstanceState.getString(ParseKeys.VEHICLE_ID, "");
		location = savedInstanceState.getParcelable(ParseKeys.LOCATION);
		paymentMethod = savedInstanceState.getString(ParseKeys.PAYMENT_METHOD, "");
		// Promotions are requested again only if a location was restored, and the static guard may
		// still skip the query.
		if (location != null)
			loadPromotions();

		if (!hasVehicleId()) {
			findViewById(R.id.methodVoucher).setVisibility(View.GONE);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}
}
