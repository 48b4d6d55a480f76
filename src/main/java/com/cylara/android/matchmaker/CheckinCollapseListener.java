/*
 * Hides the check-in block only once the collapse animation ends, so the slide-up plays in full
 * before the block stops taking layout space.
 */
package com.cylara.android.matchmaker;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener for the slide-up animation started in collapse.
 */
final class CheckinCollapseListener implements Animation.AnimationListener {
    final CheckinPanel owner;

    CheckinCollapseListener(CheckinPanel panel) {
        owner = panel;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        owner.checkinBlock.setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
