/*
 * Drives a ViewSwitcher holding a play child and a pause child, calling PlayerControls and
 * changing the displayed child on clicks. It is enabled only when both the switcher and the
 * controls are present. The constructor binds click listeners right away, and while disabled the
 * view helpers do nothing or return null. A PauseListener can be attached to hear switcher taps.
 */
package ui.editor.playback;

import android.view.View;
import android.widget.ViewSwitcher;

public class SwitcherControl {

	public final ViewSwitcher switcher;

	public final PlayerControls playerControls;

	public final int playChildIndex, pauseChildIndex;

	public boolean enabled;

	public PauseListener playerHost;

	public SwitcherControl(PlayerControls playerControls) {
		// With no switcher and indices of -1 the instance starts disabled. No listeners are bound,
		// and in onPlayClicked and onPauseClicked only the player calls take effect.
		this(null, playerControls, -1, -1);
	}

	public SwitcherControl(ViewSwitcher switcher,
			PlayerControls playerControls, int playChildIndex,
			int pauseChildIndex) {
		this.switcher = switcher;
		this.playerControls = playerControls;

		this.playChildIndex = playChildIndex;
		this.pauseChildIndex = pauseChildIndex;

		this.enabled = switcher != null && playerControls != null;

		// Runs from the constructor, before any subclass fields are assigned. This works because
		// the bound listeners call the overridable handlers only later, at click time.
		bindListeners();
	}

	public void showPauseView() {
		showChild(pauseChildIndex);
	}

	public void showPlayView() {
		showChild(playChildIndex);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void onPauseClicked(View v) {
		playerControls.pause();

		showPlayView();
	}

	public void onPlayClicked(View v) {
		playerControls.play();
		showPauseView();
	}

	public void onSwitcherClicked(View v) {
		ViewSwitcher switcher = getSwitcher();
		switcher.getCurrentView().callOnClick();
	}

	public void togglePlayback() {
		if (playerControls.isPlaying()) {
			showPlayView();
		} else {
			showPauseView();
		}
	}

	public View getPauseButton() {
		// Returns null while disabled. Otherwise it returns the child at pauseChildIndex, which
		// getChildAt also reports as null when the index is out of range.
		if (!isEnabled())
			return null;

		return getSwitcher().getChildAt(pauseChildIndex);
	}

	public View getPlayButton() {
		if (!isEnabled())
			return null;
		return getSwitcher().getChildAt(playChildIndex);
	}

	public static PauseListener getPlayerHost(SwitcherControl instance) {
		return instance.playerHost;
	}

	public void setPlayerHost(PauseListener playerHost) {
		this.playerHost = playerHost;
	}

	public final void bindListeners() {
		if (!isEnabled())
			return;

		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitcherClicked(v);
			}
		});

		// This is the switcher listener that stays in effect. A click goes to onSwitcherClicked
		// and then to the PauseListener, when one is attached.
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitcherClicked(v);
				if (getPlayerHost(SwitcherControl.this) == null)
					return;
				getPlayerHost(SwitcherControl.this).onPause();
			}
		});

		getPlayButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayClicked(v);
			}
		});

		getPauseButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPauseClicked(v);
			}
		});
	}

	public final void showChild(int index) {
		if (!isEnabled())
			return;

		getSwitcher().setDisplayedChild(index);
	}

	public ViewSwitcher getSwitcher() {
		return switcher;
	}

	/**
	 * Brings the displayed child in line with isPlaying, and does nothing while disabled.
	 */
	public void refresh() {
		if (!isEnabled())
			return;

		togglePlayback();
	}

	public static interface PauseListener {
		public void onPause();
	}
}
