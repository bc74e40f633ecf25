/*
 * Runs one crossword-solving screen. It builds a Crossword and its Renderer from layout XML
 * carried in the launching Intent and shows the rendered grid as a scrollable bitmap. It also
 * streams an optional audio file through a small play, pause and seek player. Touches on the grid
 * pick a cell, while soft-keyboard keys and swipes become KeyEvents routed through onKeyUp, which
 * edits the Crossword and re-renders after each change. The player is created in initView,
 * prepared asynchronously in onCreate, and enabled only from onPrepared. Entries are saved to
 * shared preferences per game id in onPause and restored when drawCross runs on first start.
 */
package se.sr.melodikrysset;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.sr.melodikrysset.Crossword.CrossDefinition;
import se.sr.melodikrysset.Crossword.Frill;
import se.sr.melodikrysset.Crossword.Position;
import se.sr.melodikrysset.Crossword.Word;
import se.sr.melodikrysset.Renderer.Point;

/**
 * Listens to its own buttons, seek bar and media player callbacks; onClick and onTouch tell the
 * sources apart by view id.
 */
public class SolverActivity extends Activity implements OnClickListener, OnTouchListener, OnCompletionListener, OnBufferingUpdateListener, OnPreparedListener {
	public Renderer cwr;
	private Crossword cw;
	
	/**
	 * Letters accepted into the grid; a key whose uppercase character is not found here is passed
	 * on to the framework by onKeyUp.
	 */
	static final String PERMITTED = "ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
	static final int OPTION_SUBMIT = 1000;
	static final int OPTION_SOLUTION = 1001;

	private KeyboardView keyboardView;
	
	/**
	 * Scale returned by fitTo when drawCross first fits the renderer to 95% of the screen width.
	 */
	protected float originalScale;
	
	private CrossDefinition cd;

	private SizeSensitiveImageView cross;
	private Bitmap crossBitmap;
	/**
	 * Last touch position on the grid; each move scrolls by the difference from it and then
	 * replaces it.
	 */
	protected float mx;
	protected float my;
	/**
	 * Set by the first move of a gesture and cleared on the next press; while set, the release
	 * does not select a cell.
	 */
	protected Boolean dragging = false;
	
	private SeekBar seekBarProgress;
	private LinearLayout playerGui;
	private TextView start;
	private TextView end;
	private TextView loading;
	private LinearLayout wrapper;
	private ImageButton buttonPlayPause;
	private ImageButton buttonBack;
	private MediaPlayer  mediaPlayer;
	/**
	 * Stream duration read in onPrepared; it stays 0 until the stream is prepared.
	 */
	private int mediaFileLengthInMilliseconds = 0;

	private final Handler handler = new Handler();
	private String gameid;
	
	private SharedPreferences mPreferences;
	
	/**
	 * Passed as both deltas to scrollSanity: while the bitmap overhangs the view by less than 4711
	 * pixels on an axis and the current scroll is in range, the step lands below the top or left
	 * limit and is clamped to it, giving the top-left corner, or 0 where the bitmap fits.
	 */
	static final int SCROLL_RESET = -4711;
	/**
	 * Static, so the playing state noted in onPause is shared by every instance of this activity;
	 * onResume restarts playback from it and onDestroy clears it.
	 */
	private static boolean resume; 
	/**
	 * Time of the last onResume; onKeyUp ignores keys for 500 ms after it.
	 */
	private long resumedOn;
	/**
	 * Cleared after the completion toast is shown, or up front when a facit extra exists, so the
	 * toast appears at most once.
	 */
	private Boolean neverCompleted = true; 
	/**
	 * True while the solution view is on: letters are refused, the title gets a suffix, and Back
	 * switches it off instead of leaving.
	 */
	private boolean showingFacit = false;
	/**
	 * True until drawCross has built the crossword; onStart builds it only while this is set and
	 * otherwise just re-renders.
	 */
	private boolean virgin = true;

	/**
	 * Filled from the active extra; only the exact string true enables the submit item and the
	 * completion toast.
	 */
	private boolean active = false;

	String puretime = "";

	/**
	 * Sent as the User-Agent header when the audio stream is opened.
	 */
	String userAgent = "Melodikrysset";
	/**
	 * Time of the last delete, space or arrow key, which onKeyUp uses to debounce them.
	 */
	private long lastKey;
	/**
	 * Builds the title from the week and time extras, adding a suffix while the solution view is
	 * on; it is called again whenever showingFacit changes.
	 */
	private void updateTitle(){
		Intent intent = getIntent();
		String week = intent.getStringExtra("week");
		String time = intent.getStringExtra("time");
		setTitle("Vecka "+week+" - "+time+(showingFacit?" - Facit":""));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes super.onCreate
		// and setContentView; the spinner it enables is shown while the stream loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.main);

		// fetch game from intent
		Intent intent = getIntent();
		updateTitle();
		gameid = intent.getStringExtra("id");

		// Creates the views and the MediaPlayer, so it must run before the listener setup below
		// that uses mediaPlayer.
		initView();
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		ImageView v = findViewById(android.R.id.home);
		if (v != null){
			v.setPadding(4, 0, 0, 0);
		}

		// The spinner starts off and is switched on only once a stream is being prepared.
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

		// Any playback error stops the spinner and hides the whole player; the -38 case is
		// swallowed quietly only once onDestroy has nulled mediaPlayer.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// ignore mediaPlayer -38
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
				if(mediaPlayer == null && what == -38){
					return true;
				}
				Toast.makeText(SolverActivity.this, "Kunde inte spela upp ljudströmmen p.g.a. nätverksproblem", Toast.LENGTH_SHORT).show();
				wrapper.setVisibility(View.GONE);
				return true;
			}
		});
		try{
			String url = intent.getStringExtra("mp3link");
			// Only a network URL starts a stream; without one the player wrapper stays hidden as
			// initView left it. On API 19 and below the URL first goes through
			// HttpUtils.httpsToHttp.
			if(url != null && URLUtil.isNetworkUrl(url)){
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					url = HttpUtils.httpsToHttp(url);
				}
				
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", userAgent);
				mediaPlayer.setDataSource(this.getApplicationContext(), Uri.parse(url), headers);
				// Preparation is asynchronous; onPrepared later enables the controls, reveals the
				// player and hides the loading text.
				mediaPlayer.prepareAsync();
				Log.d("Kryss", "Starting stream: "+url);
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

				wrapper.setVisibility(View.VISIBLE);
				// The wrapper is shown so the loading text is visible, but the controls stay
				// invisible until onPrepared.
				playerGui.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			Toast.makeText(SolverActivity.this, "Initieringsproblem: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// Disabled until onPrepared, since the player cannot start or seek before it is prepared.
		buttonPlayPause.setEnabled(false);
		buttonBack.setEnabled(false);
		
		cross = findViewById(R.id.cross);
		// A size change can leave the old scroll out of range, so the grid is reset to its
		// top-left corner after each resize.
		cross.setOnResizeListener(new OnResizeListener() {
			@Override
			public void OnResize(int id, int w, int h, int oldw, int oldh) {
				scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
			}
		});
		cross.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				switch (evt.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mx = evt.getX();
					my = evt.getY();
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					{
					// dx is old minus new, so a finger moving left by 30 pixels gives dx = 30 and
					// scrolls the view 30 pixels further right, making the grid follow the finger.
					float myX = evt.getX();
					float myY = evt.getY();
					float dx = mx - myX;
					float dy = my - myY;
					scrollSanity(cross, dx, dy);
					mx = myX;
					my = myY;
					dragging = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					{
					float myX = evt.getX();
					float myY = evt.getY();
					float dx = mx - myX;
					float dy = my - myY;
					scrollSanity(cross, dx, dy);
					}
					break;
				default:
					break;
				}
				if(dragging){
					// stop scrolling from selecting a cell
					return true;
				}
				// On release of a tap, the touch point is turned into bitmap coordinates to choose
				// a cell.
				if((evt.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) {
					if(crossBitmap == null)
						return true;
					// Half the overhang of the bitmap over the view: at zero scroll the bitmap
					// sits centred, so this offset plus the scroll converts a view point to a
					// bitmap point. Example: bitmap 1200 wide, view 800, scrollX -200, tap at x 0
					// gives 0 - 200 + 200 = 0, the bitmap's left edge.
					int w = (crossBitmap.getWidth() - v.getWidth()) / 2;
					int h = (crossBitmap.getHeight() - v.getHeight()) / 2;

					// select the box under the finger, taking the scroll offset into account
					Position pos = cwr.findBox(new Point((int) evt.getX()
							+ cross.getScrollX() + w, (int) evt.getY()
							+ cross.getScrollY() + h));
					// The highlight moves to the tapped cell and the grid is redrawn with null as
					// the word.
					cw.setHighlightLetter(pos);
					reRender(null);
				}
				return true;
			}
		});
		
		// A game that already has a solution never shows the completion toast.
		if(getIntent().hasExtra("facit")){
			neverCompleted = false;
		}

		if(getIntent().hasExtra("active")){
			active = "true".equals(getIntent().getStringExtra("active"));
		}
		puretime  = getIntent().getStringExtra("puretime");
	}

	/**
	 * Clamps a scroll step so the centred bitmap never leaves the view, then applies it. On an
	 * axis where the view is larger than the bitmap, the scroll is fixed at 0. Otherwise the range
	 * runs from (view - bitmap)/2 to bitmap - view plus that; e.g. bitmap 1200 and view 800 give
	 * mlX = -200 and mrX = 200, so a requested scrollX of 350 becomes 200. With no bitmap yet, w
	 * and h count as 0.
	 */
	private void scrollSanity(SizeSensitiveImageView v, float dx, float dy) {
		int w = this.crossBitmap != null ? this.crossBitmap.getWidth() : 0;
		int h = this.crossBitmap != null ? this.crossBitmap.getHeight() : 0;
		int vw = v.getWidth();
		int vh = v.getHeight();
		int sX = v.getScrollX() + (int)dx;
		int sY = v.getScrollY() + (int)dy;
		int mtY = (vh - h) / 2;
		int mbY = h - vh + mtY;
		int mlX = (vw - w) / 2;
		int mrX = w - vw + mlX;
		if(vh > h){
			sY = 0;
		} else if (sY < mtY) {
			sY = mtY;
		} else if (sY > mbY) {
			sY = mbY;
		}
		if(vw > w){
			sX = 0;
		} else if (sX < mlX) {
			sX = mlX;
		} else if (sX > mrX) {
			sX = mrX;
		}
		v.scrollTo(sX,sY);
	}

	/**
	 * Draws a fresh bitmap for the given word, or null on plain refreshes, and keeps it in
	 * crossBitmap, which scrolling and tap mapping measure.
	 */
	private void reRender(Word cluePos){
		crossBitmap = cwr.draw(cluePos);
		cross.setImageBitmap(crossBitmap);
	}
	
	/**
	 * Builds the puzzle from the layout extra's XML: the text of the first array and numbers
	 * elements, plus one Frill per item element with integer x, y and type attributes. A parse
	 * error, missing element or missing attribute lands in the catch, which toasts and finishes
	 * the activity before cw is set.
	 */
	private void drawCross() {

		ArrayList<Frill> deco = new ArrayList<Crossword.Frill>();
		String layout;
		String numbers;		
		try {
			String xml = getIntent().getStringExtra("layout");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;

			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse( new InputSource( new StringReader( xml ) ) );
			Element rootElement = doc.getDocumentElement();
			layout = rootElement.getElementsByTagName("array").item(0).getChildNodes().item(0).getNodeValue();
			numbers = rootElement.getElementsByTagName("numbers").item(0).getChildNodes().item(0).getNodeValue();
			NodeList items = rootElement.getElementsByTagName("item");
			for ( int i = 0; i < items.getLength(); i++ ) {
				NamedNodeMap attributes = items.item(i).getAttributes();
				String value = attributes.getNamedItem("x").getNodeValue();
				int x = value != null ? Integer.parseInt(value) : -1;
				value = attributes.getNamedItem("y").getNodeValue();
				int y = value != null ? Integer.parseInt(value) : -1;
				value = attributes.getNamedItem("type").getNodeValue();
				int t = value != null ? Integer.parseInt(value) : -1;
				if(x != -1 && y != -1 && t != -1){
					deco.add(new Frill(x,y,t));
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "XML layout problem: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("Kryss", "XML layout problem: "+e.getMessage());
			// cw stays null after this return, which onPause checks for.
			finish();
			return;
		}
		
		cd = new CrossDefinition(layout, numbers, deco);
		cw = new Crossword(cd, null);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Drawable d = this.getResources().getDrawable(R.drawable.correct);
		// Fits the grid to 95% of the screen width; e.g. 1080 pixels gives 1080 * 19 / 20 = 1026.
		int w = dm.widthPixels * 19 / 20;
		cwr = new Renderer(cw, dm.density, d);
		this.originalScale = cwr.fitTo(w);
		cwr.reveal = false;

		// resume
		cw.setEntry(mPreferences.getString("saved.game"+gameid, ""));

		String facit = getIntent().getStringExtra("facit");
		if(facit != null){
			// Only a solution of exactly 90 characters is applied; any other length is reported in
			// a toast and ignored.
			if(facit.length() != 90){
				Toast.makeText(this, "Trasigt facit: "+facit, Toast.LENGTH_SHORT).show();
			} else {
				cw.setSolution(facit);
			}
		}

		reRender(null);
		
		// Cleared last, so a layout failure that returns early leaves it set.
		virgin = false;
	}

	/**
	 * Looks up the player views and starts the player hidden. It wires the soft keyboard so its
	 * keys and swipes feed onKeyUp, then creates the MediaPlayer with this activity as its
	 * listener.
	 */
	private void initView() {        
        start = findViewById(R.id.start);
        end = findViewById(R.id.end);

        wrapper = findViewById(R.id.wrapper);
        wrapper.setVisibility(View.GONE);
        playerGui = findViewById(R.id.Player);
        playerGui.setVisibility(View.INVISIBLE);
        loading = findViewById(R.id.loading);

        Keyboard keyboard = new Keyboard(this, R.xml.keyboard);
        keyboardView = findViewById(R.id.playKeyboard);
		keyboardView.setKeyboard(keyboard);
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			// Time of the last swipe; onKey ignores keys arriving within 500 ms of it, so a key
			// reported right after a swipe is not typed.
			private long lastSwipe = 0;

			@Override
			public void onPress(int primaryCode) {
			}

			@Override
			public void onRelease(int primaryCode) {
			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				long now = System.currentTimeMillis();
				if(now - lastSwipe < 500){
					// Preventing this swipe...
					return;
				}
				// Wraps the key code in a synthetic KeyEvent and routes it through onKeyUp, so
				// soft and hardware keys share one path; the menu is then invalidated so the
				// submit item tracks completion.
				KeyEvent e = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
						primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				onKeyUp(primaryCode, e);
				checkSubmitBtnEnabled();
			}

			@Override
			public void onText(CharSequence text) {
			}

			@Override
			public void swipeLeft() {
				// Each swipe direction becomes the matching D-pad key and stamps lastSwipe first.
				long now = System.currentTimeMillis();
				lastSwipe = now;
				KeyEvent e = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, e);
			}

			@Override
			public void swipeDown() {
				long now = System.currentTimeMillis();
				lastSwipe = now;
				KeyEvent e = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, e);
			}

			@Override
			public void swipeUp() {
				long now = System.currentTimeMillis();
				lastSwipe = now;
				KeyEvent e = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				onKeyUp(KeyEvent.KEYCODE_DPAD_UP, e);
			}

			@Override
			public void swipeRight() {
				long now = System.currentTimeMillis();
				lastSwipe = now;
				KeyEvent e = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, e);
			}
		});
        
        buttonPlayPause = findViewById(R.id.ButtonTestPlayPause);
        buttonPlayPause.setOnClickListener(this);
        buttonBack = findViewById(R.id.ButtonSkipback);
        buttonBack.setOnClickListener(this); 
        
        seekBarProgress = findViewById(R.id.SeekBarTestPlay);
        // With a max of 99, progress and buffering are both set as percentages.
        seekBarProgress.setMax(99);
        seekBarProgress.setOnTouchListener(this);
        
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);        
    }
    
    
    /**
     * Shows elapsed and remaining time as m:ss. Example: at 125,000 ms of a 200,000 ms stream,
     * elapsed is 125 s = 2:05 and remaining is 200 - 125 = 75 s = -1:15.
     */
    private void textProgress() {
		int stmp = mediaPlayer.getCurrentPosition()/1000;
		int mout = stmp/60;
		int sout = stmp - mout*60;
		String sstart = String.format("%d:%02d", mout, sout);
	
		int stmp1 = (mediaFileLengthInMilliseconds/1000 - stmp);
		int mout1 = stmp1/60;
		int sout1 = stmp1 - mout1*60;
		String send = String.format("-%d:%02d", mout1, sout1);
		start.setText(sstart);
	    end.setText(send);
	}

	/**
     * Method which updates the SeekBar primary progress by current song playing position
     */
    private void primarySeekBarProgressUpdater() {
    	// Sets the bar to the elapsed percent, e.g. 30,000 of 120,000 ms gives 25, then
    	// reschedules itself every second only while playing, so the loop ends on pause or
    	// completion; failures are only logged.
    	try{
    		if(mediaPlayer != null){
	        	seekBarProgress.setProgress((int)(((float)mediaPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*100)); // This math construction give a percentage of "was playing"/"song length"
				textProgress();
	        	if (mediaPlayer.isPlaying()) {
	        		Runnable notification = new Runnable() {
	        			public void run() {
	        				primarySeekBarProgressUpdater();
	        			}
	        		};
	        		handler.postDelayed(notification,1000);
	        	}
    		}
    	}catch(Exception e){
            Log.w("Kryss", "Sorry, the media player seems unstable: "+e.getMessage());
    	}        
    }
	
	/**
	 * Play/pause toggles playback, keeps the screen on while playing and restarts the progress
	 * loop. Skip-back seeks 15 s earlier, floored at 0, and refreshes the time text at once when
	 * paused, since no loop is running then.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.ButtonTestPlayPause){
			/** ImageButton onClick event handler. Method which start/pause mediaplayer playing */
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				buttonPlayPause.setImageResource(R.drawable.button_pause);
				buttonPlayPause.setKeepScreenOn(true);
			} else {
				mediaPlayer.pause();
				buttonPlayPause.setImageResource(R.drawable.button_play);
				buttonPlayPause.setKeepScreenOn(false);
			}
			primarySeekBarProgressUpdater();
		}
		if (v.getId() == R.id.ButtonSkipback) {
			int pos = mediaPlayer.getCurrentPosition();
			pos = pos - 15000;// milliseconds
			if(pos < 0){
				pos = 0;
			}
			mediaPlayer.seekTo(pos);
			if (!mediaPlayer.isPlaying()) {
				textProgress();
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.SeekBarTestPlay){
			/** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position*/
			if(mediaPlayer.isPlaying() && (event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP){
	            SeekBar sb = (SeekBar)v;
	            // Seeks only within buffered audio: the target is the smaller of the touched and
	            // buffered percent times 1% of the length, e.g. 120,000 ms with progress 50 and
	            // buffer 40 gives 1,200 * 40 = 48,000 ms.
	            int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * Math.min(sb.getProgress(), sb.getSecondaryProgress());
	            mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		} 
		// Returning false lets the SeekBar handle the touch itself as well.
		return false;
	}
	
	public void onCompletion(MediaPlayer mp) {
		/** MediaPlayer onCompletion event handler. Method which calls then song playing is complete*/
		buttonPlayPause.setImageResource(R.drawable.button_play);
		buttonPlayPause.setKeepScreenOn(false);
		// Rewinds so the next play starts over.
		mediaPlayer.seekTo(0);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		/** Method which updates the SeekBar secondary progress by current song loading from URL position*/
		seekBarProgress.setSecondaryProgress(percent);
	}

	public void onPrepared(MediaPlayer mp) {
		/** Called when media file is ready for playback.*/
		buttonPlayPause.setEnabled(true);
		buttonBack.setEnabled(true);
		mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds from URL
		playerGui.setVisibility(View.VISIBLE);
		playerGui.setEnabled(true);
		loading.setVisibility(View.GONE);
		scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
		reRender(null);
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
		textProgress();
	}

	/**
	 * Pauses audio and records in resume whether it was playing, then saves the entry under
	 * saved.game plus the game id, the key drawCross reads back on first start.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// persist content
		// Commit the edits!
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			resume = true;
		} else {
			resume = false;
		}
		if(cw == null){
			// The layout could not be read: there is nothing to keep.
			return;
		}
		Editor editor = mPreferences.edit();
		editor.putString("saved.game"+gameid, cw.getEntry());
		// commit writes synchronously, so the entry is stored before this method returns.
		editor.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The crossword is built only on the first start; later starts just redraw it.
		if(virgin){
			drawCross();
			scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
		} else {
			reRender(null);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the 500 ms window in which onKeyUp ignores keys.
		resumedOn = System.currentTimeMillis();
		// Restarts audio only if onPause found it playing.
		if(resume){
			mediaPlayer.start();
			buttonPlayPause.setKeepScreenOn(true);
			primarySeekBarProgressUpdater();
		}
	}
	
	/** Releases the media player. */
	@Override
	public void onDestroy() {
		// Nulled after release so the error listener can tell a torn-down player apart.
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			resume = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the solution view is shown, Back leaves that view instead of the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && showingFacit){
			showingFacit = false;
			cw.setShowErrors(false);
			updateTitle();
			reRender(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles hardware keys and synthetic ones from the soft keyboard alike. Control keys move,
	 * delete, toggle direction or zoom; after them, any key resolving to a permitted letter is
	 * played into the grid, which is redrawn around the returned word.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Word cluePos;
		if(System.currentTimeMillis() - resumedOn < 500){
			// ignore key events right after resuming
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// returning false lets Android show the menu
			return false;
		case KeyEvent.KEYCODE_DEL:
			// Eat some time so that it's not possible to spam the system
			if(System.currentTimeMillis() - lastKey > 150){
				cluePos = cw.deleteLetter();
				reRender(cluePos);
			}
			// lastKey is updated even for ignored presses, so presses repeated less than 150 ms
			// apart keep being ignored until a longer gap; the arrow keys below use 50 ms the same
			// way.
			lastKey = System.currentTimeMillis();
			return true;
		case KeyEvent.KEYCODE_SPACE:
			if(System.currentTimeMillis() - lastKey > 150){
				cluePos = cw.toggleDirection();
				reRender(cluePos);
			}
			lastKey = System.currentTimeMillis();
			return true;
			
		// The D-pad centre key toggles direction without any debounce.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			cluePos = cw.toggleDirection();
			reRender(cluePos);
			return true;
			
		case KeyEvent.KEYCODE_DPAD_UP:
			if(System.currentTimeMillis() - lastKey > 50){
				cluePos = cw.moveUp();
				reRender(cluePos);
			}
			lastKey = System.currentTimeMillis();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(System.currentTimeMillis() - lastKey > 50){
				cluePos = cw.moveDown();
				reRender(cluePos);
			}
			lastKey = System.currentTimeMillis();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(System.currentTimeMillis() - lastKey > 50){
				cluePos = cw.moveLeft();
				reRender(cluePos);
			}
			lastKey = System.currentTimeMillis();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(System.currentTimeMillis() - lastKey > 50){
				cluePos = cw.moveRight();
				reRender(cluePos);
			}
			lastKey = System.currentTimeMillis();
			return true;
			
		case KeyEvent.KEYCODE_ZOOM_IN:
			cwr.zoomIn();
			reRender(null);
			return true;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			cwr.zoomOut();
			reRender(null);
			// A smaller bitmap can leave the old scroll out of range, so the scroll is reset after
			// zooming out.
			scrollSanity(cross, SCROLL_RESET, SCROLL_RESET);
			return true;
		}
		
		// The key code is first taken as a character, which matches codes that are letter values;
		// otherwise the event's display label is tried.
		char val = Character.toUpperCase((char)keyCode);
		if(PERMITTED.indexOf(val)==-1){
			// fall back to the key's label, e.g. for Å, Ä and Ö
			val = Character.toUpperCase( event.getDisplayLabel() );
		}
		if(PERMITTED.indexOf(val)!=-1){
			if(showingFacit){
				Toast.makeText(this, "Du kan inte skriva i facit", Toast.LENGTH_SHORT).show();
				return true;
			}
			cluePos = cw.playLetter(val);
			reRender(cluePos);
			// Shown once, only in an active game without a solution, when the grid first becomes
			// complete.
			if(neverCompleted && cw.isCompleted() && active){
				Toast.makeText(this, "Nu kan du skicka in om du vill.\nTryck på menyknappen.", Toast.LENGTH_SHORT).show();
				neverCompleted = false;
			}
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A game with a solution gets an item for toggling error marking; otherwise only an active
		// game gets a submit item.
		if(getIntent().hasExtra("facit")){
			MenuItem mi = menu.add(0, OPTION_SOLUTION, 0, "Rätta");
			ZapApp.compat.prepActionMenu(mi);
		} else if(active){
			MenuItem mi = menu.add(0, OPTION_SUBMIT, 0, "Skicka");
			ZapApp.compat.prepActionMenu(mi);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks the framework to rebuild the menu on API 11 and up, so onPrepareOptionsMenu re-checks
	 * completion.
	 */
	private void checkSubmitBtnEnabled() {
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Submit is enabled only for a complete grid; on API 11 and up its title is also
		// recoloured, white when complete and the disabled color otherwise.
		MenuItem menuItem = menu.findItem(OPTION_SUBMIT);
		if(menuItem != null){
			boolean complete = cw.isCompleted();
			menuItem.setEnabled(complete);
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB){
				if(complete){
					SpannableString s = new SpannableString(menuItem.getTitle());
					s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
					menuItem.setTitle(s);
				} else {
					SpannableString s = new SpannableString(menuItem.getTitle());
					s.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.disabledMenuItem)), 0, s.length(), 0);
					menuItem.setTitle(s);
				}
			}
		}
		return true;
	}
	
	// falls back to onOptionsItemSelected when the framework fails to handle the item
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try{
			return super.onMenuItemSelected(featureId, item);
		}catch(Exception e){
			return onOptionsItemSelected(item);
		}
	}
	@Override
    // When the submit button is pressed, but also the back arrow
    public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
		switch (item.getItemId()){
		// The action-bar up arrow closes the activity.
		case android.R.id.home:
			finish();
			return true;
		case OPTION_SUBMIT:
			// Hands the current entry, the game id and the puretime extra to SubmitActivity; this
			// activity stays open underneath.
			Intent intent = new Intent(SolverActivity.this, SubmitActivity.class);
			intent.putExtra("entry", cw.getEntry());
			intent.putExtra("id", getIntent().getStringExtra("id"));
			intent.putExtra("puretime", getIntent().getStringExtra("puretime"));
			startActivity(intent);
			return false;
		case OPTION_SOLUTION:
			// Toggles error marking and the title suffix; while on, typing is refused and Back
			// turns it off.
			showingFacit = !showingFacit;
			cw.setShowErrors(showingFacit);
			updateTitle();
			reRender(null);
			return false;
		default:
			return false;
		}
    }
}
