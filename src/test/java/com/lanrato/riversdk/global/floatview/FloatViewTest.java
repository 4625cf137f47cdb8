/*
 * Drives the float ball through FloatViewManager on an xxhdpi screen, with a logged-in user and
 * role, and checks its menu, red point, dragging, hiding and the helper screen it opens. showBall
 * resets the shared manager, then calls init, show and loadFunctionList against the local
 * BackendServer, and waits until a GlobalFloatView appears in the float container of the decor
 * view. Tests feed synthetic touch events straight to the ball, idle the main looper, and then
 * read layout margins, started intents and the requests the backend recorded. The await helper
 * polls for up to ten seconds because the server's replies arrive asynchronously.
 */
package com.lanrato.riversdk.global.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.global.dzgjp.R;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.constant.SdkKeys;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.global.floatview.view.GlobalFloatView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The float ball as GlobalSDKApi drives it after the player enters a server (density 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class FloatViewTest {

    /**
     * The manager is a singleton shared by every test in the process, which is why showBall clears
     * its state first.
     */
    private final FloatViewManager manager = FloatViewManager.getInstance();
    private Activity activity;
    /**
     * Set by showBall to the GlobalFloatView found in the float container; each test reads it.
     */
    private GlobalFloatView ball;

    @Before
    public void showBall() throws Exception {
        BackendServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigManager.getInstance().loadConfig(activity, "com.lanrato.riversdk.core.config.SDKConfig");
        // A saved login and role info come before the menu load, and the menu request is later
        // expected to carry the role id r1 set here.
        UserSession.getInstance().saveLoginInfo(activity, UserType.NORMAL_TYPE,
                new JSONObject().put(SdkKeys.UID_KEY, "9001").put(SdkKeys.LOGIN_ACCOUNT_KEY, "float@example"));
        UserSession.getInstance().setRoleInfo("s1", "r1", "hero", "10");
        // destroy and setDismissed(false) undo state from an earlier test, such as a drop on the
        // hidden bar, which leaves isDismissed true.
        manager.destroy();
        manager.setDismissed(false);
        manager.init(activity);
        manager.show(activity);
        manager.loadFunctionList(activity);
        // The probe scans the container's children for the ball and returns null until one is
        // present, so await keeps polling. A container that is not there yet also yields null.
        ball = await(() -> {
            FrameLayout box = activity.getWindow().getDecorView().findViewById(R.id.g1_floatview_contentview_id);
            for (int i = 0; box != null && i < box.getChildCount(); i++) {
                if (box.getChildAt(i) instanceof GlobalFloatView) {
                    return (GlobalFloatView) box.getChildAt(i);
                }
            }
            return null;
        });
    }

    @Test
    public void ballShowsWithTheMenuFromTheServerAndItsRedPoint() throws Exception {
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(4, manager.getFunctionInfo().getFunction_lists().size());
        // The newest river_sdk/execute request must be the get_sdk_param call, and its JSON params
        // must carry the role id set in showBall.
        Map<String, String> req = last("river_sdk/execute");
        assertEquals("get_sdk_param", req.get("action"));
        assertEquals("r1", new JSONObject(req.get("params")).getString("role_id"));
        // The red point is taken as the second child of the ball's first child view, so this
        // lookup depends on that layout order.
        View redPoint = ((ViewGroup) ball.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, redPoint.getVisibility());
    }

    @Test
    public void dragClingsToTheNearerEdge() {
        int width = activity.findViewById(android.R.id.content).getWidth();
        // A drop at three quarters of the content width, right of centre, must set the left margin
        // to width - 150. A drop at x = 100, left of centre, must set it to 0.
        drag(10, 400, width * 3 / 4, 400);
        assertEquals(width - 150, margins().leftMargin);
        drag(width - 60, 400, 100, 400);
        assertEquals(0, margins().leftMargin);
    }

    @Test
    public void ballHidesAndShowsAgainUntilDroppedOnTheHiddenBar() throws Exception {
        // While the ball is not dismissed, hide and show only toggle it between GONE and VISIBLE.
        manager.hide(activity);
        idle();
        assertEquals(View.GONE, ball.getVisibility());
        manager.show(activity);
        idle();
        assertEquals(View.VISIBLE, ball.getVisibility());

        int width = activity.findViewById(android.R.id.content).getWidth();
        // The drop point is the middle of the width plus 10, at 800 minus the current top margin.
        // A drop there must dismiss the ball, and a later show then leaves it GONE.
        drag(10, 800, width / 2 + 10, 800 - margins().topMargin);
        assertEquals(View.GONE, ball.getVisibility());
        assertTrue(manager.isDismissed());
        manager.show(activity);
        idle();
        assertEquals(View.GONE, ball.getVisibility());
        // The hide must also reach the backend as a ps.gif request with e1=hide_window. The probe
        // maps false to null so that await keeps polling until such a request is recorded.
        await(() -> BackendServer.requests("ps.gif").stream().anyMatch(r -> "hide_window".equals(r.get("e1"))) ? true : null);
    }

    @Test
    public void tapOpensTheHelperListAndAnItemOpensItsPage() throws Exception {
        // Down, move and up at the same point count as a tap, which must start GameHelperActivity.
        drag(20, 400, 20, 400);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameHelperActivity.class.getName(), intent.getComponent().getClassName());
        // The helper is built from the started intent, so it receives the extras the ball passed.
        GameHelperActivity helper = Robolectric.buildActivity(GameHelperActivity.class, intent).setup().get();
        idle();
        RecyclerView list = helper.findViewById(R.id.rv_funtions);
        // Three rows are expected: the first is User center with its red point showing, and the
        // third is News.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("User center", ((TextView) row.findViewById(R.id.tv_funciton_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_red_point).getVisibility());
        assertEquals("News", ((TextView) list.getChildAt(2).findViewById(R.id.tv_funciton_name)).getText().toString());

        // Clicking the first row must open a WebViewActivity on a support.html URL and set that
        // function's local red-point flag to "0". It must then send a clear_red_point request
        // whose config_id matches that function.
        row.performClick();
        Intent page = shadowOf(helper).getNextStartedActivity();
        assertTrue(page.getComponent().getClassName().endsWith("WebViewActivity"));
        assertTrue(page.getStringExtra("URL"), page.getStringExtra("URL").contains("support.html"));
        assertEquals("0", manager.getFunctionInfo().getFunction_lists().get(0).getHAS_RED_POINT());
        // The request can be recorded after the click returns, so the probe re-reads the newest
        // execute request until its action is clear_red_point.
        Map<String, String> clear = await(() -> "clear_red_point".equals(last("river_sdk/execute").get("action"))
                ? last("river_sdk/execute") : null);
        assertEquals(manager.getFunctionInfo().getFunction_lists().get(0).getFUNCTION_CONFIG_ID(),
                new JSONObject(clear.get("params")).getString("config_id"));
    }

    private FrameLayout.LayoutParams margins() {
        return (FrameLayout.LayoutParams) ball.getLayoutParams();
    }

    /**
     * Sends down, move and up straight to onTouchEvent with event times of 0, 10 and 20 ms. It
     * idles after the move and after the up, so posted layout or position work runs before margins
     * are read.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        ball.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        idle();
        ball.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /**
     * Returns the newest request the backend recorded for a path, or an empty map when there is
     * none, so callers see null fields instead of an index error.
     */
    private static Map<String, String> last(String path) {
        java.util.List<Map<String, String>> list = BackendServer.requests(path);
        return list.isEmpty() ? java.util.Collections.<String, String>emptyMap() : list.get(list.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the probe until it returns non-null, idling the main looper and sleeping 10 ms between
     * tries, for up to 10 seconds. On timeout fail throws, so the final return is not reached.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (T value = probe.call(); System.currentTimeMillis() < end; value = probe.call()) {
            if (value != null) {
                return value;
            }
            idle();
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    @Test
    public void tapAfterDraggingAClungBallRightOpensTheHelper() {
        // Runs the main-looper tasks due within the next five seconds before the drags start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        int width = activity.findViewById(android.R.id.content).getWidth();
        // The first drag clings the ball to the right edge. The second is a tap at x = width - 60
        // on the clung ball, which must still open the helper.
        drag(10, 400, width * 3 / 4, 400);
        drag(width - 60, 400, width - 60, 400);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameHelperActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void helperScreenPutsBackTheSwitchCallbackItWrapped() {
        SDKCallback game = new SDKCallback() {
            @Override
            public void onResult(int code, Map<String, String> data) {
            }
        };
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.SWITCH, game);
        // Two helper screens are created and destroyed in turn. Afterwards the SWITCH slot must
        // hold the very callback instance the game set, not a wrapper.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(GameHelperActivity.class).setup().destroy();
        }
        assertSame(game, SDKCallbackInstance.getInstance().removeCallback(SDKCallbackInstance.SDKCallbackType.SWITCH));
    }
}
