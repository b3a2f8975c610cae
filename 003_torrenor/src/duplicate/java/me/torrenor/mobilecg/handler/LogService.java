/*
 * Keeps a logcat process running that writes filtered device logs into a rotating set of files in
 * the app's log folder. The first getInstance_ or newInstance_ call builds the singleton, fetches
 * the file handler and starts a thread on run. That thread creates the folder, kills any logcat
 * processes that ps lists, then starts a new logcat with -v, -f, -r, -n and -s options. The
 * started process is kept in proc until onDestroy destroys it. The protected getters supply the
 * size, filter, folder and file name for the command.
 */
package me.torrenor.mobilecg.handler;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;

/**
 * 主要做抓取logcat日志信息，保存到本地文件的功能
 */
public class LogService implements Runnable {

    IFileHandler fileHandler;
    MainApp app;

    /**
     * Handle of the logcat process started by run. Null means none is held, and run starts one
     * only while it is null.
     */
    Process proc = null;
    private static final String LOGCAT_CMD = "logcat ";
    private final Runtime mRuntime = Runtime.getRuntime();

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final String TAG = "LogService";

    /**
     * logcat 相关命令
     */
    private static final String KILL_CMD = "kill";
    private static final String PS_CMD = "ps logcat";
    /**
     * FILE_COUNT goes to -n and FILE_SIZE to -r, so logcat rotates each file at 1024 kilobytes and
     * keeps 3 of them. FORMAT goes to -v.
     */
    private static final String FILE_COUNT = "3";
    private static final String FILE_SIZE = "1024";
    private static final String FORMAT = "threadtime";

    /**
     * log 文件名
     */
    public static final String LOG_FILE_NAME = "vcloud.log";

    /**
     * log 过虑规则
     */
    private static final String FLITER = "VCloud:D cocos2d-x:D base_native:D HW_MEDIA_DEBUG:V DEBUG:I AndroidRuntime:E HWAudioManager:D VOIP:D Tug:D";

    /**
     * 日志路径缓存变量
     */
    private String mLogPath;

    /**
     * Lazily built singleton. Creating it also starts the logging thread.
     */
    private static LogService instance_;

    private LogService() {
    }

    /**
     * This null check takes no lock. newInstance_ repeats it under the class lock, so init_ runs
     * for only one instance.
     */
    public static LogService getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }
        return instance_;
    }

    public static synchronized LogService newInstance_() {
        if (instance_ == null) {
            instance_ = new LogService();
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        app = MainApp.getInstance();
        afterInject();
    }

    /**
     * fileHandler must be set before startWriteLog. The thread's mkLogDir reads the log folder
     * through it.
     */
    public void afterInject() {
        fileHandler = FileHandler.getInstance_(app);
        Log.d(TAG, "LogService init");
        startWriteLog();
    }

    @Override
    public void run() {
        mkLogDir();
        String pids[] = queryLogcat();
        killLogcat(pids);
        // Skipped when proc already holds a process, so a second run does not start another logcat
        // until onDestroy clears proc.
        if (proc == null) {
            try {
                // buildCmd joins pieces with no separator, so each piece carries its own spaces.
                // With the defaults this gives "logcat  -v threadtime -f <path> -r1024 -n 3 -s
                // VCloud:D ...". Runtime.exec splits the string on whitespace, so the double space
                // is harmless. With -s, every tag not listed in the filter is silenced.
                String cmd = buildCmd(LOGCAT_CMD, " -v ", FORMAT, " -f ", mLogPath, " -r", getFileSize(),
                        " -n ", FILE_COUNT, " -s ", getFilter());
                Log.d(TAG, "run logcat " + cmd);
                proc = mRuntime.exec(cmd);
            } catch (IOException e) {
                Log.e(TAG, "start logcat error: ", e);
            }
        }
    }

    protected String getFileSize() {
        return FILE_SIZE;
    }

    private void startWriteLog() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Destroys the logcat process and clears proc, so a later run can start a new one.
     */
    public void onDestroy() {
        Log.d(TAG, "logcat destroy");
        if (null != proc) {
            proc.destroy();
            proc = null;
        }
    }

    private void mkLogDir() {
        final File logDir = new File(getLogFolder());
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        // mLogPath is set here, on the logging thread, before run reads it for -f.
        mLogPath = new File(logDir, getLogFileName()).getAbsolutePath();
    }

    /**
     * Splits each line on runs of whitespace and takes the second column as the PID, matching ps
     * rows that begin with the user and then the PID.
     */
    private static String[] parseLogCatIds(List<String> lines) {
        if (lines.size() == 0) {
            return EMPTY_STRING_ARRAY;
        }
        Pattern p = Pattern.compile("\\s+");
        List<String> pids = new ArrayList<String>(lines.size());
        for (String line : lines) {
            String[] array = p.split(line);
            pids.add(array[1]);
        }
        return pids.toArray(new String[0]);
    }

    /**
     * Sends one kill command listing every PID, such as "kill 1234 5678", and waits for it to
     * finish. An interrupt during the wait is ignored, and the process is still destroyed.
     */
    private void killLogcat(String[] pids) {
        if (pids.length > 0) {
            String killCmd = buildKillCmd(pids);
            Process p;
            try {
                p = mRuntime.exec(killCmd);
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                }
                p.destroy();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Runs "ps logcat" and returns the PIDs it lists. A failed start, a read error or empty output
     * each give an empty array, and then killLogcat does nothing.
     */
    private String[] queryLogcat() {
        Process p = null;
        try {
            p = mRuntime.exec(PS_CMD);
        } catch (IOException e) {
            Log.e(TAG, "Query logcat error: ", e);
        }
        if (p == null) {
            return EMPTY_STRING_ARRAY;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = null;
        List<String> lines = new ArrayList<String>();
        try {
            input.readLine(); // ignore first line
            while ((line = input.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "parse command line error: ", e);
        } finally {
            // The ps process and its reader are released in finally, so they are freed even when
            // reading fails.
            p.destroy();
            p = null;
            try {
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
        if (lines.size() == 0) {
            return EMPTY_STRING_ARRAY;
        }
        return parseLogCatIds(lines);
    }

    private static String buildKillCmd(String[] pids) {
        return buildCmdWithSpace(KILL_CMD, pids);
    }

    /**
     * Puts one space before each argument, while buildCmd below adds none.
     */
    private static String buildCmdWithSpace(String cmd, String... args) {
        StringBuilder sb = new StringBuilder();
        final char space = ' ';
        sb.append(cmd);
        for (String pid : args) {
            sb.append(space).append(pid);
        }
        return sb.toString();
    }

    private static String buildCmd(String cmd, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(cmd);
        for (String pid : args) {
            sb.append(pid);
        }
        return sb.toString();
    }

    protected String getFilter() {
        return FLITER;
    }

    protected String getLogFolder() {
        return fileHandler.getFileDirByType(IFileHandler.DataDir.LOG);
    }

    protected String getLogFileName() {
        return LOG_FILE_NAME;
    }
}
