/*
 * Collects an email address and a password. It prefills the email field with the first device
 * account name that passes checkEmail. On OK, both fields must be non-empty and the email must
 * pass the pattern. The values are then stored in the static fields emailText and passwordText,
 * where other code can read them after this activity ends. The activity finishes with RESULT_OK
 * and hands back the intent that started it. The soft keyboard starts hidden.
 */
package org.valvator.thrill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailPasswordInputScreen extends Activity {
	EditText thPassword;
	static String passwordText;	
	EditText thEmail;
	static String emailText;	

	String tag = "TH: EmailPasswordInputScreen";
	TextView tvTitle;
	Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getResources();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		

		setContentView(R.layout.email_password_input_screen);

		tvTitle = (TextView) findViewById(R.id.inst);
		tvTitle.setTypeface(CommonAppData.appFont);

		thPassword = (EditText) findViewById(R.id.password);
		thPassword.setTypeface(CommonAppData.appFont);
		
		thEmail = (EditText) findViewById(R.id.email);
		thEmail.setTypeface(CommonAppData.appFont);
		
		okButton = (Button) findViewById(R.id.ok_pass);
		okButton.setTypeface(CommonAppData.appFont);

    	okButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Only a truly empty string fails here; a field holding only spaces counts
						// as filled.
						if (thPassword.getText().toString().equalsIgnoreCase("")||thEmail.getText().toString().equalsIgnoreCase("") )
						 {
							Toast.makeText(getApplicationContext(), "Required field is empty.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (!checkEmail(thEmail.getText().toString()))
							 {
								Toast.makeText(getApplicationContext(), "Enter valid email id", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The statics are written before set_result finishes the activity,
								// so they hold the new values by the time the caller sees
								// RESULT_OK.
								emailText = thEmail.getText().toString();
								passwordText = thPassword.getText().toString();
								set_result(true);
							}
						}							
					}
				});		
    	getPrimaryEmailId();
	}
	
	/**
	 * If no account name matches, the email field is left as it was.
	 */
	public void getPrimaryEmailId()
	{
		AccountManager manager = AccountManager.get(CommonAppData.context); 
		Account[] accounts = manager.getAccounts(); 
		// prefill with the first device account that looks like an email address
		for (Account account : accounts) {
		   if (checkEmail(account.name))
		   {
			   String possibleEmail = account.name;
			   thEmail.setText(possibleEmail);
			   break;
		   }		   
		}		
	}
	
	boolean checkEmail(String inputMail)
	{
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");

		Matcher matcher = pattern.matcher(inputMail);

		return matcher.matches();
	}	

	/**
	 * Either branch returns the starting intent unchanged, so the result carries only its status
	 * code.
	 */
	public void set_result(boolean val) {

		if (val) {
			Intent resultData = getIntent();
			setResult(Activity.RESULT_OK, resultData);
			finish();
		} else {
			Intent resultData = getIntent();
			setResult(Activity.RESULT_CANCELED, resultData);
			finish();
		}

	}


	@Override
    public void onStop(){
    	super.onStop();
    	Log.v("info", "RDA: App verify password onStop" );
    	
    }

    @Override
	public void onDestroy(){
		super.onDestroy();
    	Log.v("info", "RDA: App verify password onDestroy" );
	}
	 
}
