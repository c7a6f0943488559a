/*
 * Carries one row of the contact table: the fields held by the Dto base class plus a name. As a
 * Parcelable it can be passed between components.
 */
package ks.yang.secondsim.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Database 에서 조회한 결과를 전달하기 위해 사용하는 Data Transfer Object
 */
public class ContactDto extends Dto implements Parcelable {

    private String name;

    public ContactDto() {
    }

    public ContactDto(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The base class fields come first and then the name, mirroring writeToParcel; both sides must
     * keep the same order.
     */
    private void readFromParcel(Parcel in) {
        super.superReadFromParcel(in);// super 에서 읽었으면.
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.superWriteToParcel(dest, flags);// super 에서 쓰게.
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ContactDto createFromParcel(Parcel in) {
            return new ContactDto(in);
        }

        @Override
        public ContactDto[] newArray(int size) {
            return new ContactDto[size];
        }
    };
}
