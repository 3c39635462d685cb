package com.tm.telephony

import android.telephony.TelephonyDisplayInfo

/**
 * The network type shown to the user, as the platform reported it.
 */
class TelephonyDisplayInfo2(val displayInfo: TelephonyDisplayInfo)
