/*
 * Page console (stand-in for the app's uni-app pages, which are not part of this project): runs the
 * app under Robolectric, the Android host here, and plays the pages' part one line at a time.
 *
 *   launch [<JSON extras> | mipush <content>]   start MainActivity from its launch intent (again: a new intent)
 *   WCLModule.<method> <JSON args…>             call that @UniJSMethod; a callback parameter prints
 *                                               "callback <method>: <JSON>" each time it is invoked
 *   resume                                      the page goes to the background and comes back
 *   close                                       the page closes (MainActivity finishes and is destroyed)
 *   wait <ms>                                   let time pass: main looper and background threads run
 *   device <…>                                  the device's part, each a Robolectric shadow call:
 *     storage grant|revoke   all-files access        permission <NAME> [deny]   a runtime permission
 *     network on|off         the active network      location <lat> <lon> <accuracy>   a GPS fix
 *     call 0|1|2             the call state          bluetooth on|off   a connected headset
 *     app <package>          install a map app that answers geo: intents
 *     battery ignore|optimize   battery optimisation for this app
 *     mic silence|tone <hz>  what the microphone hears
 *     push mi|vivo|huawei|honor token <token>          the maker's push SDK (a host that cannot be
 *     push mi|vivo|huawei|honor|oppo message <JSON>    had) hands the app a token or a pass-through
 *                            message through the receiver or service that the manifest declares for it
 *
 * After each line it prints what the screen shows: new or changed notifications (channel, title,
 * text), toasts, dialogs, and the activities and services started. An activity of this app that a
 * call starts is opened, and its result goes back to its starter when it finishes. A service of this
 * app that a call starts is created and started; one that a call binds is created and bound by
 * Robolectric itself (robolectric.bindRealServices, set by PageConsole and the tests' build) and
 * destroyed when its last client unbinds.
 */
package pageconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;
import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.taltarex.uniplugin.AppProxy;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.JsonCallback;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Pages {
    /** The device's AAC codecs are plain pass-throughs; AudioRecordService reads are at most this big. */
    private static final int CODEC_BUFFER = 8192;
    private static final int MIC_SAMPLE_RATE = 44100;
    /** The microphone hands over one 1024-sample frame at a time, as fast as it records it. */
    private static final int MIC_PERIOD_BYTES = 2048;

    private final PrintStream out;
    private final Application app;
    private ActivityController<? extends Activity> main;
    private final List<Child> children = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private final Set<Object> bound = new HashSet<>();
    private int startId;
    private final Map<String, String> notifications = new HashMap<>();
    private int toastsSeen;
    private int dialogsSeen;
    private int logsSeen;
    private String wakeLockState;
    private volatile double micToneHz;

    private static final class Child {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity parent;

        Child(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity parent) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.parent = parent;
        }
    }

    public Pages(PrintStream out) {
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        installDeviceCodecs();
        ShadowEnvironment.addExternalDir("emulated");
        setAllFilesAccess(false);
        ShadowAudioRecord.setSourceProvider(record -> new PacedMic());
        ShadowMediaPlayer.setMediaInfoProvider(Pages::adtsMediaInfo);
        out.println("app started: " + app.getPackageName() + " (" + app.getClass().getName() + ")");
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            out.println("notification channel: " + channel.getId() + " " + channel.getName()
                    + (channel.getSound() != null ? " sound=" + channel.getSound() : ""));
        }
        out.println("module configs: " + new Gson().toJson(AppProxy.Companion.getModuleConfig(app)));
        report();
    }

    /** Runs one console line and prints what the screen shows afterwards. */
    public void line(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "launch":
                    launch(line.substring(6).trim());
                    break;
                case "wait":
                    waitFor(Long.parseLong(words[1]));
                    break;
                case "device":
                    device(words, line);
                    break;
                case "resume":
                    ensureLaunched();
                    // A real move to the background would also stop the activity and later restart
                    // it. Here it is only paused and resumed, so onStop and onRestart do not run.
                    main.pause().resume();
                    break;
                case "close":
                    closePage();
                    break;
                default:
                    ensureLaunched();
                    call(line);
            }
        } catch (InvocationTargetException e) {
            out.println("error: " + e.getCause());
            if (Boolean.getBoolean("console.trace")) e.getCause().printStackTrace(out);
        } catch (Exception e) {
            out.println("error: " + e);
        }
        settle();
    }

    public void close() {
        out.println("end");
    }

    /** The page that the app's launcher activity shows. */
    public Activity page() {
        ensureLaunched();
        return main.get();
    }

    private void ensureLaunched() {
        if (main == null) {
            try {
                launch("");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void launch(String extras) throws JSONException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras.startsWith("mipush ")) {
            MiPushMessage message = new MiPushMessage();
            message.setContent(extras.substring(7).trim());
            intent.putExtra("key_message", message);
        } else if (!extras.isEmpty()) {
            stringMap(extras).forEach(intent::putExtra);
        }
        if (main != null) {
            main.newIntent(intent);
            main.pause().resume();
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            main = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (UniModule module : modules()) {
            out.println("page module: " + module.getClass().getSimpleName());
        }
    }

    /** The page closes; a later line that needs it launches it again. */
    private void closePage() {
        if (main == null) {
            return;
        }
        main.get().finish();
        main.pause().stop().destroy();
        out.println("activity finished: " + main.get().getClass().getSimpleName());
        main = null;
    }

    private List<UniModule> modules() {
        return ((PandoraEntry) main.get()).getModules();
    }

    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        int dot = target.indexOf('.');
        if (dot < 0) {
            out.println("unknown line: " + line);
            return;
        }
        String moduleName = target.substring(0, dot);
        String methodName = target.substring(dot + 1);
        UniModule module = null;
        for (UniModule m : modules()) {
            if (m.getClass().getSimpleName().equals(moduleName)) {
                module = m;
            }
        }
        Method method = null;
        if (module != null) {
            for (Method m : module.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                    method = m;
                }
            }
        }
        if (method == null) {
            out.println("unknown method: " + target);
            return;
        }
        List<Object> values = new ArrayList<>();
        JSONTokener tokener = new JSONTokener(space < 0 ? "" : line.substring(space + 1));
        while (tokener.nextClean() != 0) {
            tokener.back();
            values.add(tokener.nextValue());
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = new JsonCallback(json -> out.println("callback " + methodName + ": " + json));
            } else if (next < values.size()) {
                args[i] = convert(values.get(next++), types[i]);
            } else {
                out.println("missing argument " + (next + 1) + " for " + target);
                return;
            }
        }
        if (next < values.size()) {
            out.println("too many arguments for " + target);
            return;
        }
        Object result = method.invoke(module, args);
        if (method.getReturnType() != void.class) {
            out.println("returned: " + result);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return value;
        }
        return value == JSONObject.NULL ? null : value.toString();
    }

    /** Lets ms pass in steps: the main looper's clock and the real one, for the background threads. */
    public void waitFor(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(Math.min(10, left));
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(10, left), TimeUnit.MILLISECONDS);
            runComponents();
        }
        report();
    }

    private void device(String[] w, String line) throws Exception {
        Context c = app;
        switch (w[1]) {
            case "storage":
                setAllFilesAccess("grant".equals(w[2]));
                break;
            case "permission":
                String permission = w[2].contains(".") ? w[2] : "android.permission." + w[2];
                if (w.length > 3 && "deny".equals(w[3])) {
                    shadowOf(app).denyPermissions(permission);
                } else {
                    shadowOf(app).grantPermissions(permission);
                }
                break;
            case "network":
                ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
                shadowOf(cm).setActiveNetworkInfo("on".equals(w[2]) ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "location":
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(w[2]));
                location.setLongitude(Double.parseDouble(w[3]));
                location.setAccuracy(Float.parseFloat(w[4]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(c.getSystemService(LocationManager.class)).simulateLocation(location);
                break;
            case "call":
                shadowOf(c.getSystemService(TelephonyManager.class)).setCallState(Integer.parseInt(w[2]));
                break;
            case "bluetooth":
                BluetoothAdapter adapter = c.getSystemService(BluetoothManager.class).getAdapter();
                boolean on = "on".equals(w[2]);
                shadowOf(adapter).setEnabled(on);
                shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                        on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
                break;
            case "app":
                ComponentName map = new ComponentName(w[2], w[2] + ".MapActivity");
                shadowOf(c.getPackageManager()).addActivityIfNotPresent(map);
                IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataScheme("geo");
                shadowOf(c.getPackageManager()).addIntentFilterForActivity(map, filter);
                break;
            case "battery":
                shadowOf(c.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(c.getPackageName(),
                        "ignore".equals(w[2]));
                break;
            case "mic":
                micToneHz = "tone".equals(w[2]) ? Double.parseDouble(w[3]) : 0;
                break;
            case "push":
                vendorPush(w[2], w[3], line.split("\\s+", 5)[4]);
                break;
            default:
                out.println("unknown device line: " + String.join(" ", w));
        }
    }

    /**
     * The maker's push SDK hands the app a token or a pass-through message, calling the receiver or
     * service that the manifest declares for that SDK's action as the SDK does.
     */
    private void vendorPush(String maker, String kind, String value) throws Exception {
        boolean token = "token".equals(kind);
        switch (maker + (token ? " token" : " message")) {
            case "mi token":
                receiver("com.xiaomi.mipush.RECEIVE_MESSAGE", PushMessageReceiver.class).onReceiveRegisterResult(app,
                        new MiPushCommandMessage("register", 0, Collections.singletonList(value), null));
                break;
            case "mi message":
                MiPushMessage message = new MiPushMessage();
                message.setContent(value);
                receiver("com.xiaomi.mipush.RECEIVE_MESSAGE", PushMessageReceiver.class).onNotificationMessageArrived(app, message);
                break;
            case "vivo token":
                receiver("com.vivo.pushclient.action.RECEIVE", OpenClientPushMessageReceiver.class).onReceiveRegId(app, value);
                break;
            case "vivo message":
                receiver("com.vivo.pushclient.action.RECEIVE", OpenClientPushMessageReceiver.class)
                        .onForegroundMessageArrived(new UPSNotificationMessage(stringMap(value)));
                break;
            case "huawei token":
            case "huawei message":
                ServiceController<? extends Service> huawei = service("com.huawei.push.action.MESSAGING_EVENT");
                if (token) {
                    ((HmsMessageService) huawei.get()).onNewToken(value);
                } else {
                    ((HmsMessageService) huawei.get()).onMessageReceived(new RemoteMessage(stringMap(value)));
                }
                huawei.destroy();
                break;
            case "honor token":
            case "honor message":
                ServiceController<? extends Service> honor = service("com.hihonor.push.action.MESSAGING_EVENT");
                if (token) {
                    ((HonorMessageService) honor.get()).onNewToken(value);
                } else {
                    ((HonorMessageService) honor.get()).onMessageReceived(new HonorPushDataMsg(value));
                }
                honor.destroy();
                break;
            case "oppo message":
                ServiceController<? extends Service> oppo = service("com.heytap.msp.push.RECEIVE_MCS_MESSAGE");
                ((DataMessageCallbackService) oppo.get()).processMessage(oppo.get(), new DataMessage(value));
                oppo.destroy();
                break;
            default:
                out.println("unknown device line: device push " + maker + " " + kind);
        }
    }

    /** A new instance of the app's receiver for this action, as Android makes one for each broadcast. */
    private <T> T receiver(String action, Class<T> type) throws ReflectiveOperationException {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent(action).setPackage(app.getPackageName()), 0);
        // Only the first receiver that resolves for the action gets the call, whereas Android
        // delivers a broadcast to every matching receiver. An action that no receiver declares
        // throws IndexOutOfBoundsException, which line() prints as an error.
        return type.cast(Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor().newInstance());
    }

    /** The app's service for this action, created as Android creates it. */
    private ServiceController<? extends Service> service(String action) throws ClassNotFoundException {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        return Robolectric.buildService(Class.forName(found.serviceInfo.name).asSubclass(Service.class), intent).create();
    }

    /** A JSON object's values, each as a string. */
    private static Map<String, String> stringMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key).toString());
        }
        return map;
    }

    /** Like a device, all-files access is off until the user grants it on the settings screen. */
    private void setAllFilesAccess(boolean granted) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Runs what the line set going, then prints the screen. */
    private void settle() {
        for (int round = 0; round < 3; round++) {
            runComponents();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void runComponents() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = bindServices() | startServices() | openActivities() | closeActivities();
        }
    }

    private boolean startServices() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            any = true;
            if (intent.getComponent() != null && boundRecords().containsKey(intent.getComponent())) {
                continue; // Robolectric lists a bind among the started services too
            }
            out.println("service started: " + describe(intent));
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            // Unlike Android, a start aimed at another package's service, or one with no
            // component, is only printed and never run.
            if (name == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> controller = started.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    out.println("no such service: " + name);
                    continue;
                }
            }
            started.put(name, controller);
            // Start ids come from one counter shared by all services, so a service may see ids 1
            // then 3 if another was started in between. Android counts each service's starts on
            // its own.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            any = true;
            out.println("service stopped: " + describe(intent));
            ServiceController<? extends Service> controller = intent.getComponent() == null ? null
                    : started.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        return any;
    }

    /** Reports the services that Robolectric bound or destroyed after their last unbind. */
    private boolean bindServices() {
        Set<?> now = new HashSet<>(boundRecords().keySet());
        boolean any = false;
        for (Object component : now) {
            if (bound.add(component)) {
                out.println("service bound: " + ((ComponentName) component).getClassName());
                any = true;
            }
        }
        for (Iterator<Object> it = bound.iterator(); it.hasNext(); ) {
            Object component = it.next();
            if (!now.contains(component)) {
                it.remove();
                out.println("service unbound: " + ((ComponentName) component).getClassName());
                any = true;
            }
        }
        return any;
    }

    /** Robolectric's records of the services it bound for real, by component. */
    private static Map<?, ?> boundRecords() {
        try {
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Field services = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            services.setAccessible(true);
            Object real = services.get(instrumentation);
            Field records = real.getClass().getDeclaredField("records");
            records.setAccessible(true);
            return (Map<?, ?>) records.get(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean openActivities() {
        if (main == null) {
            return false;
        }
        boolean any = false;
        ShadowActivity shadow = shadowOf(main.get());
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            any = true;
            Intent intent = started.intent;
            out.println("activity started: " + describe(intent)
                    + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            ComponentName component = intent.getComponent();
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    children.add(new Child(Robolectric.buildActivity(cls, intent).setup(), intent, started.requestCode, main.get()));
                    out.println("activity opened: " + cls.getSimpleName());
                } catch (ClassNotFoundException e) {
                    out.println("no such activity: " + component.getClassName());
                }
            }
        }
        return any;
    }

    private boolean closeActivities() {
        boolean any = false;
        for (Iterator<Child> it = children.iterator(); it.hasNext(); ) {
            Child child = it.next();
            Activity activity = child.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            any = true;
            it.remove();
            int resultCode = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            child.controller.pause().stop().destroy();
            out.println("activity finished: " + activity.getClass().getSimpleName() + " result " + resultCode);
            if (child.requestCode >= 0) {
                shadowOf(child.parent).receiveResult(child.intent, resultCode, data);
            }
        }
        return any;
    }

    /** Prints what changed on the screen since the last report. */
    private synchronized void report() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.type >= android.util.Log.INFO) {
                out.println("log " + item.tag + ": " + item.msg);
            }
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<String, String> now = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            Bundle extras = n.extras;
            String text = "[" + n.getChannelId() + "] " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.bigContentView != null ? " (custom layout)" : "");
            String key = sbn.getTag() + ":" + sbn.getId();
            now.put(key, text);
            if (!text.equals(notifications.get(key))) {
                out.println("notification " + sbn.getId() + ": " + text);
            }
        }
        for (Map.Entry<String, String> e : notifications.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                out.println("notification removed: " + e.getValue());
            }
        }
        notifications.clear();
        notifications.putAll(now);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        String lock = wakeLock != null && wakeLock.isHeld() ? "held (" + shadowOf(wakeLock).getTag() + ")" : "released";
        if (wakeLock != null && !lock.equals(wakeLockState)) {
            out.println("wake lock " + lock);
        }
        wakeLockState = wakeLock == null ? null : lock;
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            View view = toast.getView();
            out.println("toast: " + (view instanceof TextView ? ((TextView) view).getText() : toastText(toast)));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            List<String> texts = new ArrayList<>();
            if (dialog.getWindow() != null) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
            out.println("dialog: " + String.join(" | ", texts));
        }
    }

    /** A plain text toast keeps its text only in its shadow. */
    private static String toastText(Toast toast) {
        try {
            java.lang.reflect.Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(shadowOf(toast));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getAction() != null) {
            s.append(intent.getAction()).append(' ');
        }
        if (intent.getData() != null) {
            s.append(intent.getData()).append(' ');
        }
        if (intent.getComponent() != null) {
            s.append(intent.getComponent().getClassName()).append(' ');
        }
        return s.toString().trim();
    }

    /** The device's AAC encoder and decoder: pass-throughs with buffers big enough for the app's reads. */
    private static void installDeviceCodecs() {
        // A real AAC encoder turns PCM into compressed frames and a decoder does the reverse. Here
        // each codec copies its input buffer to the output unchanged, so what goes in comes out
        // byte for byte, with CODEC_BUFFER (8192) bytes each way.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(CODEC_BUFFER, CODEC_BUFFER,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addDecoder("device.aac.decoder", passThrough); // players open it by name
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "device.aac.encoder" : "device.aac.decoder")
                    .setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setIsEncoder(encoder)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                            .build())
                    .build());
        }
    }

    /** The device's media player knows an ADTS AAC file's duration; it cannot open anything else. */
    private static ShadowMediaPlayer.MediaInfo adtsMediaInfo(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            byte[] data = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get((String) path.get(source)));
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
            long micros = 0;
            for (int at = 0; at + 7 <= data.length; ) {
                if ((data[at] & 0xFF) != 0xFF || (data[at + 1] & 0xF0) != 0xF0) {
                    return null;
                }
                int length = ((data[at + 3] & 0x03) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xE0) >> 5);
                // Unlike a real player, which reads the stream itself, the duration here only
                // counts ADTS frames of 1024 samples, at the rate the header's index picks from
                // rates. For example, 44100 Hz gives 23219 µs a frame after integer division, so
                // 43 frames give 998 ms. A frame that fails the header check, or any error, gives
                // null, and the player reports no preparation delay.
                micros += 1024L * 1_000_000 / rates[Math.min((data[at + 2] >> 2) & 0x0F, rates.length - 1)];
                at += Math.max(length, 7);
            }
            return micros > 0 ? new ShadowMediaPlayer.MediaInfo((int) (micros / 1000), 0) : null;
        } catch (ReflectiveOperationException | java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** The microphone: 16-bit mono samples at 44.1 kHz, handed over no faster than they are recorded. */
    private final class PacedMic implements ShadowAudioRecord.AudioRecordSource {
        private final long startNanos = System.nanoTime();
        private long samples;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Android's AudioRecord returns from a blocking read only once the whole request is
            // filled. This read returns at most MIC_PERIOD_BYTES (2048 bytes, 1024 samples),
            // ignores isBlocking, and sleeps until those samples would have been recorded. For
            // example, the first 1024 samples are due 1024 * 10^9 / 44100 ns, about 23.2 ms, after
            // the source was made. An interrupt returns 0 bytes.
            int count = Math.min(sizeInBytes, MIC_PERIOD_BYTES) / 2;
            long due = startNanos + (samples + count) * 1_000_000_000L / MIC_SAMPLE_RATE;
            long sleep = due - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            for (int i = 0; i < count; i++, samples++) {
                short v = (short) (micToneHz > 0 ? 8000 * Math.sin(2 * Math.PI * micToneHz * samples / MIC_SAMPLE_RATE) : 0);
                audioData[offsetInBytes + 2 * i] = (byte) v;
                audioData[offsetInBytes + 2 * i + 1] = (byte) (v >> 8);
            }
            return count * 2;
        }
    }
}
