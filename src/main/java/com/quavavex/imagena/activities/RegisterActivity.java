/*
 * Collects name, surname, email, password and confirmation, checks that none is empty and that
 * both passwords match, then registers the user through DataManager on a background AsyncTask. The
 * result is kept in the static user field and reported with a toast, and the activity closes
 * whether or not registration succeeded. Creating the screen also sends one Analytics event under
 * a fixed screen name.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.datamanager.DataManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Muestra la vista donde el usuario puede registrarse en la plataforma como uno nuevo. El registro se realiza en segundo plano 
 * a traves del DataManager.
 *
 */
public class RegisterActivity extends Activity 
{
	   private EditText etName, etLastName, etEmail, etPass, etConfirmPass;
	   private Button btnEnter;
	   /**
	    * Replaced by an empty User on each valid-looking tap, then by the result of register,
	    * which is null on failure.
	    */
	   public static User user;
	   /**
	    * Filled from the inputs on each tap so the background task reads the values taken at that
	    * moment.
	    */
	   String name, lastName, email, pass, confirmPass;
	  
	   @Override
	   protected void onCreate(Bundle savedInstanceState) 
	   {
	      super.onCreate(savedInstanceState);
	      
	      setContentView(R.layout.activity_register);
	      getActionBar().setIcon(R.drawable.trans_imagena_icon);
	      
	      etName = (EditText) findViewById(R.id.et_name);
	      etLastName = (EditText) findViewById(R.id.et_last_name);
	      etEmail = (EditText) findViewById(R.id.et_email);
	      etPass = (EditText) findViewById(R.id.et_pass);
	      etConfirmPass = (EditText) findViewById(R.id.et_confirm_pass);
	      btnEnter = (Button) findViewById(R.id.btn_register);

	      // Password fields keep the default typeface while their text is masked.
	      etPass.setTypeface(Typeface.DEFAULT); 
	      etPass.setTransformationMethod(new PasswordTransformationMethod());
	      etConfirmPass.setTypeface(Typeface.DEFAULT); 
	      etConfirmPass.setTransformationMethod(new PasswordTransformationMethod());
	      
	      btnEnter.setOnClickListener(new View.OnClickListener() 
	      {
	         @Override
	         public void onClick(View v) 
	         {
	            name = etName.getText().toString();
	            lastName = etLastName.getText().toString();
	            email = etEmail.getText().toString();
	            pass = etPass.getText().toString();
	            confirmPass = etConfirmPass.getText().toString();
	            
	            user = new User();

	            //Chequear si todos los campos han sido definidos
	            if( (name!=null && name.length()>0) && (lastName!=null && lastName.length()>0) && 
			        (email!=null && email.length()>0) && (pass!=null && pass.length()>0) && 
			        (confirmPass!=null && confirmPass.length()>0) ) 
	            {
		           // Mismatched passwords only show a toast; no task is started.
		           if(pass.equals(confirmPass)) 
		           {
        		      new RegisterLoader().execute();  //Crear y registrar el usuario en segundo plano
		           }
		           else 
		           {
		              Toast.makeText(getApplicationContext(), R.string.pass_doesnt_match, Toast.LENGTH_SHORT).show();
		           }
	            }
	            else 
               {
                  Toast.makeText(getApplicationContext(), R.string.empty_fields, Toast.LENGTH_SHORT).show();
               }
	         }
	      });
	      
	      // Obtengo el objeto Tracker
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(RegisterActivity.this);
	      // The tracking id is read from a string resource.
	      Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
	      // Defino la vista
	      tracker.setScreenName("PANTALLA REGISTRO");
	      // Envio el evento
	      tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());
	   }
	   
	   /**
       * AsyncTask que contiene un bloque de codigo a ejecutar en otro Thread en el background y mientras el thread principal se ejecuta paralelamente.
       */
	   private class RegisterLoader extends AsyncTask<Void, Void, Boolean> 
	   {
	      @Override
	      protected void onPreExecute()
	      {
	         super.onPreExecute();
	      }
	
	      @Override
	      protected Boolean doInBackground(Void... params) 
	      {
	    	 // Runs on the background thread; all five values are passed, the confirmation
	    	 // included.
	    	 user = DataManager.getInstance().register(name, lastName, email, pass, confirmPass);
	         
	    	 return user!=null;
	      }
	
	      @Override
	      protected void onPostExecute(final Boolean success) 
	      {
	    	  // Any null result is reported as an already existing user.
	    	  if(!success)
	    	  {
		         Toast.makeText(getApplicationContext(), R.string.user_exists, Toast.LENGTH_SHORT).show();
	    	  }
	    	  else
	    	  {
		         Toast.makeText(getApplicationContext(), R.string.user_registered, Toast.LENGTH_SHORT).show();
		         
	    	  }
	    	  
	    	  // Closes in both cases, so a failed registration needs the screen to be opened
	    	  // again.
	    	  finish();
	      }
	   }	   
}
