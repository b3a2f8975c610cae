package me.torrenor.example;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.ChatViewEventListener;
import me.torrenor.mobilecg.sdk.UILogicHandler;
import me.torrenor.mobilecg.sdk.defaults.DefaultFileUploadHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * One host session under Robolectric (run by ExampleHost): the host's part of the SDK (settings,
 * handlers, listeners, login, message service), then one CGSDKClient call per input line,
 * "method arg1 arg2 ..." ("quoted words" keep their spaces, null is null, enums go by name,
 * String[] is comma separated). It prints "-> result" for each call and "<< callback(args)" for
 * each listener callback. The main looper's clock follows real time, and alarms fire when due.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    private static final String END = "\u0000";
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private CGSDKClient sdk;
    private Handler main;
    private ActivityController<CallActivity> callPage;
    private volatile String callPageName;
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void session() throws Exception {
        String user = System.getProperty("host.user");
        Application app = RuntimeEnvironment.getApplication();
        main = new Handler(Looper.getMainLooper());
        ShadowAlarmManager.setAutoSchedule(true);

        Constant.setServerUrlName(System.getProperty("cg.server", "http://127.0.0.1:7300"));
        sdk = CGSDKClientImpl.getInstance();
        sdk.initialize(app, "1001");
        sdk.setUiLogicHandler(listener(UILogicHandler.class));
        sdk.setFileUploadHandler(new DefaultFileUploadHandler());
        sdk.setCallListener(listener(CGSDKClient.CallListener.class));
        sdk.addMessageListener(listener(CGSDKClient.MessageListener.class));
        sdk.addMessageSendListener(listener(CGSDKClient.MessageSendListener.class));
        sdk.addSystemListener(listener(CGSDKClient.SystemListener.class));
        sdk.addChatViewEventListener(listener(ChatViewEventListener.class));
        sdk.setLiveShowListener(listener(CGSDKClient.LiveShowListener.class));
        sdk.handleLoginFromThirdPartener(user, System.getProperty("host.session"), user, "");
        sdk.startMessageService();
        System.out.println("host " + user + " ready");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        // Robolectric's main looper is paused: it runs here, between input lines, with its clock
        // moved on by the real time that has passed.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        for (String line = ""; !END.equals(line); line = lines.poll(10, TimeUnit.MILLISECONDS)) {
            if (line != null && !line.trim().isEmpty()) {
                call(line.trim());
            }
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
            runStartedServices(app);
        }
    }

    /** Android's part for the services that the SDK starts: create each once, then deliver each start. */
    @SuppressWarnings("unchecked")
    private void runStartedServices(Application app) throws ClassNotFoundException {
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

    private void call(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.remove(0);
        Exception failure = null;
        for (Method method : CGSDKClient.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != words.size()) {
                continue;
            }
            Object[] args = new Object[words.size()];
            try {
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(words.get(i), method.getParameterTypes()[i]);
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            try {
                Object result = method.invoke(sdk, args);
                System.out.println("-> " + (method.getReturnType() == void.class ? "void" : format(result)));
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("!! " + cause);
                cause.printStackTrace();
            }
            return;
        }
        System.out.println("!! no " + name + " with " + words.size() + " arguments" + (failure == null ? "" : ": " + failure));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String arg, Class<?> type) throws Exception {
        if (arg.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == String.class) {
            return arg;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + arg);
            }
            return Boolean.valueOf(arg);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, arg);
        } else if (type == String[].class) {
            return arg.isEmpty() ? new String[0] : arg.split(",");
        }
        return type.getConstructor(String.class).newInstance(arg); // e.g. org.json.JSONObject
    }

    private static String format(Object value) {
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }

    /**
     * A listener that prints each callback; as the UILogicHandler it also opens, switches and
     * closes the call page (the host has no chat page of its own).
     */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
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
                default:
            }
            if (method.getReturnType() == void.class) {
                String list = args == null ? "" : Arrays.stream(args).map(HostSession::format).collect(Collectors.joining(", "));
                System.out.println("<< " + method.getName() + "(" + list + ")");
            }
            return null;
        });
    }

    /** The call page to show (null: none); the main looper brings the CallActivity in line with it. */
    private void showCallPage(String page) {
        callPageName = page;
        main.post(this::updateCallPage);
    }

    private void updateCallPage() {
        String page = callPageName;
        if (page == null && callPage != null) {
            ActivityController<CallActivity> closing = callPage;
            callPage = null;
            closing.pause().stop().destroy();
        } else if (page != null) {
            if (callPage == null) {
                // set before setup(), which runs the main looper and so may come back here
                callPage = Robolectric.buildActivity(CallActivity.class);
                callPage.setup();
            }
            callPage.get().show(page);
        }
    }
}
