package com.brabefen.luna.ui.main.house.lock;

import android.os.CountDownTimer;

import com.brabefen.luna.model.LockStatus;
import com.brabefen.luna.ui.animation.LottieLockView;

/**
 * The lock tab's latch countdown: while it runs the status text shows the unlatched state; when it
 * ends the lock button's animation starts from the beginning again and the lock's logged unlatch
 * time is removed, so the next UNLATCHED status starts a fresh countdown.
 */
public class LatchCountDownTimer extends CountDownTimer {

    private final LockFragment fragment;

    public LatchCountDownTimer(LockFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        LottieLockView lockView = fragment.binding.lockmanLockButtonLottie;
        fragment.setStatusText(lockView.getLockAndDoorStateAnimationFinder()
                .getStateString(LockStatus.UNLATCHED, lockView.getDoorState(), fragment.requireContext()));
    }

    @Override
    public void onFinish() {
        if (fragment.latchCountDownTimer == this) {
            fragment.latchCountDownTimer = null;
        }
        fragment.binding.lockmanLockButtonLottie.setStartProgress(0f);
        fragment.logCountDownTimeManager.removeRx(fragment.lockId).blockingGet();
    }
}
