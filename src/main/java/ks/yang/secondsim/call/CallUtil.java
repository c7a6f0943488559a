/*
 * Places phone and video calls for a chosen SIM, reads active subscription details, and reads and
 * edits the system blocked-number list. The call path runs from call or videoCall into an intent
 * builder. The builder writes the SIM index under many extra keys and, when Telecom lists enough
 * call-capable accounts, also attaches the PhoneAccountHandle at that position.
 * getActiveSimForCallM first asks each subscription for its call state through reflection. It
 * falls back to the API 31 default-line check only when that yields -1. The reflection step caches
 * the class and method it finds in two static fields. The blocked-number helpers go through the
 * BlockedNumberContract content provider.
 */
package ks.yang.secondsim.call;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ks.yang.secondsim.util.Popup;

/**
 * Every method is static. The only state is the pair of reflection caches below, which
 * getActiveSimForCallMOldApi fills on first use and reuses afterwards.
 */
public class CallUtil {
    /**
     * Dials phoneNumber with ACTION_CALL and passes activeSimId to the intent builder as the SIM
     * index. ACTION_CALL needs the CALL_PHONE permission, and startActivity throws
     * SecurityException without it.
     */
    public static void call(Context context, String phoneNumber, int activeSimId) {
        Log.e("test", "CallUtil call2 number : "+phoneNumber+", simSlotIndex : "+activeSimId);
        // Any negative index, such as the -1 that getActiveSimForCallM returns when nothing
        // matches, shows the no-SIM popup and starts nothing. This means the builder only ever
        // receives 0 or more from this path.
        if (activeSimId < 0) {
            Popup.showNoSimPopup(context);
        }
        else {
            // Uri.fromParts escapes the number as the scheme-specific part, so a character such as
            // '#' stays part of the number instead of being read as a URI fragment.
            context.startActivity(getActionCallIntent(context, Uri.fromParts("tel", phoneNumber, null), activeSimId));
        }
    }

    /**
     * Follows the same path as call but uses the video intent builder, and the index goes straight
     * to it without the popup branch that call has.
     */
    public static void videoCall(Context context, String phoneNumber, int activeSimId) {
        context.startActivity(getActionVideoCallIntent(context, Uri.fromParts("tel", phoneNumber, null), activeSimId));
    }

    /**
     * Returns the intent without starting it. simSlotIdx is stored under every key in extraStrings
     * and is also used as a position in Telecom's call-capable account list. For example, with
     * accounts [A, B], index 1 attaches B and index 2 attaches nothing, so the intent carries only
     * the extras.
     */
    private static Intent getActionCallIntent(Context context, Uri numberToCall, int simSlotIdx) {
        // Each key receives the same int, so a receiver that reads any one of these names sees the
        // same index, and keys that no receiver reads are simply carried along. Bundle keys are
        // case-sensitive, so "subscription" and "Subscription" are two separate entries.
        String[] extraStrings = new String[]{"extra_asus_dial_use_dualsim",
                "com.android.phone.extra.slot",
                "slot",
                "simslot",
                "sim_slot",
                "subscription",
                "Subscription",
                "phone",
                "com.android.phone.DialingMode",
                "simSlot",
                "slot_id",
                "simId",
                "simnum",
                "phone_type",
                "slotId",
                "slotIdx"
        };

        final Intent intent = new Intent(Intent.ACTION_CALL, numberToCall);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
        // Without it, such a start throws AndroidRuntimeException.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);
        // putExtra on a key that is already present would overwrite it, but all names in the array
        // are distinct, so each ends up holding simSlotIdx.
        for (String extra : extraStrings) {
            intent.putExtra(extra, simSlotIdx);
        }

        // getSystemService can return null on devices without Telecom, so the handle step is
        // skipped and only the extras choose the SIM.
        final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            // getCallCapablePhoneAccounts needs READ_PHONE_STATE. Without it the platform throws
            // SecurityException, and nothing in this method catches it.
            final List<PhoneAccountHandle> phoneAccountHandleList = tm.getCallCapablePhoneAccounts();

            // The size check keeps get() within range for any non-negative index. The position in
            // this list serves as the slot index, and the list order is whatever TelecomManager
            // returns.
            if(phoneAccountHandleList != null && phoneAccountHandleList.size() > simSlotIdx) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(simSlotIdx));
            }
        }

       return intent;
    }

    /**
     * Builds the same ACTION_CALL intent and extras as getActionCallIntent, plus the video state
     * that asks for a video call. A change to one should be mirrored in the other so both call
     * paths pick a SIM the same way.
     */
    private static Intent getActionVideoCallIntent(Context context, Uri numberToCall, int simSlotIdx) {
        String[] extraStrings = new String[]{"extra_asus_dial_use_dualsim",
                "com.android.phone.extra.slot",
                "slot",
                "simslot",
                "sim_slot",
                "subscription",
                "Subscription",
                "phone",
                "com.android.phone.DialingMode",
                "simSlot",
                "slot_id",
                "simId",
                "simnum",
                "phone_type",
                "slotId",
                "slotIdx"
        };

        final Intent intent = new Intent(Intent.ACTION_CALL, numberToCall);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // STATE_BIDIRECTIONAL asks for video that is both sent and received. Every other extra
        // below matches the voice builder key for key.
        intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);
        for (String extra : extraStrings) {
            intent.putExtra(extra, simSlotIdx);
        }

        final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            final List<PhoneAccountHandle> phoneAccountHandleList = tm.getCallCapablePhoneAccounts();

            // The bounds rule is the same as in getActionCallIntent: index 1 with two accounts
            // attaches the second handle, while index 2 attaches none.
            if(phoneAccountHandleList != null && phoneAccountHandleList.size() > simSlotIdx) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(simSlotIdx));
            }
        }

        return intent;
    }

    /**
     * Writes a diagnostic dump to logcat and returns nothing. In order, it covers active
     * subscriptions, accessible subscriptions, the result of getActiveSimForCallM, the default
     * ServiceState, default TelephonyManager fields, and then every call-capable phone account
     * with its extras.
     */
    public static void showCarrierLog(Context context) {
        SubscriptionManager subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfoList = subManager.getActiveSubscriptionInfoList();
        Log.e("test", "=================== 통신사 정보 ");
        // A null or empty active list skips this section entirely.
        if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
            // i only numbers the log headers, starting at 1.
            int i = 1;
            for (SubscriptionInfo subInfo : subscriptionInfoList) {
                Log.e("test", "=================== " + i);
                String carrierName = subInfo.getCarrierName().toString();
                Log.e("test", "carrierName : " + carrierName);
                int carrierId = subInfo.getCarrierId();
                Log.e("test", "carrierId : " + carrierId);
                int subscriptionId = subInfo.getSubscriptionId();
                Log.e("test", "subscriptionId : " + subscriptionId);
                String mobileNo = subInfo.getNumber();
                Log.e("test", "mobileNo : " + mobileNo);
                Log.e("test", "getDisplayName : " + subInfo.getDisplayName());
                Log.e("test", "getSimSlotIndex : " + subInfo.getSimSlotIndex());
                String countyIso = subInfo.getCountryIso();
                Log.e("test", "countyIso : " + countyIso);
                int dataRoaming = subInfo.getDataRoaming();
                Log.e("test", "dataRoaming : " + dataRoaming);
                Log.e("test", "getIccId : " + subInfo.getIccId());
                Log.e("test", "getMccString : " + subInfo.getMccString());
                Log.e("test", "getMnc : " + subInfo.getMnc());
                Log.e("test", "getMcc : " + subInfo.getMcc());
                int cardId = subInfo.getCardId();
                Log.e("test", "getCardId : " + cardId);
                Log.e("test", "getSubscriptionType : " + subInfo.getSubscriptionType());
                Log.e("test", "isEmbedded : " + subInfo.isEmbedded());
                Log.e("test", "isOpportunistic : " + subInfo.isOpportunistic());
                Log.e("test", "describeContents : " + subInfo.describeContents());
                Log.e("test", "hashCode : " + subInfo.hashCode());
                i++;
            }
        }

        ArrayList<String> opportList = new ArrayList<>();
        // This is a second list from SubscriptionManager, logged with the same fields as the
        // active list above.
        List<SubscriptionInfo> opportSubList = subManager.getAccessibleSubscriptionInfoList();
        // A null list is logged as size 0 rather than failing the concatenation.
        Log.e("test", "=================== opportList 정보 size : "+(opportSubList != null ? opportSubList.size() : 0));
        if (opportSubList != null && opportSubList.size() > 0) {
            int i = 1;
            for (SubscriptionInfo subInfo : opportSubList) {
                opportList.add(subInfo.getSubscriptionId() + "");
                Log.e("test", "=================== " + i);
                String carrierName = subInfo.getCarrierName().toString();
                Log.e("test", "carrierName : " + carrierName);
                int carrierId = subInfo.getCarrierId();
                Log.e("test", "carrierId : " + carrierId);
                int subscriptionId = subInfo.getSubscriptionId();
                Log.e("test", "subscriptionId : " + subscriptionId);
                String mobileNo = subInfo.getNumber();
                Log.e("test", "mobileNo : " + mobileNo);
                String countyIso = subInfo.getCountryIso();
                Log.e("test", "countyIso : " + countyIso);
                int dataRoaming = subInfo.getDataRoaming();
                Log.e("test", "dataRoaming : " + dataRoaming);
                Log.e("test", "getDisplayName : " + subInfo.getDisplayName());
                Log.e("test", "getSimSlotIndex : " + subInfo.getSimSlotIndex());
                Log.e("test", "getIccId : " + subInfo.getIccId());
                Log.e("test", "getMccString : " + subInfo.getMccString());
                Log.e("test", "getMnc : " + subInfo.getMnc());
                int cardId = subInfo.getCardId();
                Log.e("test", "getCardId : " + cardId);
                Log.e("test", "getSubscriptionType : " + subInfo.getSubscriptionType());
                Log.e("test", "isEmbedded : " + subInfo.isEmbedded());
                Log.e("test", "isOpportunistic : " + subInfo.isOpportunistic());
                Log.e("test", "describeContents : " + subInfo.describeContents());
                Log.e("test", "hashCode : " + subInfo.hashCode());
                i++;
            }
        }

        // Calling getActiveSimForCallM here runs the reflective lookup, so it can fill the static
        // method caches as a side effect of logging.
        Log.e("test", "sim is : "+getActiveSimForCallM(context));
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.d("test", "====> getServiceState");
        // Each line calls getServiceState again, so the logged values can come from different
        // snapshots if the service state changes between calls.
        Log.d("test", "getCdmaNetworkId : "+mTelephonyManager.getServiceState().getCdmaNetworkId());
        Log.d("test", "getState : "+mTelephonyManager.getServiceState().getState());
        Log.d("test", "getOperatorAlphaLong : "+mTelephonyManager.getServiceState().getOperatorAlphaLong());
        Log.d("test", "getOperatorAlphaShort : "+mTelephonyManager.getServiceState().getOperatorAlphaShort());
        Log.d("test", "getOperatorNumeric : "+mTelephonyManager.getServiceState().getOperatorNumeric());
        Log.d("test", "getCdmaSystemId : "+mTelephonyManager.getServiceState().getCdmaSystemId());
        Log.d("test", "getChannelNumber : "+mTelephonyManager.getServiceState().getChannelNumber());
        Log.d("test", "getDuplexMode : "+mTelephonyManager.getServiceState().getDuplexMode());
        Log.d("test", "getIsManualSelection : "+mTelephonyManager.getServiceState().getIsManualSelection());
        Log.d("test", "getRoaming : "+mTelephonyManager.getServiceState().getRoaming());
        Log.d("test", "describeContents : "+mTelephonyManager.getServiceState().describeContents());

        // The bandwidth array can be null, so its length is read only inside this branch.
        if (mTelephonyManager.getServiceState().getCellBandwidths() != null) {
            Log.d("test", "getCellBandwidths size : " + mTelephonyManager.getServiceState().getCellBandwidths().length);
            for (int i = 0; i < mTelephonyManager.getServiceState().getCellBandwidths().length; i++) {
                Log.d("test", "getCellBandwidths " + i + " : " + mTelephonyManager.getServiceState().getCellBandwidths()[i]);
            }
        }
        else {
            Log.d("test", "getCellBandwidths is null");
        }

        Log.d("test", "=================== TelephonyManager");
        Log.d("test", "getLine1Number : "+mTelephonyManager.getLine1Number());
        Log.d("test", "getSimOperatorName : "+mTelephonyManager.getSimOperatorName());
        Log.d("test", "getSimCarrierIdName : "+mTelephonyManager.getSimCarrierIdName());
        Log.d("test", "getSimSpecificCarrierId : "+mTelephonyManager.getSimSpecificCarrierId());
        Log.d("test", "getSimState : "+mTelephonyManager.getSimState());
        Log.d("test", "getSimOperator : "+mTelephonyManager.getSimOperator());
        Log.d("test", "isMultiSimSupported : "+mTelephonyManager.isMultiSimSupported());
        Log.d("test", "getCarrierIdFromSimMccMnc : "+mTelephonyManager.getCarrierIdFromSimMccMnc());
        // TelephonyManager.getSubscriptionId exists from API 30 (R), so older devices skip this
        // line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d("test", "getSubscriptionId : "+mTelephonyManager.getSubscriptionId());
        }
        // getCallStateForSubscription exists from API 31 (S). Both call-state lines are logged
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d("test", "getCallStateForSubscription : "+mTelephonyManager.getCallStateForSubscription());
            Log.d("test", "getCallState : "+mTelephonyManager.getCallState());
        }

        final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            Log.e("test", "======= phoneAccountHandleList =======");
            final List<PhoneAccountHandle> phoneAccountHandleList = tm.getCallCapablePhoneAccounts();
            // Accounts are logged in the order Telecom returns, which is the same order the intent
            // builders index into.
            for (int i = 0; i < phoneAccountHandleList.size(); i++) {
                final PhoneAccountHandle phoneAccountHandle = phoneAccountHandleList.get(i);

                PhoneAccount phoneAccount = tm.getPhoneAccount(phoneAccountHandle);
                Log.d("test", "PhoneAccount getAddress toString : "+phoneAccount.getAddress().toString());
                Log.d("test", "PhoneAccount getAddress getPort : "+phoneAccount.getAddress().getPort());
                Log.d("test", "PhoneAccount getAddress getUserInfo : "+phoneAccount.getAddress().getUserInfo());
                Log.d("test", "PhoneAccount getAddress getSchemeSpecificPart : "+phoneAccount.getAddress().getSchemeSpecificPart());
                Log.d("test", "PhoneAccount getAddress getPath : "+phoneAccount.getAddress().getPath());
                Log.d("test", "PhoneAccount getAddress getHost : "+phoneAccount.getAddress().getHost());
                Log.d("test", "PhoneAccount getAddress getScheme : "+phoneAccount.getAddress().getScheme());
                Log.d("test", "PhoneAccount getAddress getLastPathSegment : "+phoneAccount.getAddress().getLastPathSegment());
                Log.d("test", "PhoneAccount getAddress getEncodedUserInfo : "+phoneAccount.getAddress().getEncodedUserInfo());
                Log.d("test", "PhoneAccount getAddress getAuthority : "+phoneAccount.getAddress().getAuthority());

                Log.e("test", "PhoneAccount getCapabilities : "+phoneAccount.getCapabilities());
                Log.e("test", "PhoneAccount getShortDescription : "+phoneAccount.getShortDescription());
                Log.e("test", "PhoneAccount getSubscriptionAddress toString : "+phoneAccount.getSubscriptionAddress().toString());
                Log.e("test", "PhoneAccount getSubscriptionAddress getAuthority : "+phoneAccount.getSubscriptionAddress().getAuthority());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedAuthority : "+phoneAccount.getSubscriptionAddress().getEncodedAuthority());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedFragment : "+phoneAccount.getSubscriptionAddress().getEncodedFragment());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedPath : "+phoneAccount.getSubscriptionAddress().getEncodedPath());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedQuery : "+phoneAccount.getSubscriptionAddress().getEncodedQuery());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedSchemeSpecificPart : "+phoneAccount.getSubscriptionAddress().getEncodedSchemeSpecificPart());
                Log.e("test", "PhoneAccount getSubscriptionAddress getEncodedUserInfo : "+phoneAccount.getSubscriptionAddress().getEncodedUserInfo());
                Log.e("test", "PhoneAccount getSubscriptionAddress getFragment : "+phoneAccount.getSubscriptionAddress().getFragment());
                Log.e("test", "PhoneAccount getSubscriptionAddress getHost : "+phoneAccount.getSubscriptionAddress().getHost());
                Log.e("test", "PhoneAccount getSubscriptionAddress getLastPathSegment : "+phoneAccount.getSubscriptionAddress().getLastPathSegment());
                Log.e("test", "PhoneAccount getSubscriptionAddress getPath : "+phoneAccount.getSubscriptionAddress().getPath());
                Log.e("test", "PhoneAccount getSubscriptionAddress getSchemeSpecificPart : "+phoneAccount.getSubscriptionAddress().getSchemeSpecificPart());
                Log.e("test", "PhoneAccount getSubscriptionAddress getUserInfo : "+phoneAccount.getSubscriptionAddress().getUserInfo());

                Bundle paBundle = phoneAccount.getExtras();
                // Dumps every key of the account's extras Bundle, whatever keys the platform put
                // there.
                for (String key : paBundle.keySet()) {
                    Log.e("test", "PhoneAccount paBundle "+key+" : " + paBundle.get(key));
                }
                Log.e("test", "getId : "+phoneAccountHandle.getId());
                Log.e("test", "describeContents : "+phoneAccountHandle.describeContents());
                Log.e("test", "getComponentName getPackageName : "+phoneAccountHandle.getComponentName().getPackageName());
                Log.e("test", "toString : "+phoneAccountHandle.toString());
                Log.e("test", "hashCode : "+phoneAccountHandle.hashCode());
                Log.e("test", "getUserHandle describeContents : "+phoneAccountHandle.getUserHandle().describeContents());
                Log.e("test", "getUserHandle hashCode : "+phoneAccountHandle.getUserHandle().hashCode());
            }
            Log.e("test", "======= End - phoneAccountHandleList =======");
        }
    }

    /**
     * Copies the id, slot index, names, number and carrier id from a SubscriptionInfo into a new
     * SimInfo and also keeps the source object. Concatenating with "" turns a null display or
     * carrier name into the four-letter text "null" instead of a null reference.
     */
    public static SimInfo makeSimInfo(SubscriptionInfo subInfo) {
        SimInfo simInfo = new SimInfo();
        simInfo.setSubscriptionId(subInfo.getSubscriptionId());
        simInfo.setSimSlotIdx(subInfo.getSimSlotIndex());
        simInfo.setDisplayName(subInfo.getDisplayName()+"");
        simInfo.setNumber(subInfo.getNumber());
        simInfo.setCarrierId(subInfo.getCarrierId());
        simInfo.setCarrierName(subInfo.getCarrierName()+"");
        simInfo.setSubscriptionInfo(subInfo);

        return simInfo;
    }

    /**
     * Returns one SimInfo per active subscription in the order SubscriptionManager lists them, or
     * an empty list, never null, when there are none or the list is null.
     */
    public static ArrayList<SimInfo> getSimInfoList(Context context) {
        ArrayList<SimInfo> list = new ArrayList<>();

        SubscriptionManager subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfoList = subManager.getActiveSubscriptionInfoList();
        if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
            for (SubscriptionInfo subInfo : subscriptionInfoList) {
                list.add(makeSimInfo(subInfo));
            }
        }

        return list;
    }

    /**
     * The array length equals the number of active subscriptions. A null list gives a zero-length
     * array, so callers can loop without a null check.
     */
    public static int[] getCarrierSubId(Context context) {
        SubscriptionManager subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subInfoList = subManager.getActiveSubscriptionInfoList();

        int[] subIds = new int[subInfoList != null ? subInfoList.size() : 0];
        if (subInfoList != null && subInfoList.size() > 0) {
            int index = 0;
            for (SubscriptionInfo subInfo : subInfoList) {
                // index walks the array in list order, so subIds[k] is the id of the k-th active
                // subscription.
                subIds[index] = subInfo.getSubscriptionId();
                index++;
            }
        }

        return subIds;
    }


    /**
     * Builds display text with one block per active subscription, followed by fields of the
     * default TelephonyManager. A SIM on carrier X produces "====== X ======" and then one "name :
     * value" line per field, closed by a rule and a blank line.
     */
    public static String getCarrierText(Context context) {
        StringBuilder builder = new StringBuilder();

        SubscriptionManager subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subInfoList = subManager.getActiveSubscriptionInfoList();
        // With no active subscriptions, only the TelephonyManager section is returned.
        if (subInfoList != null && subInfoList.size() > 0) {
            for (SubscriptionInfo subInfo : subInfoList) {
                String carrierName = subInfo.getCarrierName().toString();
                String mobileNo = subInfo.getNumber();
                String countyIso = subInfo.getCountryIso();
                int dataRoaming = subInfo.getDataRoaming();
                int carrierId = subInfo.getCarrierId();
                int subscriptionId = subInfo.getSubscriptionId();
                int cardId = subInfo.getCardId();
                CharSequence displayName = subInfo.getDisplayName();
                int simSlotIndex = subInfo.getSimSlotIndex();

                builder.append("====== "+carrierName + " ======")
                        .append("\ndisplayName : "+displayName)
                        .append("\nmobileNo : "+mobileNo)
                        .append("\nsimSlotIndex : "+simSlotIndex)
                        .append("\nsubscriptionId : "+subscriptionId)
                        .append("\ncarrierId : "+carrierId)
                        .append("\ncountyIso : "+countyIso)
                        .append("\ndataRoaming : "+dataRoaming)
                        .append("\ncardId : "+cardId)
                        .append("\n===========================\n\n");
            }
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        builder.append("\n====> TelephonyManager");

        // getSubscriptionId exists from API 30, so the SubscriptionId line is left out below that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.append("\nSubscriptionId : "+mTelephonyManager.getSubscriptionId());
        }
        builder.append("\nSimOperator : "+mTelephonyManager.getSimOperator());
        builder.append("\nSimOperatorName : "+mTelephonyManager.getSimOperatorName());
        // These values come from the TelephonyManager obtained from the Context, not from any one
        // subscription in the loop above.
        builder.append("\nSimCarrierId : "+mTelephonyManager.getSimCarrierId());
        builder.append("\nSimCarrierIdName : "+mTelephonyManager.getSimCarrierIdName());

        return builder.toString();
    }

    /**
     * Returns a subscription id from the active subscription list. With one active SIM that SIM's
     * id is returned. With exactly two (from API level 31), the result depends on the call state of
     * the default TelephonyManager: while it rings its own subscription id is returned, otherwise
     * the other SIM's id. With zero or three or more SIMs, two below API level 31, or no match,
     * the result is -1.
     */
    private static int getActiveSimForCallMNewApi(Context context) {
        SubscriptionManager subManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subInfoList = subManager.getActiveSubscriptionInfoList();
        ArrayList<Integer> subscriptionIdList = new ArrayList<>();

        // A null list leaves subscriptionIdList empty, so sSize is 0 and the method returns -1.
        if (subInfoList != null) {
            for (SubscriptionInfo subInfo : subInfoList) {
                subscriptionIdList.add(subInfo.getSubscriptionId());
            }
        }

        final int sSize = subscriptionIdList.size();
        if (sSize == 1) {
            return subscriptionIdList.get(0);
        } else if(sSize == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getCallStateForSubscription exists only from API level 31 and getSubscriptionId only
            // from 30, so this branch runs only on a device at API 31 or above.
            if (telephony.getCallStateForSubscription() == TelephonyManager.CALL_STATE_RINGING) {
                // telephony is the default TelephonyManager, so getSubscriptionId gives the
                // default line's id. With subscriptions [3, 5] and default 3, a ringing state
                // returns 3. If the default id is not in the list, no id matches and the method
                // returns -1.
                for (int sId : subscriptionIdList) {
                    if (sId == telephony.getSubscriptionId()) { // Ringing인 회선 ID
                        return sId;
                    }
                }
            }else{
                // When not ringing, this returns the first id that differs from the default line.
                // With [3, 5] and default 3, it returns 5.
                for (int sId : subscriptionIdList) {
                    if (sId != telephony.getSubscriptionId()) { // 기본 회선이 아닌 ID
                        return sId;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * The method name is matched by getMethod ignoring case, and only a one-parameter overload is
     * accepted.
     */
    private static final String GET_CALL_STATE = "getCallState";
    /**
     * Runtime class of the TelephonyManager, resolved once and reused across calls.
     */
    private static Class<?> mTelephonyClass;
    /**
     * Reflected getCallState overload. It stays null if no match is found, so the lookup is
     * retried on the next call.
     */
    private static Method mGetCallState;

    /**
     * Returns the id of the first active subscription whose reflected call state equals
     * CALL_STATE_RINGING. It returns -1 if none rings, if the class or method cannot be found, or
     * if any step throws.
     */
    private static int getActiveSimForCallMOldApi(Context mContext) {
        int subscriptionId = -1;
        try {
            SubscriptionManager subManager = (SubscriptionManager) mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subInfoList = subManager.getActiveSubscriptionInfoList();
            ArrayList<Integer> slotIndexList = new ArrayList<>();
            ArrayList<Integer> subscriptionIdList = new ArrayList<>();

            if (subInfoList != null) {
                for (SubscriptionInfo subInfo : subInfoList) {
                    slotIndexList.add(subInfo.getSimSlotIndex());
                    subscriptionIdList.add(subInfo.getSubscriptionId());
                }
            }

            TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyClass == null) {
                if (tel != null) {
                    // getClass gives the runtime class of the service object, whose name is then
                    // resolved through Class.forName.
                    Class<?> c = tel.getClass();
                    try {
                        mTelephonyClass = Class.forName(c.getName());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mTelephonyClass != null) {
                if (mGetCallState == null) {
                    // Passing 1 restricts the match to an overload taking one argument, which is
                    // the form invoked below with a subscription id.
                    mGetCallState = getMethod(mTelephonyClass, GET_CALL_STATE, 1);
                }
                if (mGetCallState != null) {
                    Constructor<?> constructor = null;
                    Object obj = null;
                    // The same i indexes slotIndexList and subscriptionIdList because both lists
                    // were filled in the same loop, one entry per subscription. A slot index
                    // therefore maps back to its own subscription id.
                    for (int i = 0; i < slotIndexList.size(); i++) {
                        try {
                            // A new instance is built through the Context constructor on each
                            // iteration, and the reflected method is called on that instance
                            // rather than on tel.
                            constructor = mTelephonyClass.getConstructor(Context.class);
                            obj = constructor.newInstance(mContext);
                            // The hidden method takes the subscription id of the line to query.
                            Object ret = mGetCallState.invoke(obj, subscriptionIdList.get(i));
                            // Unboxes the Integer result. If invoke or the cast throws, the inner
                            // catch logs it and the loop moves on to the next subscription.
                            if ((Integer) ret == TelephonyManager.CALL_STATE_RINGING) {
                                return subscriptionIdList.get(i);
                            }
                        } catch (Exception e) {
                            // Catching inside the loop means one failing subscription does not
                            // stop the others from being checked.
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The outer catch covers failures such as the SubscriptionManager query, leaving the
            // result at -1.
            e.printStackTrace();
        }
        return subscriptionId;
    }

    /**
     * Runs the reflective per-subscription check first, and the default-line API 31 logic runs
     * only when that returns -1. For example, with subscriptions [3, 5] and 5 ringing, a working
     * reflective method returns 5. If reflection finds nothing, the result comes from the
     * default-line rules.
     */
    public static int getActiveSimForCallM(Context context) {
        int subscriptionId = getActiveSimForCallMOldApi(context);
        if (subscriptionId == -1) {
            subscriptionId = getActiveSimForCallMNewApi(context);
        }
        return subscriptionId;
    }


    /*
     * Get method from class
     *
     * @param targetClass
     * @param name the method name, compared ignoring case
     * @param parameterCount the number of parameters the method must take
     * @return the method or null if no method with that name and parameter count exists.
     *
     */
    private static Method getMethod(Class<?> targetClass, String name, int parameterCount) {
        Method m = null;
        Method[] methods = null;

        // getDeclaredMethods lists only methods declared by targetClass itself, not inherited
        // ones, so a method defined only in a superclass is never found.
        methods = targetClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first method whose name matches and whose parameter count fits is returned.
            // setAccessible is applied to every name match, including overloads that are then
            // skipped for their parameter count.
            if ((methods[i].getName()).equalsIgnoreCase(name)) {
                m = methods[i];
                m.setAccessible(true);
                if (m.getParameterTypes().length == parameterCount) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Opens the platform's manage-blocked-numbers screen from the intent TelecomManager builds.
     * Passing null options is the same as startActivity(intent).
     */
    public static void openBlockedNumberPage(Context context) {
        final TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        Intent intent = telecomManager.createManageBlockedNumbersIntent();
        context.startActivity(intent, null);
    }

    /**
     * Queries every row, since selection and order are null, and returns the id, original number
     * and E.164 columns. The caller owns the Cursor and must close it. The provider answers only
     * callers the platform permits, such as the default dialer, and others get SecurityException.
     */
    public static Cursor getBlockedNumbers(Context context) {
        return context.getContentResolver().query(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                        new String[]{
                        BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                        BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                        BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER}, null, null, null);
    }

    public static void insertBlockedNumber(Context context, String phoneNumber) {
        final ContentValues cv = new ContentValues();
        // Only the original number is written. Any other column of the new row is left to the
        // provider.
        cv.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);

        context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, cv);
    }

    public static void deleteBlockedNumber(Context context, String phoneNumber) {
        final ContentValues cv = new ContentValues();
        cv.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);

        // Removes the number by inserting it and then deleting the single row at the URI that the
        // insert returns. The delete passes no selection, so it targets that row alone.
        Uri uri = context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, cv);
        context.getContentResolver().delete(uri, null, null);
    }
}
