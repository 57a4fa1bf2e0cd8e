/*
 * Stand-in for the Salesforce Mobile SDK's AccountSwitcherActivity (com.salesforce.androidsdk.ui),
 * which cannot be had here. A plain screen: the stand-in signs in one user at a time.
 */
package com.salesforce.androidsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in users; picking one goes back to the app as that user.
 */
public class AccountSwitcherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        List<UserAccount> users = SalesforceSDKManager.getInstance().getUserAccountManager()
                .getAuthenticatedUsers();
        if (users != null) {
            for (UserAccount user : users) {
                names.add(user.getUsername() + "\n" + user.getInstanceServer());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finish();
            }
        });
        setContentView(listView);
    }
}
