/*
 * Contact screen that shows the device's build number, Android API level, manufacturer and app
 * version, and turns a chosen reason and a typed message into an email intent. sendMessage checks
 * that a reason is selected and that the message is not empty, and shows a toast when either is
 * missing. generateEmail then builds the subject from the reason, adds the device lines to the
 * body and opens a chooser.
 */
package com.calvifen.marmitondeals.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.util.Constants;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contact_form)
public class ContactFormActivity extends BaseActivity {

    @ViewById(R.id.os_textview)
    TextView osTextview;

    @ViewById(R.id.model_textview)
    TextView modelTextView;

    @ViewById(R.id.build_textview)
    TextView buildTextview;

    @ViewById(R.id.version_textview)
    TextView versionTextview;

    @ViewById(R.id.contact_reason_radiogroup)
    RadioGroup contactReasonRadioGroup;

    @ViewById(R.id.message_edittext)
    EditText messageEditText;

    @ViewById(R.id.send_message_button)
    Button sendMessageButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the window title and shows a left-arrow home button, which onOptionsItemSelected
        // handles.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left_white_36dp);
    }

    @AfterViews
    void setupView(){

        // generateEmail reads these texts back, so the mail body repeats what the screen shows.
        buildTextview.setText("Build : " + DealsApplication.sharedInstance.getVersionCode());
        osTextview.setText("Android : " + Build.VERSION.SDK_INT);
        modelTextView.setText("Modèle : " + Build.MANUFACTURER);
        versionTextview.setText("Version : " + DealsApplication.sharedInstance.getVersionName());

        // GA
        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_CONTACT_US);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow goes back first and then logs the back-button event with an empty label.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            // GA Event: UI Interaction
            DealsApplication.sharedInstance
                    .sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,
                            Constants.GA_ACTION_BACK_BUTTON_CLICK,
                            "");
        }

        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.send_message_button)
    public void sendMessage() {


        Log.v(Constants.TAG, contactReasonRadioGroup.getCheckedRadioButtonId() + "");

        // RadioGroup returns -1 when no button is checked, and the reason is checked before the
        // message, so with neither filled in only the reason toast appears.
        if (contactReasonRadioGroup.getCheckedRadioButtonId() != -1) {

            if (messageEditText.getText().length() > 0) {

                int radioButtonID = contactReasonRadioGroup.getCheckedRadioButtonId();
                // The reason is the label of the checked button and becomes the end of the email
                // subject.
                RadioButton selectionRadio = findViewById(radioButtonID);
                CharSequence radioTitle = selectionRadio.getText();

                generateEmail(radioTitle, messageEditText.getText());

            } else {
                Toast.makeText(ContactFormActivity.this, "Veuillez saisir un message.", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(ContactFormActivity.this, "Veuillez choisir la nature de votre message.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Logs an event labelled with the checked button's view id, then sends the message through
     * whichever app the user picks in the chooser.
     */
    private void generateEmail(CharSequence reason, CharSequence message) {

        // GA Event: UI Interaction
        DealsApplication.sharedInstance
                .sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,
                        Constants.GA_ACTION_SEND_CONTACT_MAIL,
                        "" + contactReasonRadioGroup.getCheckedRadioButtonId());

        Intent i = new Intent(Intent.ACTION_SEND);

        // The rfc822 type asks for apps that handle email messages.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Twist - " + reason);
        // The body is the message, a blank line, then the manufacturer with the device name, the
        // Android level, the version and the build, each on its own line.
        i.putExtra(Intent.EXTRA_TEXT, message
                            + "\n\n"
                            + modelTextView.getText() + " / " + Build.DEVICE + "\n"
                            + osTextview.getText() + "\n"
                            + versionTextview.getText() + "\n"
                            + buildTextview.getText());

        startActivity(Intent.createChooser(i, "Envoyer par email"));
    }
}
