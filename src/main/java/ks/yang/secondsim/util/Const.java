/*
 * Holds the shared string keys for contact and contact-number extra data.
 */
package ks.yang.secondsim.util;

public class Const {
    public static final String EXTRA_CONTACT_DATA = "extra_contact_data";
    public static final String EXTRA_CONTACT_NUMBER_DATA = "extra_contact_number_data";


}
