/*
 * Splash screen that plays staggered scale-and-fade animations on three logo views. One second
 * after each start it routes to the bill screen when AccountStore holds a current user, or to the
 * login screen otherwise, and finishes itself either way. Stopping the activity cancels the
 * pending route, so coming back from the background replays the logos and waits a fresh second.
 */
package au.com.selrenor.android.merchant.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import au.com.selrenor.android.merchant.R;

import account.AccountStore;

public class SplashActivity extends InjectableSplashActivity {

    /**
     * Created during construction on the main thread, so its posted tasks run on the main looper.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onStart() {
        super.onStart();
        animateLogos();
        // Navigation fires after 1000 ms, before the 1800 ms logo animations end. The post is
        // removed when the activity stops, and a new start posts it again.
        handler.postDelayed(this::navigateNext, 1000L);
    }

    @Override
    public void onStop() {
        // A null token removes every pending callback and message, which cancels the pending
        // navigateNext.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    private void navigateNext() {
        // Both destinations finish the splash, so back never returns to it.
        if (AccountStore.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, BillActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * kf7 may be null, and then the scale uses only the first six keyframes. Each Keyframe pairs a
     * fraction of the animation's progress with a scale value. X and Y get the same keyframes, so
     * the view scales uniformly.
     */
    private void playLogoAnimation(
            Keyframe kf1, Keyframe kf2, Keyframe kf3, Keyframe kf4, Keyframe kf5, Keyframe kf6, Keyframe kf7,
            Animator animator, long startDelay, long duration, View target) {
        PropertyValuesHolder pvhX = kf7 != null ?
                PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf1, kf2, kf3, kf4, kf5, kf6, kf7) :
                PropertyValuesHolder.ofKeyframe(View.SCALE_X, kf1, kf2, kf3, kf4, kf5, kf6);
        PropertyValuesHolder pvhY = kf7 != null ?
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf1, kf2, kf3, kf4, kf5, kf6, kf7) :
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y, kf1, kf2, kf3, kf4, kf5, kf6);
        Animator scaleXY = ObjectAnimator.
                ofPropertyValuesHolder(target, pvhX, pvhY);
        scaleXY.setDuration(duration);
        // Scale and alpha share this ease-out cubic curve, duration and start delay, so they stay
        // in step.
        scaleXY.setInterpolator(PathInterpolatorCompat.create(0.215F, 0.61F, 0.355F, 1.0F));
        scaleXY.setStartDelay(startDelay);

        // Alpha rises from 0 to fully opaque by 40% of the progress, then holds at 1.
        Keyframe alphaKeyframe1 = Keyframe.ofFloat(0.0F, 0.0F);
        Keyframe alphaKeyframe2 = Keyframe.ofFloat(0.4F, 1.0F);
        Keyframe alphaKeyframe3 = Keyframe.ofFloat(1.0F, 1.0F);
        Animator alpha = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofKeyframe(View.ALPHA, alphaKeyframe1, alphaKeyframe2, alphaKeyframe3));
        alpha.setDuration(duration);
        alpha.setInterpolator(PathInterpolatorCompat.create(0.215F, 0.61F, 0.355F, 1.0F));
        alpha.setStartDelay(startDelay);

        AnimatorSet animatorSet = new AnimatorSet();
        // The optional extra animator runs alongside scale and alpha.
        if (animator != null) {
            animatorSet.playTogether(scaleXY, alpha, animator);
        } else {
            animatorSet.playTogether(scaleXY, alpha);
        }

        // setTarget passes the view to every child animator, including an inflated one that has no
        // target of its own.
        animatorSet.setTarget(target);
        animatorSet.start();
    }

    private void animateLogos() {
        // Left logo: no delay and 1800 ms. Scale starts at 0.2, reaches 0.6 at half the progress
        // and 1.0 at 60%, dips to 0.9, then settles at 1.0.
        this.playLogoAnimation(
                Keyframe.ofFloat(0.0F, 0.2F),
                Keyframe.ofFloat(0.5F, 0.6F),
                Keyframe.ofFloat(0.6F, 1.0F),
                Keyframe.ofFloat(0.7F, 0.9F),
                Keyframe.ofFloat(0.8F, 0.97F),
                Keyframe.ofFloat(0.9F, 0.97F),
                Keyframe.ofFloat(1.0F, 1.0F),
                null,
                0L,
                1800L,
                findViewById(R.id.logo_left));

        // The middle logo starts 300 ms in and runs 1300 ms, ending at 1600 ms. Its scale peaks
        // early, at 20% of the progress.
        Animator elementOne = AnimatorInflater.loadAnimator(
                this, R.animator.animation_group_one_animation_element_one);
        this.playLogoAnimation(
                Keyframe.ofFloat(0.0F, 0.3F),
                Keyframe.ofFloat(0.2F, 1.0F),
                Keyframe.ofFloat(0.4F, 0.8F),
                Keyframe.ofFloat(0.6F, 0.9F),
                Keyframe.ofFloat(0.8F, 0.97F),
                Keyframe.ofFloat(0.9F, 0.97F),
                Keyframe.ofFloat(1.0F, 1.0F),
                elementOne,
                300L,
                1300L,
                findViewById(R.id.logo_middle));

        // The right logo starts 500 ms in and runs 1300 ms, so it ends together with the left one
        // at 1800 ms.
        Animator elementThree = AnimatorInflater.loadAnimator(
                this, R.animator.animation_group_one_animation_element_three);
        this.playLogoAnimation(
                Keyframe.ofFloat(0.0F, 0.3F),
                Keyframe.ofFloat(0.2F, 1.0F),
                Keyframe.ofFloat(0.4F, 0.9F),
                Keyframe.ofFloat(0.6F, 0.9F),
                Keyframe.ofFloat(0.8F, 0.97F),
                Keyframe.ofFloat(0.9F, 0.97F),
                Keyframe.ofFloat(1.0F, 1.0F),
                elementThree,
                500L,
                1300L,
                findViewById(R.id.logo_right));
    }

}
