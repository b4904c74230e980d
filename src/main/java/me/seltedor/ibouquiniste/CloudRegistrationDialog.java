/*
 * Builds and runs a modal sign-up form for a cloud account inside a scrolling AlertDialog, with
 * fields for first name, email, password and confirmation plus a terms checkbox. The positive
 * button and the Done key on the confirmation field both call send. send checks the fields in a
 * fixed order and stops at the first failure, showing the message in the status line and on the
 * field. When every check passes, it hands a Request and a completion callback to the caller's
 * Submit. While that call is pending, the busy flag locks every control; the completion then
 * either dismisses the dialog and reports the email through created, or shows a message mapped
 * from the result.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import me.seltedor.ibouquiniste.network.CloudClient;

final class CloudRegistrationDialog {
    /**
     * Invoked only from send, after validation passes; the dialog stays locked until the
     * completion receives a result.
     */
    interface Submit {
        void run(Request request, Consumer<CloudClient.RegistrationResult> completion);
    }

    /**
     * Holds the validated form values: the first name and email trimmed, the password as typed,
     * and the fixed terms version chosen in send.
     */
    record Request(
            String first,
            String email,
            String password,
            String termsVersion
    ) {
    }

    private final Context context;
    private final EditText first;
    private final EditText email;
    private final EditText password;
    private final EditText confirmation;
    private final CheckBox agreement;
    private final Button agreementLink;
    private final TextView status;
    private final AlertDialog dialog;
    private final Submit submit;
    private final Consumer<String> created;
    /**
     * True from submission until the completion runs. It makes send return early, and it stops the
     * checkbox and text listeners from clearing errors or the working status.
     */
    private boolean busy;

    CloudRegistrationDialog(
            Context context,
            String initialEmail,
            Submit submit,
            Consumer<String> created
    ) {
        this.context = context;
        this.submit = submit;
        this.created = created;
        LinearLayout content = CloudAuthUi.column(context);
        int margin = CloudAuthUi.dp(context, 20);
        content.setPadding(margin, 0, margin, margin);
        CloudAuthUi.text(content, R.string.registration_intro, 16, false);
        first = CloudAuthUi.field(content, R.string.first_name, "registration-first",
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        first.setAutofillHints("personGivenName");
        email = CloudAuthUi.field(content, R.string.email, "registration-email",
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setAutofillHints("emailAddress");
        // initialEmail is trimmed without a null check, so callers must pass a non-null string; an
        // empty one simply leaves the field blank.
        email.setText(initialEmail.trim());
        password = CloudAuthUi.field(content, R.string.password, "registration-password",
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CloudAuthUi.secret(password, "newPassword");
        CloudAuthUi.text(content, R.string.registration_password_short, 15, false);
        confirmation = CloudAuthUi.field(content,
                R.string.password_confirmation,
                "registration-confirmation",
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CloudAuthUi.secret(confirmation, "newPassword");
        // Next moves focus through the first three fields, and Done on the confirmation field
        // submits the same way the positive button does.
        for (EditText field : new EditText[]{first, email, password})
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmation.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            send();
            return true;
        });
        agreement = new CheckBox(context);
        agreement.setTag("registration-agreement");
        agreement.setText(R.string.registration_agreement);
        agreement.setTextSize(15);
        agreement.setTextColor(0xFF302218);
        agreement.setChecked(false);
        agreement.setMinHeight(CloudAuthUi.dp(context, 48));
        content.addView(agreement, new LinearLayout.LayoutParams(-1, -2));
        agreementLink = CloudAuthUi.button(
                content,
                R.string.registration_agreement_open,
                this::openAgreement);
        agreementLink.setTag("registration-agreement-link");
        status = CloudAuthUi.status(content, "registration-status");
        // Toggling the checkbox clears its error and the shared status, except during a
        // submission, so the working message is not wiped.
        agreement.setOnCheckedChangeListener((buttonView, checked) -> {
            if (busy) return;
            agreement.setError(null);
            CloudAuthUi.status(status, "");
        });
        for (EditText field : new EditText[]{first, email, password, confirmation})
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a field that is currently showing an error is reset, so typing in a
                    // clean field leaves a server reply in the status line.
                    if (busy || field.getError() == null) return;
                    field.setError(null);
                    CloudAuthUi.status(status, "");
                }
            });
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.register)
                .setView(scroll)
                .setPositiveButton(R.string.register, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The dialog's buttons exist only after show, so styling, sizing and the click hook are
        // all attached here.
        dialog.setOnShowListener(shown -> {
            CloudAuthUi.style(dialog);
            CloudAuthUi.fitRegistration(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(button -> send());
        });
        // Both password fields are wiped on every dismissal, whether from cancel, success or
        // dismiss(); the name and email stay if the same instance is shown again.
        dialog.setOnDismissListener(closed -> {
            password.setText("");
            confirmation.setText("");
        });
    }

    void show() {
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Puts the same text in the status line and in the field's error, then moves focus to that
     * field.
     */
    private void error(EditText invalid, int message) {
        String text = context.getString(message);
        CloudAuthUi.status(status, text);
        invalid.setError(text);
        invalid.requestFocus();
    }

    /**
     * Builds the terms URL from the language of the primary locale, for example "fr", and opens it
     * in a browser. If no app can open it, a status hint is shown instead of letting the exception
     * escape.
     */
    private void openAgreement() {
        String language = context.getResources().getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(CloudClient.termsUrl(language)));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CloudAuthUi.status(status,
                    context.getString(R.string.registration_agreement_browser));
        }
    }

    private void send() {
        // Blocks a second submission from the Done key or a repeated tap while a request is in
        // flight.
        if (busy) return;
        EditText[] fields = {first, email, password, confirmation};
        // Errors left from an earlier attempt are cleared first, so only the first failing check
        // is marked.
        for (EditText field : fields) field.setError(null);
        if (first.getText().toString().trim().isEmpty()) {
            error(first, R.string.registration_first_required);
            return;
        }
        String value = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            error(email, R.string.auth_email_invalid);
            return;
        }
        // The length is counted in code points, not chars: seven letters plus one emoji make 8
        // code points (9 chars) and pass, while seven ASCII letters fail.
        if (secret.codePointCount(0, secret.length()) < 8) {
            error(password, R.string.registration_password_short);
            return;
        }
        // The password is compared untrimmed, so leading or trailing spaces must match exactly.
        if (!secret.contentEquals(confirmation.getText())) {
            error(confirmation, R.string.registration_password_mismatch);
            return;
        }
        if (!agreement.isChecked()) {
            String message = context.getString(R.string.registration_agreement_required);
            CloudAuthUi.status(status, message);
            agreement.setError(message);
            agreement.requestFocus();
            // Scroll the checkbox into view so the validation error is visible.
            agreement.post(() -> agreement.requestRectangleOnScreen(
                    new Rect(0, 0, agreement.getWidth(), agreement.getHeight()),
                    false));
            return;
        }
        // value is the already trimmed email; the same string is passed to created on success.
        Request request = new Request(
                first.getText().toString().trim(),
                value,
                secret,
                "2026-10-29-v2");
        busy(true);
        CloudAuthUi.status(status, context.getString(R.string.registration_working));
        submit.run(request, result -> {
            // A result that arrives after the dialog has closed only unlocks the form, so created
            // never fires for a closed dialog.
            if (!dialog.isShowing()) {
                busy(false);
                return;
            }
            busy(false);
            // Only CREATED closes the dialog; every other result keeps the form open so the user
            // can correct it.
            if (result == CloudClient.RegistrationResult.CREATED) {
                dialog.dismiss();
                created.accept(value);
                return;
            }
            // Any result not listed here falls back to the generic unknown message.
            int message = switch (result) {
                case EXISTS -> R.string.registration_exists;
                case EMAIL_UNCONFIRMED -> R.string.registration_email_unconfirmed;
                case MISSING_FIELDS -> R.string.registration_fields_rejected;
                case TERMS_REQUIRED -> R.string.registration_agreement_updated;
                default -> R.string.registration_unknown;
            };
            CloudAuthUi.status(
                    status,
                    context.getString(message));
            // Posted to run after layout has measured the new status text, so the scroll uses its
            // current size.
            status.post(() -> status.requestRectangleOnScreen(
                    new Rect(0, 0, status.getWidth(), status.getHeight()),
                    false));
        });
    }

    /**
     * Enables or disables every input and both buttons together. While busy it also turns off
     * back-button and outside-touch cancelling, so the form cannot be closed by the user before
     * the completion arrives.
     */
    private void busy(boolean value) {
        busy = value;
        dialog.setCancelable(!value);
        dialog.setCanceledOnTouchOutside(!value);
        for (EditText field : new EditText[]{first, email, password, confirmation})
            field.setEnabled(!value);
        agreement.setEnabled(!value);
        agreementLink.setEnabled(!value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!value);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!value);
    }
}
