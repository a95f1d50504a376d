/*
 * Drives the app from a terminal as a person at a phone would. main runs the Phone test through
 * JUnitCore and hands the optional activity name over in a system property, because JUnit builds
 * the test instance itself. Phone.run prepares the sandbox and opens the first screen. It then
 * loops: it parses a command line and acts on the top screen or its dialog, then lets the main
 * looper catch up with real time while follow() opens screens, closes them and delivers results
 * between the activities on the stack, and finally prints what is showing. The Screen stack, the
 * clock, and the records of printed toasts and notifications are the state these steps share.
 */
package com.mobapps.client.carvip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galnodor.HomeBackend;
import com.galnodor.ui.historic.RideHistoryTest;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone: starts the app's launcher activity (or the activity class given as the argument, as
 * am start would) under Robolectric, follows the activities the app starts and finishes, and reads
 * one command a line from standard input: tap ID, type ID TEXT, menu ID, back, wait SECONDS,
 * screen, shot FILE, push KEY=VALUE..., notification ID, network off|on, relaunch, scroll ID,
 * rate ID N, tab ID N. After each it prints the foreground screen. As a phone does, it answers a
 * permission request as a user tapping "Allow", and the app's time keeps pace with real time.
 */
public class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as in surefire's argLine
        if (args.length > 0) System.setProperty("runapp.activity", args[0]);
        // Phone runs as a single JUnit test; any failure's trace goes to standard error and makes
        // the exit code 1.
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }

    /** The "phone": Robolectric's runner sets up the sandbox, the app's resources and its Application. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        /** An activity on the back stack, with the screen its result goes to and the request code for it. */
        private static class Screen {
            /**
             * Drives this activity through its lifecycle; get() is the activity itself.
             */
            final ActivityController<? extends Activity> controller;
            /**
             * Not final: a screen that forwards its result with FLAG_ACTIVITY_FORWARD_RESULT has
             * this set to -1, and any value below 0 means no result is delivered when it finishes.
             */
            int requestCode;
            /**
             * The screen that receives onActivityResult; it is null when the screen was opened
             * without a request code, and it is skipped if it has already closed.
             */
            final Screen resultTo;

            Screen(ActivityController<? extends Activity> controller, int requestCode, Screen resultTo) {
                this.controller = controller;
                this.requestCode = requestCode;
                this.resultTo = resultTo;
            }
        }

        private final LinkedList<Screen> stack = new LinkedList<>(); // the top first
        /**
         * Each notification id maps to the Notification object last printed for it, so print
         * reports only new or replaced notifications, and the notification command sends the
         * content intent stored under its id.
         */
        private final Map<Integer, Notification> notifications = new HashMap<>();
        /**
         * How many toasts have been printed so far, compared with Robolectric's running count so
         * that each new toast prints once.
         */
        private int toasts;
        private long clock; // the real time up to which the app's time has run
        private Intent launcher;
        /**
         * Built on the first push command and reused for the rest.
         */
        private FirebaseMessagingService pushes;
        /**
         * The active network seen the first time the network command runs, kept so that network on
         * can restore it after off.
         */
        private NetworkInfo network;
        private Activity closed; // the last screen closed: its shadow reads the starts when no screen is open

        /**
         * The one test: it sets the phone up, opens the first screen, then serves standard input
         * until the app closes or the input ends.
         */
        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            // as installed on a phone, the app is signed (the SMS check hashes its certificate)
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
            // the phone's location is on, at -Drunapp.location (the MASP in São Paulo by default)
            String[] at = System.getProperty("runapp.location", "-23.561414,-46.655881").split(",");
            HomeBackend.standAt(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            // a phone that has been on for a while
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
            // The looper's first idle in run() then covers only the real time that passes from
            // here on.
            clock = System.currentTimeMillis();
            String name = System.getProperty("runapp.activity");
            launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no activity named, this is a copy of the launcher intent; otherwise it is an
            // explicit intent for the named class, which open() starts without checking how the
            // intent resolves.
            Intent start = name == null ? new Intent(launcher) : new Intent().setClassName(app, name);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A request code of -1 means the first screen returns no result to anyone.
            open(start, -1);
            // The first screen gets 0.3 seconds of real time to settle before its contents are
            // printed.
            run(0.3);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // The stack is checked first, so no further line is read once the app has closed.
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
                // At most three words, so in type ID TEXT the text keeps its inner spaces;
                // command() also gets the whole trimmed line for push.
                String[] words = line.trim().split(" +", 3);
                // A failing command, such as an id that is not on screen or a disabled view, is
                // printed with !! and the session goes on.
                try {
                    command(words, line.trim());
                } catch (Exception e) {
                    System.out.println("!! " + line + ": " + e);
                }
                // wait lets the app run for the given seconds; every other command gets 0.3
                // seconds for its effects to show.
                run(words[0].equals("wait") ? Double.parseDouble(words[1]) : 0.3);
                print();
            }
        }

        private void command(String[] w, String line) throws Exception {
            switch (w[0]) {
                case "tap": tap(find(w[1])); break;
                // With no text given, the field is emptied.
                case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "menu": menu(w[1].equals("home") ? android.R.id.home : id(w[1])); break; // home: the Up arrow
                case "back":
                    Dialog dialog = dialog();
                    // A dialog over the top screen takes the back press first, as it would on a
                    // phone.
                    if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
                    break;
                // These have no action of their own: the run and print that follow every command
                // do the work, so an empty line just prints the screen again.
                case "wait": case "screen": case "": break;
                case "shot": shot(w[1]); break;
                // Drops the word push, leaving the KEY=VALUE pairs with their spaces.
                case "push": push(line.substring(4).trim()); break;
                // The id is one that print() showed as "== notification ID".
                case "notification": notifications.get(Integer.parseInt(w[1])).contentIntent.send(); break;
                case "network": network(w[1].equals("on")); break;
                case "relaunch": relaunch(); break;
                case "scroll": scrollToEnd((RecyclerView) find(w[1])); break;
                case "rate": rate((RatingBar) find(w[1]), Integer.parseInt(w[2])); break;
                // N counts tabs from 0.
                case "tab": ((TabLayout) find(w[1])).getTabAt(Integer.parseInt(w[2])).select(); break;
                default: System.out.println("!! commands: tap ID, type ID TEXT (ID - for a field without id), menu ID, back,"
                    + " wait SECONDS, screen, shot FILE, push KEY=VALUE..., notification ID, network off|on, relaunch,"
                    + " scroll ID, rate ID N, tab ID N");
            }
        }

        /** The phone's push channel hands the app's push service a message with the data, as Firebase does. */
        private void push(String pairs) throws Exception {
            if (pushes == null) { // the service the manifest names for Firebase's messages, created as Android creates it
                Context app = RuntimeEnvironment.getApplication();
                Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
                // The first service of the app's package that answers Firebase's MESSAGING_EVENT
                // action.
                String cls = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
                pushes = (FirebaseMessagingService) Robolectric.buildService(Class.forName(cls).asSubclass(Service.class)).create().get();
            }
            Bundle data = new Bundle();
            // Splits only at spaces followed by a KEY=, so values may hold spaces: "title=Ride
            // ready body=Driver near" gives title → "Ride ready" and body → "Driver near".
            for (String pair : pairs.split(" +(?=[A-Za-z_]+=)")) {
                // Splits at the first = only, so a value may itself contain =.
                String[] kv = pair.split("=", 2);
                data.putString(kv[0], kv[1]);
            }
            // Called directly on this thread, so the service handles the message before the
            // command's run and print.
            pushes.onMessageReceived(new RemoteMessage(data));
        }

        /** The phone's network goes off (no active network) or back on. */
        private void network(boolean on) {
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Saved only once, so a later off followed by on restores the network that was active
            // at the first call.
            if (network == null) network = manager.getActiveNetworkInfo();
            shadowOf(manager).setActiveNetworkInfo(on ? network : null);
        }

        /** All the app's screens close and its launcher activity starts again in the same process. */
        private void relaunch() {
            // Only the top screen was in front, so it alone is paused and stopped before it is
            // destroyed.
            close(stack.peek(), true);
            while (!stack.isEmpty()) close(stack.peek(), false);
            // The process and the Application stay as they are; only the activities start over
            // from the launcher intent.
            open(new Intent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        }

        /** The list scrolled to its last row. */
        private static void scrollToEnd(RecyclerView list) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }

        /** A finger lifted over the N-th star of the bar. */
        private static void rate(RatingBar bar, int stars) {
            // The width the stars share, without the side padding.
            float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
            // The x position, as a fraction of the bar's full width, falls 0.8 of the way into the
            // N-th star so it cannot land on a border: with 5 stars, 500 px wide, no padding and N
            // = 3, it is (500 × 2.8 / 5) / 500 = 0.56, inside the third star's span of 0.4 to 0.6.
            RideHistoryTest.tap(bar, (bar.getPaddingLeft() + width * (stars - 0.2f) / bar.getNumStars()) / bar.getWidth());
        }

        /** Lets the app run for the given seconds of real time, its own time keeping pace, following its activities. */
        private void run(double seconds) throws InterruptedException {
            // The end is measured in real time; each pass below moves the app's looper on by the
            // real milliseconds since the last pass, so delayed work fires when it would on a
            // phone.
            long end = System.currentTimeMillis() + (long) (seconds * 1000);
            // A do-while loop, so that even a zero wait idles, follows and draws once.
            do {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                clock = now;
                follow();
                if (!stack.isEmpty()) draw(top().getWindow().getDecorView()); // a frame: scrolls and drawers move on
                // The 50 ms sleep lets real time pass between passes, about 20 frames a second.
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end && !stack.isEmpty());
        }

        /**
         * Starts what the app started, answers its permission requests and closes what it finished,
         * handing results back.
         */
        private void follow() {
            // Repeats until a pass changes nothing, since opening or closing one screen can start
            // or finish another.
            for (boolean moved = true; moved; ) {
                moved = false;
                IntentForResult next = shadowOf(stack.isEmpty() ? closed : top()).getNextStartedActivityForResult(); // any context's starts
                // A permission request shows up as a started activity with this action; it is
                // granted on the spot rather than opened.
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    allow(next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES), next.requestCode);
                    moved = true;
                } else if (next != null) {
                    open(next.intent, next.requestCode);
                    moved = true;
                }
                // The top before any closing, used afterwards to tell whether a screen below came
                // to the front.
                Screen top = stack.peek();
                // Walks a copy, since close() removes entries from the stack.
                for (Screen done : new ArrayList<>(stack)) {
                    if (!done.controller.get().isFinishing()) continue;
                    Activity activity = done.controller.get();
                    // Only the screen that was on top had been resumed, so only it is paused and
                    // stopped first.
                    close(done, done == top);
                    // The result goes back after the finished screen is destroyed, and only when
                    // it was asked for (a request code of 0 or more) and the asking screen is
                    // still open; the code and data are those the finished activity set.
                    if (done.requestCode >= 0 && stack.contains(done.resultTo)) {
                        shadowOf(done.resultTo.controller.get()).callOnActivityResult(done.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    moved = true;
                }
                // The screen now on top was stopped when another opened over it, so it is
                // restarted and resumed.
                if (!stack.isEmpty() && stack.peek() != top) stack.peek().controller.restart().resume();
            }
        }

        /** As a user tapping "Allow": grants what was asked and hands the answer to the asking screen. */
        private void allow(String[] permissions, int requestCode) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            int[] granted = new int[permissions.length]; // all PERMISSION_GRANTED (0)
            // The answer goes to the top screen, the one follow() read the request from.
            top().onRequestPermissionsResult(requestCode, permissions, granted);
        }

        /** Destroys the screen, paused and stopped first when it is the one in front. */
        private void close(Screen screen, boolean inFront) {
            if (inFront) screen.controller.pause().stop();
            screen.controller.destroy();
            stack.remove(screen);
            closed = screen.controller.get();
        }

        /**
         * Starts the activity the intent names, honouring the task flags handled below, and pushes
         * it onto the stack; a requestCode below 0 means no result is wanted.
         */
        private void open(Intent intent, int requestCode) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // An implicit intent that no activity of this app resolves is only printed, not
            // started.
            if (intent.getComponent() == null && (info == null || !app.getPackageName().equals(info.activityInfo.packageName))) {
                System.out.println("-> outside the app: " + intent);
                return;
            }
            String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
            // The result goes to the screen that started this one, and only when a request code
            // was given.
            Screen starter = stack.peek(), resultTo = requestCode >= 0 ? starter : null;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && starter != null) {
                // the starter's caller gets the new screen's result, the starter none
                resultTo = starter.resultTo;
                requestCode = starter.requestCode;
                // The starter then returns nothing when it finishes.
                starter.requestCode = -1;
            }
            // The starter is paused and stopped before the new screen is built.
            if (starter != null) starter.controller.pause().stop();
            // Clearing the task destroys every screen, including the starter, which was already
            // stopped above.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().controller.destroy();
            }
            Screen existing = null;
            // The stack iterates top first, so the last match is the oldest instance of that
            // class.
            for (Screen s : stack) if (s.controller.get().getClass().getName().equals(cls)) existing = s;
            if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // the screens above it close; it takes the intent itself when single top, else it closes too
                while (stack.peek() != existing) stack.pop().controller.destroy();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    // Single top keeps the instance: it receives the intent through onNewIntent,
                    // then restarts and resumes.
                    existing.controller.newIntent(intent).restart().resume();
                    return;
                }
                // Without single top, the existing instance is destroyed too and a fresh one is
                // built in its place.
                stack.pop().controller.destroy();
            }
            try {
                ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
                // Pushed before setup(), so the stack already holds the screen while setup()
                // drives it through create, start and resume.
                stack.push(new Screen(controller, requestCode, resultTo));
                controller.setup();
            } catch (ClassNotFoundException e) {
                // An activity class that cannot be loaded surfaces as an unchecked exception,
                // which the command loop prints.
                throw new IllegalStateException(e);
            }
        }

        /** As a finger does: the view, or the nearest one holding it that takes clicks; a disabled one takes none. */
        private static void tap(View view) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (!target.isEnabled()) throw new IllegalStateException("not enabled");
            (target.isClickable() ? target : view).performClick();
        }

        /** An item of the popup menu on screen, of the screen's side menu (NavigationView), else of its options menu. */
        private void menu(int id) {
            // Robolectric's record of the last popup menu, which may already have been dismissed.
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            NavigationView nav = navigation(top().getWindow().getDecorView());
            // The popup is used only while it still shows and holds the item; the tap also
            // dismisses it.
            if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
                popup.getMenu().performIdentifierAction(id, 0);
                popup.dismiss();
            } else if (nav != null && nav.getMenu().findItem(id) != null) {
                nav.getMenu().performIdentifierAction(id, 0);
            } else {
                // Otherwise the item goes to the activity's options menu; the home id reaches it
                // as the Up arrow does.
                shadowOf(top()).clickMenuItem(id);
            }
        }

        /**
         * Searches depth-first and returns the first NavigationView in the view tree, or null.
         */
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

        /** The dialogs showing over the top screen (those of screens below are hidden behind it). */
        private List<Dialog> dialogs() {
            List<Dialog> shown = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context owner = d.getContext();
                while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
                // ShadowDialog lists every dialog that has been shown, so both the showing state
                // and the owner are checked.
                if (d.isShowing() && owner == top()) shown.add(d);
            }
            return shown;
        }

        private Dialog dialog() {
            List<Dialog> shown = dialogs();
            // The last dialog shown is taken as the front one.
            return shown.isEmpty() ? null : shown.get(shown.size() - 1);
        }

        private int id(String name) {
            Context app = RuntimeEnvironment.getApplication();
            // The app's ids are tried first, then the platform's; 0 means there is no such
            // resource.
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
            if (id == 0) throw new IllegalArgumentException("no id " + name);
            return id;
        }

        /** The view with the id on screen (the dialog's when one shows); "-" names the first field without an id. */
        private View find(String name) {
            Dialog dialog = dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            // "-" becomes NO_ID, and the predicate then matches only an EditText, so "-" finds the
            // first visible field without an id.
            int id = name.equals("-") ? View.NO_ID : id(name);
            // Searching only the dialog when one shows keeps the views behind it out of reach, as
            // they would be for a finger.
            View view = visible(root, v -> v.getId() == id && (id != View.NO_ID || v instanceof EditText));
            if (view == null) throw new IllegalArgumentException(name + " is not on screen");
            return view;
        }

        private static View visible(View v, Predicate<View> wanted) {
            // A hidden view hides its whole subtree, so nothing under it is found.
            if (v.getVisibility() != View.VISIBLE) return null;
            // A matching parent wins before its children are searched, giving the first match in
            // depth-first order.
            if (wanted.test(v)) return v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = visible(((ViewGroup) v).getChildAt(i), wanted);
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
            for (Dialog d : dialogs()) {
                System.out.println("== dialog");
                print(d.getWindow().getDecorView(), "");
            }
            // Robolectric counts every toast; only a rise since the last print is reported, with
            // the latest toast's text, so several toasts in one step print as one.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            // Reads the app's active notifications through the top activity's NotificationManager.
            NotificationManager manager = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification n = posted.getNotification();
                // put returns the previous object stored for this id; the same object means it was
                // printed before, while a new or replaced one is printed.
                if (notifications.put(posted.getId(), n) == n) continue;
                System.out.println("== notification " + posted.getId() + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\": \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
            System.out.println("==");
        }

        /** Prints the visible views that have an id or a text, indented by depth. */
        private static void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            // Only ids above 0 are named; views without one print no id.
            String id = v.getId() > 0 ? " #" + name(v) : "";
            String text = "";
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                // An empty field shows its hint in parentheses, so "(Password)" means nothing has
                // been typed.
                if (t.length() == 0 && ((TextView) v).getHint() != null) t = "(" + ((TextView) v).getHint() + ")";
                text = t.length() > 0 ? " \"" + t + "\"" : "";
                // Checkboxes and switches also show their state, [x] for checked and [ ] for
                // unchecked.
                if (v instanceof CompoundButton) text += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
            // Only printed views add a level of indent, so the unnamed layouts between them do not
            // deepen the output.
            if (!id.isEmpty() || !text.isEmpty()) {
                System.out.println(indent + v.getClass().getSimpleName() + id + text + (v.isEnabled() ? "" : " (disabled)"));
                indent += "  ";
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
            }
        }

        private static String name(View v) {
            try {
                // An id with no resource entry, such as one set in code, throws here and is
                // printed as a number.
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return String.valueOf(v.getId());
            }
        }

        private static Bitmap draw(View root) {
            // At least 1 by 1, since Bitmap.createBitmap rejects a zero size, as happens before
            // the first layout.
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
                // The dialog's window is drawn centred over the screen.
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect on PNG, which is lossless.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file);
        }
    }
}
