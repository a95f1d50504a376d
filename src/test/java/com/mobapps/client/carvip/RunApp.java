package com.mobapps.client.carvip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.galnodor.HomeBackend;
import com.google.android.material.navigation.NavigationView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone: starts the app's launcher activity (or the activity class given as the argument, as
 * am start would) under Robolectric, follows the activities the app starts and finishes, and reads
 * one command a line from standard input: tap ID, type ID TEXT, menu ID, back, wait SECONDS,
 * screen, shot FILE. After each it prints the foreground screen.
 */
public class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as in surefire's argLine
        if (args.length > 0) System.setProperty("runapp.activity", args[0]);
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }

    /** The "phone": Robolectric's runner sets up the sandbox, the app's resources and its Application. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        /** An activity on the back stack, with the request code its caller started it with. */
        private static class Screen {
            final ActivityController<? extends Activity> controller;
            final int requestCode;

            Screen(ActivityController<? extends Activity> controller, int requestCode) {
                this.controller = controller;
                this.requestCode = requestCode;
            }
        }

        private final Deque<Screen> stack = new ArrayDeque<>();
        private int toasts;

        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // as installed on a phone, the app is signed (the SMS check hashes its certificate)
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
            // the phone's location is on, at -Drunapp.location (the MASP in São Paulo by default)
            String[] at = System.getProperty("runapp.location", "-23.561414,-46.655881").split(",");
            HomeBackend.standAt(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            String name = System.getProperty("runapp.activity");
            Intent start = name == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open(start, -1);
            run(0.3);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
                String[] words = line.trim().split(" +", 3);
                try {
                    command(words);
                } catch (Exception e) {
                    System.out.println("!! " + line + ": " + e);
                }
                run(words[0].equals("wait") ? Double.parseDouble(words[1]) : 0.3);
                print();
            }
        }

        private void command(String[] w) throws Exception {
            switch (w[0]) {
                case "tap": tap(find(w[1])); break;
                case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "menu": menu(id(w[1])); break;
                case "back":
                    Dialog dialog = dialog();
                    if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
                    break;
                case "wait": case "screen": case "": break;
                case "shot": shot(w[1]); break;
                default: System.out.println("!! commands: tap ID, type ID TEXT, menu ID, back, wait SECONDS, screen, shot FILE");
            }
        }

        /** Lets the app run for the given seconds of real and app time, following its activities. */
        private void run(double seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                follow();
                if (!stack.isEmpty()) draw(top().getWindow().getDecorView()); // a frame: scrolls and drawers move on
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end && !stack.isEmpty());
        }

        /** Starts what the app started and closes what it finished, handing results back. */
        private void follow() {
            for (boolean moved = true; moved && !stack.isEmpty(); ) {
                moved = false;
                IntentForResult next = shadowOf(top()).getNextStartedActivityForResult(); // any context's starts

                if (next != null) {
                    open(next.intent, next.requestCode);
                    moved = true;
                }
                if (!stack.isEmpty() && top().isFinishing()) {
                    Screen done = stack.pop();
                    Activity activity = done.controller.get();
                    done.controller.pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        if (done.requestCode >= 0) {
                            shadowOf(top()).callOnActivityResult(done.requestCode,
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                        }
                        stack.peek().controller.restart().resume();
                    }
                    moved = true;
                }
            }
        }

        private void open(Intent intent, int requestCode) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && (info == null || !app.getPackageName().equals(info.activityInfo.packageName))) {
                System.out.println("-> outside the app: " + intent);
                return;
            }
            String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy();
            }
            if (!stack.isEmpty()) stack.peek().controller.pause().stop();
            try {
                ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
                stack.push(new Screen(controller, requestCode));
                controller.setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** As a finger does: the view, or the nearest one holding it that takes clicks. */
        private static void tap(View view) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            (target.isClickable() ? target : view).performClick();
        }

        /** An item of the screen's side menu (NavigationView), else of its options menu. */
        private void menu(int id) {
            NavigationView nav = navigation(top().getWindow().getDecorView());
            if (nav != null && nav.getMenu().findItem(id) != null) {
                nav.getMenu().performIdentifierAction(id, 0);
            } else {
                shadowOf(top()).clickMenuItem(id);
            }
        }

        private static NavigationView navigation(View v) {
            if (v instanceof NavigationView) return (NavigationView) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    NavigationView found = navigation(((ViewGroup) v).getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        private Activity top() {
            return stack.peek().controller.get();
        }

        private Dialog dialog() {
            Dialog shown = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown = d;
            return shown;
        }

        private int id(String name) {
            Context app = RuntimeEnvironment.getApplication();
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
            if (id == 0) throw new IllegalArgumentException("no id " + name);
            return id;
        }

        private View find(String name) {
            Dialog dialog = dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            View view = visible(root, id(name));
            if (view == null) throw new IllegalArgumentException(name + " is not on screen");
            return view;
        }

        private static View visible(View v, int id) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v.getId() == id) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = visible(((ViewGroup) v).getChildAt(i), id);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private void print() {
            if (stack.isEmpty()) {
                System.out.println("== the app has closed");
                return;
            }
            System.out.println("== " + top().getClass().getName());
            print(top().getWindow().getDecorView(), "");
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!d.isShowing()) continue;
                System.out.println("== dialog");
                print(d.getWindow().getDecorView(), "");
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            System.out.println("==");
        }

        /** Prints the visible views that have an id or a text, indented by depth. */
        private static void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = v.getId() > 0 ? " #" + name(v) : "";
            String text = "";
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t.length() == 0 && ((TextView) v).getHint() != null) t = "(" + ((TextView) v).getHint() + ")";
                text = t.length() > 0 ? " \"" + t + "\"" : "";
                if (v instanceof CompoundButton) text += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
            if (!id.isEmpty() || !text.isEmpty()) {
                System.out.println(indent + v.getClass().getSimpleName() + id + text);
                indent += "  ";
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
            }
        }

        private static String name(View v) {
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return String.valueOf(v.getId());
            }
        }

        private static Bitmap draw(View root) {
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            return shot;
        }

        private void shot(String file) throws Exception {
            View root = top().getWindow().getDecorView();
            Bitmap shot = draw(root);
            Canvas canvas = new Canvas(shot);
            Dialog dialog = dialog();
            if (dialog != null) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file);
        }
    }
}
