// Stand-in for the game SDK's login screen (the SDK is a sign-in service, not rebuilt): a field for the
// account, a login button and, when asked for, a close button. It answers the callback that
// Matrix.execute kept, then finishes.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerActivity extends Activity {
    private static final String CANCEL = "{\"errno\":-1}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(this);
        account.setId(android.R.id.edit);
        account.setHint("Account");
        layout.addView(account);
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("Login");
        login.setOnClickListener(v -> {
            try {
                JSONObject data = new JSONObject().put("access_token", account.getText().toString());
                answer(new JSONObject().put("errno", 0).put("data", data).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        layout.addView(login);
        if (getIntent().getBooleanExtra("login_show_close_icon", false)) {
            Button close = new Button(this);
            close.setId(android.R.id.closeButton);
            close.setText("Close");
            close.setOnClickListener(v -> answer(CANCEL));
            layout.addView(close);
        }
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        answer(CANCEL);
    }

    private void answer(String data) {
        Matrix.answer(data);
        finish();
    }
}
