package xrb21.chat.dokter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.models.Dokter;

/**
 * With the extra "getPosisi" true, a tap puts a marker and answers RESULT_OK with the doubles
 * "lat" and "lng"; otherwise it shows the clinic of ProfilDokterActivity.dokter.
 */
public class MapActivity extends FragmentActivity {

    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        map = ((MapView) findViewById(R.id.map)).getMap();

        if (getIntent().getBooleanExtra("getPosisi", false)) {
            setTitle(R.string.map_pilih_posisi);
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    map.clear();
                    map.addMarker(new MarkerOptions().position(point));
                    Intent i = new Intent();
                    i.putExtra("lat", point.latitude);
                    i.putExtra("lng", point.longitude);
                    setResult(RESULT_OK, i);
                }
            });
        } else {
            Dokter dokter = ProfilDokterActivity.dokter;
            try {
                LatLng posisi = new LatLng(Double.parseDouble(dokter.getKlinikLat()),
                        Double.parseDouble(dokter.getKlinikLng()));
                map.addMarker(new MarkerOptions().position(posisi).title(dokter.getKlinikNama()));
            } catch (NumberFormatException e) {
                RbHelper.pesan(getBaseContext(), getString(R.string.map_tanpa_posisi));
            }
        }
    }
}
