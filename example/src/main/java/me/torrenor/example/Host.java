/*
 * Drives the SDK from text lines under Robolectric. The constructor sets up the shadows,
 * initializes CGSDKClientImpl with printing proxy listeners, logs in and starts the message
 * service. Robolectric's main looper is paused, so nothing the SDK posts runs until pump moves its
 * clock by the real time that has passed and starts any services the SDK asked for. await repeats
 * pump until a printed line matches. call splits a line into words, chooses the SDK or an action
 * object as the target, finds a method by name and argument count, and converts each word to its
 * parameter's type. Listener callbacks print themselves, and UI requests also drive the
 * CallActivity and the live show page.
 */
package me.torrenor.example;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.facebook.soloader.SoLoader;
import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.actions.LiveVideoActions;
import me.torrenor.mobilecg.actions.SceneActions;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.GroupContactRecord;
import me.torrenor.mobilecg.events.LiveStopEvent;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.SlideSceneHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.ChatViewEventListener;
import me.torrenor.mobilecg.sdk.LiveShowUILogicHandler;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.sdk.defaults.DefaultFileUploadHandler;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.viewinterfaces.IContactInfoView;
import me.torrenor.mobilecg.viewinterfaces.IGroupActionView;
import me.torrenor.mobilecg.viewinterfaces.IGroupsListView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: the host's part of the SDK (settings, handlers, listeners, login, message
 * service) under Robolectric, and one CGSDKClient call per line, "method arg1 arg2 ..." ("quoted
 * words" keep their spaces, null is null, enums go by name, String[] is comma separated, the SDK's
 * data classes are JSON). A line
 * "ContactsActions method args" or "GroupActions method args" calls that SDK action object of a
 * host page (its view prints its callbacks), "CallServiceHandler method args" the call service's,
 * "SlideSceneHandler method args" and "SceneActions method args" those of a host's slide page;
 * contacts and groups are given by id (arrays comma separated), an apply record as
 * "groupId:userId[:inviter]". It prints "-> result" for each call and
 * "<< callback(args)" for each listener callback.
 */
public class Host {

    /**
     * Matches either a quoted run (group 1, without the quotes) or a run of non-space characters
     * (group 2). For example, sendText "hi there" bob gives sendText, hi there, bob, and "" gives
     * an empty word.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final CGSDKClient sdk;
    private final Handler main;
    /**
     * Non-null only while a CallActivity is set up. closeCallPage clears it before tearing the
     * page down.
     */
    private ActivityController<CallActivity> callPage;
    /**
     * Written by showCallPage on whatever thread the SDK calls the listener from, and read on the
     * main looper by updateCallPage.
     */
    private volatile String callPageName;
    /**
     * One controller per service component. A second start of the same service goes to the
     * instance already created, as Android does.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and raised before each start, so the first start id is 1.
     */
    private int startId;

    /** What this host has printed: "-> result" for calls, "<< callback(args)" for listener callbacks. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Application app;
    private final ShadowLooper looper;
    /**
     * The last time pump moved the clock. It starts at construction, so the first pump also covers
     * the time spent on setup.
     */
    private long last = System.currentTimeMillis();
    /** The host page that the action objects report to. */
    private final Object view = listener(IContactInfoView.class, IGroupActionView.class, IGroupsListView.class);
    /** The groups that callbacks gave the host page (e.g. one it is not a member of), by id. */
    private final Map<String, DuduGroup> groupsShown = new ConcurrentHashMap<>();
    /** The host's live show page while one is open. */
    private LiveShowPage liveShowPage;

    /**
     * The host's part: settings pointing at the stand-in server, the handlers and listeners a
     * host sets, login of user with session, and the message service started.
     */
    public Host(String serverUrl, String user, String session) throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = new Handler(Looper.getMainLooper());
        looper = shadowOf(Looper.getMainLooper());
        // Alarms the SDK sets through AlarmManager then fire on their own as pump moves the clock
        // past them.
        ShadowAlarmManager.setAutoSchedule(true);
        // frames come as the clock moves on, at a display's rate, so a page's endless animation lets the looper idle
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        SoLoader.setInTestMode(); // Fresco's native part: Robolectric has none to load
        Constant.setServerUrlName(serverUrl);
        sdk = CGSDKClientImpl.getInstance();
        sdk.initialize(app, "1001");
        // Every listener is a printing proxy. The UILogicHandler and LiveShowUILogicHandler
        // proxies also open pages; see listener.
        sdk.setUiLogicHandler(listener(UILogicHandler.class));
        sdk.setFileUploadHandler(new DefaultFileUploadHandler());
        sdk.setCallListener(listener(CGSDKClient.CallListener.class));
        sdk.addMessageListener(listener(CGSDKClient.MessageListener.class));
        sdk.addMessageSendListener(listener(CGSDKClient.MessageSendListener.class));
        sdk.addSystemListener(listener(CGSDKClient.SystemListener.class));
        sdk.addChatViewEventListener(listener(ChatViewEventListener.class));
        sdk.setLiveShowListener(listener(CGSDKClient.LiveShowListener.class));
        sdk.setLiveShowUILogicHandler(listener(LiveShowUILogicHandler.class));
        if (Boolean.getBoolean("host.log")) { // an app asks for the SDK's log before its message service starts
            sdk.logSetting(true, false, false);
        }
        sdk.handleLoginFromThirdPartener(user, session, user, "");
        sdk.startMessageService();
        // Runs what login and startMessageService posted, and starts the services they requested,
        // before the constructor returns.
        pump();
    }

    public CGSDKClient sdk() {
        return sdk;
    }

    /**
     * Runs the main looper with its clock moved on by the real time that has passed, and gives
     * the services the SDK started their start (Robolectric's main looper is paused).
     */
    public void pump() throws Exception {
        long now = System.currentTimeMillis();
        // If 250 ms have passed since the last pump, the clock moves 250 ms and every task due
        // within that window runs.
        looper.idleFor(Duration.ofMillis(now - last));
        last = now;
        // A page that called finish, for example on CloseLiveViewEvent, is torn down here, as
        // Android would destroy it.
        if (callPage != null && callPage.get().isFinishing()) {
            closeCallPage(); // Android destroys a page that has finished
        }
        // Runs after the looper, so services started by the tasks that just ran are created and
        // started within the same pump.
        runStartedServices(app);
    }

    /** Pumps until something printed contains text, or timeoutMs has passed; true if it was printed. */
    public boolean await(String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            // printed holds every line since construction, so text printed before await was called
            // also matches. The lock is needed because iterating a synchronized list is not
            // synchronized by itself.
            synchronized (printed) {
                for (String line : printed) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            // Lets real time pass, so the next pump moves the looper's clock on.
            Thread.sleep(10);
        }
        return false;
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Android's part for the services that the SDK starts: create each once, then deliver each start. */
    @SuppressWarnings("unchecked")
    private void runStartedServices(Application app) throws ClassNotFoundException {
        // Takes each startService intent recorded by Robolectric until none is left. The service
        // class is loaded by the component's name, so an unknown class throws
        // ClassNotFoundException out of pump.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service = Robolectric.buildService(type, intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** One CGSDKClient call, "method arg1 arg2 ...", by name and argument count; prints and returns what it gives. */
    public String call(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        // The line must hold at least one word; remove(0) on an empty list throws
        // IndexOutOfBoundsException.
        String name = words.remove(0);
        Object target = sdk;
        // A capitalized first word followed by more words chooses an action object; anything else
        // calls the SDK. For example, GroupActions getGroups calls getGroups on the object from
        // me.torrenor.mobilecg.actions.GroupActions.getInstance_(app, view).
        if (Character.isUpperCase(name.charAt(0)) && !words.isEmpty()) {
            try {
                // The three named classes have their own getInstance_. Any other name is looked up
                // in the actions package and must have a static getInstance_(Context, Object),
                // which gets the application and the view proxy.
                target = name.equals("CallServiceHandler") ? CallServiceHandler.getInstance_()
                        : name.equals("SlideSceneHandler") ? SlideSceneHandler.getInstance_(app)
                        : name.equals("SceneActions") ? SceneActions.getInstance_(app)
                        : Class.forName("me.torrenor.mobilecg.actions." + name)
                                .getMethod("getInstance_", Context.class, Object.class).invoke(null, app, view);
                name = words.remove(0);
            } catch (ReflectiveOperationException e) {
                print("!! no " + name + ": " + e);
                return "!! no " + name;
            }
        }
        Exception failure = null;
        // The SDK is searched through the CGSDKClient interface only; other targets through all
        // public methods of their class. Overloads with the same name and count are tried in
        // getMethods order, and the first whose words all convert is invoked.
        for (Method method : (target == sdk ? CGSDKClient.class : target.getClass()).getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != words.size()) {
                continue;
            }
            Object[] args = new Object[words.size()];
            try {
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(words.get(i), method.getParameterTypes()[i]);
                }
            } catch (Exception e) {
                // A word that does not convert moves on to the next overload. The last such error
                // is shown if none fits.
                failure = e;
                continue;
            }
            try {
                Object result = method.invoke(target, args);
                String shown = "-> " + (method.getReturnType() == void.class ? "void" : format(result));
                print(shown);
                return shown;
            } catch (InvocationTargetException | IllegalAccessException e) {
                // InvocationTargetException wraps the called method's own exception; unwrapping it
                // prints that exception instead of the wrapper.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                print("!! " + cause);
                cause.printStackTrace();
                return "!! " + cause;
            }
        }
        // For example, a one-word call of a method that takes two parameters prints "!! no login
        // with 1 arguments".
        String shown = "!! no " + name + " with " + words.size() + " arguments" + (failure == null ? "" : ": " + failure);
        print(shown);
        return shown;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String arg, Class<?> type) throws Exception {
        // "null" works only for reference types. For int, long or boolean it goes on to parsing
        // and fails, so that overload is skipped.
        if (arg.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == String.class) {
            return arg;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf turns any word other than "true" into false. Rejecting other words
            // lets a call try the next overload instead of passing false silently.
            if (!arg.equals("true") && !arg.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + arg);
            }
            return Boolean.valueOf(arg);
        } else if (type.isEnum()) {
            // Needs the constant's exact name; Enum.valueOf throws IllegalArgumentException for
            // any other word.
            return Enum.valueOf((Class) type, arg);
        } else if (type == String[].class) {
            // "" gives an empty array, because splitting "" would give one empty element. "a,b"
            // gives {a, b}.
            return arg.isEmpty() ? new String[0] : arg.split(",");
        } else if (type == DuduContact.class) {
            return UserHandler.getInstance_(app).getUserInfo(arg);
        } else if (type == DuduContact[].class) {
            String[] ids = arg.isEmpty() ? new String[0] : arg.split(",");
            DuduContact[] contacts = new DuduContact[ids.length];
            for (int i = 0; i < ids.length; i++) {
                contacts[i] = UserHandler.getInstance_(app).getUserInfo(ids[i]);
            }
            return contacts;
        } else if (type == DuduGroup.class) {
            // Tries the SDK's group cache first, then a group that an earlier callback passed to
            // the host.
            DuduGroup group = GroupCacheManager.getInstance_(app).getDuduGroup(arg);
            return group != null ? group : groupsShown.get(arg);
        } else if (type == GroupContactRecord.class) {
            // "g1:u2" gives an empty inviter; "g1:u2:u3" gives inviter u3. A word without a colon
            // throws here, and call treats that as a failed conversion.
            String[] ids = arg.split(":");
            return DBHandler.getInstance_(app).getGroupContactRecord(ids[0], ids[1], ids.length > 2 ? ids[2] : "");
        }
        // Any other type needs a public constructor taking one String; if there is none, the word
        // is read as JSON.
        try {
            return type.getConstructor(String.class).newInstance(arg); // e.g. org.json.JSONObject
        } catch (NoSuchMethodException e) {
            return JsonProxy.fromJson(arg, type); // a data class of the SDK, e.g. UserDefineMsgData, as JSON
        }
    }

    private static String format(Object value) {
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }

    /**
     * A listener that prints each callback; as the UILogicHandler it also opens, switches and
     * closes the call page, and marks the chat that a chat page would show (the host has none).
     */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type, Class<?>... more) {
        // The first type supplies the class loader and the name that toString returns.
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, method, args) -> {
            switch (method.getName()) {
                // equals and hashCode go by identity, so the proxy can be put into and taken out
                // of the SDK's listener collections. These three methods return at once, without
                // printing.
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                // The four page requests set the CallActivity page (null closes it), then go on to
                // print like any other callback.
                case "showVideoCallingPage":
                    showCallPage(CallActivity.CALLING);
                    break;
                case "showVideoIncomingPage":
                    showCallPage(CallActivity.INCOMING);
                    break;
                case "showVideoLivingPage":
                    showCallPage(CallActivity.LIVING);
                    break;
                case "closeLiveView":
                    showCallPage(null);
                    break;
                case "showSingleChatPage": // the chat page marks the chat it shows
                    SystemStatus.getInstance_().setChatting((String) args[0]);
                    SystemStatus.getInstance_().setChattingGroup(null);
                    break;
                case "showGroupChatPage":
                    SystemStatus.getInstance_().setChattingGroup((String) args[0]);
                    SystemStatus.getInstance_().setChatting(null);
                    break;
                case "startLiveShow":
                    // startLiveShow's second argument is read as the orientation, with the anchor
                    // role and a new room. playLiveShow watches the room named by its first
                    // argument, in vertical orientation.
                    openLiveShow(null, LiveState.ANCHOR, (Integer) args[1]);
                    break;
                case "playLiveShow":
                    openLiveShow((String) args[0], LiveState.AUDIENCE, LiveState.VERTICAL);
                    break;
                default:
            }
            // Every DuduGroup argument is remembered by id, so a later line can name that group
            // even when the SDK's cache does not hold it.
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof DuduGroup) {
                    groupsShown.put(((DuduGroup) arg).getGroupId(), (DuduGroup) arg);
                }
            }
            // Only void callbacks are printed. Every callback gets null as its return value.
            if (method.getReturnType() == void.class) {
                String list = args == null ? "" : Arrays.stream(args).map(Host::format).collect(Collectors.joining(", "));
                print("<< " + method.getName() + "(" + list + ")");
            }
            return null;
        });
    }

    /**
     * The host's live show page: as anchor in its own chat room (created once, printed as
     * "<< liveShowRoom(id)"), or watching the given room; the SDK's call service does the rest.
     */
    private void openLiveShow(String room, int role, int orientation) {
        // Only the newest page stays registered, so only it hears LiveStopEvent.
        if (liveShowPage != null) {
            EventBus.getDefault().unregister(liveShowPage);
        }
        liveShowPage = new LiveShowPage();
        EventBus.getDefault().register(liveShowPage);
        // The room setup runs on its own thread, so the listener callback returns at once and the
        // setup does not wait for the main looper.
        new Thread(() -> {
            String id = room != null ? room : LiveVideoActions.getInstance(app).createChatRoom();
            LiveState live = LiveState.getInstance();
            // LiveState gets the room, role and orientation before the call service starts,
            // because the call service's states, such as StateLivingVideoHandler, read the room
            // from LiveState.
            live.setChatRoomId(id);
            live.setRole(role);
            live.setOrientation(orientation);
            print("<< liveShowRoom(" + id + ")");
            if (room == null) {
                CallServiceHandler.getInstance_().startLiveVideoCall();
            } else {
                CallServiceHandler.getInstance_().joinLiveVideo(id);
            }
        }, "live-show").start();
    }

    /** The live show page's part: when the show ends, it says so and leaves the show. */
    public class LiveShowPage {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLiveStop(LiveStopEvent event) {
            // Unregistering first means a second LiveStopEvent leaves the page alone. The page is
            // an inner class so that it can reach print and sdk.
            EventBus.getDefault().unregister(this);
            print("<< liveShowStopped(" + LiveState.getInstance().getChatRoomId() + ")");
            sdk.closeLiveShow();
        }
    }

    /** The call page to show (null: none); the main looper brings the CallActivity in line with it. */
    private void showCallPage(String page) {
        callPageName = page;
        // The activity is touched only on the main looper, and only when pump runs it. Each posted
        // update reads the latest name, so the last request before a pump wins.
        main.post(this::updateCallPage);
    }

    private void updateCallPage() {
        String page = callPageName;
        // A page that is no longer wanted, or has already finished, is closed. If a page is still
        // wanted, a fresh CallActivity is built below.
        if (callPage != null && (page == null || callPage.get().isFinishing())) {
            closeCallPage();
        }
        if (page != null) {
            if (callPage == null) {
                // set before setup(), which runs the main looper and so may come back here
                callPage = Robolectric.buildActivity(CallActivity.class);
                callPage.setup();
            }
            // show also sends LIVE_READY, once for every switch.
            callPage.get().show(page);
        }
    }

    private void closeCallPage() {
        ActivityController<CallActivity> closing = callPage;
        // The field is cleared before pause, stop and destroy run, so anything those steps trigger
        // finds no open page.
        callPage = null;
        closing.pause().stop().destroy();
        print("<< callPageClosed()");
    }
}
