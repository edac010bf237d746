/*
 * Shows a list of articles fetched from the server and opens the detail screen for the tapped one.
 * onCreateView inflates the list, wires the click handler and starts a GetClientAsynTask. That
 * task calls the getArtikel/ endpoint in the background and fills the shared data list from the
 * JSON "data" array. Back on the UI thread it either hands that list to CustomAdapter or shows
 * errorMsg in an alert. A click reads the item at the same position from data and passes its id to
 * BeritaDetailActivity under ID_BERITA.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.models.Berita;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class ArtikelFragment extends Fragment
{
	private ListView lvBerita;
	private String errorMsg;
	private ArrayList<Berita> data;
	/**
	 * Fades a tapped row from full to 30% opacity as click feedback; one instance is reused for
	 * every click.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
	/**
	 * Extra key shared with BeritaDetailActivity, which reads the article id back under this name.
	 */
	protected static final String ID_BERITA = "id_berita";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_varian, container,
				false);
		lvBerita = (ListView) rootView.findViewById(R.id.lvCatatan);
		lvBerita.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int posisi,
				long id)
			{
				v.startAnimation(buttonClick);
				Intent i = new Intent(getActivity(), BeritaDetailActivity.class);
				// The adapter wraps this same list, so the clicked position indexes the matching
				// article.
				Berita x = data.get(posisi);
				i.putExtra(ID_BERITA, x.getIdBerita());
				startActivity(i);
				RbHelper.log("klik "+x.getIdBerita());
			}
		});
		// Loading starts each time the view is created, so a recreated view fetches the list
		// again.
		ambilData();
		return rootView;
	}

	private void ambilData()
	{
		String url = Constant.URL + "getArtikel/";
		new GetClientAsynTask().execute(url);
	}

	private class GetClientAsynTask extends AsyncTask<String, String, String>
	{
		JSONParser jParser = new JSONParser();
		JSONObject jRespon;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			jParser.loadingIn(getActivity());
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Stays unassigned until getString succeeds; every catch sets it to "false", so the UI
			// thread then takes the error branch.
			String result;
			String url = params[0];
			try
			{
				jRespon = jParser.sendData(url);
				result = jRespon.getString("result");
				if (result.equalsIgnoreCase("true"))
				{
					JSONArray jArray = jRespon.getJSONArray("data");
					// A fresh list replaces the previous one on each successful load; otherwise
					// data keeps whatever it held before.
					data = new ArrayList<Berita>();
					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jObject = jArray.getJSONObject(i);
						Berita x = new Berita();
						x.setIdBerita(jObject.getString("id_artikel"));
						x.setBeritaJudul(jObject.getString("artikel_judul"));
						x.setBeritaTanggal(jObject.getString("artikel_tanggal"));
						data.add(x);
					}
				}
				else
				{
					// The server's own message is shown when result is anything other than "true",
					// compared case-insensitively.
					errorMsg = jRespon.getString("message");
				}
			}
			catch (JSONException e)
			{
				result = "false";
				RbHelper.error(e);
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000. "
						+ e.getMessage();
			}
			catch (NullPointerException e)
			{
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.";
				RbHelper.error(e);
			}
			catch (Exception e)
			{
				result = "false";
				errorMsg = "Bad Connection, silahkan coba lagi.\nUntuk memberikan kritik dan saran hub marketing 080000000000.";
				RbHelper.error(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread after doInBackground; it closes the indicator opened in
			// onPreExecute before either branch runs.
			jParser.loadingOut();
			if (result.equalsIgnoreCase("true"))
			{
				CustomAdapter adapter = new CustomAdapter(getActivity(), data);
				Log.i("jumlah data ", String.valueOf(data.size()));
				lvBerita.setAdapter(adapter);
			}
			else
			{
				RbHelper.alert(getActivity(), "Informasi", errorMsg, null);
			}
		}
	}

	private class CustomAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater = null;
		private ArrayList<Berita> dataz;

		public CustomAdapter(Context c, ArrayList<Berita> data)
		{
			context = c;
			dataz = data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return dataz.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View vi = view;
			if (view == null)
			{
				// A row is inflated only when no recycled view is given; a recycled row is
				// refilled below with this position's article.
				vi = inflater.inflate(R.layout.custom_listview_berita, null);
			}
			TextView title = (TextView) vi.findViewById(R.id.tvCustomBerita);
			TextView tanggal = (TextView) vi
					.findViewById(R.id.tvCustomBeritaTanggal);
			Berita x = dataz.get(position);
			title.setText(x.getBeritaJudul());

			tanggal.setText(x.getBeritaTanggal());

			return vi;
		}
	}
}
