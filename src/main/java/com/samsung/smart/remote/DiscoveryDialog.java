/*
 * Asks for the TV's IP address, saves it under "Ip" in the "Sam" preferences and starts
 * RemoteActivity. A stored address skips the prompt unless the intent has edit=yes, which reopens
 * it prefilled for replacing.
 */
package com.samsung.smart.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class DiscoveryDialog extends AppCompatActivity {
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getApplicationContext().getSharedPreferences("Sam", Context.MODE_PRIVATE);
        // Calling equals on "yes" keeps a missing extra, which is null, from throwing.
        if (!"yes".equals(getIntent().getStringExtra("edit")) && pref.contains("Ip")) {
            openRemote();
            return;
        }
        final EditText ipEditText = new EditText(this);
        ipEditText.setText(pref.getString("Ip", ""));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("TV IP Address")
                .setView(ipEditText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so spaces around the typed address are not stored; an empty
                        // field is still stored, as "".
                        pref.edit().putString("Ip", String.valueOf(ipEditText.getText()).trim()).apply();
                        openRemote();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any close, so Cancel, which has no listener, and back both
                        // finish the activity without storing anything.
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    private void openRemote() {
        startActivity(new Intent(DiscoveryDialog.this, RemoteActivity.class));
        finish();
    }
}
