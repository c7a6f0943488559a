/*
 * Base fragment that keeps the context it was built with and its inflated root view, with
 * shortcuts for finding child views and reaching the app-wide DataManager.
 */
package ks.yang.secondsim.view.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.data.DataManager;

public class BaseFragment extends Fragment {
    protected Context context;
    protected ViewGroup rootView;

    public BaseFragment(Context context) { this.context = context; }

    /**
     * Works only after a subclass has assigned rootView; before that the lookup throws a
     * NullPointerException.
     */
    protected <T extends View> T findViewById(int resId) { return rootView.findViewById(resId); }

    protected DataManager getDataManager() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }
}
