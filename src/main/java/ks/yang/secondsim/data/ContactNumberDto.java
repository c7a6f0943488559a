/*
 * Carries one row of the contact_number table: the base Dto fields plus the owning contact's idx,
 * a name, a number, a type code and a favorite flag stored as an int. Dao builds it from a cursor
 * and writes it back, and as a Parcelable it travels between components.
 */
package ks.yang.secondsim.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Database 에서 조회한 결과를 전달하기 위해 사용하는 Data Transfer Object
 */
public class ContactNumberDto extends Dto implements Parcelable {

    /**
     * idx of the row in the contact table that this number belongs to.
     */
    private int contactIdx;
    private String name;
    private String number;
    private int type;
    /**
     * Stored as an integer because SQLite has no boolean type; DB defines IS_FALSE and IS_TRUE for
     * such values.
     */
    private int favorite;

    public ContactNumberDto() {
    }

    public ContactNumberDto(Parcel in) {
        readFromParcel(in);
    }

    public int getContactIdx() {
        return contactIdx;
    }

    public void setContactIdx(int contactIdx) {
        this.contactIdx = contactIdx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    /**
     * After the base fields the order is int, string, string, int, int, which must match
     * writeToParcel exactly.
     */
    private void readFromParcel(Parcel in) {
        super.superReadFromParcel(in);// super 에서 읽었으면.
        contactIdx = in.readInt();
        name = in.readString();
        number = in.readString();
        type = in.readInt();
        favorite = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.superWriteToParcel(dest, flags);// super 에서 쓰게.
        dest.writeInt(contactIdx);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeInt(type);
        dest.writeInt(favorite);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ContactNumberDto createFromParcel(Parcel in) {
            return new ContactNumberDto(in);
        }

        @Override
        public ContactNumberDto[] newArray(int size) {
            return new ContactNumberDto[size];
        }
    };
}
