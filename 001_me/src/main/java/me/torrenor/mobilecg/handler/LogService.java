/*
 * Captures the device log to a rotating file by running logcat as a child process. Creating the
 * singleton resolves the file handler and, when Constant.DEBUG_LOG is set, starts run on a new
 * thread. run builds the log path, lists running logcat processes with ps, kills them, and then
 * starts one logcat that writes filtered output to vcloud.log. onDestroy ends that process. The
 * protected getters supply the size, filter, folder and file name, and a subclass can override
 * them.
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
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.util.FileHandler;

public class LogService implements Runnable
{
	IFileHandler fileHandler;

	MainApp app;

	private static final String LOGCAT_CMD = "logcat ";
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private static final String TAG = "LogService";

	private static final String KILL_CMD = "kill";
	private static final String PS_CMD = "ps logcat";
	/**
	 * FILE_COUNT goes to logcat -n as the number of rotated files kept. FILE_SIZE goes to -r as
	 * the rotation size, which logcat reads in kilobytes.
	 */
	private static final String FILE_COUNT = "3";
	private static final String FILE_SIZE = "1024";
	private static final String FORMAT = "threadtime";
	public static final String LOG_FILE_NAME = "vcloud.log";
	/**
	 * Tag:priority pairs for logcat -s, which silences every tag not listed. Each listed tag shows
	 * messages at its level and above.
	 */
	private static final String FLITER = "VCloud:D cocos2d-x:D base_native:D HW_MEDIA_DEBUG:V DEBUG:I AndroidRuntime:E HWAudioManager:D VOIP:D Tug:D";

	private String mLogPath;

	/**
	 * The running logcat child. run starts one only while this is null, and onDestroy resets it so
	 * a later run can start again.
	 */
	Process proc = null;

	private final Runtime mRuntime = Runtime.getRuntime();

	private static LogService instance_;

	private LogService()
	{

	}

	public static LogService getInstance_()
	{
		if (instance_ == null)
		{
			return newInstance_();
		}
		else
			return instance_;
	}

	public static synchronized LogService newInstance_()
	{
		if (instance_ == null)
		{
			instance_ = new LogService();
			instance_.init_();
		}
		else
			return instance_;
		return instance_;
	}

	private void init_()
	{
		app = MainApp.getInstance();
		afterInject();
	}

	public void afterInject()
	{
		fileHandler = FileHandler.getInstance_(app);
		Log.d(TAG, "LogService init");

		if (Constant.DEBUG_LOG)
		{
			startWriteLog();
		}
	}

	@Override
	public void run()
	{
		mkLogDir();
		String[] ps = queryLogcat();
		// Logcat processes found by ps are killed first, so only the new process writes the log
		// file.
		killLogcat(ps);
		try
		{
			if (proc == null)
			{
				// buildCmd joins pieces with no separator, so each piece carries its own spaces.
				// The result reads "logcat  -v threadtime -f <path> -r1024 -n 3 -s VCloud:D ...",
				// with -r joined to its value.
				String cmd = buildCmd(LOGCAT_CMD, " -v ", FORMAT, " -f ", mLogPath, " -r", getFileSize(), " -n ", FILE_COUNT, " -s ", getFilter());
				Log.d(TAG, "run logcat " + cmd);
				proc = mRuntime.exec(cmd);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "start logcat error: ", e);
		}

	}

	protected String getFileSize()
	{
		return FILE_SIZE;
	}

	private void startWriteLog()
	{
		// run starts ps and kill and waits on them, so it runs off the caller's thread.
		Thread thr = new Thread(this);
		thr.start();
	}

	public void onDestroy()
	{
		Log.d(TAG, "logcat destroy");
		if (proc != null)
		{
			proc.destroy();
			proc = null;
		}
	}

	private void mkLogDir()
	{
		File logDir = new File(getLogFolder());
		if (!logDir.exists())
		{
			logDir.mkdirs();
		}

		// mLogPath must be set before run builds the logcat command, which is why run calls
		// mkLogDir first.
		File tmpLog = new File(logDir, getLogFileName());
		mLogPath = tmpLog.getAbsolutePath();
	}

	private static String[] parseLogCatIds(List<String> lines)
	{
		if (lines.size() == 0)
		{
			return EMPTY_STRING_ARRAY;
		}

		Pattern p = Pattern.compile("\\s+");
		List<String> pids = new ArrayList<String>(lines.size());
		String[] array = null;

		// The second column of each ps line is the pid
		for (String line : lines)
		{
			// A line such as "u0_a12   4321  1 ..." splits into ["u0_a12", "4321", "1", ...],
			// giving pid "4321".
			array = p.split(line);
			pids.add(array[1]);
		}

		return pids.toArray(new String[0]);
	}

	private void killLogcat(String[] ps)
	{
		if (ps.length > 0)
		{
			String cmd = buildKillCmd(ps);

			try
			{
				Process p = mRuntime.exec(cmd);
				try
				{
					// Waiting lets the kill finish before run starts the new logcat. An interrupt
					// is ignored, and the process is destroyed anyway.
					p.waitFor();
				}
				catch (InterruptedException e)
				{
				}
				p.destroy();
			}
			catch (IOException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private String[] queryLogcat()
	{
		Process p = null;

		try
		{
			// ps with the name argument lists only logcat processes, after one header line.
			p = mRuntime.exec(PS_CMD);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Query logcat error: ", e);
		}

		if (p == null)
		{
			return EMPTY_STRING_ARRAY;
		}

		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line = null;
		List<String> lines = new ArrayList<String>();
		try
		{
			// Skip the ps header line
			input.readLine();

			while ((line = input.readLine()) != null)
			{
				lines.add(line);
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "parse command line error: ", e);
		}
		finally
		{
			// The ps process and the reader are released whether or not reading succeeded. Lines
			// read before an IOException are still parsed.
			p.destroy();
			p = null;
			try
			{
				input.close();
			}
			catch (IOException e)
			{

			}
			input = null;
		}

		if (lines.size() == 0)
		{
			return EMPTY_STRING_ARRAY;
		}

		return parseLogCatIds(lines);
	}

	private static String buildKillCmd(String[] pids)
	{
		return buildCmdWithSpace(KILL_CMD, pids);
	}

	private static String buildCmdWithSpace(String cmd, String... args)
	{
		StringBuilder sb = new StringBuilder();
		char space = ' ';

		sb.append(cmd);
		for (String pid : args)
		{
			// For pids {"12", "34"} this yields "kill 12 34".
			sb.append(space).append(pid);
		}

		return sb.toString();
	}

	private static String buildCmd(String cmd, String... args)
	{
		StringBuilder sb = new StringBuilder();

		sb.append(cmd);
		for (String pid : args)
		{
			sb.append(pid);
		}

		return sb.toString();
	}

	protected String getFilter()
	{
		return FLITER;
	}

	protected String getLogFolder()
	{
		// The folder comes from the file handler's LOG directory, so fileHandler must be set, as
		// afterInject does, before run calls mkLogDir.
		return fileHandler.getFileDirByType(IFileHandler.DataDir.LOG);
	}

	protected String getLogFileName()
	{
		return LOG_FILE_NAME;
	}
}
