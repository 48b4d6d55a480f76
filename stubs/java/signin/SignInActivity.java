// Stand-in for the social sign-in SDKs' login screens (Facebook, Twitter, Google+): one plain screen
// that asks for an account name and returns it with a token made on the device. It signs nobody in
// and holds no key; the app sends remote_id and token to its own backend. Back leaves the default
// result, RESULT_CANCELED.
package signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class SignInActivity extends Activity {
    /** Extra naming the provider: "Facebook", "Twitter" or "Google+". */
    public static final String EXTRA_PROVIDER = "provider";
    /** Result extra: the typed account name. */
    public static final String EXTRA_REMOTE_ID = "remote_id";
    /** Result extra: a random token made on the device. */
    public static final String EXTRA_TOKEN = "token";

    private EditText account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        setTitle("Sign in with " + provider);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Sign in with " + provider);
        title.setTextSize(20);
        layout.addView(title);

        account = new EditText(this);
        account.setHint("Account name");
        account.setSingleLine(true);
        layout.addView(account);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name signs nobody in; the screen stays.
                if (account.getText().toString().trim().isEmpty())
                    return;
                Intent result = new Intent();
                // The typed name is returned untrimmed, while the providers' SDKs return an
                // account id that they issue themselves.
                result.putExtra(EXTRA_REMOTE_ID, account.getText().toString());
                result.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(signIn);

        setContentView(layout);
    }
}
