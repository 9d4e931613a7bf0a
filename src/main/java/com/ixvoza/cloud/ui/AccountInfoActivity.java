/*
 * Shows the account screen. The account line is filled from the app state: the e-mail address
 * first, then the msisdn, or an empty text when both are empty. The deprovision section is
 * revealed only when the app state allows deprovisioning. Its two click handlers open the logout
 * screen and, after a second check, the deprovision screen.
 */
package com.ixvoza.cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.ui.contextmenu.SettingsLogoutActivity;

public class AccountInfoActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_info_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitleFromResource(R.string.account_info_screen_title);

    TextView myAccountNumber = (TextView)findViewById(R.id.text_myAccountNumber);
    String email = getAppState().getEmail();
    // A null or empty e-mail falls back to the msisdn, which goes through its own format resource.
    if(TextUtils.isEmpty(email)){
    	String msisdn = getAppState().getMsisdn();
    	if(!TextUtils.isEmpty(msisdn)){
    		myAccountNumber.setText(getString(R.string.settings_screen_logout_msisdn, msisdn));
    	}
    	else{
    		myAccountNumber.setText("");
    	}
    }
   else{
    	myAccountNumber.setText(getString(R.string.settings_screen_logout_email, email));
   		myAccountNumber.setVisibility(View.VISIBLE);
    }

    if(getAppState().isDeprovisionAllowed()){
    	View section_deprovision = findViewById(R.id.section_deprovision);
    	section_deprovision.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 
   * @param view - the view clicked.
   */
  public void onClickedLogout(View view) {
    Intent intent = new Intent(this, SettingsLogoutActivity.class);
    startActivity(intent);
  }

  /**
   * 
   * @param view - the view clicked.
   */
  public void onDeprovision(View view) {
	// The check is made again here against the preferences, so the screen opens only while
	// deprovisioning is still allowed at tap time.
	if(CloudApplication.getInstance().getPreferences().isDeprovisionAllowed()){
		Intent intent = new Intent(this, DeprovisionActivity.class);
		startActivity(intent);
	}
  }

}
