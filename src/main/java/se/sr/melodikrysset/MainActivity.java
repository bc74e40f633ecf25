package se.sr.melodikrysset;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.sr.melodikrysset.app.Api;
import se.sr.melodikrysset.model.Item;

/**
 * The launcher: lists the crosswords from the game server, one row a crossword, and opens the one
 * tapped in SolverActivity with its game data and the episode published on its date.
 */
public class MainActivity extends ListActivity {

	/** Each crossword's attributes from the game list, by name, in the order of the rows. */
	private final List<Map<String, String>> games = new ArrayList<Map<String, String>>();
	/** Episode enclosure URLs by the calendar date of their pubDate, as yyyy-MM-dd. */
	private final Map<String, String> mp3links = new HashMap<String, String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(adapter);
		new ListTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		new GameTask(games.get(position)).execute();
	}

	/**
	 * Loads the game list and the podcast feed off the UI thread. doInBackground returns false when
	 * either can't be had or read.
	 */
	private class ListTask extends AsyncTask<Void, Void, Boolean> {
		private final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		private final Map<String, String> links = new HashMap<String, String>();

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(Api.INSTANCE.gameList())));
				NodeList list = doc.getDocumentElement().getElementsByTagName("game");
				for (int i = 0; i < list.getLength(); i++) {
					NamedNodeMap attrs = list.item(i).getAttributes();
					Map<String, String> game = new HashMap<String, String>();
					for (int j = 0; j < attrs.getLength(); j++) {
						game.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
					}
					found.add(game);
				}
				// The date as the pubDate gives it, e.g. "Sat, 15 Aug 2026 09:00:00 +0200" is 2026-08-15.
				SimpleDateFormat rss = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				for (Item item : Api.INSTANCE.pods()) {
					links.put(day.format(rss.parse(item.getPubDate())), item.getUrl());
				}
				return true;
			} catch (Exception e) {
				Log.e("Kryss", "Game list problem: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (!ok) {
				Toast.makeText(MainActivity.this, "Kunde inte hämta kryssen. Kontrollera uppkopplingen.", Toast.LENGTH_LONG).show();
				return;
			}
			games.addAll(found);
			mp3links.putAll(links);
			for (Map<String, String> game : games) {
				adapter.add("Vecka " + game.get("week") + " - " + game.get("time"));
			}
		}
	}

	/** Loads one crossword's game data off the UI thread and opens it. */
	private class GameTask extends AsyncTask<Void, Void, String> {
		private final Map<String, String> game;

		GameTask(Map<String, String> game) {
			this.game = game;
		}

		@Override
		protected String doInBackground(Void... args) {
			try {
				return Api.INSTANCE.game(Integer.parseInt(game.get("id")));
			} catch (Exception e) {
				Log.e("Kryss", "Game data problem: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String layout) {
			if (layout == null) {
				Toast.makeText(MainActivity.this, "Kunde inte hämta krysset. Kontrollera uppkopplingen.", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(MainActivity.this, SolverActivity.class);
			// id, week, time, puretime, active and, for a finished crossword, facit
			for (Map.Entry<String, String> attr : game.entrySet()) {
				intent.putExtra(attr.getKey(), attr.getValue());
			}
			intent.putExtra("layout", layout);
			String mp3link = mp3links.get(game.get("puretime"));
			if (mp3link != null) {
				intent.putExtra("mp3link", mp3link);
			}
			startActivity(intent);
		}
	}
}
