/*
 * Holds one family member's record, built either from a JSON object or from a Parcel so it can be
 * passed between Android components. writeToParcel and the private Parcel constructor must handle
 * the same eight fields in the same order, or unparcelled objects get shifted values. memberId and
 * isyId are private and have no getters here, so they only travel through the Parcel.
 */
package com.lorrafen.apps.agave.objects.family;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo implements Parcelable {
    private int memberId;
    public String memberName;
    public String authKey;
    public String memberCode;
    public boolean active;
    public boolean enabled;
    private String isyId;
    public String account;

    /**
     * Reads required keys one by one. If any of them is missing or mistyped, the JSONException
     * stops the reads at that key: fields read before it stay set, and the rest keep Java defaults
     * (0, null, false).
     */
    public MemberInfo(JSONObject data) {
        try {
            this.memberId = data.getInt("id");
            this.memberName = data.getString("membername");
            this.authKey = data.getString("authkey");
            this.memberCode = data.getString("membercode");

            // Only the exact string "1" counts as true. For example "true" or "01" give false.
            this.active = data.getString("active").equals("1");
            this.enabled = data.getString("enabled").equals("1");
            this.isyId = data.getString("isy_id");
            // isNull is true both for an absent key and for a JSON null, so either case stores
            // "0".
            this.account = (!data.isNull("account")) ? data.getString("account") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each boolean comes back from
     * its single byte, where any non-zero value means true.
     */
    private MemberInfo(Parcel in) {
        this.memberId = in.readInt();
        this.memberName = in.readString();
        this.authKey = in.readString();
        this.memberCode = in.readString();

        this.active = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
        this.isyId = in.readString();
        this.account = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.memberId);
        dest.writeString(memberName);
        dest.writeString(authKey);
        dest.writeString(memberCode);
        // Booleans are written as one byte each, 1 or 0, which the Parcel constructor turns back
        // with != 0.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(isyId);
        dest.writeString(account);
    }

    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}
