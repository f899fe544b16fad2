package com.en.creative.video.editing.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import ui.editor.playback.PlayerControls;
import ui.editor.playback.TimelineView;

/**
 * A tap toggles play and pause. A touch that leaves the box around its down point is forwarded to
 * the timeline view as a drag.
 */
public class InstaFillPlayPauseSwitcherView extends ViewSwitcher {

  /**
   * Child 0 is the play view and child 1 is the pause view.
   */
  public final int playIndex = 0, pauseIndex = 1;
  public final int roiWidth = 50, roiHeight = 50;
  public PlayerControls playUnit;
  public TimelineView viewRoi;
  public MotionEvent downEvent;
  public final PointF downPoint = new PointF(0, 0);
  public boolean touchActive = true, enabled;

  public InstaFillPlayPauseSwitcherView(Context context, AttributeSet attrs) {
    super(context, attrs);
  } // End of constructor

  public View getPauseView() {
    return getChildAt(pauseIndex);
  } // End of getPauseView

  public View getPlayView() {
    return getChildAt(playIndex);
  } // End of getPlayView

  public void pausePlayback() {
    if (playUnit == null)
      return;
    playUnit.pause();
    showPlayView();
  } // End of pausePlayback

  public void playPlayback() {
    if (playUnit == null)
      return;
    playUnit.play();
    showPauseView();
  } // End of playPlayback

  /**
   * Requires playUnit to be set, unlike pausePlayback and playPlayback.
   */
  public void refreshState() {
    // Show the view matching the player state
    if (playUnit.isPlaying())
      showPlayView();
    else
      showPauseView();
  } // End of refreshState

  public final void showChild(int index) {
    setDisplayedChild(index); // Show response
  } // End of showChild

  public final void showPauseView() {
    showChild(pauseIndex);
  } // End of showPauseView

  public final void showPlayView() {
    showChild(playIndex);
  } // End of showPlayView

  public final void handleMove(PointF movePoint, MotionEvent event) {
    if (touchActive)
      touchActive = isInsideRoi(this.downPoint, movePoint);
    if (!touchActive) {
      // Send down event first
      if (downEvent != null) {
        // The stored down is replayed first so the timeline sees a complete gesture. It is cleared
        // so it is sent only once.
        viewRoi.onTouch(null, downEvent);
        downEvent = null;
      } // End of if()
      // Send controls
      viewRoi.onTouch(null, event);
    } // End of if()
  } // End of handleMove

  // A touch that stays within this box around the down point counts as a tap
  public final boolean isInsideRoi(PointF downPoint, PointF upPoint) {
    // The box is 50 by 50 and centred on the down point. A down at (100, 200) accepts x from 75 to
    // 125 and y from 175 to 225.
    float x = downPoint.x - roiWidth / 2;
    float y = downPoint.y - roiHeight / 2;
    RectF roi = new RectF(x, y, x + roiWidth, y + roiHeight);
    return roi.contains(upPoint.x, upPoint.y);
  } // End of isInsideRoi

  public final void handleUp(MotionEvent event) {
    if (touchActive)
      handleTap();
    else
      viewRoi.onTouch(null, event);
  } // End of handleUp

  public final void handleTap() {
    if (!isEnabled())
      return;
    // Check current pane
    if (getCurrentView().equals(getPlayView()))
      playPlayback();
    else if (getCurrentView().equals(getPauseView()))
      pausePlayback();
  }

  @Override
  public boolean isEnabled() {
    // Uses its own flag, which starts false, so taps do nothing until setEnabled(true).
    return enabled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      // Keep a copy of the down event for a later drag
      downEvent = MotionEvent.obtain(event.getDownTime(),
          event.getEventTime(), event.getAction(),
          event.getX(), event.getY(), event.getMetaState());
      downPoint.set(event.getRawX(), event.getRawY());
      touchActive = true;
      break;
    case MotionEvent.ACTION_UP:
      handleUp(event);
      break;
    case MotionEvent.ACTION_MOVE:
      handleMove(new PointF(event.getRawX(), event.getRawY()), event);
      break;
    default:
      // Other actions go straight to the timeline, so viewRoi must be set before touches arrive.
      viewRoi.onTouch(null, event);
    } // End of switch()
    // Always consumed so that the move and up events keep arriving.
    return true;
  } // End of onTouchEvent

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  } // End of setEnabled

  public void setPlayUnit(PlayerControls playUnit) {
    this.playUnit = playUnit;
  } // End of setPlayUnit

  public void setViewROI(TimelineView viewRoi) {
    this.viewRoi = viewRoi;
  } // End of setViewROI

} // End of InstaFillPlayPauseSwitcherView class
