/*
 * Drives the brace activity through the BraceHost test rig: each test gets a fresh host opened
 * before it, taps controls, lets simulated time pass, then checks which clips started, which
 * dialog pictures and toasts appeared, what the mode and dial pictures show and which media
 * players were released. The host's clip and dialog lists are cleared on every tap, so each check
 * reads only what followed the latest tap. Helpers wrap the common steps: playing a side button
 * out, turning the dial several times, matching a clip to the current second, and checking that
 * replaced players were released.
 */
package jp.com.MimeNex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The jobs of the brace, run through the activity as Robolectric hosts it (see BraceHost). */
@RunWith(RobolectricTestRunner.class)
public class MorphinBraceActivityTest {
	/**
	 * JUnit builds a new instance per test, so the host and its list of created players start
	 * empty for each test.
	 */
	private final BraceHost brace = new BraceHost();

	@Before
	public void open() {
		brace.open();
	}

	/** Taps a side button and lets every clip play out. */
	private void play(String button) {
		brace.tap(button);
		brace.playOut();
	}

	/**
	 * Plays a side button; returns the N of the clip prefix_N it ended on, after checking that N - 1
	 * is the second mod m at some time during the play.
	 */
	private int playBySecond(String button, String prefix, int m) {
		// The host's time is simulated, but the app picks its clip by wall-clock second, so the
		// window from t0 to the end of the play is searched instead.
		long t0 = System.currentTimeMillis();
		play(button);
		// The last clip started is the one chained after the button click and the mode intro.
		String clip = brace.clips.get(brace.clips.size() - 1);
		assertTrue(clip, clip.startsWith(prefix));
		int n = Integer.parseInt(clip.substring(prefix.length()));
		// N is accepted if some second s in the window has s % 60 % m equal to N - 1; with m = 15
		// and s % 60 = 17, 17 % 15 = 2 matches call_3.
		for (long s = t0 / 1000; s <= System.currentTimeMillis() / 1000; s++)
			if (s % 60 % m == n - 1)
				return n;
		throw new AssertionError(clip + " at " + t0);
	}

	/** Checks that of the players made for clips matching the pattern, all but the last are released. */
	private void assertOnlyTheLastKept(String clips) {
		List<MediaPlayer> made = new ArrayList<>();
		for (MediaPlayer player : brace.players)
			if (brace.clip(player).matches(clips))
				made.add(player);
		// Requiring more than one player keeps the release check from passing with nothing to
		// compare.
		assertTrue(made.size() > 1);
		for (MediaPlayer player : made)
			assertEquals(player == made.get(made.size() - 1), shadowOf(player).getState() != State.END);
	}

	@Test
	public void opensFullScreenInNameModeWithTheStartClipsLoaded() {
		assertTrue((brace.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(brace.activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("menu1", brace.picture(R.id.select_menu));
		assertEquals("morphinbrace", brace.picture(R.id.morphinbrace));
		List<String> loaded = new ArrayList<>();
		for (MediaPlayer player : brace.players)
			loaded.add(brace.clip(player));
		// Creation order is the order the host's create listener saw players made while the
		// activity set up.
		assertEquals(asList("gobusters", "analyze_mode", "waza_mode", "button_push1", "call_mode", "mophin_time",
				"change", "special_mode"), loaded);
	}

	private void turn(String way, String... pictures) {
		// Pictures come in pairs per tap, mode picture then dial picture; no time passes, so only
		// the dial click counts as a clip.
		for (int i = 0; i < pictures.length; i += 2) {
			brace.tap(way);
			assertEquals(asList("dial"), brace.clips);
			assertEquals(pictures[i], brace.picture(R.id.select_menu));
			assertEquals(pictures[i + 1], brace.picture(R.id.morphinbrace));
		}
	}

	@Test
	public void turningRightStepsForwardAndWrapsFromSpecialToName() {
		// Six modes wrap after six taps, while the dial steps through four pictures: six steps
		// forward from morphinbrace lands on index 6 % 4 = 2, morphinbrace3.
		turn("right", "menu2", "morphinbrace2", "menu3", "morphinbrace3", "menu4", "morphinbrace4",
				"menu5", "morphinbrace", "menu6", "morphinbrace2", "menu1", "morphinbrace3");
	}

	@Test
	public void turningLeftStepsBackAndWrapsFromNameToSpecial() {
		// Six steps back also lands on dial index 2, since -6 mod 4 = 2.
		turn("left", "menu6", "morphinbrace4", "menu5", "morphinbrace3", "menu4", "morphinbrace2",
				"menu3", "morphinbrace", "menu2", "morphinbrace4", "menu1", "morphinbrace3");
	}

	@Test
	public void nameModeShowsGobustersUntilItsClipEnds() {
		for (String button : asList("button1", "button2")) {
			brace.tap(button);
			// The dialog already shows right after the tap, before its clip plays out.
			assertEquals("gobusters", brace.dialogPicture());
			brace.playOut();
			assertEquals(asList("button_push1", "gobusters"), brace.clips);
			assertNull(brace.dialogPicture());
		}
	}

	@Test
	public void callModePlaysACallByTheSecondWithItsPictureAndName() {
		// Indexed by N - 1 for clip call_N, one entry for each of the 15 values that second % 15
		// can take.
		List<String> pictures = asList("call_01", "call_03", "call_02", "call_03", "call_02", "call_01", "call_02",
				"call_01", "call_03", "call_01", "call_03", "call_02", "call_02", "call_01", "call_03");
		Map<String, String> names = Map.of("call_01", "Rider Punch", "call_02", "Rider Kick", "call_03", "Cyclotron Finish");
		// One right turn from name mode reaches call mode, menu2.
		brace.tap("right");
		for (int play = 0; play < 2; play++) {
			int n = playBySecond("button1", "call_", 15);
			assertEquals(asList("button_push1", "call_mode", "call_" + n), brace.clips);
			String picture = pictures.get(n - 1);
			assertEquals(asList(picture), brace.dialogs);
			assertEquals(names.get(picture), brace.toast());
			assertNull(brace.dialogPicture());
		}
		assertOnlyTheLastKept("call_\\d+");
	}

	@Test
	public void driveModeTakesCheetahGorillaRabbitInTurnEachCyclingItsPictures() {
		String[][] plays = { { "drive_cheetah", "ride_cb01cheetah" }, { "drive_gorilla", "ride_gt02gorilla" },
				{ "drive_rabbit", "ride_rh03rabbit" }, { "drive_cheetah", "ride_01" }, { "drive_gorilla", "ride_02" },
				{ "drive_rabbit", "ride_03" }, { "drive_cheetah", "ride_cb01cheetahb" },
				{ "drive_gorilla", "ride_gt02gorillab" }, { "drive_rabbit", "ride_rh03rabbitb" },
				{ "drive_cheetah", "ride_cb01cheetah" } };
		// Two right turns reach drive mode, menu3.
		brace.tap("right");
		brace.tap("right");
		for (String[] expected : plays) {
			play("button2");
			assertEquals(asList("button_push1", expected[0]), brace.clips);
			assertEquals(asList(expected[1]), brace.dialogs);
			assertNull(brace.dialogPicture());
		}
		assertOnlyTheLastKept("drive_.*");
	}

	@Test
	public void analyzeModeFreesInputAsSoonAsItsClipStarts() {
		// Three left turns from menu1 wrap through menu6 and menu5 to analyze mode, menu4.
		brace.tap("left");
		brace.tap("left");
		brace.tap("left");
		for (int play = 0; play < 2; play++) {
			brace.tap("button1");
			// Past the click's length analyze_mode is still playing, yet the right turn below must
			// already work.
			brace.idle(BraceHost.CLIP_MS + 100);
			assertEquals(asList("button_push1", "analyze_mode"), brace.clips);
			assertTrue(brace.player("analyze_mode").isPlaying());
			assertNull(brace.dialogPicture());
			brace.tap("right");
			assertEquals("menu5", brace.picture(R.id.select_menu));
			brace.tap("left");
		}
	}

	@Test
	public void techniqueModeAlternatesItsTwoPictures() {
		// Two left turns reach technique mode, menu5.
		brace.tap("left");
		brace.tap("left");
		for (String picture : asList("waza_01", "waza_02", "waza_01")) {
			play("button1");
			assertEquals(asList("button_push1", "waza_mode"), brace.clips);
			assertEquals(asList(picture), brace.dialogs);
			assertNull(brace.dialogPicture());
		}
	}

	@Test
	public void specialModePlaysASpecialByTheSecondAfterItsIntro() {
		// One left turn reaches special mode, menu6.
		brace.tap("left");
		for (int play = 0; play < 2; play++) {
			int n = playBySecond("button2", "special_", 7);
			assertEquals(asList("button_push1", "special_mode", "special_" + n), brace.clips);
			assertTrue(brace.dialogs.isEmpty());
		}
		assertOnlyTheLastKept("special_\\d+");
	}

	@Test
	public void specialCallAndDriveSequencesIgnoreDialTurnsAndSideButtonsUntilTheyEnd() {
		// Each entry is the turns to take from the mode before and the mode picture they should
		// reach: menu1 to menu6, then menu6 to menu2, then menu2 to menu3.
		for (String[] mode : new String[][] { { "left", "menu6" }, { "right,right", "menu2" }, { "right", "menu3" } }) {
			// Each turn also shows that the sequence before it has freed input.
			for (String way : mode[0].split(","))
				brace.tap(way);
			assertEquals(mode[1], brace.picture(R.id.select_menu));
			String dial = brace.picture(R.id.morphinbrace);
			brace.tap("button1");
			// The click has ended but the sequence after it is still running, so the following
			// taps must start nothing and change no picture.
			brace.idle(BraceHost.CLIP_MS + 100);
			for (String control : asList("right", "left", "button2")) {
				brace.tap(control);
				assertEquals(control, asList(), brace.clips);
			}
			assertEquals(mode[1], brace.picture(R.id.select_menu));
			assertEquals(dial, brace.picture(R.id.morphinbrace));
			brace.playOut();
		}
		// This turn succeeds only if the drive sequence freed input once it played out.
		brace.tap("right");
		assertEquals("menu4", brace.picture(R.id.select_menu));
	}

	@Test
	public void playButtonTransformsInTwoPresses() {
		for (int round = 0; round < 2; round++) {
			brace.tap("play");
			assertEquals(asList("mophin_time"), brace.clips);
			assertEquals("lets_morphin", brace.dialogPicture());
			// The second press starts nothing at once; the waiting loop begins only once
			// mophin_time ends.
			brace.tap("play");
			assertEquals(asList(), brace.clips);
			brace.playOut();
			assertEquals("waiting", brace.clips.get(0));
			assertNull(brace.dialogPicture());
			MediaPlayer waiting = brace.player("waiting");
			assertTrue(waiting.isPlaying() && waiting.isLooping());
			// The third press stops the waiting loop and plays change.
			brace.tap("play");
			assertEquals(asList("change"), brace.clips);
			assertFalse(waiting.isPlaying());
			assertEquals("lets_morphin3", brace.dialogPicture());
			brace.playOut();
			assertNull(brace.dialogPicture());
		}
		// The waiting player from the first round must have been released when the second round
		// made a new one.
		assertOnlyTheLastKept("waiting");
	}

	@Test
	public void leavingTheScreenStopsEveryClipThatPlays() {
		brace.tap("button1");
		// At 1500 ms button_push1 (1000 ms) has ended and gobusters, started right after it, is
		// halfway through.
		brace.idle(BraceHost.CLIP_MS + 500);
		brace.tap("play");
		assertTrue(brace.player("gobusters").isPlaying() && brace.player("mophin_time").isPlaying());
		// Pausing and stopping must take every player, playing or not, to END.
		brace.controller.pause().stop();
		for (MediaPlayer player : brace.players)
			assertEquals(brace.clip(player), State.END, shadowOf(player).getState());
		// Back on the screen, the side buttons and the play button work again.
		brace.controller.restart().resume();
		play("button1");
		assertEquals(asList("button_push1", "gobusters"), brace.clips);
		// Leaving during the waiting loop leaves the play button at its first press.
		brace.tap("play");
		brace.playOut();
		// The play button was left waiting for its third press; after returning, a press starts
		// over with mophin_time.
		brace.controller.pause().stop().restart().resume();
		brace.tap("play");
		assertEquals(asList("mophin_time"), brace.clips);
	}
}
