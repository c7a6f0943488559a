/*
 * Static helpers that build and show the app's dialogs: picking a SIM, reporting that no SIM was
 * found, confirming a call, adding or editing a contact number, and a title-less loading overlay.
 * The SIM picker runs only on Android Q and later and reads its entries from
 * CallUtil.getSimInfoList. It stores the choice in the global data manager and then hands the
 * listener the value read back from there. Two static fields carry state between calls.
 * selectPosition links the picker's radio list to its Select button, and loadingDialog pairs each
 * showLoadingPopup with a later hideLoadingPopup.
 */
package ks.yang.secondsim.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.R;
import ks.yang.secondsim.call.CallUtil;
import ks.yang.secondsim.call.SimInfo;
import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.view.MainActivity;

public class Popup {
	/**
	 * Row checked in the open SIM picker; reset to the initial position on every show and updated
	 * by each radio tap, so the Select button reads the latest tap.
	 */
	private static int selectPosition;
	/**
	 * The one loading dialog currently shown, or null; kept so hideLoadingPopup can dismiss it
	 * from anywhere.
	 */
	private static Dialog loadingDialog;
	
	public interface OnSimSelectPopupListener{
		public void onSelectSim(SimInfo simData);
	}
	
	/**
	 * Shows the SIM list as "displayName (number)" with the row at position pre-checked. On Select
	 * it saves that SIM as the current one and notifies the listener; below Q nothing is shown.
	 */
	@SuppressLint("NewApi")
	public static void showSelectSimPopup(final Context context, int position, final OnSimSelectPopupListener listener){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final ArrayList<SimInfo> simInfoList = CallUtil.getSimInfoList(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			String[] simNameList = new String[simInfoList.size()];
			for(int index = 0; index < simInfoList.size(); index++){
				simNameList[index] = simInfoList.get(index).getDisplayName() + " (" + simInfoList.get(index).getNumber() + ")";
			}
			
			selectPosition = position;
			// Passing position as the checked item makes that row appear selected even if the user
			// taps Select without touching the list.
			builder.setSingleChoiceItems(simNameList, position, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectPosition = which;
				}
			});
			builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With an empty list there is nothing at selectPosition to fetch, so Select
					// just closes the dialog.
					if(simInfoList.isEmpty()) return;// no SIM to select
					SimInfo simInfoData = simInfoList.get(selectPosition);
					// The listener gets the value read back from the data manager, not simInfoData
					// itself, so it sees whatever the data manager holds after setSimData.
					GlobalApplication.getGlobalApplicationContext().getDataManager().setSimData(simInfoData);
					
					if(listener != null){
						listener.onSelectSim(GlobalApplication.getGlobalApplicationContext().getDataManager().getSimData());
					}
				}
			});
			
			builder.show();
		}
	}
	
	/**
	 * Finds the row matching data and opens the positional picker there. data and its number and
	 * carrier name must be non-null, because equals is called on them.
	 */
	public static void showSelectSimPopup(final Context context, SimInfo data, final OnSimSelectPopupListener listener){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final ArrayList<SimInfo> simInfoList = CallUtil.getSimInfoList(context);
			int position = 0;
			// Only the first SIM in the same slot is compared
			for(int index = 0; index < simInfoList.size(); index++){
				SimInfo simInfo = simInfoList.get(index);
				// Example: data in slot 1 with list [slot 0, slot 1]. If slot 1's carrier id,
				// subscription id, number and carrier name all match, position becomes 1. If any
				// of them differs, position stays 0.
				if(data.getSimSlotIdx() == simInfo.getSimSlotIdx()){
					if(data.getCarrierId() == simInfo.getCarrierId() &&
							data.getSubscriptionId() == simInfo.getSubscriptionId() &&
								data.getNumber().equals(simInfo.getNumber()) &&
									data.getCarrierName().equals(simInfo.getCarrierName())){
						position = index;
					}
					break;
				}
			}
			showSelectSimPopup(context, position, listener);
		}
	}
	
	/**
	 * Below Q the SIM list is never checked, so notFoundSim stays false and the code takes the
	 * SIMs-present branch.
	 */
	public static void showNoSimPopup(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		boolean notFoundSim = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ArrayList<SimInfo> simInfoList = CallUtil.getSimInfoList(context);
			
			if(simInfoList == null || simInfoList.size() == 0){
				notFoundSim = true;
			}
		}
		
		if(notFoundSim){
			builder.setMessage(R.string.toast_not_found_sim);
			builder.setPositiveButton(R.string.close, null);
			builder.show();
		}else{
			// With SIMs present, a MainActivity context hands off to its own SIM picker, while any
			// other context only gets a message dialog.
			if(context instanceof MainActivity){
				MainActivity mainActivity = (MainActivity) context;
				mainActivity.showSelectSimPopup();
			}else{
				builder.setMessage(R.string.popup_no_sim_message);
				builder.setPositiveButton(R.string.close, null);
				builder.show();
			}
		}
	}
	
	/**
	 * The title falls back to the number when the name is null or empty. Call dials through the
	 * slot of the SIM stored in the data manager, which must be set by then, and does nothing
	 * below M.
	 */
	public static void openCallPopup(final Context context, String callName, final String callNumber){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(callName != null && !"".equals(callName)){
			builder.setTitle(callName);
		}else{
			builder.setTitle(callNumber);
		}
		
		builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					CallUtil.call(context, callNumber, GlobalApplication.getGlobalApplicationContext().getDataManager().getSimData().getSimSlotIdx());
				}
			}
		});
		builder.setNegativeButton(R.string.close, null);
		builder.show();
	}
	
	
	public interface OnEditContactNumberPopupListener{
		public void onSave(boolean success);
	}
	
	/**
	 * A null contactNumberDto means adding a new number. Otherwise its name and number prefill the
	 * fields and Save updates it.
	 */
	public static void showEditContactNumber(final Context context, final ContactDto contactDto, final ContactNumberDto contactNumberDto,
															final OnEditContactNumberPopupListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_edit_contact, null);
		
		final EditText nameEditText = view.findViewById(R.id.popup_edit_contact_name_edittext);
		final EditText numberEditText = view.findViewById(R.id.popup_edit_contact_number_edittext);
		
		if(contactNumberDto == null){
			builder.setTitle(R.string.popup_contact_number_title_add);
		}else{
			builder.setTitle(R.string.popup_contact_number_title_edit);
			nameEditText.setText(contactNumberDto.getName());
			numberEditText.setText(contactNumberDto.getNumber());
		}
		
		builder.setView(view);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEditText.getText().toString();
				String number = numberEditText.getText().toString();
				
				// An empty name or number shows a hint toast and saves nothing.
				if(name == null || "".equals(name)){
					Toast.makeText(context, R.string.edit_text_hint_enter_name, Toast.LENGTH_SHORT).show();
				}else if(number == null || "".equals(number)){
					Toast.makeText(context, R.string.edit_text_hint_enter_number, Toast.LENGTH_SHORT).show();
				}else{
					ContactNumberDto insertData = new ContactNumberDto();
					insertData.setName(name);
					insertData.setNumber(number);
					// The new row is linked to its parent through the contact's idx.
					insertData.setContactIdx(contactDto.getIdx());
					
					if(contactNumberDto == null){
						GlobalApplication.getGlobalApplicationContext().getDataManager().insertContactNumber(insertData);
					}else{
						// Editing carries over the existing idx and insert time onto the fresh DTO
						// before the update call.
						insertData.setIdx(contactNumberDto.getIdx());
						insertData.setInsertTime(contactNumberDto.getInsertTime());
						GlobalApplication.getGlobalApplicationContext().getDataManager().updateContactNumber(insertData);
					}
					
					// The success toast and onSave(true) are both skipped when no listener is
					// given, even though the data was written.
					if(listener != null){
						Toast.makeText(context, R.string.toast_save_success, Toast.LENGTH_SHORT).show();
						listener.onSave(true);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.close, null);
		
		builder.show();
	}
	
	
	public static void showLoadingPopup(Context context, String text){
		// Dismisses any earlier loading dialog first, so the static field never loses track of one
		// that is still showing.
		hideLoadingPopup();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.layout_loading_popup, null);
		
		((TextView) view.findViewById(R.id.layout_loading_popup_textview)).setText(text);
		
		loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the inflated layout draw its own shape without
		// the default dialog frame.
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loadingDialog.setContentView(view);
		loadingDialog.show();
		
	}
	
	/**
	 * Safe to call repeatedly: the field is cleared after dismiss, so later calls do nothing.
	 */
	public static void hideLoadingPopup(){
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
