package com.tm.monitoring;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.tm.time.Clock;
import com.tm.device.network.NetworkStatsReader;
import com.tm.device2.DeviceInfo;
import com.tm.storage.time.TimeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-uid received and sent byte counts. The source depends on the SDK level: /proc/uid_stat on
 * API 18, TrafficStats below N when network stats are off, otherwise cached NetworkStats
 * summaries.
 */
public class TrafficStatsCollector
{
	public static SparseArray<Long>				rxBytesByUid				= new SparseArray<Long>();

	public static SparseArray<Long>				txBytesByUid				= new SparseArray<Long>();

	public static long							lastUpdate					= 0L;

	public final static Lock					lock						= new ReentrantLock();

	/**
	 * Returns the received bytes per application. If received data is not
	 * supported -1 will be returned!
	 * 
	 * @param uid
	 *            The application's unique id.
	 * @return The number of bytes received.
	 */
	public static Long getRxBytes(int uid)
	{
		return getRxBytesAt(uid, Clock.now());
	}

	/**
	 * Returns the received bytes per application. If received data is not
	 * supported -1 will be returned!
	 * 
	 * @param uid
	 *            The application's unique id.
	 * @return The number of bytes received.
	 */
	public static Long getRxBytesAt(int uid, long t)
	{
		return getBytes(uid, t, true);
	}

	/**
	 * Returns the sent bytes per application. If sent data is not supported -1
	 * will be returned!
	 * 
	 * @param uid
	 *            The application's unique id.
	 * @return The number of sent bytes.
	 */
	public static Long getTxBytes(int uid)
	{
		return getTxBytesAt(uid, Clock.now());
	}

	/**
	 * Returns the sent bytes per application. If sent data is not supported -1
	 * will be returned!
	 * 
	 * @param uid
	 *            The application's unique id.
	 * @return The number of sent bytes.
	 */
	public static Long getTxBytesAt(int uid, long t)
	{
		return getBytes(uid, t, false);
	}

	/**
	 * Returns -1 when the chosen source has no value for the uid.
	 */
	public static Long getBytes(int uid, long t, boolean isRcv)
	{
		Long nb = -1L;
		if (DeviceInfo.getSdkVersion() == Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			nb = isRcv ? getRxBytesFromProc(uid, t) : getTxBytesFromProc(uid, t);
		}
		else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.N && !Monitor.getPermissionChecker().shouldRequest(false))
		{
			nb = isRcv ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
		}
		else
		{
			nb = isRcv ? getCachedRxBytes(uid, t) : getCachedTxBytes(uid, t);
		}
		return nb;
	}

	public static Long getCachedRxBytes(int uid, long t)
	{
		refreshIfStale(t);
		// -1 when the uid had no bucket in the last summary. Read under the lock, so a refresh
		// running in another thread is waited for.
		lock.lock();
		try
		{
			return rxBytesByUid.get(uid, -1L);
		}
		finally
		{
			lock.unlock();
		}
	}

	public static Long getCachedTxBytes(int uid, long t)
	{
		refreshIfStale(t);
		lock.lock();
		try
		{
			return txBytesByUid.get(uid, -1L);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Refreshes only when t is more than 2000 ms away from the last refresh, in either direction.
	 * For example, with lastUpdate 10000, t 11500 reuses the cache and t 12001 refreshes. Calls
	 * that fail tryLock return at once and read the maps once the running refresh has filled them.
	 */
	public static void refreshIfStale(long t)
	{
		// Skip the refresh if another thread is already refreshing.
		if (lock.tryLock())
		{
			try
			{
				if (Math.abs(t - lastUpdate) > 2000)
				{
					// Set before the query, so a query that throws is not retried until another
					// 2000 ms have passed.
					lastUpdate = t;
					refreshNetworkStats();
				}
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void refreshNetworkStats()
	{
		if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M && Monitor.getPermissionChecker().isGranted())
		{
			final long now = Clock.now();
			final long endTime = TimeFormatter.getEndTime(now);
			final long startTime = TimeFormatter.getStartTime(now);
			final String subscriberId = DeviceInfo.getSimInfo().getSubscriberId();
			try
			{
				NetworkStatsReader networkStatsManager = DeviceInfo.getNetworkStatsReader();
				// Fresh maps, so counts from the previous refresh are dropped rather than added
				// to.
				rxBytesByUid = new SparseArray<Long>();
				txBytesByUid = new SparseArray<Long>();
				NetworkStats networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
				if (networkStats != null)
				{
					accumulateBuckets(networkStats);
					networkStats.close();
				}
				// The Wi-Fi summary goes into the same maps, so each uid ends up with its mobile
				// plus Wi-Fi total.
				networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, "", startTime, endTime);
				if (networkStats != null)
				{
					accumulateBuckets(networkStats);
					networkStats.close();
				}
			}
			catch (Exception e)
			{
				Monitor.logException(e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void accumulateBuckets(NetworkStats networkStats)
	{
		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
		while (networkStats != null && networkStats.hasNextBucket())
		{
			boolean getNext = networkStats.getNextBucket(bucket);
			// Negative uids are folded onto their absolute value and share that key.
			int uid = Math.abs(bucket.getUid());
			// The bucket is only read when getNextBucket filled it.
			if (getNext)
			{
				addBytes(rxBytesByUid, uid, bucket.getRxBytes());
				addBytes(txBytesByUid, uid, bucket.getTxBytes());
			}
		}
	}

	/**
	 * Sums byte counts per uid; for example, 100 and then 50 for the same uid gives 150.
	 */
	public static void addBytes(SparseArray<Long> sparseArray, int uid, long toAdd)
	{
		if (sparseArray.indexOfKey(uid) < 0)
		{
			sparseArray.append(uid, toAdd);
		}
		else
		{
			sparseArray.put(uid, sparseArray.get(uid, 0L) + toAdd);
		}
	}

	/** Last time at which we read the received bytes */
	public static long							rxSampleTime				= 0;

	/** Last time at which we read the transmitted bytes */
	public static long							txSampleTime				= 0;

	/**
	 * Returns the bytes that were received by an app.
	 * 
	 * @return The number of received bytes by the application.
	 */
	public static Long getRxBytesFromProc(int uid, long t)
	{
		// All files are read again only when t changes, so several uids queried with the same t
		// share one read.
		if (rxSampleTime != t)
		{
			rxBytesByUid = readRcvFiles();
			rxSampleTime = t;
		}
		return rxBytesByUid.get(uid, -1L);
	}

	/**
	 * Returns the bytes that were sent by an app.
	 * 
	 * @return The number sent bytes by the application.
	 */
	public static Long getTxBytesFromProc(int uid, long time)
	{
		if (txSampleTime != time)
		{
			txBytesByUid = readSndFiles();
			txSampleTime = time;
		}
		return txBytesByUid.get(uid, -1L);
	}

	/**
	 * Channels stay open between samples and are keyed by the uid parsed from the directory name.
	 */
	public static SparseArray<FileChannel>	rcvChannels	= null;

	public static SparseArray<FileChannel>	sndChannels	= null;

	/**
	 * Open the files and close the previously opened ones. We work with
	 * FileChannels to speed things up.
	 */
	public static void openProcFiles()
	{
		// list() returns null when the directory does not exist; both channel maps then end up
		// null.
		String[] uidDirs = (new File("/proc/uid_stat/")).list();
		SparseArray<FileChannel> tmpRcvChannels = null;
		SparseArray<FileChannel> tmpSndChannels = null;
		if (uidDirs != null)
		{
			tmpRcvChannels = new SparseArray<FileChannel>(uidDirs.length);
			tmpSndChannels = new SparseArray<FileChannel>(uidDirs.length);
			for (String uidDir : uidDirs)
			{
				// A failing uid is logged and skipped. If only tcp_snd fails, the uid still has a
				// receive channel, so the two maps can hold different keys.
				try
				{
					File rcvFile = new File(new File("/proc/uid_stat/" + uidDir), "tcp_rcv");
					FileChannel rcv = (new FileInputStream(rcvFile)).getChannel();
					tmpRcvChannels.append(Integer.parseInt(uidDir), rcv);
					File sndFile = new File(new File("/proc/uid_stat/" + uidDir), "tcp_snd");
					FileChannel snd = (new FileInputStream(sndFile)).getChannel();
					tmpSndChannels.append(Integer.parseInt(uidDir), snd);
				}
				catch (Exception e)
				{
					Monitor.logException(e);
				}
			}
		}
		// The new channels are opened before the old ones are closed and replaced.
		closeProcFiles();
		rcvChannels = tmpRcvChannels;
		sndChannels = tmpSndChannels;
	}

	/**
	 * Close the /proc/uid_stat files.
	 */
	public static void closeProcFiles()
	{
		// The field is cleared first so that readers do not pick up channels that are about to
		// close.
		SparseArray<FileChannel> tmpRcvChannels = rcvChannels;
		rcvChannels = null;
		int i = 0;
		if (tmpRcvChannels != null)
		{
			for (i = 0; i < tmpRcvChannels.size(); i++)
			{
				try
				{
					FileChannel channel = tmpRcvChannels.valueAt(i);
					if (channel != null)
					{
						channel.close();
					}
				}
				catch (Exception exc)
				{
					Monitor.logException(exc);
				}
			}
		}
		SparseArray<FileChannel> tmpSndChannels = sndChannels;
		sndChannels = null;
		if (tmpSndChannels != null)
		{
			for (i = 0; i < tmpSndChannels.size(); i++)
			{
				try
				{
					FileChannel channel = tmpSndChannels.valueAt(i);
					if (channel != null)
					{
						channel.close();
					}
				}
				catch (Exception e)
				{
					Monitor.logException(e);
				}
			}
		}
	}

	/**
	 * Read the files.
	 */
	public static SparseArray<Long> readRcvFiles()
	{
		// 20 bytes holds the largest long, 19 digits, plus the trailing newline.
		ByteBuffer readBuffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> rcvStats = new SparseArray<Long>();
		// Channels are opened only when none are held. Uid directories created later are not
		// picked up while any channel is open.
		if (rcvChannels == null || rcvChannels.size() == 0)
		{
			openProcFiles();
		}
		SparseArray<FileChannel> channels = rcvChannels;
		if (channels != null)
		{
			for (int i = 0; i < channels.size(); i++)
			{
				try
				{
					FileChannel fileChannel = channels.valueAt(i);
					if (fileChannel != null && fileChannel.isOpen())
					{
						// Rewinds so that each sample reads the current counter from the start of
						// the file.
						fileChannel.position(0);
						int nrBytes = fileChannel.read(readBuffer);
						// nrBytes - 1 drops the trailing newline; for example, "12345\n" reads 6
						// bytes and parses to 12345.
						long value = Long.parseLong(new String(readBuffer.array(), 0, nrBytes - 1));
						((Buffer) readBuffer).clear();
						rcvStats.put(channels.keyAt(i), value);
					}
				}
				catch (IOException e)
				{
					Monitor.logException(e);
				}
			}
		}
		return rcvStats;
	}

	/**
	 * Read the files.
	 */
	public static SparseArray<Long> readSndFiles()
	{
		// Same as readRcvFiles, but for tcp_snd.
		ByteBuffer readBuffer = ByteBuffer.allocateDirect(20);
		SparseArray<Long> sndStats = new SparseArray<Long>();
		if (sndChannels == null || sndChannels.size() == 0)
		{
			openProcFiles();
		}
		SparseArray<FileChannel> channels = sndChannels;
		if (channels != null)
		{
			for (int i = 0; i < channels.size(); i++)
			{
				try
				{
					FileChannel fileChannel = channels.valueAt(i);
					if (fileChannel != null && fileChannel.isOpen())
					{
						// Rewinds so that each sample reads the current counter from the start of
						// the file.
						fileChannel.position(0);
						int nrBytes = fileChannel.read(readBuffer);
						// make sure that we remove the last character '\n'
						long value = Long.parseLong(new String(readBuffer.array(), 0, nrBytes - 1));
						((Buffer) readBuffer).clear();
						sndStats.put(channels.keyAt(i), value);
					}
				}
				catch (IOException exc)
				{
					Monitor.logException(exc);
				}
			}
		}
		return sndStats;
	}

}
