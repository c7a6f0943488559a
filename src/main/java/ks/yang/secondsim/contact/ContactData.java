/*
 * Plain mutable holder for one phone row from the device contacts.
 */
package ks.yang.secondsim.contact;

public class ContactData {
    public int id;
    public int contactId;
    public String name;
    public String number;
    public String favorite;
    public int numType;

    public ContactData(){

    }
}
