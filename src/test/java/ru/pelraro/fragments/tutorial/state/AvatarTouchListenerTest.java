package ru.pelraro.fragments.tutorial.state;

import android.app.Application;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.fragments.tutorial.AvatarParams;
import ru.pelraro.fragments.tutorial.AvatarsSize;
import ru.pelraro.fragments.view.EditModeTutorialView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AvatarTouchListenerTest {

    @Test
    public void onlyATapOutsideTheAvatarFinishesTheTutorial() {
        final AtomicInteger finished = new AtomicInteger();
        EditModeTutorialView view = new EditModeTutorialView(RuntimeEnvironment.getApplication());
        view.setTutorialCallback(new EditModeTutorialFragment.TutorialCallback() {
            @Override
            public void onStepAdvanced() {
            }

            @Override
            public void onTutorialFinished() {
                finished.incrementAndGet();
            }
        });
        view.setAvatarParams(new AvatarParams(new Point(400, 400), AvatarsSize.SMALL), false);

        // A press that goes on into a scroll does not finish the tutorial.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 200, 0));
        assertEquals(0, finished.get());

        // A tap does.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1050, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, finished.get());
    }
}
