/*
 * Carries one UI event, either a notification or a questionnaire, with its text, tone flag, action
 * and task id, and lets it travel between Android components as a Parcelable. Callers fill it
 * through the setters or the public fields. writeToParcel and the Parcel constructor must keep the
 * same field order, and CREATOR is the entry point Android uses to rebuild the object.
 */
package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.ui.notification.NotificationAction;

/**
 * The NetPerformEvent UI-event object.
 */
public class NetPerformEvent implements Parcelable
{

    public enum Type {
        NOTIFICATION,
        QUESTIONNAIRE
    }

    public Type type;

    public String notificationTitle;
    public String notificationSummary;

    public String notificationTickerText;
    public boolean notificationToneEnabled;
    public NotificationAction notificationActionDescription;

    public String eventContent;
    public String taskId;

    /**
     * Leaves every field at its default (null, or false for the tone flag) until the setters fill
     * it.
     */
    public NetPerformEvent()
    {
        //NOP
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public void setNotificationTickerText(String notificationTickerText)
    {
        this.notificationTickerText = notificationTickerText;
    }

    public void setNotificationTitle(String notificationTitle)
    {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationSummary(String notificationSummary)
    {
        this.notificationSummary = notificationSummary;
    }

    public void setEventContent(String eventContent)
    {
        this.eventContent = eventContent;
    }

    public void setNotificationToneEnabled(boolean enabled)
    {
        this.notificationToneEnabled = enabled;
    }

    public void setNotificationActionDescription(NotificationAction notificationActionDescription)
    {
        this.notificationActionDescription = notificationActionDescription;
    }

    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ticker, title, summary,
     * content, type, tone, action, task id. Moving one read on either side shifts every later
     * field.
     */
    public NetPerformEvent(Parcel in) {
        notificationTickerText = in.readString();
        notificationTitle = in.readString();
        notificationSummary = in.readString();
        eventContent = in.readString();
        // readValue returns whatever writeValue stored, so a null type comes back as null.
        type = (Type) in.readValue(Type.class.getClassLoader());
        // The flag travels as one byte; 1 or any other nonzero byte reads back as true.
        notificationToneEnabled = in.readByte() != 0;
        notificationActionDescription = in.readParcelable(NotificationAction.class.getClassLoader());
        taskId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationTickerText);
        dest.writeString(notificationTitle);
        dest.writeString(notificationSummary);
        dest.writeString(eventContent);
        // writeValue tags the value with its kind, which lets a null type be written as well.
        dest.writeValue(type);
        // Encodes the boolean as 1 for true and 0 for false, matching the read in the Parcel
        // constructor.
        dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
        dest.writeParcelable(notificationActionDescription, flags);
        dest.writeString(taskId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild events from a Parcel.
     */
    public static final Creator<NetPerformEvent> CREATOR = new Creator<NetPerformEvent>() {
        @Override
        public NetPerformEvent createFromParcel(Parcel in) {
            return new NetPerformEvent(in);
        }

        @Override
        public NetPerformEvent[] newArray(int size) {
            return new NetPerformEvent[size];
        }
    };
}
