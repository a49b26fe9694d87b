package tw.com.ischool.ntpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import account.AccountManager;
import db.NationalLibDb;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.models.absent.BeaconAdvertiser;
import org.json.JSONObject;
import server.SchoolServerStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program under Robolectric, the way a user would (README.md, "Try it"):
 * -Dscreen=<activity class> (default: the launcher), -Dextras=key=value,... (string extras; separate
 * them with ';' when a value holds a comma), -Dclicks=<view id name or visible text>,... clicked in
 * turn (on a dialog when one shows, or on a list's row), or "@<view id name>=<text>" typed into that
 * field, following each screen that opens, then prints the screen's (and a showing dialog's)
 * visible texts, the last toast and the requests the stand-in got, and writes a screenshot to -Dpng
 * (default target/screen.png). -Dsignin=<data file under stubs/server/data, e.g. login> starts
 * signed in as that sign-in answer's user, without going through the sign-in screen.
 * A click may name an icon "%<drawable name>", a typed field its hint; an extra "int:5" is an int,
 * "ints:1/2/3" an int array. "name#2" clicks the second view so named. Clicks look in each showing
 * dialog, the newest first, then on the screen.
 * The device starts with the library inventory of stubs/device/national_lib_inventory.json.
 * The school-server stand-in answers the app throughout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void run() throws Exception {
        nearBeacons();
        libraryInventory();
        PhoneActs.setUp();
        if (System.getProperty("signin") != null) {
            String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data", System.getProperty("signin") + ".json")), StandardCharsets.UTF_8);
            AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
        }
        String screen = System.getProperty("screen", "tw.com.gartavan.app.scss12.schapp.MainActivity");
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(extras.contains(";") ? ";" : ",")) {
            if (pair.contains("=")) {
                putExtra(intent, pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = follow(PhoneActs.open(null, Class.forName(screen).asSubclass(Activity.class), intent));
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.startsWith("#enter=")) {
                View field = findOnScreen(click.substring(7), activity);
                if (!(field instanceof TextView)) {
                    throw new AssertionError("no field named " + click.substring(7) + " on " + activity.getClass().getName());
                }
                System.out.println("== phone " + click.substring(1));
                PhoneActs.enter((TextView) field, activity);
                activity = follow(activity);
                layOut(activity);
                continue;
            }
            if (click.startsWith("#")) {
                activity = PhoneActs.act(click.substring(1), activity, StartProgram::follow);
                continue;
            }
            if (click.isEmpty()) {
                continue;
            }
            String name = click.startsWith("@") && click.contains("=") ? click.substring(1, click.indexOf('=')) : click;
            View view = findOnScreen(name, activity);
            if (view == null) {
                throw new AssertionError("nothing named " + name + " on " + activity.getClass().getName());
            }
            if (!name.equals(click)) {
                System.out.println("== type " + click);
                ((TextView) view).setText(click.substring(click.indexOf('=') + 1));
                continue;
            }
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            System.out.println("== click " + click);
            if (!view.performClick() && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            activity = follow(activity);
            layOut(activity);
        }
        System.out.println("== screen " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
        }
        for (SchoolServerStub.Request request : server.requests()) {
            System.out.println("== sent " + request);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png);
    }

    /**
     * A device with Bluetooth LE on and its permissions granted, near the beacons of the stand-in's
     * beacon list: each advertises once a second (the nearest first) to the app's scans.
     */
    private static void nearBeacons() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BeaconAdvertiser.adapter()).setEnabled(true);
        org.json.JSONArray beacons = new JSONObject(new String(Files.readAllBytes(Paths.get(
                "stubs/server/data/web-app_program/service/oauth_data/ibeacon/select.json")), StandardCharsets.UTF_8)).getJSONArray("result");
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < beacons.length(); i++) {
                    JSONObject beacon = beacons.optJSONObject(i);
                    try {
                        BeaconAdvertiser.advertise(beacon.optString("beacon_uuid"), beacon.optInt("beacon_majorid"),
                                beacon.optInt("beacon_minorid"), -60 - 10 * i);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    /** The screens under the current one, and the intents that started them, for going back. */
    private static final Deque<Activity> BACK = new ArrayDeque<>();
    private static final Deque<Intent> STARTED = new ArrayDeque<>();

    /**
     * Lets the app run, then moves to the screen that it started, if any, or back to the one
     * below when it finished (handing on its result).
     */
    private static Activity follow(Activity current) {
        for (int i = 0; i < 50; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Intent next = PhoneActs.outside(current, shadowOf(current).getNextStartedActivity());
            if (next != null && next.getComponent() != null) {
                System.out.println("== opens " + next.getComponent().getClassName());
                BACK.push(current);
                STARTED.push(next);
                try {
                    current = PhoneActs.open(current, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                i = 0;
            } else if (current.isFinishing() && !BACK.isEmpty()) {
                Activity below = BACK.pop();
                Intent started = STARTED.pop();
                try {
                    shadowOf(below).receiveResult(started, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // it was started without asking for a result
                }
                PhoneActs.resume(below);
                System.out.println("== back to " + below.getClass().getName());
                current = below;
                i = 0;
            }
        }
        return current;
    }

    /** The left[0]-th view named name under view (counting down left[0] at each match), or null. */
    private static View find(View view, String name, Activity activity, int[] left) {
        boolean matches = false;
        if (view.isShown() && view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                matches = name.equals(activity.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
        }
        matches |= view.isShown() && view instanceof TextView && name.equals(((TextView) view).getText().toString());
        if (matches || view.isShown() && (named(view, name) || view instanceof EditText && name.equals(String.valueOf(((EditText) view).getHint())))) {
            return --left[0] == 0 ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && left[0] > 0; i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, activity, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An extra as given: "int:5" an int, "ints:1/2/3" an int array, anything else a string. */
    private static void putExtra(Intent intent, String key, String value) {
        if (value.startsWith("int:")) {
            intent.putExtra(key, Integer.parseInt(value.substring(4)));
        } else if (value.startsWith("ints:")) {
            intent.putExtra(key, Arrays.stream(value.substring(5).split("/")).mapToInt(Integer::parseInt).toArray());
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * The view named name in the showing dialogs, the newest first, else on the screen; "name#n"
     * names the n-th such view (e.g. a list's second row's button).
     */
    private static View findOnScreen(String name, Activity activity) {
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(name);
        int[] left = {nth.matches() ? Integer.parseInt(nth.group(2)) : 1};
        name = nth.matches() ? nth.group(1) : name;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), name, activity, left) : null;
            if (view != null) {
                return view;
            }
        }
        return find(activity.getWindow().getDecorView(), name, activity, left);
    }

    /** Whether name is "%" and the name of the drawable resource the view's image (or background) came from. */
    private static boolean named(View view, String name) {
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        for (Drawable drawable : new Drawable[]{image, view.getBackground()}) {
            int id = drawable == null || !name.startsWith("%") ? 0 : shadowOf(drawable).getCreatedFromResId();
            if (id > 0 && name.equals("%" + view.getResources().getResourceEntryName(id))) {
                return true;
            }
        }
        return false;
    }

    /** Draws and lays the screen out again, as the next frames would: a side menu that slides open shows its rows. */
    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
    }

    /** The device's copy of a library inventory (db/NationalLibDb), as its download leaves it: stubs/device/national_lib_inventory.json. */
    private static void libraryInventory() throws Exception {
        org.json.JSONArray books = new JSONObject(new String(Files.readAllBytes(Paths.get(
                "stubs/device/national_lib_inventory.json")), StandardCharsets.UTF_8)).getJSONArray("books");
        SQLiteDatabase db = NationalLibDb.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 0; i < books.length(); i++) {
            ContentValues values = new ContentValues();
            for (java.util.Iterator<String> keys = books.getJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, books.getJSONObject(i).getString(key));
            }
            db.insert(NationalLibDb.TABLE, null, values);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
