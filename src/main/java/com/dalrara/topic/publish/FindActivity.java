/*
 * Lists names fetched for the device's current location. onCreate registers a network-provider
 * location listener, and each fix sends a GET with appid, userid, longitude and latitude. The
 * reply, a JSON array of objects with a "name" field, then replaces the list contents. Tapping a
 * row toasts its position. onDestroy unregisters the listener.
 */
package com.dalrara.topic.publish;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrara.BaseActivity;
import com.dalrara.topic.R;
import com.dalrara.util.TomoUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class FindActivity extends BaseActivity {
    ListView list_type = null;
    /**
     * Holds the most recently parsed reply, replaced on each response.
     */
    JSONArray type_arr = null;
    String userid;
    final String host = TomoUtil.host_api;
    String appid = getAppid();
    /**
     * Kept in a field so onDestroy can pass this same instance to removeUpdates.
     */
    LocationListener locationListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        // Read once at creation and reused in every location request.
        userid = TomoUtil.getUserid(this.context);
        list_type = (ListView) findViewById(R.id.list_type);
        // 定位当前经纬度
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With zero minimum time and distance, every network location update sends a new request
        // and rebuilds the list, until onDestroy removes the listener.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // The coordinates are appended in Java's default double text, so latitude 31.2304
                // becomes "lat=31.2304".
                String url = host + "201" + "&appid="+appid+"&userid="+userid + "&lng="+lng+"&lat="+lat;
                Log.d(tag, "url:"+url);
                RequestQueue queue = TomoUtil.queue(FindActivity.this.context);
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(tag, "res:"+response);
                                // If parsing fails partway, the names added before the failure are
                                // still shown. A reply that is not a JSON array leaves the list
                                // empty.
                                ArrayList<String> list = new ArrayList<String>();
                                try{
                                    type_arr = new JSONArray(response);
                                    Log.d("my",type_arr.length()+"");
                                    for(int i=0; i< type_arr.length(); i++){
                                        Log.d("my", type_arr.get(i).toString());
                                        type_arr.getJSONObject(i);
                                        list.add(type_arr.getJSONObject(i).getString("name"));
                                    }
                                }catch (Exception e){

                                }
                                int size = list.size();
                                String[] data = list.toArray(new String[size]);
                                // Each response installs a new adapter and click listener, so the
                                // list shows only the latest reply.
                                list_type.setAdapter(new ArrayAdapter<String>(FindActivity.this,
                                        android.R.layout.simple_expandable_list_item_1,
                                        data));
                                list_type.setOnItemClickListener(new ItemClickListener());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("volley", "err");
                    }
                });
                queue.add(stringRequest);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Shows the zero-based row index, so tapping the third row toasts "2".
            Toast.makeText(getApplicationContext(), position+"", Toast.LENGTH_SHORT).show();
        }
    }
}
