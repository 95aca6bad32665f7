/*
 * Builds the city list from the bundled JSON once in onCreate and shows it in a single-choice
 * ListView built in code. The click listener reads the same list, so a tapped position maps
 * straight to a name.
 */
package com.dalrara.topic.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The city picker of the find tab: every city of the app's city list (assets/city.json), the one
 * given as "city" checked; a tap returns result code 200 with the chosen "city".
 */
public class CityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> cities = new ArrayList<String>();
        // The whole asset is read into one buffer sized by available() and then parsed: "citylist"
        // holds groups, each group's "c" array holds entries, and each entry's name is under "n".
        try (InputStream in = getAssets().open("city.json")) {
            byte[] data = new byte[in.available()];
            in.read(data);
            JSONArray provinces = new JSONObject(new String(data, "UTF-8")).getJSONArray("citylist");
            for (int i = 0; i < provinces.length(); i++) {
                JSONArray c = provinces.getJSONObject(i).getJSONArray("c");
                for (int j = 0; j < c.length(); j++) {
                    cities.add(c.getJSONObject(j).getString("n"));
                }
            }
        } catch (IOException | JSONException e) {
            // On a read or parse error the trace is printed and the list keeps whatever was added
            // before the error, possibly nothing.
            e.printStackTrace();
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, cities));
        // When "city" is absent or not in the list, indexOf gives -1.
        list.setItemChecked(cities.indexOf(getIntent().getStringExtra("city")), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result carries code 200 rather than RESULT_OK, with the tapped name under
                // "city".
                setResult(200, new Intent().putExtra("city", cities.get(position)));
                finish();
            }
        });
        setContentView(list);
    }
}
