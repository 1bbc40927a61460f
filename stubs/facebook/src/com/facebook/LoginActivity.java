// Stand-in for the Facebook Android SDK 3.x sign-in activity: com.facebook.LoginActivity.
// No Facebook sign-in happens: one button "Iniciar sesión con Facebook" (android.R.id.button1) finishes with
// RESULT_OK and a locally made token in extra "access_token"; back finishes with RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView title = new TextView(this);
		title.setText("Facebook");
		title.setTextSize(24);
		title.setGravity(Gravity.CENTER);
		layout.addView(title);
		Button signIn = new Button(this);
		signIn.setId(android.R.id.button1);
		signIn.setText("Iniciar sesión con Facebook");
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("access_token", "fb-" + UUID.randomUUID()));
				finish();
			}
		});
		layout.addView(signIn);
		setContentView(layout);
		setResult(RESULT_CANCELED);
	}
}
