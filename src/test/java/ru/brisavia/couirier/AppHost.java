package ru.brisavia.couirier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.brisavia.couirier.api.CouirierApiRequestGetter;
import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.HttpClientSingleton;
import ru.brisavia.couirier.db.adapter.DBAdapterFactory;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;

/**
 * The host's part that Robolectric leaves out, as Android does it for the app: binds the real
 * CouirierApiService, runs each service the app starts, creates each activity the app starts (with
 * its lifecycle and results), and idles the main looper until the API replies, which come back from
 * real background threads, have been handled. The API stand-in must be running (with-server).
 */
public class AppHost extends ExternalResource {

    public static final String SAMPLE_PHONE = "79990000001";
    public static final String SAMPLE_PASSWORD = "courier1";

    private static final Path REQUEST_LOG = Paths.get("stubs/api-server/target/requests.log");

    public Application app;
    public CouirierApiService apiService;
    private final List<ActivityRecord> mActivities = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final List<HttpServer> mServers = new ArrayList<>();
    private int mStartId;

    private static class ActivityRecord {
        ActivityController<? extends Activity> controller;
        ActivityRecord caller;
        int requestCode;
    }

    @Override
    protected void before() {
        // The app's singletons outlive a test in Robolectric's class loader; the app starts afresh.
        ReflectionHelpers.setStaticField(HttpClientSingleton.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DBAdapterFactory.class, "SINGLETON", null);
        ReflectionHelpers.setStaticField(TimerSingleton.class, "sINSTANCE", null);
        ReflectionHelpers.setStaticField(CouirierApiRequestGetter.class, "sHostUri", null);
        app = RuntimeEnvironment.getApplication();
        apiService = Robolectric.buildService(CouirierApiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CouirierApiService.class), apiService.onBind(new Intent()));
    }

    @Override
    protected void after() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i).controller;
            controller.pause().stop().destroy();
        }
        mActivities.clear();
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        mServices.clear();
        for (HttpServer server : mServers) {
            server.stop(0);
        }
        if (TimerSingleton.getInstance().isTimerRunning()) {
            ReflectionHelpers.callInstanceMethod(TimerSingleton.getInstance(), "releaseTimer");
        }
    }

    /** Starts the app as a tap on its icon does: the manifest's launcher activity. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        app.startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    /** Signs in through the login screen with the sample courier; returns the screen reached. */
    public Activity signIn() {
        Activity login = launch();
        type(login, R.id.etPhoneNumber, SAMPLE_PHONE);
        type(login, R.id.etPassword, SAMPLE_PASSWORD);
        return click(login, R.id.btnLogin);
    }

    public void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public Activity click(Activity activity, int id) {
        return click(activity.findViewById(id));
    }

    public Activity click(View view) {
        // A Switch toggles on a click with no click listener of its own.
        if (!view.performClick() && !(view instanceof CompoundButton)) {
            throw new AssertionError("nothing handled the click on " + view);
        }
        settle();
        return top();
    }

    /** A tap on the dashboard's action bar Switch, which starts or stops work. */
    public Activity tapWorkSwitch(Activity dashboard) {
        return click(find(dashboard, Switch.class));
    }

    /** A tap on the order's row in the orders screen's list (its group opened first). */
    public Activity openOrder(Activity orders, int id) {
        ExpandableListView list = find(orders, ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildId(g, c) == id) {
                    list.performItemClick(adapter.getChildView(g, c, false, null, list),
                            list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), id);
                    settle();
                    return top();
                }
            }
        }
        throw new AssertionError("no row for order " + id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first shown view of the given type in the activity's window, action bar included. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity on top, the one the courier sees. */
    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mServices.get(new ComponentName(app, serviceClass));
        return controller == null ? null : (T) controller.get();
    }

    /** Runs what the app has asked for until the main looper, the app's threads and the host rest. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        long last = System.currentTimeMillis();
        int quiet = 0;
        // While a printer runs, rest spans two polls of its queue.
        while (quiet < (printerRunning() ? 15 : 3)) {
            long now = System.currentTimeMillis();
            if (now > deadline) {
                throw new AssertionError("the app did not come to rest");
            }
            // The app's clock runs with the real one, so frames and delayed messages come due.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            boolean acted = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
            acted |= runServices() | runActivities();
            quiet = acted || appThreadsBusy() ? 0 : quiet + 1;
            sleep(20);
        }
    }

    private boolean runServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            acted = true;
            ServiceController<? extends Service> controller = mServices.get(intent.getComponent());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                mServices.put(intent.getComponent(), controller);
            }
            controller.get().onStartCommand(intent, 0, ++mStartId);
        }
        for (ComponentName name : new ArrayList<>(mServices.keySet())) {
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
                mServices.remove(name).destroy();
                acted = true;
            }
        }
        return acted;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean runActivities() {
        boolean acted = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            acted = true;
            startActivity(started.intent, started.requestCode);
        }
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityRecord record = mActivities.get(i);
            if (record.controller.get().isFinishing()) {
                acted = true;
                finishActivity(record);
            }
        }
        return acted;
    }

    private void startActivity(Intent intent, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mActivities.isEmpty()) {
                ActivityRecord record = mActivities.remove(mActivities.size() - 1);
                record.controller.pause().stop().destroy();
            }
        }
        ActivityRecord record = new ActivityRecord();
        record.caller = mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        record.requestCode = requestCode;
        if (record.caller != null) {
            record.caller.controller.pause();
        }
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            record.controller = Robolectric.buildActivity(activityClass, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        mActivities.add(record);
        record.controller.setup();
        if (record.caller != null && !record.caller.controller.get().isFinishing()) {
            record.caller.controller.stop();
        }
    }

    private void finishActivity(ActivityRecord record) {
        boolean wasTop = mActivities.indexOf(record) == mActivities.size() - 1;
        mActivities.remove(record);
        record.controller.pause();
        ActivityRecord next = mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        if (record.caller != null && record.requestCode >= 0 && mActivities.contains(record.caller)) {
            ShadowActivity finished = shadowOf(record.controller.get());
            shadowOf(record.caller.controller.get()).callOnActivityResult(record.requestCode,
                    finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && next != null && !next.controller.get().isFinishing()) {
            next.controller.restart().resume();
        }
        record.controller.stop().destroy();
    }

    /**
     * A thread of the app's (an API request, a parser, the printer) is doing work right now, or
     * sleeps inside a method it called, waiting for something to come (not in its own run loop).
     */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = entry.getKey().getState();
            StackTraceElement frame = appFrame(entry.getValue(), "ru.brisavia.", "com.example.");
            if (entry.getKey() != Thread.currentThread() && frame != null && (state == Thread.State.RUNNABLE
                    || state == Thread.State.BLOCKED || (state == Thread.State.TIMED_WAITING && !frame.getMethodName().equals("run")))) {
                return true;
            }
        }
        return false;
    }

    /** A printer's queue takes a command on its next poll, 100 ms away. */
    private static boolean printerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (appFrame(stack, "ru.brisavia.qsprinter.") != null) {
                return true;
            }
        }
        return false;
    }

    /** The innermost frame of the stack in one of the packages, or null. */
    private static StackTraceElement appFrame(StackTraceElement[] stack, String... packages) {
        for (StackTraceElement frame : stack) {
            for (String name : packages) {
                if (frame.getClassName().startsWith(name)) {
                    return frame;
                }
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts a plain HTTP server on this machine that answers every request with the status and
     * body (none if empty); returns it as an API host for CouirierApiRequestGetter.setHost.
     */
    public String answering(int status, String body) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            mServers.add(server);
            return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Lines of the API stand-in's request log, one per request. */
    public static List<String> requestLog() {
        try {
            return Files.exists(REQUEST_LOG) ? Files.readAllLines(REQUEST_LOG, StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The requests logged since a count taken earlier with requestLog().size(). */
    public static List<String> requestsSince(int mark) {
        List<String> lines = requestLog();
        return lines.subList(Math.min(mark, lines.size()), lines.size());
    }
}
