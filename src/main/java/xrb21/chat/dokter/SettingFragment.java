/*
 * Fills the fragment's list with three fixed settings entries and opens the matching activity when
 * one is tapped. Position 0 opens GantiPasswordActivity, 1 opens SupportActivity and 2 opens
 * DisclaimerActivity.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

@SuppressLint("NewApi")
public class SettingFragment extends Fragment {

	private AlphaAnimation animateClick = new AlphaAnimation(1F, 0.3F);
	/**
	 * The order matters: onItemClick matches taps by index, so reordering this array means
	 * changing those branches too.
	 */
	private String[] dataMenu={"Ganti Password","Support","Disclaimer"};
	private ListView lvDokter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the fragment_dokter layout and fills its lvCatatan list.
		View rootView = inflater.inflate(R.layout.fragment_dokter, container,
				false);

		lvDokter = (ListView)rootView.findViewById(R.id.lvCatatan);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dataMenu);
		lvDokter.setAdapter(adapter);
		lvDokter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int posisi,
					long id) {
				// The intent stays null only for a position outside 0 to 2. The array has exactly
				// three entries, so every tap matches a branch.
				Intent i = null;
				if(posisi==0){
					i = new Intent(getActivity(),GantiPasswordActivity.class);
				}else if(posisi==1){
					i = new Intent(getActivity(),SupportActivity.class);
				}else if(posisi==2){
					i = new Intent(getActivity(),DisclaimerActivity.class);
				}
				startActivity(i);
			}
		});
		return rootView;
	}
}
