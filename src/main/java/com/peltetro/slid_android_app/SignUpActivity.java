/*
 * Sign-up screen: it collects a full name, e-mail and password, sends them to the server and, on
 * success, stores the returned booking id and the name locally before moving on to the
 * confirmation screen. The sign-up button is enabled only while all three fields hold text. A tap,
 * or the keyboard's Done key on the password field, first checks the e-mail, then network
 * connectivity, and only then starts BookingTask off the UI thread. BookingTask's result decides
 * between an error toast with the password cleared and the success path, which also starts
 * FlushEmailTask. Each attempt and each screen view is reported to the analytics tracker.
 */
package com.peltetro.slid_android_app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.controllers.GenericController;
import com.peltetro.slid_android_app.controllers.SlidServerResponse;
import com.peltetro.slid_android_app.controllers.WelcomeController;
import com.peltetro.slid_android_app.custom_widgets.CustomFontButton;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;
import com.peltetro.slid_android_app.util.ToastNotification;

public class SignUpActivity extends Activity {
    /**
     * Google Analytics
     */
    private Tracker mTracker;

    /**
     * Screen Views
     */
    private EditText mFullNameField;
    private EditText mEmailField;
    private EditText mPasswordField;

    private CustomFontButton mSignupBtn;
    private TextView mTosTextView;
    private ImageView mBackground;

    /**
     * Blurred background image
     */
    private Bitmap blurredImage;

    /**
     * Runs the sign-up request off the UI thread behind a progress dialog. It is started with the
     * full name, e-mail and password as the fields held them at the tap.
     */
    private class BookingTask extends AsyncTask<String, Void, SlidServerResponse> {
        /**
         * Created in onPreExecute and dismissed in both branches of onPostExecute, so each task
         * instance owns exactly one dialog.
         */
        private ProgressDialog dialog;
        private Context mContext;

        public BookingTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            SlidUtils.hideKeyboard(mFullNameField);
            dialog = new ProgressDialog(mContext);
            // The loading text is read through BaseActivity.getContext() rather than the task's
            // own context.
            dialog.setMessage(BaseActivity.getContext().getResources().getText(R.string.loading_data));
            dialog.show();
        }

        @Override
        protected SlidServerResponse doInBackground(String... params) {
            WelcomeController wc = new WelcomeController(getApplicationContext());

            // The order here must match the execute call in signUpAction: full name, e-mail, then
            // password.
            String fullname = params[0];
            String email = params[1];
            String passwd = params[2];

            return wc.bookingAction(fullname, email, passwd);
        }

        @Override
        protected void onPostExecute(SlidServerResponse result) {
            // A negative status is the failure branch; zero or any positive status counts as
            // success.
            if (result.getStatus() < 0) {
                // An empty error message falls back to the generic undefined_error string;
                // otherwise the HTML message is reduced to plain text by Html.fromHtml before
                // being toasted.
                if ("".equals(result.getErrorMsg())) {
                    ToastNotification.showErrorMessage(getApplicationContext(), R.string.undefined_error);
                } else {
                    ToastNotification.showErrorMessage(getApplicationContext(), Html.fromHtml(result.getErrorMsgHtml()).toString());
                }

                // Only the password is cleared and focused, so the user keeps the name and e-mail
                // and retypes just the password.
                mPasswordField.setText("");
                mPasswordField.requestFocus();

                if (dialog.isShowing()) dialog.dismiss();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Welcome Page").setAction("slid.signup").setLabel("non-success").build());
            }
            else {
                // Flush email spool
                new FlushEmailTask().execute();

                // The spool flush above runs on its own and nothing waits for it; the booking id
                // is the response's "id" user value, cast to String.
                String id_booking = (String) result.getUserValue("id");

                // Write default data
                UserDataSource uds = new UserDataSource(getApplicationContext());

                // Set booking ID
                uds.getUserAccount().setUserBooking(id_booking);

                // Set username name
                uds.getUserProfile().setUserName(mFullNameField.getText().toString());

                // Save data in database
                uds.saveAccount();
                // The account and the profile are written only after both the booking id and the
                // name have been set on them.
                uds.saveProfile();

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Welcome Page").setAction("slid.signup").setLabel("success").build());

                if (dialog.isShowing()) dialog.dismiss();

                // Go to ConfirmSignUpActivity
                Intent intent = new Intent(getApplicationContext(), ConfirmSignUpActivity.class);
                // The "signup" value of CONFIRM_TYPE marks this confirmation as coming from
                // sign-up; the slide transition is applied right after startActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("CONFIRM_TYPE", "signup");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * Asks the server to flush its e-mail spool; onPostExecute is empty, so the response is
     * discarded.
     */
    private class FlushEmailTask extends AsyncTask<String, Void, SlidServerResponse> {
        @Override
        protected SlidServerResponse doInBackground(String... params) {
            GenericController gc = new GenericController(getApplicationContext());

            return gc.flushEmailSpool();
        }

        @Override
        protected void onPostExecute(SlidServerResponse result) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Get GA tracker.
        mTracker = ((BaseActivity) getApplication()).getTracker();

        // Init Main
        mFullNameField = (EditText) this.findViewById(R.id.fullname_textField);
        mEmailField = (EditText) this.findViewById(R.id.email_textField);
        mPasswordField = (EditText) this.findViewById(R.id.passwd_textField);
        mTosTextView = (TextView) this.findViewById(R.id.tos_textField);
        mBackground = (ImageView) findViewById(R.id.welcome_image);
        mSignupBtn = (CustomFontButton) findViewById(R.id.signup_btn);

        // Init Link to ToS
        createTouLink();

        // Get background image
        blurredImage = SlidUtils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.welcome_img_01, BaseActivity.screenWidth, BaseActivity.screenHeight);
        // The drawable is first decoded down-sampled to the screen size and then replaced by its
        // blurred copy.
        blurredImage = SlidUtils.getBlurredImage(blurredImage);
        mBackground.setImageBitmap(blurredImage);

        // Add key pressed listener
        mFullNameField.addTextChangedListener(getTextWatcher());
        // Each field gets its own watcher instance, but every one of them checks all three fields,
        // so an edit to any field re-evaluates the button.
        mEmailField.addTextChangedListener(getTextWatcher());
        mPasswordField.addTextChangedListener(getTextWatcher());

        // Handle the DONE keyboard button
        handleDoneKeyboardButton();


        // Sign up button Click event
        mSignupBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check also if the email is valid
                boolean email_is_valid = SlidUtils.isEmailValid(mEmailField.getText().toString());

                // Only a valid e-mail reaches signUpAction, which then checks connectivity; an
                // invalid one moves focus to the e-mail field and shows an error instead.
                if (email_is_valid) {
                    signUpAction(v);
                }
                else {
                    // Set focus on email field and hide keyboard
                    mEmailField.requestFocus();
                    // Puts the cursor after the last character so the user can correct the address
                    // at its end.
                    mEmailField.setSelection(mEmailField.getText().length());
                    SlidUtils.hideKeyboard(getCurrentFocus());

                    ToastNotification.showErrorMessage(getApplicationContext(), R.string.error_cuenta_correo);
                }
            }
        });

        // Set focus on username field
        mFullNameField.requestFocus();
    }


    /**
     * Turns the bracketed part of the signup_tos string into a clickable link. Both brackets are
     * stripped, and the span is set on the remaining text. For example, with "Read [terms] now",
     * startLink is 5 and endLink is 11. After stripping, the text is "Read terms now", and the
     * span from 5 to 10 covers exactly "terms".
     */
    private void createTouLink() {
        // The link text is marked with [ ] in the string resource
        mTosTextView.setText("");

        String myString = this.getString(R.string.signup_tos);
        int startLink = myString.indexOf("[");
        int endLink = myString.indexOf("]");

        mTosTextView.setMovementMethod(LinkMovementMethod.getInstance());
        myString = myString.replace("[", "").replace("]", "");
        mTosTextView.setText(myString, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) mTosTextView.getText();

        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Get connectivity manager
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    Intent intent = new Intent(SignUpActivity.this, PrivacyPolicyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    SlidUtils.hideKeyboard(getCurrentFocus());
                    ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
                }
            }
        };

        // The end index is endLink - 1 because removing "[" shifts every later character one place
        // left.
        mySpannable.setSpan(myClickableSpan, startLink, endLink - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Uses the reverse slide animation of the one used when moving forward.
        overridePendingTransition(R.anim.slide_in_r, R.anim.slide_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Send a screen view.
        mTracker.setScreenName("slid.signup");
        // Sent on every onStart, so returning to this screen counts as a new view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sends a back key down and up pair, so this goes through the same handling as the hardware
     * back key, including onBackPressed and its animation.
     */
    public void goBack(View view) {
        // Usa el callback del Back button
        dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void handleDoneKeyboardButton() {
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Done triggers the button only while it is clickable, and performClick runs the
                // same e-mail and connectivity checks as a tap.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && mSignupBtn.isClickable()) {
                    // The button's checks come first, as for a tap.
                    mSignupBtn.performClick();
                }

                // Always false, so the editor action is never reported as consumed.
                return handled;
            }
        });
    }

    protected TextWatcher getTextWatcher() {
        return new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only when none of the three fields is empty; a single
                // deleted character that empties a field disables it again.
                if ( mFullNameField.getText().length() > 0 &&
                        mEmailField.getText().length() > 0 &&
                            mPasswordField.getText().length() > 0) {

                    SlidUtils.enableButton(mSignupBtn);
                }
                else {
                    SlidUtils.disableButton(mSignupBtn);
                }
            }
        };
    }

    private void signUpAction(View view) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // No active network (null info) or a network that is not connected both lead to the
        // no_internet_connection toast without starting the task.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Hide keyboard
            SlidUtils.hideKeyboard(getCurrentFocus());

            // Invoque BookingTask
            new BookingTask(SignUpActivity.this).execute(mFullNameField.getText().toString(),
                    mEmailField.getText().toString(), mPasswordField.getText().toString());
        } else {
            // Hide keyboard
            SlidUtils.hideKeyboard(getCurrentFocus());

            // Show error
            ToastNotification.showErrorMessage(getApplicationContext(), R.string.no_internet_connection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When BaseActivity does not report the activity as visible, the password is cleared and
        // focus goes to the first empty field, checked in the order name, e-mail, password.
        if (!BaseActivity.isActivityVisible()) {
            mPasswordField.setText("");

            // Colocate focus
            if (mFullNameField.getText().toString().equals("")) {
                mFullNameField.requestFocus();
            }
            else if (mEmailField.getText().toString().equals("") ) {
                mEmailField.requestFocus();
            }
            else {
                mPasswordField.requestFocus();
            }
        }

        // Show keyboard after 500ms
        getCurrentFocus().postDelayed(new Runnable() {
            // Runs 500 ms later and shows the keyboard for whichever view holds focus at that
            // moment.
            @Override
            public void run() {
                SlidUtils.showKeyboard(getCurrentFocus());
            }
        }, 500);
    }
}
