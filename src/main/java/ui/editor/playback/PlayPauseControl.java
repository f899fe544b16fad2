/*
 * Specialises SwitcherControl for a play/pause switcher whose actions first check the player's
 * state through ControlHost. Play needs a seekable player and pause needs a prepared one.
 * Otherwise, or when no state is available, the click is ignored.
 */
package ui.editor.playback;

import android.view.View;
import android.widget.ViewSwitcher;

import app.movie.controller.PlaybackCallback;

public class PlayPauseControl extends SwitcherControl {

	/**
	 * The same object the superclass stores as playerControls, kept here with its ControlHost type
	 * so getPlayerState can be reached.
	 */
	public ControlHost controls;

	public PlayPauseControl(
		ViewSwitcher switcher, ControlHost controls, int playChild, int pauseChild)
	{
		super(switcher, controls, playChild, pauseChild);
		this.controls = controls;
	}

	@Override
	public void onPauseClicked(View v) {
		PlaybackCallback playerState = controls.getPlayerState();

		if (playerState == null || !playerState.isPrepared())
			return;
	
		playerControls.pause();	
		getPlayButton().setClickable(true);
		getPlayButton().setPressed(false);
		
		getPauseButton().setClickable(false);
		getPlayButton().clearAnimation();
		showPlayView();
	}


	@Override
	public void onPlayClicked(View v) {
		PlaybackCallback playerState = controls.getPlayerState();
		if (playerState == null || !playerState.isSeekable())
			return;

		playerControls.play();
		getPlayButton().setClickable(false);
		getPauseButton().setClickable(true);
		getPauseButton().setPressed(false);
		getPauseButton().clearAnimation();
		showPauseView();
		getPauseButton().clearAnimation();
		// While playing, the pause child is displayed but invisible. onSwitcherClicked makes the
		// current child visible again before forwarding the click to it.
		getPauseButton().setVisibility(View.INVISIBLE);
	}

	@Override
	public void onSwitcherClicked(View source) {
		getSwitcher().getCurrentView().setVisibility(View.VISIBLE);
		getSwitcher().getCurrentView().callOnClick();	
	}

	@Override
	public void togglePlayback() {
		if (playerControls.isPlaying()) {
			// The switcher advances to its next child only when the pause child is the one
			// displayed.
			if (getSwitcher().getCurrentView() == getPauseButton())
				getSwitcher().showNext();
			
			getPauseButton().clearAnimation();
			getPlayButton().clearAnimation();
		} else
			showPauseView();
	}

	public static interface ControlHost extends PlayerControls {
		public PlaybackCallback getPlayerState();
	}
}
