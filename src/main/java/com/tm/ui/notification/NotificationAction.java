/*
 * A Parcelable with no state: writeToParcel writes nothing and CREATOR builds a fresh instance
 * without reading the parcel, so a round trip yields a new empty object and leaves the parcel's
 * position where it was.
 */
package com.tm.ui.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The action of a NetPerform notification event.
 */
public class NotificationAction implements Parcelable {

    public NotificationAction() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction();
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}
