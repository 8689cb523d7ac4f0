package common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import app.audio.AudioRouteManager;
import app.audio.PluginEventEmitter;

import background.BlockingTask;

import share.MediaReceiver;

import chat.dissent.mobile.MainActivity;
import chat.dissent.mobile.phone.RouteArgs;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import components.Component;
import components.ComponentTask;

import executors.ExecutorHolder;
import executors.SerialTaskExecutor;

import kotlin.io.FilesKt;

import futures.FutureState;

import handlers.ProviderHandler;

import inject.ValueProvider;

import providers.DeferredProvider;
import providers.LazyProviderSet;

import kotlin.Unit;

import scheduling.FutureCompleter;
import scheduling.TaskFuture;
import scheduling.ThreadSettings;

import kotlin.io.CloseableKt;
import app.routing.RouteHistory;

import tasks.CompletionSource;

import kotlin.text.StringsKt;
import kotlin.io.ByteStreamsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several small tasks, chosen by taskType, on a target with an argument
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int taskType;
    public final Object argument;

    public TaskRunnable(int taskType, Object target, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }

    @Override public final void run() {
        try {
            switch (this.taskType) {
                case 0: {
                    final FontLoadCallback callback = (FontLoadCallback) this.target;
                    final Typeface typeface = (Typeface) this.argument;
                    callback.onTypefaceLoaded(typeface);
                    return;
                }


                case 1: {
                    final ExecutorHolder holder = (ExecutorHolder) this.target;
                    final Component component = (Component) this.argument;
                    holder.executor.execute(new ComponentTask(component, holder));
                    return;
                }


                case 2: {
                    Context context = (Context) this.target;
                    Intent intent = (Intent) this.argument;
                    Intrinsics.checkNotNull(context);
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action == null || !(action.equals("android.intent.action.SEND") || action.equals("android.intent.action.SEND_MULTIPLE"))) {
                        return;
                    }
                    ArrayList uris = new ArrayList();
                    if (action.equals("android.intent.action.SEND")) {
                        Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                        if (uri != null) {
                            uris.add(uri);
                        }
                    } else {
                        ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                        if (streams != null) {
                            uris.addAll(streams);
                        }
                    }
                    // Clear files left from earlier shares; whether that succeeded is not used
                    File shareDir = new File(context.getCacheDir(), "share");
                    Iterator files = FilesKt.walkBottomUp(shareDir).iterator();
                    boolean cleared = true;
                    while (files.hasNext()) {
                        File oldFile = (File) files.next();
                        if (!oldFile.delete() && oldFile.exists()) {
                            cleared = false;
                        }
                    }
                    File targetDir = new File(context.getCacheDir(), "share/" + System.currentTimeMillis());
                    targetDir.mkdirs();
                    JSONArray filesJson = new JSONArray();
                    Set<String> usedNames = new LinkedHashSet<>();
                    long totalBytes = 0;
                    for (Uri sharedUri : (List<Uri>) CollectionsKt.take(uris, 20)) {
                        String displayName = null;
                        try {
                            Cursor cursor = context.getContentResolver().query(sharedUri, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        displayName = cursor.getString(0);
                                    }
                                } catch (Throwable error) {
                                    try {
                                        throw error;
                                    } catch (Throwable rethrown) {
                                        CloseableKt.closeFinally(cursor, error);
                                        throw rethrown;
                                    }
                                }
                                cursor.close();
                            }
                        } catch (Exception unused) {
                            displayName = null;
                        }
                        String baseName = displayName == null ? "shared" : displayName;
                        // Replace path separators and NUL so the name stays inside the target folder
                        Pattern pattern = Pattern.compile("[/\\\\\u0000]");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        String sanitized = pattern.matcher(baseName).replaceAll("_");
                        Intrinsics.checkNotNullExpressionValue(sanitized, "replaceAll(...)");
                        // Drop leading dots
                        int length = sanitized.length();
                        int index = 0;
                        CharSequence trimmed;
                        while (true) {
                            if (index >= length) {
                                trimmed = "";
                                break;
                            }
                            char charAt = sanitized.charAt(index);
                            char[] delimiters = new char[1];
                            delimiters[0] = '.';
                            int match = 0;
                            while (true) {
                                if (match >= 1) {
                                    match = -1;
                                    break;
                                } else if (charAt == delimiters[match]) {
                                    break;
                                } else {
                                    match++;
                                }
                            }
                            boolean isDelimiter = match >= 0;
                            if (!isDelimiter) {
                                trimmed = sanitized.subSequence(index, sanitized.length());
                                break;
                            }
                            index++;
                        }
                        String truncated = StringsKt.take(trimmed.toString(), 120);
                        String fileName = StringsKt.isBlank(truncated) ? "shared" : truncated;
                        if (!usedNames.add(fileName)) {
                            fileName = usedNames.size() + "-" + fileName;
                            usedNames.add(fileName);
                        }
                        File targetFile = new File(targetDir, fileName);
                        Long copiedBytes = null;
                        try {
                            InputStream input = context.getContentResolver().openInputStream(sharedUri);
                            if (input != null) {
                                try {
                                    FileOutputStream output = new FileOutputStream(targetFile);
                                    long copied;
                                    try {
                                        copied = ByteStreamsKt.copyTo(input, output, 8192);
                                    } catch (Throwable error) {
                                        try {
                                            throw error;
                                        } catch (Throwable rethrown) {
                                            CloseableKt.closeFinally(output, error);
                                            throw rethrown;
                                        }
                                    }
                                    output.close();
                                    copiedBytes = copied;
                                } catch (Throwable error) {
                                    try {
                                        throw error;
                                    } catch (Throwable rethrown) {
                                        CloseableKt.closeFinally(input, error);
                                        throw rethrown;
                                    }
                                }
                                input.close();
                            }
                        } catch (Exception unused) {
                            copiedBytes = null;
                        }
                        if (copiedBytes != null) {
                            totalBytes += copiedBytes.longValue();
                            // Stop once the shared files exceed 500 MiB in total
                            if (totalBytes > 524288000) {
                                targetFile.delete();
                                break;
                            }
                            JSONObject entry = new JSONObject().put("path", targetFile.getAbsolutePath()).put("name", fileName);
                            String type = context.getContentResolver().getType(sharedUri);
                            if (type == null) {
                                type = "application/octet-stream";
                            }
                            filesJson.put(entry.put("mime", type));
                        }
                    }
                    ArrayList texts = new ArrayList();
                    for (Object part : CollectionsKt.listOfNotNull(new String[]{intent.getStringExtra("android.intent.extra.SUBJECT"), intent.getStringExtra("android.intent.extra.TEXT")})) {
                        Intrinsics.checkNotNull((String) part);
                        if (!StringsKt.isBlank((String) part)) {
                            texts.add(part);
                        }
                    }
                    String text = CollectionsKt.joinToString(CollectionsKt.toList(new LinkedHashSet(texts)), "\n", "", "", -1, "...", null);
                    intent.setAction("android.intent.action.MAIN");
                    if (filesJson.length() != 0 || !StringsKt.isBlank(text)) {
                        JSONObject payload = new JSONObject().put("files", filesJson).put("text", text);
                        PluginEventEmitter pluginEventEmitter = MediaReceiver.listener;
                        Unit unit = null;
                        if (pluginEventEmitter != null) {
                            Intrinsics.checkNotNull(payload);
                            pluginEventEmitter.invoke(payload);
                            unit = Unit.INSTANCE;
                        }
                        // Without a listener yet, keep the share until one asks for it
                        if (unit == null) {
                            MediaReceiver.pending = payload;
                        }
                    }
                    return;
                }

                case 3: {
                    WebView webView = (WebView) this.target;
                    String url = (String) this.argument;
                    Intrinsics.checkNotNullParameter(webView, "$view");
                    Intrinsics.checkNotNullParameter(url, "$it");
                    webView.loadUrl(url);
                    return;
                }

                case 4: {
                    JobService jobService = (JobInfoSchedulerService) this.target;
                    JobParameters jobParameters = (JobParameters) this.argument;
                    jobService.jobFinished(jobParameters, false);
                    return;
                }

                case 5: {
                    SerialTaskExecutor serialExecutor = (SerialTaskExecutor) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    serialExecutor.getClass();
                    try {
                        runnable.run();
                        return;
                    } finally {
                        serialExecutor.scheduleNext();
                    }
                }

                case 6: {
                    DeferredProvider deferredProvider = (DeferredProvider) this.target;
                    ValueProvider valueProvider = (ValueProvider) this.argument;
                    if (deferredProvider.delegate != DeferredProvider.EMPTY) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    ProviderHandler handler;
                    synchronized (deferredProvider) {
                        handler = deferredProvider.handler;
                        deferredProvider.handler = null;
                        deferredProvider.delegate = valueProvider;
                    }
                    handler.getClass();
                    return;
                }

                case 7: {
                    LazyProviderSet providerSet = (LazyProviderSet) this.target;
                    ValueProvider valueProvider = (ValueProvider) this.argument;
                    synchronized (providerSet) {
                        if (providerSet.values == null) {
                            providerSet.providers.add(valueProvider);
                        } else {
                            providerSet.values.add(valueProvider.get());
                        }
                    }
                    return;
                }

                case 8: {
                    ThreadSettings settings = (ThreadSettings) this.target;
                    Runnable runnable = (Runnable) this.argument;
                    android.os.Process.setThreadPriority(settings.priority);
                    StrictMode.ThreadPolicy threadPolicy = settings.threadPolicy;
                    if (threadPolicy != null) {
                        StrictMode.setThreadPolicy(threadPolicy);
                    }
                    runnable.run();
                    return;
                }

                case 9: {
                    Callable callable = (Callable) this.target;
                    FutureCompleter completer = (FutureCompleter) this.argument;
                    try {
                        Object result = callable.call();
                        TaskFuture taskFuture = (TaskFuture) completer.future;
                        if (result == null) {
                            result = FutureState.NULL_VALUE;
                        }
                        if (FutureState.ATOMIC.casValue(taskFuture, null, result)) {
                            FutureState.complete(taskFuture);
                        }
                    } catch (Exception e) {
                        completer.setException(e);
                    }
                    return;
                }

                case 10: {
                    Invoke invoke = (Invoke) this.target;
                    RouteArgs routeArgs = (RouteArgs) this.argument;
                    Intrinsics.checkNotNullParameter(routeArgs, "$a");
                    String route = routeArgs.getRoute();
                    Intrinsics.checkNotNullParameter(route, "kind");
                    RouteHistory routeRequest = AudioRouteManager.routeHistory;
                    routeRequest.current = route;
                    routeRequest.previous = null;
                    AudioRouteManager.attempts = 0;
                    if (AudioRouteManager.active) {
                        AudioRouteManager.applyRoute();
                    }
                    JSObject status = AudioRouteManager.buildRouteStatus();
                    AudioRouteManager.notifyListener();
                    invoke.resolve(status);
                    return;
                }

                case 11: {
                    FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
                    CompletionSource completionSource = (CompletionSource) this.argument;
                    try {
                        completionSource.setResult(firebaseMessaging.a());
                    } catch (Exception e) {
                        completionSource.task.setException(e);
                    }
                    return;
                }

                default: {
                    BlockingTask blockingTask = (BlockingTask) this.target;
                    CompletionSource completionSource = (CompletionSource) this.argument;
                    try {
                        completionSource.setResult(blockingTask.compute());
                    } catch (Exception e) {
                        completionSource.task.setException(e);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions such as JSONException pass through run() unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
