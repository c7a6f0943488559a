/*
 * Hosts the app's main screen: a three-page pager holding the dialer, contact and settings
 * fragments, a matching tab bar, a banner ad, and a header showing the chosen SIM's carrier and
 * number. onCreate runs init, which wires data, views, tabs, pager, ads, the version check and the
 * SIM check in a fixed order, because later steps read fields set by earlier ones. Tab clicks move
 * the pager, and page changes call setTab, so the pager's current item is the single source of
 * which tab is highlighted. The fragments call back into this activity for the contact list, the
 * contact tab position, the SIM picker and the contact edit screen.
 */
package ks.yang.secondsim.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.R;
import ks.yang.secondsim.call.CallUtil;
import ks.yang.secondsim.call.SimInfo;
import ks.yang.secondsim.contact.ContactData;
import ks.yang.secondsim.contact.ContactManager;
import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.googledrive.GoogleDriveManager;
import ks.yang.secondsim.util.Const;
import ks.yang.secondsim.util.OnReceiveRecentlyVersionListener;
import ks.yang.secondsim.util.Popup;
import ks.yang.secondsim.util.Util;
import ks.yang.secondsim.util.VersionCheckManager;
import ks.yang.secondsim.view.fragment.ContactFragment;
import ks.yang.secondsim.view.fragment.DialerFragment;
import ks.yang.secondsim.view.fragment.SettingFragment;

public class MainActivity extends FragmentActivity {

    /**
     * Built in initData and used only to load the phone's contacts into contactDataList.
     */
    private ContactManager mContactManager;
    private VersionCheckManager mVersionCheckManager;
    private TextView carrierTextView, numberTextView;
    private SimInfo mSimInfo;
    /**
     * Three entries in pager order (dialer, contacts, settings); indexes must match
     * ScreenSlidePagerAdapter positions and the image lookups.
     */
    private ArrayList<Tab> tabList;
    private RelativeLayout moreLayout;
    private ImageView moreImageView;
    private ViewPager2 viewPager;
    private ScreenSlidePagerAdapter pagerAdapter;
    /**
     * Index of the page currently shown inside the contact fragment, set from outside through
     * setContactTabPosition; showMenu compares it against the stored contact count.
     */
    private int contactTabPosition = 0;
    /**
     * Stays null until the Handler message posted in initData has run, so callers of
     * getContactDataList must tolerate null right after start-up.
     */
    private ArrayList<ContactData> contactDataList;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        // Called only for its effect: the returned manager is discarded, but the application-level
        // getter is handed this activity.
        getGoogleDriveManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //종료시 자동백업
        if (getGoogleDriveManager().isAutoBackup() && getDataManager().isHaveAutoBackUpData()) {
            Util.startAutoBackupService(this);
        }
    }

    //뒤로가기 버튼 이벤트 오버라이딩
    @Override
    public void onBackPressed() {
        // Back first clears the current page's input: search text on the contacts page (1), the
        // typed number on the dialer page (0); only when there is nothing to clear does the
        // activity handle back normally.
        if (viewPager.getCurrentItem() == 1) { //연락처 탭인경우 검색어가 있으면 검색어 초기화
            // The fragment references are null until the adapter has created that page, hence the
            // null checks.
            if (pagerAdapter.getContactFragment() != null && pagerAdapter.getContactFragment().isHaveSearchText()) {
                pagerAdapter.getContactFragment().clearSearchText();
                return;
            }
        } else if (viewPager.getCurrentItem() == 0) { //전화걸기 탭인경우 전화번호 입력값 있는 경우 입력값 초기화
            if (pagerAdapter.getDialerFragment() != null && pagerAdapter.getDialerFragment().isHaveInputNumber()) {
                pagerAdapter.getDialerFragment().clearInputNumber();
                return;
            }
        }
        super.onBackPressed();
    }

    //초기화 함수
    private void init() {
        // Order matters: initViewPager must precede setTab, whose setMoreBtnVisible reads
        // viewPager, and initUI must precede checkSimData, whose setSimTextView writes the header
        // text views.
        initData();
        initUI();
        initTab();
        initViewPager();
        initAdView();
        versionCheck();
        checkSimData();
        setTab(0);
    }

    //버전체크
    private void versionCheck() {
        mVersionCheckManager = new VersionCheckManager(this);
        mVersionCheckManager.setOnReceiveRecentlyVersionListener(new OnReceiveRecentlyVersionListener() {
            @Override
            public void onReceive(int recentlyVersionCode, String recentlyVersionName) {
                // Compares the codes kept by the manager rather than the callback arguments; the
                // popup appears only when the store's code is strictly greater than the installed
                // one, so equal versions show nothing.
                if (mVersionCheckManager.getCurrentVersionCode() < mVersionCheckManager.getRecentlyVersionCode())
                    showVersionPopup(mVersionCheckManager.getMarketUrl());
            }
        });
        mVersionCheckManager.requestRecentlyVersion(getPackageName());
    }

    //버전 업데이트 안내 팝업 표시
    public void showVersionPopup(String url) {
        // The message is three parts, for example the current name, the latest name, then the
        // update hint after a blank line.
        String currentVersionText = getString(R.string.popup_version_message_current) + mVersionCheckManager.getCurrentVersionName();
        String recentlyVersionText = getString(R.string.popup_version_message_recently) + mVersionCheckManager.getRecentlyVersionName();
        String updateText = getString(R.string.popup_version_message_result_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.popup_version_title));
        builder.setMessage(currentVersionText + "\n" + recentlyVersionText + "\n\n" + updateText);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing update opens the store address and closes this activity; cancel only
                // dismisses the dialog.
                Util.openUrl(MainActivity.this, url);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    //광고관련 초기화 init banner
    private void initAdView() {
        // The completion callback is empty, so nothing waits for initialization before the banner
        // request below is sent.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.activity_main_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Every listener method only writes a verbose log line; ad outcomes do not change the
        // screen.
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.v("test", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.v("test", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.v("test", "onAdOpened");
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.v("test", "onAdClicked");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.v("test", "onAdClosed");
            }
        });
    }

    //연락처 목록을 반환한다.
    public ArrayList<ContactData> getContactDataList() {
        return contactDataList;
    }

    //연락처 추가/업데이트 페이지 오픈한다.
    public void startContactEditActivity(ContactDto contactDto) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, ContactEditActivity.class);
        // A null argument opens the editor with no extra, meaning a new contact; otherwise the
        // given contact is passed for editing.
        if (contactDto != null)
            intent.putExtra(Const.EXTRA_CONTACT_DATA, contactDto);
        startActivity(intent);
    }

    //데이터 초기화 선언
    private void initData() {
        mContactManager = new ContactManager(MainActivity.this);

        //연락처 데이터 리스트 생성
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    //연락처 데이터 생성
                    contactDataList = mContactManager.makeContactDataList(mContactManager.getPhoneContatDataCursor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.sendEmptyMessage(0);
    }

    //UI 초기화
    private void initUI() {
        carrierTextView = findViewById(R.id.activity_main_carrier_textview);
        numberTextView = findViewById(R.id.activity_main_phone_number_textview);
        moreImageView = findViewById(R.id.activity_main_more_imageview);
        moreLayout = findViewById(R.id.activity_main_more_layout);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
    }

    //연락처탭 오른쪽 아이콘 클릭시 표시되는 메뉴 팝업 표시
    private void showMenu() {
        final PopupMenu menu = new PopupMenu(this, moreImageView);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.menu_contact, menu.getMenu());

        // This cursor stays open while the menu is shown because the edit branch reads it later;
        // the dismiss listener closes it.
        final Cursor cursor = getDataManager().getContactCursor();
        int cursorCount = 0;
        if (cursor != null) cursorCount = cursor.getCount();

        //탭 포지션이 연락처 개수와 같으면 편집/번호추가 메뉴 숨김처리
        if (MainActivity.this.contactTabPosition == cursorCount) {
            menu.getMenu().getItem(1).setVisible(false);
            menu.getMenu().getItem(2).setVisible(false);
        } else {
            menu.getMenu().getItem(1).setVisible(true);
            menu.getMenu().getItem(2).setVisible(true);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_contact_add) {
                    startContactEditActivity(null);
                } else if (item.getItemId() == R.id.menu_contact_edit) {
                    // Moves the still-open menu cursor to the contact shown in the contact tab and
                    // converts that row into a ContactDto for the editor.
                    cursor.moveToPosition(MainActivity.this.contactTabPosition);
                    final ContactDto contactDto = getDataManager().makeContactDto(cursor);
                    startContactEditActivity(contactDto);
                } else if (item.getItemId() == R.id.menu_contact_number_add) {
                    // This branch opens its own cursor and closes it as soon as the ContactDto is
                    // built, independently of the menu cursor.
                    Cursor cursor = getDataManager().getContactCursor();
                    cursor.moveToPosition(MainActivity.this.contactTabPosition);
                    final ContactDto contactDto = getDataManager().makeContactDto(cursor);
                    cursor.close();
                    Popup.showEditContactNumber(MainActivity.this, contactDto, null, new Popup.OnEditContactNumberPopupListener() {
                        @Override
                        public void onSave(boolean isSaveOk) {
                            //연락처 업데이트 call
                            if (pagerAdapter.getContactFragment() != null)
                                pagerAdapter.getContactFragment().changeContact();
                        }
                    });
                }
                // Returning false reports the click as not consumed; the menu still dismisses,
                // which triggers the cursor close below.
                return false;
            }
        });
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // The menu's choice has been handled by now.
                if (cursor != null) cursor.close();
            }
        });
        menu.show();
    }


    //탭 초기화
    private void initTab() {
        tabList = new ArrayList<>();
        Tab tab;

        tab = new Tab();
        tab.layout = findViewById(R.id.activity_main_tab_dial);
        tab.imageView = findViewById(R.id.activity_main_tab_dial_imageview);
        tab.textView = findViewById(R.id.activity_main_tab_dial_textview);
        tabList.add(tab);

        tab = new Tab();
        tab.layout = findViewById(R.id.activity_main_tab_contact);
        tab.imageView = findViewById(R.id.activity_main_tab_contact_imageview);
        tab.textView = findViewById(R.id.activity_main_tab_contact_textview);
        tabList.add(tab);

        tab = new Tab();
        tab.layout = findViewById(R.id.activity_main_tab_setting);
        tab.imageView = findViewById(R.id.activity_main_tab_setting_imageview);
        tab.textView = findViewById(R.id.activity_main_tab_setting_textview);
        tabList.add(tab);

        // Position is copied into a final local so each click listener keeps its own index;
        // clicking a tab only moves the pager, and the page callback then updates the tab visuals.
        for (int i = 0; i < tabList.size(); i++) {
            final int position = i;
            tabList.get(i).layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

    }

    //탭 아이콘 포커스 설정
    private void setTab(int position) {
        for (int i = 0; i < tabList.size(); i++) {
            // Every tab's label is hidden on each call, so only the icons show; the colour is
            // still set so the label is correct if it is made visible.
            tabList.get(i).textView.setVisibility(View.GONE);
            if (i == position) {
                // Icons come from the position-based lookups below, which return 0 for any index
                // outside 0 to 2, and a 0 resource clears the background.
                tabList.get(i).imageView.setBackgroundResource(getTabFocusImageId(i));
                tabList.get(i).textView.setTextColor(getResources().getColor(R.color.tab_focus));
            } else {
                tabList.get(i).imageView.setBackgroundResource(getTabNomalImageId(i));
                tabList.get(i).textView.setTextColor(getResources().getColor(R.color.tab_nomal));
            }
        }
        setMoreBtnVisible();
    }

    //연락처 탭 메뉴 표시 visible 처리
    private void setMoreBtnVisible() {
        // The more button exists only for the contacts page (index 1), so it is shown or hidden on
        // every tab change.
        if (viewPager.getCurrentItem() == 1) {
            moreLayout.setVisibility(View.VISIBLE);
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }

    //뷰페이저 init
    private void initViewPager() {
        viewPager = findViewById(R.id.activity_main_viewpager);
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Runs for swipes and for setCurrentItem calls from tab clicks alike, keeping the
                // tab bar in step with the page.
                setTab(position);
            }
        });
    }

    //심선택 팝업 표시
    public void showSelectSimPopup() {
        // The popup is asynchronous: the header keeps its previous text until a SIM is picked, and
        // the pick is kept only in mSimInfo here.
        Popup.showSelectSimPopup(this, 0, new Popup.OnSimSelectPopupListener() {
            @Override
            public void onSelectSim(SimInfo simInfo) {
                mSimInfo = simInfo;
                setSimTextView();
            }
        });
    }

    //로컬 심정보 및 실제 디바이스 심정보가 변경된 경우 처리하기 위한 함수
    public void checkSimData() {
        //현재 저장된 심데이터 확인
        mSimInfo = getDataManager().getSimData();
        // On Android 10 and later the saved SIM is checked against the device; on older versions
        // the saved data is shown as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isSame = false;
            ArrayList<SimInfo> list = CallUtil.getSimInfoList(this);
            // A saved SIM with a non-negative slot is matched by slot index; it counts as
            // unchanged only if carrier id, subscription id, number and carrier name are all
            // equal.
            if (mSimInfo != null && mSimInfo.getSimSlotIdx() >= 0) {
                //저장된 심 데이터가 변경되었는지 확인
                for (int i = 0; i < list.size(); i++) {
                    SimInfo simInfo = list.get(i);
                    if (mSimInfo.getSimSlotIdx() == simInfo.getSimSlotIdx()) {
                        if (mSimInfo.getCarrierId() == simInfo.getCarrierId()
                                && mSimInfo.getSubscriptionId() == simInfo.getSubscriptionId()
                                && mSimInfo.getNumber().equals(simInfo.getNumber())
                                && mSimInfo.getCarrierName().equals(simInfo.getCarrierName())
                        ) {
                            isSame = true;
                        }
                        // Stops at the first matching slot, even when its fields differ; if no
                        // slot matches, isSame stays false as well.
                        break;
                    }
                }
                // A changed or vanished SIM clears the saved data and reruns the whole check from
                // the reload; returning afterwards keeps the text from being set twice.
                if (!isSame) {
                    //심 데이터 초기화
                    getDataManager().clearSimData();
                    //리프레쉬
                    checkSimData();
                    return;
                }
            } else {
                // With no usable saved SIM: several device SIMs ask the user to choose, a single
                // one is saved and reloaded automatically, and none shows a short toast.
                if (list != null && list.size() > 1) {
                    showSelectSimPopup();
                } else if (list != null && list.size() == 1) {
                    getDataManager().setSimData(list.get(0));
                    mSimInfo = getDataManager().getSimData();
                } else {
                    Toast.makeText(this, R.string.toast_not_found_sim, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Reached with whatever mSimInfo holds at this point, so while the chooser popup is open
        // the header shows the not-found text.
        setSimTextView();
    }

    //연락처 탭 포지션 설정 값
    public void setContactTabPosition(int position) {
        this.contactTabPosition = position;
    }

    //연락처 탭 포지션 반환
    public int getContactTabPosition() {
        return contactTabPosition;
    }

    //모바일 번호 표시
    private void setSimTextView() {
        // A negative slot index is treated the same as no SIM and shows the not-found message in
        // the number field with the carrier hidden.
        if (mSimInfo != null && mSimInfo.getSimSlotIdx() >= 0) {
            carrierTextView.setVisibility(View.VISIBLE);
            carrierTextView.setText(mSimInfo.getDisplayName());
            // The number is shown after Util.removeCountryZipCode processes it.
            numberTextView.setText(Util.removeCountryZipCode(this, mSimInfo.getNumber()));
        } else {
            carrierTextView.setVisibility(View.GONE);
            numberTextView.setText(R.string.popup_not_found_sim);
        }
    }

    //데이터 메니저 반환
    private DataManager getDataManager() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    //구글드라이브 메니저 반환
    public GoogleDriveManager getGoogleDriveManager() {
        return GlobalApplication.getGlobalApplicationContext().getGoogleDriveManager(MainActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the drive manager, which decides by request code
        // whether it applies.
        getGoogleDriveManager().onActivityResult(requestCode, resultCode, data);
    }

    //탭 포커스 이미지 반환
    private int getTabFocusImageId(int position) {
        // Positions 0, 1 and 2 map to the dialer, contact and settings focus icons; any other
        // position gives 0.
        if (position == 0)
            return R.drawable.ic_baseline_dialpad_24_focus;
        else if (position == 1)
            return R.drawable.ic_contact_24_focus;
        else if (position == 2)
            return R.drawable.ic_settings_24_focus;
        return 0;
    }

    //탭 일반 이미지 반환
    private int getTabNomalImageId(int position) {
        if (position == 0)
            return R.drawable.ic_baseline_dialpad_24;
        else if (position == 1)
            return R.drawable.ic_contact_24;
        else if (position == 2)
            return R.drawable.ic_settings_24;
        return 0;
    }

    //탭 클래스
    private class Tab {
        public LinearLayout layout;
        public ImageView imageView;
        public TextView textView;
    }

    //뷰 페이저 어댑터
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        private MainActivity activity;
        private DialerFragment mDialerFragment;
        private ContactFragment mContactFragment;
        private SettingFragment mSettingFragment;

        public ScreenSlidePagerAdapter(MainActivity activity) {
            super(activity);
            this.activity = activity;
        }

        public ContactFragment getContactFragment() {
            return mContactFragment;
        }

        public DialerFragment getDialerFragment() {
            return mDialerFragment;
        }

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                mDialerFragment = new DialerFragment(activity);
                return mDialerFragment;
            } else if (position == 1) {
                mContactFragment = new ContactFragment(activity);
                return mContactFragment;
            } else if (position == 2) {
                mSettingFragment = new SettingFragment(activity);
                return mSettingFragment;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of tabs built in initTab.
            return 3;
        }

    }


}
