/*
 * Runs the login flow and the screen state behind LoginActivity. Login asks the model for an auth
 * task, stamps it with this controller as sender and with loginKey, and moves to LOGIN_STARTED.
 * The model then calls back authUpdate or authFailed, since init registered this object as an auth
 * listener. On success the credentials are saved to app prefs and TabViewActivity is opened. On
 * failure a message is chosen from the service error code, or, when there is no service error, an
 * offline entry is allowed if the stored prefs match the typed credentials. Every setState call
 * notifies the activity, so setLoginActivity must be called before Login.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAuthListener;
import com.lanlenex.enterprise.AOSServiceError;
import com.lanlenex.enterprise.AOSTask;

public class LoginController implements AOSAuthListener
{

	/**
	 * Reported to LoginActivity through OnStateChanged on every setState.
	 */
	public enum LoginStates
	{
		WAIT_INPUT,
		LOGIN_STARTED,
		LOGIN_FINISHED,
		LOGIN_FAILED,
		NEXT_INTENT_STARTED
	};

	/**
	 * Static, so the last stored login read in authFailed is shared by all instances.
	 */
	private static String lastLogin = null;

	private static final String SERVER_MESSAGE_LOGIN_WAS_FAILED = "Login was failed";

	private static final String TAG = "LoginController";

	private AOSModel model = null;

	private LoginActivity loginActivity = null;

	private String login = "";

	private String password = "";

	private LoginStates state = LoginStates.WAIT_INPUT;

	public LoginController(AOSModel _model)
	{
		model = _model;
		// Registers with the model as soon as the controller is built, so callbacks can arrive
		// before an activity is attached.
		init();
	}

	public void init()
	{
		loginActivity = null;
		model.addAuthListener(this);
	}

	/**
	 * Callbacks ignore any task whose key is not this one, so auth events from other callers pass
	 * through unhandled.
	 */
	private static final String loginKey = "loginScreen";

	public void Login(String _login, String _password)
	{
		// The password is replaced by asterisks in the log, while login and password are kept in
		// fields for the later prefs write and comparison.
		Log.i(TAG, String.format("Login(%s, %s)", _login, "****"));
		login = _login;
		password = _password;
		AOSTask task = model.Login(_login, _password);
		// Sender and key are set after the model returns the task. Both checks in the callbacks
		// depend on them.
		task.setSender(this);
		task.setKey(loginKey);
		setState(LoginStates.LOGIN_STARTED);
	}

	@Override
	public void authUpdate(AOSTask task)
	{
		Intent intent = null;
		Log.i(TAG, "authUpdate");
		// The same filter as in authFailed: a sender must be present and the key must match
		// loginKey.
		if (task != null && task.getSender() != null && loginKey.equals(task.getKey()))
		{

			// An error reported here only marks the login failed. No message is shown, unlike
			// authFailed.
			if (task.error() != null)
			{
				setState(LoginStates.LOGIN_FAILED);
			}
			else
			{
				// First marks the tutorial to be shown, then stores Login and Password, which
				// authFailed later compares against for the offline path.
				SharedPreferences main = model.getAppPrefs();
				SharedPreferences.Editor editorMain = main.edit();
				editorMain.putBoolean("ShowTutorial", true);
				editorMain.commit();
				SharedPreferences prefs = model.getAppPrefs();
				SharedPreferences.Editor edit = prefs.edit();

				edit.putString("Login", login);
				edit.putString("Password", password);

				edit.commit();

				// The browser state and restore mode are set before TabViewActivity starts.
				// LOGIN_FINISHED and the logged-in flag follow the navigation.
				model.getMagicBrowserController().setState(FileBrowserController.FileBrowserStates.CREATED);
				intent = new Intent(getLoginActivity(), TabViewActivity.class);
				model.setRestoreMode(AOSModel.AppRestoreMode.BROWSER);
				getLoginActivity().startActivity(intent);
				setState(LoginStates.LOGIN_FINISHED);
				model.setLoggined(true);

			}
		}
	}

	@Override
	public void authFailed(AOSTask task)
	{
		Log.i("Login", "authFailed");
		if (task != null && task.getSender() != null && loginKey.equals(task.getKey()))
		{
			if (task.error() != null)
			{
				if (task.error().getServiceError() != null)
				{
					int serviceErrorCode = task.error().getServiceError().getCode();
					// The state becomes LOGIN_FAILED before the message, whatever the code. An
					// expired subscription and a login error each have their own text, and any
					// other code gets a generic one.
					setState(LoginStates.LOGIN_FAILED);
					if (serviceErrorCode == AOSServiceError.SERVICE_ERROR_SUBSCRIPTION_HAS_EXPIRED)
					{
						AppHelper.showMessage(getLoginActivity(),
								getLoginActivity().getString(R.string.subscription_expired));
					}
					else
					{
						if (serviceErrorCode == AOSServiceError.SERVICE_ERROR_LOGIN_ERROR)
						{
							AppHelper
									.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.wrong_email_or_password));
						}
						else
						{
							AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.oops3dot));
						}
					}
				}
				else
				{
					// check if can login with old data
					SharedPreferences prefs = model.getAppPrefs();
					// With no service error the server gave no answer, so stored prefs decide
					// whether to continue offline.
					lastLogin = prefs.getString("Login", "");
					// Example: prefs hold Login "a", Password "p" and SineInAutomaticaly true.
					// Typing a/p enters the browser offline. Typing a/q or b/p fails, and so does
					// an empty stored password.
					boolean canLogin = prefs.getBoolean("SineInAutomaticaly", false)
							&& !prefs.getString("Password", "").equals("") && prefs.getString("Password", "").equals(password);

					if (!lastLogin.equals(login) || !canLogin)
					{
						// cannot login
						setState(LoginStates.LOGIN_FAILED);

						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.connection_problem));

						SharedPreferences.Editor edit = prefs.edit();
						// Only an empty last login removes the "Login" key. Otherwise commit
						// writes nothing new.
						if (lastLogin.equals(""))
						{
							edit.remove("Login");
						}
						edit.commit();
					}
					else
					{
						// can login
						setState(LoginStates.LOGIN_FINISHED);
						// The same navigation as the online success, but the model is marked not
						// logged in and the connection problem message is still shown.
						model.getMagicBrowserController().setState(FileBrowserController.FileBrowserStates.CREATED);
						Intent	intent = new Intent(getLoginActivity(), TabViewActivity.class);
						model.setRestoreMode(AOSModel.AppRestoreMode.BROWSER);
						getLoginActivity().startActivity(intent);
						Log.w(TAG,"Logined false in LoginController authFailed");
						model.setLoggined(false);

						AppHelper.showMessage(getLoginActivity(), getLoginActivity().getString(R.string.connection_problem));
					}
				}
			}
		}
	}

	public void setLoginActivity(LoginActivity loginActivity)
	{
		this.loginActivity = loginActivity;
	}

	public LoginActivity getLoginActivity()
	{
		return loginActivity;
	}

	public void setState(LoginStates _state)
	{
		// getLoginActivity() must not be null here, which ties every state change to an attached
		// activity.
		state = _state;
		getLoginActivity().OnStateChanged();
	}

	public LoginStates getState()
	{
		return state;
	}

}
