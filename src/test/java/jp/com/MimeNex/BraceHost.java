package jp.com.MimeNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts the brace in place of a phone. Opens MorphinBraceActivity, gives the
 * simulated media player a length for every clip, taps the controls named in -Dtaps in order,
 * letting each clip play out, prints what the screen shows after each tap and saves the screen as
 * target/screen.png. Not part of the default test run; the tests drive the brace through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BraceHost {
	/** Length of every clip in the simulated media player. */
	static final int CLIP_MS = 1000;

	ActivityController<MorphinBraceActivity> controller;
	MorphinBraceActivity activity;
	/** Every media player the app has created, in order. */
	final List<MediaPlayer> players = new ArrayList<>();
	/** Clips started since the last tap, by resource name; the dial click counts as "dial". */
	final List<String> clips = new ArrayList<>();
	/** Dialog pictures shown since the last tap. */
	final List<String> dialogs = new ArrayList<>();
	private int toasts;
	private MediaPlayer lastStarted;
	private long lastStart;

	void open() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(CLIP_MS, 0);
			// A player started as soon as it is created posts this event twice: note each start once.
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				if (player != lastStarted || SystemClock.uptimeMillis() != lastStart)
					clips.add(name(shadow.getSourceResId()));
				lastStarted = player;
				lastStart = SystemClock.uptimeMillis();
			});
			return info;
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(MorphinBraceActivity.class).setup();
		activity = controller.get();
	}

	/** Taps left, right, button1, button2 or play, without letting time pass. */
	void tap(String control) {
		clips.clear();
		dialogs.clear();
		toasts = ShadowToast.shownToastCount();
		int dialClicks = dialClicks();
		int id = switch (control) {
			case "left" -> R.id.p202;
			case "right" -> R.id.p205;
			case "button1" -> R.id.p203;
			case "button2" -> R.id.p204;
			case "play" -> R.id.p206;
			default -> throw new IllegalArgumentException("no control " + control);
		};
		activity.findViewById(id).performClick();
		if (dialClicks() > dialClicks)
			clips.add(0, "dial");
		// Clips note their start a millisecond in.
		idle(1);
		noteDialog();
	}

	/** Lets the clips play out: idles long enough for the longest chain of three clips. */
	void playOut() {
		for (int t = 0; t < 4 * CLIP_MS; t += 100) {
			idle(100);
			noteDialog();
		}
	}

	/** Lets simulated time pass. */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The player last created for a clip. */
	MediaPlayer player(String clip) {
		MediaPlayer found = null;
		for (MediaPlayer player : players)
			if (clip(player).equals(clip))
				found = player;
		return found;
	}

	/** The clip a player was created for, by resource name. */
	String clip(MediaPlayer player) {
		return name(shadowOf(player).getSourceResId());
	}

	String picture(int viewId) {
		return picture((ImageView) activity.findViewById(viewId));
	}

	/** The dialog picture on screen, or null when no dialog shows. */
	String dialogPicture() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		return picture((ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
	}

	/** The toast shown since the last tap, or null. */
	String toast() {
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	private void noteDialog() {
		String shown = dialogPicture();
		if (shown != null && (dialogs.isEmpty() || !dialogs.get(dialogs.size() - 1).equals(shown)))
			dialogs.add(shown);
	}

	private int dialClicks() {
		SoundPool sp = ReflectionHelpers.getField(activity, "sp");
		return shadowOf(sp).getResourcePlaybacks(R.raw.dial).size();
	}

	private String picture(ImageView view) {
		return name(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private String name(int resId) {
		return activity.getResources().getResourceEntryName(resId);
	}

	@Test
	public void start() throws Exception {
		open();
		System.out.println("open: mode " + picture(R.id.select_menu) + ", dial " + picture(R.id.morphinbrace));
		String taps = System.getProperty("taps", "");
		for (String control : taps.isEmpty() ? new String[0] : taps.split(",")) {
			control = control.trim();
			tap(control);
			playOut();
			String toast = toast();
			System.out.println(control + ": mode " + picture(R.id.select_menu) + ", dial "
					+ picture(R.id.morphinbrace) + ", dialog " + (dialogs.isEmpty() ? "none" : dialogs)
					+ (dialogPicture() == null ? "" : " (open)") + ", toast " + (toast == null ? "none" : toast)
					+ ", clips " + clips);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/screen.png");
	}
}
