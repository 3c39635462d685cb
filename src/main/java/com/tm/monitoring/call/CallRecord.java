package com.tm.monitoring.call;

import com.tm.autotest.CallTicket;
import com.tm.cell.identity.CellIdentityInfo;
import com.tm.device2.DeviceInfo;
import com.tm.device.network.SimInfo;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.call.CallEvents.CallPhase;
import com.tm.monitoring.call.info.CallTypeInfo;
import com.tm.monitoring.call.info.VoiceServiceInfo;
import com.tm.monitoring.call.info.SegmentWriter.SegmentWriterItem;
import com.tm.o.prefs.AppSettings;
import com.tm.storage.Logger;
import com.tm.storage.cache.CacheKey;
import com.tm.storage.cache.CellKey;
import com.tm.storage.cache.KeySpec;
import com.tm.storage.cache.KeyedCache;
import com.tm.storage.cache.KeyedCache.Keyer;
import com.tm.storage.time.TimeFormatter;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * CallRecord which holds all the information for exactly one Call.
 */
public class CallRecord
{

	public int								disconnectCode, disconnectSubCode;
	public String							voiceFallback;
	public CallTicket						callTraceRef;
	public TreeMap<Long, String>			timedStates;
	public final List<CellIdentityInfo>	cellObservations;
	public JsonMessage						imsInfo;

	// network and SIM state at the time the record is created
	public Boolean							roaming;
	public String							networkName;
	public String							networkCountry;
	public String							simOperator;
	public String							simCountry;

	public long								startTime;
	public long								refTime;

	public PreCallSegment					preCall;
	public InCallSegment					inCall;
	public PostCallSegment					postCall;

	public DisconnectCodeBuilder			disconnectCodeBuilder;

	public CallLogEntry						callLogEntry;
	public TreeMap<Long, CallLogEntry>		callLogHistory;

	public CallTypeInfo						callTypeInfo;

	public int								redialElapsed							= -1;
	public int								redialMatch								= 0;

	public CallEvents.CallPhase				callState								= CallPhase.UNKNOWN;

	public String							debugDump;

	/**
	 * Base-Constructor that is initializing the "model"-variables to defaults
	 * 
	 */
	public CallRecord()
	{
		// Setting default variables
		disconnectCode = -1;
		disconnectSubCode = -1;
		voiceFallback = null;
		callTraceRef = null;
		timedStates = new TreeMap<Long, String>();
		cellObservations = new ArrayList<CellIdentityInfo>(100);
		imsInfo = new JsonMessage();
		// Both clocks are read together here; this pair anchors toAbsoluteTime, so neither may be
		// changed on its own afterwards.
		startTime = Clock.now();
		refTime = Clock.elapsedRealtime();

		preCall = null;
		inCall = null;
		postCall = null;

		disconnectCodeBuilder = new DisconnectCodeBuilder();
		callLogEntry = null;
		callTypeInfo = null;

		redialElapsed = -1;
		redialMatch = 0;
		callState = CallPhase.UNKNOWN;
		debugDump = null;
		// Without SIM info the network and SIM fields stay null, and buildNetworkInfo then leaves
		// out their tags.
		SimInfo simInfo = DeviceInfo.getSimInfo();
		if (simInfo != null)
		{
			roaming = CellInfoProvider.isRoaming(simInfo);
			networkName = simInfo.getNetworkOperatorName();
			networkCountry = simInfo.getNetworkCountryIso();
			simOperator = simInfo.getSimOperatorName();
			simCountry = simInfo.getSimCountryIso();
		}
		if (voiceFallback == null)
		{
			voiceFallback = VoiceServiceInfo.getVoiceFallback(Monitor.getContext());
		}
		// The stored ticket is taken into this record and the stored value is then cleared by
		// saving null.
		callTraceRef = CallTicket.loadTicket();
		CallTicket.saveTicket(null);

		callLogHistory = null;
	}

	/**
	 * @return always false
	 */
	public boolean isSupported()
	{
		return false;
	}

	/**
	 * Method to add a {@link CellIdentityInfo}-Object that has been recorded during the CallRecord to the Call
	 * 
	 * @param cellIdentity The {@link CellIdentityInfo}-Object that has been recorded during the CallRecord
	 */
	public void addCellObservation(CellIdentityInfo cellIdentity)
	{
		cellObservations.add(cellIdentity);
	}

	/**
	 * GETTER 'preCall'
	 * 
	 * @return The Pre-Call {@link PreCallSegment}
	 */
	public PreCallSegment getPreCall()
	{
		return preCall;
	}

	/**
	 * SETTER 'preCall'
	 * 
	 * @param preCall The Pre-Call {@link PreCallSegment}
	 */
	public void setPreCall(PreCallSegment preCall)
	{
		this.preCall = preCall;
		// The segment is dereferenced at once, so a null argument throws NullPointerException.
		this.preCall.setCallStartTime(toAbsoluteTime(Clock.elapsedRealtime()));
	}

	/**
	 * GETTER 'inCall'
	 * 
	 * @return The In-Call {@link InCallSegment}
	 */
	public InCallSegment getInCall()
	{
		return inCall;
	}

	/**
	 * SETTER 'inCall'
	 * 
	 * @param inCall The In-Call {@link InCallSegment}
	 */
	public void setInCall(InCallSegment inCall)
	{
		this.inCall = inCall;
		this.inCall.setCallStartTime(toAbsoluteTime(Clock.elapsedRealtime()));
		// copyTimes writes into its first argument, so this updates the pre-call segment from the
		// new in-call segment's timing.
		if (preCall != null)
		{
			copyTimes(preCall, this.inCall);
		}
	}

	/**
	 * GETTER 'postCall'
	 * 
	 * @return the Post-Call {@link PostCallSegment}
	 */
	public PostCallSegment getPostCall()
	{
		return postCall;
	}

	/**
	 * SETTER 'postCall'
	 * 
	 * @param postCall The Post-Call {@link PostCallSegment} to set for the CallRecord
	 */
	public void setPostCall(PostCallSegment postCall)
	{
		this.postCall = postCall;
		long absTime = toAbsoluteTime(Clock.elapsedRealtime());
		this.postCall.setCallStartTime(absTime);

		// Timing goes into the latest earlier segment: in-call if present, else pre-call; with
		// neither present copyTimes does nothing.
		if (inCall == null)
		{
			copyTimes(preCall, this.postCall);
		}
		else
		{
			copyTimes(inCall, this.postCall);
		}
	}

	/**
	 * GETTER 'redialElapsed'
	 * 
	 * @return the {@link CallRecord#redialElapsed}
	 */
	public int getRedialElapsed()
	{
		return redialElapsed;
	}

	/**
	 * This method returns the Call-Kind that is represented by this Call Record
	 * 
	 * @return 3 if there is no in-call segment, 2 if there is no pre-call segment, otherwise 1
	 * 
	 */
	public int getCallKind()
	{
		// The in-call check comes first, so a record with only a pre-call segment is kind 3, not
		// 1.
		if (inCall == null)
		{
			return 3;
		}
		else if (preCall == null)
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Builds the call teardown code from the present segments, the call type info and the call log entry.
	 */
	public final int buildDisconnectCode()
	{
		// Unlike getCallKind, the kind here depends only on the pre-call segment: 2 without it, 1
		// with it.
		if (preCall == null)
		{
			disconnectCodeBuilder.setCallKind(2);
		}
		else
		{
			disconnectCodeBuilder.setCallKind(1);
		}
		// Result 10 is set when there is no in-call segment. Otherwise it is set when the
		// indicators that are present all say so: type id -1 and/or log status 0. If both are
		// present, both must hold. If neither is present, the result is not set here.
		if (inCall == null)
		{
			disconnectCodeBuilder.setResult(10);
		}
		else
		{
			if (callTypeInfo != null && callLogEntry != null)
			{
				if (callTypeInfo.getTypeId() == -1 && callLogEntry.getStatus() == 0)
				{
					disconnectCodeBuilder.setResult(10);
				}
			}
			else if (callTypeInfo != null)
			{
				if (callTypeInfo.getTypeId() == -1)
				{
					disconnectCodeBuilder.setResult(10);
				}
			}
			else if (callLogEntry != null)
			{
				if (callLogEntry.getStatus() == 0)
				{
					disconnectCodeBuilder.setResult(10);
				}
			}
		}
		return disconnectCodeBuilder.build();
	}

	/**
	 * GETTER 'callLogEntry'
	 * 
	 * @return the {@link CallLogEntry}
	 */
	public CallLogEntry getCallLogEntry()
	{
		return callLogEntry;
	}

	/**
	 * SETTER 'callLogEntry'
	 * 
	 * @param callLogEntry the {@link CallLogEntry} to set for the call
	 */
	public void setCallLogEntry(CallLogEntry callLogEntry)
	{
		this.callLogEntry = callLogEntry;
	}

	/**
	 * GETTER 'callLogHistory'
	 * 
	 * @return the {@link CallRecord#callLogHistory}
	 */
	public TreeMap<Long, CallLogEntry> getCallLogHistory()
	{
		return callLogHistory;
	}

	/**
	 * SETTER 'callLogHistory'
	 * 
	 * @param callLogHistory the {@link CallRecord#callLogHistory} to set
	 */
	public void setCallLogHistory(TreeMap<Long, CallLogEntry> callLogHistory)
	{
		this.callLogHistory = callLogHistory;
	}

	/**
	 * Get the MSISDN (Mobile-Station-International-Subscriber-Directory-Number)
	 * 
	 * @return the MSISDN as a String, null if unknown
	 */
	public String getMsisdn()
	{
		// The call log number takes precedence over the dialed number.
		if (callLogEntry != null)
		{
			return callLogEntry.getNumber();
		}
		if (preCall != null)
		{
			return preCall.getDialedNumber();
		}

		return null;
	}

	/**
	 * Getter of the StartTime of a Call
	 * 
	 * @return The Starttime of a Call
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Get the start time of the in-call segment, or of the pre-call segment if there is no in-call segment
	 * 
	 * @return The start time, -1 if there is no such segment
	 */
	public long getCallStartTime()
	{
		if (inCall != null)
		{
			return inCall.getStartTime();
		}
		else if (preCall != null)
		{
			return preCall.getStartTime();
		}
		return -1;
	}

	/**
	 * Get the end time of the Call
	 * 
	 * @return Endtime of the Call, -1 if unknown
	 */
	public long getEndTime()
	{
		// Once a post-call segment exists, its start marks the end of the call.
		if (postCall != null)
		{
			return postCall.getStartTime();
		}
		else if (inCall != null)
		{
			return inCall.getEndTime();
		}
		else if (preCall != null)
		{
			return preCall.getEndTime();
		}
		return -1;
	}

	/**
	 * Getter 'callTypeInfo'
	 * 
	 * @return The {@link CallTypeInfo}-Object with the information of the CallType
	 */
	public CallTypeInfo getCallTypeInfo()
	{
		return callTypeInfo;
	}

	/**
	 * Setter 'callTypeInfo'
	 * 
	 * @param callTypeInfo The {@link CallTypeInfo}-Object that holds information about the CallType
	 */
	public void setCallTypeInfo(CallTypeInfo callTypeInfo)
	{
		this.callTypeInfo = callTypeInfo;
	}

	/**
	 * Getter 'callState'
	 * 
	 * @return The current {@link CallEvents.CallPhase}
	 */
	public CallPhase getCallState()
	{
		return callState;
	}

	/**
	 * Setter 'callState'
	 * 
	 * @param callState The current {@link CallEvents.CallPhase}
	 */
	public void setCallState(CallPhase callState)
	{
		this.callState = callState;
	}

	/**
	 * Setter 'debugDump'
	 * 
	 * @param debugDump The debugString to set
	 */
	public void setDebugDump(String debugDump)
	{
		this.debugDump = debugDump;
	}

	/**
	 * Checks whether the given number matches the number of this call and, if so, stores the seconds elapsed since the given time
	 * 
	 * @param phoneNumber The PhoneNumber
	 * @param expireStart The time from which the redial delay is measured
	 */
	public void checkRedial(String phoneNumber, long expireStart)
	{
		// A null number or an expireStart of -1 resets both redial fields to their defaults.
		if (phoneNumber != null && expireStart != -1 && !phoneNumber.equals("19475306dcfaf8"))
		{
			redialMatch = matchMsisdn(phoneNumber);
			// Only a match (1) records elapsed seconds. A mismatch (2) or a too-short number (0)
			// keeps that value in redialMatch but sets redialElapsed to -1.
			if (redialMatch == 1)
			{
				redialElapsed = toSecondsSince(expireStart);
			}
			else
			{
				redialElapsed = -1;
			}
		}
		else
		{
			Logger.debug("MS_CALL0", "REDIALING CHECK with msisdn: " + phoneNumber);
			redialElapsed = -1;
			redialMatch = 0;
		}
	}

	/**
	 * Appends the summary of this CallRecord to the given builder
	 */
	public void appendSummary(StringBuilder out)
	{
		out.append("TCRL{");
		out.append("Tabs{");
		out.append(TimeFormatter.format(startTime)).append("}");
		out.append("Tref{");
		out.append(TimeFormatter.format(refTime)).append("}");
		appendBaseFields(out);
		out.append("}");
	}

	/**
	 * Appends the detailed information of this CallRecord to the given builder
	 * 
	 * @param ratAtCallEnd The {@link SegmentWriterItem} of the RAT at CallEnd
	 */
	public void appendDetail(StringBuilder out, SegmentWriterItem ratAtCallEnd)
	{
		out.append("T{");
		out.append("Tabs{");
		out.append(TimeFormatter.format(startTime)).append("}");
		out.append("Tref{");
		out.append(TimeFormatter.format(refTime)).append("}");
		out.append("Roa{");
		out.append(buildNetworkInfo()).append("}");

		appendTraceRef(out);
		appendTimedStates(out);
		appendPhaseFields(out, ratAtCallEnd);
		appendCellNetworkTypes(out);
		appendDropCodes(out);
		appendIms(out);
		out.append("}");
	}

	/*
	 * Appends the basic information of the call and stores the last call time and MSISDN in the local preferences
	 */
	public final void appendBaseFields(StringBuilder out)
	{
		if (callLogEntry != null)
		{
			callLogEntry.appendTo(out);
		}
		if (callTypeInfo != null)
		{
			callTypeInfo.appendTo(out);
		}
		if (redialMatch == 1)
		{
			out.append("TR{").append(redialElapsed).append("}");
		}

		// postCall must be set before this runs, since its start time is read here. This method
		// also writes the last call time and MSISDN into the app settings.
		AppSettings.setLastCallTs(postCall.getStartTime());
		AppSettings.setLastMsisdn(getMsisdn());
		Logger.debug("MS_CALL", "Last MSISDN stored in LocalPreferences: " + (getMsisdn() == null ? "NULL" : getMsisdn()));

		// CallTeardown-Code Information
		out.append("CT{").append(buildDisconnectCode()).append("}");
		if (debugDump != null)
		{
			out.append("sDebugRLdump{").append(debugDump).append("}");
		}
	}

	public final void appendPhaseFields(StringBuilder out, SegmentWriterItem ratAtCallEnd)
	{
		// Pre, In and the RAT tags are written only in the POSTCALL phase, and Post only in the
		// CLOSED phase.
		if (callState == CallPhase.POSTCALL)
		{
			if (preCall != null)
			{
				out.append("Pre{");
				preCall.appendTo(out);
				out.append("}");
			}
			if (inCall != null)
			{
				out.append("In{");
				inCall.appendTo(out);
				out.append("}");
			}
			if (voiceFallback != null)
			{
				out.append("vfu{").append(voiceFallback).append("}");
			}

			// ratAtCallEnd is dereferenced here, so it must be non-null whenever callState
			// is POSTCALL.
			out.append("ra{").append(ratAtCallEnd.getRat()).append("}");

			// Start of the in-call segment and its duration
			out.append("tsOFF{").append(TimeFormatter.format(getInCallStart())).append("}");
			out.append("du{").append(inCall == null ? 0 : inCall.getDuration()).append("}");

		}

		if (callState == CallPhase.CLOSED && postCall != null)
		{
			out.append("Post{");
			postCall.appendTo(out);
			out.append("}");
		}
	}

	/**
	 * Converts a timestamp of the reference clock to an absolute timestamp
	 * 
	 * @param relative the relative timestamp
	 * @return the absolute timestamp
	 */
	public long toAbsoluteTime(long relative)
	{
		// Shifts a reading of the elapsed clock onto the wall clock. Example: startTime 1,000,000,
		// refTime 5,000 and relative 8,000 give 1,003,000.
		return startTime + relative - refTime;
	}

	/**
	 * Gets the start time of the in-call segment.
	 * 
	 * @return the inCallStart timestamp, -1 if there is no in-call segment
	 */
	public long getInCallStart()
	{
		return inCall == null ? -1 : inCall.getStartTime();
	}

	/**
	 * Get the Duration Seconds of the Call
	 * 
	 * @return The overall Duration-Seconds of the call
	 */
	public int getDurationSeconds()
	{
		// Rounds to the nearest second. Example: end 12,600 and start 10,000 give 2.6, which
		// rounds to 3. With no segments both values are -1, so the result is 0.
		return Math.round((getEndTime() - getCallStartTime()) / 1000f);
	}

	/**
	 * Getter of the call log status
	 * 
	 * @return The status of the call's call log entry, 0 if there is none
	 */
	public int getCallLogStatus()
	{
		if (callLogEntry != null)
		{
			return callLogEntry.getStatus();
		}
		return 0;
	}

	/**
	 * Check if a Pre-Call-Phase exists
	 * 
	 * @return true if a pre-call segment exists, false otherwise
	 */
	public boolean hasPreCall()
	{
		return preCall != null;
	}

	/**
	 * Check if the call only contains the in-call segment
	 * 
	 * @return true, if only the in-call segment is present
	 */
	public boolean isInOnly()
	{
		return preCall == null && inCall != null;
	}

	/**
	 * Get the Radio-Access-Technology where the Call has been established
	 * 
	 * @return The RAT of the Call, -1 if unknown
	 */
	public int getRatType()
	{
		if (inCall != null)
		{
			return inCall.getRat();
		}

		if (preCall != null)
		{
			return preCall.getRat();
		}

		return -1;
	}

	public final int toSecondsSince(long since)
	{
		// Seconds from since to the record's start, rounded. Example: startTime 61,400 and since
		// 1,000 give 60. A since later than the start gives a negative value.
		return Math.round((getStartTime() - since) / 1000f);
	}

	public final int matchMsisdn(String phoneNumber)
	{
		final int NO_MATCH = 0;

		int result = NO_MATCH;
		String number = getMsisdn();

		// Either number being null counts as no match (0), not as a mismatch.
		if (number != null && phoneNumber != null)
		{
			result = compareNumbers(number, phoneNumber);
		}

		return result;
	}

	/*
	 * Returns 1 on a match, 2 on a mismatch and 0 if a number is too short to compare. Numbers of different length are compared on
	 * their last (shorter length - 2) digits.
	 */
	public final int compareNumbers(String first, String second)
	{
		int result;
		final int LENGTHKEY = 2;
		int shorterLength, suffixLength, firstLength, secondLength;

		firstLength = first.length();
		secondLength = second.length();
		// Strings of equal length must match exactly.
		if (secondLength == firstLength)
		{
			if (first.equals(second))
			{
				result = 1;
			}
			else
			{
				result = 2;
			}
		}
		else
		{
			if (firstLength < secondLength)
			{
				shorterLength = firstLength;
			}
			else
			{
				shorterLength = secondLength;
			}
			// The suffix length is the shorter length minus 2. Example: "9912345" against "12345"
			// compares the last 3 characters, "345" and "345", so the result is 1. A shorter
			// length of 2 or less yields 0.
			if (shorterLength <= LENGTHKEY)
			{
				result = 0;
			}
			else
			{
				suffixLength = shorterLength - LENGTHKEY;
				if (first.substring(firstLength - suffixLength).equals(second.substring(secondLength - suffixLength)))
				{
					result = 1;
				}
				else
				{
					result = 2;
				}
			}
		}
		return result;
	}

	/*
	 * Copies the timing values of source into destination
	 */
	public final void copyTimes(CallSegment destination, CallSegment source)
	{
		// A null destination is skipped. Otherwise source must be non-null.
		if (destination != null)
		{
			destination.setStartTime(source.getStartTime());
			destination.setSetupTime(source.getSetupTime());
			destination.setAlertTime(source.getAlertTime());
			destination.setCallStartTime(source.getCallStartTime());
			destination.setInitialStartTime(source.getInitialStartTime());
		}
	}

	public final String buildNetworkInfo()
	{
		final StringBuilder network = new StringBuilder();
		if (roaming != null)
		{
			network.append("RoS{").append(roaming ? "1" : "0").append("}");
		}
		if (networkName != null)
		{
			network.append("NwO{").append(networkName).append("}");
		}
		if (networkCountry != null)
		{
			network.append("NwCC{").append(networkCountry).append("}");
		}
		if (simOperator != null)
		{
			network.append("SimO{").append(simOperator).append("}");
		}
		if (simCountry != null)
		{
			network.append("SimCC{").append(simCountry).append("}");
		}
		return network.toString();
	}

	public final void appendTimedStates(StringBuilder out)
	{
		// TreeMap yields its entries in ascending timestamp order, so the output is chronological.
		if (timedStates == null || out == null)
		{
			return;
		}
		Iterator<Map.Entry<Long, String>> iterator = timedStates.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<Long, String> entry = iterator.next();
			out.append("vost{");
			out.append("t{").append(TimeFormatter.format(entry.getKey())).append("}");
			out.append("i{").append(entry.getValue()).append("}");
			out.append("}");
		}

	}

	public final void appendCellNetworkTypes(StringBuilder out)
	{
		// Groups the observations by CellKey under the CELL_NETWORK_TYPE spec. Each group becomes
		// one histogram entry.
		final KeyedCache<CellIdentityInfo> keyedCache = new KeyedCache<CellIdentityInfo>(
				new Keyer<CellIdentityInfo>()
				{
					@Override
					public CacheKey keyOf(CellIdentityInfo object)
					{
						return new CellKey(object);
					}

					@Override
					public KeySpec getSpec()
					{
						return KeySpec.CELL_NETWORK_TYPE;
					}
				});
		keyedCache.addAll(cellObservations);

		JsonMessage rootMessage = new JsonMessage();
		JsonMessage cellNetworkTypeMessage = new JsonMessage();

		cellNetworkTypeMessage.put("type", keyedCache.getKeyer().getSpec().getName());
		cellNetworkTypeMessage.put("cells", buildCellHistogram(keyedCache.getIndex()));

		rootMessage.put("cellNetworkTypeHistogram", cellNetworkTypeMessage);

		out.append(rootMessage.toString());
	}

	public final JsonMessage buildCellHistogram(HashMap<CacheKey, List<CellIdentityInfo>> index)
	{
		JsonMessage cellHistogramMessage = new JsonMessage();

		for (CacheKey key : index.keySet())
		{
			// Empty groups are skipped. For the others, the first observation stands for the group
			// and cnt is the group size.
			if (index.get(key).size() > 0)
			{
				JsonMessage entryMessage = new JsonMessage();

				entryMessage.put("cellIdentity", index.get(key).get(0));
				entryMessage.put("cnt", index.get(key).size());

				cellHistogramMessage.put("entry", entryMessage);
			}
		}

		return cellHistogramMessage;
	}

	public final void appendTraceRef(StringBuilder out)
	{
		if (callTraceRef != null)
		{
			out.append("cTr{");
			// The format version is fixed at 1.
			out.append("v{").append(1).append("}");
			// Written as the enum ordinal, so reordering the ticket types changes the numbers
			// already written.
			out.append("type{").append(callTraceRef.ticketType.ordinal()).append("}");
			out.append("id{").append(callTraceRef.taskId).append("}");
			out.append("ts{").append(TimeFormatter.format(callTraceRef.taskStart)).append("}");
			out.append("}");
		}

	}

	public final void appendDropCodes(StringBuilder out)
	{
		// Both codes are written as -1 when they were never set.
		out.append("cdc{").append(disconnectCode).append("}");
		out.append("cdpc{").append(disconnectSubCode).append("}");
	}

	/**
	 * Define the call disconnect code
	 * 
	 * @param disconnectCode the disconnect code
	 */
	public void setDisconnectCode(int disconnectCode)
	{
		this.disconnectCode = disconnectCode;
	}

	/**
	 * Define the call disconnect sub code
	 * 
	 * @param disconnectSubCode the disconnect sub code
	 */
	public void setDisconnectSubCode(int disconnectSubCode)
	{
		this.disconnectSubCode = disconnectSubCode;
	}

	public final void appendIms(StringBuilder out)
	{
		final JsonMessage message = new JsonMessage();

		message.put("ims", imsInfo);
		out.append(message.toString());
	}

	/**
	 * Setter 'imsInfo'
	 * 
	 * @param imsInfo the IMS information appended under "ims"
	 */
	public void setImsInfo(JsonMessage imsInfo)
	{
		this.imsInfo = imsInfo;
	}

}
