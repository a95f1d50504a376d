/*
 * Collects card number, expiry, CVV, owner name and owner CPF, checks them, and registers the card
 * through Parse Cloud before storing it locally and on the client's Parse object. Tapping Next
 * runs validateForm, then an optional CPF dialog and a confirm dialog. Confirming calls
 * requestToken, whose token goes to submitCardValidation, which encrypts the card JSON with
 * CardCipher and calls validCard. onCardValidated builds a Card, and saveCard inserts it into Room
 * and appends it to the client's remote cards array. The values that validateForm copies into
 * fields are reused by every later step, so it must run first.
 */
package com.galnodor.ui.wallet.addCard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mobapps.client.carvip.R;
import com.galnodor.util.ParseKeys;
import com.galnodor.utils.Mask;
import com.galnodor.util.AppUtils;
import com.galnodor.util.CardCipher;
import com.galnodor.util.CpfValidator;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.account.LoginActivity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.security.Security;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AddCardActivity extends BaseActivity {
    /**
     * Key of a boolean intent extra; when it is true, a successful save returns
     * cardSavedResultCode to the caller.
     */
    public static String extraKey;
    public static int cardSavedResultCode = 1002;

    // Variaveis
    private String userId;
    private String clientId;
    private boolean markAsDefault = false;
    private boolean returnResultOnSave = false;

    // Elementos
    private ProgressDialog progressDialog;
    private EditText cardNumberInput;
    private EditText expirationInput;
    private EditText cvvInput;
    private EditText ownerNameInput;
    private EditText ownerCpfInput;
    private TextView ownerCpfLabel;
    private CheckBox otherPersonCheckBox;

    // Valores
    private String ownerName;
    private String ownerCpf;
    private String cardNumber;
    private String expirationDate;
    private String cvv;
    // Client data
    private CardDao cardDao;
    private String clientCpf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        // finish() only schedules the close; the rest of onCreate still runs in this call.
        if (!getSession().isLoggedIn()) {
            finish();
        }

        cardDao = AppRoomDatabase.getInstance(this).cardDao();
        clientId = getSession().getClientId();
        // The profile CPF is used to prefill ownerCpf whenever the card belongs to the client.
        clientCpf = getSession().getClient().getCpf();

        setupToolbar(R.string.add_card_title);

        // Eventos
        findViewById(R.id.btnNextStep).setOnClickListener(this::onNextStepClicked);
        CheckBox checkboxMarcarComoPadrao = findViewById(R.id.checkboxMarcarComoPadrao);
        otherPersonCheckBox = findViewById(R.id.checkboxCartaoOutraPessoa);


        // Define has default if there is no other cards added
        if (cardDao.count() == 0) {
            // The first card added is always the default, so the user is not offered the checkbox.
            markAsDefault = true;
            checkboxMarcarComoPadrao.setVisibility(View.GONE);
        } else {
            checkboxMarcarComoPadrao.setOnClickListener(this::onDefaultCheckChanged);
        }
        otherPersonCheckBox.setOnClickListener(this::onOtherPersonToggled);

        cardNumberInput = findViewById(R.id.cardNumber);
        expirationInput = findViewById(R.id.cardExpirationDate);
        cvvInput = findViewById(R.id.cardCVV);
        ownerNameInput = findViewById(R.id.cardOwnerName);
        ownerCpfInput = findViewById(R.id.cardOwnerCPF);

        returnResultOnSave = getIntent().getBooleanExtra(extraKey, false);

        ownerCpfLabel = findViewById(R.id.labelCardOwnerCPF);

        if (ParseUser.getCurrentUser() != null) {
            userId = ParseUser.getCurrentUser().getObjectId();
        }

        // When the profile has a CPF, the CPF field is hidden. Otherwise it stays visible and
        // validateForm reads the CPF from it.
        fillCpfFromProfile();

        // Finish input masks
        addInputWatchers();
    }

    private void onNextStepClicked(View view) {
        if (validateForm()) {
            proceedToConfirm();
        }
    }

    private void onDefaultCheckChanged(View view) {
        markAsDefault = ((CheckBox)view).isChecked();
    }

    /**
     * Checking the box empties ownerCpf and shows the field for the other person's CPF; unchecking
     * restores the profile CPF.
     */
    private void onOtherPersonToggled(View view) {
        if (((CheckBox) view).isChecked()) {
            ownerCpf = "";
            showCpfField();
        } else {
            fillCpfFromProfile();
        }
    }

    private void fillCpfFromProfile() {
        ownerCpf = clientCpf;

        if (ownerCpf != null && !ownerCpf.isEmpty()) {
            hideCpfField();
        }
    }

    private void showCpfField() {
        ownerCpfLabel.setVisibility(View.VISIBLE);
        ownerCpfInput.setVisibility(View.VISIBLE);
    }

    private void hideCpfField() {
        ownerCpfLabel.setVisibility(View.GONE);
        ownerCpfInput.setVisibility(View.GONE);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            this.progressDialog.dismiss();
        }

    /**
     * Without a Parse user id no token can be requested, so the problem dialog is shown, and its
     * only button logs the user out.
     */
    private void requestToken() {
        progressDialog = ProgressDialog.show(this, getString(R.string.add_card_wait),
                getString(R.string.add_card_verifying_card), true);

        if (userId == null) {
            dismissProgress();
            showProblemDialog();
            return;
        }

        // obtain token
        Security.addProvider(new BouncyCastleProvider());

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        ParseCloud.callFunctionInBackground("requestToken", params, this::onTokenReceived);
    }

    private void onTokenReceived(String token, ParseException e) {
        if (e == null) {
            // Validation runs on the UI thread because it touches fields and views set there.
            runOnUiThread(() -> validateCardWithToken(token));
        } else {
            dismissProgress();
            e.printStackTrace();
        }
    }

    private void validateCardWithToken(String token) {
        submitCardValidation(token);
    }

    /**
     * Each input gets a Mask watcher; validateForm strips the mask again with Mask.unmaskText
     * before checking the values.
     */
    private void addInputWatchers() {
        this.cardNumberInput.addTextChangedListener(Mask.insert(this.cardNumberInput, ""));
        this.expirationInput.addTextChangedListener(Mask.insert(this.expirationInput, ""));
        this.cvvInput.addTextChangedListener(Mask.insert(this.cvvInput, ""));
        this.ownerCpfInput.addTextChangedListener(Mask.insert(this.ownerCpfInput, ""));
    }

    /**
     * Checks every field instead of stopping at the first error, so all invalid inputs are marked
     * at once. The expiry text is split on a slash into month and year. For example, 08/27 gives
     * 08 and 27, while text without a slash gives a single part and is rejected.
     */
    private boolean validateForm() {
        cardNumber = Mask.unmaskText(cardNumberInput);
        expirationDate = expirationInput.getText().toString();
        String[] expirationValues = expirationDate.split("/");
        cvv = Mask.unmaskText(cvvInput);
        ownerName = ownerNameInput.getText().toString();

        // The CPF is read from the input when the card is another person's or the profile has
        // none; otherwise ownerCpf keeps the profile value.
        if (otherPersonCheckBox.isChecked() || clientCpf == null || clientCpf.isEmpty()) {
            ownerCpf = Mask.unmaskText(ownerCpfInput);
        }

        boolean valid = true;

        // Owner name
        if (ownerName.isEmpty()) {
            ownerNameInput.setError(getString(R.string.add_card_invalid_card_owner_name));
            valid = false;
        }
        // Card number
        if (cardNumber.isEmpty() || !br.com.moip.encryption.helper.MoipValidator.isValidCreditCard(cardNumber)) {
            cardNumberInput.setError(getString(R.string.add_card_invalid_card_number));
            valid = false;
        }
        // Expiration date
        if (expirationValues.length < 2 || !br.com.moip.encryption.helper.MoipValidator.isValidMonth(expirationValues[0])
                || !br.com.moip.encryption.helper.MoipValidator.isValidYear(expirationValues[1])) {
            expirationInput.setError(getString(R.string.add_card_invalid_expiration_date));
            valid = false;
        }
        // CVV
        if (!br.com.moip.encryption.helper.MoipValidator.isValidCVC(cvv)) {
            cvvInput.setError(getString(R.string.add_card_invalid_card_cvv));
            valid = false;
        }

        if (ownerCpf.isEmpty() || !CpfValidator.isValid(ownerCpf)) {
            ownerCpfInput.setError(getString(R.string.add_card_invalid_cpf));
            valid = false;
        }

        return valid;
    }

    /**
     * The row id returned by insert is put back on the card, so the JSON uploaded later carries
     * the same id that CardViewActivity matches when deleting. The card's own default flag was set
     * from markAsDefault before the insert.
     */
    private void saveCard(Card card) {
        int id = (int)cardDao.insert(card);
        card.setId(id);

        if (markAsDefault) {
            this.cardDao.clearDefault();

            this.cardDao.setDefault(id);
        }

        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId).fetchInBackground((client, e) -> onCardSaveFetched(card, client, e));
    }

    /**
     * Writes a CPF onto the client record only when that record has none. It uses clientCpf for
     * another person's card and ownerCpf for the client's own card. If the new card is the
     * default, every existing remote entry gets isDefault 0 before the new card is appended. For
     * example, remote A (default) and B plus a new default C give A 0, B 0, C 1.
     */
    private void onCardSaveFetched(Card card, ParseObject client, ParseException e) {
        if (e == null) {
            String cpf = client.getString("");
            boolean hasCpf = (cpf != null && !cpf.isEmpty());

            if (otherPersonCheckBox.isChecked() && !hasCpf) {
                clientCpf = Mask.unmask(clientCpf);
                client.put("", clientCpf);
            } else if (!otherPersonCheckBox.isChecked() && !hasCpf) {
                getSession().getClient().setCpf(ownerCpf);
                client.put("", ownerCpf);
            }

            // The field is null when the client has no cards yet, so a new array is started.
            JSONArray cards = client.getJSONArray(ParseKeys.CARDS);

            if (cards == null) {
                cards = new JSONArray();
            } else if (card.isDefault()) {
                // push all childs back removing default flag
                for (int n = 0; n < cards.length(); ++n) {
                    try {
                        cards.getJSONObject(n).put("isDefault", 0);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            try {
                JSONObject newCard = new JSONObject(new Gson().toJson(card));
                cards.put(newCard);

                client.put(ParseKeys.CARDS, cards);

                client.saveInBackground(e1 -> onCardSaved(e1));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Success closes the screen, setting the result code first when the caller asked for it;
     * failure leaves the screen open with the local row already inserted.
     */
    private void onCardSaved(ParseException e1) {
        if (e1 == null) {
            if (returnResultOnSave) {
                setResult(AddCardActivity.cardSavedResultCode);
            }

            finish();
        } else {
            e1.printStackTrace();
        }
    }

    /**
     * The CPF dialog asks for the client's own CPF, and only when the card belongs to another
     * person and the session client has no CPF.
     */
    private void proceedToConfirm() {
        String cpf = getSession().getClient().getCpf();

        if (otherPersonCheckBox.isChecked() && (cpf == null || cpf.isEmpty())) {
            showCpfDialog();
        } else {
            showConfirmDialog();
        }
    }

    private void showCpfDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getString(R.string.add_card_cpf_hint));

        builder.setMessage(getString(R.string.add_card_request_cpf))
                .setTitle(getString(R.string.add_card_inform_cpf));

        builder.setView(input);
        input.addTextChangedListener(Mask.insert(input, ""));

        builder.setPositiveButton(getString(R.string.add_card_bt_confirm), (dialog, id) -> onCpfEntered(input, dialog, id))
                .setNegativeButton(getString(R.string.add_card_cancel), (dialog, id) -> onCpfDialogCancel(dialog, id));

        builder.show();
    }

    /**
     * An invalid CPF only shows a message, so the user has to tap Next again. A valid one is
     * stored in clientCpf and on the session client before confirming.
     */
    private void onCpfEntered(EditText input, DialogInterface dialog, int id) {
        String cpf = Mask.unmask(input.getText().toString());

        if (!CpfValidator.isValid(cpf)) {
            AppUtils.showMessage(this, getString(R.string.add_card_inform_valid_cpf),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                    ContextCompat.getColor(getBaseContext(), R.color.black));
        } else {
            this.clientCpf = cpf;

            getSession().setHasCpf(true);
            getSession().getClient().setCpf(cpf);

            showConfirmDialog();
        }
    }

    private static void onCpfDialogCancel(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.add_card_add_message)
                .setTitle(R.string.add_card_dialog_confirm_card_title);

        // Add the buttons
        builder.setPositiveButton(R.string.add_card_bt_prosseguir, (dialog, id) -> onConfirmProceed(dialog, id))
                .setNegativeButton(R.string.add_card_bt_cancel, (dialog, id) -> onConfirmDialogCancel(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onConfirmProceed(DialogInterface dialog, int id) {
        requestToken();
    }

    private static void onConfirmDialogCancel(DialogInterface dialog, int id) {
        // User cancelled the dialog
    }

    /**
     * The dialog cannot be dismissed without its button, which logs the user out and opens the
     * login screen.
     */
    private void showProblemDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.add_card_ocurred_problem)
                .setTitle(R.string.add_card_dialog_confirm_card_title)
                .setCancelable(false);

        builder.setNeutralButton(R.string.add_card_bt_ok, (dialog, id) -> onProblemDismissed(dialog, id));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onProblemDismissed(DialogInterface dialog, int id) {
        ParseUser.logOut();

        startActivity(new Intent(this, LoginActivity.class));
    }

    // Handle action bar item clicks here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Builds the card JSON, encrypts it with a key derived from the package name, and sends it
     * with clientId, ownerCpf and the token to the validCard cloud function.
     */
    public void submitCardValidation(String token) {
        // Depends on validateForm having already accepted an expiry with at least two parts.
        String[] dueDateValues = this.expirationDate.split("/");

        JsonObject cardData = new JsonObject();
        cardData.addProperty("name", ownerName);
        cardData.addProperty("number", cardNumber);
        cardData.addProperty("month", dueDateValues[0]);
        cardData.addProperty("year", dueDateValues[1]);
        cardData.addProperty("", cvv);

        final String cardString = cardData.toString();
        final String key = this.getPackageName() + "";
        try {
            final String cryptedCard = CardCipher.encrypt(cardString, key);

            HashMap<String, String> params = new HashMap<>();
            params.put("clientId", clientId);
            params.put("cardHash", cryptedCard);
            params.put("", ownerCpf);
            params.put("token", token);

            ParseCloud.callFunctionInBackground("validCard", params,
                    (FunctionCallback<HashMap>) (map, e) -> onCardValidated(cardData, key, map, e));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog first, whatever the outcome. When the client's payment gateway
     * matches a specific name, the card id returned by the server is added to the JSON and the
     * JSON is encrypted again, so the stored ciphertext can differ from the one sent.
     */
    private void onCardValidated(JsonObject cardData, String key, HashMap map, ParseException e) {
        dismissProgress();

        if (e == null) {
            try {

                if (getSession().getClient().getPaymentGateway() != null && getSession().getClient().getPaymentGateway().equalsIgnoreCase("paggi")) {
                    cardData.addProperty("paggiCardID", map.get("paggiCardID").toString());
                }


                final String cryptedCard = CardCipher.encrypt(cardData.toString(), key);


                Card card = new Card();
                card.setOwnerName(ownerName);
                card.setIsDefault(markAsDefault ? 1 : 0);
                // For 4111111111111111 this gives first digits 4111 and last digits 1111; a
                // 15-digit number would leave only three last digits.
                card.setFourFirstDigits(cardNumber.substring(0, 4));
                card.setFourLastDigits(cardNumber.substring(12));
                card.setEncriptedCard(cryptedCard);
                card.setDueDate(expirationDate);
                card.setCpf(ownerCpf);
                // The client owns the card unless the other-person box is checked.
                card.setIsClientOwner(otherPersonCheckBox.isChecked() ? 0 : 1);

                saveCard(card);


                // This toast appears as soon as saveCard starts, before the remote save has
                // finished.
                Toast.makeText(this, R.string.add_card_card_validation_success, Toast.LENGTH_LONG).show();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            e.printStackTrace();
            Toast.makeText(this, R.string.add_card_card_validation_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps userId under the user key so onRestoreInstanceState can read it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle, PersistableBundle outPersistentState) {
        outBundle.putString("user", this.userId);

        super.onSaveInstanceState(outBundle, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        this.userId = savedInstanceState.getString("user");

        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }
}
