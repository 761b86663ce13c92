/*
 * Lists the TV's installed apps by name, taken from the JSON saved under "Apps" in the "Sam"
 * preferences: each data.data[i].name becomes one row of a ListView built in code, with no layout
 * file.
 */
package com.samsung.smart.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("TV Apps");
        SharedPreferences pref = getApplicationContext().getSharedPreferences("Sam", Context.MODE_PRIVATE);
        List<String> names = new ArrayList<>();
        try {
            // {"event":"ed.installedApp.get","data":{"data":[{"appId":"...","name":"..."}, ...]}}
            JSONArray apps = new JSONObject(pref.getString("Apps", "{}")).getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < apps.length(); i++) {
                names.add(apps.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            // With nothing saved, the default "{}" has no "data" object and lands here, so the
            // list opens empty; a bad entry partway through keeps the names read before it.
            Log.e("Apps", "Unreadable apps list: " + e.getMessage());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
