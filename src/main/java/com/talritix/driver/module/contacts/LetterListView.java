/*
 * Drawing and touch share one split of the view's height into 27 equal slots, so the slot a label
 * is drawn in is the slot a touch at that height selects. choose is the state they share: set by
 * touches, cleared on lift, and read by onDraw to pick the highlighted label.
 */
package com.talritix.driver.module.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter side bar of the contacts list: A to Z, then "#", top to bottom, the order of
 * PinyinComparator. Touching or sliding over a letter reports it once per change and shows it in
 * the given TextView until the finger is lifted.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private TextView mTextDialog;
	/**
	 * Index of the letter under the finger, -1 when not touched.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
	}

	public void setTextView(TextView textView) {
		this.mTextDialog = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a height of 540 px gives slots of 20 px.
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
			// Ascent is negative and descent positive, so subtracting half their sum moves the
			// baseline until the glyphs' middle sits on the slot's centre, 10 px into a 20 px
			// slot.
			float y = singleHeight * i + singleHeight / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Example: height 540 and y 275 give 275 / 540 * 27 = 13.75, truncated to 13,
				// which is "N".
				int c = (int) (event.getY() / getHeight() * LETTERS.length);
				// A finger slid above or below the view still gets a letter: the index is clamped
				// to "A" or "#".
				if (c < 0) {
					c = 0;
				} else if (c >= LETTERS.length) {
					c = LETTERS.length - 1;
				}
				// The listener and the dialog are updated only when the slot changes, so moving
				// within one slot reports that letter once.
				if (c != choose) {
					choose = c;
					if (onTouchingLetterChangedListener != null) {
						onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
					}
					if (mTextDialog != null) {
						mTextDialog.setText(LETTERS[c]);
						mTextDialog.setVisibility(View.VISIBLE);
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting or a cancel clears the highlight and hides the dialog; the listener is
				// not called.
				choose = -1;
				if (mTextDialog != null) {
					mTextDialog.setVisibility(View.INVISIBLE);
				}
				invalidate();
				break;
		}
		// Returning true, on ACTION_DOWN too, keeps the rest of the gesture coming to this view.
		return true;
	}
}
