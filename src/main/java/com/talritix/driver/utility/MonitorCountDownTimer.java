/*
 * Wraps the platform CountDownTimer so callers pass tick and finish callbacks as separate listener
 * objects instead of subclassing it. Each callback is forwarded only when its listener is
 * non-null, so either listener may be null.
 */
package com.talritix.driver.utility;

import android.os.CountDownTimer;

/**
 * 自定义计时器
 * 
 *
 */
public class MonitorCountDownTimer extends CountDownTimer {
	private OnTickListener mTickListener;
	private OnFinishListener mFinishListener;

	public MonitorCountDownTimer(long millisInFuture, long countDownInterval,
			OnTickListener tickListener, OnFinishListener finishListener) {
		super(millisInFuture, countDownInterval);
		this.mTickListener = tickListener;
		this.mFinishListener = finishListener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The remaining time is passed through unchanged from the platform timer.
		if (mTickListener != null) {
		mTickListener.onTickEvent(millisUntilFinished);
		}
	}

	@Override
	public void onFinish() {
		if (mFinishListener != null) {
		mFinishListener.onFinishEvent();
		}
	}

	public interface OnTickListener {
		void onTickEvent(long millisUntilFinished);
	}

	public interface OnFinishListener {
		void onFinishEvent();
	}

}
