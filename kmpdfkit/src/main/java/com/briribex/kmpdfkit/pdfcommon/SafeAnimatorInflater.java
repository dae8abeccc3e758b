/*
 * Inflates an animator resource, sets the given view as its target and starts it at once from the
 * constructor. The listener makes the view visible when the animation starts and makes it
 * invisible when it ends, so the view keeps its layout space.
 */
package com.briribex.kmpdfkit.pdfcommon;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.view.View;


public class SafeAnimatorInflater {
    private View mView;
    public SafeAnimatorInflater( Activity activity, int res, View view) {
        // The cast throws ClassCastException if the resource's root animator is not a set.
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(activity, res);
        mView = view;
        set.setTarget(view);
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        set.start();
    }
}
