/*
 * Collects the player's name, address, email and country and keeps them in default shared
 * preferences: they are loaded on every resume and saved on pause and on each submit tap. A tap
 * with an email containing '@' starts ActionTask, which shows a progress dialog. Off the main
 * thread it posts these fields plus the intent's id and entry extras as a URL-encoded form. The
 * task returns null on success, leading to a thank-you dialog that closes the activity, or an
 * error text shown in a failure dialog; dismissing the progress dialog early cancels and closes.
 */
package se.sr.melodikrysset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubmitActivity extends Activity implements View.OnClickListener {
	
	private EditText firstname, surname, address, zipcode, city, email, country;
	private Button submit;
	private String puretime;

    private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.submit);

		firstname = findViewById(R.id.firstName);
		surname = findViewById(R.id.surname);
		address = findViewById(R.id.address);
		zipcode = findViewById(R.id.zipcode);
		city = findViewById(R.id.city);
		email = findViewById(R.id.email);
		country = findViewById(R.id.country);
		submit = findViewById(R.id.submit);
		
		submit.setOnClickListener(this);
		
		// The crossword's date, passed in by the caller
		puretime = getIntent().getStringExtra("puretime");
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        // Refills the fields each time the activity returns to the foreground; country defaults to
        // Sverige when nothing is stored.
        loadPrefs();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the field contents whenever the activity leaves the foreground.
        savePrefs();
    }

    private void loadPrefs() {
        firstname.setText(mPreferences.getString("userinfo.firstname", ""));
        surname.setText(mPreferences.getString("userinfo.surname", ""));
        address.setText(mPreferences.getString("userinfo.address", ""));
        zipcode.setText(mPreferences.getString("userinfo.zipcode", ""));
        city.setText(mPreferences.getString("userinfo.city", ""));
        email.setText(mPreferences.getString("userinfo.email", ""));
        country.setText(mPreferences.getString("userinfo.country", "Sverige"));
    }

    private void savePrefs() {
        SharedPreferences.Editor ed = mPreferences.edit();
        ed.putString("userinfo.firstname", firstname.getText().toString());
        ed.putString("userinfo.surname", surname.getText().toString());
        ed.putString("userinfo.address",  address.getText().toString());
        ed.putString("userinfo.zipcode",  zipcode.getText().toString());
        ed.putString("userinfo.city",  city.getText().toString());
        ed.putString("userinfo.email",  email.getText().toString());
        ed.putString("userinfo.country", country.getText().toString());
        // commit writes synchronously on the calling thread.
        ed.commit();
    }
	    
	private void showInfo() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
 
        // Setting Dialog Title
        alertDialog.setTitle("Krysset inskickat");
 
        // Setting Dialog Message
        alertDialog.setMessage("Tack för ditt bidrag!");
 
        // On pressing Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closes the form once the success message is acknowledged.
                finish();
            }
        });
         
        
        // Showing Alert Message
        alertDialog.create().show();
	
	}
	
	/**
	 * Reads the stream line by line with the platform default charset and appends a newline after
	 * each line, so every non-empty result ends in one and CRLF endings become plain newlines; an
	 * IOException is printed and the text read so far is returned, and the stream is closed either
	 * way.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	private ActionTask mytask;
	
	@Override
	public void onClick(View v) {
		
		   // Save info independently if result is sent or not
		   savePrefs();
		   
	    // Only the presence of '@' is checked, so 'a@' passes; on failure a toast is shown and
	    // nothing is sent, though the fields were already saved above.
	    if (!email.getText().toString().contains("@")) {
    	   	Toast.makeText(SubmitActivity.this, "E-post måste innehålla ett @-tecken!", Toast.LENGTH_LONG).show();
	       return;
	    }
	    
		// A new task per tap; the field is kept because the progress dialog's dismiss listener
		// cancels the task through mytask.
		mytask = new ActionTask("Skickar in...");		
		mytask.execute();
		
	}

	/**
	 * Returns null for a successful submit and a message string for every failure, which
	 * onPostExecute turns into dialogs.
	 */
	private class ActionTask extends AsyncTask<Void, Void, String> {
		
		private final ProgressDialog dialog = new ProgressDialog(SubmitActivity.this);
		private String msg = null;
		
		private final String MAX_ANSWERS_SUBMITTED_MESSAGE = "Du har redan skickat in tillåtet antal lösningar för detta kryss.";
		
		public ActionTask(String message) {
			msg = message;
		}
		
		/**
		 * Set in onPostExecute before the dialog is dismissed, so the dismiss listener can tell
		 * normal closing from a user cancel.
		 */
		Boolean completed = false;

		@Override
		protected void onPreExecute() {

			this.dialog.setMessage(msg);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// A dismiss before completion cancels the task with interruption and closes
					// the activity.
					if (!completed) { // Cancelled
						Toast.makeText(SubmitActivity.this, "Avbruten", Toast.LENGTH_SHORT).show();
						mytask.cancel(true);
				        finish();
					} 
					
				}
			});
			this.dialog.show();
		}

		protected String doInBackground(Void... args) {
			// A save.url system property overrides the URL from the string resource.
			String saveUrl = System.getProperty("save.url", SubmitActivity.this.getString(R.string.link_game_save));

			// Send http post
			HttpClient httpClient = new DefaultHttpClient();
			try {
				
				HttpPost post = new HttpPost(saveUrl);

				List<NameValuePair> data = new ArrayList<NameValuePair>(44);
				data.add(new BasicNameValuePair("fn", firstname.getText().toString()));
				data.add(new BasicNameValuePair("en", surname.getText().toString()));
				data.add(new BasicNameValuePair("ga", address.getText().toString()));
				data.add(new BasicNameValuePair("pn", zipcode.getText().toString()));
				data.add(new BasicNameValuePair("ort", city.getText().toString()));
				data.add(new BasicNameValuePair("ep", email.getText().toString()));
				data.add(new BasicNameValuePair("ld", country.getText().toString()));
				data.add(new BasicNameValuePair("ort", city.getText().toString()));
				data.add(new BasicNameValuePair("id", SubmitActivity.this.getIntent().getStringExtra("id")));
                // Spaces in the entry become underscores, so 'AB CD' is sent as 'AB_CD'; a missing
                // extra throws here and the catch below reports it.
                data.add(new BasicNameValuePair("da", SubmitActivity.this.getIntent().getStringExtra("entry").replace(' ', '_')));

				post.setEntity(new UrlEncodedFormEntity(data));
				// The body is unzipped below only when Content-Encoding says gzip, so a plain
				// response also works.
				post.addHeader("Accept-Encoding", "gzip");
				
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(post);

				int code = response.getStatusLine().getStatusCode();
				// Only 200 goes on to read the body; 401 and every other status return a message.
				switch(code) {
				case 200:
					break;
				case 401:
					return "Incorrect authentication from server. Application may need upgrade.";
				default:
					return "Unexpected server response. Try upgrading, wait a bit or read Help & Tips.\n" + response.getStatusLine().toString();
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					
					String output = null;
					InputStream instream = entity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					output = convertStreamToString(instream);

					// Any '2' character in the body counts as the submission limit being reached,
					// for example a body of '2'; other bodies mean success.
					if (output != null && output.contains("2")) {
						// Sent too many times
						return MAX_ANSWERS_SUBMITTED_MESSAGE;
					}

					Log.d("Kryss", "Server response: '" + output + "'");

					return null;
				} else {
					return "Empty response - abort";
				}
			}

			catch (Exception e) {
				// Any exception, such as a network failure, becomes an error message returned to
				// onPostExecute.
				return "Exception: " + e.getMessage();
			}
			finally {
				// Runs on every return path, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String message) {

            // Mark this tasks as completed so we know if user cancels
            completed = true;

            // Close dialog
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // application is terminating. ignore it.
                }
            }

			
			// Null means accepted: a thank-you dialog follows, whose Ok closes the activity.
			if (message == null) {
				showInfo();
			} else {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubmitActivity.this);
				alertDialog.setTitle("Misslyckades skicka lösningen");
				// Only the limit message is shown as is; status errors, exceptions and empty
				// bodies all show the no-connection text.
				alertDialog.setMessage((message.equals(MAX_ANSWERS_SUBMITTED_MESSAGE) ? message : "Du verkar inte ha någon uppkoppling mot internet."));
				alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					// Ok only closes the dialog, leaving the form open for another try.
					public void onClick(DialogInterface dialog, int which) {	
					}
				});

				// Showing Alert Message
				alertDialog.create().show();

			}
		}

	}
}
