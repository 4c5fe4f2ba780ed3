/*
 * Boots the music service and the main activity inside Robolectric, then submits the login form if
 * it is showing. It then steps the main looper until a login error or items in the random-albums
 * list appear, prints the visible text and renders the window to a PNG. The service is created
 * first and registered as the binder for its own component, so the activity's bind call connects
 * to this very instance. Each later step reads views that the step before it filled, so the order
 * matters.
 */
package com.vellaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellaren.service.MusicService;
import com.vellaren.ui.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the host here (not part of the normal test run): logs in through
 * its form with -Dvellaren.server, -Dvellaren.user and -Dvellaren.password, waits until home has
 * loaded, prints the texts on screen and saves a screenshot to -Dvellaren.screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Handing this instance's onBind result to the shadow application is what lets the
        // activity's binding reach a live service, so it has to happen before the activity is set
        // up.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The fields are filled and the button clicked only when the form is visible; when it is
        // hidden the login step is skipped entirely.
        if (activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE) {
            ((TextView) activity.findViewById(R.id.et_server_url)).setText(System.getProperty("vellaren.server", "http://127.0.0.1:4040"));
            ((TextView) activity.findViewById(R.id.et_username)).setText(System.getProperty("vellaren.user", "alice"));
            ((TextView) activity.findViewById(R.id.et_password)).setText(System.getProperty("vellaren.password", "sesam"));
            activity.findViewById(R.id.btn_login).performClick();
        }
        RecyclerView newest = activity.findViewById(R.id.rv_newest);
        RecyclerView random = activity.findViewById(R.id.rv_random);
        TextView error = activity.findViewById(R.id.tv_login_error);
        // Polls at most 300 rounds, about 15 seconds of looper time and the same of wall time,
        // stopping early once the error view has text or the random list has items. The sleep
        // gives replies arriving on other threads real time, while idleFor runs whatever they
        // posted.
        for (int i = 0; i < 300 && error.length() == 0 && random.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // covers arrive one after another
        for (int i = 0; i < 40; i++) {
            // Forty more rounds add roughly two seconds of looper and wall time, whether the wait
            // above ended by success, by error or by running out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        printTexts(activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, and drawing yields real pixels because
        // the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("vellaren.screenshot", "target/screenshot.png");
        // try-with-resources closes the file even if compress throws; the quality argument has no
        // effect for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Depth-first walk that prints each visible TextView subclass with its simple class name, so a
     * button shows as [Button] followed by its label. An invisible or gone view cuts off its whole
     * subtree, and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
