/*
 * An immutable description of one consultation call, parcelled into and out of an intent. Every
 * instance comes from Builder, which turns null strings into "" so that the String fields are not
 * null. writeToParcel and CREATOR must keep exactly the same field order. To add a field, change
 * the class, Builder, its copy constructor, writeToParcel and createFromParcel together, each at
 * the same position, or every field read after it is shifted.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video consultation call as the consultation screen gets it (intent extra "MEETING_INFO"): who
 * calls whom, the brand called, and the call's kind (callType) and meeting type (2: a one-on-one
 * preview).
 */
public final class MeetingInfo implements Parcelable {

    /**
     * The public String fields below are set from Builder, where each passes through nonNull or
     * starts at "", so callers can test them with isEmpty() without a null check.
     */
    public final String callId;
    public final boolean guest;
    public final boolean incoming;
    public final long userId;
    public final String token;
    public final String displayName;
    public final String brandId;
    public final String defaultBrandId;
    public final int callType;
    public final String brandName;
    public final String brandLogoUrl;
    public final boolean free;
    public final String brandCode;
    public final String liveChatUrl;
    public final boolean preview;
    public final int meetingType;
    public final String description;
    public final String title;
    /** The user hosts the meeting (the other side joins it). */
    public final boolean isHost;
    /** The other side of the call. */
    public final String peerId;
    /** The meeting is going on. */
    public final boolean isActive;
    /** The looks saved in the call stay after it. */
    public final boolean keepSavedLooks;
    /**
     * Private, unlike its neighbours, and read only through getCurrentLookId().
     */
    private final String currentLookId;

    /**
     * Private, so build() is the only way to make an instance; the Builder has already replaced
     * every null string with "".
     */
    private MeetingInfo(Builder b) {
        callId = b.callId;
        guest = b.guest;
        incoming = b.incoming;
        userId = b.userId;
        token = b.token;
        displayName = b.displayName;
        brandId = b.brandId;
        defaultBrandId = b.defaultBrandId;
        callType = b.callType;
        brandName = b.brandName;
        brandLogoUrl = b.brandLogoUrl;
        free = b.free;
        brandCode = b.brandCode;
        liveChatUrl = b.liveChatUrl;
        preview = b.preview;
        meetingType = b.meetingType;
        description = b.description;
        title = b.title;
        isHost = b.host;
        peerId = b.peerId;
        isActive = b.active;
        keepSavedLooks = b.keepSavedLooks;
        currentLookId = b.currentLookId;
    }

    /** The id of the meeting: the call's id. */
    public String getMeetingId() {
        return callId;
    }

    public long getUserId() {
        return userId;
    }

    /** The look shown in the call now ("" for none). */
    public String getCurrentLookId() {
        return currentLookId;
    }

    public static final class Builder {
        /**
         * Unset strings default to "" and unset numbers and flags to 0 and false, so a Builder
         * built with no setters still yields a fully usable MeetingInfo.
         */
        private String callId = "";
        private boolean guest;
        private boolean incoming;
        private long userId;
        private String token = "";
        private String displayName = "";
        private String brandId = "";
        private String defaultBrandId = "";
        private int callType;
        private String brandName = "";
        private String brandLogoUrl = "";
        private boolean free;
        private String brandCode = "";
        private String liveChatUrl = "";
        private boolean preview;
        private int meetingType;
        private String description = "";
        private String title = "";
        private boolean host;
        private String peerId = "";
        private boolean active;
        private boolean keepSavedLooks;
        private String currentLookId = "";

        public Builder() {
        }

        /** A copy of the meeting, to change some of it. */
        public Builder(MeetingInfo info) {
            callId = info.callId;
            guest = info.guest;
            incoming = info.incoming;
            userId = info.userId;
            token = info.token;
            displayName = info.displayName;
            brandId = info.brandId;
            defaultBrandId = info.defaultBrandId;
            callType = info.callType;
            brandName = info.brandName;
            brandLogoUrl = info.brandLogoUrl;
            free = info.free;
            brandCode = info.brandCode;
            liveChatUrl = info.liveChatUrl;
            preview = info.preview;
            meetingType = info.meetingType;
            description = info.description;
            title = info.title;
            host = info.isHost;
            peerId = info.peerId;
            active = info.isActive;
            keepSavedLooks = info.keepSavedLooks;
            currentLookId = info.currentLookId;
        }

        public Builder setCallId(String callId) {
            // A null id is stored as "", so getMeetingId() on the built object returns "" rather
            // than null.
            this.callId = nonNull(callId);
            return this;
        }

        public Builder setGuest(boolean guest) {
            this.guest = guest;
            return this;
        }

        public Builder setIncoming(boolean incoming) {
            this.incoming = incoming;
            return this;
        }

        public Builder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = nonNull(token);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = nonNull(displayName);
            return this;
        }

        public Builder setBrandId(String brandId) {
            this.brandId = nonNull(brandId);
            return this;
        }

        public Builder setDefaultBrandId(String defaultBrandId) {
            this.defaultBrandId = nonNull(defaultBrandId);
            return this;
        }

        public Builder setCallType(int callType) {
            this.callType = callType;
            return this;
        }

        public Builder setBrandName(String brandName) {
            this.brandName = nonNull(brandName);
            return this;
        }

        public Builder setBrandLogoUrl(String brandLogoUrl) {
            this.brandLogoUrl = nonNull(brandLogoUrl);
            return this;
        }

        public Builder setFree(boolean free) {
            this.free = free;
            return this;
        }

        public Builder setBrandCode(String brandCode) {
            this.brandCode = nonNull(brandCode);
            return this;
        }

        public Builder setLiveChatUrl(String liveChatUrl) {
            this.liveChatUrl = nonNull(liveChatUrl);
            return this;
        }

        public Builder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public Builder setMeetingType(int meetingType) {
            this.meetingType = meetingType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = nonNull(description);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = nonNull(title);
            return this;
        }

        public Builder setHost(boolean host) {
            this.host = host;
            return this;
        }

        public Builder setPeerId(String peerId) {
            this.peerId = nonNull(peerId);
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setKeepSavedLooks(boolean keepSavedLooks) {
            this.keepSavedLooks = keepSavedLooks;
            return this;
        }

        public Builder setCurrentLookId(String currentLookId) {
            this.currentLookId = nonNull(currentLookId);
            return this;
        }

        /**
         * Each call makes a new MeetingInfo from the Builder's current values, so the same Builder
         * can be changed and built again without affecting the earlier instances.
         */
        public MeetingInfo build() {
            return new MeetingInfo(this);
        }

        /**
         * The single place where null becomes "". Every String setter routes through it, including
         * those fed by Parcel.readString in createFromParcel, which can return null.
         */
        private static String nonNull(String s) {
            return s == null ? "" : s;
        }
    }

    @Override
    public int describeContents() {
        // 0: no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order, and createFromParcel reads them back in that
        // same order. A Parcel carries no field names, so a swapped pair of same-typed values,
        // such as brandId and defaultBrandId, would silently trade places.
        dest.writeString(callId);
        // A boolean is written as an int, 1 for true and 0 for false. The reader maps any non-zero
        // int back to true.
        dest.writeInt(guest ? 1 : 0);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeLong(userId);
        dest.writeString(token);
        dest.writeString(displayName);
        dest.writeString(brandId);
        dest.writeString(defaultBrandId);
        dest.writeInt(callType);
        dest.writeString(brandName);
        dest.writeString(brandLogoUrl);
        dest.writeInt(free ? 1 : 0);
        dest.writeString(brandCode);
        dest.writeString(liveChatUrl);
        dest.writeInt(preview ? 1 : 0);
        dest.writeInt(meetingType);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeInt(isHost ? 1 : 0);
        dest.writeString(peerId);
        dest.writeInt(isActive ? 1 : 0);
        dest.writeInt(keepSavedLooks ? 1 : 0);
        dest.writeString(currentLookId);
    }

    /**
     * Required by the Parcelable contract for reading MeetingInfo back from a Parcel, including
     * from an intent extra.
     */
    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            // Reads through the Builder so that each string passes through nonNull. The chain's
            // order mirrors writeToParcel one for one: for example, the third value read is the
            // incoming flag and the fourth is the userId long.
            return new Builder()
                    .setCallId(in.readString())
                    .setGuest(in.readInt() != 0)
                    .setIncoming(in.readInt() != 0)
                    .setUserId(in.readLong())
                    .setToken(in.readString())
                    .setDisplayName(in.readString())
                    .setBrandId(in.readString())
                    .setDefaultBrandId(in.readString())
                    .setCallType(in.readInt())
                    .setBrandName(in.readString())
                    .setBrandLogoUrl(in.readString())
                    .setFree(in.readInt() != 0)
                    .setBrandCode(in.readString())
                    .setLiveChatUrl(in.readString())
                    .setPreview(in.readInt() != 0)
                    .setMeetingType(in.readInt())
                    .setDescription(in.readString())
                    .setTitle(in.readString())
                    .setHost(in.readInt() != 0)
                    .setPeerId(in.readString())
                    .setActive(in.readInt() != 0)
                    .setKeepSavedLooks(in.readInt() != 0)
                    .setCurrentLookId(in.readString())
                    .build();
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            // Returns an empty array of the requested size for Parcel's array unmarshalling, with
            // each slot null until filled.
            return new MeetingInfo[size];
        }
    };
}
