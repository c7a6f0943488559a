/*
 * Holds one SIM's display name, slot index, subscription id, number, carrier name and carrier id,
 * plus an optional platform SubscriptionInfo, and carries them between components as a Parcelable.
 * writeToParcel and readFromParcel handle the six plain fields in one fixed order. The Parcel
 * constructor, reached through CREATOR, rebuilds an object from that stream.
 */
package ks.yang.secondsim.call;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SubscriptionInfo;

public class SimInfo implements Parcelable {

    private String displayName;
    private int simSlotIdx;
    private int subscriptionId;
    private String number;
    private String carrierName;
    private int carrierId;

    /**
     * Not written to or read from the parcel, so a SimInfo rebuilt from a Parcel has this as null
     * and keeps only the six plain fields.
     */
    private SubscriptionInfo mSubscriptionInfo;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getSimSlotIdx() {
        return simSlotIdx;
    }

    public void setSimSlotIdx(int simSlotIdx) {
        this.simSlotIdx = simSlotIdx;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

    public void setSubscriptionInfo(SubscriptionInfo mSubscriptionInfo) {
        this.mSubscriptionInfo = mSubscriptionInfo;
    }

    public SimInfo() {
    }

    public SimInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in exactly the order writeToParcel writes: string, int, int, string, string, int. A
     * new field must go at the same position in both methods, or every later value is read from
     * the wrong slot.
     */
    private void readFromParcel(Parcel in) {
        displayName = in.readString();
        simSlotIdx = in.readInt();
        subscriptionId = in.readInt();
        number = in.readString();
        carrierName = in.readString();
        carrierId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeInt(simSlotIdx);
        dest.writeInt(subscriptionId);
        dest.writeString(number);
        dest.writeString(carrierName);
        dest.writeInt(carrierId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Raw Creator whose methods return SimInfo; the platform looks it up by the CREATOR name when
     * unparceling.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SimInfo createFromParcel(Parcel in) {
            return new SimInfo(in);
        }

        @Override
        public SimInfo[] newArray(int size) {
            return new SimInfo[size];
        }
    };
}
