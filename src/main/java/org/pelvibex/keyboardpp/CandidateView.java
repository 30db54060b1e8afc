/*
 * Draws a horizontally scrollable strip of text candidates side by side and reports the one the
 * user picks to the KeyboardPP service passed to setService. Besides painting, onDraw records each
 * candidate's offset and width, the total content width and the candidate under the last touch
 * point, which onTouchEvent then reads. setCandidates copies the list, rewinds the scroll and runs
 * that layout pass at once. A gesture detector turns drags into scrolling and sets a flag so that
 * a drag does not also pick a candidate.
 */
package org.pelvibex.keyboardpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CandidateView extends View {

	private static final List<String> EMPTY_CANDIDATES = new ArrayList<String>();
	
	private KeyboardPP keyboard;

	
	private List<String> candidates;
	
	private Drawable selector;
	
	private int pressedIndex;
	
	/**
	 * Set once a drag scrolls the strip and cleared on the next touch down, so a scroll gesture
	 * never ends in a pick.
	 */
	private boolean scrolled;
	
	// Last touch x coordinate, -1 when there is none.
	private int touchX = -1;
	
	/**
	 * Slot i holds candidate i's start offset and width in content pixels, so the list must hold
	 * no more than 32 entries.
	 */
	private int [] widths = new int[32];
	private int [] offsets = new int[32];
	
	/**
	 * Target horizontal scroll; while it differs from getScrollX, each draw moves 20 pixels closer
	 * through animateScroll.
	 */
	private int scrollPos;
	private boolean boldFirst;
	private int normalColor;
	private int recommendedColor;
	private int otherColor;
	private int verticalPadding;
	private Paint paint;
	private Rect padding;
	private int contentWidth;
	
	private GestureDetector gestureDetector;
	
	public CandidateView(Context context) {
		super(context);
		
		selector = context.getResources().getDrawable(
			android.R.drawable.list_selector_background);
		
		selector.setState(new int[] {
			android.R.attr.state_enabled,
			android.R.attr.state_focused,
			android.R.attr.state_window_focused,
			android.R.attr.state_pressed
		});
		
		Resources r = context.getResources();
		
		setBackgroundColor(r.getColor(R.color.candidate_background));
		
		normalColor = r.getColor(R.color.candidate_normal);
		recommendedColor = r.getColor(R.color.candidate_recommended);
		otherColor = r.getColor(R.color.candidate_other);
		verticalPadding = r.getDimensionPixelSize(R.dimen.candidate_vertical_padding);
		
		paint = new Paint();
		paint.setColor(normalColor);
		paint.setAntiAlias(true);
		paint.setTextSize(r.getDimensionPixelSize(R.dimen.candidate_font_height));
		paint.setStrokeWidth(0);
		
		gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					
					scrolled = true;
					
					int sx = getScrollX();
					sx += distanceX;
					
					// distanceX is positive when the finger moves left, so adding it advances the
					// scroll. Example: scroll 100 and distance 15 give 115; a result below 0
					// clamps to 0, and if 115 plus the view width passes contentWidth the step is
					// undone, leaving 100.
					if (sx < 0) {
						sx = 0;
					} else if (sx + getWidth() > contentWidth) {
						sx -= distanceX;
					}
					
					scrollPos = sx;
					
					scrollTo(sx, getScrollY());
					
					invalidate();
					
					return true;
				}
			});
		
		setHorizontalFadingEdgeEnabled(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		
	}
	
	private void clearTouch() {
		touchX = -1;
		invalidate();
	}
	
	/**
	 * Moves the scroll position 20 pixels toward the target scroll position.
	 */
	private void animateScroll() {
		
		int x = getScrollX();
		
		// Example: moving from 0 toward a target of 50, the steps land on 20 and 40, then 60 would
		// pass 50, so the view snaps to 50 and the relayout runs.
		if (scrollPos > x) {
			x += 20;
			if (x < scrollPos) { 
				scrollTo(x, getScrollY());
			} else {
				scrollTo(scrollPos, getScrollY());
				requestLayout();
			}
		} else {
			x -= 20;
			if (x > scrollPos) { 
				scrollTo(x, getScrollY());
			} else {
				scrollTo(scrollPos, getScrollY());
				requestLayout();
			}
		}
		invalidate();
	}
	
	public void reset() {
		// Clearing both the touch point and the pressed index keeps a stale press from matching a
		// candidate in the new list.
		candidates = EMPTY_CANDIDATES;
		touchX = -1;
		pressedIndex = -1;
		invalidate();
	}
	
	public void setCandidates(List<String> candidates, boolean typing, boolean boldFirst) {
		
		reset();

		if (candidates != null) {
			
			this.candidates = new ArrayList<String>(candidates);
		}

		this.boldFirst = boldFirst;
		
		scrollTo(0, 0);
		
		this.scrollPos = 0;
		
		// Draw lazily to state variables.
		onDraw(null);
		
		invalidate();
		
		requestLayout();
	}
	
	@Override
	public int computeHorizontalScrollRange() {
		return contentWidth;
	}
	
	@SuppressLint("WrongCall")
    @Override
	protected void onDraw(Canvas canvas) {
		
		// When called from setCandidates with null, a bare Canvas is created so the loop still
		// fills offsets, widths, pressedIndex and contentWidth.
		if (canvas == null) {
			canvas = new Canvas();
		} 
		
		this.contentWidth = 0;
		
		if (candidates == null) {
			// Nothing to see.
			return;
		}
		
		if (padding == null) {
			padding = new Rect(0, 0, 0, 0);
			if (getBackground() != null) {
				getBackground().getPadding(padding);
			}
		}
		
		int candidateCount = candidates.size();
		
		int selWidth;
		int offX;
		
		int touchX = this.touchX + getScrollX();

		// Example: with height 60, text size 30 and ascent -28, the baseline comes to 15 + 28 =
		// 43.
		int h=getHeight(), p=10, x=0;
		
		// Baseline pixel position which fits vertically centered text.
		int baseline = (int) ((h - paint.getTextSize()) / 2.0f - paint.ascent());

		for (int i = 0; i < candidateCount; ++i) {

			String candidate = candidates.get(i);
			
			// Each cell is the text width plus p = 10 pixels on each side; texts measuring 40 and
			// 60 give cells of 60 and 80 at offsets 0 and 60, and a contentWidth of 140.
			selWidth = (int) paint.measureText(candidate) + p * 2;
			offX = x;
			
			offsets[i] = offX;
			widths[i] = selWidth;
			paint.setColor(normalColor);
			
			// A candidate counts as pressed only when the touch falls inside its cell and no drag
			// has happened; the selector is drawn behind its text.
			if (touchX >= offX && touchX < (offX + selWidth) && !scrolled) {
				
				if (canvas != null) {
					canvas.translate(offX, 0);
					selector.setBounds(0, padding.top, selWidth, h);
					selector.draw(canvas);
					canvas.translate(-offX, 0);
				}
				
				pressedIndex=i;
			}
			
			if (canvas != null) {
				
				// The highlighted candidate is index 0 when boldFirst is set and index 1
				// otherwise; an unhighlighted index 0 keeps normalColor, and the rest use
				// otherColor.
				if ((i == 1 && !boldFirst) || (i == 0 && boldFirst)) {
					paint.setFakeBoldText(true);
					paint.setColor(recommendedColor);
				} else if (i != 0) {
					paint.setColor(otherColor);
				}
				

				canvas.drawText(candidate, offX + p, baseline, paint);
				
				paint.setColor(otherColor);
				
				canvas.drawLine(offX + selWidth + 0.5f, padding.top, 
					offX + selWidth + 0.5f, h + 1, paint);
				
				paint.setFakeBoldText(false);
			}
			
			x+=selWidth;
		}
		
		contentWidth = x;

		// The check runs after contentWidth is known, and animateScroll invalidates, so each
		// following draw advances a pending scroll step.
		if (scrollPos != getScrollX()) {
			animateScroll();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = resolveSize(50, widthMeasureSpec);
		
		// Compute height from text size, vertical padding and selector padding.
		Rect selectorPadding = new Rect();
		selector.getPadding(selectorPadding);
		
		int height = verticalPadding + selectorPadding.top + selectorPadding.bottom 
			+ (int) paint.getTextSize();
		
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (gestureDetector.onTouchEvent(event)) {
			
			return true;
		}
		
		int action = event.getAction();
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		touchX = x;
		
		switch (action) {
			// A new touch clears the scroll flag; the invalidate below redraws, so onDraw can find
			// the candidate under the finger.
			case MotionEvent.ACTION_DOWN:
				scrolled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Resetting pressedIndex after the pick keeps the later ACTION_UP from picking the
				// same candidate again.
				if (y <= 0) {
					// Moving the finger above the view picks the pressed candidate.
					if (pressedIndex >= 0) {
						keyboard.pickCandidate(pressedIndex);
						pressedIndex = -1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// keyboard must have been set through setService before a pick can reach it here.
				if (!scrolled && pressedIndex >= 0) {
					keyboard.pickCandidate(pressedIndex);
				}
				pressedIndex = -1;
				clearTouch();
				requestLayout();
				return true;
			default:
				return true;
		}
		
		invalidate();
		
		return true;
	}
	
	public void setService(KeyboardPP service) {
		keyboard = service;
	}

}
