// Stand-in for the Facebook Android SDK 3.x: com.facebook.widget.LoginButton.
// A plain Button. Until the app sets its own click listener (which replaces this one), a click opens the
// active session for read (a new active session is made when none is usable), with an OpenRequest from
// the fragment given to setFragment, or else from the button's activity.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class LoginButton extends Button {
	private Fragment fragment;
	private List<String> readPermissions;

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (getText() == null || getText().length() == 0) {
			setText("Iniciar sesión con Facebook");
		}
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReadPermissions(List<String> permissions) {
		this.readPermissions = permissions;
	}

	private void login() {
		Session session = Session.getActiveSession();
		if (session == null || session.getState() != SessionState.CREATED) {
			session = new Session.Builder(getContext()).build();
			Session.setActiveSession(session);
		}
		Session.OpenRequest request = fragment != null ? new Session.OpenRequest(fragment) : new Session.OpenRequest(activity());
		if (readPermissions != null) {
			request.setPermissions(readPermissions);
		}
		session.openForRead(request);
	}

	private Activity activity() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}
}
